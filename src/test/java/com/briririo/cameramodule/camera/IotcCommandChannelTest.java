package com.briririo.cameramodule.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briririo.cameramodule.callback.CommandCallback;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Commands go through the camera SDK stand-in in stubs/, which answers each with its own id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IotcCommandChannelTest {
    private IotcCommandChannel channel;

    /**
     * The SDK calls must run in this order: initialize, get a session id, connect it to the UID,
     * then start the AV client on that session. The channel needs the resulting index and connect
     * state 1 before start().
     */
    private int connect(String uid) {
        IOTCAPIs.IOTC_Initialize2(0);
        int sid = IOTCAPIs.IOTC_Get_SessionID();
        IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, sid);
        int avIndex = AVAPIs.avClientStart2(sid, "admin", "pw", 30, new int[1], 0, new int[1]);
        channel = new IotcCommandChannel(uid, "cam");
        channel.setAvIndex(avIndex);
        channel.setConnectState(1);
        channel.start();
        return avIndex;
    }

    @After
    public void tearDown() {
        channel.stop();
    }

    /** Records "id:first byte" of each reply, or "failed", and counts down. */
    private static CommandCallback recorder(final List<String> log, final CountDownLatch done) {
        return new CommandCallback() {
            @Override
            public int onSuccess(int avIndex, String uid, int commandId, byte[] data) {
                log.add(commandId + ":" + data[0]);
                done.countDown();
                // The returned value is not checked by the test; only the log entry and the
                // countdown matter.
                return -1;
            }

            @Override
            public void onFailure(String uid) {
                log.add("failed");
                done.countDown();
            }
        };
    }

    /** Replies are handed to their callbacks on the main thread: runs it until all came, within 5 s. */
    private static boolean delivered(CountDownLatch done) throws InterruptedException {
        for (int i = 0; i < 250 && done.getCount() > 0; i++) {
            Thread.sleep(20);
            // Callbacks are posted to the main looper, so they run only when it is idled here.
            ShadowLooper.idleMainLooper();
        }
        return done.getCount() == 0;
    }

    @Test
    public void eachReplyReachesTheCallbackWaitingForItsIdAndUnsentIdsStayQuiet() throws Exception {
        int avIndex = connect("UID-REPLIES");
        List<String> replies = new CopyOnWriteArrayList<>();
        List<String> unsent = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);

        // Both recorded commands share one latch of 2, and the log must show them in the order
        // they were sent.
        channel.sendCommand(avIndex, 45069, 45069, new byte[]{1, 0, 0, 0, 0, 0, 0, 0}, recorder(replies, done));
        // This callback gets its own latch that nothing waits on, so the test expects it never to
        // fire.
        channel.sendCommand(avIndex, 45116, 45116, new byte[12], recorder(unsent, new CountDownLatch(1)));
        channel.sendCommand(avIndex, 45070, 45070, new byte[8], recorder(replies, done));

        assertTrue(delivered(done));
        assertEquals("[45069:0, 45070:1]", replies.toString());
        // Waiting 300 ms and idling once more gives a late reply to 45116 the chance to show up
        // before the list is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("[]", unsent.toString());
    }

    @Test
    public void aCommandThatCannotBeSentFailsItsCallback() throws Exception {
        int avIndex = connect("UID-CLOSED");
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Stopping the AV client before sending makes the send fail, which must reach onFailure
        // rather than leave the callback waiting.
        AVAPIs.avClientStop(avIndex);

        channel.sendCommand(avIndex, 45059, 45059, new byte[8], recorder(log, done));

        assertTrue(delivered(done));
        assertEquals("[failed]", log.toString());
    }
}
