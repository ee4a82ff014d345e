package com.mt.retail.mtutil;

/**
 * Result of an interface read: the byte count or a negative return code, and the bytes read.
 */
public class MtReturnResult {
    private final int mRetCode;
    private final byte[] mBytes;

    public MtReturnResult(int retCode) {
        this(retCode, null);
    }

    public MtReturnResult(int retCode, byte[] bytes) {
        mRetCode = retCode;
        mBytes = bytes;
    }

    public int getRetCode() {
        return mRetCode;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
