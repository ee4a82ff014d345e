/*
 * Extends the weighing binder for maintenance clients, turning its unsupported write, read and
 * setMaintenanceCommand into calls on the current load cell while keeping every inherited weighing
 * operation. write and read pass raw bytes to and from the cell, and setMaintenanceCommand maps a
 * numeric command id to one cell or log-level action. Each of these fetches the cell afresh and
 * returns the device-not-exist code when there is none.
 */
package com.mt.retail.platform.weigh;

import android.os.RemoteCallbackList;

/**
 * Weigh Maintain 相关 内容共享
 */
class MtWeighMaintainBinder extends MtWeighBinderV1_1
{
    /**
     * Capacity of the buffer handed to the cell on each read.
     */
    private static final int MAX_READ_LEN = 1024;

    public static final int MAINTAIN_CMD_ID_DISABLE_GET_WEIGHT = 1;
    public static final int MAINTAIN_CMD_ID_ENABLE_GET_WEIGHT = 2;
    public static final int MAINTAIN_CMD_ID_SET_MASTER_KEY = 3;
    public static final int MAINTAIN_CMD_ID_CHECK_IF_KEY_ACTIVATE = 4;
    public static final int MAINTAIN_CMD_ID_GET_LOG_LEVEL = 5;
    public static final int MAINTAIN_CMD_ID_SET_LOG_LEVEL = 6;
    public static final int MAINTAIN_CMD_ID_ENABLE_HIGH_RES = 7;
    public static final int MAINTAIN_CMD_ID_GET_INTERFACE_TYPE = 8;

    MtWeighMaintainBinder(RemoteCallbackList<IMtWeighServiceListener> callbackList, IMtLogWeight logWeight)
    {
        super(callbackList, logWeight);
    }

    @Override
    public int write(String buf)
    {
        // 获取Load Cell Object
        IMtLoadCell loadCell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadCell)
            return RETURN_CODE_DEVICE_NOT_EXIST;
        // Bytes come from String.getBytes with the platform default charset; the cell's return
        // code goes back unchanged.
        return loadCell.write(buf.getBytes());
    }

    @Override
    public int read(MtWeighResult rsp, int timeOut)
    {
        if(null==rsp) {
            return RETURN_CODE_INVALID_INPUT_PARAMETER;
        }

        // 获取Load Cell Object
        IMtLoadCell loadCell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadCell)
            return RETURN_CODE_DEVICE_NOT_EXIST;

        byte[] byRsp = new byte[MAX_READ_LEN];
        int iResult = loadCell.read(byRsp, timeOut);
        // A non-positive result is passed straight back and rsp is left untouched. A positive
        // result is the byte count, so only that many bytes are copied and decoded into the
        // message; 12 bytes read gives a string built from exactly those 12.
        if(iResult<=0){
            return iResult;
        }else{
            byte[] byMsg = new byte[iResult];
            System.arraycopy(byRsp, 0, byMsg, 0, iResult);
            rsp.setMsg(new String(byMsg));
            return iResult;
        }
    }

    /**
     * Maintain命令映射函数
     */
    @Override
    public int setMaintenanceCommand(int cmdId, int intVal, String strVal)
    {
        // 获取Load Cell Object
        IMtLoadCell loadCell = MtLoadCellManager.getInstance().getLoadCell();
        // The cell is required even for the log-level commands, which do not use it.
        if (null == loadCell)
            return RETURN_CODE_DEVICE_NOT_EXIST;

        // Commands 1, 2 and 7 only trigger an action and then reach the final OK; every other
        // known id returns the value from the cell or the log handler as the call's result. For
        // ENABLE_HIGH_RES any non-zero intVal enables and 0 disables.
        switch(cmdId)
        {
            case MAINTAIN_CMD_ID_DISABLE_GET_WEIGHT:
                loadCell.stopGetWeight();
                break;

            case MAINTAIN_CMD_ID_ENABLE_GET_WEIGHT:
                loadCell.startGetWeight();
                break;

            case MAINTAIN_CMD_ID_ENABLE_HIGH_RES:
                loadCell.enableHighResolution(intVal != 0);
                break;

            case MAINTAIN_CMD_ID_SET_MASTER_KEY:
                return loadCell.autoSetMasterKeySet();

            case MAINTAIN_CMD_ID_CHECK_IF_KEY_ACTIVATE:
                return loadCell.isDynamicKeyActivated();

            case MAINTAIN_CMD_ID_GET_LOG_LEVEL:
                return getLogLevel(strVal);

            case MAINTAIN_CMD_ID_SET_LOG_LEVEL:
                return setLogLevel(strVal, intVal);

            case MAINTAIN_CMD_ID_GET_INTERFACE_TYPE:
                return loadCell.getMtInterface().getInterfaceType();

            // Unknown ids, including 0 and negatives, are rejected.
            default:
                return RETURN_CODE_INVALID_INPUT_PARAMETER;
        }

        return RETURN_CODE_OK;
    }
}
