/*
 * Builds a title-less two-button dialog from a layout, filling in the message and both button
 * labels passed to the constructor. Either button dismisses the dialog and then calls one of the
 * two callbacks, but only if a listener was registered through setListener. Construction gives the
 * window a transparent background, a custom animation and centred gravity. show() then widens the
 * window once super.show() has created it.
 */
package com.briririo.smarthome.base.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

public class OkCancelDialog extends Dialog{

    private OkCancelListener listener;
    private Context context;

    public OkCancelDialog(Context context, String content, String leftText, String rightText) {
        super(context);
        initContent(context, content, leftText, rightText);
    }

    private void initContent(Context context, String content, String leftText, String rightText) {
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_ok_cancel_dialog);
        TextView textView = (TextView) findViewById(R.id.tvText);
        Button cancelBtn = (Button) findViewById(R.id.btnLeft);
        Button okBtn = (Button) findViewById(R.id.btnRight);
        cancelBtn.setText(leftText);
        okBtn.setText(rightText);
        // Messages shorter than 20 characters get extra padding from dimension resources. An empty
        // or null message, or one of 20 characters or more, keeps the layout's own padding.
        if(!StringUtil.isEmpty(content) && content.length() < 20){
            textView.setPadding((int)getContext().getResources().getDimension(R.dimen.panding_40)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_15)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_40)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_15));
        }
        textView.setText(content);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener is notified. Without a listener, the
                // click only closes the dialog.
                OkCancelDialog.this.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OkCancelDialog.this.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // Outside touches are ignored, so only the buttons or the back key close the dialog.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        getWindow().setGravity(Gravity.CENTER);

    }

    public void setListener(OkCancelListener listener){
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // The attributes are changed after super.show(). The window is stretched to full width
        // with 100 raw pixels of side padding, which are not density-scaled.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(100,0,100,0);
        getWindow().setAttributes(lp);
    }

    public interface OkCancelListener{
        public void onConfirm();
        public void onCancel();
    }
}
