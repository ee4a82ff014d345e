/*
 * Stand-in for the hardware: an MT USB load cell (vendor 0x0EB8) that speaks SICS over bulk
 * transfers. It is plugged into Robolectric's UsbManager (SimUsbConnectionShadow routes the
 * transfers here), keeps the state a load cell keeps (load, zero, tare, motion, ranges, approval,
 * geo, filter, config table, calibration steps, zero-track levels, the boot loader) and answers
 * each command a short time later, as a device does; what it does not know it answers ES.
 */
package com.mt.retail.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LoadCellSim {
    public static final int VENDOR_ID = 0x0EB8;
    private static final int REPLY_DELAY_MS = 20;
    private static final Map<String, LoadCellSim> PLUGGED = new ConcurrentHashMap<>();
    private static int sDeviceCount = 0;

    /** One row of the config table (XP0949): capacity, fine range (0 single), unit 1 kg or 7 lb. */
    private static final double[][] CONFIG_TABLE = {
            {15.0, 6.0, 1}, {30.0, 15.0, 7}, {15.0, 0.0, 1}, {30.0, 0.0, 7}, {6.0, 0.0, 1}};

    private final Context mContext;
    private final boolean m220;
    private final ScheduledExecutorService mReplies = Executors.newSingleThreadScheduledExecutor();
    private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> mPending = new ArrayDeque<>();
    private UsbDevice mDevice;
    private boolean mBootMode = false;
    /** Restarting into the other mode: it answers nothing until it enumerates again. */
    private boolean mRestarting = false;
    /** The size of received when the load cell last enumerated. */
    private int mEnumeratedAt = 0;
    private int mBells = 0;

    private double mLoad = 0.0;
    private double mZeroOffset = 0.0;
    private double mTare = 0.0;
    private boolean mPresetTare = false;
    private boolean mMotion = false;
    private boolean mApproved = false;
    private boolean mCalibrationKeyHeld = false;
    private int mConfigIndex = 0;
    private int mGeoCalib = 12;
    private int mGeoUser = 12;
    private int mFilter = 2;
    private int mZeroTrackLevel;
    private String mSerialNumber = "B123456789";
    private String mSwid;
    private String mHardwareId = "33000001";
    private int mCalibStep = -1;
    private boolean mTimeoutNextCalibStep = false;
    private boolean mFailFirmwareWrite = false;

    /** Every line received, in order (a run reads it while the app's threads write). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The calibration captures: "zero", "span", "unload" with the load at that time. */
    public final List<String> captures = new CopyOnWriteArrayList<>();

    public LoadCellSim(Context context, boolean model220) {
        mContext = context;
        m220 = model220;
        mSwid = model220 ? "30609707B" : "30129799E";
        mZeroTrackLevel = model220 ? 2 : 96;
    }

    public static LoadCellSim forDevice(String deviceName) {
        return PLUGGED.get(deviceName);
    }

    /** Plugs the load cell in, in app mode, and broadcasts it as attached. */
    public LoadCellSim plug() {
        enumerate(false);
        return this;
    }

    /** Unplugs the load cell and broadcasts it as detached. */
    public synchronized void unplug() {
        if (mDevice == null) {
            return;
        }
        PLUGGED.remove(mDevice.getDeviceName());
        shadowOf(mContext.getSystemService(UsbManager.class)).removeUsbDevice(mDevice);
        mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
        mDevice = null;
    }

    private synchronized void enumerate(boolean bootMode) {
        unplug();
        mBootMode = bootMode;
        mRestarting = false;
        mEnumeratedAt = received.size();
        mPending.clear();
        int productId = m220 ? (bootMode ? 0x3018 : 0x3017) : (bootMode ? 0x3007 : 0x3001);
        mDevice = usbDevice("/dev/bus/usb/001/" + (++sDeviceCount), VENDOR_ID, productId);
        PLUGGED.put(mDevice.getDeviceName(), this);
        // Adding the device with permission already granted spares the app the user prompt that
        // UsbManager.requestPermission needs before it can open a real device.
        shadowOf(mContext.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(mDevice, true);
        mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
    }

    /** Re-enumerates on the main thread, as the USB host reports a device that restarted. */
    private void reenumerate(final boolean bootMode) {
        mRestarting = true;
        // Unlike a device, which restarts on its own, this re-enumeration is posted to the main
        // looper, so it happens only once a run lets that looper's clock pass REPLY_DELAY_MS (as
        // ScaleHost.waitFor does); until then mRestarting drops every line.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                enumerate(bootMode);
            }
        }, REPLY_DELAY_MS);
    }

    /** The lines received since the load cell last enumerated (plugged in, or restarted into the other mode). */
    public synchronized List<String> receivedSinceEnumeration() {
        return new ArrayList<>(received.subList(mEnumeratedAt, received.size()));
    }

    public synchronized void setLoad(double kg) { mLoad = kg; }
    public synchronized void setMotion(boolean motion) { mMotion = motion; }
    public synchronized void setApproved(boolean approved) { mApproved = approved; }
    public synchronized boolean isApproved() { return mApproved; }
    public synchronized boolean isBootMode() { return mBootMode; }
    public synchronized void holdCalibrationKey(boolean held) { mCalibrationKeyHeld = held; }
    public synchronized void setSwid(String swid) { mSwid = swid; }
    public synchronized void setHardwareId(String hardwareId) { mHardwareId = hardwareId; }
    public synchronized int getZeroTrackLevel() { return mZeroTrackLevel; }
    public synchronized void setZeroTrackLevel(int level) { mZeroTrackLevel = level; }
    public synchronized void timeoutNextCalibStep() { mTimeoutNextCalibStep = true; }
    public synchronized void failFirmwareWrite() { mFailFirmwareWrite = true; }

    // ---- USB bulk transfers (SimUsbConnectionShadow)

    synchronized void bulkOut(byte[] data) {
        for (byte b : data) {
            if (b == 7) {
                if (++mBells == 4 && mBootMode) {
                    mBells = 0;
                    reply("XP3100 A");
                }
            } else if (b == '\n') {
                String line = new String(mLine.toByteArray(), StandardCharsets.US_ASCII).replace("\r", "");
                mLine.reset();
                received.add(line);
                onLine(line);
            } else {
                mLine.write(b);
            }
        }
    }

    synchronized int bulkIn(byte[] buf, int offset, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (mPending.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        int count = 0;
        while (count < length && !mPending.isEmpty()) {
            buf[offset + count++] = mPending.poll();
        }
        return count;
    }

    private void reply(final String... lines) {
        final UsbDevice device = mDevice;
        mReplies.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (LoadCellSim.this) {
                    if (device != mDevice) {
                        return;     // re-enumerated meanwhile
                    }
                    for (String line : lines) {
                        for (byte b : (line + "\r\n").getBytes(StandardCharsets.US_ASCII)) {
                            mPending.add(b);
                        }
                    }
                    LoadCellSim.this.notifyAll();
                }
            }
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    // ---- SICS

    private void onLine(String line) {
        String[] w = line.trim().split("\\s+");
        String cmd = w[0];
        if (mRestarting) {
            return;
        }
        if (mBootMode) {
            onBootLine(line, cmd);
            return;
        }
        boolean set = w.length > 1;
        boolean locked = mApproved && !mCalibrationKeyHeld;
        switch (cmd) {
            case "SIX2": reply(six2()); break;
            case "Z": reply(zero()); break;
            case "T": reply(tare()); break;
            case "TA": reply(presetTare(w)); break;
            case "TAC": mTare = 0; mPresetTare = false; reply("TAC A"); break;
            case "I4": reply("I4 A \"" + mSerialNumber + "\""); break;
            case "I5": reply("I5 A \"" + mSwid + "\""); break;
            case "I26": reply("I26 A " + (mApproved ? 0 : 1)); break;
            case "I38": reply(ranges()); break;
            case "I40": reply("I40 A 0.000 " + fmt(6.0, 3) + " kg"); break;
            case "I41": reply("I41 A " + mGeoCalib); break;
            case "I42": reply("I42 A " + mGeoUser); break;
            case "I45": reply("I45 A 30 " + mFilter); break;
            case "I61": reply("I61 A " + fmt(-21 * step(0), 3) + " " + fmt(overWeight(), 3) + " kg"); break;
            case "XM0000":
            case "XP0000":
                // in approved mode only with the calibration key held, which breaks the seal
                if (mApproved && mCalibrationKeyHeld) {
                    mApproved = false;
                }
                reply(locked ? "ES" : cmd + " A");
                break;
            case "XP0610":
                if (!set) {
                    reply(mApproved ? "ES" : "XP0610 A 0");
                } else if (locked) {
                    reply("ES");
                } else {
                    mApproved = "1".equals(w[1]);
                    reply("XP0610 A");
                }
                break;
            case "XM0021":
                reply(mApproved ? new String[] {"ES"} : new String[] {
                        "XM0021 B 0 \"App\" \"1.3.0.20220301\"", "XM0021 A 1 \"Boot\" \"1.0.0.20190101\""});
                break;
            case "XP0949": reply(set ? new String[] {mApproved ? "ES" : "XP0949 A"} : configTable()); break;
            case "XP0950":
                if (set && !mApproved) {
                    mConfigIndex = Integer.parseInt(w[1]);
                }
                reply(mApproved ? "ES" : set ? "XP0950 A" : "XP0950 A " + mConfigIndex + " 2");
                break;
            case "XP0345": reply("XP0345 B 1 \"" + mSerialNumber + "\"", "XP0345 A 2 \"" + mSerialNumber + "\""); break;
            case "XP0377": mGeoCalib = set ? Integer.parseInt(w[1]) : mGeoCalib; reply(locked ? "ES" : "XP0377 A"); break;
            case "XP0390": mGeoUser = set ? Integer.parseInt(w[1]) : mGeoUser; reply(locked ? "ES" : "XP0390 A"); break;
            case "M02": mFilter = set ? Integer.parseInt(w[1]) : mFilter; reply(locked ? "ES" : "M02 A"); break;
            case "M03": reply(set ? "M03 A" : "M03 A 1"); break;
            case "XP0330": case "XP0335": case "XP0339": case "XP0620": case "XP0901": case "XP0902": case "XM1028":
                reply(locked ? "ES" : cmd + " A");
                break;
            case "XM1008": reply("XM1008 A"); break;
            case "XM0024":
                // restart: the load cell answers again with its serial number
                reply("I4 A \"" + mSerialNumber + "\"");
                break;
            case "XP0624": reply(locked ? new String[] {"ES"} : calibrate(w)); break;
            case "UCTEST2":
            case "UCAZT":
                if (cmd.equals(m220 ? "UCAZT" : "UCTEST2")) {
                    if (set && !mApproved) {
                        mZeroTrackLevel = Integer.parseInt(w[1]);
                    }
                    reply(set ? (mApproved ? "ES" : cmd + " A") : cmd + " A " + mZeroTrackLevel);
                } else {
                    reply("ES");
                }
                break;
            case "UCDFU":
                if (mCalibrationKeyHeld) {
                    reenumerate(true);
                } else {
                    reply("ES");
                }
                break;
            default: reply("ES"); break;
        }
    }

    /** The boot loader: bell, hardware id, erase, write line by line, reboot. */
    private void onBootLine(String line, String cmd) {
        if (line.startsWith("XP3109")) {
            reply("XP3109 A " + mHardwareId);
        } else if (line.startsWith("XP3102")) {
            mApproved = false;      // a new firmware comes unsealed
            reply("XP3102 B", "XP3102 A");
        } else if (line.startsWith("XP3103")) {
            reply("XP3103 C");
        } else if (line.startsWith("XP0400")) {
            reenumerate(false);
        } else if (line.startsWith("S") || line.startsWith("$$")) {
            if (mFailFirmwareWrite) {
                reply("XP3103 E 1");
            } else {
                reply(line.matches("S[789].*") ? "XP3103 A" : "XP3103 C");
            }
        } else {
            reply("ES");
        }
    }

    private double[] config() {
        return CONFIG_TABLE[mConfigIndex];
    }

    /** The capacities of the ranges, fine first. */
    private double[] capacities() {
        return (config()[1] > 0) ? new double[] {config()[1], config()[0]} : new double[] {config()[0]};
    }

    private double step(int range) {
        return capacities()[range] / 3000;
    }

    private double overWeight() {
        double[] caps = capacities();
        return caps[caps.length - 1] + 9 * step(caps.length - 1);
    }

    private String unit() {
        return (config()[2] == 7) ? "lb" : "kg";
    }

    private static String fmt(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    private double round(double value, double gross) {
        double step = step((capacities().length > 1 && gross > capacities()[0]) ? 1 : 0);
        return Math.round(value / step) * step;
    }

    private String six2() {
        double gross = mLoad - mZeroOffset;
        if (gross > overWeight()) {
            return "SIX2 +";
        }
        if (gross < -21 * step(0)) {
            return "SIX2 -";
        }
        double net = gross - mTare;
        char zero = (Math.abs(gross) < step(0) / 4) ? 'Z' : ' ';
        char tareType = (mTare != 0) ? (mPresetTare ? 'P' : 'T') : ' ';
        return String.format(Locale.US, "SIX2 %c   %c             %c %s %s %s %s %s %s", mMotion ? 'D' : 'S', zero, tareType,
                fmt(round(gross, gross), 3), fmt(round(net, gross), 3), fmt(mTare, 3), fmt(gross, 4), fmt(net, 4), unit());
    }

    private String zero() {
        double gross = mLoad - mZeroOffset;
        if (mMotion) {
            return "Z I";
        }
        if (Math.abs(gross) > capacities()[capacities().length - 1] * 0.02) {
            return gross > 0 ? "Z +" : "Z -";
        }
        mZeroOffset = mLoad;
        return "Z A";
    }

    private String tare() {
        if (mMotion) {
            return "T I";
        }
        double gross = mLoad - mZeroOffset;
        mTare = Math.max(0, round(gross, gross));
        mPresetTare = false;
        return "T S " + fmt(mTare, 3) + " " + unit();
    }

    private String presetTare(String[] w) {
        double value = (w.length > 1) ? Double.parseDouble(w[1]) : -1;
        if (value < 0 || value > 6.0) {
            return "TA L";
        }
        mTare = value;
        mPresetTare = value != 0;
        return "TA A " + fmt(value, 3) + " " + unit();
    }

    private String[] ranges() {
        double[] caps = capacities();
        String[] lines = new String[caps.length];
        for (int i = 0; i < caps.length; i++) {
            lines[i] = String.format(Locale.US, "I38 %c %d %s %s %s %s 3 %s", (i == caps.length - 1) ? 'A' : 'B', i + 1,
                    fmt(20 * step(0), 3), fmt(caps[i], 3), fmt(step(i), 3), fmt(step(i), 3), unit());
        }
        return lines;
    }

    private String[] configTable() {
        String[] lines = new String[10];
        for (int i = 0; i < 10; i++) {
            double[] row = (i < CONFIG_TABLE.length) ? CONFIG_TABLE[i] : new double[] {0, 0, 0};
            lines[i] = String.format(Locale.US, "XP0949 %c %d %.1f %.1f 0.0 0.0 0.0 %d %d 0 %d -2 18", (i == 9) ? 'A' : 'B', i,
                    row[0], row[1], (int) row[2], (row[0] > 0) ? 3000 : 0, (row[0] > 0) ? 3 : 0);
        }
        return lines;
    }

    /** XP0624 2 load starts; each XP0624 C captures zero, span, unload in turn. */
    private String[] calibrate(String[] w) {
        if (w.length > 2) {
            mCalibStep = 0;
            return new String[] {"XP0624 C 0 R - \"0\" \" 0.00 g\""};
        }
        if (mCalibStep < 0) {
            return new String[] {"ES"};
        }
        if (mTimeoutNextCalibStep) {
            mTimeoutNextCalibStep = false;
            mCalibStep = -1;
            return new String[] {"XP0624 E 0"};
        }
        captures.add(new String[] {"zero", "span", "unload"}[mCalibStep] + " " + fmt(mLoad, 3));
        mCalibStep++;
        if (mCalibStep == 3) {
            mCalibStep = -1;
            mZeroOffset = mLoad;
            return new String[] {"XP0624 A"};
        }
        return new String[] {"XP0624 C " + mCalibStep + " R " + (mCalibStep == 1 ? "-" : "+") + " \"" + mCalibStep + "\" \" 0.00 g\""};
    }

    /** A USB device with one interface of a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice usbDevice(String name, int vendorId, int productId) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "SICS", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "SICS", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "METTLER TOLEDO", "Load cell", "1.00",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // This serial reader ignores the package name and always returns the same
                        // serial, without the permission check the platform makes before giving a
                        // caller a device's serial number.
                        return "0001";
                    }
                });
    }
}
