/*
 * Stand-in for a UsbDeviceConnection to the USB peer, replacing Robolectric's
 * ShadowUsbDeviceConnection transfers: vendor control requests 52 (accessory string) and 53
 * (start accessory mode) go to the peer, and bulk transfers run over the UsbCable wire
 * (OUT to the accessory, IN from it).
 */
package com.lorrara.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbCableConnection extends ShadowUsbDeviceConnection {
    private static final int VENDOR_OUT = 0x40;
    private static final int ACCESSORY_SEND_STRING = 52;
    private static final int ACCESSORY_START = 53;

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        if (requestType == VENDOR_OUT && request == ACCESSORY_SEND_STRING) {
            UsbCable.identify(index, new String(buffer, 0, length));
            return length;
        }
        if (requestType == VENDOR_OUT && request == ACCESSORY_START) {
            UsbCable.startAccessoryMode();
            return 0;
        }
        return -1;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return UsbCable.hostWrite(buffer, length, timeout);
        }
        return UsbCable.hostRead(buffer, length, timeout);
    }
}
