/*
 * Serves the weighing client's remote calls by fetching the current load cell from
 * MtLoadCellManager on every call and forwarding to it. A cell that appears or disappears later is
 * therefore picked up without rebinding. String-returning calls hand back the cell's JSON
 * unchanged, or a {"result": code} JSON from generatejsonResult when no cell exists or input is
 * rejected; int-returning calls return the code directly. Listeners go into a RemoteCallbackList
 * supplied by the owning service, which also broadcasts later events to them. The cash drawer
 * binder is looked up once in the constructor, while write, read and setMaintenanceCommand answer
 * not-supported and are overridden by the maintenance subclass.
 */
package com.mt.retail.platform.weigh;

import android.annotation.SuppressLint;
import android.os.IBinder;
import android.os.ICashDrawerService;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.mt.retail.mtutil.CommonUtil;
import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * 电子秤相关接口实现
 */
class MtWeighBinderV1_1 extends IMtWeighService.Stub implements IMtReturnCodeConstants
{
    /**
     * Shared with the service and every other binder it creates, so a listener registered here
     * also receives the service's broadcasts.
     */
    private RemoteCallbackList<IMtWeighServiceListener> mRemoteCallbackList;
    /**
     * Null when the CashDrawer system service could not be found; openCashDrawer then reports not
     * supported.
     */
    private ICashDrawerService mCashBoxService;

    /**
     * Log-level backend; when null, getLogLevel and setLogLevel fall back to fixed values instead
     * of delegating.
     */
    private IMtLogWeight mMtLogHandler;

    /**
     * Step that a preset tare is rounded to before it is sent to the cell.
     */
    private String m_strTareResolution = "0.002";
    /**
     * Inclusive upper bound for a preset tare; values above it, or below zero, are rejected.
     */
    private String m_strMaxPresetTare = "6.000";

    MtWeighBinderV1_1(RemoteCallbackList<IMtWeighServiceListener> callbackList, IMtLogWeight logWeight)
    {
        mRemoteCallbackList = callbackList;
        mMtLogHandler = logWeight;
        initCashBoxService();
    }

    @Override
    public String getBaseInfo() {
        MtLog.i("==> Rcv Req: getBaseInfo.");
        IMtLoadCell loadCell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadCell)
            return generatejsonResult(RETURN_CODE_DEVICE_NOT_EXIST);

        String strResult = loadCell.doGetBaseInfo();
        MtLog.i("<== Rsp: %s.", strResult);
        return strResult;
    }

    @Override
    public String getWeight()
    {
        MtLog.v("==> Rcv: GetWeight");
        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
        {
            return generatejsonResult(RETURN_CODE_DEVICE_NOT_EXIST);
        }

        String strResult = loadcell.getWeightFromLocal();
        MtLog.v("<== Rsp: %s.", strResult);
        return strResult;
    }

    @Override
    public int setZero() {
        MtLog.i("==> Rcv : SetZero");

        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return RETURN_CODE_DEVICE_NOT_EXIST;

        int rspCode = loadcell.doZero();
        MtLog.i("<== Rsp: %d.", rspCode);
        return rspCode;
    }

    @Override
    public int setZeroAsync() {
        MtLog.i("==> Rcv : setZeroAsync");

        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return RETURN_CODE_DEVICE_NOT_EXIST;

        // Only reports that the request was handed to the cell; OK here says nothing about whether
        // zeroing succeeded.
        loadcell.doZeroAsync();
        return RETURN_CODE_OK;
    }

    @Override
    public String setPresetTare(String strTareValue) {
        // Validation runs before the device lookup, so malformed or out-of-range input is reported
        // as an invalid parameter even when no load cell exists. For example "7" exceeds the 6.000
        // limit and "-0.5" is negative, so both are rejected, while "2.5" passes.
        MtLog.i("==> Rcv: SetPresetTare: %s", strTareValue);

        // 精度统一进行四舍五入保留
        if(IsInvalidTareValue(strTareValue, m_strMaxPresetTare))
        {
            MtLog.w("SetPresetTare Invalid Tare: "+strTareValue);
            return generatejsonResult(RETURN_CODE_INVALID_INPUT_PARAMETER);
        }

        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return generatejsonResult(RETURN_CODE_DEVICE_NOT_EXIST);

        // Only values that passed the range check reach MtRound, so it always gets a parseable
        // number from 0 to 6.000 to snap to the 0.002 step.
        strTareValue = new MtRound().GetRoundValue(strTareValue, m_strTareResolution);
        String strResult = loadcell.doSetPresetTare(strTareValue);
        MtLog.i("<== Rsp: %s.", strResult);
        return strResult;
    }

    @Override
    public int setPresetTareAsync(String tareValue) {
        MtLog.i("==> Rcv: setPresetTareAsync: %s", tareValue);

        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return RETURN_CODE_DEVICE_NOT_EXIST;

        // The value goes to the cell as given; unlike setPresetTare it is neither range-checked
        // nor rounded here.
        loadcell.doSetPresetTareAsync(tareValue);
        return RETURN_CODE_OK;
    }

    @Override
    public String setTare() {
        MtLog.i("==> Rcv: SetTare");
        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return generatejsonResult(RETURN_CODE_DEVICE_NOT_EXIST);

        String strResult = loadcell.doSetTare();
        MtLog.i("<== Rsp: %s.", strResult);
        return strResult;
    }

    @Override
    public int setTareAsync() {
        MtLog.i("==> Rcv : setTareAsync");
        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return RETURN_CODE_DEVICE_NOT_EXIST;

        loadcell.doSetTareAsync();
        return RETURN_CODE_OK;
    }

    @Override
    public int clearTare() {
        MtLog.i("==> Rcv: ClearTare");
        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return RETURN_CODE_DEVICE_NOT_EXIST;

        int rspCode = loadcell.doClearTare();
        MtLog.i("<== Rsp: %d.", rspCode);
        return rspCode;
    }

    @Override
    public int openCashDrawer()
    {
        MtLog.d("==> Rcv: openCashDrawer");

        if(mCashBoxService!=null)
        {
            try {
                mCashBoxService.open();
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed binder call to the drawer service is reported as a remote-communication
                // error code rather than thrown to the client.
                return RETURN_CODE_REMOTE_COMM_ERROR;
            }

            return RETURN_CODE_OK;
        }
        else
        {
            MtLog.w("CashDrawer is NULL!");
            return RETURN_CODE_DEVICE_NOT_SUPPORTED;
        }
    }

    /**
     * Plain weighing clients get not-supported here; MtWeighMaintainBinder overrides this together
     * with read and setMaintenanceCommand.
     */
    @Override
    public int write(String buf)
    {
        /**
         * Pending
         */
        return RETURN_CODE_DEVICE_NOT_SUPPORTED;
    }

    @Override
    public int read(MtWeighResult data, int timeOut)
    {
        /**
         * Pending
         */
        return RETURN_CODE_DEVICE_NOT_SUPPORTED;
    }

    @Override
    public int setMaintenanceCommand(int cmdId, int param, String str) {
        /**
         * Pending
         */
        return RETURN_CODE_DEVICE_NOT_SUPPORTED;
    }

    /**
     * After registering, the current weight and base info are pushed to the new listener at once,
     * so it has a starting state before any broadcast. With no cell, each push carries the
     * device-not-exist JSON. A RemoteException from these pushes propagates to the caller with the
     * listener already registered.
     */
    @Override
    public void registerCallback(IMtWeighServiceListener callback) throws RemoteException {
        // 将Listener对象注册至RemoteCallbackList中，会自动处理client异常断开的情形，无需再维护
        mRemoteCallbackList.register(callback);

        // register后，端侧获取事件发布
        callback.onWeightChanged(getWeight());
        callback.onBaseInfoChanged(getBaseInfo());

        MtLog.w("=========  Weight registerCallback =========");
    }

    @Override
    public void unregisterCallback(IMtWeighServiceListener callback) {
        mRemoteCallbackList.unregister(callback);
        MtLog.w("=========  Weight unregisterCallback =========");
    }

    /**
     * Without a log handler the level reads as Log.WARN.
     */
    public int getLogLevel(String logType)
    {
        if (null == mMtLogHandler)
            return Log.WARN;
        return mMtLogHandler.getLogLevel(logType);
    }

    /**
     * Without a log handler a change fails with the unknown-error code.
     */
    public int setLogLevel(String logType, int logLevel)
    {
        if (null == mMtLogHandler)
            return RETURN_CODE_UNKNOWN_ERROR;
        return mMtLogHandler.setLogLevel(logType, logLevel);
    }

    /**
     * Tare预置值是否有效
     * @param strTareValue
     * @return true: 预置值非法；false: 预置值合法
     */
    private boolean IsInvalidTareValue(String strTareValue, String strMaxPresetTare)
    {
        // Anything CommonUtil.isDouble rejects, including a malformed limit, counts as invalid.
        if (!CommonUtil.isDouble(strTareValue) || !CommonUtil.isDouble(strMaxPresetTare))
            return true;

        double doubleTareValue = Double.parseDouble(strTareValue);
        double doubleMaxPresetTare = Double.parseDouble(strMaxPresetTare);

        // Both bounds are inclusive: 0 and exactly 6.000 are accepted.
        if ((doubleTareValue < 0) || (doubleTareValue > doubleMaxPresetTare))
            return true;

        return false;
    }

    private void initCashBoxService() {

        try {
            // ServiceManager is a hidden platform class, so getService is reached by reflection
            // and invoked statically with the name "CashDrawer". Any failure to find the class or
            // method, or to invoke it, is caught and leaves mCashBoxService null.
            @SuppressLint("PrivateApi") Method getService = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class);
            IBinder cashBoxBinder = (IBinder) getService.invoke(null, "CashDrawer");
            // Stub.asInterface returns null for a null binder, so an unregistered service also
            // leaves the field null.
            mCashBoxService = ICashDrawerService.Stub.asInterface(cashBoxBinder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成指定结构Json串
     * @param  iReturnCode 结果值
     * @return String 传递回Client的Json串
     */
    private String generatejsonResult(int iReturnCode) {
        JSONObject jsonResult = new JSONObject();
        try
        {
            // The code is stored as a string, so an int 5 reaches the client as {"result":"5"}.
            jsonResult.put("result", String.valueOf(iReturnCode));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonResult.toString();
    }
}
