/*
 * Keeps one registry of the application's USB devices for the process, keyed by device name. init
 * stores the context and both callbacks, registers for attach and detach broadcasts, then passes
 * each device already connected to addDevice. The info callback decides which vendor and product
 * pairs belong to the application and what port type they get. A device reaches the listener only
 * after its interface opens and it is stored in the map. A detach removes the device, reports it
 * and then closes it. addDevice, deleteDevice and shutdown all lock the singleton, so the map
 * changes one step at a time.
 */
package com.mt.retail.platform.interfacemodule;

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
import android.os.Build;

import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtReturnResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the application's USB devices through UsbManager, opens each as an IMtInterface over its
 * bulk endpoints and reports it to the listener; follows USB attach and detach broadcasts.
 */
public class InterfaceManager {
    /**
     * Fixed timeout for each bulk OUT transfer; reads take their timeout from the caller instead.
     */
    private static final int WRITE_TIMEOUT_MS = 1000;

    private static final InterfaceManager sInstance = new InterfaceManager();

    private Context mContext;
    private UsbManager mUsbManager;
    private IInterfaceInfoCallback mInfoCallback;
    private IInterfaceChangedListener mChangedListener;
    /** Device name -> the interface reported for it. */
    private final Map<String, MtUsbInterface> mInterfaces = new LinkedHashMap<>();

    /**
     * Registered in init and unregistered in shutdown; an intent without an EXTRA_DEVICE is
     * ignored.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                addDevice(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                deleteDevice(device);
            }
        }
    };

    private InterfaceManager() {}

    public static InterfaceManager getInstance() {
        return sInstance;
    }

    public void init(Context context, IInterfaceInfoCallback infoCallback, IInterfaceChangedListener changedListener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mInfoCallback = infoCallback;
        mChangedListener = changedListener;

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API level 33 registerReceiver takes an explicit export flag; older levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mUsbReceiver, filter);
        }

        // Devices plugged in before init sent no attach broadcast to this receiver, so they are
        // offered here; addDevice skips a name already in the map.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            addDevice(device);
        }
    }

    /**
     * Stops following USB broadcasts and closes every interface.
     */
    public static void shutdown(Context context) {
        // Same monitor as the synchronized addDevice and deleteDevice, so a broadcast being
        // handled finishes first. A null mContext means init never ran or shutdown already did, so
        // a second call does nothing. Here the listener gets no onDeleteDevice for the interfaces
        // it closes.
        synchronized (sInstance) {
            if (sInstance.mContext == null) {
                return;
            }
            sInstance.mContext.unregisterReceiver(sInstance.mUsbReceiver);
            for (MtUsbInterface mtInterface : sInstance.mInterfaces.values()) {
                mtInterface.close();
            }
            sInstance.mInterfaces.clear();
            sInstance.mContext = null;
        }
    }

    private synchronized void addDevice(UsbDevice device) {
        // Skips foreign devices and names already stored, such as a device listed by init that
        // then also arrives as an attach broadcast.
        if (!mInfoCallback.isMtUsbInterface(device.getVendorId(), device.getProductId())
                || mInterfaces.containsKey(device.getDeviceName())) {
            return;
        }
        int type = mInfoCallback.getUsbPortType(device.getVendorId(), device.getProductId());
        MtUsbInterface mtInterface = new MtUsbInterface(device, type);
        // A device whose interface fails to open is neither stored nor reported, so its next
        // attach broadcast tries again.
        if (!mtInterface.open()) {
            MtLog.w("Open %s failed", device.getDeviceName());
            return;
        }
        mInterfaces.put(device.getDeviceName(), mtInterface);
        MtLog.i("Add %s: %s", device.getDeviceName(), mInfoCallback.getInterfaceDescription(type));
        mChangedListener.onAddNewDevice(mtInterface);
    }

    private synchronized void deleteDevice(UsbDevice device) {
        // A device that was never stored, whether foreign or failed to open, returns here without
        // a report.
        MtUsbInterface mtInterface = mInterfaces.remove(device.getDeviceName());
        if (mtInterface == null) {
            return;
        }
        MtLog.i("Delete %s", device.getDeviceName());
        // The listener gets the object before close, while its connection is still open.
        mChangedListener.onDeleteDevice(mtInterface);
        mtInterface.close();
    }

    /**
     * A USB device's first interface: bulk OUT to write, bulk IN to read.
     */
    private class MtUsbInterface implements IMtInterface {
        private final UsbDevice mDevice;
        private final int mInterfaceType;
        /**
         * Volatile because read and write take no lock; they see the value that open and close
         * set.
         */
        private volatile UsbDeviceConnection mConnection;
        private UsbInterface mUsbInterface;
        private UsbEndpoint mEndpointIn;
        private UsbEndpoint mEndpointOut;

        MtUsbInterface(UsbDevice device, int interfaceType) {
            mDevice = device;
            mInterfaceType = interfaceType;
        }

        @Override
        public synchronized boolean open() {
            // A second open on a working interface succeeds without reclaiming anything.
            if (mConnection != null) {
                return true;
            }
            if (mDevice.getInterfaceCount() == 0) {
                return false;
            }
            mUsbInterface = mDevice.getInterface(0);
            // Non-bulk endpoints are skipped; if interface 0 has several bulk endpoints in one
            // direction, the last one found is kept.
            for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mEndpointIn = endpoint;
                } else {
                    mEndpointOut = endpoint;
                }
            }
            if (mEndpointIn == null || mEndpointOut == null) {
                return false;
            }
            UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);
            if (connection == null) {
                return false;
            }
            // Passing true lets Android disconnect a kernel driver holding the interface. On
            // failure the connection is closed so no handle stays open.
            if (!connection.claimInterface(mUsbInterface, true)) {
                connection.close();
                return false;
            }
            // Set only after the claim succeeds, so read and write never use a half-opened
            // connection.
            mConnection = connection;
            return true;
        }

        @Override
        public synchronized boolean close() {
            UsbDeviceConnection connection = mConnection;
            // Cleared before release, so a read or write that starts now returns
            // RETURN_CODE_DEVICE_UNINITIALIZE. close reports true even when nothing was open.
            mConnection = null;
            if (connection != null) {
                connection.releaseInterface(mUsbInterface);
                connection.close();
            }
            return true;
        }

        @Override
        public MtReturnResult read(byte[] buf, int timeoutMs) {
            // The local copy stops a concurrent close from nulling the field between the check and
            // the transfer.
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                return new MtReturnResult(IMtReturnCodeConstants.RETURN_CODE_DEVICE_UNINITIALIZE);
            }
            int count = connection.bulkTransfer(mEndpointIn, buf, buf.length, timeoutMs);
            // A timeout or failure (count 0 or below) becomes RETURN_CODE_INTERNAL_COMM_ERROR.
            // Otherwise the count comes back with the caller's own buffer; for example, 8 bytes
            // received gives retCode 8 and buf.
            return new MtReturnResult((count <= 0) ? IMtReturnCodeConstants.RETURN_CODE_INTERNAL_COMM_ERROR : count, buf);
        }

        @Override
        public int write(byte[] data) {
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                return IMtReturnCodeConstants.RETURN_CODE_DEVICE_UNINITIALIZE;
            }
            int count = connection.bulkTransfer(mEndpointOut, data, data.length, WRITE_TIMEOUT_MS);
            // Unlike read, a transfer that returns 0 is passed back as 0, not as an error.
            return (count < 0) ? IMtReturnCodeConstants.RETURN_CODE_INTERNAL_COMM_ERROR : count;
        }

        @Override
        public int getPortNo() {
            // The id UsbManager assigns to the device serves as the port number.
            return mDevice.getDeviceId();
        }

        @Override
        public int getInterfaceType() {
            return mInterfaceType;
        }
    }
}
