package com.mt.retail.mtutil;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UsbDiskUtil {
    /**
     * Mount paths of the removable volumes (USB disks) now mounted, in the order StorageManager
     * lists them; empty when there is none.
     */
    public static String[] getUsbDiskPath(Context context) {
        List<String> paths = new ArrayList<>();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && dir != null) {
                paths.add(dir.getPath());
            }
        }
        return paths.toArray(new String[0]);
    }
}
