/*
 * Watches whether a process named "com.briririo.smarthome" is still running and cleans up once it
 * is gone. Each start cancels the previous task and timer, then polls every 2 seconds on the
 * Timer's background thread. When no match is found, it destroys every connection in
 * DeviceManager.localDevices through IOTCManager, restores the audio mode, cancels its own task
 * and stops the service. onDestroy cancels the timer so polling never outlives the service.
 */
package com.briririo.smarthome.business.iotc.api;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.AudioDevice;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.vise.log.ViseLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName: AppProcessMonitorService
 * @Description: app进程状态监听service
 */

public class AppProcessMonitorService extends Service {
    private Timer mTimer;
    private TimerTask mTimerTask;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ViseLog.e("AppProcessMonitorService start Success");
        // A repeated start replaces the old task and timer, so only one poll loop runs at a time.
        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The match is an exact process-name comparison, so a process whose name carries a
                // suffix does not count as alive.
                if (!isAppProcessAlive(AppProcessMonitorService.this, "com.briririo.smarthome")) {
                    for (DeviceConnection deviceConnection : DeviceManager.localDevices) {
                        IOTCManager.getInstance().destroy(deviceConnection);
                    }
                    AudioDevice.getInstance(MyApplication.getInstance()).restoreAudioMode();
                    // The task cancels itself before stopSelf so no further ticks repeat the
                    // teardown.
                    mTimerTask.cancel();
                    mTimerTask = null;
                    AppProcessMonitorService.this.stopSelf();
                }
            }
        };
        if (null != mTimer) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // With delay 0 and period 2000 ms, the first check runs at once and then at 2 s, 4 s and
        // so on.
        mTimer.schedule(mTimerTask, 0, 2000);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 判断进程是否还活着
     */
    public static boolean isAppProcessAlive(Context context, String packageName) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        boolean isAppRunning = false;
        List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
        // There is no early break; the result is true if any entry matches.
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.equals(packageName)) {
                isAppRunning = true;
            }
        }
        return isAppRunning;
    }

    @Override
    public void onDestroy() {
        if (null != mTimer) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
