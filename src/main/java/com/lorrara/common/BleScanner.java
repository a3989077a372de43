/*
 * Adapts the inherited scan, called with null as its first argument, to a String callback: each
 * ScanResult is passed on as its toString text, and failures are forwarded unchanged.
 */
package com.lorrara.common;

import android.bluetooth.le.ScanResult;

/**
 * BleManager's scan, reporting each result as its toString text.
 */
public class BleScanner extends BleManager {

    public static void scan(final Callback<String> callback) {
        scan(null, new Callback<ScanResult>() {
            @Override
            public void onSuccess(ScanResult result) {
                callback.onSuccess(result.toString());
            }

            @Override
            public void onFailed(Error error) {
                callback.onFailed(error);
            }
        });
    }
}
