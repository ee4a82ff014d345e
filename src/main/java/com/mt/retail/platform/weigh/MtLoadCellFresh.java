package com.mt.retail.platform.weigh;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtReturnResult;
import com.mt.retail.platform.interfacemodule.IMtInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Load cell model of the MT USB load cells (330 and 220, app and boot loader), talking SICS over
 * the interface. In app mode and while no maintenance client has stopped it, a thread reads the
 * base info once and then polls the weight with SIX2; commands and polls take the line one at a
 * time, each write followed by its reply.
 */
class MtLoadCellFresh implements IMtLoadCell {
    private static final int CMD_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 100;
    private static final int GET_WEIGHT_INTERVAL_MS = 100;
    private static final int MAX_READ_LEN = 1024;

    private final IMtInterface mMtInterface;
    /** The interface itself, or the encrypted channel over it once the master key is set. */
    private volatile IMtInterface mChannel;
    private final ILoadCellModelListener mListener;
    /** Fair, so that a command of the model waits for no more than the raw read in progress. */
    private final ReentrantLock mLineLock = new ReentrantLock(true);
    /** Received characters not yet taken as a reply line. */
    private final StringBuilder mRxData = new StringBuilder();
    /** Lines that a command's reply skipped while the maintenance channel owns the line: its raw read's. */
    private final StringBuilder mRawData = new StringBuilder();
    /**
     * The service (listener) whose maintenance client stopped the polling (command 1): a load cell
     * that re-enumerates meanwhile stays stopped until command 2.
     */
    private static volatile ILoadCellModelListener sPollingStoppedBy = null;
    private final ExecutorService mAsyncExecutor = Executors.newSingleThreadExecutor();
    private Thread mWeightThread;
    private volatile boolean mRunning = false;
    private volatile boolean mGetWeightEnabled = false;
    private volatile boolean mHighResolution = false;
    private volatile String mWeightJson = generateJsonResult(RETURN_CODE_DEVICE_UNINITIALIZE);
    private volatile String mTareUnit = "kg";

    MtLoadCellFresh(IMtInterface mtInterface, ILoadCellModelListener listener) {
        mMtInterface = mtInterface;
        mChannel = mtInterface;
        mListener = listener;
    }

    @Override
    public void doInit() {
        if (!open()) {
            MtLog.w("Open load cell interface failed");
        }
        mGetWeightEnabled = !isBootLoader() && (sPollingStoppedBy != mListener);
        mRunning = true;
        mWeightThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean baseInfoRead = false;
                while (mRunning) {
                    baseInfoRead = baseInfoRead || updateBaseInfo();
                    pollWeight();
                    try {
                        Thread.sleep(GET_WEIGHT_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "MtLoadCellFresh");
        mWeightThread.start();
    }

    private boolean isBootLoader() {
        int type = mMtInterface.getInterfaceType();
        return MtLoadCellList.isFreshLoadCellPortBoot(type) || MtLoadCellList.isAMILoadCellPortBoot(type);
    }

    /** Reads the base info for the listener once the line is the model's; false until then. */
    private boolean updateBaseInfo() {
        String baseInfo;
        mLineLock.lock();
        try {
            if (!mGetWeightEnabled) {
                return false;
            }
            baseInfo = doGetBaseInfo();
        } finally {
            mLineLock.unlock();
        }
        mListener.onBaseInfoUpdated(baseInfo);
        return true;
    }

    private void pollWeight() {
        String weightJson;
        mLineLock.lock();
        try {
            // checked under the lock: once stopGetWeight returns, no poll touches the line
            if (!mGetWeightEnabled) {
                return;
            }
            weightJson = doGetWeight();
        } finally {
            mLineLock.unlock();
        }
        if (!weightJson.equals(mWeightJson)) {
            mWeightJson = weightJson;
            mListener.onWeightUpdated(weightJson);
        }
    }

    @Override
    public void startGetWeight() {
        sPollingStoppedBy = null;
        // a boot loader takes no SICS commands: its polling stays off, as doInit leaves it
        mGetWeightEnabled = !isBootLoader();
    }

    @Override
    public void stopGetWeight() {
        sPollingStoppedBy = mListener;
        mGetWeightEnabled = false;
        mLineLock.lock();     // waits for a poll in progress
        mLineLock.unlock();
    }

    @Override
    public String getWeightFromLocal() {
        return mWeightJson;
    }

    /**
     * SIX2 reply: status in column 5 (S stable, D motion, + overload, - underload), 'Z' in column
     * 9 at zero, 'P' in column 23 for a preset tare, then gross, net, tare, high resolution gross,
     * high resolution net and unit.
     */
    @Override
    public String doGetWeight() {
        String line = transact("SIX2", "SIX2 ");
        if (line == null || isErrorReply(line)) {
            return generateJsonResult(errorCode(line));
        }
        char status = (line.length() > 5) ? line.charAt(5) : ' ';
        int code = (status == 'S') ? RETURN_CODE_OK : (status == 'D') ? RETURN_CODE_WEIGHT_UNSTABLE
                : (status == '+') ? RETURN_CODE_WEIGHT_OVERLOAD : (status == '-') ? RETURN_CODE_WEIGHT_UNDERLOAD
                : RETURN_CODE_WEIGHT_INVALID;
        JSONObject json = new JSONObject();
        put(json, RET_JSON_KEY_STATUS, String.valueOf(code));
        List<String> values = (line.length() > 24) ? words(line.substring(24)) : new ArrayList<String>();
        if ((code == RETURN_CODE_OK || code == RETURN_CODE_WEIGHT_UNSTABLE) && values.size() >= 6) {
            String tare = values.get(2);
            boolean noTare = ScaleCalibDrv.tryParseDouble((tare + '\0').toCharArray()) == 0;
            int tareType = noTare ? ScaleCalibDrv.WEIGHT_TARE_NONE
                    : (line.charAt(23) == 'P') ? ScaleCalibDrv.WEIGHT_TARE_PT : ScaleCalibDrv.WEIGHT_TARE_T;
            put(json, RET_JSON_KEY_WEIGHT_NET, values.get(1));
            put(json, RET_JSON_KEY_TARE, tare);
            put(json, RET_JSON_KEY_TARE_TYPE, String.valueOf(tareType));
            put(json, RET_JSON_KEY_ZERO, (line.charAt(9) == 'Z') ? "1" : "0");
            put(json, RET_JSON_KEY_UNIT, values.get(5));
            if (mHighResolution) {
                put(json, RET_JSON_KEY_WEIGHT_HIGH_RES, values.get(4));
            }
        }
        return json.toString();
    }

    @Override
    public String doGetBaseInfo() {
        JSONObject json = new JSONObject();
        int code = getRange(json);
        if (code == RETURN_CODE_OK) {
            code = getMaxPresetTare(json);
        }
        if (code == RETURN_CODE_OK) {
            code = getGeoCode(json);
        }
        if (code == RETURN_CODE_OK) {
            code = getVersion(json);
        }
        put(json, RET_JSON_KEY_STATUS, String.valueOf(code));
        return json.toString();
    }

    @Override
    public String doGetRange() {
        JSONObject json = new JSONObject();
        put(json, RET_JSON_KEY_STATUS, String.valueOf(getRange(json)));
        return json.toString();
    }

    @Override
    public String doGetVersion() {
        JSONObject json = new JSONObject();
        put(json, RET_JSON_KEY_STATUS, String.valueOf(getVersion(json)));
        return json.toString();
    }

    @Override
    public String doGetGeoCode() {
        JSONObject json = new JSONObject();
        put(json, RET_JSON_KEY_STATUS, String.valueOf(getGeoCode(json)));
        return json.toString();
    }

    @Override
    public String doGetMaxPresetTare() {
        JSONObject json = new JSONObject();
        put(json, RET_JSON_KEY_STATUS, String.valueOf(getMaxPresetTare(json)));
        return json.toString();
    }

    /**
     * I61 A underWeight overWeight unit; then one I38 line a range ("I38 B" each but the last,
     * "I38 A" the last): number, min, max, step, step, decimals, unit.
     */
    private int getRange(JSONObject json) {
        String line = transact("I61", "I61 ");
        List<String> weightRange = replyWords(line, 4);
        if (weightRange == null) {
            return errorCode(line);
        }
        List<String> ranges = transactList("I38", "I38 ", true);
        if (ranges.isEmpty() || isErrorReply(ranges.get(0))) {
            return errorCode(ranges.isEmpty() ? null : ranges.get(0));
        }
        StringBuilder maxRange = new StringBuilder();
        StringBuilder resolution = new StringBuilder();
        List<String> range = null;
        for (String rangeLine : ranges) {
            range = words(rangeLine);
            if (range.size() < 9) {
                return RETURN_CODE_DATA_FORMAT_ERROR;
            }
            maxRange.append(maxRange.length() > 0 ? "/" : "").append(range.get(4));
            resolution.append(resolution.length() > 0 ? "/" : "").append(range.get(6));
        }
        put(json, RET_JSON_KEY_MIN_WEIGHT, weightRange.get(2));
        put(json, RET_JSON_KEY_MAX_WEIGHT, weightRange.get(3));
        put(json, RET_JSON_KEY_MIN_RANGE, words(ranges.get(0)).get(3));
        put(json, RET_JSON_KEY_MAX_RANGE, maxRange.toString());
        put(json, RET_JSON_KEY_RESOLUTION, resolution.toString());
        put(json, RET_JSON_KEY_RANGE_NUMBER, String.valueOf(ranges.size()));
        put(json, RET_JSON_KEY_UNIT, range.get(8));
        return RETURN_CODE_OK;
    }

    /** I40 A minPresetTare maxPresetTare unit. */
    private int getMaxPresetTare(JSONObject json) {
        String line = transact("I40", "I40 ");
        List<String> values = replyWords(line, 5);
        if (values == null) {
            return errorCode(line);
        }
        mTareUnit = values.get(4);
        put(json, RET_JSON_KEY_MIN_PRESET_TARE, values.get(2));
        put(json, RET_JSON_KEY_MAX_PRESET_TARE, values.get(3));
        put(json, RET_JSON_KEY_TARE_UNIT, mTareUnit);
        return RETURN_CODE_OK;
    }

    /** I42 A userGeoCode. */
    private int getGeoCode(JSONObject json) {
        String line = transact("I42", "I42 ");
        List<String> values = replyWords(line, 3);
        if (values == null) {
            return errorCode(line);
        }
        put(json, RET_JSON_KEY_GEO_CODE, values.get(2));
        return RETURN_CODE_OK;
    }

    /**
     * The version in the "XM0021 B 0" line (XM0021 B 0 "name" "version"); XM0021 is refused in
     * approved mode, then the software identification of I5 stands for it.
     */
    private int getVersion(JSONObject json) {
        for (String line : transactList("XM0021", "XM0021 ", true)) {
            List<String> values = words(line);
            if (values.size() >= 5 && "B".equals(values.get(1)) && "0".equals(values.get(2))) {
                put(json, RET_JSON_KEY_LC_VERSION, values.get(4));
                return RETURN_CODE_OK;
            }
        }
        String line = transact("I5", "I5 ");
        List<String> swid = replyWords(line, 3);
        if (swid == null) {
            return errorCode(line);
        }
        put(json, RET_JSON_KEY_LC_VERSION, swid.get(2));
        return RETURN_CODE_OK;
    }

    @Override
    public int doZero() {
        return replyCode(transact("Z", "Z "), 'A');
    }

    @Override
    public void doZeroAsync() {
        mAsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mListener.onZeroFinished(doZero());
            }
        });
    }

    /** T S tare unit. */
    @Override
    public String doSetTare() {
        return tareJson(transact("T", "T "), 'S');
    }

    @Override
    public void doSetTareAsync() {
        mAsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mListener.onTareFinished(doSetTare());
            }
        });
    }

    /** TA value unit, answered TA A tare unit. */
    @Override
    public String doSetPresetTare(String a_strTareValue) {
        return tareJson(transact("TA " + a_strTareValue + " " + mTareUnit, "TA "), 'A');
    }

    @Override
    public void doSetPresetTareAsync(final String a_strTareValue) {
        mAsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mListener.onTareFinished(doSetPresetTare(a_strTareValue));
            }
        });
    }

    @Override
    public int doClearTare() {
        return replyCode(transact("TAC", "TAC "), 'A');
    }

    @Override
    public int isDynamicKeyActivated() {
        return (mChannel instanceof MtEncryptChannel) ? 1 : 0;
    }

    @Override
    public void enableHighResolution(final boolean a_bEnable) {
        mHighResolution = a_bEnable;
    }

    @Override
    public int unlockXM() {
        return replyCode(transact("XM0000 4713", "XM0000 "), 'A');
    }

    @Override
    public int unlockXP() {
        return replyCode(transact("XP0000 4712", "XP0000 "), 'A');
    }

    /**
     * Starts the encrypted channel over the interface; the load cell's traffic goes through it
     * from then on.
     */
    @Override
    public int autoSetMasterKeySet() {
        mLineLock.lock();
        try {
            if (mChannel instanceof MtEncryptChannel) {
                return RETURN_CODE_OK;
            }
            MtEncryptChannel encryptChannel = new MtEncryptChannel(mMtInterface);
            if (!encryptChannel.open()) {
                return RETURN_CODE_CIPHER_FAILURE;
            }
            mRxData.setLength(0);
            mChannel = encryptChannel;
            return RETURN_CODE_OK;
        } finally {
            mLineLock.unlock();
        }
    }

    @Override
    public IMtInterface getMtInterface() {
        return mMtInterface;
    }

    @Override
    public boolean open() {
        return mChannel.open();
    }

    @Override
    public boolean close() {
        return mChannel.close();
    }

    /**
     * Raw read for the maintenance channel; a_iNumberOfBytes is the timeout in ms. What a command
     * of the model received for it comes first.
     */
    @Override
    public int read(final byte[] a_acReadData, final int a_iNumberOfBytes) {
        mLineLock.lock();
        try {
            mRawData.append(mRxData);
            mRxData.setLength(0);
            if (mRawData.length() > 0) {
                byte[] pending = mRawData.toString().getBytes(StandardCharsets.US_ASCII);
                int count = Math.min(pending.length, a_acReadData.length);
                System.arraycopy(pending, 0, a_acReadData, 0, count);
                mRawData.delete(0, count);
                return count;
            }
            MtReturnResult result = mChannel.read(a_acReadData, a_iNumberOfBytes);
            int count = result.getRetCode();
            if (count > 0 && result.getBytes() != a_acReadData) {
                System.arraycopy(result.getBytes(), 0, a_acReadData, 0, count);
            }
            return count;
        } finally {
            mLineLock.unlock();
        }
    }

    /**
     * Raw write for the maintenance channel. It waits for no read: a command's reply that comes
     * meanwhile is kept for the raw read (see transactList).
     */
    @Override
    public int write(final byte[] a_strCommand) {
        return mChannel.write(a_strCommand);
    }

    @Override
    public void shutdown() {
        mRunning = false;
        mGetWeightEnabled = false;
        if (mWeightThread != null) {
            mWeightThread.interrupt();
        }
        mAsyncExecutor.shutdown();
        if (mChannel != mMtInterface) {
            mChannel.close();
        }
        mMtInterface.close();
    }

    /**
     * Writes the command and returns the first reply line starting with replyPrefix, or an error
     * line (ES, EL, ET); null when none comes in time.
     */
    private String transact(String command, String replyPrefix) {
        List<String> lines = transactList(command, replyPrefix, false);
        return lines.isEmpty() ? null : lines.get(0);
    }

    /**
     * Like transact for a reply of several lines ("X B ..." each but the last, "X A ..."): the
     * lines up to the last, or the error line; empty when the reply does not end in time.
     */
    private List<String> transactList(String command, String replyPrefix, boolean multiLine) {
        List<String> lines = new ArrayList<>();
        mLineLock.lock();
        try {
            if (mChannel.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII)) <= 0) {
                return lines;
            }
            long deadline = System.currentTimeMillis() + CMD_TIMEOUT_MS;
            String line;
            while ((line = readLine(deadline)) != null) {
                if (isErrorReply(line)) {
                    lines.clear();
                    lines.add(line);
                    return lines;
                }
                if (!line.startsWith(replyPrefix)) {
                    if (!mGetWeightEnabled) {
                        mRawData.append(line).append("\r\n");    // the maintenance channel's
                    }
                    continue;   // else a late reply to an earlier command
                }
                lines.add(line);
                if (!multiLine || line.startsWith(replyPrefix + "A")) {
                    return lines;
                }
            }
        } finally {
            mLineLock.unlock();
        }
        lines.clear();
        return lines;
    }

    private String readLine(long deadline) {
        byte[] buf = new byte[MAX_READ_LEN];
        while (true) {
            int end = mRxData.indexOf("\n");
            if (end >= 0) {
                String line = mRxData.substring(0, end).replace("\r", "");
                mRxData.delete(0, end + 1);
                return line;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            MtReturnResult result = mChannel.read(buf, (int) Math.min(left, READ_TIMEOUT_MS));
            if (result.getRetCode() > 0) {
                mRxData.append(new String(result.getBytes(), 0, result.getRetCode(), StandardCharsets.US_ASCII));
            } else if (result.getRetCode() != RETURN_CODE_INTERNAL_COMM_ERROR) {
                return null;    // the interface is closed or the channel failed
            }
        }
    }

    private static boolean isErrorReply(String line) {
        return line.startsWith("ES") || line.startsWith("EL") || line.startsWith("ET");
    }

    /** No reply is a communication error, an error line a device response error. */
    private static int errorCode(String line) {
        return (line == null) ? RETURN_CODE_INTERNAL_COMM_ERROR : RETURN_CODE_DEVICE_RESPONSE_ERROR;
    }

    /**
     * Result of a reply "CMD status ...": okStatus is success, I not executable (motion), + and -
     * out of range.
     */
    private static int replyCode(String line, char okStatus) {
        List<String> values = (line == null) ? null : words(line);
        if (values == null || isErrorReply(line) || values.size() < 2) {
            return errorCode(line);
        }
        char status = values.get(1).charAt(0);
        if (status == okStatus) {
            return RETURN_CODE_OK;
        }
        switch (status) {
            case 'I':
                return RETURN_CODE_WEIGHT_UNSTABLE;
            case '+':
                return RETURN_CODE_WEIGHT_OVERLOAD;
            case '-':
                return RETURN_CODE_WEIGHT_UNDERLOAD;
            default:
                return RETURN_CODE_DEVICE_RESPONSE_ERROR;
        }
    }

    private static String tareJson(String line, char okStatus) {
        int code = replyCode(line, okStatus);
        JSONObject json = new JSONObject();
        put(json, RET_JSON_KEY_STATUS, String.valueOf(code));
        if (code == RETURN_CODE_OK && words(line).size() >= 3) {
            put(json, RET_JSON_KEY_TARE, words(line).get(2));
        }
        return json.toString();
    }

    /** The words of a reply of at least count words; null for no reply, an error or a short one. */
    private static List<String> replyWords(String line, int count) {
        List<String> values = (line == null || isErrorReply(line)) ? null : words(line);
        return (values == null || values.size() < count) ? null : values;
    }

    /** The words of a reply line, split as ScaleCalibDrv.GetOneWrdFrmStr splits them. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        char[] chars = line.toCharArray();
        char[] word = new char[chars.length + 1];
        int[] wordLen = new int[1];
        int index = 0;
        while (index >= 0 && index < chars.length) {
            index = ScaleCalibDrv.GetOneWrdFrmStr(chars, index, word, wordLen);
            if (wordLen[0] > 0) {
                words.add(new String(word, 0, wordLen[0]));
            }
        }
        return words;
    }

    private static void put(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String generateJsonResult(int returnCode) {
        JSONObject json = new JSONObject();
        put(json, RET_JSON_KEY_STATUS, String.valueOf(returnCode));
        return json.toString();
    }
}
