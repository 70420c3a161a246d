/*
 * Runs a timed BLE scan and hands one chosen device to a listener. startScan sets the scanning
 * flag, starts a thread that counts elapsed 100 ms ticks and asks the device manager to start
 * scanning; devices arrive as broadcast intents, pass through onDeviceFound, and are either
 * reported directly or collected with their RSSI until tick count and signal strength select one.
 * The volatile scanning flag is shared by the tick thread, the receiver and the timeout, and
 * clearing it ends all three paths. A 10 s timeout reports "device not found", and destroy must be
 * called to unregister the receiver.
 */
package com.briririo.smarthome.framework.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BleScanner {
    private volatile boolean scanning;
    private BleDeviceManager gattManager;
    private int scanType;
    private BleScanListener listener;
    private String targetAddress;
    private String targetName;
    private Handler handler;
    private Context context;
    private io.reactivex.disposables.Disposable disposable;
    /**
     * Candidates with their RSSI samples for selection when no target address is set; it is
     * cleared at each startScan.
     */
    private List<BleDeviceRssi> foundDevices= Collections
            .synchronizedList(new ArrayList<BleDeviceRssi>())  ;
    // Counts 100 ms steps since the scan started
    private int elapsedTicks = 0;
    private Thread scanThread;

    /**
     * Registers the broadcast receiver at once, so each instance must be paired with destroy. The
     * scan type starts at 17; onDeviceFound only tests for 18, so this default takes the filtered
     * selection path.
     */
    public BleScanner(Context context,String address,BleDeviceManager gattManager){
        this.context=context;
        this.targetAddress = address;
        handler = new Handler();
        this.gattManager=gattManager;
        this.scanType=17;
        this.context.registerReceiver(this.receiver, this.createFilter());
    }

    public void setTargetAddress(String targetAddress) {
        this.targetAddress=targetAddress;
    }

    public void setTargetName(String targetName) {
        this.targetName=targetName;
    }

    public void setScanType(int scanType) {
        this.scanType=scanType;
    }

    public boolean isScanning(){
        return scanning;
    }

    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huali.sdk.ble.not_supported");
        filter.addAction("com.huali.sdk.ble.no_bt_adapter");
        filter.addAction("com.huali.sdk.ble.device_found");
        return filter;
    }

     /**
      * A second call while scanning is ignored. Order matters: the timeout is posted first and
      * scanning becomes true in startScanThread before gattManager.release starts discovery, so
      * early device_found broadcasts are not dropped by the scanning check. Listener statuses are
      * 0 for a chosen device, 1 for each device in scan type 18, -1 for not found or no adapter
      * and -2 for BLE not supported, with rssi -110 when no device is given.
      */
     public void startScan(BleScanListener listener){
         if (scanning) {
             ViseLog.i("device scanning");
            return;
         }
        if(foundDevices!=null&&foundDevices.size()>0){
            foundDevices.clear();
        }
        this.listener = listener;
        // Fires after 10 s; if no device was chosen it calls gattManager.disconnectAll (in
        // GattClient, stopping the LE scan) and reports -1. connectDevice and stopScan remove this
        // callback, so it only acts while the scan is still open.
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                if(scanning){
                    gattManager.disconnectAll();
                    ViseLog.i("device not found");
                    BleScanner.this.listener.onScanResult(-1,"device not found",null,-110);
                }
                // Clearing the flag also ends the tick thread's loop, which resets elapsedTicks to
                // 0.
                scanning=false;
            }
        },10000);
        ViseLog.i("devices start scanning "+targetAddress);
         startScanThread();
        gattManager.release();
    }

    /**
     * Only acts while scanning; clearing the flag first lets the tick thread leave its loop so the
     * join in stopScanThread can finish, and removing handler callbacks cancels the pending 10 s
     * timeout.
     */
    public void stopScan(){
        if(scanning) {
            scanning=false;
            gattManager.disconnectAll();
            stopScanThread();
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    private void startScanThread() {
        this.scanning = true;
        this.scanThread = new Thread(this.tickTask);
        scanThread.start();
    }

    /**
     * join waits for the tick thread to finish its current 100 ms sleep; if interrupted, the stack
     * trace is printed and the thread field and tick count are left as they were.
     */
    private void stopScanThread() {
        if (this.scanThread == null || !this.scanThread.isAlive()) {
            return;
        }

        try {
            this.scanning = false;
            this.scanThread.join();
            this.elapsedTicks = 0;
            this.scanThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    private Runnable tickTask = new Runnable() {
        public void run() {
            // Each pass adds one tick and sleeps 100 ms, so 30 ticks are about 3 s and 60 about 6
            // s of scanning; an interrupt only shortens one sleep because the loop is governed by
            // the flag.
            while(BleScanner.this.scanning) {
                ++BleScanner.this.elapsedTicks;

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                }
            }
            BleScanner.this.elapsedTicks = 0;
        }
    };



    /**
     * Handles the three actions from createFilter; both error actions stop the scan before
     * notifying the listener.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.huali.sdk.ble.not_supported".equals(action)) {
                stopScan();

                listener.onScanResult(-2,"Ble not support",null,-110);
            } else if("com.huali.sdk.ble.device_found".equals(action)) {

                Bundle bun = intent.getExtras();
                // Reads the DEVICE and RSSI extras; RSSI falls back to -110 when absent.
                final BluetoothDevice device = bun.getParcelable("DEVICE");
                final int rssi = bun.getInt("RSSI", -110);
                if(!scanning){
                    return ;
                }
                ViseLog.i(device.getAddress()+" : "+rssi+" "+device.getName());
                BleScanResult scanResult=new BleScanResult();
                scanResult.setDevice(device);
                scanResult.setRssi(rssi);
                // No scheduler is given, so the flatMap function and onDeviceFound run
                // synchronously on the receiver's thread during subscribe; the empty result
                // completes the stream with nothing emitted.
                Observable.just(scanResult).flatMap(new Function<BleScanResult, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(BleScanResult bleScanResult) throws Exception {
                        onDeviceFound(bleScanResult.getDevice(), bleScanResult.getRssi());
                        return Observable.empty();
                        }
                }).subscribe();
            } else if("com.huali.sdk.ble.no_bt_adapter".equals(action)) {
                stopScan();
                listener.onScanResult(-1,"device not found",null,-110);
            }
        }
    };

    /**
     * Synchronized so overlapping calls cannot interleave the sort, scan and append on
     * foundDevices. Devices with no name are ignored in every mode.
     */
    private synchronized void onDeviceFound(BluetoothDevice device, int rssi) {
        if (device == null || StringUtil.isEmpty(device.getName())) {
            return;
        }
        if(!scanning){
            return;
        }
        // Scan type 18 reports every named device without filtering
        if(scanType==18){
            final BluetoothDevice finalDevice = device;
            final int finalRssi = rssi;
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onScanResult(1,null, finalDevice, finalRssi);
                }
            });
            return;
        }

        //connect dev via filter
        String target=StringUtil.isEmpty(targetName)?"briririo":targetName;

        // Without a target name the filter defaults to "briririo"; the test is a case-insensitive
        // substring match, so a device named "Briririo-Lamp" passes.
        if(!device.getName().toLowerCase().contains(target.toLowerCase())) {
            return;
        }

        //if address is empty, connect device via rssi
        if(!StringUtil.isEmpty(targetAddress)){
            // Only the exact target address is connected, whatever its RSSI; other devices with
            // matching names are skipped and never collected.
            if(targetAddress.equals(device.getAddress())){
                connectDevice(device,rssi);
            }
            return;
        }
        // Drops weak readings before collection; for example -85 is discarded and -75 kept.
        if(Math.abs(rssi)>80){
            return;
        }
        // The order comes from BleDeviceRssi's comparison, so the first entry that meets a rule
        // below is the one connected.
        Collections.sort(foundDevices);
        boolean existed=false;
        // Each entry is tested against the time rules before being matched by address, so an entry
        // meeting a rule wins even when the current broadcast is from another device. Example: at
        // tick 20 an entry averaging -50 fails the first rule (50 is not below 43) and the second
        // (20 is not above 30) but meets the third (20 below 60, 50 below 60), so it is connected.
        // A tick count of exactly 30 meets neither of the first two rules.
        for (int i=0;i<foundDevices.size();i++) {
            if (elapsedTicks < 30 && Math.abs(foundDevices.get(i).getAverageRssi()) < 43) {
                ViseLog.i("Connected in 3 seconds");
                connectDevice(foundDevices.get(i).getDevice(), foundDevices.get(i)
                        .getAverageRssi());
                existed =true;
                break;
            }else if(elapsedTicks > 30&&foundDevices.size()==1){
                connectDevice(foundDevices.get(i).getDevice(), foundDevices.get(i)
                        .getAverageRssi());
                existed =true;
                break;
            }else if(elapsedTicks < 60 && Math.abs(foundDevices.get(i).getAverageRssi()) < 60){
                connectDevice(foundDevices.get(i).getDevice(), foundDevices.get(i).getAverageRssi());
                existed =true;
                break;
            }else if(elapsedTicks > 60){
                connectDevice(foundDevices.get(i).getDevice(), foundDevices.get(i).getAverageRssi());
                existed =true;
                break;
            }

            if(foundDevices.get(i).getDevice().getAddress().equals(device.getAddress())) {
                foundDevices.get(i).addSample(rssi);
                existed=true;
                break;
            }
        }

        // A device seen for the first time is only stored with its first sample; with an empty
        // list the loop does not run, so selection needs at least a second qualifying broadcast.
        if(!existed){
            BleDeviceRssi deviceRssi=new BleDeviceRssi();
            deviceRssi.setDevice(device);
            deviceRssi.addSample(rssi);
            foundDevices.add(deviceRssi);
        }
    }

    /**
     * Ends the scan at once (flag, discovery, timeout, tick thread) and reports status 0 on the
     * main thread 500 ms later; the timer's Disposable is kept so cancelTimeout can drop that
     * pending report.
     */
    private void connectDevice(BluetoothDevice device, int rssi){
        ViseLog.i(device.getAddress());
        scanning=false;
        gattManager.disconnectAll();
        handler.removeCallbacksAndMessages(null);
        stopScanThread();

        ViseLog.i("foundDevice ( rssi : "+rssi+"  name :"+device.getName()+" ; "+device
                .getAddress()+") and ready to connect");
        // Observable.timer emits one value and then completes, so onNext reports exactly once and
        // onComplete then runs cancelTimeout.
        Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(Long value) {
                notifyResult(value);
            }
            public void notifyResult(Long value) {
                listener.onScanResult(0, null, device,rssi);
            }

            @Override
            public void onError(Throwable e) {
                cancelTimeout();
            }

            @Override
            public void onComplete() {
                ViseLog.i("onComplete");
                cancelTimeout();
            }
        });
    }

    /**
     * Exceptions, such as those from unregistering a receiver twice, are logged rather than
     * thrown.
     */
    public void destroy(){
        try{
            cancelTimeout();
            context.unregisterReceiver(this.receiver);
        }catch (Exception e){
            ViseLog.e(e.toString());
        }

    }

    /**
     * Only disposes when a timer subscription exists and is still active, so repeated calls do
     * nothing further.
     */
    public void cancelTimeout(){
        if (disposable!= null && !disposable.isDisposed()) {
            disposable.dispose();
            ViseLog.e("====定时器取消======");
        }
    }


    /**
     * Receives every scan outcome; device is null for the error statuses.
     */
    public interface BleScanListener {
        void onScanResult(int status, String msg, BluetoothDevice device, int rssi);
    }
}
