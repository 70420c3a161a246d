/*
 * Shows a list of DeviceModel in a ListView through ShareLiveListAdapter and handles the adapter's
 * invitation callbacks. The device list comes in through setDeviceList, which may run before the
 * adapter exists, and onResume then pushes it to the adapter. Refusing or accepting first shows a
 * dialog that cannot be cancelled; its onCancel callback posts the answer to
 * /api/userdevice/checkInvitation. On success, a refused device is removed from DeviceManager and
 * from the list, and an accepted one gets guest flag 1. Pull-to-refresh asks the host activity to
 * reload, and stopRefreshing ends the spinner.
 */
package com.briririo.smarthome.business.workbench.livelist;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.LiveViewRouter;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.List;

public class SharedDeviceFragment extends BaseFragment implements ShareLiveListAdapter.ShareActionListener {
    private ShareLiveListAdapter adapter;
    private ListView deviceListView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The adapter holds this same list object after setDevices, so changes made here appear after
     * notifyDataSetChanged.
     */
    private List<DeviceModel> deviceList;


    @Override
    protected void bindViews(View view) {
        deviceListView = (ListView) findView(R.id.lv_shareddeices);
        refreshLayout = (SwipeRefreshLayout)findView(R.id.fl_workmain_pullrefreshview);
        // The cast needs getActivity() to return a LiveViewListActivity. Any other host throws
        // ClassCastException on pull-to-refresh.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                ((LiveViewListActivity)getActivity()).refreshDevices();
            }
        });

    }

    @Override
    protected void initViews() {
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with status 0 ignore taps; any other row opens the activity LiveViewRouter
                // picks, with the model under "device_model_index".
                DeviceModel deviceModel = (DeviceModel) parent.getAdapter().getItem(position);
                if (deviceModel.getStatus() == 0) {
                    return;
                }
                Class clz = LiveViewRouter.resolveLiveViewClass(deviceModel);
                Intent intent = new Intent(getActivity(), clz);
                intent.putExtra("device_model_index", deviceModel);
                startActivity(intent);
            }
        });
    }



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_shareddevice;
    }

    @Override
    protected void initData() {
        // Full screen pixels; the adapter makes each preview 15/48 of this height.
        int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The fragment is the adapter's ShareActionListener, so refuse and accept taps come back
        // to onRefuse and onAccept.
        adapter = new ShareLiveListAdapter(getActivity(), displayWidth, displayHeight,this);

        deviceListView.setAdapter(adapter);
    }

    @Override
    protected void onViewClick(View v) {

    }



    /**
     * This may run before initData creates the adapter. The list is then kept here and applied
     * later in onResume().
     */
    public void setDeviceList(List<DeviceModel> devices){
        this.deviceList = devices;
        if(adapter != null){
            adapter.setDevices(deviceList);
        }

    }

    public List<DeviceModel> getDeviceList(){
        return deviceList;
    }

    /**
     * This assumes the adapter exists by the time onResume() runs, since only deviceList is null-checked.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(deviceList != null){
            adapter.setDevices(deviceList);
        }
    }

    /**
     * Only redraws the rows; use it after models in the current list were changed in place.
     */
    public void refreshList(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refuse maps to action 0, which is also the acceptFlag sent to the server.
     */
    @Override
    public void onRefuse(final DeviceModel deviceModel) {
        //拒绝
        showConfirmDialog(deviceModel,0);
    }

    /**
     * Accept maps to action 1.
     */
    @Override
    public void onAccept(DeviceModel deviceModel) {
        //接受
        showConfirmDialog(deviceModel,1);
    }

    /**
     * acceptFlag 0 refuses and 1 accepts; it is sent unchanged and also decides the local update
     * on success.
     */
    public void respondInvitation(final DeviceModel device, final int acceptFlag){
        showLoading3();
        // Drops any pending request under the same tag before posting this one.
        ViseHttp.cancelTag("");
        ViseHttp.POST("/api/userdevice/checkInvitation")
                .tag("")
                .addForm("token", MemoryCache.getInstance().get("mcache_token"))
                .addForm("invitationId",device.getInvitationId())
                .addForm("acceptFlag",acceptFlag)
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> result) {
                        // The loading indicator is hidden on both success and failure.
                        hideLoading3();
                        // Code "0" means success; any other code shows the server's message and
                        // leaves the list unchanged.
                        if("0".equals(result.getCode())){
                            if(acceptFlag == 0){
                                DeviceManager.removeDevice(device.getDeviceId());
                                // Removing the device from deviceList also removes its row,
                                // because the adapter holds this same list.
                                deviceList.remove(device);
                            }else{
                                // Guest flag 1 takes the row out of the flag 2 invite state, so
                                // the next bind hides the accept and refuse layout.
                                device.setGuestFlag(1);
                            }
                            adapter.notifyDataSetChanged();
                        }else{
                            showMessage(result.getMsg());
                        }

                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading3();
                        // Network failures show a generic error text, not a server message.
                        showMessage(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }


    /**
     * Actions 0 and 1 differ only in the prompt text; in both, onConfirm just dismisses and
     * onCancel sends the response, and setCancelable(false) blocks closing with back.
     */
    public void showConfirmDialog(final DeviceModel device, final int action){
        if(action == 0){
            final OkCancelDialog dialog = new OkCancelDialog(context
                    ,getString(R.string.shareDeviceRefusedTips)
                    ,getString(R.string.shareDeviceCancelLable)
                    ,getString(R.string.shareDeviceSureLable));
            dialog.setListener(new OkCancelDialog.OkCancelListener(){
                @Override
                public void onConfirm() {
                    dialog.dismiss();

                }

                @Override
                public void onCancel() {
                    respondInvitation(device,action);
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }else if(action == 1){
            final OkCancelDialog dialog = new OkCancelDialog(context
                    ,getString(R.string.shareDeviceAcceptTips)
                    ,getString(R.string.shareDeviceCancelLable)
                    ,getString(R.string.shareDeviceSureLable));
            dialog.setListener(new OkCancelDialog.OkCancelListener(){
                @Override
                public void onConfirm() {
                    dialog.dismiss();

                }

                @Override
                public void onCancel() {
                    respondInvitation(device,action);
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    private void showMessage(String message) {
        // The dialog cannot be closed with back; its single button cancels it.
        final OkDialog dialog = new OkDialog(context, message, getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int position) {
                dialog.cancel();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Null-checked so a call before bindViews does nothing.
     */
    public void stopRefreshing(){
        if(refreshLayout!= null){
            refreshLayout.setRefreshing(false);
        }
    }

}
