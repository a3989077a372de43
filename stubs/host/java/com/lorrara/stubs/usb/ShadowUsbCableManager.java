/*
 * Stand-in for Android's USB service as seen through UsbManager, extending Robolectric's
 * ShadowUsbManager (device list, permissions, attached accessory): a permission request is
 * granted and answered with the broadcast Android sends, and openAccessory hands out the
 * accessory end of the UsbCable wire.
 */
package com.lorrara.stubs.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbCableManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        grantPermission(device);
        answer(pi, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
        grantPermission(accessory);
        answer(pi, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        return UsbCable.openAccessory(accessory);
    }

    private static void answer(PendingIntent pi, Intent result) {
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0,
                    result.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
