/*
 * Connects to a USB accessory, reads from it on a background thread, and sends queued text
 * commands back. After getInstance, initUsbData finds the accessory whose manufacturer and serial
 * match UsbConstants, asks for permission through a broadcast if needed, and then openSlave opens
 * the accessory and starts CommThread. The read thread handles each chunk in one of two ways:
 * while a file is being received, chunks are file packets with a one-byte sequence prefix;
 * otherwise they are text messages, passed to the handler for the callback or an MD5 check.
 * Outgoing commands wait in sendBuffer and the read thread writes one after each non-file chunk,
 * so incoming traffic (heartbeats included) paces sending.
 */
package com.lorrara.common;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbDeviceUtil {
    private final static String TAG = "UsbDeviceUtil";
    /**
     * The same action string builds the PendingIntent in check() and the IntentFilter for
     * mUsbReceiver, so the permission result reaches that receiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.lorrara.closetbtcontroler.USB_PERMISSION";

    @SuppressLint("StaticFieldLeak")
    private static UsbDeviceUtil instance = null;
    public static final String FILE_RECEIVED = "file.received";

    /**
     * Set by initUsbData; check and openSlave use it, so initUsbData must run before anything that
     * opens the accessory.
     */
    private static UsbManager manager;
    private ParcelFileDescriptor mFileDescriptor;
    private FileDescriptor fd;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private UsbAccessory mUsbAccessory;
    /**
     * Set only when check() registers mUsbReceiver, so close() unregisters only a receiver that
     * was actually registered.
     */
    private boolean registered;

    private Context context;
    private CommThread thread;
    private FileOutputStream outputStream;

    private File usbFile;
    /**
     * Volatile because the read thread sets and clears it while close() clears it from the
     * caller's thread.
     */
    private volatile boolean isReceivingFile;
    private Callback<String> callback;

    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static UsbDeviceUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbDeviceUtil.class) {
                if (instance == null) {
                    instance = new UsbDeviceUtil(context);
                }
            }
        }

        return instance;
    }

    private UsbDeviceUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns true as soon as a matching accessory is found, even though the stream may open
     * later, after the permission broadcast arrives.
     */
    public boolean initUsbData(){
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return enumerateDevice(manager);
    }

    public void setFile(File file) {
        usbFile = file;
    }

    private static final String CMD_PREFIX = "CMD_PREFIX";
    /**
     * The command is only queued; e.g. sendCommand("MD5_OK") adds "CMD_PREFIXMD5_OK", which is
     * written after the next non-file chunk is read.
     */
    public void sendCommand(String cmd) {
        sendToUsb(CMD_PREFIX + cmd);
    }

    public void setReadCallback(Callback<String> callback) {
        this.callback = callback;
    }

    /**
     * quit() only clears the loop flag, so the read thread ends after its current read returns,
     * not at once.
     */
    public void close() {
        if (thread != null) {
            thread.quit();
        }

        isReceivingFile = false;
        if (registered) {
            context.unregisterReceiver(mUsbReceiver);
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
            if (fd != null) {
                fd = null;
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes any old file and opens a fresh stream, then resets both counters so the first
     * accepted packet must carry sequence byte 0. If the file is null or cannot be opened,
     * isReceivingFile stays false and later packets are treated as text.
     */
    private void prepareForFile() {
        if (usbFile == null) {
            Log.e(TAG, "file is null.");
            return;
        }

        if (usbFile.exists()) {
            boolean deleted = usbFile.delete();
            if (!deleted) {
                Log.e(TAG, "delete file failed.");
            }
        }

        try {
            outputStream = new FileOutputStream(usbFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        isReceivingFile = true;
        packCount = 0;
        dataCount = 0;
        Log.i(TAG, "file prepared, wait file sending.");
    }

    /**
     * Handles the answer to requestPermission from check(); only a granted answer with a non-null
     * accessory opens communication.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(accessory != null){
                            //call method to set up accessory communication
                            mUsbAccessory = accessory;
                            openSlave();
                        }
                    } else {
                        Log.d(TAG, "permission denied for accessory " + accessory);
                    }
                }
            }
        }
    };

    /**
     * Returns false for a null manager, a null or empty list, or no match; only the first matching
     * accessory is used.
     */
    private boolean enumerateDevice(UsbManager usbManager) {
        boolean bRet = false;

        showTMsg( "开始进行枚举设备!");
        if(null == usbManager){
            showTMsg( "创建UsbManager失败，请重新启动应用！");
        }
        else {
            UsbAccessory[] deviceList = manager.getAccessoryList();
            if (null == deviceList){
                showTMsg( "list is null");
                return false;
            }
            else if (0 == deviceList.length) {
                showTMsg( "请连接USB设备至PAD！");
            }
            else{
                showTMsg( "deviceList is not null!");
                for (UsbAccessory device : deviceList) {
                    showTMsg("DeviceInfo: " + device.toString());
                    if (UsbConstants.MANUFACTURER.equals(device.getManufacturer()) &&
                            UsbConstants.SERIAL.equals(device.getSerial())) {
                        showTMsg("发现待匹配设备:" + device.toString());
                        check(device);
                        bRet = true;
                        break;
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Without permission the setup continues later in mUsbReceiver; with permission the accessory
     * is opened at once.
     */
    private void check(UsbAccessory mUsbAccessory) {
        if (!manager.hasPermission(mUsbAccessory)) {
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, filter);
            registered = true;
            manager.requestPermission(mUsbAccessory, mPermissionIntent);
        } else {
            this.mUsbAccessory = mUsbAccessory;
            openSlave();
        }
    }

    /**
     * Expects FILE_SENT followed by the sender's hash. substring(9) drops the nine characters of
     * "FILE_SENT", so "FILE_SENTab12" gives "ab12". The stream is closed before hashing so the
     * hash covers every written byte, and the verdict goes back as a queued command.
     */
    private void fileReceived(String message) {
        if (outputStream == null || usbFile == null) {
            Log.e(TAG, "stream or usbFile is null.");
            return;
        }

        String md5 = message.substring(9);
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String localMd5 = CheckSumCalculator.checkMd5(usbFile);
        Log.i(TAG, "md5: local " + localMd5 + " remote " + md5);
        if (md5.equals(localMd5)) {
            sendCommand(MD5_OK);
        } else {
            sendCommand(MD5_FAILED);
        }
    }

    /**
     * Protocol tokens. FILE_SENDING and HEART_BEAT must match a whole chunk; FILE_SENT only has to
     * begin one.
     */
    private static final String FILE_SENDING = "FILE_SENDING";
    private static final String FILE_SENT = "FILE_SENT";
    private static final String MD5_OK = "MD5_OK";
    private static final String MD5_FAILED = "MD5_FAILED";
    private static final String HEART_BEAT = "HEART_BEAT";

    /**
     * Runs on the handler's thread, so MD5 checking and callbacks happen off the read thread; the
     * file is opened on the read thread, which sees FILE_SENDING before the packets behind it.
     */
    private Handler handler = new WeakHandler<>(this, new WeakHandler.Runner<UsbDeviceUtil>() {
        // Every other text message goes to callback, so setReadCallback must be called before data
        // arrives.
        @Override
        public void processMessage(UsbDeviceUtil target, Message msg) {
            if (!(msg.obj instanceof String)) {
                return;
            }

            String message = (String) msg.obj;
            if (FILE_SENDING.equals(message)) {
                prepareForFile();
            } else {
                if (message.startsWith(FILE_SENT)) {
                    fileReceived(message);
                } else  {
                    callback.onSuccess(message);
                }
            }
        }
    });

    /**
     * Input and output streams share one descriptor; the read thread starts only if openAccessory
     * returned one.
     */
    private void openSlave(){
        showTMsg("openAccessory: " + mUsbAccessory);

        mFileDescriptor = manager.openAccessory(mUsbAccessory);
        if (null != mFileDescriptor) {
            fd = mFileDescriptor.getFileDescriptor();
            mInputStream = new FileInputStream(fd);
            mOutputStream = new FileOutputStream(fd);

            thread = new CommThread();
            // start thread to read data
            thread.start();

            showTMsg("初始化成功");
        }
        else{
            showTMsg( "mFileDescriptor is null");
        }
    }

    /**
     * Each read() result is treated as one complete message or file packet, which depends on the
     * peer sending whole messages per transfer.
     */
    private class CommThread extends Thread{
        byte[] buffer = new byte[16384];
        int  bytes;
        boolean ongoing = true;
        public void run() {
            Log.i(TAG, "read thread start.");
            while (ongoing) {
                try {
                    bytes = mInputStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // End of stream: the peer is gone, so the thread ends.
                if (bytes < 0) {
                    return;
                }
                if (bytes == 0) {
                    continue;
                }

                // Only the bytes read are copied, so leftovers from a longer earlier read don't
                // enter the message; the String uses the platform default charset.
                byte[] data = new byte[bytes];
                System.arraycopy(buffer, 0, data, 0, bytes);
                String message = new String(data);

                // Checked before the isReceivingFile test, so the end marker is not written to the
                // file and reaches the handler as text.
                if (message.startsWith(FILE_SENT)) {
                    isReceivingFile = false;
                }

                if (isReceivingFile) {
                    filePartGot(data);
                } else {
                    if (FILE_SENDING.equals(message)) {
                        // Opened here on the read thread, so the flag is set before the next
                        // packet is read.
                        prepareForFile();
                    } else if (!HEART_BEAT.equals(message)) {
                        Log.i(TAG, message);
                        Message msg = new Message();
                        msg.obj = message;
                        handler.sendMessage(msg);
                    }

                    // At most one queued command is written per loop pass; the lock keeps
                    // sendToUsb from changing the list mid-write.
                    synchronized (sendBuffer) {
                        if(sendBuffer.size() > 0) {
                            byte[] msg = sendBuffer.get(0).getBytes();
                            try {
                                mOutputStream.write(msg);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            sendBuffer.remove(0);
                        }
                    }
                }
            }
        }

        void quit() {
            ongoing = false;
        }
    }

    private int packCount = 0;
    /**
     * A byte, so the expected sequence wraps: after 127 comes -128, and after 256 packets it is
     * back to 0, matching a one-byte counter from the sender.
     */
    private byte dataCount = 0;
    /**
     * A packet whose first byte isn't the expected sequence value is dropped without advancing the
     * counter, so duplicates or out-of-order packets are skipped. Otherwise the bytes after the
     * first go to the file.
     */
    private void filePartGot(byte[] data) {
        if (data[0] != dataCount) {
            return;
        }
        packCount++;
        // Logs every thousandth accepted packet, e.g. at counts 1000 and 2000.
        if (packCount % 1000 == 0) {
            Log.i(TAG, "file part got: count " + packCount + " data count " + dataCount + " size " + data.length);
        }
        dataCount++;

        byte[] fileData = new byte[data.length - 1];
        System.arraycopy(data, 1, fileData, 0, fileData.length);
        try {
            outputStream.write(fileData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by callers of sendCommand and the read thread, and always guarded by its own lock.
     */
    private final List<String> sendBuffer = new ArrayList<>();
    private void sendToUsb(String data) {
        synchronized (sendBuffer) {
            Log.i(TAG, data + " add to send buffer");
            sendBuffer.add(data);
        }
    }

    private void showTMsg(String msg){
        Log.i(TAG, msg);
    }
}
