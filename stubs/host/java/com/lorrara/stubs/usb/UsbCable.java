/*
 * Stand-in for the USB cable and the peer at its other end (an Android device that can act as a
 * USB accessory), so that UsbHostUtil (the host) and UsbDeviceUtil (the accessory) talk to each
 * other inside one JVM. Used through ShadowUsbCableManager and ShadowUsbCableConnection.
 *
 * The peer first shows up as the maker's device (vendor 7994). The host's accessory strings
 * (control request 52) and start request (53) switch it into accessory mode: it then comes back
 * as a new device (vendor 0x18D1, product 0x2D00, one interface with a bulk IN and a bulk OUT
 * endpoint) and, on the peer's side, presents the accessory those strings name. The wire is a
 * Unix socket pair: the accessory end is the descriptor openAccessory hands out, the host end
 * serves bulkTransfer. Like a USB bulk transfer, each OUT transfer reaches the accessory as one
 * read: the cable holds a transfer until the accessory has taken the previous one.
 */
package com.lorrara.stubs.usb;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public final class UsbCable {
    static final int PEER_VENDOR_ID = 7994;
    static final int ACCESSORY_VENDOR_ID = 0x18D1;
    static final int ACCESSORY_PRODUCT_ID = 0x2D00;
    /** Longest a transfer waits for the accessory to take the previous one. */
    private static final long HOLD_MS = 1000;

    private static final Map<Integer, String> strings = new HashMap<>();
    private static UsbDevice peer;
    private static UsbAccessory accessory;
    private static volatile SocketChannel hostEnd;
    /** Kept only so the channel stays reachable; the accessory side closes its descriptor. */
    private static SocketChannel accessoryEnd;
    private static FileDescriptor accessoryFd;
    private static volatile FileInputStream accessoryPending;
    private static volatile Selector selector;

    private UsbCable() {
    }

    /** Plugs the peer in, not yet in accessory mode and without permission granted. */
    public static synchronized void plugIn() {
        unplug();
        peer = device("/dev/bus/usb/001/002", PEER_VENDOR_ID, 1, new UsbConfiguration[0]);
        shadowManager().addOrUpdateUsbDevice(peer, false);
    }

    /** Pulls the cable: the devices and the accessory disappear and the wire is cut. */
    public static synchronized void unplug() {
        if (peer != null) {
            shadowManager().removeUsbDevice(peer);
            peer = null;
        }
        shadowManager().setAttachedUsbAccessory(null);
        accessory = null;
        strings.clear();
        closeHostEnd();
        accessoryEnd = null;
        accessoryFd = null;
        accessoryPending = null;
    }

    /** Control request 52: one of the accessory's identity strings. */
    static synchronized void identify(int index, String value) {
        strings.put(index, value);
    }

    /** Control request 53: the peer re-enumerates in accessory mode and presents the accessory. */
    static synchronized void startAccessoryMode() {
        if (peer == null || peer.getVendorId() != PEER_VENDOR_ID) {
            return;
        }
        shadowManager().removeUsbDevice(peer);
        try {
            connectWire();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("USB cable stand-in cannot make its wire", e);
        }
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "accessory", 0xFF, 0xFF, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        peer = device("/dev/bus/usb/001/003", ACCESSORY_VENDOR_ID, ACCESSORY_PRODUCT_ID,
                new UsbConfiguration[]{configuration});
        shadowManager().addOrUpdateUsbDevice(peer, false);
        accessory = new UsbAccessory(string(0), string(1), string(2), string(3), string(4), string(5));
        shadowManager().setAttachedUsbAccessory(accessory);
    }

    /** The peer's side: the descriptor of the accessory end of the wire. */
    static synchronized ParcelFileDescriptor openAccessory(UsbAccessory requested) {
        if (accessory == null || !accessory.equals(requested) || accessoryFd == null) {
            return null;
        }
        return new ParcelFileDescriptor(accessoryFd);
    }

    /** Bulk OUT: returns length, or -1 when the accessory does not take the data in time. */
    static int hostWrite(byte[] buffer, int length, int timeout) {
        SocketChannel channel = hostEnd;
        FileInputStream pending = accessoryPending;
        if (channel == null || pending == null) {
            return -1;
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(timeout, HOLD_MS));
        try {
            while (pending.available() > 0) {
                if (System.nanoTime() > deadline) {
                    return -1;
                }
                LockSupport.parkNanos(100_000);
            }
            ByteBuffer data = ByteBuffer.wrap(buffer, 0, length);
            while (data.hasRemaining()) {
                channel.write(data);
            }
            return length;
        } catch (IOException e) {
            // The accessory closed its end: the host sees the device go away.
            closeHostEnd();
            return -1;
        }
    }

    /** Bulk IN: what the accessory wrote, or -1 when nothing came within timeout. */
    static int hostRead(byte[] buffer, int length, int timeout) {
        SocketChannel channel = hostEnd;
        Selector readable = selector;
        if (channel == null || readable == null) {
            return -1;
        }
        try {
            if (readable.select(Math.max(timeout, 1)) == 0) {
                return -1;
            }
            readable.selectedKeys().clear();
            int read = channel.read(ByteBuffer.wrap(buffer, 0, length));
            return read > 0 ? read : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void connectWire() throws IOException, ReflectiveOperationException {
        Path dir = Files.createTempDirectory("usb-cable");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("wire"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            hostEnd = SocketChannel.open(address);
            accessoryEnd = server.accept();
        } finally {
            Files.deleteIfExists(address.getPath());
            Files.deleteIfExists(dir);
        }
        hostEnd.configureBlocking(false);
        selector = Selector.open();
        hostEnd.register(selector, SelectionKey.OP_READ);
        accessoryFd = descriptorOf(accessoryEnd);
        // Shares the accessory's descriptor only to ask how many bytes it has not read yet.
        accessoryPending = new FileInputStream(accessoryFd);
    }

    /**
     * The channel's own FileDescriptor object (java.nio keeps it private), read through
     * sun.misc.Unsafe; the accessory side closes it through its streams.
     */
    private static FileDescriptor descriptorOf(SocketChannel channel) throws ReflectiveOperationException {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        long offset = (long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                .invoke(unsafe, channel.getClass().getDeclaredField("fd"));
        return (FileDescriptor) unsafeClass.getMethod("getObject", Object.class, long.class)
                .invoke(unsafe, channel, offset);
    }

    private static synchronized void closeHostEnd() {
        try {
            if (selector != null) {
                selector.close();
            }
            if (hostEnd != null) {
                hostEnd.close();
            }
        } catch (IOException ignored) {
            // already gone
        }
        selector = null;
        hostEnd = null;
    }

    private static String string(int index) {
        String value = strings.get(index);
        return value == null ? "" : value;
    }

    private static UsbDevice device(String name, int vendorId, int productId, UsbConfiguration[] configurations) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                configurations, null, false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    private static ShadowUsbManager shadowManager() {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        return Shadow.extract(manager);
    }
}
