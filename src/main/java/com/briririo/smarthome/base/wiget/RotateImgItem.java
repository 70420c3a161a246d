/*
 * The check mark is made in the constructor but added only after inflation, so it follows every
 * child the layout puts in the row. bind sets the background and the click handler; setCheck
 * switches the selected state together with the mark.
 */
package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.olympia.babyruf.R;

/**
 * One choice of the image rotation screen: the row the layout fills, with a check mark at its
 * end while chosen. A tap reports the row's id.
 */
public class RotateImgItem extends LinearLayout {

    private final ImageView checkView;

    public RotateImgItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        checkView = new ImageView(context);
        checkView.setImageResource(R.mipmap.icon_check);
        // INVISIBLE rather than GONE keeps the mark's space, so the row's content does not shift
        // when a choice is checked.
        checkView.setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(checkView);
    }

    public void bind(final OnRotateSelectedListener listener, Drawable background) {
        setBackground(background);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getId() is the id the layout gave this row, so each row tells the listener which
                // choice it is.
                listener.onRotateSelected(getId());
            }
        });
    }

    public void setCheck(boolean checked) {
        setSelected(checked);
        checkView.setVisibility(checked ? VISIBLE : INVISIBLE);
    }

    public interface OnRotateSelectedListener {
        void onRotateSelected(int id);
    }
}
