/*
 * Holds a table of known USB load cells and answers lookups against it: whether a vendor/product
 * ID pair is a known load cell, which interface type code it maps to, and which description a type
 * code has. Each type code ORs a device-type bit, a physical-interface bit, an app or boot mode
 * bit and a model number in the low bits. The is...Port helpers each compare a type code with one
 * constant, letting callers tell the two models and their app and boot modes apart.
 */
package com.mt.retail.platform.weigh;

import com.mt.retail.platform.interfacemodule.MtInterfaceDescription;

public class MtLoadCellList {
    private static final int MT_USB_VID = 0xEB8;

    private static final int MT_DEVICE_TYPE_LOAD_CELL           = 0x1000;
    /**
     * The qualified name lets this refer to a constant declared below; as a compile-time constant
     * it already holds 0x0100, giving 0x1100.
     */
    private static final int MT_USB_LOADCELL                    = (MT_DEVICE_TYPE_LOAD_CELL | MtLoadCellList.MT_INTERFACE_PHY_TYPE_USB);

    private static final int MT_INTERFACE_PHY_TYPE_USB          = 0x0100;
    private static final int MT_INTERFACE_PHY_TYPE_SERIAL       = 0x0200;
    private static final int MT_INTERFACE_PHY_TYPE_SPI          = 0x0400;

    private static final int MT_LOADCELL_TYPE_APP               = 0x0010;
    private static final int MT_LOADCELL_TYPE_BOOT              = 0x0020;

    /**
     * 0x1100 | 0x0010 | 1 = 0x1111 for 330, and 0x1112 for 220.
     */
    private static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP = (MT_USB_LOADCELL  | MT_LOADCELL_TYPE_APP  | 1);
    private static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP = (MT_USB_LOADCELL  | MT_LOADCELL_TYPE_APP  | 2);

    /**
     * 0x1100 | 0x0020 | 1 = 0x1121 for 330, and 0x1122 for 220.
     */
    private static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT = (MT_USB_LOADCELL | MT_LOADCELL_TYPE_BOOT | 1);
    private static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT = (MT_USB_LOADCELL | MT_LOADCELL_TYPE_BOOT | 2);


    /**
     * Product IDs 0x3001, 0x3007, 0x3017 and 0x3018; app and boot modes of one model have
     * different IDs.
     */
    private static final int MT_LOADCELL_PID_330_APP    = (0x3000 | 0x01);
    private static final int MT_LOADCELL_PID_330_BOOT   = (0x3000 | 0x07);
    private static final int MT_LOADCELL_PID_220_APP    = (0x3000 | 0x17);
    private static final int MT_LOADCELL_PID_220_BOOT   = (0x3000 | 0x18);

    /**
     * All four entries share MT_USB_VID; every lookup returns the first matching entry.
     */
    private static final MtInterfaceDescription mLoadCellInfoTable[] = {
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP,   "loadcell_330_app",    MT_USB_VID, MT_LOADCELL_PID_330_APP,     0),
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP,   "loadcell_220_app",    MT_USB_VID, MT_LOADCELL_PID_220_APP,      0),
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT,  "loadcell_330_boot",   MT_USB_VID, MT_LOADCELL_PID_330_BOOT,    0),
            new MtInterfaceDescription(MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT,  "loadcell_220_boot",   MT_USB_VID, MT_LOADCELL_PID_220_BOOT,    0),
    };

    public static final String MT_UNKNOWN_USB_DEVICE   = "Unknown_usb_dev";

    /**
     * These strings repeat the table's descriptions, so callers can compare against a description
     * without the table.
     */
    public static final String MT_LOADCELL_DESCRIPTION_330_APP  = "loadcell_330_app";
    public static final String MT_LOADCELL_DESCRIPTION_220_APP  = "loadcell_220_app";

    public static final String MT_LOADCELL_DESCRIPTION_330_BOOT = "loadcell_330_boot";
    public static final String MT_LOADCELL_DESCRIPTION_220_BOOT = "loadcell_220_boot";

    public static boolean isMtUsbInterface(int vId, int pId) {
        for(MtInterfaceDescription interfaceDescription: mLoadCellInfoTable) {
            if(interfaceDescription.isThisUsbInterface(vId, pId)) {
                return true;
            }
        }

        return false;
    }

    static String getInterfaceDescription(int type) {
        for(MtInterfaceDescription interfaceDescription: mLoadCellInfoTable) {
            if(interfaceDescription.isInterfaceType(type)) {
                return interfaceDescription.getDescription();
            }
        }

        // Returned for any type code with no table entry.
        return MT_UNKNOWN_USB_DEVICE;
    }

    static int getUsbPortType(int vId, int pId) {
        for(MtInterfaceDescription interfaceDescription: mLoadCellInfoTable) {
            if(interfaceDescription.isThisUsbInterface(vId, pId)) {
                return interfaceDescription.getInterfaceType();
            }
        }

        // 0 means no match; every type code in the table is non-zero, so it never collides with a
        // real one.
        return 0;
    }

    /**
     * Matches only the 220 app code; the boot-mode code has its own test below.
     */
    public static boolean isAMILoadCellPort(int type) {
        if(type == MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP) {
            return true;
        }

        return false;
    }

    public static boolean isAMILoadCellPortBoot(int type) {
        if(type == MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT) {
            return true;
        }

        return false;
    }

    public static boolean isFreshLoadCellPort(int type) {
        if(type == MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP) {
            return true;
        }

        return false;
    }

    public static boolean isFreshLoadCellPortBoot(int type) {
        if(type == MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT) {
            return true;
        }

        return false;
    }
}
