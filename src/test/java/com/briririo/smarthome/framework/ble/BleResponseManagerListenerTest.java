/*
 * Checks the other delivery route of BleResponseManager: a BleHandler set as listener on the main
 * looper receives a Message whose what field is the reply code. Here command 02 with status 00
 * must arrive as 130.
 */
package com.briririo.smarthome.framework.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.framework.ble.common.BleHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleResponseManagerListenerTest {

    @After
    public void tearDown() {
        // Destroys the singleton so the listener set here does not reach later tests.
        BleResponseManager.getInstance().destroy();
    }

    @Test
    public void repliesReachTheRegisteredHandler() throws Exception {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        BleResponseManager manager = BleResponseManager.getInstance();
        manager.setListener(new BleHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        });

        manager.handleResponse(BlueToothHelper.buildCommand("02", "00"));

        // The handler runs only when Robolectric's main looper is idled, and the message may be
        // posted some time after handleResponse returns. The loop therefore idles the looper every
        // 20 ms for up to five seconds until a code appears.
        long end = System.currentTimeMillis() + 5000;
        while (codes.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(130), codes.poll(0, TimeUnit.MILLISECONDS));
    }
}
