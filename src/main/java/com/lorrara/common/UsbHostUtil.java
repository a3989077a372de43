/*
 * Finds one attached USB device and talks to it over bulk endpoints as a process-wide singleton. A
 * device with the default vendor id is first sent the accessory setup strings and start request,
 * and the bus is enumerated again two seconds later. A device with the accessory vendor id is then
 * opened and given a worker thread. Each pass of the worker polls the IN endpoint and writes one
 * item: a queued command, a queued file packet, the file-sent message or a heartbeat. Received
 * bytes are posted to a handler that sends MD5 replies to the file callback and everything else to
 * the read callback. Call setReadCallback and initUsbData before any traffic, and quit to stop the
 * worker.
 */
package com.lorrara.common;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbHostUtil {

    /**
     * Static, but set from the package name of the Context given to the first getInstance call;
     * the receiver compares incoming actions against it.
     */
    private static String ACTION_USB_PERMISSION;


    private static final String TAG = "UsbHostUtil";

    /**
     * Payload bytes per file packet; with the one-byte index in front, a full packet is PACK_SIZE
     * = 64 bytes.
     */
    private static final int DATA_SIZE = 63;
    private static final int FILE_PACK_DELAY = 2;
    private static final String HEART_BEAT = "HEART_BEAT";
    private static final String FILE_SENT = "FILE_SENT";
    private static final String FILE_SENDING = "FILE_SENDING";


    /**
     * Milliseconds the worker sleeps before each heartbeat when it has nothing else to write.
     */
    private static final int HEART_BEAT_DELAY = 50;
    private static final byte[] heartBeatByte = HEART_BEAT.getBytes();

    /**
     * Replies from the device are compared with these strings as a whole, so a read that holds
     * anything else goes to the read callback.
     */
    private static final String MD5_FAILED = "CMD_PREFIXMD5_FAILED";
    private static final String MD5_OK = "CMD_PREFIXMD5_OK";

    /**
     * Short bulk timeouts keep each worker pass brief, so reads, commands and packets interleave.
     */
    private static final int USB_TIMEOUT_IN_MS = 10;

    private static final int USB_FILE_TIMEOUT_IN_MS = 10;

    private static final int USB_CONFIG_TIMEOUT_IN_MS = 100;

    private static final int PACK_INDEX_LENGTH = 1;

    private static final int PACK_SIZE = DATA_SIZE + PACK_INDEX_LENGTH;

    private final static int DEFAULT_VENDOR_ID = 7994;
    private final static int ACCESSORY_VENDOR_ID = 6353;


    /**
     * The singleton holds whatever Context was passed to the first getInstance call.
     */
    @SuppressLint("StaticFieldLeak")
    private static UsbHostUtil instance = null;
    /**
     * Static and replaced on each initUsbData call; the worker and enumerateDeviceAgain both post
     * to it.
     */
    private static WeakHandler<UsbHostUtil> handler;
    private Context context;

    private String md5 = "";

    /**
     * Number of packets in the current file, set by sendFile; the worker finishes a transfer once
     * packNumSent reaches it.
     */
    private long packNum = 100000;

    /**
     * Packets produced by the sender thread and consumed one per pass by the worker; the worker
     * only takes this lock while already holding sendBuffer.
     */
    private final List<byte[]> fileBuffer = new ArrayList<>();

    /**
     * One runnable is reused by every openDevice call, and init clears its stop flag before each
     * new thread.
     */
    private CommunicationRunnable runnable = new CommunicationRunnable();

    /**
     * After a permission grant it either opens the device, when the accessory setup was already
     * sent, or runs that setup for the granted device.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (null != device) {
                            if (initAccessoryFinished) {
                                connectDevice();
                            } else {
                                if (!initAccessory(device)) {
                                    Log.e(TAG, "Init Accessory failed.");
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };


    private boolean initAccessoryFinished = false;

    public static UsbHostUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbHostUtil.class) {
                if (instance == null) {
                    instance = new UsbHostUtil(context);
                }
            }
        }
        return instance;
    }

    private UsbHostUtil(Context context) {
        this.context = context;
        ACTION_USB_PERMISSION = context.getPackageName() + ".USB_PERMISSION";
    }


    /**
     * Worker loop that runs until quit; each pass does at most one read and one write on the
     * connection opened by openDevice.
     */
    private class CommunicationRunnable implements Runnable {
        private boolean ongoing = true;
        /**
         * Counts packets written in the current transfer; reset on completion and on failure.
         */
        private int packNumSent = 0;

        void quit() {
            ongoing = false;
        }

        @Override
        public void run() {
            Log.i(TAG, "CommunicationRunnable start");

            // Reused for every read, so each result is copied into its own array before being
            // posted.
            byte[] readBuffer = new byte[16000];
            while (ongoing) {
                // The IN endpoint is not polled during a file transfer.
                if (!fileSending) {
                    //read from the device
                    int readSize = mDeviceConnection.bulkTransfer(usbEpIn, readBuffer, readBuffer.length, USB_TIMEOUT_IN_MS);
                    if (readSize > 0) {
                        final byte[] data = new byte[readSize];
                        System.arraycopy(readBuffer, 0, data, 0, readSize);
                        receiveMessage(data);
                    }
                }


                // Write priority for one pass: a command first, else a file packet, else the
                // file-sent message, else a heartbeat.
                synchronized (sendBuffer) {
                    if (sendBuffer.size() > 0) {
                        byte[] bytes = sendBuffer.get(0).getBytes();
                        mDeviceConnection.bulkTransfer(usbEpOut, bytes, bytes.length, USB_TIMEOUT_IN_MS);
                        // The command is removed only after the transfer call, whatever its
                        // result.
                        Log.i(TAG, sendBuffer.remove(0) + " sent.");
                    } else {
                        synchronized (fileBuffer) {
                            if (!fileBuffer.isEmpty()) {
                                byte[] bytes = fileBuffer.remove(0);
                                int result = mDeviceConnection.bulkTransfer(usbEpOut, bytes, bytes.length, USB_FILE_TIMEOUT_IN_MS);
                                if (packNumSent % 1000 == 0)
                                    Log.i(TAG, bytes.length + " sent. result " + result + " pack " + packNumSent);
                                packNumSent++;
                                int count = 0;
                                // A failed packet is retried every 5 ms; if all 10 retries also
                                // fail (count reaches 11), the transfer is abandoned and the loop
                                // exits.
                                while (result < 0) {
                                    count++;
                                    if (count > 10) {
                                        packNumSent = 0;
                                        sendFileFailed();
                                        break;
                                    }
                                    try {
                                        Thread.sleep(5);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    result = mDeviceConnection.bulkTransfer(usbEpOut, bytes, bytes.length, USB_FILE_TIMEOUT_IN_MS);
                                }
                            } else if (packNumSent >= packNum && fileSending) {
                                sendBuffer.add(getFileSentMsg());
                                fileSending = false;
                                packNumSent = 0;
                            } else if (!fileSending) {
                                // This sleep holds the sendBuffer lock, so sendCommand can block
                                // for up to about 50 ms while idle.
                                try {
                                    Thread.sleep(HEART_BEAT_DELAY);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mDeviceConnection.bulkTransfer(usbEpOut, heartBeatByte, heartBeatByte.length, USB_TIMEOUT_IN_MS);
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "CommunicationRunnable finish");
        }

        /**
         * Posts the raw bytes as message 0; handler must already exist from initUsbData.
         */
        private void receiveMessage(byte[] bytes) {
            Message msg = handler.obtainMessage(0, bytes);
            handler.sendMessage(msg);
        }


        public void init() {
            ongoing = true;
        }
    }

    /**
     * Outgoing text commands, sent in FIFO order and converted to bytes with the platform charset.
     */
    private final List<String> sendBuffer = new ArrayList<>();


    private UsbManager manager;

    private UsbDevice mUsbDevice;

    private UsbDeviceConnection mDeviceConnection;

    private UsbInterface mInterface;

    /**
     * Both are taken by index 0 and 1 of the claimed interface in connectDevice, not by direction.
     */
    private UsbEndpoint usbEpIn;

    private UsbEndpoint usbEpOut;

    /*接收大容量数据的端点*/
    private UsbEndpoint epBulkIn;

    /*发送大容量数据的端点*/
    private UsbEndpoint epBulkOut;

    /*发送控制数据的端点*/
    private UsbEndpoint epControl;

    /*发送小数据量的端点*/
    private UsbEndpoint epIntEndpointOut;

    /*接收小数据量的端点*/
    private UsbEndpoint epIntEndpointIn;


    /**
     * Keeps the permission receiver from being registered more than once.
     */
    private boolean isRegistered;


    private Callback<String> callback;

    /**
     * Commands are silently dropped while a file is being sent.
     */
    public void sendCommand(String cmd) {
        if (fileSending) {
            return;
        }
        Log.d(TAG, "sendCommand() called with: content = [" + cmd + "]");
        synchronized (sendBuffer) {
            sendBuffer.add(cmd);
        }
    }

    /**
     * Must be called before any file or message traffic, because the worker and
     * enumerateDeviceAgain both post to the handler created here.
     */
    public void initUsbData() {
        // WeakHandler extends Handler with its default constructor, so it runs on the Looper of
        // the thread calling this method.
        handler = new WeakHandler<>(this, new WeakHandler.Runner<UsbHostUtil>() {
            @Override
            public void processMessage(UsbHostUtil instance, Message msg) {
                if (!(msg.obj instanceof byte[]))
                    return;
                byte[] bytes = (byte[]) msg.obj;
                if (bytes.length == 0)
                    return;

                // The bytes are decoded with the platform charset, and each read is treated as one
                // whole message.
                String s = new String(bytes);

                Log.i(TAG, "Message " + s);

                if (MD5_OK.equals(s)) {
                    // fileCallback is the callback from the latest sendFile call.
                    fileCallback.onSuccess("");
                    return;
                } else if (MD5_FAILED.equals(s)) {
                    fileCallback.onFailed(new Error("md5 failed."));
                    return;
                }

                callback.onSuccess(s);
            }
        });
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (!enumerateDevice(manager))
            Log.e(TAG, "Enumerate device failed.");


    }


    /**
     * Set when a default-vendor device is picked up, so later enumerations do not set it up twice;
     * quit clears it.
     */
    private boolean deviceFound;


    public void setReadCallback(Callback<String> callback) {
        this.callback = callback;
    }

    private Callback<String> fileCallback;

    /**
     * Sent by the worker when a transfer completes, carrying the MD5 taken in sendFile.
     */
    private String getFileSentMsg() {
        return FILE_SENT + md5;
    }


    private InputStream inputStream;

    /**
     * Volatile because the caller, the sender thread and the worker all read or write it.
     */
    private volatile boolean fileSending;

    /**
     * Set by sendFileFailed so the sender thread stops queuing packets for the failed transfer.
     */
    private volatile boolean sendFileFail = false;

    /**
     * Opens the file and computes its MD5 on the calling thread, then starts a thread that cuts
     * the file into indexed packets for the worker. A null callback does nothing, and a second
     * call during a transfer fails at once.
     */
    public void sendFile(final File file, Callback<String> callback) {
        if (callback == null)
            return;
        if (fileSending) {
            callback.onFailed(new Error("File is sending. Abort send."));
            return;
        }
        if (file == null) {
            callback.onFailed(new Error("File is null."));
            return;
        }

        long length = file.length();
        // Ceiling of length / 63. Example: 130 bytes gives 130 % 63 = 4, so 2 + 1 = 3 packets; 126
        // bytes gives exactly 2.
        packNum = length % DATA_SIZE == 0 ? length / DATA_SIZE : length / DATA_SIZE + 1;

        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFailed(new Error("File not found."));
            return;
        }

        md5 = CheckSumCalculator.checkMd5(file);


        // These flags are set only after the stream opened, so the early returns above leave the
        // state unchanged.
        fileSending = true;
        sendFileFail = false;
        fileCallback = callback;

        new Thread() {
            // A byte, so the index wraps: packet 128 carries -128, packet 256 carries -1, and
            // packet 257 carries 0 again.
            byte packCount = 0;
            final InputStream stream = inputStream;

            @Override
            public void run() {
                byte[] dataBuffer = new byte[DATA_SIZE];

                // Pending commands are dropped and FILE_SENDING is queued; because commands take
                // priority, it is written before any packet.
                synchronized (sendBuffer) {
                    sendBuffer.clear();
                    sendBuffer.add(FILE_SENDING);
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    int readSize = stream.read(dataBuffer);
                    while (readSize > 0) {
                        // Stops producing packets once the worker has given up on a transfer,
                        // which has dropped the packets already queued.
                        if (sendFileFail) {
                            return;
                        }
                        byte[] bufferPack;

                        // Both branches build a packet of readSize + 1 bytes, with the payload
                        // after the index byte.
                        if (readSize == DATA_SIZE) {
                            bufferPack = new byte[PACK_SIZE];
                            System.arraycopy(dataBuffer, 0, bufferPack, PACK_INDEX_LENGTH, readSize);
                        } else {
                            bufferPack = new byte[readSize + PACK_INDEX_LENGTH];
                            System.arraycopy(dataBuffer, 0, bufferPack, PACK_INDEX_LENGTH, readSize);
                        }
                        bufferPack[0] = packCount++;

                        // Checked again under the lock, which the worker holds while it gives up.
                        synchronized (fileBuffer) {
                            if (!sendFileFail) {
                                fileBuffer.add(bufferPack);
                            }
                        }

                        try {
                            // Sleeps 0 ms plus 2000 ns between packets to pace production.
                            Thread.sleep(0, 2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        readSize = stream.read(dataBuffer);
                    }
                    Log.i(TAG, "send file finished.");


                } catch (IOException e) {
                    e.printStackTrace();
                    sendFileFailed();
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Drops all queued commands and packets and lets the worker exit after its current pass;
     * clearing deviceFound lets the next enumeration take a default-vendor device again.
     */
    public void quit() {
        deviceFound = false;
        synchronized (sendBuffer) {
            sendBuffer.clear();
        }
        synchronized (fileBuffer) {
            fileBuffer.clear();
        }
        runnable.quit();
    }

    /**
     * Needs permission first; without it the request is made and the receiver calls back into this
     * method once permission is granted. Uses interface 0 only.
     */
    private void connectDevice() {
        if (!manager.hasPermission(mUsbDevice)) {
            requestUsbPermission();
            return;
        }

        if (!getDeviceInterface(0))
            return;

        // Throws IllegalArgumentException if the interface has no endpoints of the types checked.
        assignEndpoint(mInterface);

        if (mInterface.getEndpoint(1) != null) {
            usbEpOut = mInterface.getEndpoint(1);
        }

        if (mInterface.getEndpoint(0) != null) {
            usbEpIn = mInterface.getEndpoint(0);
        }

        Log.i(TAG, "out " + usbEpOut.getDirection());
        Log.i(TAG, "in " + usbEpIn.getDirection());

        if (mInterface != null) {
            //先使用UsbManager查询权限
            if (manager.hasPermission(mUsbDevice)) {
                openDevice();
            } else {
                requestUsbPermission();
            }
        } else {
            showTMsg("没有找到设备接口！");
        }
    }


    private void requestUsbPermission() {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, filter);
            isRegistered = true;
        }

        // The same broadcast action is used for every request, and mUsbReceiver handles the
        // result.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        manager.requestPermission(mUsbDevice, mPermissionIntent);
    }

    /**
     * The worker thread is started only once the interface is claimed.
     */
    private void openDevice() {
        // Returns quietly if the device cannot be opened or the interface cannot be claimed.
        mDeviceConnection = manager.openDevice(mUsbDevice);
        if (null == mDeviceConnection) {
            return;
        } else {
            if (mDeviceConnection.claimInterface(mInterface, true)) {
                showTMsg("找到设备接口");
            } else {
                mDeviceConnection.close();
                return;
            }
        }
        runnable.init();
        new Thread(runnable).start();
    }

    /**
     * Returns true at the first device with either known vendor id, once connection or accessory
     * setup has started. It returns false when nothing matches or the default device was already
     * taken.
     */
    private boolean enumerateDevice(UsbManager manager) {
        Log.i(TAG, "开始进行枚举设备!");
        if (manager == null) {
            showTMsg("创建UsbManager失败，请重新启动应用！");
        } else {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if (!deviceList.isEmpty()) {
                Log.i(TAG, "deviceList is not null!");
                for (UsbDevice device : deviceList.values()) {
                    Log.i(TAG, "DeviceInfo: " + device.getVendorId() + ", " + device.getProductId());
                    int vendorId = device.getVendorId();
                    int productId = device.getProductId();

                    // A device with the accessory vendor id is treated as already in accessory mode;
                    // one with the default id still needs the accessory setup.
                    if (vendorId == ACCESSORY_VENDOR_ID) {
                        mUsbDevice = device;
                        showTMsg("发现默认设备:" + device.getVendorId() + "," + device.getProductId());
                        connectDevice();
                        return true;
                    } else if (vendorId == DEFAULT_VENDOR_ID) {
                        if (deviceFound) {
                            Log.i(TAG, "already found " + vendorId + ", " + productId);
                            return false;
                        } else {
                            deviceFound = true;
                            mUsbDevice = device;
                            showTMsg("发现待匹配设备:" + device.getVendorId() + "," + device.getProductId());
                            initAccessory(device);
                            return true;
                        }
                    }
                }
            } else {
                showTMsg("请连接USB设备至PAD！");
            }
        }
        return false;
    }

    /**
     * Sets mInterface to the interface at index i; returns false when the device is null or has
     * fewer than i + 1 interfaces.
     */
    private boolean getDeviceInterface(int i) {
        if (mUsbDevice != null) {
            Log.i(TAG, "interfaceCounts : " + mUsbDevice.getInterfaceCount());
            for (int j = 0; j < mUsbDevice.getInterfaceCount(); j++) {
                UsbInterface usbInterface = mUsbDevice.getInterface(j);
                if (j == i) {
                    mInterface = usbInterface;
                    Log.i(TAG, "成功获得设备接口:" + mInterface.getId());
                    return true;
                }
            }
        } else {
            Log.i(TAG, "设备为空！");
        }
        return false;
    }

    /**
     * 分配端点，IN | OUT，即输入输出
     */
    private UsbEndpoint assignEndpoint(UsbInterface mInterface) {
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            //批量端点
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                //输出端点
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epBulkOut = ep;
                    Log.i(TAG, "Find the BulkEndpointOut," + "index:" + i + "," + "使用端点号："
                            + epBulkOut.getEndpointNumber());
                } else {// 输入端点
                    epBulkIn = ep;
                    Log.i(TAG, "Find the BulkEndpointIn:" + "index:" + i + "," + "使用端点号："
                            + epBulkIn.getEndpointNumber());
                }
            }
            //控制端点
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
                epControl = ep;
                Log.i(TAG, "find the ControlEndPoint:" + "index:" + i + "," + epControl.getEndpointNumber());
            }
            // 中断端点
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epIntEndpointOut = ep;
                    Log.i(TAG, "find the InterruptEndpointOut:" + "index:" + i + "," + epIntEndpointOut.getEndpointNumber());
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIntEndpointIn = ep;
                    Log.i(TAG, "find the InterruptEndpointIn:" + "index:" + i + ","
                            + epIntEndpointIn.getEndpointNumber());
                }
            }
        }

        if (epBulkOut == null && epBulkIn == null && epControl == null && epIntEndpointOut == null && epIntEndpointIn == null) {
            throw new IllegalArgumentException("not endpoint is founded!");
        }

        return epIntEndpointIn;
    }


    /**
     * Sends the six identifying strings at indices 0 to 5 and the start request, then closes the
     * connection and enumerates again after 2 s. Without permission it only requests it and
     * returns false.
     */
    private boolean initAccessory(UsbDevice device) {
        if (!manager.hasPermission(device)) {
            requestUsbPermission();
            return false;
        }
        UsbDeviceConnection conn = manager.openDevice(device);

        if (conn == null)
            return false;

        initStringControlTransfer(conn, 0, com.lorrara.common.UsbConstants.MANUFACTURER);
        initStringControlTransfer(conn, 1, com.lorrara.common.UsbConstants.MODEL);
        initStringControlTransfer(conn, 2, com.lorrara.common.UsbConstants.DESCRIPTION);
        initStringControlTransfer(conn, 3, com.lorrara.common.UsbConstants.VERSION);
        initStringControlTransfer(conn, 4, com.lorrara.common.UsbConstants.URI);
        initStringControlTransfer(conn, 5, com.lorrara.common.UsbConstants.SERIAL);

        // start accessory mode
        conn.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 53, 0, 0, new byte[]{}, 0, 10);
        conn.close();

        // Later permission grants now go to connectDevice instead of repeating this setup.
        initAccessoryFinished = true;
        showTMsg("accessory 初始化命令已发送");

        enumerateDeviceAgain();

        return true;
    }

    /**
     * Runs on the worker or the sender thread, so the failure callback runs there too, not on the
     * handler thread.
     */
    private void sendFileFailed() {
        sendFileFail = true;
        fileSending = false;
        // The packets still queued belong to the failed transfer, and the next one counts from 0.
        synchronized (fileBuffer) {
            fileBuffer.clear();
            runnable.packNumSent = 0;
        }
        fileCallback.onFailed(new Error("send file data failed, check the device or reboot."));
    }


    /**
     * Runs enumerateDevice on the handler thread after 2000 ms, by then the device may show up
     * with another vendor id.
     */
    private void enumerateDeviceAgain() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enumerateDevice(manager);
            }
        }, 2000);
    }

    private void initStringControlTransfer(UsbDeviceConnection deviceConnection,
                                           int index, String string) {
        // Vendor request 52 with value 0 and the string index in the index field; the data length
        // passed is the string's char count.
        deviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 52, 0, index, string.getBytes(),
                string.length(), USB_CONFIG_TIMEOUT_IN_MS);
    }


    /**
     * Logs the text and also shows it as a short toast through the stored Context.
     */
    private void showTMsg(String s) {
        Log.i(TAG, s);
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

}
