package com.mt.retail.platform.weigh;

/**
 * Interface for debugging and testing purposes.
 */
public interface IMtLogWeight {

    /**
     * Set log levet.
     *
     * @param a_strClassName name of classes, seperated by commas
     */
    int setLogLevel(final String a_strClassName, final int a_iLevel);

    /**
     * Returns the log level stored for the given class name.
     */
    int getLogLevel(final String a_strClassName);
}
