package com.mt.retail.platform.weigh;

import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.platform.interfacemodule.IMtInterface;

/**
 * Result codes of IMtReturnCodeConstants are inherited here, so implementations and callers can
 * use them unqualified; onZeroFinished reports such a code.
 */
public interface IMtLoadCell extends IMtReturnCodeConstants {

    /**
     * Keys of the JSON format in which the information is delivered by the LoadCell.
     */
    String RET_JSON_KEY_RESOLUTION = "resolution";
    /**
     * These key strings are the JSON contract with readers of the results; renaming a constant is
     * harmless, changing its string value breaks every parser.
     */
    String RET_JSON_KEY_MAX_WEIGHT = "maxWeight";
    String RET_JSON_KEY_MIN_WEIGHT = "minWeight";
    String RET_JSON_KEY_WEIGHT_HIGH_RES = "highResolution";

    /**
     * The status lives under "result", not "status"; look it up through this constant, not by
     * guessing from its name.
     */
    String RET_JSON_KEY_STATUS = "result";
    String RET_JSON_KEY_WEIGHT_NET = "net";
    String RET_JSON_KEY_TARE = "tare";
    String RET_JSON_KEY_ZERO = "zero";
    String RET_JSON_KEY_UNIT = "unit";
    /**
     * The key string "systemVersion" differs from the constant name; code that reads the JSON must
     * use the string.
     */
    String RET_JSON_KEY_LC_VERSION = "systemVersion";
    String RET_JSON_KEY_GEO_CODE = "geoCode";
    String RET_JSON_KEY_TARE_TYPE = "tareType";
    String RET_JSON_KEY_MIN_RANGE = "minRange";
    String RET_JSON_KEY_MAX_RANGE = "maxRange";
    String RET_JSON_KEY_RANGE_NUMBER = "rangeNumber";
    /**
     * Tare unit and preset tare limits use their own keys, separate from the weight unit and range
     * keys above.
     */
    String RET_JSON_KEY_TARE_UNIT = "tareUnit";
    String RET_JSON_KEY_MAX_PRESET_TARE = "maxPresetTare";
    String RET_JSON_KEY_MIN_PRESET_TARE = "minPresetTare";

    /**
     * Initializing of the LoadCell Manager.
     */
    void doInit();

    /**
     * Read weight in continuous mode (callback).
     */
    void startGetWeight();

    /**
     * Stops reading weight in continuous mode (callback).
     */
    void stopGetWeight();

    /**
     * Get weight SYNCHRON but from local, e.g. weight is not over asynch probed from lc.
     *
     * @return weight data in format of JSON
     */
    String getWeightFromLocal();

    /**
     * Get weight SYNCHRON from LoadCell.
     *
     * @return weight data in format of JSON
     */
    String doGetWeight();

    /**
     * Get base info from LoadCell.
     *
     * @return base info in format of JSON
     */
    String doGetBaseInfo();

    /**
     * Get weight range.
     *
     * @return weight data in format of JSON
     */
    String doGetRange();

    /**
     * Get version of LC F/W.
     *
     * @return data in format of JSON
     */
    String doGetVersion();

    /**
     * Get GeoCode of LC.
     *
     * @return data in format of JSON
     */
    String doGetGeoCode();

    /**
     * Get MaxPresetTare of LC.
     *
     * @return data in format of JSON
     */
    String doGetMaxPresetTare();

    /**
     * Zero the BSI.
     *
     * @return result of zero
     */
    int doZero();

    /**
     * Zero reset asynchron via {@link ILoadCellModelListener onZeroFinished}().
     */
    void doZeroAsync();

    /**
     * Tare the BSI.
     *
     * @return result of tare
     */
    String doSetTare();

    /**
     * Tare Asynch via {@link ILoadCellModelListener onTareFinished}().
     */
    void doSetTareAsync();

    /**
     * Taring with preset tare value.
     *
     * @return result of taring
     */
    String doSetPresetTare(String a_strTareValue);

    /**
     * Taring with preset tare value Asynch via {@link ILoadCellModelListener onTareFinished}().
     *
     * @param a_strTareValue requested tare value
     */
    void doSetPresetTareAsync(final String a_strTareValue);

    /**
     * Clear of tare value.
     *
     * @return result of clear
     */
    int doClearTare();

    /**
     * Returns whether the dynamic key is activated.
     *
     * @return activation state
     */
    int isDynamicKeyActivated();

    /**
     * Turns high resolution on/off.
     *
     * @param a_bEnable on/off
     */
    void enableHighResolution(final boolean a_bEnable);

    /**
     * Unlocks XM.
     *
     * @return result of unlocking
     */
    int unlockXM();

    /**
     * Counterpart of unlockXM, returning an int result in the same way.
     */
    int unlockXP();

    /**
     * Auto sets sl master key.
     *
     * @return result of auto setting
     */
    int autoSetMasterKeySet();

    /**
     * Get interface of loadcell instance.
     *
     * @return loadcell interface
     */
    IMtInterface getMtInterface();


    /**
     * Open Port.
     */
    boolean open();

    /**
     * Close Port.
     */
    boolean close();

    /**
     * Communication read.
     *
     * @param a_acReadData buffer for the read data
     * @param a_iNumberOfBytes number of bytes
     * @return result of commanication read or error
     */
    int read(final byte[] a_acReadData, final int a_iNumberOfBytes);

    /**
     * Communication write.
     *
     * @param a_strCommand command with arguments as bytes
     * @return result of communication write or error
     */
    int write(final byte[] a_strCommand);

    /**
     * Shutdown the Manager.
     */
    void shutdown();

}
