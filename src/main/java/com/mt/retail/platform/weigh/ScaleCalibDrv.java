/*
 * Drives a load cell by sending text commands such as SIX2, Z and T through a weigh service, and
 * parses its text replies into weight, zero, tare and price state kept in public fields. On a
 * worker thread, run() moves service messages through read(), a ring buffer and readRspLines,
 * which hands each CR LF line to the installed SicsInterpreter. The userCmd_* methods write a
 * command under the shared m_RxTxSync lock, then block in scaleCmdRspWait until the interpreter
 * calls scaleCmdRspNotify or the wait times out. connectService must supply the service first, and
 * waits only block once a UserCmdListener is set.
 */
package com.mt.retail.platform.weigh;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * A single instance, reached through getInstance, holds the connection, the parser state and the
 * worker loop; its run() must be running, normally on its own thread, for any reply to be parsed.
 */
public class ScaleCalibDrv implements Runnable {
    private static final String TAG = ScaleCalibDrv.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    public static volatile ScaleCalibDrv sScaleCalibDrv = null;
    /**
     * Set by connectService and cleared by disconnectService; connectService returns early while
     * it is true, so a second service is ignored until a disconnect.
     */
    private boolean mLoadcellConnected = false;
    /**
     * Target of every read and write; it stays null until connectService stores a non-null
     * service, and disconnectService keeps the reference.
     */
    public IMtWeighService mMtWeighService = null;

    /**
     * Only run() reads this: either BOOT value gives 5 ms read timeouts, and any other value,
     * including the default 0, gives 25 ms.
     */
    public int mInterfaceType = 0;
    public String mUpdateFwHwID = "";
    /**
     * The interpreter rewrites these flags and strings, down to mCalibFormWgtData, on each SIX2 or
     * XP0113 reply.
     */
    public boolean mWgtStatusStable = false;
    public boolean mWgtStatusZero = false;
    public boolean mWgtStatusNet = false;
    /**
     * Holds the net weight text as sent, or a marker: "uuuuu" for underload, "^^^^^" for overload,
     * "-----" for any other non-weight status.
     */
    public String mWgtDataNet = "";
    public String mWgtDataTare = "";
    /**
     * Follows the same marker rules as mWgtDataNet; on a normal reading it holds the
     * higher-resolution net word from the reply.
     */
    public String mHResWgtDataNet = "";
    /**
     * Built as status character, net, high-resolution net and unit separated by spaces, for
     * example "S 1.250 1.2500 kg".
     */
    public String mCalibFormWgtData = "";
    /** 0: none;  1: tare;  2: pre-tare. */
    public int mWgtTareType = 0;
    /**
     * Multiplied by the parsed net weight to give mTotalPriceStr; the interpreter only reads it.
     */
    public double mUnitPrice = 0.0;
    public String mUnitPriceStr = "0.00";
    /**
     * Set to "-----" whenever the net weight is a marker, is not numeric, or is below -0.00001;
     * otherwise it holds the price formatted with two decimals.
     */
    public String mTotalPriceStr = "0.00";
    public boolean mAutoZeroTrackOn = true;
    public String mMinRangeStr = "";
    public String mMaxRangeStr = "";
    public String mResolutionStr = "";
    public String mMaxPresetTareStr = "";
    public String mMaxTareStr = "";
    /** ( ex: "kg" "100g" ... ) */
    public String mWgtUnitStr = "";
    /** ( ex: "kg" "100g" ... ) */
    public String mWgtTareUnitStr = "";
    /**
     * Keeps the reply's zero flag even while a tare is active, whereas mWgtStatusZero is then
     * forced false.
     */
    public boolean mWgtStatusGrossZero = false;
    public int mWgtResolutionNum = 2;
    public int mWgtResolutionNum2 = 5;
    public int mWgtDecimalCount = 3;
    public boolean mGetHresWeightDataFlag = false;
    public boolean mGetCornerWeightDataFlag = false; // true: read the corner weight with "XP0113".
    public int mSetPowerupAndSwitchonZeroRange = 0;
    public boolean mSetSicsCmdLogShowFlag = false;
    /**
     * Makes userCmd_readWeight install mUserCmdInterpreter only on its first call, so a later
     * setSicsInterpreter call is not undone by the next weight read.
     */
    private boolean mRegisterSicsInterpreterFlag = false;
    /**
     * Scratch output for GetOneWrdFrmStr. It holds a word of up to 79 characters plus the '\0'
     * that tryParseDouble stops on.
     */
    private char[] wordStr = new char[80];
    /**
     * One-element array used as an out parameter for the length of the word in wordStr.
     */
    private int[] wordStrLen = new int[1];

    /**
     * In hex these are 0x1111, 0x1112, 0x1121 and 0x1122. Each is MT_DEVICE_TYPE_LOAD_CELL |
     * MT_INTERFACE_PHY_TYPE_USB, plus MT_LOADCELL_TYPE_APP or MT_LOADCELL_TYPE_BOOT, plus a low
     * digit of 1 or 2.
     */
    public static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP   = 4369;
    public static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP   = 4370;
    public static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT  = 4385;
    public static final int MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT  = 4386;

    public static final String MT_LOADCELL_DESCRIPTION_330_APP   = "loadcell_330_app";
    public static final String MT_LOADCELL_DESCRIPTION_220_APP   = "loadcell_220_app";
    public static final String MT_LOADCELL_DESCRIPTION_330_BOOT  = "loadcell_330_boot";
    public static final String MT_LOADCELL_DESCRIPTION_220_BOOT  = "loadcell_220_boot";
    public static final String MT_UNKNOWN_USB_DEVICE             = "Unknown_usb_dev";

    private static final int MT_DEVICE_TYPE_LOAD_CELL = 0x1000;

    private static final int MT_INTERFACE_PHY_TYPE_USB = 0x0100;
    private static final int MT_LOADCELL_TYPE_APP = 0x10;
    private static final int MT_LOADCELL_TYPE_BOOT = 0x20;

    // Return code
    public static final int RETURN_CODE_OK = 0;
    /**
     * Error codes are negative, and getErrorStr maps each one to text; the weight-state codes form
     * a separate block starting at -1000.
     */
    public static final int RETURN_CODE_SERVICE_UNCONNECTED = -1;
    public static final int RETURN_CODE_REMOTE_COMM_ERROR = -2;
    public static final int RETURN_CODE_DEVICE_NOT_EXIST = -3;
    public static final int RETURN_CODE_INVALID_INPUT_PARAMETER = -4;
    public static final int RETURN_CODE_DEVICE_UNINITIALIZE = -5;
    public static final int RETURN_CODE_DEVICE_RESPONSE_ERROR = -6;
    public static final int RETURN_CODE_INTERNAL_COMM_ERROR = -7;
    public static final int RETURN_CODE_DEVICE_NOT_SUPPORTED = -8;
    public static final int RETURN_CODE_COMMAND_RESPONSE_UNMATCHED = -9;
    public static final int RETURN_CODE_SEND_MESSAGE_ERROR = -10;
    public static final int RETURN_CODE_LIMIT_OF_ACCESS = -11;
    public static final int RETURN_CODE_DATA_FORMAT_ERROR = -12;
    public static final int RETURN_CODE_UNKNOWN_ERROR = -13;

    public static final int RETURN_CODE_WEIGHT_UNSTABLE = -1000;
    public static final int RETURN_CODE_WEIGHT_UNDERLOAD = -1001;
    public static final int RETURN_CODE_WEIGHT_OVERLOAD = -1002;
    public static final int RETURN_CODE_WEIGHT_INVALID = -1003;

    // User command ID's
    public static final int MAINTAIN_CMD_ID_CHECK_IF_KEY_ACTIVATE  = 0x00000004;
    public static final int MAINTAIN_CMD_ID_SET_MASTER_KEY         = 0x00000003;
    public static final int MAINTAIN_CMD_ID_GET_INTERFACE_TYPE     = 0x00000008;

    /**
     * Event IDs passed to UserCmdListener.onNewData. The numbers are not in declaration order, so
     * compare them by name. The interpreter here raises EVT_GET_WEIGHT, the four EVT_DOWEIGHING
     * zero and tare events, and EVT_CALIB_ENABLE_XP0000.
     */
    public static final int EVT_CALIB_ENABLE_XM0000                 =  2;
    public static final int EVT_CALIB_ENABLE_XP0000                 =  3;
    public static final int EVT_CALIB_APPROVAL_DEACTIVATED          =  4;
    public static final int EVT_CALIB_SET_CALIB_GEO                 =  5;
    public static final int EVT_CALIB_SET_USER_GEO                  =  6;
    public static final int EVT_CALIB_SET_FILTER                    =  7;
    public static final int EVT_CALIB_SET_SCALE_CONFIG              =  8;
    public static final int EVT_CALIB_RESTART_WP                    =  9;
    public static final int EVT_CALIB_ENABLE_STEP_CONTROL           = 10;
    public static final int EVT_CALIB_DISABLE_STEP_CONTROL          = 23;
    public static final int EVT_CALIB_ENABLE_AUTO_ZERO              = 11;
    public static final int EVT_CALIB_DISABLE_AUTO_ZERO             = 12;
    public static final int EVT_CALIB_START_CALIB_SUCCESS           = 13;
    public static final int EVT_CALIB_CAPTURE_ZERO_POINT_START      = 15;
    public static final int EVT_CALIB_CAPTURE_ZERO_POINT_SUCCESS    = 18;
    public static final int EVT_CALIB_CAPTURE_SPAN_POINT_START      = 16;
    public static final int EVT_CALIB_CAPTURE_SPAN_POINT_SUCCESS    = 19;
    public static final int EVT_CALIB_CAPTURE_UNLOAD_POINT_START    = 17;
    public static final int EVT_CALIB_CAPTURE_UNLOAD_POINT_SUCCESS  = 20;
    public static final int EVT_CALIB_FAILED_TIMEOUT                = 21;
    public static final int EVT_CALIB_FAILED_CANCEL                 = 22;
    public static final int EVT_CALIB_CHANGE_TO_USER_MODE           = 30;
    public static final int EVT_CALIB_APPROVAL_ACTIVATED            = 29;
    public static final int EVT_CALIB_APPROVAL_SETTING              = 27;
    public static final int EVT_CALIB_GET_LOADCELL_PAIR_INFO        = 28;
    public static final int EVT_CALIB_GET_LOADCELL_VERSION_INFO_SUCCESS = 32;
    public static final int EVT_CALIB_REBOOT_LOADCELL               = 24;
    public static final int EVT_CALIB_SET_TARE_RANGE                = 25;
    public static final int EVT_CALIB_SET_PRETARE_RANGE             = 26;
    public static final int EVT_CALIB_HRES_FACTOR                   = 31;

    public static final int EVT_GET_SCALE_CONFIG                    = 38;
    public static final int EVT_GET_WEIGHT_RANGE                    = 39;
    public static final int EVT_GET_MAX_PRETARE                     = 40;
    public static final int EVT_GET_RANGE_INFO                      = 41;
    public static final int EVT_GET_CALIB_GEO                       = 42;
    public static final int EVT_GET_USER_GEO                        = 43;
    public static final int EVT_GET_FILTER                          = 44;
    public static final int EVT_GET_SWID                            = 45;
    public static final int EVT_GET_SN                              = 46;
    public static final int EVT_GET_WEIGHT                          = 47;

    public static final int EVT_CALIB_SET_WEIGHT_RANGE              =  64;

    public static final int EVT_CALIB_UPDATE_SCALE_CONFIG_TBL       =  65;
    public static final int EVT_CALIB_CHECK_SCALE_CONFIG_SUCCESS    =  66;
    public static final int EVT_CALIB_CHECK_SCALE_CONFIG_FAILURE    =  67;
    public static final int EVT_CALIB_GET_LOADCELL_VERSION_INFO_FAILURE =  68;

    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_FUNC_ENABLED =  70;

    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_BUSY   =  71;
    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_END    =  72;
    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_FAIL   =  73;
    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_BUSY   =  74;
    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_END    =  75;
    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_FAIL   =  76;
    public static final int EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_HWID_END     =  77;

    public static final int EVT_DOWEIGHING_ZERO                     =  50;
    public static final int EVT_DOWEIGHING_TARE                     =  51;
    public static final int EVT_DOWEIGHING_PRETARE                  =  52;
    public static final int EVT_DOWEIGHING_CLEAR_PRETARE            =  53;
    public static final int EVT_DOWEIGHING_SET_AUTOZEROTRACK        =  54;
    public static final int EVT_DOWEIGHING_GET_AUTOZEROTRACK        =  55;
    public static final int EVT_DOWEIGHING_SET_UCAZT                =  56;
    public static final int EVT_DOWEIGHING_GET_UCAZT                =  57;
    public static final int EVT_DOWEIGHING_UCAZT_FAILURE            =  58;
    public static final int EVT_DOWEIGHING_SET_UCTEST2              =  59;
    public static final int EVT_DOWEIGHING_GET_UCTEST2              =  60;
    public static final int EVT_DOWEIGHING_UCTEST2_FAILURE          =  61;

    // Return JSON KEY's
    public static final String RET_JSON_KEY_STATUS          = "result";

    public static final String RET_JSON_VALUE_STATUS_OK     = "0";

    public static final String RET_JSON_KEY_RESOLUTION      = "resolution";
    public static final String RET_JSON_KEY_UNIT            = "unit";

    public static final String RET_JSON_KEY_MIN_RANGE       = "minRange";
    public static final String RET_JSON_KEY_MAX_RANGE       = "maxRange";
    public static final String RET_JSON_KEY_MIN_PRESET_TARE = "minPresetTare";
    public static final String RET_JSON_KEY_MAX_PRESET_TARE = "maxPresetTare";
    public static final String RET_JSON_KEY_TARE_UNIT       = "tareUnit";
    public static final String RET_JSON_KEY_RANGE_NUMBER    = "rangeNumber";

    public static final String RET_JSON_KEY_WEIGHT_NET      = "net";
    public static final String RET_JSON_KEY_ZERO            = "zero";
    public static final String RET_JSON_KEY_TARE            = "tare";
    public static final String RET_JSON_KEY_TARE_TYPE       = "tareType";

    /**
     * Values stored in mWgtTareType. The interpreter picks PT when the reply's tare flag is 'P',
     * and T for any other nonzero tare.
     */
    public static final int WEIGHT_TARE_NONE = 0;
    public static final int WEIGHT_TARE_T = 1;
    public static final int WEIGHT_TARE_PT = 2;

    public static final String SLP220D_BOM_STR = "30609707";
    public static final String SLP330_BOM_STR  = "30129799";

    public static final int WP_UNIT_g    = 0;
    public static final int WP_UNIT_kg   = 1;
    public static final int WP_UNIT_lb   = 7;

    private static final int MT_INTERFACE_PHY_TYPE_SERIAL = 0x00000200;
    private static final int MT_INTERFACE_PHY_TYPE_SPI = 0x00000400;

    private static final int MT_USB_VID = 0x00000eb8;
    /**
     * Works out to 0x1100, the device-type and USB bits combined.
     */
    private static final int MT_USB_LOADCELL  = (MT_DEVICE_TYPE_LOAD_CELL | MT_INTERFACE_PHY_TYPE_USB);
    private static final int MT_LOADCELL_PID_330_APP  = 0x00003001;
    private static final int MT_LOADCELL_PID_330_BOOT = 0x00003007;
    private static final int MT_LOADCELL_PID_220_APP  = 0x00003017;
    private static final int MT_LOADCELL_PID_220_BOOT = 0x00003018;

    /**
     * Both sizes are 2048 bytes. The read size also caps how much of one service message read()
     * keeps, and it sizes the ring buffer and the line buffer.
     */
    private final static int DEFAULT_READ_BUFFER_SIZE = 1024 * 2;
    private final static int DEFAULT_WRITE_BUFFER_SIZE = 1024 * 2;

    private final Object mReadBufferLock = new Object();
    private final Object mWriteBufferLock = new Object();
    /**
     * read() overwrites this buffer from index 0 on each call, and run() copies it into the ring
     * buffer before calling read() again.
     */
    private byte[] mDrvRdBuf = new byte[DEFAULT_READ_BUFFER_SIZE];
    /**
     * write() copies every chunk after the first into this buffer before sending it.
     */
    private byte[] mDrvWrBuf = new byte[DEFAULT_WRITE_BUFFER_SIZE];

    /**
     * Response Receive Buffer.
     */
    private byte[] mRspCommDataRcvBuf = new byte[DEFAULT_READ_BUFFER_SIZE];
    /**
     * Collects the bytes of one response line up to its '\n'; mRspLineDataBufLen is its fill
     * count.
     */
    private byte[] mRspLineDataBuf = new byte[DEFAULT_READ_BUFFER_SIZE];
    /**
     * Ring buffer indexes: head is the next write slot, tail is the next read slot, and head ==
     * tail means empty, so at most 2047 unread bytes fit.
     */
    private int mRspCommDataRcvBufHead = 0;
    private int mRspCommDataRcvBufTail = 0;
    private int mRspLineDataBufLen = 0;

    /**
     * Receives each complete line from readRspLines, and null drops lines. setSicsInterpreter
     * replaces it, and userCmd_readWeight installs mUserCmdInterpreter here on its first call.
     */
    private SicsInterpreter mCalibCmdInterpreter = null;
    /**
     * Static and reentrant. The userCmd_* methods hold it only while writing, and the interpreter
     * holds it while parsing a line, so those writes do not interleave with a parse.
     */
    private static ReentrantLock m_RxTxSync = new ReentrantLock();

    private static final int NORM_TIMES = 3;

    /**
     * Volatile because stopThread changes and polls it from another thread, while run() checks it
     * on each pass.
     */
    private volatile State mState = State.STOPPED;

    private static final Pattern PATTERN_INT_CHECK     = Pattern.compile("^[-\\+]?[\\d]*$");
    /**
     * Both patterns check characters only: an optional sign, then digits (plus dots for doubles)
     * in any order. So "-" alone and "1.2.3" also match.
     */
    private static final Pattern PATTERN_DOUBLE_CHECK  = Pattern.compile("^[-\\+]?[.\\d]*$");

    /**
     * Private, so that getInstance is the only way to obtain the driver.
     */
    private ScaleCalibDrv() {
    }

    /**
     * Toggles the flag that makes write() and readRspLines log each command and line.
     */
    public void setSicsCmdLogShowFlag() {
        if (!mSetSicsCmdLogShowFlag) {
            mSetSicsCmdLogShowFlag = true;
        } else {
            mSetSicsCmdLogShowFlag = false;
        }
    }

    public boolean getSicsCmdLogShowFlag() {
        return mSetSicsCmdLogShowFlag;
    }

    /**
     * The unlocked test skips synchronization once the instance exists. The second test inside the
     * lock stops two racing first calls from each building an instance.
     */
    public static ScaleCalibDrv getInstance() {
        if (sScaleCalibDrv == null) {
            synchronized (ScaleCalibDrv.class) {
                if (sScaleCalibDrv == null) {
                    sScaleCalibDrv = new ScaleCalibDrv();
                }
            }
        }
        return sScaleCalibDrv;
    }

    /**
     * Null or repeated calls return without change. When isDebuggable is true, it marks the cell
     * connected and fills the range, unit and weight fields with fixed sample values without
     * storing the service; otherwise it stores the service and sets the flag.
     */
    public void connectService(IMtWeighService mtWeighService) {
        if (mtWeighService == null) return;
        if (mLoadcellConnected) return;
        if (isDebuggable()) {
            mLoadcellConnected = true;
            mMinRangeStr = "0.040 kg";
            mMaxRangeStr = "6.0/15.0 kg";
            mResolutionStr = "0.002/0.005 kg";
            mMaxPresetTareStr = "6.0kg";
            mMaxTareStr = "15.0kg";
            mWgtUnitStr = "kg";
            mWgtTareUnitStr = "kg";
            mWgtStatusStable = true;
            mWgtStatusZero = false;
            mWgtStatusNet = false;
            mWgtDataNet = "6.000";
            mWgtDataTare = "0.000";
            mWgtTareType = WEIGHT_TARE_NONE;
            mWgtStatusGrossZero = true;
            mWgtResolutionNum = 2;
            mWgtResolutionNum2 = 5;
            mWgtDecimalCount = 3;
            return;
        }

        this.mMtWeighService = mtWeighService;
        mLoadcellConnected = true;
    }

    /**
     * Only clears the connected flag; the stored service reference stays set.
     */
    public void disconnectService() {
        if (!mLoadcellConnected) return;
        if (isDebuggable()) {
            mLoadcellConnected = false;
            return;
        }

        mLoadcellConnected = false;
    }

    public boolean isLoadcellConnected() {
        return mLoadcellConnected;
    }

    /**
     * Exceptions from lock or unlock are printed, not thrown, so callers carry on. Unlocking from
     * a thread that does not hold the lock throws IllegalMonitorStateException, which ends up
     * printed here.
     */
    private static void rxTxSync_Enter() {
        if (m_RxTxSync != null) {
            try {
                m_RxTxSync.lock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void rxTxSync_Leave() {
        if (m_RxTxSync != null) {
            try {
                m_RxTxSync.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private UserCmdListener mUserCmdListener = null;
    /**
     * When no listener is set, scaleCmdRspNotify does nothing and scaleCmdRspWait returns true at
     * once.
     */
    private UserCmdListener getUserCmdListener() {
        return mUserCmdListener;
    }
    public void setUserCmdListener(UserCmdListener callback) {
        mUserCmdListener = callback;
    }

    /**
     * Starts with no permits; scaleCmdRspNotify adds one per handled reply, and scaleCmdRspWait
     * consumes one.
     */
    private volatile Semaphore mSemaphore = new Semaphore(0);
    /**
     * Releases a permit only after the listener returns, and only when a listener is set, so a
     * waiter wakes after the event has been delivered.
     */
    private void scaleCmdRspNotify(int eventID, String eventMsg) {
        if (getUserCmdListener() != null) {
            getUserCmdListener().onNewData(eventID, eventMsg);
            mSemaphore.release();
        }
    }
    /**
     * Discards permits left by earlier, unawaited replies, then waits up to waitMillisecond for a
     * fresh one. Returns false on timeout, and true when no listener is set or when the wait
     * throws.
     */
    private boolean scaleCmdRspWait(int waitMillisecond) {
        if (getUserCmdListener() != null) {
            try {
                mSemaphore.drainPermits();
                return mSemaphore.tryAcquire(waitMillisecond, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Parses the replies to the user commands and is installed by userCmd_readWeight. It runs on
     * the run() thread under m_RxTxSync, so it updates the instance fields while no userCmd_*
     * write is in progress. Each recognised reply ends in scaleCmdRspNotify, which wakes the
     * waiting command.
     */
    private final SicsInterpreter mUserCmdInterpreter = new SicsInterpreter() {
        @Override
        public boolean onNewData(final String data) {
            boolean ret = false;

            // Held for the whole parse and released in the finally block, even if parsing throws.
            rxTxSync_Enter();
            try {
                if (data != null && !TextUtils.isEmpty(data)) {
                    final char[] weightData = data.toCharArray();

                    // SIX2 replies are read at fixed offsets: index 5 is the status, 9 the zero
                    // flag, 23 the tare flag, and the words start at 24.
                    if (data.startsWith("SIX2 ")) {
                        char[] weightStatus = new char[1];
                        StringBuilder weightText = new StringBuilder(40);
                        // Keeps just this character so it can lead mCalibFormWgtData.
                        weightStatus[0] = weightData[5];
                        int resendWgtStatus = 0;
                        // 'D' and 'S' go on to parse the reading. '-', '+' and any other character
                        // store marker strings, set resendWgtStatus and skip the parse.
                        switch (weightStatus[0]) {
                            case 'D': {
                                ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                                ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                                break;
                            }
                            // Leaves mWgtStatusZero as it was; the zero-flag parse below sets it.
                            case 'S': {
                                ScaleCalibDrv.getInstance().mWgtStatusStable = true;
                                break;
                            }
                            case '-': {
                                ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                                ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                                ScaleCalibDrv.getInstance().mWgtDataNet = "uuuuu";
                                ScaleCalibDrv.getInstance().mHResWgtDataNet = "uuuuu";
                                resendWgtStatus = 1;
                                ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                                break;
                            }
                            case '+': {
                                ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                                ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                                ScaleCalibDrv.getInstance().mWgtDataNet = "^^^^^";
                                ScaleCalibDrv.getInstance().mHResWgtDataNet = "^^^^^";
                                resendWgtStatus = 1;
                                ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                                break;
                            }
                            default: {
                                ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                                ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                                ScaleCalibDrv.getInstance().mWgtStatusNet = false;
                                ScaleCalibDrv.getInstance().mWgtDataNet = "-----";
                                ScaleCalibDrv.getInstance().mHResWgtDataNet = "-----";
                                ScaleCalibDrv.getInstance().mWgtDataTare = "-----";
                                ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_NONE;
                                resendWgtStatus = 1;
                                ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                                break;
                            }
                        }
                        // Carries the zero state into gross zero for the marker cases; for a
                        // reading it is recomputed below.
                        ScaleCalibDrv.getInstance().mWgtStatusGrossZero = ScaleCalibDrv.getInstance().mWgtStatusZero;
                        if (resendWgtStatus == 0) {
                            // Index 9 holds 'Z' when the reply flags zero.
                            int wgtZeroAddrStart = 9;
                            if (weightData[wgtZeroAddrStart] == 'Z') {
                                ScaleCalibDrv.getInstance().mWgtStatusZero = true;
                            } else {
                                ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                            }
                            ScaleCalibDrv.getInstance().mWgtStatusGrossZero = ScaleCalibDrv.getInstance().mWgtStatusZero;

                            boolean tareIsPreset = false;
                            int wgtTareTypeAddrStart = 23;
                            // Index 23 holds 'P' for a preset tare; it only matters when the tare
                            // value below is nonzero.
                            if (weightData[wgtTareTypeAddrStart] == 'P') {
                                tareIsPreset = true;
                            }

                            // The first call steps over one word from index 24, and the second
                            // copies the net weight word; each call returns the index of the next
                            // word.
                            int wgtDataAddrStart = 24;
                            wgtDataAddrStart = GetOneWrdFrmStr(weightData, wgtDataAddrStart, wordStr, wordStrLen);
                            wgtDataAddrStart = GetOneWrdFrmStr(weightData, wgtDataAddrStart, wordStr, wordStrLen);
                            String wgtDataInfo = new String(wordStr, 0, wordStrLen[0]);

                            // The tare word is the one directly after the net word.
                            int wgtTareAddrStart = wgtDataAddrStart;
                            wgtTareAddrStart = GetOneWrdFrmStr(weightData, wgtTareAddrStart, wordStr, wordStrLen);
                            String wgtTareDataInfo = new String(wordStr, 0, wordStrLen[0]);

                            // wordStr still holds the tare word here, so this tests the tare, not
                            // the net. A value within ±0.00001 counts as no tare and clears the
                            // net flag.
                            double wgtDataFloat = tryParseDouble(wordStr);
                            ScaleCalibDrv.getInstance().mWgtDataNet = wgtDataInfo;
                            ScaleCalibDrv.getInstance().mWgtDataTare = wgtTareDataInfo;
                            if ((wgtDataFloat < 1e-05) && (wgtDataFloat > -1e-05)) {
                                ScaleCalibDrv.getInstance().mWgtStatusNet = false;
                                ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_NONE;
                            } else {
                                // A tare is active: the reading is net, the tare type follows the
                                // 'P' flag, and zero is cleared while gross zero keeps the reply's
                                // flag.
                                ScaleCalibDrv.getInstance().mWgtStatusNet = true;
                                if (tareIsPreset) {
                                    ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_PT;
                                } else {
                                    ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_T;
                                }
                                ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                            }

                            // Skips the word after the tare, copies the high-resolution net, then
                            // the unit. If an earlier call hit the end of the line and returned
                            // -1, these calls leave wordStr unchanged, so the fields repeat its
                            // last word.
                            int wgtHResDataAddrStart = wgtTareAddrStart;
                            wgtHResDataAddrStart = GetOneWrdFrmStr(weightData, wgtHResDataAddrStart, wordStr, wordStrLen);
                            wgtHResDataAddrStart = GetOneWrdFrmStr(weightData, wgtHResDataAddrStart, wordStr, wordStrLen);
                            String wgtHResDataInfo = new String(wordStr, 0, wordStrLen[0]);
                            ScaleCalibDrv.getInstance().mHResWgtDataNet = wgtHResDataInfo;
                            wgtHResDataAddrStart = GetOneWrdFrmStr(weightData, wgtHResDataAddrStart, wordStr, wordStrLen);
                            String wgtUnitInfo = new String(wordStr, 0, wordStrLen[0]);
                            ScaleCalibDrv.getInstance().mWgtUnitStr = wgtUnitInfo;

                            // Calculate total price.
                            double wgtDataVal = 0.0;
                            double wgtPrice = 0.0;
                            // Example: a net of "0.500" with mUnitPrice 2.5 gives 1.25, formatted
                            // as "1.25". Nets below -0.00001 and non-numeric text give "-----".
                            if (isDouble(wgtDataInfo) && (Double.parseDouble(wgtDataInfo) >= -1e-05)) {
                                wgtDataVal = Double.parseDouble(wgtDataInfo);
                                wgtPrice = wgtDataVal * ScaleCalibDrv.getInstance().mUnitPrice;
                                DecimalFormat df = new DecimalFormat("0.00");
                                String wgtPriceStr = df.format(wgtPrice);
                                ScaleCalibDrv.getInstance().mTotalPriceStr = wgtPriceStr;
                            } else {
                                ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                            }
                        }

                        // The marker cases reuse the last mWgtUnitStr, since only a parsed reading
                        // updates it.
                        weightText.append(new String(weightStatus) + ' ');
                        weightText.append(ScaleCalibDrv.getInstance().mWgtDataNet);
                        weightText.append(' ');
                        weightText.append(ScaleCalibDrv.getInstance().mHResWgtDataNet);
                        weightText.append(' ');
                        weightText.append(ScaleCalibDrv.getInstance().mWgtUnitStr);
                        ScaleCalibDrv.getInstance().mCalibFormWgtData = weightText.toString();
                        ret = true;

                        // Notifies on every SIX2 reply, markers included, so the waiting
                        // userCmd_readWeight returns true even for overload or underload.
                        scaleCmdRspNotify(EVT_GET_WEIGHT, "Get SIX2 weight.");
                    } else if (data.startsWith("XP0113 A ")) {
                        // XP0113 A 17110.00
                        int wgtDataAddrStart = 9;
                        // Example from the reply "XP0113 A 17110.00": the word at index 9 parses
                        // to 17110.0, which is divided by 1000 to 17.11 and stored as "17.110" and
                        // "17.1100".
                        wgtDataAddrStart = GetOneWrdFrmStr(weightData, wgtDataAddrStart, wordStr, wordStrLen);
                        double wgtDataFloat = tryParseDouble(wordStr);
                        wgtDataFloat = wgtDataFloat / 1000.0;
                        DecimalFormat kgCornerIntDataResultFormat = new DecimalFormat("0.000");
                        String kgCornerIntDataString = kgCornerIntDataResultFormat.format(wgtDataFloat);
                        DecimalFormat kgCornerDataResultFormat = new DecimalFormat("0.0000");
                        String kgCornerDataString = kgCornerDataResultFormat.format(wgtDataFloat);

                        // A corner reading carries no stability, zero, net or tare information, so
                        // those flags are cleared and the form text always starts with "D".
                        ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                        ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                        ScaleCalibDrv.getInstance().mWgtStatusNet = false;
                        ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_NONE;
                        ScaleCalibDrv.getInstance().mWgtDataNet = kgCornerIntDataString;
                        ScaleCalibDrv.getInstance().mHResWgtDataNet = kgCornerDataString;
                        ScaleCalibDrv.getInstance().mWgtDataTare = "0.000";
                        StringBuilder weightText = new StringBuilder("D ");
                        weightText.append(ScaleCalibDrv.getInstance().mWgtDataNet);
                        weightText.append(' ');
                        weightText.append(ScaleCalibDrv.getInstance().mHResWgtDataNet);
                        weightText.append(' ');
                        weightText.append(ScaleCalibDrv.getInstance().mWgtUnitStr);
                        ScaleCalibDrv.getInstance().mCalibFormWgtData = weightText.toString();

                        // Calculate total price.
                        double wgtDataVal = 0.0;
                        double wgtPrice = 0.0;
                        // Same price rule as the SIX2 branch, applied to the three-decimal value.
                        if (isDouble(kgCornerIntDataString)
                            && (Double.parseDouble(kgCornerIntDataString) >= -1e-05)) {
                            wgtDataVal = Double.parseDouble(kgCornerIntDataString);
                            wgtPrice = wgtDataVal * ScaleCalibDrv.getInstance().mUnitPrice;
                            DecimalFormat df = new DecimalFormat("0.00");
                            String wgtPriceStr = df.format(wgtPrice);
                            ScaleCalibDrv.getInstance().mTotalPriceStr = wgtPriceStr;
                        } else {
                            ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                        }

                        scaleCmdRspNotify(EVT_GET_WEIGHT, "Get XP0113 corne weight.");
                    } else if (data.startsWith("Z ")) {
                        // Z A or Z I
                        if (weightData[2] == 'A') {
                            // "Z A" is success; any other third character, such as 'I', is
                            // reported as failure.
                            scaleCmdRspNotify(EVT_DOWEIGHING_ZERO,
                                    "scale zero success.");
                        } else {
                            scaleCmdRspNotify(EVT_DOWEIGHING_ZERO,
                                    "scale zero failure.");
                        }
                    } else if (data.startsWith("T ")) {
                        // T S or T I or T D
                        if (weightData[2] == 'S') {
                            // "T " cannot match a "TA" reply because the second character differs.
                            // For T, success is 'S' at index 2, not 'A'.
                            scaleCmdRspNotify(EVT_DOWEIGHING_TARE,
                                    "scale tare success.");
                        } else {
                            scaleCmdRspNotify(EVT_DOWEIGHING_TARE,
                                    "scale tare failure.");
                        }
                    } else if (data.startsWith("TA ")) {
                        // TA A or TA I or TA D
                        if (weightData[3] == 'A') {
                            // Success is 'A' at index 3, after "TA ".
                            scaleCmdRspNotify(EVT_DOWEIGHING_PRETARE,
                                    "scale pretare success.");
                        } else {
                            scaleCmdRspNotify(EVT_DOWEIGHING_PRETARE,
                                    "scale pretare failure.");
                        }
                    } else if (data.startsWith("TAC ")) {
                        // TAC A or TAC I or TAC D
                        if (weightData[4] == 'A') {
                            // Success is 'A' at index 4, after "TAC ".
                            scaleCmdRspNotify(EVT_DOWEIGHING_CLEAR_PRETARE,
                                    "scale clear tare success.");
                        } else {
                            scaleCmdRspNotify(EVT_DOWEIGHING_CLEAR_PRETARE,
                                    "scale clear tare failure.");
                        }
                    } else if (data.startsWith("XP0000 A")) {
                        // Delivered only while this interpreter is installed; userCmd_EnableXP0000
                        // waits on this notification.
                        scaleCmdRspNotify(EVT_CALIB_ENABLE_XP0000,
                                "Enable XP0000 commands...");
                    }
                }
            } finally {
                rxTxSync_Leave();
            }

            // Only the weight response reports the line as handled.
            return ret;
        }
    };
    /**
     * The first call installs mUserCmdInterpreter. It sends SIX2, or XP0113 when
     * mGetCornerWeightDataFlag is set, then waits up to 3 s for the parsed reply. Returns true
     * once the reply was handled (or at once when no listener is set), and false on timeout.
     */
    public boolean userCmd_readWeight() {
        if (!mRegisterSicsInterpreterFlag) {
            mRegisterSicsInterpreterFlag = true;
            setSicsInterpreter(mUserCmdInterpreter);
        }

        boolean wgtReadRet = false;

        String strCmdSix2 = "SIX2" + "\r\n";
        String strCmdXP0113 = "XP0113" + "\r\n";
        if (!ScaleCalibDrv.getInstance().mGetCornerWeightDataFlag) {
            // The lock is released before waiting, because the interpreter needs it to parse the
            // reply that ends the wait.
            ScaleCalibDrv.rxTxSync_Enter();
            try {
                // A failed write is only logged; the method still waits, and then times out unless
                // some other reply arrives.
                write(strCmdSix2.getBytes(), 1000);
            } catch(Exception ex) {
                Log.d(TAG,"write(): write data exception");
            }
            ScaleCalibDrv.rxTxSync_Leave();
            // With isDebuggable true, a canned overload reply is parsed instead of waiting.
            if (isDebuggable()) {
                mUserCmdInterpreter.onNewData("SIX2 +");
                wgtReadRet = true;
            } else {
                wgtReadRet = scaleCmdRspWait(3000);
            }
        } else { // Read the corner weight.
            ScaleCalibDrv.rxTxSync_Enter();
            try {
                write(strCmdXP0113.getBytes(), 1000);
            } catch(Exception ex) {
                Log.d(TAG,"write(): write data exception");
            }
            ScaleCalibDrv.rxTxSync_Leave();
            if (isDebuggable()) {
                mUserCmdInterpreter.onNewData("XP0113 A 17110.00");
                wgtReadRet = true;
            } else {
                wgtReadRet = scaleCmdRspWait(3000);
            }
        }
        return wgtReadRet;
    }
    /**
     * Sends "Z" and waits up to 3 s. The result only says whether a reply arrived; whether zeroing
     * succeeded reaches the listener as the event text.
     */
    public boolean userCmd_doZero() {
        String strCmd = "Z" + "\r\n";

        ScaleCalibDrv.rxTxSync_Enter();
        try {
            write(strCmd.getBytes(), 1000);
        } catch(Exception ex) {
            Log.d(TAG,"write(): write data exception");
        }
        ScaleCalibDrv.rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }
    /**
     * Same pattern as userCmd_doZero with the "T" command; success or failure reaches the listener
     * as EVT_DOWEIGHING_TARE text.
     */
    public boolean userCmd_doTare() {
        String strCmd = "T" + "\r\n";

        ScaleCalibDrv.rxTxSync_Enter();
        try {
            write(strCmd.getBytes(), 1000);
        } catch(Exception ex) {
            Log.d(TAG,"write(): write data exception");
        }
        ScaleCalibDrv.rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }
    /**
     * The argument is sent as is after "TA ", so it must already carry its unit; nothing here
     * checks it.
     */
    public boolean userCmd_doPresetTare(String pretareStrWithUnit) {
        String strCmd = "TA" + ' ' + pretareStrWithUnit + "\r\n";

        ScaleCalibDrv.rxTxSync_Enter();
        try {
            write(strCmd.getBytes(), 1000);
        } catch(Exception ex) {
            Log.d(TAG,"write(): write data exception");
        }
        ScaleCalibDrv.rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }
    /**
     * Clears a preset tare with "TAC"; the wait and the return value follow userCmd_doZero.
     */
    public boolean userCmd_doClearPresetTare() {
        String strCmd = "TAC" + "\r\n";

        ScaleCalibDrv.rxTxSync_Enter();
        try {
            write(strCmd.getBytes(), 1000);
        } catch(Exception ex) {
            Log.d(TAG,"write(): write data exception");
        }
        ScaleCalibDrv.rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }
    /**
     * Sends the XP0000 enabling command and waits for "XP0000 A". When isDebuggable is true, it
     * feeds that reply straight to mCalibCmdInterpreter, which must be set by then.
     */
    public boolean userCmd_EnableXP0000() {
        String strCmd = "XP0000 4712" + "\r\n";

        ScaleCalibDrv.rxTxSync_Enter();
        try {
            write(strCmd.getBytes(), 1000);
        } catch(Exception ex) {
            Log.d(TAG,"write(): write data exception");
        }
        ScaleCalibDrv.rxTxSync_Leave();

        boolean wgtReadRet = false;
        if (isDebuggable()) {
            mCalibCmdInterpreter.onNewData("XP0000 A");
            wgtReadRet = true;
        } else {
            wgtReadRet = scaleCmdRspWait(3000);
        }
        return wgtReadRet;
    }

    /**
     * Receives each response line without its CR LF and returns true when it handled the line;
     * readRspLines ignores that value.
     */
    public interface SicsInterpreter {
        public boolean onNewData(String data);
    }

    /**
     * Called by the interpreter with one of the EVT_* IDs and a message text, normally on the
     * run() thread.
     */
    public interface UserCmdListener {
        public void onNewData(int eventID, String eventMsg);
    }

    /**
     * Replaces the receiver for every following line; null stops dispatch.
     */
    public void setSicsInterpreter(final SicsInterpreter readlistener) {
        mCalibCmdInterpreter = readlistener;
    }

    /**
     * Interrupts and any other throwable during the sleep are printed, not passed on.
     */
    private void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Appends len bytes from mDrvRdBuf to the ring buffer. When head catches up with tail, the
     * oldest unread byte is dropped by moving tail on, so overflow keeps the newest data: pushing
     * 2048 bytes into an empty buffer leaves the last 2047.
     */
    private void readPutDataToRcvBuffer(int len) {
        for (int i = 0; i < len; i++) {
            mRspCommDataRcvBuf[mRspCommDataRcvBufHead++] = mDrvRdBuf[i];
            if (mRspCommDataRcvBufHead >= DEFAULT_READ_BUFFER_SIZE) {
                mRspCommDataRcvBufHead = 0;
            }
            if (mRspCommDataRcvBufHead == mRspCommDataRcvBufTail) {
                mRspCommDataRcvBufTail++;
                if (mRspCommDataRcvBufTail >= DEFAULT_READ_BUFFER_SIZE) {
                    mRspCommDataRcvBufTail = 0;
                }
            }
        }
    }

    /**
     * Drains the ring buffer byte by byte, so a partial line stays in mRspLineDataBuf until its
     * '\n' arrives in a later call.
     */
    private void readRspLines() {
        while (true) {
            if (mRspCommDataRcvBufHead == mRspCommDataRcvBufTail) {
                break;
            }

            byte rxByte = mRspCommDataRcvBuf[mRspCommDataRcvBufTail++];
            if (mRspCommDataRcvBufTail >= DEFAULT_READ_BUFFER_SIZE) {
                mRspCommDataRcvBufTail = 0;
            }
            if (mRspLineDataBufLen >= mRspLineDataBuf.length) {
                // Discard a line that does not fit into the line buffer.
                mRspLineDataBufLen = 0;
            }
            mRspLineDataBuf[mRspLineDataBufLen++] = rxByte;
            if (rxByte == (byte) '\n') {
                // The last two bytes are dropped as the CR LF pair. For "Z A\r\n" the buffer holds
                // 5 bytes and the line passed on is "Z A". A lone "\n" has length 1 and dispatches
                // nothing.
                if (mRspLineDataBufLen >= 2) {
                    byte[] lineDataBuf = new byte[mRspLineDataBufLen - 2];
                    System.arraycopy(mRspLineDataBuf, 0, lineDataBuf, 0,
                            mRspLineDataBufLen-2);
                    // Decoded with the platform's default charset.
                    String newLineStr = new String(lineDataBuf);

                    // With no interpreter set, the line is dropped, but the line buffer is still
                    // reset below.
                    if (mCalibCmdInterpreter != null) {
                        mCalibCmdInterpreter.onNewData(newLineStr);
                    }
                    if (mSetSicsCmdLogShowFlag) Log.d(TAG, "readRspLines: " + newLineStr);
                }
                mRspLineDataBufLen = 0;
            }
        }
    }

    /**
     * Returns the number of bytes copied into mDrvRdBuf, 0 when the service returns a negative
     * count, or -1 only for that case when the timeout is Integer.MAX_VALUE. The length comes from
     * the UTF-8 bytes of the message, not from the service's count, and is capped at 2048.
     */
    private int read(int timeoutMillis) throws IOException {
        int numBytesRead = 0;
        // With isDebuggable true, it only sleeps 200 ms, which paces the run() loop.
        if (isDebuggable()) {
            Sleep(200);
            return numBytesRead;
        }

        MtWeighResult readResult = new MtWeighResult();
        try {
            numBytesRead = mMtWeighService.read(readResult, timeoutMillis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int readLen = 0;
        if (numBytesRead < 0) {
            // A negative result is a timeout; only an endless wait reports -1.
            if (timeoutMillis == Integer.MAX_VALUE) {
                readLen = -1;
            }
        } else {
            byte[] bytes = readResult.getMsg().getBytes("UTF-8");
            int copyLen = Math.min(bytes.length, mDrvRdBuf.length);
            System.arraycopy(bytes, 0, mDrvRdBuf, 0, copyLen);
            readLen = copyLen;
        }
        return readLen;
    }

    /**
     * Sends src in chunks of at most 2048 bytes, each as a UTF-8 string, and advances by what the
     * service reports as written. Example: 3000 bytes go out as 2048 straight from src, then 952
     * copied into mDrvWrBuf, provided each call reports its full length. A non-positive result or
     * a throwing call raises IOException. Returns the total reported.
     */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (mSetSicsCmdLogShowFlag) Log.d(TAG, "write: " + new String(src));
        if (isDebuggable()) {
            return src.length;
        }

        // Do not write the whole buffer at once but split it up
        int offset = 0;
        while (offset < src.length) {
            int writeLength = Math.min(src.length - offset, mDrvWrBuf.length);
            int amtWritten;
            byte[] writeBuffer;
            if (offset == 0) {
                writeBuffer = src;
            } else {
                System.arraycopy(src, offset, mDrvWrBuf, 0, writeLength);
                writeBuffer = mDrvWrBuf;
            }

            try {
                amtWritten = mMtWeighService.write(new String(writeBuffer, 0, writeLength, "UTF-8"));
            } catch(Exception ex) {
                ex.printStackTrace();
                amtWritten = 0;
            }
            if (amtWritten <= 0) {
                throw new IOException("Error writing " + writeLength
                        + " bytes at offset " + offset + " length=" + src.length);
            }
            // offset moves by the reported count, so after a short write the rest is sent from
            // mDrvWrBuf on the next pass.
            offset += amtWritten;
        }
        return offset;
    }

    private State getState() {
        return mState;
    }

    /**
     * Asks a running loop to stop, then polls every 50 ms up to 60 times (3 s) for STOPPED, and
     * throws IllegalStateException if that state is not reached. When already stopped, it returns
     * at once.
     */
    public void stopThread() {
        if (getState() == State.RUNNING) {
            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        }
        int i = 0;
        while ((getState() != State.STOPPED) && (i < 60)) {
            Sleep(50);
            i++;
        }

        if (getState() != State.STOPPED) {
            throw new IllegalStateException("stopThread failure.");
        }
    }

    private enum State {
        STOPPED, RUNNING, STOPPING
    }

    /**
     * Continuously reads and dispatches response lines until {@link #stopThread()}
     * is called, or until an exception is raised.
     */
    @Override
    public void run() {
        // This waits up to 3 s (60 × 50 ms) for an earlier loop to reach STOPPED. It then claims
        // RUNNING under the monitor, so two calls cannot both start a loop. The wait gives the
        // monitor up, so the earlier loop can mark itself STOPPED.
        synchronized (this) {
            int i = 0;
            while ((getState() != State.STOPPED) && (i < 60)) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }

            if (getState() != State.STOPPED) {
                throw new IllegalStateException("Already running.");
            }

            mState = State.RUNNING;
        }

        Log.i(TAG, "Running ...");
        try {
            while (true) {
                if (getState() != State.RUNNING) {
                    Log.i(TAG, "Stopping mState=" + getState());
                    break;
                }

                // Lines collected by the previous read are dispatched first, so the data from each
                // read is parsed on the next pass.
                readRspLines();

                int readLen = 0;
                // The short read timeouts bound how long one pass waits, so a STOPPING request is
                // noticed soon after it is made.
                if ((mInterfaceType == MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT)
                        || (mInterfaceType == MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT)) {
                    readLen = read(5);
                } else {
                    readLen = read(25);
                }
                // A timeout (0) or -1 adds nothing to the ring buffer.
                if (readLen > 0) {
                    readPutDataToRcvBuffer(readLen);
                }
            }
        } catch (Exception e) {
            // Any exception, including IOException from read() or one thrown while parsing, ends
            // the loop; the finally block still marks it STOPPED, so run() can be started again.
            Log.e(TAG, "Run ending due to exception: " + e.getMessage(), e);
        } finally {
            synchronized (this) {
                mState = State.STOPPED;
                Log.i(TAG, "Stopped.");
            }
        }
    }

    /**
     * This returns RETURN_CODE_OK, or RETURN_CODE_REMOTE_COMM_ERROR when the service call throws.
     */
    public int enableScaleServiceMode(boolean enable) {
        if (isDebuggable()) {
            return 0;
        }
        try {
            // Enabling service mode sends the command that disables weight reading, and disabling
            // it sends the command that enables weight reading.
            if (enable) {
                // The event 1 is for starting service mode.
                mMtWeighService.setMaintenanceCommand(MtWeighMaintainBinder.MAINTAIN_CMD_ID_DISABLE_GET_WEIGHT, 0, null);
            } else {
                // The event 2 is for stopping service mode.
                mMtWeighService.setMaintenanceCommand(MtWeighMaintainBinder.MAINTAIN_CMD_ID_ENABLE_GET_WEIGHT, 0, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return RETURN_CODE_REMOTE_COMM_ERROR;
        }
        return RETURN_CODE_OK;
    }

    /**
     * Copies one word starting at a_nSrcIdx into a_pszDst, '\0'-terminated, with its length in
     * a_pnDstIdx[0]. Space, tab, comma, '/' and '"' separate words, and CR, LF and '\0' end the
     * line. Returns the start of the next word, or -1 if the line ends first, though the word is
     * still copied. Example on "0.002/0.005 kg": from 0 it copies "0.002" and returns 6; from 12
     * it copies "kg" and returns -1.
     */
    public static int GetOneWrdFrmStr(char[] a_pszSrc, int a_nSrcIdx,
                                          char[] a_pszDst, int[] a_pnDstIdx) {
        // Invalid arguments, including an index of -1 from an earlier call, return -1 before the
        // destination is reset, so it keeps its previous word.
        if (a_pszSrc != null && a_nSrcIdx >= 0 && a_pszDst != null && a_pnDstIdx != null) {
            int nSrcIdx = a_nSrcIdx;
            int nDstIdx = 0;

            // Reset destination word string and length.
            a_pszDst[0] = '\0';
            a_pnDstIdx[0] = 0;

            // Skip space separator.
            while ((a_pszSrc[nSrcIdx] == ' ') || (a_pszSrc[nSrcIdx] == '\t')
                    || (a_pszSrc[nSrcIdx] == ',') || (a_pszSrc[nSrcIdx] == '/')
                    || (a_pszSrc[nSrcIdx] == '\"')) {
                // If only separators remain up to the end of the array, the result is -1 with an
                // empty word.
                if (++nSrcIdx >= a_pszSrc.length) {
                    return (-1);
                }
            }

            // return error code of -1 if got line separator.
            if ((a_pszSrc[nSrcIdx] == '\n') || (a_pszSrc[nSrcIdx] == '\r')
                    || (a_pszSrc[nSrcIdx] == '\0')) {
                return (-1);
            }

            // Verify line separator and retrieve one word from the input source string.
            while (((nSrcIdx) < a_pszSrc.length) && (a_pszSrc[nSrcIdx] != ' ')
                    && (a_pszSrc[nSrcIdx] != '\t') && (a_pszSrc[nSrcIdx] != ',')
                    && (a_pszSrc[nSrcIdx] != '/') && (a_pszSrc[nSrcIdx] != '\"') && (a_pszSrc[nSrcIdx] != '\n')
                    && (a_pszSrc[nSrcIdx] != '\r') && (a_pszSrc[nSrcIdx] != '\0')
            ) {
                a_pszDst[nDstIdx++] = a_pszSrc[nSrcIdx++];
                a_pnDstIdx[0] = nDstIdx;
            }
            // The terminator needs one slot past the word, so a_pszDst must be longer than any
            // word it receives.
            a_pszDst[nDstIdx] = '\0';

            // Skip space and separators to next valid word.
            while (nSrcIdx < a_pszSrc.length) {
                if ((a_pszSrc[nSrcIdx] != ' ') && (a_pszSrc[nSrcIdx] != '\t')
                        && (a_pszSrc[nSrcIdx] != ',') && (a_pszSrc[nSrcIdx] != '/')
                        && (a_pszSrc[nSrcIdx] != '\"')) {
                    break;
                }
                nSrcIdx++;
            }
            // return error code of -1 if the end of the source was reached.
            if (nSrcIdx >= a_pszSrc.length) {
                return (-1);
            }
            // return error code of -1 if got line separator.
            if ((a_pszSrc[nSrcIdx] == '\n') || (a_pszSrc[nSrcIdx] == '\r')
                    || (a_pszSrc[nSrcIdx] == '\0')) {
                return (-1);
            }

            return nSrcIdx;
        }
        return (-1);
    }

    public static boolean isDigitalChar(char a_c) {
        if (a_c >= '0' && a_c <= '9') {
            return true;
        } else
            return false;
    }
    /**
     * Counts the characters after the first '.' up to the '\0' terminator: "1.250" gives 3 and
     * "12" gives 0. The array must contain a '\0', and further dots are not counted.
     */
    public static int getStrDataDP(char[] a_pszString) {
        int iCounter = 0;
        int nIdx = 0;
        boolean bContainDp = false;

        while (a_pszString[nIdx] != '\0') {
            if (a_pszString[nIdx++] == '.') {
                bContainDp = true;
                continue;
            }

            if (bContainDp) {
                iCounter++;
            }
        }
        return iCounter;
    }

    /**
     * Null or empty input returns false; otherwise PATTERN_INT_CHECK decides, with the same
     * character-only rule as isDouble.
     */
    public static boolean isInteger(String str) {
        if (str == null || TextUtils.isEmpty(str)) {
            return false;
        }

        return PATTERN_INT_CHECK.matcher(str).matches();
    }

    public static boolean isDouble(String str) {
        if (str == null || TextUtils.isEmpty(str)) {
            return false;
        }

        return PATTERN_DOUBLE_CHECK.matcher(str).matches();
    }

    /**
     * Reads the first signed digit run in a '\0'-terminated array, skipping leading characters
     * that are neither digits nor '-': "kg-42x" gives -42 and "+12" gives 12. No digits, or a lone
     * '-', gives 0. A run beyond int range makes Integer.parseInt throw NumberFormatException.
     */
    public static int tryParseInt(char[] a_pszString) {
        int i = 0;
        int strLen = 0;
        int firstSubIdx = 0;
        boolean isNeg = false;

        // The skip stops at '\0', so an array with no digits returns 0 rather than reading past
        // the terminator.
        while ((!isDigitalChar(a_pszString[i])) && (a_pszString[i] != '-') && (a_pszString[i] != '\0')) {
            i++;
        }
        if (a_pszString[i] == '-') {
            isNeg = true;
            firstSubIdx = i;
            strLen++;
            i++;
        }
        while ((a_pszString[i] != '\0') && isDigitalChar(a_pszString[i])) {
            if (strLen == 0) {
                firstSubIdx = i;
            }
            strLen++;
            i++;
        }
        if ((strLen == 0) || ((strLen == 1) && isNeg)) {
            return 0;
        }
        String subString = new String(a_pszString, firstSubIdx, strLen);
        return Integer.parseInt(subString);
    }

    /**
     * Works like tryParseInt but allows one '.', stopping at a second dot or any other character:
     * "17110.00" gives 17110.0 and "1.2.3" gives 1.2. A value whose last collected character is
     * the dot, such as "12.", gives 0.
     */
    public static double tryParseDouble(char[] a_pszString) {
        int i = 0;
        boolean isNeg = false;
        boolean bDotDetected = false;
        int firstSubIdx = 0;
        int dotPos = 0;
        int strLen = 0;

        while ((!isDigitalChar(a_pszString[i])) && (a_pszString[i] != '-') && (a_pszString[i] != '\0')) {
            i++;
        }
        if (a_pszString[i] == '-') {
            isNeg = true;
            firstSubIdx = i;
            strLen++;
            i++;
        }
        while (a_pszString[i] != '\0') {
            if (isDigitalChar(a_pszString[i])) {
                if (strLen == 0) {
                    firstSubIdx = i;
                }
                strLen++;
                i++;
            } else if ((a_pszString[i] == '.') && !bDotDetected) {
                bDotDetected = true;
                strLen++;
                dotPos = i;
                i++;
            } else {
                break;
            }
        }
        if ((strLen == 0) || ((strLen == 1) && isNeg)) {
            return 0;
        }
        // dotPos - firstSubIdx equals strLen - 1 only when the dot is the last character kept; for
        // "12." that is 2 == 2.
        if (bDotDetected && ((dotPos - firstSubIdx) == (strLen - 1))) {
            return 0;
        }

        String subString = new String(a_pszString, firstSubIdx, strLen);
        return Double.parseDouble(subString);
    }

    /**
     * Returns the message for each RETURN_CODE_* error value; RETURN_CODE_OK and any unlisted code
     * give an empty string.
     */
    public static String getErrorStr(int errorCode) {
        String errStr = "";
        switch(errorCode) {
            case (RETURN_CODE_SERVICE_UNCONNECTED): {
                errStr = "Service not connected";
                break;
            }
            case (RETURN_CODE_REMOTE_COMM_ERROR): {
                errStr = "Remote communication error";
                break;
            }
            case (RETURN_CODE_DEVICE_NOT_EXIST): {
                errStr = "Device not exist";
                break;
            }
            case (RETURN_CODE_INVALID_INPUT_PARAMETER): {
                errStr = "Invalid input parameter";
                break;
            }
            case (RETURN_CODE_DEVICE_UNINITIALIZE): {
                errStr = "Device not initialized";
                break;
            }
            case (RETURN_CODE_DEVICE_RESPONSE_ERROR): {
                errStr = "Device response error";
                break;
            }
            case (RETURN_CODE_INTERNAL_COMM_ERROR): {
                errStr = "Internal communication error";
                break;
            }
            case (RETURN_CODE_DEVICE_NOT_SUPPORTED): {
                errStr = "Device not supported";
                break;
            }
            case (RETURN_CODE_COMMAND_RESPONSE_UNMATCHED): {
                errStr = "Command and response not matched";
                break;
            }
            case (RETURN_CODE_SEND_MESSAGE_ERROR): {
                errStr = "Send message error";
                break;
            }
            case (RETURN_CODE_LIMIT_OF_ACCESS): {
                errStr = "Device access limited";
                break;
            }
            case (RETURN_CODE_DATA_FORMAT_ERROR): {
                errStr = "Data format error";
                break;
            }
            case (RETURN_CODE_UNKNOWN_ERROR): {
                errStr = "Unkown error";
                break;
            }

            case (RETURN_CODE_WEIGHT_UNSTABLE): {
                errStr = "Weight is unstable";
                break;
            }
            case (RETURN_CODE_WEIGHT_UNDERLOAD): {
                errStr = "Weight is underload";
                break;
            }
            case (RETURN_CODE_WEIGHT_OVERLOAD): {
                errStr = "Weight is overload";
                break;
            }
            case (RETURN_CODE_WEIGHT_INVALID): {
                errStr = "Weight is invalid";
                break;
            }
            default: {
                errStr = "";
                break;
            }
        }
        return errStr;
    }

    /**
     * Returns false, so each isDebuggable branch in this class takes the service path rather than
     * the canned values.
     */
    private boolean isDebuggable() {
        return false;
    }
}
