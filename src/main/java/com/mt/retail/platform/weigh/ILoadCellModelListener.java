package com.mt.retail.platform.weigh;

/**
 * Reports loadcell events to the application.
 */
public interface ILoadCellModelListener {
    /**
     * Reports zeroing outcome.
     * @param errorCode result or error code as specified in {@link com.mt.retail.mtutil.IMtReturnCodeConstants}
     */
    void onZeroFinished(int errorCode);

    /**
     * Reports tare outcome.
     * @param retJson result in JSON format
     */
    void onTareFinished(String retJson);

    /**
     * Reports new weight value.
     * @param weightJson  in JSON format
     */
    void onWeightUpdated(String weightJson);

    /**
     * Reports new base info.
     * @param baseInfoJson  in JSON format
     */
    void onBaseInfoUpdated(String baseInfoJson);
}
