/*
 * Drives the firmware update screen with Robolectric against the load cell simulator, with
 * temporary folders mounted as USB disks. Tests open the screen and wait until the load cell type
 * is shown. They switch to the boot loader by holding the calibration key and clicking update,
 * answer the file picker with a file from a chosen folder, and click update again. Checks read the
 * status label and its background colour, the screen adapter's log, the lines the simulator
 * received, the reboot count and the reboot seal preference. That preference links a finished
 * update to sealing the scale after the restart.
 */
package com.mt.retail.platform.weigh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.mt.retail.stubs.ScaleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

/** Job F (JOBS.md 20-24): the firmware screen, from the main screen's button to the load cell and USB disk. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareActivityTest extends ScreenTest {
    /**
     * The first line holds the id that updateRefusesNoFileAndAnotherHardwareId compares with the
     * load cell's hardware id. The lines after it are expected to reach the load cell one by one
     * and unchanged.
     */
    private static final List<String> MOT_LINES = Arrays.asList("$$ 33000001",
            "S00F000068656C6C6F202020202000003C", "S11300007C0802A69001000494210000480000015D",
            "S113001038600000800100048C2100007C0803A6CB", "S9030000FC");

    /**
     * Each test gets fresh folders, removed afterwards, so no disk carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Also called with a restarted main screen that opened the firmware screen by itself. The wait
     * on SLP in the type label holds until the screen has read the load cell.
     */
    private UpdateFirmwareActivity openFirmware(Activity from) throws Exception {
        UpdateFirmwareActivity screen = openStarted(from, UpdateFirmwareActivity.class);
        assertTrue(waitFor(() -> text(screen, R.id.textViewLoadcellType).contains("SLP")));
        return screen;
    }

    private UpdateFirmwareActivity openFirmware() throws Exception {
        main.get().findViewById(R.id.buttonUpdateFirmware).performClick();
        return openFirmware(main.get());
    }

    private static List<String> log(UpdateFirmwareActivity screen) {
        return log(screen, "adapter");
    }

    private static String status(UpdateFirmwareActivity screen) {
        return text(screen, R.id.labelUpdateFirmwareStatus);
    }

    private static int statusColor(UpdateFirmwareActivity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.labelUpdateFirmwareStatus).getBackground()).getColor();
    }

    private void switchToBoot(UpdateFirmwareActivity screen) throws Exception {
        // The key is held in the simulator before the click. The log line for the end of the
        // switch marks the boot loader as ready.
        loadCell.holdCalibrationKey(true);
        screen.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertTrue(waitFor(() -> log(screen).contains(screen.getString(R.string.update_firmware_switch_boot_end))));
    }

    private File usbDisk(String id, String fileName, List<String> lines) throws Exception {
        // The folder is named after the disk id, and ScaleHost mounts it as that USB disk.
        File dir = folder.newFolder(id);
        Files.write(new File(dir, fileName).toPath(), lines);
        ScaleHost.mountUsbDisk(context, id, dir);
        return dir;
    }

    /** Presses select and hands back what the file picker would: the name chosen in the folder. */
    private Intent pick(UpdateFirmwareActivity screen, File dir, String name) {
        // Takes the picker's intent off the queue and delivers the result straight to the screen,
        // so the picker activity itself never runs. The returned intent lets tests check the
        // directory the picker was started in.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The result carries the directory with a trailing slash plus exactly one file name.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ExFilePicker.EXTRA_RESULT,
                new ExFilePickerResult(dir.getPath() + "/", Arrays.asList(name))));
        return picker;
    }

    private void chooseFile(UpdateFirmwareActivity screen, File dir) {
        screen.findViewById(R.id.buttonSelectFwFile).performClick();
        pick(screen, dir, "loadcell.mot");
    }

    @Test
    public void appModeShowsTheTypeThenSwitchesToTheBootLoader() throws Exception {
        UpdateFirmwareActivity screen = openFirmware();
        assertEquals("Load cell: SLP330", text(screen, R.id.textViewLoadcellType));
        assertEquals(screen.getString(R.string.update_firmware_hold_calibkey_click_button_switch_boot), status(screen));
        // Select stays hidden until the load cell is in boot mode.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonSelectFwFile).getVisibility());

        switchToBoot(screen);
        assertTrue(loadCell.isBootMode());
        assertTrue(loadCell.received.contains("UCDFU"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonSelectFwFile).getVisibility());
        assertEquals(screen.getString(R.string.update_firmware), text(screen, R.id.buttonUpdateFirmware));
        assertEquals(screen.getString(R.string.update_firmware_click_button_begin), status(screen));
        // Once the boot loader runs, maintenance command 8 of the weigh service returns this
        // value.
        assertEquals(4385, main.get().getMtWeighService().setMaintenanceCommand(8, 0, null));
        // the boot loader gets no SICS command of the weigh service, nor when the screen gives the line back
        assertFalse(loadCell.receivedSinceEnumeration().contains("SIX2"));
        assertFalse(loadCell.receivedSinceEnumeration().contains("I61"));
        close(screen);
        waitFor(() -> false, 300);
        // Checked again after a 300 ms pause following close, once the screen has released the
        // line.
        assertFalse(loadCell.receivedSinceEnumeration().contains("SIX2"));
    }

    @Test
    public void selectLooksForTheMotFileOnTheFirstThenTheSecondUsbDisk() throws Exception {
        UpdateFirmwareActivity screen = openFirmware();
        switchToBoot(screen);
        screen.findViewById(R.id.buttonSelectFwFile).performClick();
        // With no disk mounted, the click only sets the status text.
        assertEquals(screen.getString(R.string.update_firmware_no_udisk_plugin), status(screen));

        File disk1 = usbDisk("usb0", "readme.txt", Arrays.asList("no firmware here"));
        File disk2 = usbDisk("usb1", "loadcell.mot", MOT_LINES);
        screen.findViewById(R.id.buttonSelectFwFile).performClick();
        // Disk usb0 is offered first. Picking a file that is not the .mot file makes the screen
        // start the picker again, this time on usb1, as the next pick's start directory shows.
        Intent picker = pick(screen, disk1, "readme.txt");
        assertEquals(disk1.getPath(), picker.getStringExtra(ExFilePickerActivity.EXTRA_START_DIRECTORY));
        assertEquals(screen.getString(R.string.update_firmware_not_found_mot_file_in_udisk1_switch_to_udisk2), status(screen));

        picker = pick(screen, disk2, "loadcell.mot");
        assertEquals(disk2.getPath(), picker.getStringExtra(ExFilePickerActivity.EXTRA_START_DIRECTORY));
        // The chosen path is kept on the ScaleCalibServer singleton, where the update reads it.
        assertEquals(new File(disk2, "loadcell.mot").getPath(), ScaleCalibServer.getInstance().mUpdateFwFileName);
        assertTrue(log(screen).get(log(screen).size() - 1).startsWith(screen.getString(R.string.update_firmware_selected_fw_mot_file_name)));
    }

    @Test
    public void updateWritesTheFileThenAsksForTheReboot() throws Exception {
        File disk = usbDisk("usb0", "loadcell.mot", MOT_LINES);
        UpdateFirmwareActivity screen = openFirmware();
        switchToBoot(screen);
        chooseFile(screen, disk);
        screen.findViewById(R.id.buttonUpdateFirmware).performClick();

        assertTrue(waitFor(() -> "Update Firmware Success.".equals(status(screen))));
        assertEquals(Color.GREEN, statusColor(screen));
        assertTrue(log(screen).containsAll(Arrays.asList(
                screen.getString(R.string.update_firmware_erase_start), screen.getString(R.string.update_firmware_erase_end))));
        assertTrue(log(screen).stream().anyMatch(line -> line.contains("Finish %")));
        List<String> received = new ArrayList<>(loadCell.received);
        // The file's lines must arrive directly after XP3103 0, in order and unchanged.
        int from = received.indexOf("XP3103 0");
        assertEquals(MOT_LINES, received.subList(from + 1, from + 1 + MOT_LINES.size()));
        assertTrue(loadCell.received.containsAll(Arrays.asList("XP3109", "XP3102 0", "XP0400")));

        // After success the screen stores the start value of the reboot seal, reboots once and
        // finishes, and the load cell is back in app mode.
        assertTrue(waitFor(() -> reboots() == 1));
        assertEquals(UpdateFirmwareActivity.LOADCELL_DO_SEAL_START, rebootSeal());
        assertTrue(screen.isFinishing());
        assertFalse(loadCell.isBootMode());
        // back in app mode while the screen holds the line: the weigh service leaves it alone
        assertFalse(loadCell.receivedSinceEnumeration().contains("SIX2"));
        assertFalse(loadCell.receivedSinceEnumeration().contains("I61"));
    }

    @Test
    public void updateRefusesNoFileAndAnotherHardwareId() throws Exception {
        // Differs from the id in the file's first line.
        loadCell.setHardwareId("33000002");
        File disk = usbDisk("usb0", "loadcell.mot", MOT_LINES);
        UpdateFirmwareActivity screen = openFirmware();
        switchToBoot(screen);
        // Update without a chosen file is refused at once, with no wait needed.
        screen.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertEquals(screen.getString(R.string.update_firmware_file_error), status(screen));

        chooseFile(screen, disk);
        screen.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertTrue(waitFor(() -> "Update Firmware Check Hwid Failure.".equals(status(screen))));
        assertEquals(Color.RED, statusColor(screen));
        // The check fails before XP3102 0 is sent, and no reboot follows.
        assertFalse(loadCell.received.contains("XP3102 0"));
        assertEquals(0, reboots());
    }

    @Test
    public void aShortHardwareIdReplyLeavesTheNextUpdateWorking() throws Exception {
        // Shorter than the id in the file. The update gets as far as XP3109, and the screen is
        // closed after a 300 ms pause.
        loadCell.setHardwareId("3300");
        File disk = usbDisk("usb0", "loadcell.mot", MOT_LINES);
        UpdateFirmwareActivity screen = openFirmware();
        switchToBoot(screen);
        chooseFile(screen, disk);
        screen.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertTrue(waitFor(() -> loadCell.received.contains("XP3109")));
        waitFor(() -> false, 300);
        close(screen);

        loadCell.setHardwareId("33000001");
        // A new screen with a matching id and no second switch to boot mode must succeed, which
        // shows the short reply left nothing stuck.
        UpdateFirmwareActivity again = openFirmware();
        chooseFile(again, disk);
        again.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertTrue(waitFor(() -> "Update Firmware Success.".equals(status(again))));
    }

    @Test
    public void updateReportsAWriteError() throws Exception {
        // The simulator fails the write. The status turns red, and XP0400, which a good write
        // sends, never goes out.
        loadCell.failFirmwareWrite();
        File disk = usbDisk("usb0", "loadcell.mot", MOT_LINES);
        UpdateFirmwareActivity screen = openFirmware();
        switchToBoot(screen);
        chooseFile(screen, disk);
        screen.findViewById(R.id.buttonUpdateFirmware).performClick();
        assertTrue(waitFor(() -> "Update Firmware Write Data Failure.".equals(status(screen))));
        assertEquals(Color.RED, statusColor(screen));
        assertFalse(loadCell.received.contains("XP0400"));
    }

    @Test
    public void afterTheUpdateTheScaleIsSealedThenRebooted() throws Exception {
        // With the stored value 1, the restarted main screen opens the firmware screen by itself.
        // The screen seals the load cell, which sets BUSY, then reboots and sets UNKNOWN.
        saveRebootSeal("1");
        MainActivity restarted = startMain().get();
        UpdateFirmwareActivity screen = openFirmware(restarted);
        assertTrue(waitFor(() -> loadCell.isApproved()));
        assertEquals(UpdateFirmwareActivity.LOADCELL_DO_SEAL_BUSY, rebootSeal());
        assertTrue(waitFor(() -> reboots() == 1));
        assertEquals(UpdateFirmwareActivity.LOADCELL_DO_SEAL_UNKNOWN, rebootSeal());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void afterTheUpdateASealedScaleIsOnlyRebooted() throws Exception {
        // Already sealed: the screen sends no XP0610 1 and only reboots.
        loadCell.setApproved(true);
        saveRebootSeal("1");
        MainActivity restarted = startMain().get();
        UpdateFirmwareActivity screen = openFirmware(restarted);
        assertTrue(waitFor(() -> reboots() == 1));
        assertEquals(UpdateFirmwareActivity.LOADCELL_DO_SEAL_UNKNOWN, rebootSeal());
        assertFalse(loadCell.received.contains("XP0610 1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clearLogRestoresTheHintOfTheMode() throws Exception {
        UpdateFirmwareActivity screen = openFirmware();
        // Clearing also restores the status hint for the current mode, app or boot loader.
        screen.findViewById(R.id.buttonLogClear).performClick();
        assertTrue(log(screen).isEmpty());
        assertEquals(screen.getString(R.string.update_firmware_hold_calibkey_click_button_switch_boot), status(screen));

        switchToBoot(screen);
        screen.findViewById(R.id.buttonLogClear).performClick();
        assertTrue(log(screen).isEmpty());
        assertEquals(screen.getString(R.string.update_firmware_click_button_begin), status(screen));
    }

    private void saveRebootSeal(String value) {
        // Writes the same configuration entry that rebootSeal reads.
        com.mt.retail.mtutil.MtPreferencesUtil.saveConfiguration(context, "LoadcellUpdateFirmware", "rebootseal", value);
    }
}
