package com.mt.retail.platform.weigh;

import android.annotation.SuppressLint;
import android.os.IBinder;
import android.os.ICashDrawerService;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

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
    private RemoteCallbackList<IMtWeighServiceListener> mRemoteCallbackList;
    private ICashDrawerService mCashBoxService;

    private IMtLogWeight mMtLogHandler;

    private String m_strTareResolution = "0.002";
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
            return generateJsonResult(-3);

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
            return generateJsonResult(-3);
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
            return -3;

        int rspCode = loadcell.doZero();
        MtLog.i("<== Rsp: %d.", rspCode);
        return rspCode;
    }

    @Override
    public int setZeroAsync() {
        MtLog.i("==> Rcv : setZeroAsync");

        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return -3;

        loadcell.doZeroAsync();
        return 0;
    }

    @Override
    public String setPresetTare(String strTareValue) {
        MtLog.i("==> Rcv: SetPresetTare: %s", strTareValue);

        // 精度统一进行四舍五入保留
        if(IsInvalidTareValue(strTareValue, m_strMaxPresetTare))
        {
            MtLog.w("SetPresetTare Invalid Tare: "+strTareValue);
            return generateJsonResult(-4);
        }

        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return generateJsonResult(-3);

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
            return -3;

        loadcell.doSetPresetTareAsync(tareValue);
        return 0;
    }

    @Override
    public String setTare() {
        MtLog.i("==> Rcv: SetTare");
        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return generateJsonResult(-3);

        String strResult = loadcell.doSetTare();
        MtLog.i("<== Rsp: %s.", strResult);
        return strResult;
    }

    @Override
    public int setTareAsync() {
        MtLog.i("==> Rcv : setTareAsync");
        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return -3;

        loadcell.doSetTareAsync();
        return 0;
    }

    @Override
    public int clearTare() {
        MtLog.i("==> Rcv: ClearTare");
        IMtLoadCell loadcell = MtLoadCellManager.getInstance().getLoadCell();
        if (null == loadcell)
            return -3;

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
                return -2;
            }

            return 0;
        }
        else
        {
            MtLog.w("CashDrawer is NULL!");
            return -8;
        }
    }

    @Override
    public int write(String buf)
    {
        /**
         * Pending
         */
        return -8;
    }

    @Override
    public int read(MtWeighResult data, int timeOut)
    {
        /**
         * Pending
         */
        return -8;
    }

    @Override
    public int setMaintenanceCommand(int cmdId, int param, String str) {
        /**
         * Pending
         */
        return -8;
    }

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

    public int getLogLevel(String LogType)
    {
        if (null == mMtLogHandler)
            return 5;
        return mMtLogHandler.getLogLevel(LogType);
    }

    public int setLogLevel(String LogType, int LogLevel)
    {
        if (null == mMtLogHandler)
            return -13;
        return mMtLogHandler.setLogLevel(LogType, LogLevel);
    }

    /**
     * Tare预置值是否有效
     * @param strTareValue
     * @return true: 预置值非法；false: 预置值合法
     */
    private boolean IsInvalidTareValue(String strTareValue, String strMaxPresetTare)
    {
        if (!CommonUtil.isDouble(strTareValue) || !CommonUtil.isDouble(strMaxPresetTare))
            return true;

        Double doubleTareValue = Double.parseDouble(strTareValue);
        Double doubleMaxPresetTare = Double.parseDouble(strMaxPresetTare);

        if ((doubleTareValue < 0) || (doubleTareValue > doubleMaxPresetTare))
            return true;

        return false;
    }

    private void initCashBoxService() {

        try {
            @SuppressLint("PrivateApi") Method getService = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class);
            IBinder cashBoxBinder = (IBinder) getService.invoke(null, "CashDrawer");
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
    private String generateJsonResult(int iReturnCode) {
        JSONObject JsonResult = new JSONObject();
        try
        {
            JsonResult.put("result", String.valueOf(iReturnCode));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return JsonResult.toString();
    }
}
