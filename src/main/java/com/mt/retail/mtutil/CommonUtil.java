package com.mt.retail.mtutil;

import java.util.regex.Pattern;

public class CommonUtil {
    private static final Pattern PATTERN_DECIMAL = Pattern.compile("^[-+]?(\\d+\\.?\\d*|\\.\\d+)$");

    /**
     * True for a plain decimal number such as "1.5", "-2" or ".5"; false for null, "", "abc",
     * "1e3" or "NaN".
     */
    public static boolean isDouble(String str) {
        return str != null && PATTERN_DECIMAL.matcher(str).matches();
    }

    /**
     * True once at least timeoutMs have passed from last to now.
     */
    public static boolean checkTimeOut(long now, long last, int timeoutMs) {
        return (now - last) >= timeoutMs;
    }
}
