/*
 * Turns data push messages into custom notifications, and two categories also trigger actions. A
 * "RemoteLogin" message whose token matches the stored login token disconnects every local device
 * connection and broadcasts a logout to DownLineReceiver. A "ShareCanceled" message removes the
 * device and posts a PushEvent on the bus. Every data message, whatever its category, then gets a
 * notification: its layout depends on the category, its text colors follow the system notification
 * style, and a tap on it goes to NotificationClickReceiver.
 */
package com.briririo.smarthome.business.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static so ids keep rising across service instances in one process. Each notification gets a
     * new id, so none replaces an earlier one.
     */
    private static int notificationId = 0;


    /**
     * Created again for each RemoteLogin message and read only inside onMessageReceived.
     */
    SpCache spCache;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ViseLog.d(remoteMessage.getFrom());
        // 获取消息
        if (remoteMessage.getData().size() > 0) {
            ViseLog.d("Message data payload: " + remoteMessage.getData());

            if ("RemoteLogin".equals(remoteMessage.getData().get("category"))) {
                spCache = new SpCache(this);
                String token = spCache.get("sp_vlaue_token", "");
                ViseLog.e("当前登录的token：");
                ViseLog.e("请求下线的token：");
                // Only a logout aimed at the current login token acts. A message for another
                // session still falls through to the notification below.
                if (token.equals(remoteMessage.getData().get("token"))) {
                    // Connections are closed before the logout broadcast, so no device stays
                    // connected once the session ends.
                    for(DeviceConnection connection : DeviceManager.localDevices){
                        connection.disconnect();
                    }
                    sendLogoutBroadcast(remoteMessage.getData().get("body"));
                }
            }
            // Runs for every data message, including a RemoteLogin for another token.
            showNotification(remoteMessage.getData());
        }
    }

    /**
     * Builds and posts one notification from the data map. It picks a layout by category, fills in
     * the title, the body and the local time, adds the image from mediaUrl when there is one, sets
     * the text colors and attaches the click intent. The image download runs inline, so this call
     * can wait for loadBitmap's timeouts.
     */
    private void showNotification(Map<String, String> data) {

        ViseLog.i(data.toString());
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        // From API 26 every notification must name a channel, so the channel is created first.
        // Calling this on every message does not create duplicate channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager);
            notification = new Notification.Builder(getApplicationContext(), "briririo_channel_id").build();
        } else {
            notification = new Notification();
        }
        // 设置StatusBar上显示的icon
        notification.icon = R.mipmap.ic_transparent_logo;
        notification.tickerText = getResources().getString(com.vise.utils.R.string.app_name);

        notification.when = System.currentTimeMillis();

        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews contentView  ;
        String title = data.get("title");
        String category = data.get("category");
        // RemoteLogin, ShareCanceled, and DeviceInactive or DeviceAlert without a mediaUrl use the
        // no-title layout. DeviceInactive or DeviceAlert with a mediaUrl use the full layout with
        // an image. All other categories, including unknown or missing ones, use the no-image
        // layout.
        if ("RemoteLogin".equals(category)) {
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_notitle);
        } else if ("ShareCanceled".equals(category)) {
            // 离开设备分享
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_notitle);
            // The device is removed from DeviceManager before bus listeners hear of the cancelled
            // share.
            DeviceManager.removeDevice(data.get("deviceId"));
            // Listeners on the bus receive the device id and body of a cancelled share.
            PushEvent observerParams = new PushEvent(data.get("deviceId"), data.get("body"));
            BusManager.getBus().post(observerParams);
        } else if ("sosInform".equals(category)) {
            // SOS 紧急告警
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_noimage);
        } else if ("uniInform".equals(category)) {
            // 通用通知
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_noimage);
        } else if ("familyDismiss".equals(category)) {
            // 解散家庭
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_noimage);
        } else if ("familyMemberRemove".equals(category)) {
            // 移除家庭成员
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_noimage);
        } else if ("familyDeviceRemove".equals(category)) {
            // 移除家庭设备
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_noimage);
        } else if ("DeviceInactive".equals(category) || "DeviceAlert".equals(category)) {
            // 设备未激活或设备告警
            if (TextUtils.isEmpty(data.get("mediaUrl"))) {
                contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_notitle);
            } else {
                contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification);
            }
        } else {
            contentView=new RemoteViews(getPackageName(), R.layout.layout_custom_notification_noimage);
        }

        contentView.setTextViewText(R.id.notification_title, title);
        contentView.setTextViewText(R.id.notification_content, data.get("body"));
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The time is read when the notification is built and zero-padded, so 9:05 shows as
        // "09:05".
        contentView.setTextViewText(R.id.notification_time, String.format("%02d", hour) + ":" + String.format("%02d", minute));

        // The image is set only when mediaUrl is non-empty and the download decodes. Otherwise the
        // layout's image view keeps its default.
        if (!TextUtils.isEmpty(data.get("mediaUrl"))) {
            Bitmap bitmap = loadBitmap(data.get("mediaUrl"));
            if (bitmap != null) {
                contentView.setImageViewBitmap(R.id.notification_image, bitmap);
            }
        }
        // 指定个性化视图
        notification.contentView = contentView;
        // The same view serves as both the collapsed and the expanded content.
        notification.bigContentView = contentView;

        Intent intent = new Intent(this, NotificationClickReceiver.class);
        // Request code 0 and flags 0 give every notification the same PendingIntent to the same
        // receiver. All taps behave alike and carry no data about the message.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this,0, intent,0);
        // 指定内容意图
        notification.contentIntent = contentIntent;

        // 自定义通知的文本颜色
        if (NotificationColorUtil.isDarkBackground(this)) {
            contentView.setTextColor(R.id.notification_appname, getResources().getColor(android.R.color.white));
            contentView.setTextColor(R.id.notification_title, getResources().getColor(android.R.color.white));
            contentView.setTextColor(R.id.notification_content, getResources().getColor(android.R.color.white));
            contentView.setTextColor(R.id.notification_time, getResources().getColor(android.R.color.white));
        } else {
            contentView.setTextColor(R.id.notification_appname, getResources().getColor(android.R.color.black));
            contentView.setTextColor(R.id.notification_title, getResources().getColor(android.R.color.black));
            contentView.setTextColor(R.id.notification_content, getResources().getColor(android.R.color.black));
            contentView.setTextColor(R.id.notification_time, getResources().getColor(android.R.color.black));
        }

        // 显示通知
        ViseLog.e("NOTIFICATION_ID:" + notificationId);
        // The post-increment posts with the current id and then advances it, so the first
        // notification uses id 0.
        notificationManager.notify(notificationId++, notification);
    }

    public void createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "briririo_channel_id";
        String channelName = "briririo_channel_name";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        //最后在notificationmanager中创建该通知渠道
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Downloads and decodes an image, waiting up to 5 s to connect and 10 s to read. An empty or
     * null url, or any exception, gives null. The connection is disconnected in finally on every
     * path that opened one.
     */
    public Bitmap loadBitmap(String uri) {
        if ("".equals(uri) || uri == null) {
            return null;
        }
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * The explicit intent goes straight to DownLineReceiver and carries the message body under
     * "logout_msg" as the dialog text.
     */
    private void sendLogoutBroadcast(String msg) {
        Intent intent = new Intent(this, DownLineReceiver.class);
        intent.putExtra("logout_msg", msg);
        this.sendBroadcast(intent);
    }
}
