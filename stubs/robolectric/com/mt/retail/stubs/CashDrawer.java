/*
 * Stand-in for the scale ROM's cash drawer service: registered with ServiceManager as
 * "CashDrawer", it counts the openings.
 */
package com.mt.retail.stubs;

import android.os.ICashDrawerService;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowServiceManager;

public class CashDrawer extends ICashDrawerService.Stub {
    public final AtomicInteger openings = new AtomicInteger();

    @Override
    public void open() {
        openings.incrementAndGet();
    }

    public static CashDrawer register() {
        CashDrawer cashDrawer = new CashDrawer();
        ShadowServiceManager.addBinderService("CashDrawer", ICashDrawerService.class, cashDrawer);
        ShadowServiceManager.setServiceAvailability("CashDrawer", true);
        return cashDrawer;
    }

    /** The ROM without a cash drawer. */
    public static void unregister() {
        ShadowServiceManager.setServiceAvailability("CashDrawer", false);
    }
}
