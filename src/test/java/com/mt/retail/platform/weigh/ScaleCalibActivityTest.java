/*
 * Drives the calibration screen through Robolectric against the simulated load cell. Each test
 * opens the screen from the main screen's button and waits until the BOM label is filled. It then
 * clicks buttons or picks spinner items and checks the labels, the screen's log list, and what the
 * simulator received or captured. The log is read by reflection from the screen's list adapter.
 * Each calibration step is clicked only once the calibration server's semaphore has a thread
 * waiting on it. The tests cover live weight reading, a full calibration with reseal and reboot,
 * step timeout, no answer, the seal dialog, zero-track levels and clearing the log.
 */
package com.mt.retail.platform.weigh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.mt.retail.stubs.LoadCellSim;
import com.mt.retail.stubs.ScaleHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job E (JOBS.md 15-19): the calibration screen, from the main screen's button to the load cell. */
@RunWith(RobolectricTestRunner.class)
public class ScaleCalibActivityTest extends ScreenTest {

    /**
     * Clicking the main screen's button only queues the start intent, and openStarted builds the
     * screen from it. The wait on the BOM label holds until the screen has read the load cell.
     * calibrateBeforeTheCapacitiesAreReadStartsNothing shows that a calibration click before then
     * starts nothing.
     */
    private ScaleCalibActivity openCalib() throws Exception {
        main.get().findViewById(R.id.buttonScaleCalib).performClick();
        ScaleCalibActivity screen = openStarted(main.get(), ScaleCalibActivity.class);
        assertTrue(waitFor(() -> text(screen, R.id.lbl_loadcell_bom).startsWith("BOM:")));
        return screen;
    }

    /**
     * The screen's log lines, as held in the mList of its mLvAdapter field.
     */
    private static List<String> log(ScaleCalibActivity screen) {
        return log(screen, "mLvAdapter");
    }

    /** Waits for the condition; a failure tells what the screen logged. */
    private static void waitOn(ScaleCalibActivity screen, ScaleHost.Condition condition) throws Exception {
        boolean met = waitFor(condition);
        // Passing the log as the assertion message prints every line the screen logged when the
        // 20000 ms wait runs out.
        assertTrue(log(screen).toString(), met);
    }

    private static void click(ScaleCalibActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Clicks the calibration button for the next step once the calibration waits for it: the
     * calibration drops a click that comes before (ScaleCalibServer.scaleCalibProcessWait).
     */
    private static void clickStep(ScaleCalibActivity screen) throws Exception {
        // The calibration blocks on this semaphore between steps. hasQueuedThreads is true only
        // while a thread waits to acquire it, so the click below lands while the wait is on.
        Semaphore step = ReflectionHelpers.getField(ScaleCalibServer.getInstance(), "mScaleCalibEndSemaphore");
        assertTrue(waitFor(step::hasQueuedThreads));
        click(screen, R.id.buttonDoCalib);
    }

    @Test
    public void openingShowsTheScaleAndReadWeightToggles() throws Exception {
        // The load is set before opening, so the screen's first reading, taken without any click,
        // shows 1.5 kg.
        loadCell.setLoad(1.5);
        ScaleCalibActivity screen = openCalib();
        assertTrue(log(screen).containsAll(Arrays.asList(
                screen.getString(R.string.scale_calib_get_info_start), screen.getString(R.string.scale_calib_get_info_success))));
        Spinner capacity = screen.findViewById(R.id.spinnerScaleCapacity);
        assertEquals(3, capacity.getCount());
        assertEquals(Arrays.asList("6/15kg", "15kg", "6kg"),
                Arrays.asList(capacity.getItemAtPosition(0), capacity.getItemAtPosition(1), capacity.getItemAtPosition(2)));
        assertEquals("6/15kg", capacity.getSelectedItem());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinnerScaleFilter)).getSelectedItemPosition());
        assertEquals(12, ((Spinner) screen.findViewById(R.id.spinnerScaleCalibGeo)).getSelectedItemPosition());
        assertEquals("Seal: OFF", text(screen, R.id.lbl_seal_status));
        assertEquals("BOM:30129799E", text(screen, R.id.lbl_loadcell_bom));
        // Reading runs on its own while the toggle is on. The label shows the status letter, the
        // weight at two precisions and the unit as the screen formats them.
        assertTrue(waitFor(() -> "S 1.500 1.5000 kg".equals(text(screen, R.id.lbl_readWeightInfo))));

        // The first click stops reading and resets the label. The 500 ms wait on a condition that
        // never holds is a plain pause, showing that the new 2.0 kg load is not read while
        // stopped.
        click(screen, R.id.buttonReadWeight);
        assertEquals("No Weight", text(screen, R.id.lbl_readWeightInfo));
        loadCell.setLoad(2.0);
        waitFor(() -> false, 500);
        assertEquals("No Weight", text(screen, R.id.lbl_readWeightInfo));
        // A second click turns reading back on, and the 2.0 kg load appears.
        click(screen, R.id.buttonReadWeight);
        assertTrue(waitFor(() -> "S 2.000 2.0000 kg".equals(text(screen, R.id.lbl_readWeightInfo))));

        // leaving the screen gives the line back to the weight polling of the weigh service
        close(screen);
        loadCell.setLoad(3.0);
        // Binds as a weigh client after the screen is closed. A net weight of 3.000 proves the
        // service polls the load cell again.
        IMtWeighService weigh = ScaleHost.bind(MtWeighService.CLIENT_TYPE_WEIGH, "1.0.0");
        assertTrue(waitFor(() -> weigh.getWeight().contains("\"net\":\"3.000\"")));
    }

    @Test
    public void calibrateBeforeTheCapacitiesAreReadStartsNothing() throws Exception {
        // Opened without openCalib so that the click comes before the capacities are read. The
        // spinner is still empty and the button keeps its start caption.
        main.get().findViewById(R.id.buttonScaleCalib).performClick();
        ScaleCalibActivity screen = openStarted(main.get(), ScaleCalibActivity.class);
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerScaleCapacity)).getCount());
        click(screen, R.id.buttonDoCalib);
        assertEquals(screen.getString(R.string.scale_calib_scale_calibration), text(screen, R.id.buttonDoCalib));

        // Once BOM is shown, the same click does start the calibration, and the button asks for an
        // empty scale.
        assertTrue(waitFor(() -> text(screen, R.id.lbl_loadcell_bom).startsWith("BOM:")));
        click(screen, R.id.buttonDoCalib);
        waitOn(screen, () -> screen.getString(R.string.scale_calib_empty_scale).equals(text(screen, R.id.buttonDoCalib)));
    }

    @Test
    public void calibrationStepsThroughThenResealsAndReboots() throws Exception {
        ScaleCalibActivity screen = openCalib();
        // Starts calibration with the default 6/15kg capacity selected.
        click(screen, R.id.buttonDoCalib);
        waitOn(screen, () -> screen.getString(R.string.scale_calib_empty_scale).equals(text(screen, R.id.buttonDoCalib)));
        assertEquals("Calibration capacity: 6/15kg", text(screen, R.id.lbl_do_calib_cap));

        // Each clickStep confirms one step: the empty scale, then the 10 kg load, then the
        // unloaded scale. After each one the button caption changes to the next request.
        clickStep(screen);
        assertTrue(waitFor(() -> screen.getString(R.string.scale_calib_add_weight).equals(text(screen, R.id.buttonDoCalib))));
        assertTrue(text(screen, R.id.lbl_calibProcessInfo).startsWith("Put 10kg"));
        loadCell.setLoad(10);
        clickStep(screen);
        assertTrue(waitFor(() -> screen.getString(R.string.scale_calib_unload_weight).equals(text(screen, R.id.buttonDoCalib))));
        loadCell.setLoad(0);
        clickStep(screen);

        assertTrue(waitFor(() -> log(screen).contains(screen.getString(R.string.scale_calib_success))));
        // The simulator records one capture per step, with the load it had at that moment, in
        // order.
        assertEquals(Arrays.asList("zero 0.000", "span 10.000", "unload 0.000"), loadCell.captures);
        // After success the screen reseals the load cell, asks the device to reboot exactly once,
        // and finishes.
        assertTrue(waitFor(() -> reboots() == 1));
        assertTrue(loadCell.isApproved());
        assertTrue(screen.isFinishing());
        assertTrue(loadCell.received.contains("XP0950 0 2"));
        // the seal went through the encrypted channel that maintenance command 3 started
        assertEquals(1, main.get().getMtWeighService().setMaintenanceCommand(4, 0, null));
    }

    @Test
    public void calibrationStepTimeoutIsReported() throws Exception {
        // Armed before opening, so the first calibration step that follows times out.
        loadCell.timeoutNextCalibStep();
        ScaleCalibActivity screen = openCalib();
        click(screen, R.id.buttonDoCalib);
        waitOn(screen, () -> screen.getString(R.string.scale_calib_empty_scale).equals(text(screen, R.id.buttonDoCalib)));
        clickStep(screen);
        assertTrue(waitFor(() -> log(screen).contains(screen.getString(R.string.scale_calib_timeout))));
        assertEquals(screen.getString(R.string.scale_calib_scale_calibration), text(screen, R.id.buttonDoCalib));
        // No step was captured, and the button is back at its start caption, so calibration can be
        // started again.
        assertTrue(loadCell.captures.isEmpty());
    }

    @Test
    public void calibrationWithoutAnswerIsReported() throws Exception {
        ScaleCalibActivity screen = openCalib();
        // Unplugged after the screen has read the capacities, so the start click reaches a load
        // cell that no longer answers.
        loadCell.unplug();
        click(screen, R.id.buttonDoCalib);
        assertTrue(waitFor(() -> log(screen).contains(screen.getString(R.string.scale_calib_noresponse))));
        assertEquals(screen.getString(R.string.scale_calib_scale_calibration), text(screen, R.id.buttonDoCalib));
    }

    @Test
    public void sealedScaleRefusesCalibrationAndBreaksTheSealOnConfirm() throws Exception {
        // With the simulator sealed, the start click only shows a hint and sends no command
        // starting with XP0624.
        loadCell.setApproved(true);
        ScaleCalibActivity screen = openCalib();
        assertEquals("Seal: ON", text(screen, R.id.lbl_seal_status));

        click(screen, R.id.buttonDoCalib);
        assertEquals(screen.getString(R.string.scale_calib_start_not_run_seal_on), text(screen, R.id.lbl_calibProcessInfo));
        assertFalse(loadCell.received.stream().anyMatch(line -> line.startsWith("XP0624")));

        // Break seal asks first in a dialog. Cancel closes it, and after a 300 ms pause the load
        // cell is still sealed.
        click(screen, R.id.buttonBreakSeal);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonDialogCancel).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> false, 300);
        assertTrue(loadCell.isApproved());

        // With the calibration key held in the simulator, confirming breaks the seal and the label
        // turns to OFF.
        loadCell.holdCalibrationKey(true);
        click(screen, R.id.buttonBreakSeal);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogConfirm).performClick();
        waitOn(screen, () -> "Seal: OFF".equals(text(screen, R.id.lbl_seal_status)));
        assertFalse(loadCell.isApproved());
    }

    @Test
    public void zeroTrackLevelChangeIsSentThenResealedWithoutReboot() throws Exception {
        ScaleCalibActivity screen = openCalib();
        // Shown for this simulator's software id, which ends in E;
        // zeroTrackLevelHiddenBeforeRevisionE hides it for one ending in D. It starts at position
        // 2.
        Spinner zeroTrack = screen.findViewById(R.id.spinnerScaleZeroTrack);
        assertEquals(View.VISIBLE, zeroTrack.getVisibility());
        assertEquals(2, zeroTrack.getSelectedItemPosition());

        // as the user's pick does (Robolectric's setSelection(int) would report the pick twice)
        zeroTrack.setSelection(3, false);
        // On this load cell, picking position 3 makes the simulator report level 144. The screen
        // then reseals and hides the spinner, but unlike calibration it neither reboots nor
        // finishes.
        assertTrue(waitFor(() -> loadCell.getZeroTrackLevel() == 144));
        assertTrue(waitFor(() -> loadCell.isApproved() && "Seal: ON".equals(text(screen, R.id.lbl_seal_status))));
        assertEquals(View.INVISIBLE, zeroTrack.getVisibility());
        assertEquals(0, reboots());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void zeroTrackLevelOfThe220IsSentAsItIs() throws Exception {
        loadCell.unplug();
        // Swapped for a simulator built with true, which the test name calls the 220. Waiting
        // until maintenance command 8 returns 4370 holds the test until the service has picked up
        // the new load cell.
        loadCell = new LoadCellSim(context, true).plug();
        assertTrue(waitFor(() -> main.get().getMtWeighService().setMaintenanceCommand(8, 0, null) == 4370));
        ScaleCalibActivity screen = openCalib();
        Spinner zeroTrack = screen.findViewById(R.id.spinnerScaleZeroTrack);
        assertEquals(View.VISIBLE, zeroTrack.getVisibility());
        assertEquals(2, zeroTrack.getSelectedItemPosition());
        // Here position 4 reaches the load cell unchanged as UCAZT 4, whereas in the previous test
        // position 3 became level 144.
        zeroTrack.setSelection(4, false);
        assertTrue(waitFor(() -> loadCell.getZeroTrackLevel() == 4));
        assertTrue(loadCell.received.contains("UCAZT 4"));
    }

    @Test
    public void zeroTrackLevelHiddenBeforeRevisionE() throws Exception {
        // With a software id ending in D, the spinner stays hidden and UCTEST2 is never sent.
        loadCell.setSwid("30129799D");
        ScaleCalibActivity screen = openCalib();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.spinnerScaleZeroTrack).getVisibility());
        assertFalse(loadCell.received.contains("UCTEST2"));
    }

    @Test
    public void clearLogEmptiesTheLog() throws Exception {
        ScaleCalibActivity screen = openCalib();
        assertFalse(log(screen).isEmpty());
        // Clearing empties the adapter's list and also blanks the process info label.
        click(screen, R.id.buttonClearCalibLog);
        assertTrue(log(screen).isEmpty());
        assertEquals("", text(screen, R.id.lbl_calibProcessInfo));
    }
}
