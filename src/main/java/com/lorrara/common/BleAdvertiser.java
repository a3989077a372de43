/*
 * Broadcasts text over BLE by setting the Bluetooth adapter's name to it and advertising
 * non-connectable packets that carry the device name. openBle fills the static adapter and must
 * succeed before startAdvertising does anything. startAdvertising and stopAdvertising use legacy
 * advertising with mAdvertiseCallback. advertiseInfo and stopAdvertise use an extended advertising
 * set with mAdvertisingSetCallback. All state is static, and both pairs share isAdvertising, so
 * neither can start while the other's flag is set. The callbacks only log.
 */
package com.lorrara.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * 使用 ble 发送广播包，广播中包含设备名称
 */
@SuppressLint({"MissingPermission", "LogNotTimber"})
public class BleAdvertiser {

    private static final String TAG = "BleAdvertiser";

    // This stays null until openBle succeeds, and startAdvertising quietly returns while it is
    // null.
    private static BluetoothAdapter mBluetoothAdapter;

    // A non-null value marks a legacy broadcast as requested and is the handle passed back to stop
    // it.
    private static AdvertiseCallback mAdvertiseCallback;
    // This is the handle for the extended advertising set, and stopAdvertise relies on it being
    // non-null.
    private static AdvertisingSetCallback mAdvertisingSetCallback;
    private static BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    // Both advertising pairs share this flag, and it is set when the request is made, not when a
    // callback reports success.
    private static boolean isAdvertising = false;

    /**
     * 打开蓝牙。ble 广播，必须要在打开蓝牙正常的情况下，才能启动；否则会报 error
     *
     * @return 蓝牙是否可用
     */
    public static boolean openBle(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService returns null on devices without the Bluetooth service.
        if (bluetoothManager == null) {
            Log.e(TAG, "bt manager null");
            return false;
        }

        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            // enable() only starts turning the radio on, so a true result does not mean the
            // adapter is ready yet.
            if (!mBluetoothAdapter.isEnabled()) {
                // 开启蓝牙
                if (!mBluetoothAdapter.enable()) {
                    Log.e(TAG, "bt adapter enable failed");
                    return false;
                }
            }
        } else {
            Log.e(TAG, "bt adapter null");
            return false;
        }
        return true;
    }

    /**
     * 发送广播
     *
     * @param data 作为设备名称；前两个字节按小端组成 companyId，其余为负载
     */
    public static void startAdvertising(byte[] data) {
        // This returns early when a legacy broadcast is already requested, even if isAdvertising
        // was cleared elsewhere.
        if (mAdvertiseCallback != null) {
            return;
        }

        if (isAdvertising) {
            Log.i(TAG, "isAdvertising, give up startAdvertising");
            return;
        }

        if (mBluetoothAdapter == null) {
            Log.i(TAG, "adapter is null");
            return;
        }

        Log.i(TAG, "Service: Starting Advertising");
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser == null) {
            Log.e(TAG, "Advertiser null");
            return;
        }

        // 设置设备名称
        if (!mBluetoothAdapter.setName(new String(data))) {
            Log.e(TAG, "Set name failed");
        }

        AdvertiseData adv;
        // The adapter name was already set above from the whole array, including the two company
        // bytes and using the default charset. An array shorter than 2 stops here with nothing
        // advertised and the callback left null.
        if (data.length < 2) {
            return;
        }
        mAdvertiseCallback = new MyAdvertiseCallback();

        int timeoutMillis = 0;
        byte[] advData = new byte[data.length - 2];
        System.arraycopy(data, 2, advData, 0, advData.length);

        // The first byte is the low byte; for example, bytes 0x34 and 0x12 give 0x34 + 0x12 * 256
        // = 0x1234.
        int companyId = ByteUtils.uByte2int(data[0]) + ByteUtils.uByte2int(data[1]) * 256;

        adv = createUserAdvertiseData(companyId, advData);

        // A timeout of 0 means none, so advertising runs until stopAdvertising. Non-connectable.
        mBluetoothLeAdvertiser.startAdvertising(createAdvSettings(false, timeoutMillis), adv, null,
                mAdvertiseCallback);

        // A failure reported later to MyAdvertiseCallback leaves this set, and only
        // stopAdvertising clears it.
        isAdvertising = true;
    }

    public static void stopAdvertising() {
        if (!isAdvertising) {
            Log.i(TAG,  "repeat stopAdvertising, ignore");
            return;
        }

        // The flag is cleared before the advertiser check, so the state resets even when there is
        // no advertiser.
        isAdvertising = false;
        Log.i(TAG, "Service: Stopping Advertising");
        if (mBluetoothLeAdvertiser != null) {
            // The stop is matched to the start by the same callback instance.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            // Nulling the callback lets the first guard in startAdvertising pass again.
            mAdvertiseCallback = null;
        }
    }

    /**
     * 广播 Wi-Fi 信息：设备名称为 ssid、密码、店铺 id 和 token，以换行分隔。
     * 超出传统广播的 31 字节，故用非 legacy 的扩展广播（advertising set）发送
     */
    public void advertiseInfo(Context context, String ssid, String pwd, String shopId, String token) {
        // openBle refreshes the static adapter here, so no earlier call is needed, though the
        // radio may still be turning on.
        if (!openBle(context) || isAdvertising) {
            return;
        }
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser == null) {
            Log.e(TAG, "Advertiser null");
            return;
        }
        // The four values are joined with newlines; for example, "net", "pw", "7" and "t" give
        // "net\npw\n7\nt".
        if (!mBluetoothAdapter.setName(ssid + "\n" + pwd + "\n" + shopId + "\n" + token)) {
            Log.e(TAG, "Set name failed");
        }
        // This uses the shortest interval and the highest transmit power, and the device must
        // support LE extended advertising.
        AdvertisingSetParameters parameters = new AdvertisingSetParameters.Builder()
                .setLegacyMode(false)
                .setConnectable(false)
                .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                .build();
        mAdvertisingSetCallback = new MyAdvertisingSetCallback();
        // The three nulls are the scan response, the periodic parameters and the periodic data, so
        // only the name-bearing advertising data is sent.
        mBluetoothLeAdvertiser.startAdvertisingSet(parameters,
                new AdvertiseData.Builder().setIncludeDeviceName(true).build(), null, null, null,
                mAdvertisingSetCallback);
        // As in startAdvertising, set when the request is made.
        isAdvertising = true;
    }

    /** 停止 advertiseInfo 启动的广播 */
    public void stopAdvertise() {
        // Only this pair's callback is checked, so a broadcast started by startAdvertising is not
        // stopped here, yet the shared flag is still cleared.
        if (mAdvertisingSetCallback == null) {
            Log.i(TAG, "repeat stopAdvertise, ignore");
            return;
        }
        isAdvertising = false;
        // The advertiser was non-null when this callback was stored in advertiseInfo.
        mBluetoothLeAdvertiser.stopAdvertisingSet(mAdvertisingSetCallback);
        mAdvertisingSetCallback = null;
    }

    // This reports the shared static flag, so it is true after either pair makes a start request.
    public boolean isAdvertising() {
        return isAdvertising;
    }

    /**
     * service data format (big endian):
     * major                    2B
     * minor                    2B
     * txPower                  1B
     *
     * @param major
     * @param minor
     * @param txPower rssi in 1 meter range
     * @return AdvertiseData
     */
    private static AdvertiseData createScanAdvertiseData(short major, short minor, byte txPower) {
        // Builds the device name plus five bytes of big-endian service data under a fixed service
        // UUID; for example, major 1, minor 2 and txPower -59 give 00 01 00 02 C5.
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeDeviceName(true);
        final byte[] data = new byte[5];
        final ByteBuffer buffer = ByteBuffer.wrap(data);

        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(major);
        buffer.putShort(minor);
        buffer.put(txPower);

        builder.addServiceData(ParcelUuid.fromString("00003456-0000-1000-8000-00805f9b34fb"), data);

        return builder.build();
    }

    /**
     * iBeacon format:
     * uuid                     16B
     * major                    2B
     * minor                    2B
     * txPower                  1B
     *
     * @param uuid
     * @param major
     * @param minor
     * @param txPower rssi in 1 meter range
     * @return AdvertiseData
     */
    private static AdvertiseData createIBeaconAdvertiseData(UUID uuid,
                                                   short major,
                                                   short minor,
                                                   byte txPower) {
        // Each pair of hex digits is packed into one byte with the first digit shifted left by 4;
        // for example, "a" and "b" give 0xab.
        String[] strings = uuid.toString().replaceAll("-", "").toLowerCase().split("");
        byte[] uuidBytes = new byte[16];
        for (int i = 1, index = 0; i < strings.length; i += 2, index++) {
            uuidBytes[index] = (byte)(Integer.parseInt(strings[i], 16) << 4
                    | Integer.parseInt(strings[i + 1], 16));
        }
        byte[] majorBytes = new byte[]{(byte)(major >> 8), (byte)(major & 0xff)};
        byte[] minorBytes = new byte[]{(byte)(minor >> 8), (byte)(minor & 0xff)};
        byte[] txPowerBytes = new byte[]{txPower};

        // The 23-byte layout is: prefix bytes 0x02 and 0x15 at 0–1, UUID at 2–17, major at 18–19,
        // minor at 20–21 and txPower at 22, with major and minor big-endian so that 0x0102 gives
        // 01 02.
        byte[] beacon = new byte[23];
        System.arraycopy(new byte[]{0x02, 0x15}, 0, beacon, 0, 2);
        System.arraycopy(uuidBytes, 0, beacon, 2, 16);
        System.arraycopy(majorBytes, 0, beacon, 18, 2);
        System.arraycopy(minorBytes, 0, beacon, 20, 2);
        System.arraycopy(txPowerBytes, 0, beacon, 22, 1);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // The beacon bytes are added as manufacturer-specific data under id 0x4C.
        builder.addManufacturerData(0x4C, beacon);
        return builder.build();
    }

    private static AdvertiseData createUserAdvertiseData(int companyId, byte[] payload) {
        // The packet holds only the device name set on the adapter.
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeDeviceName(true);
        return builder.build();
    }

    private static AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        // Low-latency mode and high power give the fastest, strongest legacy broadcast, and a
        // timeout of 0 keeps it running until it is stopped.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        builder.setConnectable(connectable);
        builder.setTimeout(timeoutMillis);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        AdvertiseSettings settings = builder.build();
        // A null result is only logged and is passed on unchanged.
        if (settings == null) {
            Log.e(TAG, "mAdvertiseSettings == null");
        }
        return settings;
    }

    // Start results are only logged; a failure resets neither isAdvertising nor
    // mAdvertiseCallback.
    private static class MyAdvertiseCallback extends AdvertiseCallback {

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e(TAG, "Advertising failed:" + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.i(TAG, "Advertising successfully started");
        }
    }

    private static class MyAdvertisingSetCallback extends AdvertisingSetCallback {

        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            // Like MyAdvertiseCallback, a failure is only logged.
            if (status == ADVERTISE_SUCCESS) {
                Log.i(TAG, "Advertising set successfully started");
            } else {
                Log.e(TAG, "Advertising set failed:" + status);
            }
        }
    }
}
