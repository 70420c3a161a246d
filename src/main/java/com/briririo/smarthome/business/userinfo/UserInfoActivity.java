/*
 * Shows the signed-in user's account email, nickname and stored country, and opens the nickname
 * and password screens or logs out. The user record comes from the memory cache when data is
 * initialised, and without one the screen closes at once. Logout runs through UserInfoPresenter,
 * which calls back onTokenExpired once the server confirms it. Nickname changes made on
 * NickNameActivity arrive as a NickNameEvent on the event bus.
 */
package com.briririo.smarthome.business.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.framework.event.NickNameEvent;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

public class UserInfoActivity extends BaseActivity implements UserInfoContract.UserInfoViewContract{

    private Toolbar toolbar;
    private TextView titleView;
    private CustomListItem accountItem;
    private CustomListItem countryItem;
    private CustomListItem nicknameItem;
    private CustomListItem changePwItem;
    private Button logoutButton;

    private UserInfoContract.UserInfoPresenterContract presenter;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        accountItem = findView(R.id.account);
        nicknameItem = findView(R.id.cli_nickname);
        logoutButton = findView(R.id.btn_logout);
        changePwItem = findView(R.id.cli_changepw);

        toolbar.setTitle("");
        titleView.setText(this.getString(R.string.userInfoTitle));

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
        countryItem = findView(R.id.account_country);
    }

    @Override
    protected void initViews() {
        setDebounceClick(logoutButton);
        setDebounceClick(nicknameItem);
        setDebounceClick(changePwItem);
    }

    @Override
    protected void initData() {
        // The presenter is bound before the record check, so onDestroy, which calls
        // presenter.detachView() unconditionally, finds a bound presenter even when the screen
        // finishes early.
        presenter = new UserInfoPresenter(this);
        presenter.bindView(this);
        UserInfoResult record = MemoryCache.getInstance().get("mcache_userinfo", UserInfoResult.class);
        if (record == null) {
            finish();
            return;
        }
        email = record.getEmail();
        accountItem.setRightText(record.getEmail());
        nicknameItem.setRightText(record.getNickName());
        presenter.loadCountry();
    }

    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_logout:
                presenter.logout();
                break;
            case R.id.cli_changepw:
                Intent cpwIntent = new Intent(this, ChangePwActivity.class);
                startActivity(cpwIntent);
                break;
            case R.id.cli_nickname:
                Intent nickIntent = new Intent(this, NickNameActivity.class);
                // Hands over the nickname currently displayed so NickNameActivity can prefill its
                // input.
                nickIntent.putExtra("nickname", nicknameItem.getRightText());
                startActivity(nickIntent);
                break;
        }
    }

    @Override
    public void onTokenExpired() {
        // Reached after a successful logout; AppManager performs the app-wide sign-out.
        AppManager.getInstance().logout((Context) this);
    }

    @Override
    public void showLoading() {
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }

    @Override
    public void showCountry(String countryName) {
        countryItem.setRightText(countryName);
    }

    @Override
    protected boolean isEventBusEnabled() {
        // Enables BaseActivity's event-bus option, which the @Subscribe handler below relies on.
        return true;
    }

    @Subscribe
    public void changeMainView(IEvent irbEvent) {
        if (irbEvent == null) {
            return;
        }
        if (!(irbEvent instanceof NickNameEvent)) {
            return;
        }
        NickNameEvent event = (NickNameEvent) irbEvent;
        nicknameItem.setRightText(event.getNickname());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }
}
