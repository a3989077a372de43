package com.lorrara.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one shared scan session in static fields, so only one scan and one callback exist per
 * process; openBle must succeed before scan is called. BleScanner reports the same results as text.
 */
public class BleManager {

    private static final String TAG = "BleScanner";

    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothLeScanner mBluetoothLeScanner;
    private static ScanCallback mScanCallback;
    private static Callback<ScanResult> callback;

    @SuppressLint("MissingPermission")
    public static boolean openBle(Context context) {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            Log.e(TAG, "bt manager null");
            return false;
        }
        mBluetoothAdapter = btManager.getAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            return true;
        }
        Log.e(TAG, "bt adapter null");
        return false;
    }

    @SuppressLint("MissingPermission")
    public static void scan(String name, Callback<ScanResult> callback) {
        Log.i(TAG, "scan for " + name);
        BleManager.callback = callback;
        // Throws a NullPointerException if openBle was never called or found no adapter; the
        // scanner itself is null while Bluetooth is off.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        startScanning();
    }

    @SuppressLint("MissingPermission")
    public static void stopScan() {
        Log.i(TAG, "Stopping Scanning");
        if (mBluetoothLeScanner == null) {
            Log.i(TAG, "mBluetoothLeScanner is null");
            return;
        }
        // Stop the scan, wipe the callback.
        mBluetoothLeScanner.stopScan(mScanCallback);
        // Clearing the callback is what lets a later startScanning begin a fresh scan instead of
        // logging that one is already running.
        mScanCallback = null;
    }

    /**
     * Start scanning for BLE Advertisements.
     */
    @SuppressLint("MissingPermission")
    private static void startScanning() {
        // A non-null callback marks a scan in progress, which keeps repeated scan calls from
        // starting overlapping scans.
        if (mScanCallback == null) {
            if (mBluetoothLeScanner == null) {
                Log.i(TAG, "mBluetoothLeScanner is null");
                return;
            }
            Log.i(TAG, "Starting Scanning");
            // Kick off a new scan.
            mScanCallback = new ForwardingScanCallback();
            mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(),
                    mScanCallback);

            Log.i(TAG, "Scan started");
        } else {
            Log.i(TAG, "scan already started");
        }
    }

    /**
     * Return a List holding a single empty {@link ScanFilter}, so all BLE devices are reported.
     */
    private static List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        // One filter with no criteria matches every advertisement, so all nearby devices are
        // reported.
        scanFilters.add(new ScanFilter.Builder().build());
        return scanFilters;
    }

    /**
     * Return a {@link ScanSettings} object set to use the balanced scan mode.
     */
    private static ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }


    /**
     * Forwards every result; results are not de-duplicated, so one device may be reported many
     * times.
     */
    private static class ForwardingScanCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                Log.i(TAG, "batch result " + result);
                callback.onSuccess(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i(TAG, "result " + result);
            callback.onSuccess(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "Scan failed with error: " + errorCode);
            // A failure is reported, but mScanCallback stays set, so stopScan must run before a
            // new scan can start.
            callback.onFailed(new Error("ble scan failed"));
        }
    }
}
