/*
 * Collects event records for a requested time range from raw byte packets pushed in through
 * addPacket, decodes them on a pooled worker thread and hands the sorted list to the callback.
 * startQuery resets the shared state under packetLock, raises the generation, submits one receive
 * task and posts a timeout on the handler. The task drains packetQueue, drops repeated sequence
 * bytes, filters and converts each 12-byte record, and finishes when a packet whose second byte is
 * 1 arrives. The timeout and stopQuery end a query by clearing querying instead. events,
 * receivedSeqs and the queue are shared by the caller, the worker and the handler, and packetLock
 * serialises the worker against startQuery and the timeout.
 */
package com.briririo.cameramodule.camera;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.callback.EventListCallback;
import com.briririo.cameramodule.resp.EventPosinfo;
import com.briririo.cameramodule.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 事件列表查询
 */
public class EventListQuery {

    /**
     * Replaced by every startQuery and read by both the worker and the timeout, so the callback
     * that is current when the result is delivered is the one that receives it.
     */
    private EventListCallback listCallback;
    /**
     * Bounds in seconds, because record times are multiplied by 1000 to get milliseconds; records
     * outside startTime to endTime + 1 inclusive are dropped.
     */
    private long startTime;
    private long endTime;
    /**
     * Fallback zone used when a packet's offset is not a whole number of hours, and the zone used
     * to log the final range.
     */
    private TimeZone timeZone;
    /**
     * After 60000 ms the timeout reports whatever has been collected, with both flags true.
     */
    private final int timeoutMs = 60 * 1000;
    /**
     * Accumulates records across all pages of one query; the callback receives this same list
     * object, which the next startQuery clears.
     */
    private List<EventPosinfo> events = new ArrayList<>();
    /**
     * Volatile because the worker loop reads it without holding packetLock.
     */
    private volatile boolean querying;
    private BlockingQueue<byte[]> packetQueue = new LinkedBlockingQueue<>();
    /**
     * Each startQuery submits a new task; a task from an older query leaves at its generation
     * check.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * First bytes of the packets already accepted in the current query.
     */
    private List<Integer> receivedSeqs = new CopyOnWriteArrayList<>();
    /**
     * Guards packet processing, result delivery and the start of a new query.
     */
    private final ReentrantLock packetLock = new ReentrantLock(true);
    /**
     * Incremented by startQuery; tasks and timeouts of an earlier query stop acting once it changes.
     */
    private int generation;

    /**
     * Used only to post and cancel the timeout runnable; handleMessage adds nothing beyond the
     * superclass.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            super.handleMessage(msg);
        }
    };

    /**
     * 自定义Runnable类，处理线程
     */
    private class EventReceiveTask implements Runnable {
        private final int gen;

        EventReceiveTask(int gen) {
            this.gen = gen;
        }

        /**
         * Each pass holds packetLock while it handles one packet, so startQuery and the timeout
         * wait until that packet is done; continue and break inside the try still run finally, so
         * the lock is released on every path.
         */
        public void run() {
            // Spins on an empty queue until querying is cleared by the last page, the timeout or
            // stopQuery, or until a newer query starts.
            while (querying) {
                try {
                    // The lock is taken before the generation check, and startQuery raises the
                    // generation under the same lock, so a stale task cannot decode a packet once
                    // a newer query has started.
                    packetLock.lock();
                    if (gen != generation) {
                        break;
                    }
                    if (packetQueue.isEmpty()) {
                        continue;
                    }

                    // Only this task and startQuery's clear take from the queue, both under
                    // packetLock, so the queue is still non-empty here.
                    byte[] data = packetQueue.remove();


                    // 防止重复接收的事件包
                    int seq = (int) data[0];
                    // The byte is signed, so values above 127 become negative; a repeated value is
                    // dropped for the rest of the query.
                    if (receivedSeqs.contains(seq)) {
                        AppLogger.i("\u91cd\u590d\u4e8b\u4ef6\u5305\uff0c\u4e22\u5f03 \uff1a " + seq);
                        continue;
                    } else {
                        receivedSeqs.add(seq);
                        AppLogger.i("\u6b63\u5728\u63a5\u53d7\u7b2c\uff1a" + seq + " \u4e2a \u5305");
                    }

                    // Header bytes: [1] set to 1 ends the query, [2] is the record count and [3]
                    // is forwarded as the callback's second argument; records start at offset 8,
                    // 12 bytes each, so record 1 reads its start at 20, its end at 24 and its type
                    // at 28.
                    int second_page_idx = data[1];
                    int num = data[2];
                    int is_last_packet = data[3];

                    // Offset in minutes; only whole hours are used, e.g. 480 gives 28800 seconds,
                    // while 330 fails the check and falls back to the query's zone.
                    short mEventOffset = ByteUtils.readShort(data, 4);
                    TimeZone devTimeZone;
                    int devZoneInSecond;
                    if (mEventOffset % 60 == 0) {
                        devZoneInSecond = (mEventOffset * 60);
                        devTimeZone = TimeUtils.getTimeZone(devZoneInSecond);
                    } else {
                        AppLogger.e("\u4e8b\u4ef6\u5217\u8868\u65f6\u533a mEventOffset = " + mEventOffset + " \u8bbe\u5907\u65f6\u533a:" + (timeZone.getRawOffset() / 1000));
                        devZoneInSecond = (timeZone.getRawOffset() / 1000);
                        devTimeZone = timeZone;
                    }


                    for (int i = 0; i < num; ++i) {
                        EventPosinfo info = new EventPosinfo();

                        long starttime = ByteUtils.readInt(data, 8 + i * 12);
                        long endtime = ByteUtils.readInt(data, 12 + i * 12);
                        if (starttime < startTime || starttime > endTime + 1) {//不在查询时间范围内则忽略
                            AppLogger.e("\u8fc7\u6ee4\u4e0d\u7b26\u5408\u65f6\u95f4\u7684\u8bb0\u5f55 starttime: " + TimeUtils.formatTime(devTimeZone, starttime * 1000, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
                            continue;
                        }

                        if (endtime < startTime || endtime > endTime + 1) {
                            AppLogger.e("\u8fc7\u6ee4\u4e0d\u7b26\u5408\u65f6\u95f4\u7684\u8bb0\u5f55 endTime: " + TimeUtils.formatTime(devTimeZone, endtime * 1000, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
                            continue;
                        }

                        // Drops intervals of zero or negative length and non-positive times that
                        // passed the range checks.
                        if (starttime >= endtime || starttime <= 0 || endtime <= 0) {
                            AppLogger.e("\u8fc7\u6ee4\u4e0d\u7b26\u5408\u65f6\u95f4\u7684\u8bb0\u5f55 starttime: " + TimeUtils.formatTime(devTimeZone, endtime * 1000, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
                            continue;
                        }

                        byte eventType = data[16 + i * 12];


                        Calendar curr = TimeUtils.getCalendar(devTimeZone);
                        curr.setTimeInMillis(1000 * starttime);
                        // Seconds since midnight in the device zone, e.g. 13:05:30 gives 60 * (60
                        // * 13 + 5) + 30 = 47130.
                        int startTimeInDay = (60 * (60 * curr.get(Calendar.HOUR_OF_DAY) + curr.get(Calendar.MINUTE)) + curr.get(Calendar.SECOND));
                        // An end of exactly endTime + 1 is stored as endTime; if endTime is
                        // 23:59:59 in the device zone, this gives 86399 below instead of 0.
                        if (endtime == endTime + 1) endtime--;
                        curr.setTimeInMillis(1000 * endtime);
                        int endTimeInDay = (60 * (60 * curr.get(Calendar.HOUR_OF_DAY) + curr.get(Calendar.MINUTE)) + curr.get(Calendar.SECOND));

                        info.setStartTime(starttime);
                        info.setEndTime(endtime);
                        // Both values passed are the seconds-of-day computed above.
                        info.setEndMinute(endTimeInDay);
                        info.setStartMinute(startTimeInDay);
                        info.setEventProperty(eventType);
                        info.setEventOffset(devZoneInSecond);
                        events.add(info);
                    }
                    // Pages other than the final one keep their records in events and wait for
                    // more packets.
                    if (second_page_idx != 1) {
                        continue;
                    }
                    Collections.sort(events);
                    AppLogger.i("\u67e5\u8be2\u7ed3\u675f\uff0c\u8fd4\u56de\u603b\u4e2a\u6570: " + events.size());
                    if (!events.isEmpty()) {
                        AppLogger.i("\u6700\u5f00\u59cb\u65f6\u95f4: " + TimeUtils.formatTime(timeZone, events.get(0).getStartTime() * 1000, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
                        AppLogger.i("\u6700\u7ed3\u5c3e\u65f6\u95f4: " + TimeUtils.formatTime(timeZone, events.get(events.size() - 1).getEndTime() * 1000, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
                    }
                    // Cancels the pending timeout so it cannot report this query a second time.
                    handler.removeCallbacksAndMessages(null);
                    if (listCallback != null)
                        listCallback.onEventList(events, is_last_packet == 1, false);
                    querying = false;
                    break;
                } catch (Exception e) {
                    // A packet shorter than its record count throws here; the error is logged,
                    // records already added stay, and the loop goes on with the next packet.
                    AppLogger.e(e.getMessage());
                } finally {
                    packetLock.unlock();
                }
            }
        }
    }

    /**
     * A new call abandons any running query: its task exits on the generation check, its timeout
     * finds a different generation, and queued packets, seen sequences and events are cleared.
     */
    public void startQuery(long startTime, long endTime, TimeZone timeZone, EventListCallback listCallback) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.listCallback = listCallback;
        this.timeZone = timeZone;


        packetLock.lock();
        final int gen = ++generation;
        packetQueue.clear();
        receivedSeqs.clear();
        events.clear();

        querying = true;
        packetLock.unlock();
        // Submitted after the unlock so the new task does not start out waiting on this thread.
        executor.execute(new EventReceiveTask(gen));
        // Removes the previous query's timeout before posting this one.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                packetLock.lock();
                try {
                    // Does nothing if a newer query has started or this one has already ended.
                    if (gen != generation || !querying) {
                        return;
                    }
                    querying = false;
                    AppLogger.i("Event List request timeout");
                    if (EventListQuery.this.listCallback != null)
                        EventListQuery.this.listCallback.onEventList(events, true, true);
                } finally {
                    packetLock.unlock();
                }
            }
        }, timeoutMs);
    }

    /**
     * Takes no lock; packets added before the next startQuery are cleared by it.
     */
    public void addPacket(byte[] data) {
        packetQueue.add(data);

    }

    /**
     * Sends no callback and takes no lock, so a packet already being decoded still finishes, and
     * if it is the final page its result is still delivered.
     */
    public void stopQuery() {
        handler.removeCallbacksAndMessages(null);
        querying = false;
    }

    public boolean isQuerying() {
        return querying;
    }

}
