/*
 * Exercises MtWeighService end to end: a client binds through ScaleHost and every call goes
 * through the service down to a simulated load cell whose load, motion and approval the tests set.
 * Each test starts with the load cell plugged in at 1.234 kg, a weigh binder bound, and the first
 * reading already in. Readings arrive by polling, so assertions wait on the weight JSON rather
 * than reading it once. A maintenance binder, bound afresh per call, drives raw command I/O,
 * polling control, log levels and the interface type.
 */
package com.mt.retail.platform.weigh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.mtutil.MtReturnResult;
import com.mt.retail.platform.interfacemodule.IMtInterface;
import com.mt.retail.stubs.CashDrawer;
import com.mt.retail.stubs.LoadCellSim;
import com.mt.retail.stubs.ScaleHost;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs A and B (JOBS.md 1-13): a client binding MtWeighService, down to the load-cell stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MtWeighServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoadCellSim loadCell;
    /**
     * The weigh binder bound in setUp; the tests share it.
     */
    private IMtWeighService weigh;

    /** A client's callback, recording what the service reports. */
    static class Listener extends IMtWeighServiceListener.Stub {
        final List<String> weights = new CopyOnWriteArrayList<>();
        final List<String> baseInfos = new CopyOnWriteArrayList<>();
        final List<String> tares = new CopyOnWriteArrayList<>();
        final List<Integer> zeros = new CopyOnWriteArrayList<>();

        @Override public void onWeightChanged(String json) { weights.add(json); }
        @Override public void onBaseInfoChanged(String json) { baseInfos.add(json); }
        @Override public void onSetTareFinished(String json) { tares.add(json); }
        @Override public void onZeroFinished(int result) { zeros.add(result); }
    }

    @Before
    public void setUp() throws Exception {
        // No cash drawer is registered, so by default openCashDrawer answers -8.
        CashDrawer.unregister();
        loadCell = new LoadCellSim(context, false).plug();
        loadCell.setLoad(1.234);
        weigh = ScaleHost.bind(MtWeighService.CLIENT_TYPE_WEIGH, "1.0.0");
        // Waiting for the first reading means no test starts before polling has delivered 1.234.
        assertTrue(waitForWeight("net", "1.234"));
    }

    @After
    public void tearDown() {
        // Stopping the service is in try so the load cell is unplugged even if the stop throws;
        // the unplug acts on whichever cell the field holds last.
        try {
            ScaleHost.stopService();
        } finally {
            loadCell.unplug();
        }
    }

    /**
     * Polls getWeight for up to 5000 ms. A missing key yields "" from optString, so the wait fails
     * on timeout rather than matching.
     */
    private boolean waitForWeight(String key, String value) throws Exception {
        return ScaleHost.waitFor(() -> value.equals(json(weigh.getWeight()).optString(key)), 5000);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Each call binds a new maintenance binder at version 1.0.0.
     */
    private IMtWeighService maintain() {
        return ScaleHost.bind(MtWeighService.CLIENT_TYPE_MAINTAIN, "1.0.0");
    }

    @Test
    public void bindGivesTheBinderOfTheClientType() {
        // Version 1.0.0 for a weigh client yields MtWeighBinderV1_1. Client type 3, version 1.0.1
        // and a null version all get null.
        assertEquals(MtWeighBinderV1_1.class, weigh.getClass());
        assertEquals(MtWeighMaintainBinder.class, maintain().getClass());
        assertNull(ScaleHost.bind(3, "1.0.0"));
        assertNull(ScaleHost.bind(MtWeighService.CLIENT_TYPE_WEIGH, "1.0.1"));
        assertNull(ScaleHost.bind(MtWeighService.CLIENT_TYPE_MAINTAIN, null));
    }

    @Test
    public void baseInfoIsWhatTheLoadCellReports() throws Exception {
        JSONObject info = json(weigh.getBaseInfo());
        assertEquals("0", info.getString(IMtLoadCell.RET_JSON_KEY_STATUS));
        // Two ranges, 6 kg at 0.002 and 15 kg at 0.005, and a preset tare of at most 6.000.
        assertEquals("6.000/15.000", info.getString(IMtLoadCell.RET_JSON_KEY_MAX_RANGE));
        assertEquals("0.002/0.005", info.getString(IMtLoadCell.RET_JSON_KEY_RESOLUTION));
        assertEquals("2", info.getString(IMtLoadCell.RET_JSON_KEY_RANGE_NUMBER));
        assertEquals("6.000", info.getString(IMtLoadCell.RET_JSON_KEY_MAX_PRESET_TARE));
        assertEquals("12", info.getString(IMtLoadCell.RET_JSON_KEY_GEO_CODE));
        assertEquals("1.3.0.20220301", info.getString(IMtLoadCell.RET_JSON_KEY_LC_VERSION));

        // sealed, the load cell refuses XM0021: the software identification stands for the version
        loadCell.setApproved(true);
        // Once approved, the version field holds the software identification instead.
        assertEquals("30129799E", json(weigh.getBaseInfo()).getString(IMtLoadCell.RET_JSON_KEY_LC_VERSION));
    }

    @Test
    public void weightFollowsTheLoadAndItsStatus() throws Exception {
        loadCell.setLoad(2.5);
        assertTrue(waitForWeight("net", "2.500"));
        JSONObject weight = json(weigh.getWeight());
        assertEquals("0", weight.getString("result"));
        assertEquals("kg", weight.getString("unit"));
        assertEquals("0", weight.getString("zero"));
        // The high-resolution key appears only while command 7 is on.
        assertFalse(weight.has(IMtLoadCell.RET_JSON_KEY_WEIGHT_HIGH_RES));

        loadCell.setMotion(true);
        // Motion gives -1000; 16 kg, above the 15 kg maximum, gives -1002; -1 kg gives -1001; and
        // 0 kg sets the zero flag.
        assertTrue(waitForWeight("result", "-1000"));
        loadCell.setMotion(false);
        loadCell.setLoad(16);
        assertTrue(waitForWeight("result", "-1002"));
        loadCell.setLoad(-1);
        assertTrue(waitForWeight("result", "-1001"));
        loadCell.setLoad(0);
        assertTrue(waitForWeight("zero", "1"));

        // high resolution (maintenance command 7) adds the finer value while it is on
        loadCell.setLoad(7.0123);
        assertEquals(0, maintain().setMaintenanceCommand(7, 1, null));
        assertTrue(waitForWeight(IMtLoadCell.RET_JSON_KEY_WEIGHT_HIGH_RES, "7.0123"));
        // In the 15 kg range the step is 0.005: 7.0123 / 0.005 = 1402.46, which rounds to 1402, so
        // net is 7.010 while the high-resolution field keeps 7.0123.
        assertEquals("7.010", json(weigh.getWeight()).getString("net"));
        maintain().setMaintenanceCommand(7, 0, null);
        assertTrue(ScaleHost.waitFor(() -> !json(weigh.getWeight()).has(IMtLoadCell.RET_JSON_KEY_WEIGHT_HIGH_RES), 5000));
    }

    @Test
    public void callbacksFromRegisterUntilUnregister() throws Exception {
        Listener listener = new Listener();
        weigh.registerCallback(listener);
        // Registering delivers the current weight and base info at once; get(0) is read with no
        // wait.
        assertEquals("1.234", json(listener.weights.get(0)).getString("net"));
        assertEquals("0", json(listener.baseInfos.get(0)).getString("result"));

        loadCell.setLoad(3.0);
        assertTrue(ScaleHost.waitFor(() -> listener.weights.stream().anyMatch(w -> w.contains("\"3.000\"")), 5000));

        weigh.unregisterCallback(listener);
        // The pause lets deliveries already under way finish before the count is taken. The 200 ms
        // after the service shows 4.000 gives any further callback time to appear.
        Thread.sleep(100);
        int count = listener.weights.size();
        loadCell.setLoad(4.0);
        assertTrue(waitForWeight("net", "4.000"));
        Thread.sleep(200);
        assertEquals(count, listener.weights.size());
    }

    @Test
    public void zeroSetsTheZeroOrGivesTheDeviceCode() throws Exception {
        loadCell.setLoad(0.1);
        assertTrue(waitForWeight("net", "0.100"));
        // 0.1 kg lies within the zero range, so zeroing succeeds and net becomes 0.000 with the
        // zero flag set.
        assertEquals(0, weigh.setZero());
        assertTrue(waitForWeight("zero", "1"));
        assertEquals("0.000", json(weigh.getWeight()).getString("net"));

        loadCell.setMotion(true);
        assertEquals(-1000, weigh.setZero());
        loadCell.setMotion(false);
        loadCell.setLoad(5.0);   // beyond the zero range
        // 5 kg is refused with -1002, the same code the weight uses for overload.
        assertEquals(-1002, weigh.setZero());

        Listener listener = new Listener();
        weigh.registerCallback(listener);
        loadCell.setLoad(0.1);
        // The async call returns 0 at once; its outcome, 0 here, comes through onZeroFinished.
        assertEquals(0, weigh.setZeroAsync());
        assertTrue(ScaleHost.waitFor(() -> listener.zeros.contains(0), 5000));
    }

    @Test
    public void tareTakesTheLoadAndClearTareDropsIt() throws Exception {
        // A plain tare takes the current load, 1.234, as the tare, and tareType becomes 1;
        // clearTare brings it back to 0.
        JSONObject tare = json(weigh.setTare());
        assertEquals("0", tare.getString("result"));
        assertEquals("1.234", tare.getString("tare"));
        assertTrue(waitForWeight("net", "0.000"));
        assertEquals("1", json(weigh.getWeight()).getString("tareType"));

        assertEquals(0, weigh.clearTare());
        assertTrue(waitForWeight("net", "1.234"));
        assertEquals("0", json(weigh.getWeight()).getString("tareType"));

        Listener listener = new Listener();
        weigh.registerCallback(listener);
        // The async tare reports its JSON through onSetTareFinished, once.
        assertEquals(0, weigh.setTareAsync());
        assertTrue(ScaleHost.waitFor(() -> listener.tares.size() == 1, 5000));
        assertEquals("1.234", json(listener.tares.get(0)).getString("tare"));

        loadCell.setMotion(true);
        // Under motion the tare is refused with result -1000.
        assertEquals("-1000", json(weigh.setTare()).getString("result"));
    }

    @Test
    public void presetTareIsRoundedToTheTareStepOrRefused() throws Exception {
        // The tare step is 0.002: 1.233 / 0.002 = 616.5, which rounds to 617, so 1.234 is sent to
        // the load cell as "TA 1.234 kg". The preset tare shows as tareType 2.
        JSONObject tare = json(weigh.setPresetTare("1.233"));
        assertEquals("0", tare.getString("result"));
        assertEquals("1.234", tare.getString("tare"));
        assertTrue(loadCell.received.contains("TA 1.234 kg"));
        assertTrue(waitForWeight("tareType", "2"));
        assertEquals("0.000", json(weigh.getWeight()).getString("net"));

        // Non-numeric text, a negative value, a value above the 6.000 maximum, an empty string and
        // null each give -4; the refused value is the assert message, so a failure names it.
        for (String refused : new String[] {"abc", "-0.5", "6.002", "", null}) {
            assertEquals(refused, "-4", json(weigh.setPresetTare(refused)).getString("result"));
        }

        Listener listener = new Listener();
        weigh.registerCallback(listener);
        // 0.500 is already a multiple of 0.002, so it comes back unchanged.
        assertEquals(0, weigh.setPresetTareAsync("0.500"));
        assertTrue(ScaleHost.waitFor(() -> listener.tares.size() == 1, 5000));
        assertEquals("0.500", json(listener.tares.get(0)).getString("tare"));

        // on a device whose language writes a decimal comma the tare still goes out with a dot
        Locale language = Locale.getDefault();
        // Under the German locale a locale-aware formatter would write 2,002; 2.001 rounds up to
        // 2.002, and the check below expects a dot. The locale is restored in finally so later
        // tests see the default.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0", json(weigh.setPresetTare("2.001")).getString("result"));
        } finally {
            Locale.setDefault(language);
        }
        assertTrue(loadCell.received.contains("TA 2.002 kg"));
    }

    @Test
    public void cashDrawerOpensOrIsMissing() throws Exception {
        assertEquals(-8, weigh.openCashDrawer());

        // After registering, a freshly bound client opens the drawer and exactly one opening is
        // counted.
        CashDrawer cashDrawer = CashDrawer.register();
        IMtWeighService client = ScaleHost.bind(MtWeighService.CLIENT_TYPE_WEIGH, "1.0.0");
        assertEquals(0, client.openCashDrawer());
        assertEquals(1, cashDrawer.openings.get());
    }

    @Test
    public void weighBinderRefusesTheMaintenanceCalls() throws Exception {
        // The weigh binder answers -8 to raw write, read and maintenance commands.
        assertEquals(-8, weigh.write("SIX2\r\n"));
        assertEquals(-8, weigh.read(new MtWeighResult(), 100));
        assertEquals(-8, weigh.setMaintenanceCommand(1, 0, null));
    }

    @Test
    public void rawSicsThroughTheMaintenanceBinder() throws Exception {
        IMtWeighService maintain = maintain();
        // Command 1 stops weight polling, so the raw replies read here are not mixed with the
        // service's own polling.
        assertEquals(0, maintain.setMaintenanceCommand(1, 0, null));
        // write returns the bytes sent: "SIX2\r\n" is 6 and "I4\r\n" is 4.
        assertEquals(6, maintain.write("SIX2\r\n"));
        MtWeighResult result = new MtWeighResult();
        int count = maintain.read(result, 1000);
        assertTrue(count > 0);
        assertEquals(count, result.getMsg().length());
        assertTrue(result.getMsg(), result.getMsg().startsWith("SIX2 S"));
        // With no reply pending, a 50 ms read times out with a negative code.
        assertTrue(maintain.read(result, 50) < 0);
        // a weigh client's command meanwhile leaves the maintenance channel its reply
        assertEquals(4, maintain.write("I4\r\n"));
        assertEquals("0", json(weigh.getBaseInfo()).getString("result"));
        assertTrue(maintain.read(result, 1000) > 0);
        assertTrue(result.getMsg(), result.getMsg().startsWith("I4 A"));
        // A null result holder is refused with -4.
        assertEquals(-4, maintain.read(null, 100));

        loadCell.unplug();
        // After the unplug, write, read and command 8 all give -3 once the service has noticed the
        // loss.
        assertTrue(ScaleHost.waitFor(() -> maintain.write("SIX2\r\n") == -3, 5000));
        assertEquals(-3, maintain.read(new MtWeighResult(), 100));
        assertEquals(-3, maintain.setMaintenanceCommand(8, 0, null));
    }

    @Test
    public void maintenanceCommands() throws Exception {
        IMtWeighService maintain = maintain();
        // 1 stops the weight polling, 2 restarts it
        assertEquals(0, maintain.setMaintenanceCommand(1, 0, null));
        // The pause lets a poll already under way finish before the load changes; the 400 ms after
        // it shows no new reading arrives.
        Thread.sleep(150);
        loadCell.setLoad(2.0);
        Thread.sleep(400);
        assertEquals("1.234", json(weigh.getWeight()).getString("net"));
        assertEquals(0, maintain.setMaintenanceCommand(2, 0, null));
        assertTrue(waitForWeight("net", "2.000"));

        // 3 starts the encrypted channel, 4 tells that it is on; the weight goes through it
        assertEquals(0, maintain.setMaintenanceCommand(4, 0, null));
        assertEquals(0, maintain.setMaintenanceCommand(3, 0, null));
        assertEquals(1, maintain.setMaintenanceCommand(4, 0, null));
        loadCell.setLoad(2.5);
        assertTrue(waitForWeight("net", "2.500"));

        // 5 and 6 get and set a log level, saved in MtLog's configuration
        assertEquals(5, maintain.setMaintenanceCommand(5, 0, "MtLoadCellFresh"));
        assertEquals(0, maintain.setMaintenanceCommand(6, 3, "MtLoadCellFresh"));
        assertEquals(3, maintain.setMaintenanceCommand(5, 0, "MtLoadCellFresh"));
        assertEquals("3", MtPreferencesUtil.getConfiguration(context, MtLog.getConfigFileName(), "MtLoadCellFresh", ""));
        assertEquals(-6, maintain.setMaintenanceCommand(6, 9, "MtLoadCellFresh"));
        assertEquals(-6, maintain.setMaintenanceCommand(6, 1, "MtLoadCellFresh"));
        assertEquals(3, maintain.setMaintenanceCommand(5, 0, "MtLoadCellFresh"));
        // Puts the level back to 5, its starting value, so the saved 3 does not carry over.
        MtLog.setOutputLevel("MtLoadCellFresh", 5);

        // 8 the interface type; others are refused
        assertEquals(4369, maintain.setMaintenanceCommand(8, 0, null));
        // Command 9 is unknown and is refused with -4.
        assertEquals(-4, maintain.setMaintenanceCommand(9, 0, null));
    }

    /** An interface that answers each read with its own array: the channel still joins a reply read in pieces. */
    @Test
    public void encryptedChannelJoinsAReplyReadInPieces() {
        // Each read returns a new array instead of filling the buffer, and -7 once the pieces run
        // out. The channel joins the 9-byte and 10-byte pieces into a 19-byte reply and returns
        // that length as the code.
        final Queue<String> pieces = new ArrayDeque<>(Arrays.asList("S S      ", "1.234 kg\r\n"));
        MtEncryptChannel channel = new MtEncryptChannel(new IMtInterface() {
            @Override public boolean open() { return true; }
            @Override public boolean close() { return true; }
            @Override public int write(byte[] data) { return data.length; }
            @Override public int getPortNo() { return 0; }
            @Override public int getInterfaceType() { return 4369; }
            @Override public MtReturnResult read(byte[] buf, int timeoutMs) {
                byte[] own = pieces.isEmpty() ? new byte[0] : pieces.poll().getBytes();
                return new MtReturnResult((own.length == 0) ? -7 : own.length, own);
            }
        });
        byte[] reply = new byte[64];
        int length = channel.read(reply, 100).getRetCode();
        assertEquals("S S      1.234 kg\r\n", new String(reply, 0, length));
    }

    @Test
    public void loadCellsComingAndGoing() throws Exception {
        IMtWeighService maintain = maintain();
        loadCell.unplug();
        // Without a load cell, weight, base info and zero all give -3.
        assertTrue(ScaleHost.waitFor(() -> "-3".equals(json(weigh.getWeight()).getString("result")), 5000));
        assertEquals("-3", json(weigh.getBaseInfo()).getString("result"));
        assertEquals(-3, weigh.setZero());

        // another USB device is ignored
        UsbDevice printer = LoadCellSim.usbDevice("/dev/bus/usb/002/001", 0x04B8, 0x0202);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        ScaleHost.waitFor(() -> false, 200);
        assertEquals(-3, weigh.setZero());

        // a 220 load cell becomes the load cell, and a new 330 replaces it
        LoadCellSim loadCell220 = new LoadCellSim(context, true).plug();
        loadCell220.setLoad(0.5);
        assertTrue(ScaleHost.waitFor(() -> maintain.setMaintenanceCommand(8, 0, null) == 4370, 5000));
        assertTrue(waitForWeight("net", "0.500"));
        // Reassigning the field makes tearDown unplug this cell, since the first one was already
        // unplugged.
        loadCell = new LoadCellSim(context, false).plug();
        loadCell.setLoad(1.5);
        assertTrue(ScaleHost.waitFor(() -> maintain.setMaintenanceCommand(8, 0, null) == 4369, 5000));
        assertTrue(waitForWeight("net", "1.500"));
        // The SIX2 count on the replaced cell must not grow during 300 ms, which shows it is no
        // longer polled.
        int sixCount = (int) loadCell220.received.stream().filter("SIX2"::equals).count();
        Thread.sleep(300);
        assertEquals("the replaced load cell is no longer polled",
                sixCount, loadCell220.received.stream().filter("SIX2"::equals).count());
        // Unplugging the replaced cell leaves the active one, still type 4369, in place.
        loadCell220.unplug();
        ScaleHost.waitFor(() -> false, 100);
        assertEquals(4369, maintain.setMaintenanceCommand(8, 0, null));
    }
}
