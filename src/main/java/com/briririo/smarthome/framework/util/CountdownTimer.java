package com.briririo.smarthome.framework.util;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * One timer per instance, ticking on the main thread. Starting it again replaces the running
 * schedule; the repeating forms run until cancelled.
 */
public class CountdownTimer {

    public interface TickListener {
        /** Receives the tick number, counting from 0 (always 0 for a one-shot timer). */
        void onTick(long tick);
    }

    private Disposable disposable;

    /** Ticks every period ms, the first time after one period. */
    public void start(long period, TickListener listener) {
        start(period, period, listener);
    }

    /** Ticks every period ms, the first time after delay ms. */
    public void start(long delay, long period, TickListener listener) {
        run(Observable.interval(delay, period, TimeUnit.MILLISECONDS), listener);
    }

    public void startRepeating(long delay, long period, TickListener listener) {
        start(delay, period, listener);
    }

    public void startRepeating(long period, TickListener listener) {
        start(period, listener);
    }

    public void startInterval(long period, TickListener listener) {
        start(period, listener);
    }

    public void interval(long period, TickListener listener) {
        start(period, listener);
    }

    public void schedule(long period, TickListener listener) {
        start(period, listener);
    }

    public void scheduleWithDelay(long delay, long period, TickListener listener) {
        start(delay, period, listener);
    }

    public void startDelayedInterval(long delay, long period, TickListener listener) {
        start(delay, period, listener);
    }

    /** Ticks once, after delay ms. */
    public void timer(long delay, TickListener listener) {
        run(Observable.timer(delay, TimeUnit.MILLISECONDS), listener);
    }

    public void startDelayedTimer(long delay, TickListener listener) {
        timer(delay, listener);
    }

    private void run(Observable<Long> ticks, final TickListener listener) {
        cancel();
        disposable = ticks.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        listener.onTick(tick);
                    }
                });
    }

    public void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void stop() {
        cancel();
    }

    public void cancelTimer() {
        cancel();
    }
}
