/*
 * Lets the user edit the nickname passed in by UserInfoActivity and save it through
 * NickNamePresenter; an empty trimmed value is refused with a dialog before any request is made.
 * It also hides the soft keyboard when a touch-down lands outside the focused text field, by
 * overriding touch dispatch and dropping that field's focus. Destroying the screen detaches the
 * presenter, which cancels its tagged request.
 */
package com.briririo.smarthome.business.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

public class NickNameActivity extends BaseActivity implements UserInfoContract.NickNameViewContract{

    private Toolbar toolbar;
    private TextView titleView;
    private TextView saveView;
    private EditText nickInput;

    private NickNamePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nick_name);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        saveView = findView(R.id.tv_toolbar_right_content);
        nickInput = findView(R.id.et_nick_input);

        toolbar.setTitle("");
        titleView.setText(this.getString(R.string.userInfoChangeNickanameTitle));
        saveView.setText(this.getString(R.string.userInfoChangeNicknameSaveLabel));

        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        setDebounceClick(saveView);
    }

    @Override
    protected void initData() {
        Intent it = getIntent();
        // Prefilled from the extra that UserInfoActivity sets from its nickname row.
        String nickname = it.getStringExtra("nickname");
        nickInput.setText(nickname);

        presenter = new NickNamePresenter(this);
        presenter.bindView(this);
    }

    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        // A tap on the background container drops focus from the input.
        if (id == R.id.ll_nick_bg) {
            nickInput.clearFocus();
        } else if (id == R.id.tv_toolbar_right_content) {
            String nickname = nickInput.getText().toString().trim();
            if (StringUtil.isEmpty(nickname)) {
                OkDialog dialog = new OkDialog(this, this.getString(R.string.userInfoNickNameEmptyTips), this.getString(R.string.commonOkBtnLabel));
                dialog.show();
                return;
            }
            presenter.changeNickname(nickname);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down is inspected. v may be null, which isTouchOutside treats as inside, so
        // getWindowToken is reached only for a focused EditText.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutside(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // For other events this repeats the framework's default dispatch: the window's view tree
        // gets the event first, and onTouchEvent runs if nothing consumed it.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    private boolean isTouchOutside(View v, MotionEvent ev) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Bounds are the view's window position plus its size, compared strictly. A field at
            // left 40, top 200, 300 wide and 50 tall counts a touch as inside only for 40 < x <
            // 340 and 200 < y < 250, so its edges count as outside.
            if (ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom) {
                return false;
            } else {
                // Making the view non-focusable clears its focus. Turning focusable-in-touch-mode
                // back on lets the next tap focus it again.
                v.setFocusable(false);
                v.setFocusableInTouchMode(true);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before initData has run.
        if (presenter != null) {
            presenter.detachView();
        }
    }
}
