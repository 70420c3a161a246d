/*
 * Shows the no-video layout with a toolbar set up from the launching intent. A DeviceModel extra
 * titles the screen with the device name and adds a back button that finishes it. Otherwise a
 * non-empty "private" extra shows the add-door-position title and a left label that opens
 * LiveViewListActivity. With neither extra, only the toolbar and its up arrow are set.
 */
package com.briririo.smarthome.business.liveview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.olympia.babyruf.R;

public class NoLiveViewActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_no_video);
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read as a Serializable extra under this key; when it is absent, the second branch runs.
        DeviceModel deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model_index");
        if (deviceModel != null) {
            // Blanks the toolbar's own title so only the device name in titleText shows.
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.mipmap.ic_back);
            titleText.setText(deviceModel.getDeviceName());
            // Clicks go through a ThrottledClickListener built with 1000L and end by finishing the
            // activity.
            toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
                @Override
                public void onThrottledClick(View v) {
                    finish();
                }
            });
        } else {
            String from = getIntent().getStringExtra("private");
            // Null-safe in either order, since "".equals(null) is false; both null and empty skip
            // this setup.
            if (!"".equals(from) && null != from) {
                toolbar.setTitle("");
                titleText.setText(getString(R.string.addDoorPositionTitle));
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                TextView tvLeft = (TextView) findView(R.id.tv_toolbar_title_left);
                tvLeft.setText(getString(R.string.addDoorPositionSkipLabel));
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LiveViewListActivity.class);
                        // Only starts the list screen; this activity is not finished here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        }

    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void initToolbar() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

}
