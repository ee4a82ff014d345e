package com.mt.retail.platform.interfacemodule;

/**
 * Tells the interface layer which USB devices are the application's and of what type.
 */
public interface IInterfaceInfoCallback {
    boolean isMtUsbInterface(int vId, int pId);

    String getInterfaceDescription(int type);

    int getUsbPortType(int vId, int pId);
}
