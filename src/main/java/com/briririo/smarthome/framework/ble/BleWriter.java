/*
 * Writes hex-string commands to the BLE link through a DataChecker, one write at a time. write
 * queues a task on a static single-thread executor, and the worker converts the hex to bytes and
 * hands them to channel.check. Strings over 40 hex chars (20 bytes) are split into 40-char chunks,
 * which are sent on the main thread 510 ms apart. The worker blocks until the chunk sequence ends,
 * so queued writes never interleave.
 */
package com.briririo.smarthome.framework.ble;

import com.briririo.smarthome.framework.ble.common.DataChecker;
import com.vise.log.ViseLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BleWriter {

    private static BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * One core thread and an unbounded queue, so tasks run strictly in submission order; the 5 s
     * keep-alive does not apply to core threads unless allowCoreThreadTimeOut is set.
     */
    private static ThreadPoolExecutor writeExecutor = new ThreadPoolExecutor(1,1,5,TimeUnit.SECONDS,taskQueue);

    private static BleWriter instance;
    private DataChecker channel;
    private Disposable writeDisposable;

    private BleWriter(DataChecker channel){
        this.channel = channel;
    }

    /**
     * The DataChecker passed on the first call is kept; arguments on later calls are ignored.
     */
    public static synchronized BleWriter getInstance(DataChecker dataCheck){
        if(instance == null){
            instance = new BleWriter(dataCheck);
        }
        return instance;
    }

    public void write(final String data){
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeData(data);
            }
        });
    }

    private void writeData(final String hexdata){
        // Exactly 40 hex chars, which is 20 bytes, still goes out as a single write.
        if(hexdata.length() > 40){
            writeInChunks(hexdata);
        }else{
            writeSingle(hexdata);
        }
    }


    private boolean writeSingle(final String data){
        ViseLog.i("即将写入：" + data);
        byte[] dataByte = HexUtil2.fromHexString(data);
        return channel.check(dataByte);
    }

    private void writeInChunks(String hexData) {
        // The worker waits for each chunked write to finish, so the previous one has already
        // sent all its chunks when a new one starts.
        if(writeDisposable !=null){
            writeDisposable.dispose();
        }
        final int CHUNK_SIZE = 40;//应上传的数据长度
        int pointer = 0;
        final List<String> chunks = new ArrayList<String>();
        // Cuts 40-char chunks, and the tail takes whatever remains; adding the full length to
        // pointer then ends the loop. A 90-char string gives chunks of 40, 40 and 10.
        while (pointer < hexData.length()) {
            if (hexData.length() - pointer > CHUNK_SIZE) {
                chunks.add(hexData.substring(pointer, pointer + CHUNK_SIZE));
                pointer += CHUNK_SIZE;
            } else {
                chunks.add(hexData.substring(pointer, hexData.length()));
                pointer += hexData.length();
            }
        }
        ViseLog.i("===开始多包发送===");
        final CountDownLatch sent = new CountDownLatch(1);
        // Emits indices 0 to n-1, the first at once and the rest 510 ms apart; observeOn makes
        // each channel.check run on the Android main thread rather than on the worker.
        writeDisposable = Flowable.intervalRange(0, chunks.size(), 0, 510, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        ViseLog.i("正在发送第 " + aLong + "包： " + chunks.get(aLong.intValue()));
                        writeSingle(chunks.get(aLong.intValue()));
                    }
                }).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        ViseLog.i("===结束多包发送===");
                    }
                }).doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        sent.countDown();
                    }
                }).subscribe();
        try {
            // Blocks the worker until the sequence ends; if interrupted, it restores the interrupt
            // flag and returns without waiting further.
            sent.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
