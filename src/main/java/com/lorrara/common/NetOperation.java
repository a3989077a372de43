/*
 * Keeps one Callback per key; adding an existing key replaces its callback, and removal goes by
 * key alone, ignoring the message and callback arguments.
 */
package com.lorrara.common;

import java.util.HashMap;
import java.util.Map;

public class NetOperation implements INetOperation {
    @SuppressWarnings("unused")
    private static final String TAG = "NetOperation";
    private Map<String, Callback> callbacks = new HashMap<>();

    @Override
    public void addListener(String key, String message, Callback callback) {
        callbacks.put(key, callback);
    }

    @Override
    public void removeListener(String key, String message, Callback callback) {
        if (callbacks.containsKey(key)) {
            callbacks.remove(key);
        }
    }

    @Override
    public Callback getCallback(String key) {
        if (callbacks.containsKey(key)) {
            return callbacks.get(key);
        } else {
            return null;
        }
    }
}
