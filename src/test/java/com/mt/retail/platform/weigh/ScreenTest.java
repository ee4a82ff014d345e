/*
 * Shared Robolectric setup for the screen tests. Before each test a simulator is plugged in and
 * the main screen is started, then held until its weigh service is non-null. Every screen built is
 * kept in one list so the teardown can destroy all of them. Helpers open the activity a screen
 * started, close one as the back key would, poll a condition through ScaleHost.waitFor, and read
 * labels, an adapter's log list, the reboot count and the reboot seal preference.
 */
package com.mt.retail.platform.weigh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.stubs.LoadCellSim;
import com.mt.retail.stubs.ScaleHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The scale as the README's start runs it: a 330 load cell plugged in, the main screen open. */
abstract class ScreenTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Not final: a test may unplug it and put in another simulator, and the teardown then unplugs
     * whichever one is current.
     */
    LoadCellSim loadCell;
    ActivityController<MainActivity> main;
    /**
     * Every controller built, main included, in the order it was built. Only the teardown and
     * close walk this list.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startScale() throws Exception {
        loadCell = new LoadCellSim(context, false).plug();
        main = startMain();
    }

    /** Releases the screens, the service and the load cell whatever failed before; then reports the first failure. */
    @After
    public void stopScale() {
        RuntimeException failure = null;
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                // Screens already destroyed through close are skipped, so destroy runs once per
                // screen.
                if (!screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // Only the first failure is kept. The loop goes on so the remaining screens are
                // still destroyed.
                failure = (failure == null) ? e : failure;
            }
        }
        // The finally unplugs the load cell even when stopping the service throws. That exception
        // then propagates in place of any kept screen failure.
        try {
            ScaleHost.stopService();
        } finally {
            loadCell.unplug();
        }
        if (failure != null) {
            throw failure;
        }
    }

    ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(controller);
        // setup runs the main screen through resume, but the service can arrive later. The wait,
        // up to 20000 ms, keeps tests from using a null service.
        assertTrue(waitFor(() -> controller.get().getMtWeighService() != null));
        return controller;
    }

    /** Opens the screen that the main screen started (after its button or by itself). */
    <T extends Activity> T openStarted(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue. The class check fails
        // the test when a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Leaves the screen as the back key does. */
    void close(Activity screen) {
        // Matched by identity. A screen not in the list is left as it is.
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
            }
        }
    }

    static boolean waitFor(ScaleHost.Condition condition) throws Exception {
        // Default timeout of 20000 ms.
        return waitFor(condition, 20000);
    }

    static boolean waitFor(ScaleHost.Condition condition, long timeoutMs) throws Exception {
        return ScaleHost.waitFor(condition, timeoutMs);
    }

    static List<String> log(Activity screen, String adapterField) {
        // Two reflective reads: the screen's adapter field, then that adapter's mList.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, adapterField), "mList");
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int reboots() {
        // Counted by Robolectric's PowerManager shadow, since no real reboot happens.
        return shadowOf(context.getSystemService(PowerManager.class)).getTimesRebooted();
    }

    String rebootSeal() {
        // Read from the LoadcellUpdateFirmware configuration, with "0" when the entry is unset.
        return MtPreferencesUtil.getConfiguration(context, "LoadcellUpdateFirmware", "rebootseal", "0");
    }
}
