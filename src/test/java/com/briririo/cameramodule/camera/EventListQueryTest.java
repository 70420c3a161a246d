package com.briririo.cameramodule.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.briririo.cameramodule.callback.EventListCallback;
import com.briririo.cameramodule.resp.EventPosinfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventListQueryTest {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final EventListCallback callback = new EventListCallback() {
        @Override
        public void onEventList(List<EventPosinfo> events, boolean isLast, boolean timeout) {
            List<String> list = new ArrayList<>();
            for (EventPosinfo e : events) {
                list.add(e.getStartTime() + "-" + e.getEndTime() + "/" + e.getEventProperty() + "@" + e.getStartMinute());
            }
            results.add(list + " last=" + isLast + " timeout=" + timeout);
        }
    };

    /**
     * Packet: seq, page flag, record count, last-packet flag, zone offset in minutes (LE short),
     * then 12-byte records from byte 8: start, end (LE int seconds), type.
     */
    private static byte[] packet(int seq, int page, int last, int... records) {
        int num = records.length / 3;
        byte[] data = new byte[8 + num * 12];
        data[0] = (byte) seq;
        data[1] = (byte) page;
        data[2] = (byte) num;
        data[3] = (byte) last;
        System.arraycopy(ByteUtils.shortToBytes((short) 480), 0, data, 4, 2);
        for (int i = 0; i < num; i++) {
            System.arraycopy(ByteUtils.intToLeBytes(records[3 * i]), 0, data, 8 + i * 12, 4);
            System.arraycopy(ByteUtils.intToLeBytes(records[3 * i + 1]), 0, data, 12 + i * 12, 4);
            data[16 + i * 12] = (byte) records[3 * i + 2];
        }
        return data;
    }

    @Test
    public void pagesAreJoinedUntilTheLastPageOrTheTimeout() throws Exception {
        EventListQuery query = new EventListQuery();
        query.startQuery(1000, 5000, TimeZone.getTimeZone("UTC"), callback);
        // out of range, reversed and repeated records are dropped; a repeated packet is dropped
        query.addPacket(packet(1, 0, 0, 1500, 1600, 1, 6000, 6100, 1, 1400, 1300, 1));
        query.addPacket(packet(1, 0, 0, 1500, 1600, 1));
        query.addPacket(packet(2, 1, 1, 1200, 1300, 2, 4000, 5001, 3));
        // offset 480 min puts the device at UTC+8, so 1200 s is 30000 s into its day
        assertEquals("[1200-1300/2@30000, 1500-1600/1@30300, 4000-5000/3@32800] last=true timeout=false",
                results.poll(5, TimeUnit.SECONDS));
        // the task clears querying after its callback; a query started before that would end with it
        for (int i = 0; i < 100 && query.isQuerying(); i++) {
            Thread.sleep(50);
        }

        query.startQuery(1000, 5000, TimeZone.getTimeZone("UTC"), callback);
        query.addPacket(packet(1, 0, 0, 2000, 2100, 4));
        Field events = EventListQuery.class.getDeclaredField("events");
        events.setAccessible(true);
        for (int i = 0; i < 100 && ((List<?>) events.get(query)).isEmpty(); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("[2000-2100/4@30800] last=true timeout=true", results.poll(5, TimeUnit.SECONDS));
    }
}
