/*
 * Builds a bottom-anchored, full-width dialog with three option rows and a fourth optional row
 * above them, set from the strings passed in. The constructors share one setup routine, and an
 * empty or null zero label hides that row and its divider. A tap on any row first dismisses the
 * dialog, then calls the matching method of the listener given through setListener. The listener
 * must therefore be set before the dialog is shown. The window gets a transparent background, a
 * bottom-up animation and, once shown, match-parent width with wrap-content height.
 */
package com.briririo.smarthome.business.family.sceneedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.olympia.babyruf.R;

/**
 * 底部弹出的选择对话框
 */

public class BottomSelectDialog extends Dialog {

    /**
     * One callback per row, so callers tell the choices apart by method rather than by index.
     */
    public interface OptionClickListener{
        void onZeroItemClick();
        void onFirstItemClick();

        void onSecondItemClick();

        void onThirdItemClick();
    }
    private Context context;

    private OptionClickListener listener;

    /**
     * Passes null as the zero label, so this form always hides the zero row and its divider.
     */
    public BottomSelectDialog(Context context, String first,String second,String third) {
        super(context);
        initDialog(context, null, first, second, third);
    }

    public BottomSelectDialog(Context context, String zero,String first,String second,String third) {
        super(context);
        initDialog(context, zero, first, second, third);
    }

    /**
     * setContentView must come before the findViewById calls, or they would find no views. The
     * first, second and third labels are set as given, even when empty.
     */
    private void initDialog(Context context,String zero,String first,String second,String third) {
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.layout_common_select_dialog);
        TextView tv_zero = (TextView) findViewById(R.id.tv_zero_select_item);
        View view_line_zero = findViewById(R.id.view_zero_line);

        if (TextUtils.isEmpty(zero)){
            tv_zero.setVisibility(View.GONE);
            view_line_zero.setVisibility(View.GONE);
        }else {
            tv_zero.setText(zero);
            tv_zero.setVisibility(View.VISIBLE);
            view_line_zero.setVisibility(View.VISIBLE);
        }

        TextView tv_first = (TextView) findViewById(R.id.tv_first_select_item);
        TextView tv_second = (TextView) findViewById(R.id.tv_second_select_item);
        TextView tv_third = (TextView) findViewById(R.id.tv_third_select_item);

        tv_first.setText(first);
        tv_second.setText(second);
        tv_third.setText(third);

        // The zero row gets a listener even when hidden. A GONE view takes no touches, so
        // onZeroItemClick only fires when a zero label was given.
        tv_zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onZeroItemClick();
            }
        });
        tv_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onFirstItemClick();
            }
        });
        tv_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onSecondItemClick();
            }
        });
        tv_third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onThirdItemClick();
            }
        });

        // Outside taps don't close the dialog. The back key can still cancel it under Dialog's
        // default cancelable setting, and then no listener method is called.
        this.setCanceledOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        this.getWindow().setWindowAnimations(R.style.comm_dialog_bottomup_anima);
        this.getWindow().setGravity(Gravity.BOTTOM);
    }

    public void setListener(OptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // The size is set after super.show() so it lands on the window that is now showing,
        // letting the dialog span the screen width and only grow as tall as its rows.
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
    }
}
