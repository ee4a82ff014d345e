/*
 * Tests the main screen, using the activity, context and helpers set up by ScreenTest. The tests
 * cover the maintenance binder the activity holds and the screens its buttons open. They check
 * which handler messages reboot the scale. They also check that a saved "rebootseal" flag makes a
 * freshly started activity open the firmware screen.
 */
package com.mt.retail.platform.weigh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mt.retail.mtutil.MtPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job D (JOBS.md 14): the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTest {

    @Test
    public void bindsTheMaintenanceBinderAndOpensTheServiceScreens() throws Exception {
        MainActivity activity = main.get();
        // The static field points at the live activity.
        assertEquals(activity, MainActivity.sMainActivity);
        assertEquals(MtWeighMaintainBinder.class, activity.getMtWeighService().getClass());
        // The activity holds the maintenance binder, so command 8 answers with the interface type,
        // 4369, instead of being refused.
        assertEquals(4369, activity.getMtWeighService().setMaintenanceCommand(8, 0, null));

        // Each click starts exactly one activity, read back from the shadow's queue of started
        // intents.
        activity.findViewById(R.id.buttonScaleCalib).performClick();
        assertEquals(ScaleCalibActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertEquals(UpdateFirmwareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void handlerRebootsTheScaleOn100And101() throws Exception {
        // Messages 100 and 101 each cause one reboot and 99 causes none; waitFor with a constant
        // false is a fixed 200 ms pause that gives a stray reboot time to show.
        main.get().handler.sendEmptyMessage(100);
        waitFor(() -> reboots() == 1, 1000);
        assertEquals(1, reboots());
        main.get().handler.sendEmptyMessage(101);
        waitFor(() -> reboots() == 2, 1000);
        assertEquals(2, reboots());
        main.get().handler.sendEmptyMessage(99);
        waitFor(() -> false, 200);
        assertEquals(2, reboots());
    }

    @Test
    public void startAfterFirmwareUpdateOpensTheFirmwareScreenToSeal() throws Exception {
        // Saved before the new activity is started, because the activity reads it at start;
        // afterwards rebootSeal() holds LOADCELL_DO_SEAL_APP.
        MtPreferencesUtil.saveConfiguration(context, "LoadcellUpdateFirmware", "rebootseal", "1");
        MainActivity restarted = startMain().get();
        assertEquals(UpdateFirmwareActivity.LOADCELL_DO_SEAL_APP, rebootSeal());
        Intent started = shadowOf(restarted).getNextStartedActivity();
        assertEquals(UpdateFirmwareActivity.class.getName(), started.getComponent().getClassName());

        // any other value opens nothing
        MtPreferencesUtil.saveConfiguration(context, "LoadcellUpdateFirmware", "rebootseal", "0");
        // With "0" saved, the restarted activity leaves the queue of started activities empty.
        assertEquals(null, shadowOf(startMain().get()).getNextStartedActivity());
    }
}
