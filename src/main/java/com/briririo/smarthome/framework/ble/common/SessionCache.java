/*
 * Process-wide singleton holding a Hashtable keyed by device address, with a single-thread
 * scheduled executor created alongside it. getInstance creates it lazily under a class lock, so
 * all callers share one instance.
 */
package com.briririo.smarthome.framework.ble.common;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SessionCache {
    private static final String TAG = "c";

    private ScheduledExecutorService executor;

    private Map<String, String> cache;

    private static SessionCache instance;

    public static synchronized SessionCache getInstance() {
        if(instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    private SessionCache() {
        executor = Executors.newSingleThreadScheduledExecutor();
        cache = new Hashtable<>();
    }

    /**
     * An absent address leaves the map unchanged, while a null address makes Hashtable throw
     * NullPointerException.
     */
    public synchronized void evict(String address) {
       if(cache.containsKey(address)) {
           cache.remove(address);
       }
    }
}
