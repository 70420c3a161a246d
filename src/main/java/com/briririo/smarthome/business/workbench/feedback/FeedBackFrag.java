/*
 * Collects a contact address and feedback text and hands them to FeedBackPresenter when a
 * FeedBackSendEvent arrives over the event bus. The email field is pre-filled from the cached user
 * info. The fragment serves as both the presenter's view and its clear hook, so a successful
 * submit empties the text box. Loading is shown and hidden by the presenter and is also dropped
 * whenever the fragment's visibility changes.
 */
package com.briririo.smarthome.business.workbench.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.framework.event.FeedBackSendEvent;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

/**
 * @desc FeedBack Fragment
 */

public class FeedBackFrag extends BaseFragment implements FeedBackContract.FeedBackClearable,
        FeedBackContract.FeedBackView {

    private EditText emailEdit;
    private EditText contentEdit;
    private FeedBackPresenter presenter;

    public static FeedBackFrag newInstance() {
        return new FeedBackFrag();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feed_back;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindViews(View view) {
        emailEdit = findView(R.id.et_email);
        contentEdit = findView(R.id.et_content);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // Only a cached UserInfoResult fills the email; a missing or differently typed entry
        // leaves the field as the layout has it.
        Object object = MemoryCache.getInstance().get("mcache_userinfo");
        if (null != object && object instanceof UserInfoResult) {
            UserInfoResult user = (UserInfoResult) object;
            emailEdit.setText(user.getEmail());
        }
        //初始化presenter
        presenter = new FeedBackPresenter(getContext(), this);
        // attachView must run before submit, because submit calls showLoading on the attached
        // view.
        presenter.attachView(this);
    }

    @Override
    protected void onViewClick(View v) {
    }

    @Subscribe
    public void sendFeedBack(IEvent event) {
        // Other event types on the bus are ignored here.
        if (event != null && event instanceof FeedBackSendEvent) {

            String email = emailEdit.getText().toString().trim();
            String content = contentEdit.getText().toString().trim();

            //提交数据到服务器
            presenter.submit(email, content);
        }
    }

    @Override
    public void showLoading() {
        showLoading3();
    }

    @Override
    public void hideLoading() {
        hideLoading3();
    }

    @Override
    public void onAttach(Activity context) {
        // The flag is set before super.onAttach so it is already on when the base attach logic
        // runs.
        setEventBusEnabled(true);
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching cancels any pending feedback request and hides the loading indicator.
        presenter.detachView();
    }

    @Override
    public void onHiddenChanged(boolean isVisible) {
        super.onHiddenChanged(isVisible);
        // Per the platform callback the flag is true when the fragment becomes hidden; loading is
        // hidden in either case.
        ViseLog.i(isVisible);
        hideLoading3();
    }

    @Override
    public void clearContent() {
        contentEdit.setText("");
    }
}
