/*
 * Stand-in for Firebase's RemoteMessage, not the library: a push message holding its sender and
 * its data map. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    /** The extras of a delivered message: "from" is the sender, every other string extra is data. */
    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            if (!"from".equals(key) && value != null) data.put(key, value);
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
