/*
 * Stand-in for the USB host's data path: replaces Robolectric's UsbDeviceConnection shadow (which
 * cannot read) so that bulk transfers reach the LoadCellSim plugged for the device.
 */
package com.mt.retail.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class SimUsbConnectionShadow extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        LoadCellSim sim = (device == null) ? null : LoadCellSim.forDevice(device.getDeviceName());
        if (sim == null) {
            return -1;  // unplugged
        }
        // An OUT transfer here never blocks or sends fewer bytes: the timeout is ignored and all
        // of length counts as sent at once.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            sim.bulkOut(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        return sim.bulkIn(buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
