/*
 * Shows a centered dialog with no title bar, holding a caption, a text field and two buttons, and
 * reports the choice to an optional EditDialogListener. Each button dismisses the dialog before
 * calling the listener. The left button calls onCancel, and the right button passes the field's
 * untrimmed text to onConfirm. setListener can be called any time before a click, because the
 * handlers read the field only when clicked.
 */
package com.briririo.smarthome.business.family.familyedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.olympia.babyruf.R;

public class FamilyNameEditDialog extends Dialog {
    private EditDialogListener listener;
    private Context context;
    public FamilyNameEditDialog(Context context,String title,String btn_left,String btn_right) {
        super(context);
        setupViews(context,title,btn_left,btn_right);
    }

    /**
     * Runs from the constructor, so requestWindowFeature comes before setContentView as Android
     * requires.
     */
    private void setupViews(Context context,String title,String btn_left,String btn_right) {
        this.context=context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_edit_dialog);
        TextView textView = (TextView) findViewById(R.id.tvText);
        Button btnLeft=(Button)findViewById(R.id.btnLeft);
        Button btnRight=(Button)findViewById(R.id.btnRight);
        EditText editText=(EditText)findViewById(R.id.family_name_editext);
        textView.setText(title);
        btnLeft.setText(btn_left);
        btnRight.setText(btn_right);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener!=null){
                    listener.onCancel();
                }
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener!=null){
                    listener.onConfirm(editText.getText().toString());
                }
            }
        });

        // Touches outside the dialog no longer dismiss it, but the back key can still cancel it,
        // and that path does not call the listener.
        setCanceledOnTouchOutside(false);
        // A fully transparent window background leaves only the layout's own background visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        getWindow().setGravity(Gravity.CENTER);

    }

    public void setListener(EditDialogListener listener){
        this.listener=listener;
    }
    @Override
    public void show() {
        // The size is set after super.show. The window fills the screen width minus 100 pixels of
        // decor padding on each side, and its height wraps the content.
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(100,0,100,0);
        getWindow().setAttributes(lp);
    }

    public interface EditDialogListener{
        void onCancel();
        void onConfirm(String msgStr);
    }
}
