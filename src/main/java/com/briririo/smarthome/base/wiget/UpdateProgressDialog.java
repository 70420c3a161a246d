/*
 * Shows a title-less dialog with a message, a progress bar and one button. Callers drive the bar
 * through getProgressView. The button reports the fixed code -1992 to any listener set through
 * setListener and then dismisses the dialog. show() is not overridden, so the window keeps
 * Dialog's default size.
 */
package com.briririo.smarthome.base.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

/**
 * Describe:单按钮，只是提示
 */

public class UpdateProgressDialog extends Dialog {

    private UpdateProgressDialogListener listener;
    private Context context;
    private UpdateAppProgress progressView;

    public UpdateProgressDialog(Context context, String content, String buttonText) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_ok_progress_dialog);
        TextView textView = (TextView) findViewById(R.id.tvText);
        // Non-empty messages under 20 characters get wide side padding, little top padding and
        // more bottom padding.
        if(!StringUtil.isEmpty(content) && content.length() < 20){
            textView.setPadding((int)getContext().getResources().getDimension(R.dimen.panding_50)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_1)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_50)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_10));
        }
        progressView = (UpdateAppProgress) findViewById(R.id.app_update_progress);
        Button okBtn = (Button) findViewById(R.id.btnSingle);
        textView.setText(content);
        okBtn.setText(buttonText);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onButtonClick(-1992);
                }
                UpdateProgressDialog.this.dismiss();
            }
        });
        // Outside touches are ignored, so only the button or the back key close the dialog.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        getWindow().setGravity(Gravity.CENTER);

    }

    public void setListener(UpdateProgressDialogListener listener){
        this.listener = listener;
    }

    /**
     * Returns the bar found in the layout, to be updated with setProgress(fraction).
     */
    public UpdateAppProgress getProgressView(){
        return this.progressView;
    }

    public interface UpdateProgressDialogListener{
        public void onButtonClick(int code);
    }
}
