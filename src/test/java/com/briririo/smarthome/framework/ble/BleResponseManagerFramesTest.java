/*
 * Feeds hex strings built by BlueToothHelper into the BleResponseManager singleton and collects
 * the BleEvents it posts on the event bus, asserting their codes, their parsed payloads and what
 * gets dropped. The test class subscribes to the bus itself. onEvent queues each event and, when a
 * test asks for it, holds the delivery thread on code 130 so that later packets pile up in the
 * manager before they are handled. Each test registers in its own body, and tearDown unregisters
 * and destroys the singleton so no subscriber or state carries into the next test.
 */
package com.briririo.smarthome.framework.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.event.inner.ThreadMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleResponseManagerFramesTest {

    private final BlockingQueue<BleEvent> events = new LinkedBlockingQueue<>();
    private final CountDownLatch dispatcherBlocked = new CountDownLatch(1);
    private final CountDownLatch releaseDispatcher = new CountDownLatch(1);
    /**
     * Only the continuation test sets this; while it is false, onEvent never blocks.
     */
    private boolean blockOn130;

    @Subscribe(threadMode = ThreadMode.SINGLE)
    public void onEvent(BleEvent event) throws InterruptedException {
        events.add(event);
        if (blockOn130 && event.getCode() == 130) {
            dispatcherBlocked.countDown();
            // The wait is timed, so a test that never releases the latch still ends within five
            // seconds.
            releaseDispatcher.await(5, TimeUnit.SECONDS);
        }
    }

    @After
    public void tearDown() {
        BusManager.getBus().unregister(this);
        BleResponseManager.getInstance().destroy();
    }

    @Test
    public void repliesBecomeEventsByCommandAndStatusAndNonFramesAreDropped() throws Exception {
        BusManager.getBus().register(this);
        BleResponseManager manager = BleResponseManager.getInstance();

        // Command 02 with status 00 is expected to become code 130, and command 03 with status 01
        // to become code 39321. The string ffff is not a built command and must yield no event.
        manager.enqueueData(BlueToothHelper.buildCommand("02", "00"));
        manager.enqueueData(BlueToothHelper.buildCommand("03", "01"));
        manager.enqueueData("ffff");
        manager.enqueueData(BlueToothHelper.buildCommand("07", "05" + BlueToothHelper.encodeString("Home")));

        assertEquals(130, next().getCode());
        assertEquals(39321, next().getCode());
        BleEvent apEvent = next();
        assertEquals(135, apEvent.getCode());
        assertEquals("Home", ((APInfo) apEvent.getData()).getSsid());
        assertEquals(5, ((APInfo) apEvent.getData()).getSignal());
        // Waiting 300 ms with nothing further arriving shows that ffff produced no event.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Waits up to five seconds for each event; a missing event gives null, which makes the
     * caller's assertion fail.
     */
    private BleEvent next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void continuationPacketsQueuedBeforeTheFirstIsDispatchedAreCollected() throws Exception {
        BusManager.getBus().register(this);
        BleResponseManager manager = BleResponseManager.getInstance();
        blockOn130 = true;
        String reply = BlueToothHelper.buildCommand("07", "05" + BlueToothHelper.encodeString("some long network name"));
        // The reply is split after 40 characters into two pieces that the manager must join into
        // one event.
        String rest = reply.substring(40);
        // This guards the setup: the tail must not begin the way a fresh reply does.
        assertFalse(rest.startsWith("a5"));

        manager.enqueueData(BlueToothHelper.buildCommand("02", "00"));
        // Waits until the 130 event is holding the delivery thread, so both pieces below are
        // queued before anything after it is handled.
        dispatcherBlocked.await(5, TimeUnit.SECONDS);
        manager.enqueueData(reply.substring(0, 40));
        manager.enqueueData(rest);
        // Releasing delivery must produce one 135 event that carries the whole name from both
        // pieces.
        releaseDispatcher.countDown();

        assertEquals(130, next().getCode());
        BleEvent apEvent = next();
        assertEquals(135, apEvent.getCode());
        assertEquals("some long network name", ((APInfo) apEvent.getData()).getSsid());
    }
}
