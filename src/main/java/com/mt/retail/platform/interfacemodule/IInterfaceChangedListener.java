package com.mt.retail.platform.interfacemodule;

/**
 * Reports interfaces coming and going; a delete hands over the object that was added.
 */
public interface IInterfaceChangedListener {
    void onAddNewDevice(IMtInterface mtInterface);

    void onDeleteDevice(IMtInterface mtInterface);
}
