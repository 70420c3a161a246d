/*
 * Replacement for the network monitor library's NetworkMonitor (not served by any registry),
 * written from its caller: an RxJava Observable of the network state, read from
 * ConnectivityManager and WifiManager now and on every connectivity broadcast.
 */
package com.network.reactive.library.observer.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class NetworkMonitor {

    /** Emits the current state at once, then each change, until disposed. */
    public static Observable<WifiConnectionInfo> observeNetwork(final Context context) {
        return Observable.create(new ObservableOnSubscribe<WifiConnectionInfo>() {
            @Override
            public void subscribe(final ObservableEmitter<WifiConnectionInfo> emitter) {
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        emitter.onNext(read(context));
                    }
                };
                emitter.onNext(read(context));
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        context.unregisterReceiver(receiver);
                    }
                });
            }
        }).distinctUntilChanged();
    }

    private static WifiConnectionInfo read(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return new WifiConnectionInfo(NetworkInfo.State.DISCONNECTED, "NONE", null);
        }
        String ssid = null;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getConnectionInfo() != null) ssid = wm.getConnectionInfo().getSSID();
        }
        return new WifiConnectionInfo(info.getState(), info.getTypeName(), ssid);
    }
}
