/*
 * Feeds MyFirebaseMessagingService hand-built messages and observes what it sends. The first test
 * stores a session token and delivers two remote-login messages, one with another token and one
 * with the stored one. It then counts the broadcasts and notifications that result. The second
 * test registers itself on the event bus and checks that a share-cancelled message posts a
 * PushEvent carrying its device id.
 */
package com.briririo.smarthome.business.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.event.inner.ThreadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Builds a message whose data marks a remote login for the given token; the body is what the
     * logout broadcast is expected to carry.
     */
    private static RemoteMessage remoteLogin(String token) {
        Bundle extras = new Bundle();
        extras.putString("category", "RemoteLogin");
        extras.putString("token", token);
        extras.putString("title", "Account");
        extras.putString("body", "signed in elsewhere");
        return new RemoteMessage(extras);
    }

    @Test
    public void onlyARemoteLoginForThisSessionLogsOutButEveryMessageIsNotified() {
        Application app = RuntimeEnvironment.getApplication();
        // Only a message carrying tk matches this stored session token.
        new SpCache(app).put("sp_vlaue_token", "tk");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(remoteLogin("other"));
        service.onMessageReceived(remoteLogin("tk"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The message with token other sends nothing, so exactly one broadcast reaches
        // DownLineReceiver, carrying the body as its logout text.
        assertEquals(1, sent.size());
        assertEquals(DownLineReceiver.class.getName(), sent.get(0).getComponent().getClassName());
        assertEquals("signed in elsewhere", sent.get(0).getStringExtra("logout_msg"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages are still notified, whether or not their token matched.
        assertEquals(2, shadowOf(manager).size());
    }

    private final List<String> cancelledShares = new ArrayList<>();

    /**
     * The assertion follows onMessageReceived with no waiting, so it needs the event to be handled
     * by the time that call returns.
     */
    @Subscribe(threadMode = ThreadMode.SINGLE)
    public void onPush(PushEvent event) {
        cancelledShares.add(event.getDeviceId());
    }

    @Test
    public void aCancelledShareIsPostedWithItsDeviceId() {
        Bundle extras = new Bundle();
        extras.putString("category", "ShareCanceled");
        extras.putString("deviceId", "CAMUID0000000007");
        extras.putString("body", "no longer shared");
        BusManager.getBus().register(this);
        try {
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras));
        } finally {
            // Unregistered in finally so a failing call does not leave this test instance on the
            // shared bus.
            BusManager.getBus().unregister(this);
        }

        assertEquals(Collections.singletonList("CAMUID0000000007"), cancelledShares);
    }
}
