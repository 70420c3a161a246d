/*
 * Shows the about screen: a toolbar with a back arrow and a localized title, and a container that
 * receives an AboutFrag. The base class drives setup through initToolbar and initData. Clicks on
 * the activity's own views are not handled.
 */
package com.briririo.smarthome.business.workbench.about;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.olympia.babyruf.R;

/**
 * 关于页面的Activity
 */

public class AboutActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        // The toolbar's built-in title is cleared and the text goes in the separate title view
        // instead, so it is not drawn twice.
        toolbar.setTitle("");
        titleView.setText(getString(R.string.aboutTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Back navigation closes the activity; the listener is given a 1000 ms throttle window so
        // quick repeated taps do not act more than once.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        //将AboutFrag这个Fragment添加到R.id.fl_about_contaner布局中
        switchFragment(R.id.fl_about_contaner, AboutFrag.newInstance());
    }

    @Override
    protected void onViewClick(View v) {

    }
}
