/*
 * Lists the invitations for one device and lets the user add or delete them. A presenter does the
 * loading and deleting and reports back through the showEmpty, showInvitations and showError view
 * callbacks. The DeviceModel comes in as the "device_model" intent extra, and its pid selects
 * which invitations to load. The add icon opens InvitationActivity for a result, and the list
 * reloads when that screen returns. Deletions arrive as InvitationDeleteEvent on the event bus and
 * are passed to the presenter.
 */
package com.briririo.smarthome.business.devicesetting.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DeviceSettingContract;
import com.briririo.smarthome.framework.event.InvitationDeleteEvent;
import com.briririo.smarthome.framework.network.response.InvitationResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class InvitationListActivity extends BaseActivity implements DeviceSettingContract.InvitationListView{
    private ImageView addIcon;
    private Toolbar toolbar;
    private TextView titleView;
    private ListView listView;
    private InvitationAdapter adapter;
    private InvitationPresenter presenter;
    private DeviceModel device;
    /**
     * Request code that identifies the return from InvitationActivity in onActivityResult.
     */
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_list);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar)findView(R.id.tb_common_toolbar);
        titleView = (TextView)findView(R.id.tv_toolbar_title);
        addIcon = (ImageView)findView(R.id.iv_toolbar_icon);
        listView = (ListView)findView(R.id.lv_invitation_list);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.shareDeviceListTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        addIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_add));
        addIcon.setVisibility(View.VISIBLE);
        addIcon.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(InvitationListActivity.this,InvitationActivity.class);
                // Passes the same DeviceModel on so the invitation screen knows which device pid
                // to share.
                intent.putExtra("device_model",device);
                startActivityForResult(intent,requestCode);
            }
        });
    }

    @Override
    protected void initData() {
        device = (DeviceModel)getIntent().getSerializableExtra("device_model");
        presenter = new InvitationPresenter(this);
        presenter.setView(this);
        // The loading indicator is shown before the first load; showEmpty is the callback that
        // hides it.
        showLoading2();
        presenter.loadInvitations(device.getPid());
        adapter = new InvitationAdapter(this);
        // The adapter starts with an empty list; showInvitations swaps in the presenter's results.
        adapter.setInvitations(new ArrayList<InvitationResult>());
        listView.setAdapter(adapter);

    }

    @Override
    public void showEmpty() {
        hideLoading2();
    }

    @Override
    public void showInvitations(List<InvitationResult> invitations) {
        // A null list is ignored, so the rows already shown stay on screen.
        if(invitations == null){
            return;
        }
        adapter.setInvitations(invitations);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }
    @Subscribe
    public void deleteInvitation(IEvent event){
        // Other event types on the bus are ignored here.
        if((event != null)&&(event instanceof InvitationDeleteEvent)){
            InvitationDeleteEvent invitationDeleteEvent = (InvitationDeleteEvent)event;
            showLoading2();
            presenter.deleteInvitation(invitationDeleteEvent.getInvationId());
        }
    }


    @Override
    public void showError(String invitationId) {
        // Called with an invitation id, and removes the adapter row with that id.
        adapter.removeInvitation(invitationId);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whenever the request code matches, whatever resultCode is, so backing out of
        // InvitationActivity also triggers a reload.
        if(requestCode == this.requestCode) {
            showLoading2();
            presenter.loadInvitations(device.getPid());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is created in initData, so the null check covers a screen destroyed before
        // that ran.
        if(presenter != null){
            presenter.detachView();
        }
    }
}
