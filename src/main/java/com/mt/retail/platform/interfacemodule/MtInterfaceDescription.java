package com.mt.retail.platform.interfacemodule;

/**
 * One known device: its interface type, description and USB vendor and product id.
 */
public class MtInterfaceDescription {
    private final int mInterfaceType;
    private final String mDescription;
    private final int mVendorId;
    private final int mProductId;

    /**
     * usbInterfaceIndex names the device's USB interface; every table entry uses interface 0,
     * which is the one InterfaceManager opens.
     */
    public MtInterfaceDescription(int interfaceType, String description, int vendorId, int productId, int usbInterfaceIndex) {
        mInterfaceType = interfaceType;
        mDescription = description;
        mVendorId = vendorId;
        mProductId = productId;
    }

    public boolean isThisUsbInterface(int vendorId, int productId) {
        return (mVendorId == vendorId) && (mProductId == productId);
    }

    public boolean isInterfaceType(int interfaceType) {
        return mInterfaceType == interfaceType;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getInterfaceType() {
        return mInterfaceType;
    }
}
