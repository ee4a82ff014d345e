/*
 * Tests the interface layer that sits below the weigh service. The first test checks which USB
 * devices InterfaceManager reports to the application's callback as added or deleted, and that
 * nothing more is reported after shutdown. The second test checks that UsbDiskUtil lists only the
 * removable volumes that are mounted. USB attach and detach are driven through Robolectric's
 * UsbManager shadow and broadcasts, and storage volumes through the StorageManager shadow.
 */
package com.mt.retail.platform.interfacemodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.mt.retail.mtutil.UsbDiskUtil;
import com.mt.retail.stubs.LoadCellSim;
import com.mt.retail.stubs.ScaleHost;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The device layer and the USB disks, below the weigh service. */
@RunWith(RobolectricTestRunner.class)
public class InterfaceLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Takes the load cells of vendor 0x0EB8 product 0x3001 as type 4369, and records the reports. */
    static class Recorder implements IInterfaceInfoCallback, IInterfaceChangedListener {
        /**
         * Copy-on-write lists let the test thread read sizes while reports are added from
         * whichever thread delivers them.
         */
        final List<IMtInterface> added = new CopyOnWriteArrayList<>();
        final List<IMtInterface> deleted = new CopyOnWriteArrayList<>();

        /**
         * Only vendor 0x0EB8 with product 0x3001 passes, so the product-0x3017 device attached
         * below is never reported.
         */
        @Override public boolean isMtUsbInterface(int vId, int pId) { return vId == 0x0EB8 && pId == 0x3001; }
        @Override public String getInterfaceDescription(int type) { return "loadcell"; }
        @Override public int getUsbPortType(int vId, int pId) { return 4369; }
        @Override public void onAddNewDevice(IMtInterface mtInterface) { added.add(mtInterface); }
        @Override public void onDeleteDevice(IMtInterface mtInterface) { deleted.add(mtInterface); }
    }

    @Test
    public void devicesOfTheApplicationAreReportedAddedAndDeleted() throws Exception {
        // Plugged in before init, so init itself reports it; the count is checked straight after
        // init without waiting.
        LoadCellSim present = new LoadCellSim(context, false).plug();
        Recorder recorder = new Recorder();
        InterfaceManager.getInstance().init(context, recorder, recorder);
        assertEquals(1, recorder.added.size());
        assertEquals(4369, recorder.added.get(0).getInterfaceType());

        // Same vendor but product 0x3017, so isMtUsbInterface refuses it and the count stays at 1
        // until the second load cell comes in.
        UsbDevice other = LoadCellSim.usbDevice("/dev/bus/usb/002/001", 0x0EB8, 0x3017);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(other, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        LoadCellSim attached = new LoadCellSim(context, false).plug();
        ScaleHost.waitFor(() -> recorder.added.size() == 2, 2000);
        assertEquals(2, recorder.added.size());

        attached.unplug();
        ScaleHost.waitFor(() -> recorder.deleted.size() == 1, 2000);
        // The deletion report carries the same object that was reported as added, not a new one.
        assertSame(recorder.added.get(1), recorder.deleted.get(0));

        // after shutdown the interfaces are closed and USB broadcasts no longer followed
        InterfaceManager.shutdown(context);
        // The interface created at init now refuses to write and returns -5.
        assertEquals(-5, recorder.added.get(0).write("SIX2\r\n".getBytes()));
        // A plug and an unplug after shutdown; waitFor with a condition that never holds is a
        // plain 200 ms pause, after which both counts are unchanged.
        new LoadCellSim(context, false).plug();
        present.unplug();
        ScaleHost.waitFor(() -> false, 200);
        assertEquals(2, recorder.added.size());
        assertEquals(1, recorder.deleted.size());
    }

    @Test
    public void usbDiskPathsAreTheMountedRemovableVolumes() throws Exception {
        // With no volumes the result is an empty array, not null.
        assertArrayEquals(new String[0], UsbDiskUtil.getUsbDiskPath(context));
        File mounted = folder.newFolder("usb0");
        ScaleHost.mountUsbDisk(context, "usb0", mounted);
        // usb1 is removable but MEDIA_UNMOUNTED, so only the mounted usb0 path is expected back.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "usb1", folder.newFolder("usb1"), "USB disk", Process.myUserHandle(), Environment.MEDIA_UNMOUNTED)
                .setIsRemovable(true).build());
        assertArrayEquals(new String[] {mounted.getPath()}, UsbDiskUtil.getUsbDiskPath(context));
    }
}
