package com.mt.retail.platform.interfacemodule;

import com.mt.retail.mtutil.MtReturnResult;

/**
 * A communication port to a device.
 */
public interface IMtInterface {
    boolean open();

    boolean close();

    /**
     * Waits up to timeoutMs for data; the result holds the byte count (or a negative return code)
     * and the bytes.
     */
    MtReturnResult read(byte[] buf, int timeoutMs);

    /**
     * @return the count written, or a negative return code
     */
    int write(byte[] data);

    int getPortNo();

    int getInterfaceType();
}
