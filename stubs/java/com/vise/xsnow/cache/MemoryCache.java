// Replacement for XSnow's MemoryCache (com.vise.xsnow.cache): process-wide key/value store.
package com.vise.xsnow.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {

    private static final MemoryCache INSTANCE = new MemoryCache();

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    public static MemoryCache getInstance() {
        return INSTANCE;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Null when nothing of that type is stored under the key.
     */
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
