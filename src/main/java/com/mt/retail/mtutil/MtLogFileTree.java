package com.mt.retail.mtutil;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File log planted by MtLog.init: appends each line to NAME.log in the external storage folder.
 */
public class MtLogFileTree {
    private static final String LEVEL_CHARS = "??VDIWEA";
    private final File mFile;

    public MtLogFileTree(String name) {
        mFile = new File(Environment.getExternalStorageDirectory(), name + ".log");
    }

    synchronized void log(int level, String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(time + " " + LEVEL_CHARS.charAt(level) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // no storage: the line still went to android.util.Log
        }
    }
}
