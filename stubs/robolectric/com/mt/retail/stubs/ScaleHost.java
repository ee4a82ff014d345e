/*
 * Stand-in for the scale's Android host, doing its part and no more: it creates MtWeighService when
 * a client binds it (HostContextShadow hands each client the binder onBind returns), destroys it,
 * mounts a folder as a removable USB disk and runs the main looper while a run waits.
 */
package com.mt.retail.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.mt.retail.platform.weigh.IMtWeighService;
import com.mt.retail.platform.weigh.MtWeighService;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.StorageVolumeBuilder;

public final class ScaleHost {
    public interface Condition {
        boolean met() throws Exception;
    }

    private static ServiceController<MtWeighService> sService = null;

    private ScaleHost() {}

    /** The running weigh service, created on first use as a bind creates it. */
    public static synchronized MtWeighService service() {
        if (sService == null) {
            sService = Robolectric.buildService(MtWeighService.class).create();
        }
        return sService.get();
    }

    public static synchronized void stopService() {
        ServiceController<MtWeighService> service = sService;
        sService = null;
        if (service != null) {
            service.destroy();
        }
    }

    /** Binds the weigh service as a client of that type and API version; null when refused. */
    public static IMtWeighService bind(int clientType, String apiVersion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MtWeighService.class)
                .putExtra("MtClientType", clientType)
                .putExtra("MtClientApiVersion", apiVersion);
        return IMtWeighService.Stub.asInterface(service().onBind(intent));
    }

    public static void mountUsbDisk(Context context, String id, File dir) {
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(id, dir, "USB disk", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
    }

    /**
     * Runs the main looper, its clock following the real time, until the condition holds; false
     * when it does not within timeoutMs.
     */
    public static boolean waitFor(Condition condition, long timeoutMs) throws Exception {
        long last = System.currentTimeMillis();
        long deadline = last + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.met()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
