/*
 * Builds the whole row in code: a weighted left column that takes the width the right-hand views
 * leave, then the value, badge and icon in that order at their natural sizes. The styled
 * attributes are read once at construction. After that each setter writes straight to one child
 * view, so texts, colours and padding can change at any time. The sub-title and badge start hidden
 * and appear only through their setters.
 */
package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.olympia.babyruf.R;

/**
 * A settings row: a title with an optional sub-title on the left; a value, a badge and an icon on
 * the right. The layout may give the title and the value (leftText, rightText).
 */
public class CustomListItem extends LinearLayout {

    private final TextView leftText;
    private final TextView leftSubText;
    private final TextView rightText;
    private final TextView badge;
    private final ImageView rightIcon;

    public CustomListItem(Context context) {
        this(context, null);
    }

    public CustomListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp turned into pixels for this screen, e.g. 24 px at a density of 2; setItemPadding
        // can replace it later.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(VERTICAL);
        leftText = new TextView(context);
        leftSubText = new TextView(context);
        leftSubText.setVisibility(GONE);
        left.addView(leftText);
        left.addView(leftSubText);
        // Width 0 with weight 1 gives the left column whatever the right-hand views leave, so a
        // long title is held to that space instead of pushing the value and icon off the row.
        addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightText = new TextView(context);
        addView(rightText);
        badge = new TextView(context);
        badge.setGravity(Gravity.CENTER);
        badge.setVisibility(GONE);
        addView(badge);
        rightIcon = new ImageView(context);
        addView(rightIcon);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListItem);
        leftText.setText(a.getString(R.styleable.CustomListItem_leftText));
        rightText.setText(a.getString(R.styleable.CustomListItem_rightText));
        // The TypedArray is handed back once both strings are read; a missing attribute gives
        // null, which leaves that text empty.
        a.recycle();
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setLeftTextColor(int color) {
        leftText.setTextColor(color);
    }

    public void setLeftSubText(String text) {
        leftSubText.setText(text);
        // A null or empty sub-title hides the line instead of leaving a blank gap under the title.
        leftSubText.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public String getRightText() {
        return rightText.getText().toString();
    }

    public void setRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    /**
     * A null drawable removes the icon.
     */
    public void setRightIconImge(Drawable drawable) {
        rightIcon.setImageDrawable(drawable);
    }

    public void setBadge(String text, Drawable background) {
        badge.setText(text);
        badge.setBackground(background);
        badge.setVisibility(VISIBLE);
    }

    /**
     * A row that is not clickable lets the touch through to the list it sits in.
     */
    public void setClickEnable(boolean enable) {
        setClickable(enable);
        setFocusable(enable);
    }

    public void setItemPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }
}
