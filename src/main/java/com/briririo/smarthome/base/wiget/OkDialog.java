/*
 * Shows a title-less single-button message dialog built from a layout. The two constructors differ
 * in the code passed back to the listener and in whether known error tokens are translated.
 * Pressing the button first calls the listener registered through setListener, if any, with that
 * code, and then dismisses the dialog. Both constructors give the window a transparent background,
 * a custom animation and centred gravity. show() widens the window to full width with 100-pixel
 * side insets once it exists.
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

/**
 * Describe:单按钮，只是提示
 */

public class OkDialog extends Dialog {

    private OkDialogListener listener;
    private Context context;

    public OkDialog(Context context, String content, String buttonText) {
        super(context);

        this.context = context;

        // If the message is exactly one of these five error tokens, it is replaced by a shared
        // network error text from resources. Any other text, including null, is shown unchanged.
        if("PARSE_ERROR".equals(content) || "NETWORK_ERROR".equals(content) || "SSL_ERROR".equals(content) ||
                "TIMEOUT_ERROR".equals(content) || "UNKNOWN".equals(content)){
            content = this.context.getString(R.string.commonNetworkErrorTips);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_ok_dialog);
        TextView textView = (TextView) findViewById(R.id.tvText);
        // Non-empty messages under 20 characters get extra padding. For example, a 12-character
        // message is padded and a 25-character one is not.
        if(!StringUtil.isEmpty(content) && content.length() < 20){
            textView.setPadding((int)getContext().getResources().getDimension(R.dimen.panding_40)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_15)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_40)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_15));
        }
        Button okBtn = (Button) findViewById(R.id.btnSingle);
        textView.setText(content);
        okBtn.setText(buttonText);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // This constructor takes no code parameter, so the listener always receives
                    // the fixed value -1992.
                    listener.onButtonClick(-1992);
                }
                OkDialog.this.dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        getWindow().setGravity(Gravity.CENTER);

    }

    /**
     * Unlike the three-argument constructor, this one shows the message exactly as given, with no
     * error-token replacement. On click it reports the caller's code instead of -1992.
     */
    public OkDialog(Context context, String content, String buttonText,final int code) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_ok_dialog);
        TextView textView = (TextView) findViewById(R.id.tvText);
        Button okBtn = (Button) findViewById(R.id.btnSingle);
        textView.setText(content);
        if(!StringUtil.isEmpty(content) && content.length() < 20){
            textView.setPadding((int)getContext().getResources().getDimension(R.dimen.panding_40)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_15)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_40)
                    ,(int)getContext().getResources().getDimension(R.dimen.panding_15));
        }
        okBtn.setText(buttonText);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onButtonClick(code);
                }
                OkDialog.this.dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        getWindow().setGravity(Gravity.CENTER);

    }

    public void setListener(OkDialogListener listener){
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(100, 0, 100, 0);
        getWindow().setAttributes(lp);
    }

    public interface OkDialogListener{
        public void onButtonClick(int code);
    }
}
