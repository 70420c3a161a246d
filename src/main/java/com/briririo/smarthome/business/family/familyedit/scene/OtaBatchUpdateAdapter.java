/*
 * Drives a list of devices through firmware updates and shows each one's progress as a row. A
 * row's update button, or batch mode while rows are bound, calls startUpdate. If the device is
 * already connected, startUpdate sends it the firmware's URL, size and version; otherwise it
 * restarts the connection, and onConnectionStateChanged sends the firmware once state 1 arrives or
 * restarts again on state 4 up to a limit. After the device accepts the command a SoftwareUpdater
 * follows the download, and every outcome ends in onDeviceDone, which tells AllDoneListener
 * whether all rows reached STATE_DONE. setFirmwareResponses, setDeviceList and setAllDoneListener
 * need to be called before an update starts, and exitUpdate detaches the listener, closes
 * connections and writes new versions back.
 */
package com.briririo.smarthome.business.family.familyedit.scene;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.business.devicesetting.updatesoftware.SoftwareUpdater;
import com.briririo.smarthome.business.devicesetting.updatesoftware.UpdateListener;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量升级设备的适配器，在其中封装升级的具体逻辑
 * <p/>
 * 固件的url地址、size、version通过指令下发给设备
 */
public class OtaBatchUpdateAdapter extends BaseAdapter implements CameraEventListener {

    /**
     * Row states kept in deviceStates; getView chooses each row's buttons from them, and
     * checkAllDone counts only STATE_DONE as success.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_UPDATING = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_DONE = 3;

    /**
     * Rows in display order; replaced by setDeviceList, shrunk by removeDevice, and searched by
     * findDevice to turn a device id back into its row model.
     */
    private List<DeviceModel> deviceList = new ArrayList<>();
    private Context context;
    /**
     * Firmware info keyed by model code; requestUpdate reads the entry for the device's model
     * code, so every model in the list needs an entry before it is updated.
     */
    private Map<String, FirmwareUpdateResp> firmwareResponses = new HashMap<>();
    private DeleteListener deleteListener;
    private AllDoneListener allDoneListener;
    /**
     * Per-device row state; setDeviceList adds STATE_NONE only for models not yet present, so
     * setting the list again keeps progress already made.
     */
    private Map<DeviceModel, Integer> deviceStates = new HashMap<>();
    /**
     * Versions reported by onNewVersionFound; shown on done rows and copied to the shared device
     * models in exitUpdate.
     */
    private Map<DeviceModel, String> deviceVersions = new HashMap<>();
    private boolean batchUpdating = false;
    private boolean deleteMode = false;
    //当前连接设备的重试次数
    private Map<DeviceModel, Integer> retryCounts = Collections.synchronizedMap(new HashMap<DeviceModel, Integer>());
    /**
     * Marks devices whose connection already reported state 1 in the current attempt; startUpdate
     * clears the mark so the next connect is handled. This map and retryCounts are used in
     * onConnectionStateChanged, which moves its UI work onto runOnUiThread, hence the synchronized
     * wrappers.
     */
    private Map<DeviceModel, Boolean> connectedDevices = Collections.synchronizedMap(new HashMap<DeviceModel, Boolean>());
    /**
     * Devices started automatically during a batch; onDeviceDone removes each one as it finishes
     * and ends the batch once the queue is empty.
     */
    private List<DeviceModel> autoUpdateQueue = new ArrayList<>();

    /**
     * Running SoftwareUpdater instances; each is released and removed when it reports an outcome,
     * and exitUpdate releases whatever is left.
     */
    private List<SoftwareUpdater> updateTasks = new ArrayList<>();

    /**
     * 构造器，这里注册了设备的链接监听
     */
    public OtaBatchUpdateAdapter(Context context) {
        this.context = context;
        // Registering here lets onConnectionStateChanged resume an update after a connection
        // restart; exitUpdate unregisters it.
        DeviceManager.addListener(this);
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {

        final DeviceModel model = deviceList.get(position);

        final Integer state = deviceStates.get(model);
        View view = convertView;
        ViewHolder viewHolder;
        // Row views are inflated and looked up only for a new row; a recycled row carries its
        // ViewHolder in its tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_ota_batch_update_device, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.bgImage = (ImageView) view.findViewById(R.id.iv_ota_batch_update_device_bg);
            viewHolder.nickText = (TextView) view.findViewById(R.id.tv_ota_batch_update_device_nick);
            viewHolder.fwVersionText = (TextView) view.findViewById(R.id.tv_ota_batch_update_device_fw_version);
            viewHolder.updateButton = (TextView) view.findViewById(R.id.tv_ota_update);
            viewHolder.refreshIcon = (ImageView) view.findViewById(R.id.tv_refresh);
            viewHolder.deleteButton = (TextView) view.findViewById(R.id.tv_ota_delete);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        DeviceIcons.setIconByModelCode(viewHolder.bgImage, model.getModelCode());

        viewHolder.nickText.setText(model.getDeviceName());
        // Shows the model's stored version; a done row replaces it further down with the newly
        // reported version when there is one.
        viewHolder.fwVersionText.setText(context.getString(R.string.deviceSettingVersionIDLabel, model.getDeviceVersion()));


        // Listeners are set again on every bind because rows are recycled, so each button must act
        // on the device shown now. setOnClickListener also makes the view clickable again, undoing
        // a setClickable(false) left behind by a done row.
        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdate(model);
                AppLogger.log("Device[" + model.getDeviceName() + "] is clicked start OTA Update");
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onDelete(model);
            }
        });

        //处理删除状态
        if (deleteMode) {
            viewHolder.updateButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.refreshIcon.setVisibility(View.GONE);
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.updateButton.setVisibility(View.VISIBLE);
            if (state != null && state == STATE_NONE) {
                viewHolder.updateButton.setText(context.getString(R.string.updateSceneFirmwareUpdateLabel));
                viewHolder.refreshIcon.setVisibility(View.GONE);
            }

            //升级中显示刷新动画
            if (state != null && state == STATE_UPDATING) {
                viewHolder.updateButton.setVisibility(View.GONE);
                viewHolder.refreshIcon.setVisibility(View.VISIBLE);
                // Starting the drawable only when it is not running keeps repeated rebinds from
                // restarting the animation; the refresh icon's drawable has to be an
                // AnimationDrawable for this cast to work.
                AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.refreshIcon.getDrawable();
                if (!animationDrawable.isRunning()) {
                    animationDrawable.start();
                }
            }

            if (state != null && state == STATE_FAILED) {
                viewHolder.updateButton.setVisibility(View.VISIBLE);
                viewHolder.updateButton.setText(R.string.updateSceneFirmwareRetryLabel);
                viewHolder.refreshIcon.setVisibility(View.GONE);
            }

            //直接把版本信息进行更新便罢
            if (state != null && state == STATE_DONE) {
                viewHolder.updateButton.setVisibility(View.VISIBLE);
                viewHolder.updateButton.setText(R.string.updateSceneFirmwareDoneLabel);
                // This has to come after setOnClickListener above, which would make the button
                // clickable again; it stops a finished row from starting another update.
                viewHolder.updateButton.setClickable(false);
                viewHolder.refreshIcon.setVisibility(View.GONE);
                String version = deviceVersions.get(model);
                if (!StringUtil.isEmpty(version)) {
                    viewHolder.fwVersionText.setText(version);
                }
            }

            //批量升级时自动开始升级
            if (batchUpdating && (state == STATE_NONE ||
                    state == STATE_FAILED && (autoUpdateQueue.size() == 0))) {
                // Because && binds tighter than ||, a row starts when it is STATE_NONE, or when it
                // is STATE_FAILED and the queue is empty. startUpdate moves the row to
                // STATE_UPDATING and redraws it, so the next bind does not start it twice.
                // Example: three idle rows each join the queue as they are bound, which gives a
                // queue of three.
                autoUpdateQueue.add(model);
                startUpdate(model);
                AppLogger.log("Device[" + model.getDeviceName() + "]Start AutoUpdate!");
            }
        }

        return view;
    }

    /**
     * 申请升级，并将结果类型置为正在升级中
     */
    private void startUpdate(DeviceModel model) {
        // Clearing the mark lets onConnectionStateChanged act on this device's next state 1 event.
        // That is how an update continues after requestUpdate restarts a dropped connection.
        Boolean connected = connectedDevices.get(model);
        //清除已连接标记
        if (connected != null && connected) {
            connectedDevices.remove(model);
        }
        requestUpdate(model);
        // requestUpdate only sends a command or queues a restart, so the row becomes
        // STATE_UPDATING right away, and notifyDataSetChanged redraws it with the spinner.
        deviceStates.put(model, STATE_UPDATING);
        notifyDataSetChanged();
    }


    /**
     * 申请升级
     */
    private void requestUpdate(final DeviceModel model) {
        String modelCode = model.getModelCode();
        final DeviceConnection connection = DeviceManager.findDevice(model.getDeviceId());
        //设备已连接时直接下发固件信息，否则重新连接设备
        if (connection.getConnectionState() == 1) {
            // The entry is chosen by model code, so devices of the same model get the same URL,
            // size and version.
            FirmwareUpdateResp firmwareUpdateResp = firmwareResponses.get(modelCode);
            sendFirmwareToDevice(connection.getChannelId(), model.getDeviceId(), firmwareUpdateResp.getData().getProductmodel(), connection);
        } else {
            // The restart runs on IOTCManager.executors so the click or bind that called this does
            // not wait. The state 1 event that follows returns here through
            // onConnectionStateChanged.
            IOTCManager.executors.execute(new Runnable() {
                @Override
                public void run() {
                    connection.restart();
                }
            });
        }
    }

    /**
     * 把url信息发送到指定的设备中
     */
    public void sendFirmwareToDevice(int channelId, String deviceId, FirmwareUpdateResp.Data.ProductModel productModel, final DeviceConnection connection) {
        //先将固件对应的下载关系封装完成：url在0，size在256，version在288
        final byte[] urlAndSize = new byte[336];
        // A new array is all zeros, so bytes after the URL and after the version stay zero.
        // Example: a 40-byte URL fills bytes 0 to 39, bytes 40 to 255 stay zero, and the version
        // field runs from 288 to 335.
        byte[] urlBytes = productModel.getUrl().getBytes();
        System.arraycopy(urlBytes, 0, urlAndSize, 0, urlBytes.length);

        // The copy uses sizeBytes.length, so the size field takes whatever length
        // ByteUtils.intToBeBytes returns, starting at 256.
        byte[] sizeBytes = ByteUtils.intToBeBytes(productModel.getFile_size());
        System.arraycopy(sizeBytes, 0, urlAndSize, 256, sizeBytes.length);

        byte[] versionBytes = productModel.getVersion().getBytes();
        System.arraycopy(versionBytes, 0, urlAndSize, 288, versionBytes.length);

        // The row model is looked up by id so the callbacks below change state under the same key
        // that deviceStates and autoUpdateQueue use.
        final DeviceModel device = findDevice(connection.getDevice().getDeviceId());

        connection.getAudioController().sendIoCommand(channelId, 45084,
                45084, urlAndSize, new CommandCallback() {
                    @Override
                    public int onResponse(final int channelId, String err, int ioType, final byte[] data) {
                        // Only the first reply byte is read on the callback thread; all row state
                        // changes and notifyDataSetChanged run through runOnUiThread.
                        final byte firstByte = data[0];
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //首字节为负时不继续处理
                                if (firstByte < 0) {
                                    onDeviceDone(device);
                                    showRefreshFailed(device);
                                    return;
                                }
                                AppLogger.log("Device[" + connection.getDevice().getDeviceName() + "]FirWare DownLoad Command Send Success!");
                                // The updater is created only after the device accepted the
                                // command. It is kept in updateTasks so exitUpdate can release it
                                // if no outcome has arrived.
                                final SoftwareUpdater updater = new SoftwareUpdater(context, connection);
                                updateTasks.add(updater);
                                updater.setListener(new UpdateListener() {
                                    @Override
                                    public void onDownloadProgress(float progress) {
                                        //如果进度已经是1了
                                        if (progress == 1.0f) {
                                            updater.startWaiting();
                                        }
                                    }

                                    @Override
                                    public void onTimeout() {
                                        onDeviceDone(device);
                                        showRefreshFailed(device);
                                        // Each outcome releases its updater and removes it from
                                        // updateTasks, so exitUpdate does not release it a second
                                        // time.
                                        updater.release();
                                        updateTasks.remove(updater);
                                        AppLogger.log("Device[" + connection.getDevice().getDeviceName() + "]FirWare DownLoad Fail!");
                                    }

                                    @Override
                                    public void onNoUpdate() {
                                        onDeviceDone(device);
                                        showRefreshFailed(device);
                                        updater.release();
                                        updateTasks.remove(updater);
                                        AppLogger.log("Device[" + connection.getDevice().getDeviceName() + "]FirWare Update Fail!");
                                    }

                                    @Override
                                    public void onNewVersionFound(String version) {
                                        deviceVersions.put(device, version);
                                        // STATE_DONE is stored before onDeviceDone because
                                        // checkAllDone counts only done rows as successful. In the
                                        // failure paths the row is not done at check time either
                                        // way, so their order does not change the result.
                                        deviceStates.put(device, STATE_DONE);
                                        onDeviceDone(device);
                                        notifyDataSetChanged();
                                        updater.release();
                                        updateTasks.remove(updater);
                                        AppLogger.log("Device[" + connection.getDevice().getDeviceName() + "]FirWare Update Success!");
                                    }

                                    @Override
                                    public void onWaitProgress(float progress) {

                                    }
                                });
                                updater.requestDownload(0);
                            }
                        });
                        return -1;
                    }

                    @Override
                    public void onError(String err) {
                        // A failed send ends the device as failed without creating a
                        // SoftwareUpdater.
                        onDeviceDone(device);
                        showRefreshFailed(device);
                        AppLogger.log("Device[" + connection.getDevice().getDeviceName() + "]Send FirWare DownLoad Command Fail!");
                    }
                });
    }

    /**
     * 向UI显示刷新失败
     */
    private void showRefreshFailed(DeviceModel model) {
        // getView shows the retry label for this state. In batch mode a failed row is restarted
        // automatically only while autoUpdateQueue is empty.
        deviceStates.put(model, STATE_FAILED);
        notifyDataSetChanged();
        AppLogger.log("Refresh FirmWare Fail Ui");
    }

    /**
     * Each outcome path calls this once per attempt. Example: batch queue A, B; A fails, leaving
     * B; B succeeds, the queue empties, checkAllDone reports false because A is STATE_FAILED, and
     * batch mode turns off. Outside a batch, every finished update triggers a check.
     */
    public void onDeviceDone(DeviceModel model) {
        if (batchUpdating) {
            autoUpdateQueue.remove(model);
            //队列为空时检查结果并结束批量升级
            if (autoUpdateQueue.size() == 0) {
                checkAllDone();
                batchUpdating = false;
            }
        } else {
            checkAllDone();
        }
    }

    /**
     * 检查全部设备是否完成，是否全部OTA成功
     */
    private void checkAllDone() {
        // success stays true only when every listed row is STATE_DONE, and it is true for an empty
        // list. The loop stops at the first row that is not done, and allDoneListener is called
        // whatever the result, so it must be set.
        boolean success = true;
        for (DeviceModel model : deviceList) {
            if (deviceStates.get(model) == STATE_DONE) {
                continue;
            } else {
                success = false;
                break;
            }
        }
        allDoneListener.onAllDone(success);
    }

    interface AllDoneListener {
        void onAllDone(boolean success);
    }

    /**
     * 设备链接状态被改变的时候
     */
    @Override
    public void onConnectionStateChanged(final DeviceConnection connection, int state) {
        // Connections whose device id matches no row are ignored.
        final DeviceModel model = findDevice(connection.getDevice().getDeviceId());
        if (model == null) {
            return;
        }
        Boolean connected = connectedDevices.get(model);
        //已标记为连接的设备不再处理
        if (connected != null && connected) {
            return;
        }

        if (state == 1) {
            // State 1 counts as connected. The mark stops repeated state 1 events from sending the
            // firmware twice, and requestUpdate then checks the connection's own state before
            // sending.
            connectedDevices.put(model, true);
            //连接后立即申请升级
            requestUpdate(model);
            AppLogger.log("Device " + connection.getDevice().getDeviceName() + " (" + connection.getDeviceId() + ") Connected");
        } else if (state == 4) {
            //截至到现在的重试次数
            Integer tryTimes = retryCounts.get(connection.getDevice());
            // The first failure is retried as well; a failure after five retries ends the update as
            // failed.
            if (tryTimes == null) {
                tryTimes = 0;
            }
            if (tryTimes < 5) {
                //当检测到IOTC掉线，向其申请主动的重连
                IOTCManager.executors.execute(new Runnable() {
                    @Override
                    public void run() {
                        connection.restart();
                    }
                });

                tryTimes += 1;
                retryCounts.put(connection.getDevice(), tryTimes);
                AppLogger.log("Device[" + connection.getDevice().getDeviceName() + "] Retry to reconnect " + tryTimes + " 次");
            } else {
                //重试次数用尽
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRefreshFailed(model);
                        onDeviceDone(model);
                    }
                });

                AppLogger.log("Device[" + connection.getDevice().getDeviceName() + "] Retry to reconnect Fail");
            }
        } else if (state == 5) {
            // State 5 is only logged; the update waits for a later state 1 or state 4.
            AppLogger.log("Device " + connection.getDevice().getDeviceName() + " (" + connection.getDeviceId() + ") Connecting");
        }
    }

    interface DeleteListener {
        void onDelete(DeviceModel model);
    }

    public void setAllDoneListener(AllDoneListener allDoneListener) {
        this.allDoneListener = allDoneListener;
    }

    void setFirmwareResponses(Map<String, FirmwareUpdateResp> firmwareResponses) {
        // The map is stored, not copied, so the clear in exitUpdate also empties the caller's map.
        this.firmwareResponses = firmwareResponses;
    }

    void setDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }

    public boolean getBatchUpdating() {
        return batchUpdating;
    }

    public void setBatchUpdating(boolean batchUpdating) {
        // notifyDataSetChanged runs before the flag is stored, but rows are rebound on a later
        // layout pass, when batchUpdating is already true and getView starts idle rows. Setting
        // false stops new automatic starts and leaves updates already running alone.
        if (batchUpdating) {
            if (retryCounts != null) {
                retryCounts.clear();
            }
            notifyDataSetChanged();
            AppLogger.log("Start OTA Batch Update !");
        }
        this.batchUpdating = batchUpdating;
    }

    public boolean getDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    void setDeviceList(List<DeviceModel> deviceList) {
        // The list is stored, not copied, so removeDevice also removes from the caller's list.
        this.deviceList = deviceList;
        for (DeviceModel model : this.deviceList) {
            //没有状态的设备置为初始状态
            if (deviceStates.get(model) == null)
                deviceStates.put(model, STATE_NONE);
        }
        notifyDataSetChanged();
    }

    void removeDevice(DeviceModel model) {
        // The row's state, version and queue entries stay in their maps; checkAllDone looks only
        // at rows still in the list.
        deviceList.remove(model);
        notifyDataSetChanged();
    }

    /**
     * Returns the first row with the given id, or null if none matches.
     */
    private DeviceModel findDevice(String deviceId) {
        for (DeviceModel device : deviceList) {
            if (deviceId.equals(device.getDeviceId())) {
                return device;
            }
        }
        return null;
    }

    public void exitUpdate() {
        //取消对于链接消息的监听
        DeviceManager.removeListener(this);

        //关闭所有的设备通道
        for (DeviceModel deviceModel : deviceList) {
            DeviceConnection connection = DeviceManager.findDevice(deviceModel.getDeviceId());
            if (connection != null) {
                // Each connection's audio controller is stopped and closed before the connection
                // is dropped.
                connection.getAudioController().stop();
                connection.getAudioController().close();
                connection.disconnect();
            }
        }

        if (firmwareResponses != null) {
            firmwareResponses.clear();
            // After exitUpdate, firmwareResponses and retryCounts are null, so the adapter is not
            // used for updates again.
            firmwareResponses = null;
        }

        if (this.retryCounts != null) {
            this.retryCounts.clear();
            this.retryCounts = null;
        }

        // New versions are written back to the shared device models (the family's, found first,
        // and the own one, which the scene checks read) so that other screens show them after leaving.
        if (!this.deviceVersions.isEmpty()) {
            for (DeviceModel device : deviceVersions.keySet()) {
                String version = deviceVersions.get(device);
                DeviceManager.findDevice(device.getDeviceId()).getDevice().setDeviceVersion(version);
                DeviceManager.findDeviceOrGateway(device.getPid()).getDevice().setDeviceVersion(version);
            }
        }

        // Updaters still in updateTasks have not reported an outcome; each is released here, and
        // the list itself is left as it is.
        for (SoftwareUpdater updater : updateTasks) {
            updater.release();
        }

        AppLogger.log("Exit OTA  Batch Update Success !");
    }

    class ViewHolder {
        ImageView bgImage;
        TextView nickText;
        TextView fwVersionText;
        TextView updateButton;
        TextView deleteButton;
        ImageView refreshIcon;
    }

}
