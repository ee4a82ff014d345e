package com.mt.retail.mtutil;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Log with an output level per tag; the tag is the simple name of the calling class. A line is
 * printed through android.util.Log and into the planted file tree when its level reaches the
 * tag's output level (Log.WARN unless set).
 */
public class MtLog {
    private static final String CONFIG_FILE_NAME = "MtLogConfig";
    private static final int DEFAULT_OUTPUT_LEVEL = Log.WARN;

    private static final Map<String, Integer> sOutputLevels = new ConcurrentHashMap<>();
    private static volatile MtLogFileTree sFileTree = null;

    public static void init(MtLogFileTree fileTree) {
        sFileTree = fileTree;
    }

    public static void v(String format, Object... args) {
        print(Log.VERBOSE, format, args);
    }

    public static void d(String format, Object... args) {
        print(Log.DEBUG, format, args);
    }

    public static void i(String format, Object... args) {
        print(Log.INFO, format, args);
    }

    public static void w(String format, Object... args) {
        print(Log.WARN, format, args);
    }

    public static int getOutputLevel(String tag) {
        Integer level = (tag == null) ? null : sOutputLevels.get(tag);
        return (level == null) ? DEFAULT_OUTPUT_LEVEL : level;
    }

    /**
     * Sets the level of each tag in a comma separated list; false for a level that
     * android.util.Log does not have (VERBOSE 2 to ASSERT 7) or no tag.
     */
    public static boolean setOutputLevel(String tag, int level) {
        if (tag == null || level < Log.VERBOSE || level > Log.ASSERT) {
            return false;
        }
        for (String name : tag.split(",")) {
            sOutputLevels.put(name.trim(), level);
        }
        return true;
    }

    /**
     * The preferences file under which the service saves the levels that are set.
     */
    public static String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    private static void print(int level, String format, Object[] args) {
        String tag = callerTag();
        if (level < getOutputLevel(tag)) {
            return;
        }
        String msg = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        Log.println(level, tag, msg);
        MtLogFileTree fileTree = sFileTree;
        if (fileTree != null) {
            fileTree.log(level, tag, msg);
        }
    }

    private static String callerTag() {
        // [0] callerTag, [1] print, [2] v/d/i/w, [3] the caller
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String name = (stack.length > 3) ? stack[3].getClassName() : MtLog.class.getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        return (inner > 0) ? name.substring(0, inner) : name;
    }
}
