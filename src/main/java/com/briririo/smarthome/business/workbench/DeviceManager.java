/*
 * Keeps app-wide registries of device connections and fills them from two chained server queries.
 * loadDevicesByType fetches the user's own devices; processDevices sorts them on an io thread into
 * gateways and sub-devices, rebuilds localDevices and subDevices, and posts them to the view as
 * source 0. The chained family query then feeds processFamilyDevices, which fills familyDevices
 * per family and posts as source 1. Each DeviceConnection is built with this manager as its event
 * listener, so onStatusChanged relays state changes to the static listeners and sends a one-off
 * handshake; static lookups search the shared lists by id or pid.
 */
package com.briririo.smarthome.business.workbench;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.util.CryptoUtil;
import com.briririo.smarthome.UserSession;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.bean.FamilyInfoBean;
import com.briririo.smarthome.business.push.DeviceTokenManager;
import com.briririo.smarthome.framework.event.CameraListEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.model.TerminalInfo;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.GetRequest;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceManager implements CameraEventListener,WorkBenchContract.WorkBenchRouterContract{
    /**
     * Receivers of every status change relayed by notifyListeners; addListener keeps at most one
     * entry per equals-equal listener.
     */
    public static List<CameraEventListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Connections for the user's own devices that have no gateway pid; processDevices disconnects
     * and rebuilds them on each load.
     */
    public static List<DeviceConnection> localDevices = Collections.synchronizedList(new ArrayList<DeviceConnection>());
    /**
     * Connections for own devices that carry a gateway pid; findDeviceOrGateway uses them to map a
     * sub-device to its gateway, but findDevice does not search them.
     */
    public static List<DeviceConnection> subDevices = Collections.synchronizedList(new ArrayList<DeviceConnection>());
    /**
     * Family name to that family's gateway-less connections. A family with no devices maps to an
     * empty list, and two families with the same name share one key, the later put replacing the
     * earlier.
     */
    public static Map<String,List<DeviceConnection>> familyDevices = Collections.synchronizedMap(new ArrayMap<String, List<DeviceConnection>>());
    public static List<DeviceConnection> familySubDevices = Collections.synchronizedList(new ArrayList<DeviceConnection>());
    private Context context;
    private WorkBenchContract.WorkBenchView view;
    /**
     * Request tags let a new request cancel a still-running one of the same kind through
     * ViseHttp.cancelTag.
     */
    private String familyDevicesTag = "request_tag_family_all_devices";
    private String userDeviceTag = "request_tag_userdevice_bytype";
    private String sceneTag = "request_tag_device_scense";
    /**
     * Guards registerPush against overlapping runs; set there and cleared either there or in
     * registerPushToken on the UI thread.
     */
    private boolean registering;
    private final String gatewayType = "gateway";
    private final String accessoryType = "accessory";
    /**
     * Holds the last non-empty token seen by registerPush; stays empty until one is obtained.
     */
    public String pushToken = "";


    @Override
    public void attachView(MvpView view) {
        // The cast means the attached view must implement WorkBenchView, otherwise a
        // ClassCastException is thrown here.
        setView((WorkBenchContract.WorkBenchView) view);
    }

    public DeviceManager(Context context) {
        this.context = context;

        // Token lookup runs on the shared executor so construction does not block the caller.
        IOTCManager.executors.execute(new Runnable() {
            @Override
            public void run() {
                registerPush();
            }
        });
    }

    /**
     * On the UI thread clears registering, then stores a non-empty token in preferences and
     * uploads it; with an empty token it re-uploads the stored one, and does nothing if none is
     * stored.
     */
    private void registerPushToken(String type,String token){
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                registering = false;
                SpCache spCache = new SpCache(context,"sp_google_token");
                if(!StringUtil.isEmpty(token)){
                    spCache.put("sp_value_str_google_token",token);
                    DeviceTokenManager.getInstance().uploadDeviceToken(type,token);
                }else {
                    String googleToken = spCache.get("sp_value_str_google_token","");
                    if(StringUtil.isEmpty(googleToken))
                        return;
                    DeviceTokenManager.getInstance().uploadDeviceToken(type,googleToken);
                }
            }
        });

    }
    public void setView(WorkBenchContract.WorkBenchView view){
        this.view = view;
    }
    @Override
    public void detachView() {
        // Only the device-by-type and scene tags are cancelled here.
        ViseHttp.cancelTag(userDeviceTag);
        ViseHttp.cancelTag(sceneTag);
    }

    /**
     * Cancels any earlier by-type request, posts the query with a 60000 ms cache time, processes
     * own devices in doOnNext, then flatMaps into the family list request. The family request
     * starts after every first response, even one with null data, and the subscriber only sees the
     * family result.
     */
    public void loadDevicesByType(String type, CacheMode cacheMode){
        ViseHttp.cancelTag(userDeviceTag);
        PostRequest req = ViseHttp.POST("/api/userdevice/queryByType")
                .tag(userDeviceTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("type",type)
                .addParam("invitationCountFlag","1")
                .cacheMode(cacheMode);

        req.cacheTime(60 * 1000);
        req.request(new TypeToken<BaseResult<List<DeviceModel>>>(){}.getType())
                .doOnNext(new Consumer<Object>() {
                    @Override
                    public void accept(Object s) throws Exception {
                        BaseResult result = (BaseResult) s;
                        // With null data processDevices is skipped, so the previous own-device
                        // lists and connections stay as they were.
                        if(null == result.getData())
                            return;

                        List<DeviceModel> data = (List<DeviceModel>) result.getData();
                        processDevices(data);
                    }
                })
                .flatMap(new Function(){
                    @Override
                    public Object apply(Object o) throws Exception {
                        return fetchFamilyDevices(o);
                    }

                    public ObservableSource<BaseResult> fetchFamilyDevices(Object o) throws Exception {
                        ViseHttp.cancelTag(familyDevicesTag);
                        GetRequest req = ViseHttp.GET("/api/family/getFamilyDevicesList")
                                .tag(familyDevicesTag)
                                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"));
                        req.cacheTime(60 * 1000);
                        return req.request(new TypeToken<BaseResult<List<FamilyInfoBean>>>(){}.getType());
                    }

                })
                .subscribe(new ApiCallbackSubscriber(new ACallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleResult((BaseResult)o);

                    }

                    public void handleResult(BaseResult result){
                        // Family connections are dropped before the data check, so a null body
                        // also leaves familyDevices empty.
                        clearFamilyDevices();
                        if(null == result.getData()){
                            view.showNoNetwork();
                            view.stopRefreshing();
                            return;
                        }
                        List<FamilyInfoBean> data = (List<FamilyInfoBean>) result.getData();
                        processFamilyDevices(data);
                        view.showNoNetwork();
                        view.stopRefreshing();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Own-device lists set in doOnNext are not touched on failure; only family
                        // connections are cleared.
                        view.showNoNetwork();
                        ViseLog.e(errMsg);
                        clearFamilyDevices();
                        view.stopRefreshing();
                    }
                }));
    }


    /**
     * Copies every family connection out under the map's lock and clears the map, then disconnects
     * the copies on an io thread so the lock is not held while a disconnect waits.
     */
    private static void clearFamilyDevices(){
        final List<DeviceConnection> old = new ArrayList<>();
        synchronized (familyDevices){
            for (List<DeviceConnection> family : familyDevices.values()){
                old.addAll(family);
            }
            familyDevices.clear();
        }
        // Disconnecting can wait for a connect in progress, so it runs on an io thread.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                for (DeviceConnection connection : old){
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Runs the sorting on an io thread and posts on the main thread. The result map gets both keys
     * before anything else, so showDevices' get calls never return null, even for null or empty
     * input.
     */
    protected void processDevices(List<DeviceModel> devices){

        Disposable disposable = Observable.create(new ObservableOnSubscribe<Map<String, List<DeviceModel>>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, List<DeviceModel>>> e) throws Exception {
                List<DeviceModel> dataList = devices;
                Map<String,List<DeviceModel>> deviceMap = new HashMap<>();
                deviceMap.put(gatewayType, new ArrayList<DeviceModel>());
                deviceMap.put(accessoryType,new ArrayList<DeviceModel>());

                // Every previous own connection is disconnected and dropped, so devices still
                // listed get fresh connections from addDevice.
                for (DeviceConnection connection : localDevices){
                    connection.disconnect();
                }
                localDevices.clear();
                subDevices.clear();

                if(null == dataList || dataList.isEmpty()){
                    e.onNext(deviceMap);
                    e.onComplete();
                    return;
                }

                List<DeviceModel> gatewayList = new ArrayList<>();
                List<DeviceModel> subList = new ArrayList<>();
                for (DeviceModel fm : dataList){
                    // A guestFlag of 1 gives type 1; any other value, for example 2, gives type 0.
                    fm.setType(fm.getGuestFlag() == 1 ?
                            1 : 0);
                    // Sub-devices are handled before the model-code filter and the password
                    // decrypt, so they keep their password as received.
                    if(!TextUtils.isEmpty(fm.getGatewayPid())){
                        addDevice(fm, subList, subDevices);
                        continue;
                    }

                    // Gateway-less devices with this model code appear in neither the view list
                    // nor localDevices.
                    if(fm.getModelCode().equals("010310"))
                        continue;

                    // The password is decrypted in place on the model before addDevice builds the
                    // connection, so the connection sees the decrypted value.
                    fm.setDevicePassword(CryptoUtil.decrypt(fm.getDevicePassword(),
                            "AES_SEED_PLACEHOLDER", "AES_KEY_PLACEHOLDER", true));

                    addDevice(fm,gatewayList,localDevices);
                }

                deviceMap.put(gatewayType, gatewayList);
                deviceMap.put(accessoryType, subList);
                e.onNext(deviceMap);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer(){
            @Override
            public void accept(Object o) throws Exception {
                showDevices((Map<String, List<DeviceModel>>)o);
            }

            public void showDevices(Map<String, List<DeviceModel>> deviceMap) throws Exception {
                // showNoNetwork is called only when at least one gateway exists; both lists are
                // posted even when empty so the view can clear old entries.
                if(!deviceMap.get(gatewayType).isEmpty()){
                    view.showNoNetwork();
                }
                view.postCameraList(deviceMap.get(gatewayType),0);
                view.postAccessoryList(deviceMap.get(accessoryType),0);
            }
        });

        // The view holds the subscription's Disposable alongside its others.
        view.addDisposable(disposable);
    }

    /**
     * Does not clear familyDevices itself; it relies on clearFamilyDevices having run first in
     * handleResult. Each model is forced to status 1 so addDevice accepts it, and to type 2; the
     * map is filled from the io thread.
     */
    private void processFamilyDevices(List<FamilyInfoBean> familyInfoBeans){

        Disposable disposable = Observable.create(new ObservableOnSubscribe<Map<String, List<DeviceModel>>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, List<DeviceModel>>> e) throws Exception {
                Map<String,List<DeviceModel>> deviceMap = new HashMap<>();
                List<DeviceModel> gatewayList = new ArrayList<>();
                List<DeviceModel> subList = new ArrayList<>();
                // familySubDevices is rebuilt from scratch on each family load.
                familySubDevices.clear();

                for (FamilyInfoBean item : familyInfoBeans){
                    List<DeviceModel> gateways = new ArrayList<>();
                    List<DeviceModel> deviceModels = new ArrayList<>();
                    List<DeviceModel> deviceList = item.getDeviceList();
                    FamilyBean fm = item.getFamilyInfo();

                    if(null == deviceList || deviceList.isEmpty()){
                        // An empty family still gets an entry so its name stays among the map's
                        // keys.
                        DeviceManager.familyDevices.put(fm.getFamilyName(),new ArrayList<DeviceConnection>());
                        continue;
                    }
                    List<DeviceConnection> connections = new ArrayList<>();
                    for (DeviceModel deviceModel : deviceList){
                        deviceModel.setStatus(1);
                        deviceModel.setType(2);

                        if (!TextUtils.isEmpty(deviceModel.getGatewayPid())){
                            addDevice(deviceModel,deviceModels,familySubDevices);
                            continue;
                        }

                        deviceModel.setDevicePassword(CryptoUtil.decrypt(deviceModel.getDevicePassword(),
                                "AES_SEED_PLACEHOLDER", "AES_KEY_PLACEHOLDER", true));


                        // Duplicate ids are collapsed only within one family's connections;
                        // gatewayList still gets every model across all families.
                        addDevice(deviceModel,gateways,connections);
                    }
                    gatewayList.addAll(gateways);
                    subList.addAll(deviceModels);
                    DeviceManager.familyDevices.put(fm.getFamilyName(),connections);

                }
                deviceMap.put(gatewayType, gatewayList);
                deviceMap.put(accessoryType, subList);
                e.onNext(deviceMap);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                showDevices((Map<String, List<DeviceModel>>)o);
            }

            public void showDevices(Map<String, List<DeviceModel>> deviceMap) throws Exception {
                if(!deviceMap.get(gatewayType).isEmpty()){
                    view.showNoNetwork();
                }
                // Source 1 marks family devices, against 0 for the user's own in processDevices.
                view.postCameraList(deviceMap.get(gatewayType), 1);
                view.postAccessoryList(deviceMap.get(accessoryType), 1);
            }
        });

        view.addDisposable(disposable);
    }


    /**
     * Drops any model whose status is not 1. Normalises the version, rewrites model code 010321 to
     * 010330, then adds a DeviceConnection only if array1 has none with the same device id; the
     * model itself is appended to array either way. Example: two models with id A give two view
     * entries but one connection. Synchronized on this instance.
     */
    private synchronized void addDevice(DeviceModel model,List<DeviceModel> array,List<DeviceConnection> array1){
        if (model.getStatus() != 1)
            return;
        int flag = 0;
        model.setDeviceVersion(VersionUtil.formatVersion(model.getDeviceVersion()));
        if("010321".equals(model.getModelCode())){
            model.setModelCode("010330");
        }

        for (DeviceConnection device : array1){
            if(device.getDevice().getDeviceId().equals(model.getDeviceId())){
                flag = 1;
                break;
            }
        }
        if (flag == 0){
            array1.add(new DeviceConnection(this,model));
        }
        array.add(model);
    }

    /**
     * 设备连接状态回调
     */
    @Override
    public void onStatusChanged(final DeviceConnection connection, final int status) {
        DeviceModel device = null;
        // Callbacks are checked against the registered connection with the same id; findDevice
        // searches only familyDevices and localDevices, so a device found in neither gets no
        // notification or logging.
        DeviceConnection deviceConnection = findDevice(connection.getDevice().getDeviceId());

        if(null != deviceConnection){
            device = deviceConnection.getDevice();
            // Example: registered connection in state 4 while the reporting one is in state 1
            // gives a disconnect of the reporting connection and no notification.
            if(deviceConnection.getConnectionState() != connection.getConnectionState()){
                if(deviceConnection.getConnectionState() == 4){
                    connection.disconnect();
                    return;
                }
            }
        }
        if(null == device)
            return;

        // Listeners are notified for every status, including values the switch below does not
        // name, before the logging runs.
        notifyListeners(connection,status);

        switch (status){
            case 1:
                // only sent on the first connection after setup
                SpCache spCache = new SpCache(context,"sp_first_setup");
                // The preference defaults to true, so the first status 1 seen after the preference
                // is created sends the handshake and flips it to false; later connections of any
                // device skip it.
                if(spCache.get("sp_value_bool_setup",true)){
                    spCache.put("sp_value_bool_setup",false);
                    sendHandshake(connection);
                }

                ViseLog.e("Device "+device.getDeviceName()+"（"+device.getDeviceId()+"）Device Connected");
                break;
            case 3:
                ViseLog.e("Device "+device.getDeviceName()+"（"+device.getDeviceId()+"） Unknown Device");
                break;
            case 4:
                ViseLog.e("Device "+device.getDeviceName()+"（"+device.getDeviceId()+"） Connect Failed");
                break;
            case 2:
                ViseLog.e("Device "+device.getDeviceName()+"（"+device.getDeviceId()+"） Wrong Password");
                break;
            case 5:
                ViseLog.i("Device "+device.getDeviceName()+"（"+device.getDeviceId()+"） Connecting");
                break;
        }

    }
    /**
     * Sends a 12-byte payload, first byte 7 and the other eleven zero, on the connection's channel
     * with the same command code in both positions; the callback ignores messages and replies.
     */
    public void sendHandshake(DeviceConnection connection){
        byte[] tokenBytes = new byte[12];
        tokenBytes[0] = 7;
        connection.getAudioController().sendCommand(connection.getChannelId(), 0xb032, 0xb032, tokenBytes, new CommandCallback() {
            @Override
            public void onMessage(String result) {}

            @Override
            public int onResponse(int val, String result, int channel, byte[] data) {
                return -1;
            }
        });
    }


    public void disconnectOnlineDevices() {
        // Only connections in state 1 are disconnected; connections in any other state are left
        // alone.
        for (List<DeviceConnection> family : familyDevices.values()){
            for (DeviceConnection connection : family){
                if(connection.getConnectionState() == 1){
                    connection.disconnect();
                }
            }
        }

        for (DeviceConnection device : localDevices){
            if(device.getConnectionState() == 1){
                device.disconnect();
            }
        }

    }


    /**
     * Linear equals scan so the same listener is never added twice and so never notified twice per
     * change.
     */
    public static void addListener(CameraEventListener l){
        boolean contained = false;
        if(listeners.size() > 0){
            for (CameraEventListener camera : listeners){
                if(camera.equals(l)){
                    contained = true;
                    break;
                }
            }
        }
        if(!contained){
            listeners.add(l);
        }

    }

    public static void removeListener(CameraEventListener l){
        if(listeners.size() > 0){
            for (CameraEventListener camera : listeners){
                if(camera.equals(l)){
                    // Returns right after removing so the for-each iterator is not advanced over
                    // the modified list.
                    listeners.remove(l);
                    return;
                }
            }
        }
    }


    private void notifyListeners(final DeviceConnection connection, final int status){
        IOTCManager.executors.execute(new Runnable() {
            @Override
            public void run() {
                // The size is re-read each pass, so a listener added during dispatch is reached in
                // the same round; a removal shifts later entries down by one, and one of them can
                // be skipped that round.
                for (int i=0;i<listeners.size();i++){
                    listeners.get(i).onStatusChanged(connection,status);
                }
            }
        });
    }


    /**
     * Searches families first, then own devices, under each collection's lock; the first match
     * wins, so an id present in both returns the family connection, and null means no match.
     */
    public static DeviceConnection findDevice(String deviceId){
        synchronized (familyDevices){
            for (String key : familyDevices.keySet()){
                for (DeviceConnection connection : familyDevices.get(key)){
                    if(connection.getDeviceId().equals(deviceId)){
                        return connection;
                    }
                }
            }
        }

        synchronized (localDevices){
            for (DeviceConnection connection : localDevices){
                if(connection.getDeviceId().equals(deviceId)){
                    return connection;
                }
            }
        }


        return null;
    }


    /**
     * Order is own devices, then family devices, then sub-devices. A pid found only in subDevices
     * resolves to its gateway: for a sub-device S1 with gateway pid G1, the connection whose pid
     * is G1 is returned, searched in own devices and then families; null if none matches.
     * familySubDevices is not searched.
     */
    public static DeviceConnection findDeviceOrGateway(String pid){

        for (DeviceConnection connection : localDevices){
            if(connection.getDevice().getPid().equals(pid)){
                return connection;
            }
        }

        for (String key : familyDevices.keySet()){
            for (DeviceConnection connection : familyDevices.get(key)){
                if(connection.getDevice().getPid().equals(pid)){
                    return connection;
                }
            }
        }

        for (DeviceConnection connection : subDevices){
            // pid is the receiver here, so a sub-device without a pid does not throw, but pid
            // itself must not be null.
            if(pid.equals(connection.getDevice().getPid())){
                String gatewayPid = connection.getDevice().getGatewayPid();
                for (DeviceConnection gateway : localDevices){
                    if(gateway.getDevice().getPid().equals(gatewayPid)){
                        return gateway;
                    }
                }

                for (String key : familyDevices.keySet()){
                    for (DeviceConnection gateway : familyDevices.get(key)){
                        if(gateway.getDevice().getPid().equals(gatewayPid)){
                            return gateway;
                        }
                    }
                }

            }
        }


        return null;
    }

    /**
     * Searches families before own devices, the reverse of findDeviceOrGateway, and returns the
     * model instead of its connection.
     */
    public static DeviceModel findModelByPid(String pid){
        for (String key : familyDevices.keySet()){
            for (DeviceConnection connection : familyDevices.get(key)){
                if(connection.getDevice().getPid().equals(pid)){
                    return connection.getDevice();
                }
            }
        }

        for (DeviceConnection connection : localDevices){
            if(connection.getDevice().getPid().equals(pid)){
                return connection.getDevice();
            }
        }
        return null;
    }


    /**
     * synchronized plus the registering flag stop a second registration from starting while one is
     * in progress. The flag is cleared in registerPushToken when a token was obtained, and
     * here at once when none was.
     */
    public synchronized void registerPush() {
        if(registering){
            ViseLog.i("Push is registering");
            return;
        }
        registering = true;
        // The token is fetched synchronously; an empty result clears the flag at once so a later
        // call can try again.
        String Token = DeviceTokenManager.getInstance().getToken();
        ViseLog.i("Get google Push token : " + Token);

        if (!TextUtils.isEmpty(Token)) {
            pushToken = Token;
            registerPushToken("fcm",Token);

        } else {
            registering = false;
        }
    }

    /**
     * The token travels in the query string, and ONLY_REMOTE sends the request to the server every
     * time. A result code other than "0" becomes an error that onFail only logs; null data becomes
     * an empty list.
     */
    public void loadTerminals(){
        GetRequest req = ViseHttp.GET("/api/authUser/sharedTerminalLst" +
                "?token="+ (String) MemoryCache.getInstance().get("mcache_token"))
                .cacheMode(CacheMode.ONLY_REMOTE);
        req.request(new TypeToken<BaseResult<List<TerminalInfo>>>(){}.getType())
                .flatMap(new Function(){
                    @Override
                    public Object apply(Object o) throws Exception {
                        return parseTerminals(o);
                    }

                    public ObservableSource<List<TerminalInfo>> parseTerminals(Object o) throws Exception {
                        BaseResult result = (BaseResult) o;
                        if(!"0".equals(result.getCode())){
                            return Observable.error(new Throwable(result.getMsg()));
                        }
                        if(null == result.getData())
                            return Observable.just(new ArrayList<TerminalInfo>());
                        return Observable.just((List<TerminalInfo>) result.getData());
                    }
                })
                .subscribe(new ApiCallbackSubscriber(new ACallback() {
                    @Override
                    public void onSuccess(Object o) {
                        processTerminals((List<TerminalInfo>)o);
                    }

                    public void processTerminals(List<TerminalInfo> terminals){
                        // A non-empty list is stored in the session and the terminal menu item is
                        // added, and refreshing stops only on this branch; an empty list removes
                        // the item by its title string.
                        if(!terminals.isEmpty()){
                            UserSession.setTerminalList(terminals);
                            view.stopRefreshing();
                            MenuItem item = new MenuItem(context.getString(R.string.mainMenuTerminalTitle),
                                    R.mipmap.icon_menu_terminal,R.mipmap.icon_menu_terminal_h);
                            view.addMenuItem(item);
                        }else {
                            view.removeMenuItem(context.getString(R.string.mainMenuTerminalTitle));
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.e(errMsg);
                    }
                }));

    }


    /**
     * Removes the first own connection with this id without disconnecting it; family lists are not
     * touched. Returning at once keeps the for-each from touching its iterator after the removal.
     */
    public static void removeDevice(String deviceId){
        for (DeviceConnection model : localDevices){
            if(model.getDevice().getDeviceId().equals(deviceId)){
                localDevices.remove(model);
                return;
            }
        }
    }


    /**
     * Sets the guest flag on every own model with this id, then posts all non-null own models on
     * the event bus. The type derived from guestFlag in processDevices is not recomputed here, so
     * it changes only on the next load.
     */
    public static void updateGuestFlag(DeviceModel cloudDevice, int guestFlag){
        List<DeviceModel> cameraList = new ArrayList<>();
        for (DeviceConnection device : localDevices){
            DeviceModel model = device.getDevice();
            if(null != model){
                if(cloudDevice.getDeviceId().equals(model.getDeviceId())){
                    model.setGuestFlag(guestFlag);
                }
                cameraList.add(model);
            }
        }
        CameraListEvent deviceEvent = new CameraListEvent();
        deviceEvent.setCameraData(cameraList);
        BusManager.getBus().post(deviceEvent);
    }

}
