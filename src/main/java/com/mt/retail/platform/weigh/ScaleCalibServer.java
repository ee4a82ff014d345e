/*
 * Runs a scale loadcell through identification, calibration, sealing, weighing commands, weight
 * polling and firmware update. It reports progress to two UI listeners and, for commands, a yes/no
 * response through LmesServerInterface. A polling loop (CalibServerRunnable) watches the
 * connection and interface type. Depending on the mode, it starts the ident read, requests weight
 * readings or advances the firmware-update state machine. Driver events arrive through
 * mServerListener: firmware events set mUpdateFwStatus directly, and all other events become
 * Messages for a HandlerThread. Calibration runs on a pool thread that blocks on a semaphore
 * between steps until the handler releases it. initialize() must run before the loop or any
 * command, because it sets the handler and the response interface.
 */
package com.mt.retail.platform.weigh;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.mt.retail.mtutil.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;

/**
 * Singleton holding the shared state flags. The polling loop, the handler thread, the calibration
 * pool thread and outside callers all read and write these plain fields.
 */
public class ScaleCalibServer {
	
	/**
	 * Callback back to the command side. sendLmesCmdRsp carries each command's outcome, the two
	 * form flags decide where notifications are routed, and getWeightDataStr receives the net
	 * weight string on every weight event. It is called without a null check, so initialize() must
	 * have set it first.
	 */
	public static interface LmesServerInterface {
		public void sendLmesCmdRsp(boolean isSuccess);
		public boolean isInScaleCalibFormFlag();
		public boolean isInScaleWeighingFormFlag();
		public void getWeightDataStr(String weightDataStr);
	}
	
	/**
	 * notifyID is one of the EVT_CALIB_SRV_* constants below, and notifyStr is either a fixed
	 * message or the driver's raw response text.
	 */
	public static interface UiListener {
		public void onNewData(int notifyID, String notifyStr);
	}
	
	private static final String TAG=ScaleCalibServer.class.getSimpleName();
	
	/**
	 * Volatile so the double-checked locking in getInstance() publishes a fully built object.
	 * cleanup() sets it back to null, so the next getInstance() builds a fresh instance with reset
	 * flags.
	 */
	public static volatile ScaleCalibServer sScaleCalibServer = null;
	
	/**
	 * IDs sent to the UI listeners. For some of them, calibFormUiNotify also sends a command
	 * response, for example CALIB_SUCCESS sends true and CALIB_TIMEOUT sends false.
	 */
	public static final int EVT_CALIB_SRV_DISPDATA_REFRESH             =  1;
	public static final int EVT_CALIB_SRV_FORM_DESTROY                 =  2;
	public static final int EVT_CALIB_SRV_IDENTDATA_START              =  3;
	public static final int EVT_CALIB_SRV_IDENTDATA_SUCCESS            =  4;
	public static final int EVT_CALIB_SRV_IDENTDATA_NORESPONSE         =  5;
	public static final int EVT_CALIB_SRV_CALIB_START                  =  6;
	public static final int EVT_CALIB_SRV_CALIB_ZERO_START             =  7;
	public static final int EVT_CALIB_SRV_CALIB_SPAN_START             =  8;
	public static final int EVT_CALIB_SRV_CALIB_UNLOAD_START           =  9;
	public static final int EVT_CALIB_SRV_CALIB_SUCCESS                = 10;
	public static final int EVT_CALIB_SRV_CALIB_TIMEOUT                = 11;
	public static final int EVT_CALIB_SRV_CALIB_CANCEL                 = 12;
	public static final int EVT_CALIB_SRV_CALIB_NORESPONSE             = 13;
	public static final int EVT_CALIB_SRV_SEALSET_START                = 14;
	public static final int EVT_CALIB_SRV_SEALSET_SUCCESS              = 15;
	public static final int EVT_CALIB_SRV_SEALSET_NORESPONSE           = 16;
	public static final int EVT_CALIB_SRV_SEALBRK_START                = 18;
	public static final int EVT_CALIB_SRV_SEALBRK_SUCCESS              = 19;
	public static final int EVT_CALIB_SRV_SEALBRK_NORESPONSE           = 20;
	public static final int EVT_CALIB_SRV_WEIGHING_SUCCESS             = 21;
	public static final int EVT_CALIB_SRV_WEIGHING_FAILURE             = 22;
	public static final int EVT_CALIB_SRV_WEIGHING_NORESPONSE          = 23;
	public static final int EVT_CALIB_SRV_LMES_APP_STATUS_INFO         = 24;
	public static final int EVT_CALIB_SRV_SET_UCAZT                    = 25;
	public static final int EVT_CALIB_SRV_GET_UCAZT                    = 26;
	public static final int EVT_CALIB_SRV_UCAZT_FAILURE                = 27;
	public static final int EVT_CALIB_SRV_SET_UCTEST2                  = 28;
	public static final int EVT_CALIB_SRV_GET_UCTEST2                  = 29;
	public static final int EVT_CALIB_SRV_UCTEST2_FAILURE              = 30;
	public static final int EVT_CALIB_SRV_LMES_PREPARECALIB            = 31;
	public static final int EVT_CALIB_SRV_LMES_SETCONFIGINDEX          = 32;
	public static final int EVT_CALIB_SRV_LMES_SETCONFIGFILTER         = 33;
	public static final int EVT_CALIB_SRV_LMES_SETCONFIGGEO            = 34;
	public static final int EVT_CALIB_SRV_LMES_START_SPAN              = 35;
	public static final int EVT_CALIB_SRV_LMES_START_UNLOAD            = 36;
	public static final int EVT_CALIB_SRV_LMES_START_SETSEAL           = 37;
	public static final int EVT_CALIB_SRV_LMES_START_BREAKSEAL         = 38;
	public static final int EVT_CALIB_SRV_LMES_OPEN_CASHBOX            = 40;
	public static final int EVT_CALIB_SRV_PRINT_PRICE_RESULT           = 41;
	public static final int EVT_CALIB_SRV_UPDATE_SCALE_INFO            = 42;
	
	
	public static final int EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_END        = 51;
	public static final int EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL       = 52;
	public static final int EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_PERCENT    = 53;
	public static final int EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_ERASE_START= 54;
	public static final int EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_ERASE_END  = 55;
	
	/**
	 * Firmware-update states, driven partly by the loop and partly by mServerListener. The normal
	 * path is NONE, BOOT, SYNC_SEND, SYNC_WAIT, SYNC_END, CHECK_HWID_BUSY, CHECK_HWID_END,
	 * ERASE_BUSY, ERASE_END, WRITE_BUSY, WRITE_END and back to NONE. Each *_FAIL state is reported
	 * once by the loop and then returns to NONE.
	 */
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_NONE              = 0;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_BOOT              = 1;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_SEND         = 2;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_WAIT         = 3;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_END          = 4;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_FAIL         = 5;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_BUSY        = 6;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_END         = 7;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_FAIL        = 8;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_BUSY        = 9;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_END         =10;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_FAIL        =11;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_BUSY   =12;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_END    =13;
	public static final int UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_FAIL   =14;
	
	/**
	 * Step values taken by startCalibStepConfirm(), one for each user confirmation during
	 * calibration.
	 */
	public static final int CALIB_STEP_ZERO       = 0;        
	public static final int CALIB_STEP_SPAN       = 1;         
	public static final int CALIB_STEP_UNLOAD     = 2;     
	                            
	public static final int GEO_TYPE_CALIB        = 0;                   
	public static final int GEO_TYPE_USER         = 1;                   
	                    
	/**
	 * Function IDs for runFunction(). IDs 1 to 5 are also gated by isNoOtherTaskRunning().
	 */
	public static final int FUNCTION_IDENTDATA    = 1;         
	public static final int FUNCTION_CALIB        = 2;                   
	public static final int FUNCTION_SET_SEAL     = 3;         
	public static final int FUNCTION_BREAK_SEAL   = 4;         
	public static final int FUNCTION_DO_WEIGHING  = 5;                   
	public static final int FUNCTION_READ_WEIGHT  = 6;                   	
	
	private HandlerThread mHandlerThread = null;
	private Handler handler = null;
	
	/**
	 * Each flag holds one of the four-state values declared below: INVALID 0, REQUEST 1, VALID 2,
	 * FAILED -1. The families share these numbers, so initialising the seal, break and weighing
	 * flags with CALIB_INVALID gives the same value as their own INVALID constant.
	 */
	public int mGetScaleIdentDataFlag = CALIB_INVALID;              
	public int mSealSettingFlag = CALIB_INVALID;                    
	public int mCalibFlag = CALIB_INVALID;                          
	public int mBreakSealFlag = CALIB_INVALID;                      
	public int mDoWeighingFlag = CALIB_INVALID; 
	
	public boolean mScaleCalibStartFlag = false;
	public int mScaleCalibAddWeight = 0;
	public ScaleCalibSics mScaleCalibSics = new ScaleCalibSics();
	
	/**
	 * Write-phase progress counters. The length comes from the file, the count is the characters
	 * sent so far, and the block is length/20, so each completed block is 5 percent. Saved starts
	 * at -1 so that the first non-zero block is always reported.
	 */
	public String mUpdateFwFileName="";
	public int mUpdateFwFileLength=0;
	public int mUpdateFwDataCount=0;
	public int mUpdateFwDataBlock=0;
	public int mUpdateFwBlockCount=0;
	public int mUpdateFwBlockCountSaved=-1;
	/**
	 * Time the last firmware line was sent. The loop uses it to push the next line when no
	 * acknowledgment arrives within 500 ms.
	 */
	private long mLastUpdateNextDataTime=0;
	/**
	 * Expected hardware ID set by the caller. In CHECK_HWID_END it is compared to ScaleCalibDrv's
	 * mUpdateFwHwID, and erasing starts only on an exact match.
	 */
	public String mUpdateFwHwID="";
	
	private UiListener mCalibFormUiListener = null;
	private UiListener mWeighingFormUiListener = null;
	private LmesServerInterface mLmesServerInterface = null;
	
	/**
	 * The handler judges weighing responses by whether the driver text contains these substrings.
	 */
	private static final String SUCCESS_STR = "success";
	private static final String FAILURE_STR = "failure";
	/**
	 * First character of the startWeighing() parameter, which selects the weighing command.
	 */
	public static final char WEIGHING_CMD_ZERO = '1';
	public static final char WEIGHING_CMD_TARE = '2';
	public static final char WEIGHING_CMD_PRETARE = '3';
	public static final char WEIGHING_CMD_CLEAR_PRETARE = '4';
	public static final char WEIGHING_CMD_AUTOZEROTRACK = '5';
	public static final char WEIGHING_CMD_UCAZT = '6';
	
	//for mReadWeightFlag
	private static final int READ_WEIGHT_INVALID = -1;
	/**
	 * mReadWeightFlag is REQUEST while weight polling is active and INVALID while it is stopped;
	 * no other value is used.
	 */
	private static final int READ_WEIGHT_REQUEST = 1;
	
	public static final int IDENT_DATA_VALID = 2;
	private static final int IDENT_DATA_REQUEST = 1;
	private static final int IDENT_DATA_INVALID = 0;
	private static final int IDENT_DATA_FAILED = -1;
	
	public static final int CALIB_REQUEST = 1;
	private static final int CALIB_VALID = 2;
	private static final int CALIB_INVALID = 0;
	private static final int CALIB_FAILED = -1;
	
	public static final int SEAL_SETTING_REQUEST = 1;
	private static final int SEAL_SETTING_VALID = 2;
	private static final int SEAL_SETTING_INVALID = 0;
	private static final int SEAL_SETTING_FAILED = -1;
	public static final int SEAL_BREAK_REQUEST = 1;
	private static final int SEAL_BREAK_VALID = 2;
	private static final int SEAL_BREAK_INVALID = 0;
	private static final int SEAL_BREAK_FAILED = -1;
	
	public static final int DO_WEIGHING_REQUEST = 1;
	private static final int DO_WEIGHING_VALID = 2;
	private static final int DO_WEIGHING_INVALID = 0;
	private static final int DO_WEIGHING_FAILED = -1;
	
	private int mReadWeightFlag = READ_WEIGHT_INVALID;
	
	/**
	 * Becomes true once the loop's SIX2 check succeeds. Until then, in app mode, the loop neither
	 * reads ident data nor requests weight, and the handler drops weight events. initData() clears
	 * it.
	 */
	private boolean mSIX2WeightValidFlag = false;
	
	private CalibServerRunnable mCalibServerRunnable = null;
	
	/**
	 * Milliseconds without a write acknowledgment before the loop sends the next firmware line
	 * anyway.
	 */
	private static final int UPDATE_LOADCELL_FIRMWARE_TIME_OUT_TIME = 500;
	
	/**
	 * Reader shared by updateFirmwareGetHwid() and the write phase. Whichever user finishes closes
	 * it and sets it to null.
	 */
	private BufferedReader mUpdateFwReader = null;
	
	/**
	 * Starts with no permits, so scaleCalibProcessWait() blocks until the handler calls
	 * scaleCalibProcessGo().
	 */
	private volatile Semaphore mScaleCalibEndSemaphore = new Semaphore(0);
	
	private ScaleCalibServer() {
		initData();
	}
	
	/**
	 * Double-checked locking. The volatile field makes the unsynchronized first check see a fully
	 * constructed object.
	 */
	public static ScaleCalibServer getInstance() {
		if (sScaleCalibServer==null) {
			synchronized (ScaleCalibServer.class) {
				if (sScaleCalibServer==null) {
					sScaleCalibServer = new ScaleCalibServer();
				}
			}
		}
		return sScaleCalibServer;
	}
	
	/**
	 * Skipped while an ident read is in progress (REQUEST), so a running startIdentData() keeps
	 * its flag. Otherwise it sets ident back to INVALID, which makes the loop read ident data
	 * again the next time the calibration form is shown. It also resets the SIX2 check, the
	 * firmware state and the calibration, seal and weighing flags.
	 */
	public void initData()
	{
		if(mGetScaleIdentDataFlag!=IDENT_DATA_REQUEST){
			mGetScaleIdentDataFlag = IDENT_DATA_INVALID;
			mSIX2WeightValidFlag = false;
			mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
			resetScaleCalibFlag();
		}
	}
	
	/**
	 * Sets the calibration, seal, break-seal and weighing flags to 0, the INVALID value of each
	 * family. This unblocks isNoOtherTaskRunning() after a failure.
	 */
	public void resetScaleCalibFlag()
	{
		mCalibFlag = CALIB_INVALID;
		mSealSettingFlag = CALIB_INVALID;
		mBreakSealFlag = CALIB_INVALID;
		mDoWeighingFlag = CALIB_INVALID;
	}
	
	/**
	 * Reads the last ident data, so the result reflects the most recent successful read and not a
	 * live query.
	 */
	public boolean isScaleApprovalActivated()
	{
		if(getScaleIdentData().IsApprovalActivated){
			return true;
		}
		return false;
	}
	/**
	 * Needs both approval activated and the loadcell paired; either one alone gives false.
	 */
	public boolean isLoadcellPaired()
	{
		if(getScaleIdentData().IsApprovalActivated && getScaleIdentData().IsLoadcellPaired){
			return true;
		}
		return false;
	}
	
	/**
	 * True only between startCalib() setting REQUEST and the handler or startCalib() setting VALID
	 * or FAILED.
	 */
	public boolean isInCalibProcess()
	{
		if(mCalibFlag==CALIB_REQUEST){
			return true;
		}
		return false;
	}
	
	private void weighingFormUiNotify(int notifyID, String notifyStr)
	{
		if(mWeighingFormUiListener != null){
			mWeighingFormUiListener.onNewData(notifyID, notifyStr);
		}
	}
	
	/**
	 * Forwards the event to the calibration form if one is registered, then turns outcome IDs into
	 * a command response. Success and the three step-start prompts send true. No-response, timeout
	 * and cancel send false. Every other ID, including the ident events, sends nothing.
	 */
	private void calibFormUiNotify(int notifyID, String notifyStr)
	{
		if(mCalibFormUiListener != null){
			mCalibFormUiListener.onNewData(notifyID, notifyStr);
		}
		
		switch(notifyID){
		case EVT_CALIB_SRV_CALIB_NORESPONSE:
			mLmesServerInterface.sendLmesCmdRsp(false);
			break;
		case EVT_CALIB_SRV_CALIB_TIMEOUT:
			mLmesServerInterface.sendLmesCmdRsp(false);
			break;
		case EVT_CALIB_SRV_CALIB_CANCEL:
			mLmesServerInterface.sendLmesCmdRsp(false);
			break;
		case EVT_CALIB_SRV_CALIB_SUCCESS:
			mLmesServerInterface.sendLmesCmdRsp(true);
			break;
		case EVT_CALIB_SRV_SEALSET_NORESPONSE:
			mLmesServerInterface.sendLmesCmdRsp(false);
			break;
		case EVT_CALIB_SRV_SEALSET_SUCCESS:
			mLmesServerInterface.sendLmesCmdRsp(true);
			break;
		case EVT_CALIB_SRV_SEALBRK_NORESPONSE:
			mLmesServerInterface.sendLmesCmdRsp(false);
			break;
		case EVT_CALIB_SRV_SEALBRK_SUCCESS:
			mLmesServerInterface.sendLmesCmdRsp(true);
			break;
		case EVT_CALIB_SRV_CALIB_ZERO_START:
			mLmesServerInterface.sendLmesCmdRsp(true);
			break;
		case EVT_CALIB_SRV_CALIB_SPAN_START:
			mLmesServerInterface.sendLmesCmdRsp(true);
			break;
		case EVT_CALIB_SRV_CALIB_UNLOAD_START:
			mLmesServerInterface.sendLmesCmdRsp(true);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Returns true when a function may start. Ident runs only from INVALID, so after a FAILED read
	 * it waits until initData() resets it. Calibration needs only valid ident data; runFunction()
	 * separately refuses a second run while one is in REQUEST. Seal, break-seal and weighing need
	 * their own flag INVALID, ident VALID, and calibration not in REQUEST or FAILED. For example,
	 * after a calibration timeout (mCalibFlag -1), weighing stays blocked until
	 * resetScaleCalibFlag().
	 */
	private boolean isNoOtherTaskRunning(int funcId)
	{
		switch(funcId){
		case FUNCTION_IDENTDATA:
			if(mGetScaleIdentDataFlag==IDENT_DATA_INVALID){
				return true;
			}
			break;
		case FUNCTION_CALIB:
			if(mGetScaleIdentDataFlag==IDENT_DATA_VALID){
				return true;
			}
			break;
		case FUNCTION_SET_SEAL:
			if(mSealSettingFlag==SEAL_SETTING_INVALID && 
			   mGetScaleIdentDataFlag==IDENT_DATA_VALID &&
			   (mCalibFlag==CALIB_INVALID || mCalibFlag==CALIB_VALID)){
				return true;
			}
			break;
		case FUNCTION_BREAK_SEAL:
			if(mBreakSealFlag==SEAL_BREAK_INVALID && 
			   mGetScaleIdentDataFlag==IDENT_DATA_VALID &&
			   (mCalibFlag==CALIB_INVALID || mCalibFlag==CALIB_VALID)){
				return true;
			}
			break;
		case FUNCTION_DO_WEIGHING:
			if(mDoWeighingFlag==DO_WEIGHING_INVALID && 
			   mGetScaleIdentDataFlag==IDENT_DATA_VALID &&
			   (mCalibFlag==CALIB_INVALID || mCalibFlag==CALIB_VALID)){
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Runs synchronously on the caller, normally the polling loop through runFunction(). Each
	 * query runs only if every earlier checked query returned true, so the first such failure
	 * skips the rest and ends in FAILED with a no-response event.
	 */
	private void startIdentData()
	{
		if(!isNoOtherTaskRunning(FUNCTION_IDENTDATA)){
			return;
		}
		
		mScaleCalibSics.mScaleSetting.initData();
		calibFormUiNotify(EVT_CALIB_SRV_IDENTDATA_START, "Start to Get Scale Info.");
		// Set before the first command so that an initData() call during the read does not reset
		// the flag.
		mGetScaleIdentDataFlag = IDENT_DATA_REQUEST;
		boolean ret=false;
		ret=mScaleCalibSics.calibCmd_EnableXM0000();
		if(ret){ret = mScaleCalibSics.calibCmd_EnableXP0000();}
		if(ret){ret = mScaleCalibSics.calibCmd_getWeightRange();}
		if(ret){ret = mScaleCalibSics.calibCmd_getMaxPretareWeight();}
		if(ret){ret = mScaleCalibSics.calibCmd_getRangeInfo();}
		if(ret){ret = mScaleCalibSics.calibCmd_getUserGeo();}
		if(ret){ret = mScaleCalibSics.calibCmd_getCalibGeo();}
		if(ret){ret = mScaleCalibSics.calibCmd_getFilter();}
		if(ret){ret = mScaleCalibSics.calibCmd_getSN();}
		if(ret){mScaleCalibSics.calibCmd_getSWID();}
		if(ret){ret = mScaleCalibSics.calibCmd_getApprovalActivatedStatus();}
		if(ret){ret = mScaleCalibSics.calibCmd_ReadScaleConfigList();}
		if(ret){ret = mScaleCalibSics.calibCmd_ReadLoadCellPairInfo();}
		if(ret){ret = mScaleCalibSics.calibCmd_ReadLoadCellVersionInfo();}
		
		// The first 8 SWID bytes are compared to the BOM strings, and the 9th character is
		// compared as a string. For example, a 9th character of "C" on the 220D BOM is at least
		// "B", so the UCAZT level is read. SWID must hold at least 9 bytes, or the String
		// constructor throws.
		if(ret){
			String swid08=new String(getInstance().getScaleIdentData().SWID,0,8);
			String swid08after=new String(getInstance().getScaleIdentData().SWID,8,1);
			if(ScaleCalibDrv.SLP220D_BOM_STR.equals(swid08) && swid08after.compareTo("B")>=0){ret = mScaleCalibSics.getUcaztLevel();}
			else if(ScaleCalibDrv.SLP330_BOM_STR.equals(swid08) && swid08after.compareTo("E")>=0){ret = mScaleCalibSics.getUctest2Level();}
		}
		if(ret){
			mGetScaleIdentDataFlag = IDENT_DATA_VALID;
			calibFormUiNotify(EVT_CALIB_SRV_IDENTDATA_SUCCESS, "Get Scale Info Success.");
		}else{
			mGetScaleIdentDataFlag = IDENT_DATA_FAILED;
			calibFormUiNotify(EVT_CALIB_SRV_IDENTDATA_NORESPONSE, "Get Scale Info No Response.");
		}
	}
	
	/**
	 * Drains any permit left from an earlier release, so only a release made after this call wakes
	 * the caller. An interrupt or other Throwable is printed and the method returns as if
	 * released, so callers re-check mCalibFlag afterwards.
	 */
	public void scaleCalibProcessWait()
	{
		try {
			mScaleCalibEndSemaphore.drainPermits();
			mScaleCalibEndSemaphore.acquire();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one permit, waking one waiter in scaleCalibProcessWait().
	 */
	public void scaleCalibProcessGo()
	{
		try {
			mScaleCalibEndSemaphore.release();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a pool thread through ScaleCalibProcessRunnable, because it blocks four times
	 * waiting for the handler. Success is not reported here: the handler sets VALID and reports
	 * success when EVT_CALIB_REBOOT_LOADCELL arrives.
	 */
	private void startCalib()
	{
		if(!isNoOtherTaskRunning(FUNCTION_CALIB)){
			return;
		}
		
		calibFormUiNotify(EVT_CALIB_SRV_CALIB_START, "Start to Calib Scale");
		mCalibFlag = CALIB_REQUEST;
		boolean ret=false;
		ret = mScaleCalibSics.calibCmd_EnableXM0000();
		if(ret){ret = mScaleCalibSics.calibCmd_EnableXP0000();}
		if(ret){ 
			// With mSetPowerupAndSwitchonZeroRange at 0, approval is deactivated here. Any other
			// value sets the scale configuration's IZ maximum instead.
			if(ScaleCalibDrv.getInstance().mSetPowerupAndSwitchonZeroRange==0){
				ret = mScaleCalibSics.calibCmd_ApprovalActivated(0);
			}
			else{
				ret = mScaleCalibSics.setScaleConfigIZMax();
			}
		}
		
		if(ret){ ret = mScaleCalibSics.calibCmd_ApprovalActivated(0);}
		if(ret){ ret = mScaleCalibSics.calibCmd_SetCalibGeo();}
		if(ret){ mScaleCalibSics.calibCmd_SetUserGeo();}
		if(ret){ ret = mScaleCalibSics.calibCmd_SetFilter();}
		if(ret){ ret = mScaleCalibSics.calibCmd_SetScaleConfig();}
		if(ret){ ret = mScaleCalibSics.calibCmd_RestartWP();}
		if(ret){ ret = mScaleCalibSics.calibCmd_StepControl(1);}
		if(ret){ ret = mScaleCalibSics.calibCmd_StartFactoryCalib();}
		// a failed step (timeout/cancel) has already been reported by the handler
		if(ret){ scaleCalibProcessWait();if(mCalibFlag==CALIB_FAILED){return;} }
		if(ret){ ret = mScaleCalibSics.calibCmd_CaptureZero();}
		// Waits for the span-point confirmation after the zero capture.
		if(ret){ scaleCalibProcessWait();if(mCalibFlag==CALIB_FAILED){return;} }
		if(ret){ ret = mScaleCalibSics.calibCmd_CaptureSpan();}
		// Waits for the unload-point confirmation after the span capture.
		if(ret){ scaleCalibProcessWait();if(mCalibFlag==CALIB_FAILED){return;} }
		if(ret){ ret = mScaleCalibSics.calibCmd_CaptureUnload();}
		if(ret){ ret = mScaleCalibSics.calibCmd_StepControl(0);}
		if(ret){ ret = mScaleCalibSics.calibCmd_SetCalibAutozero(1);}
		if(ret){ ret = mScaleCalibSics.calibCmd_SetResolutionFactor();}
		if(ret){ ret = mScaleCalibSics.calibCmd_CheckScaleConfig();}
		// Waits for the scale-configuration check result. A CHECK_SCALE_CONFIG_FAILURE marks
		// FAILED, so the loadcell is not rebooted.
		if(ret){ scaleCalibProcessWait();if(mCalibFlag==CALIB_FAILED){return;} }
		if(ret){ ret = mScaleCalibSics.calibCmd_RebootLoadcell();}

		// Only a synchronous command failure reaches here; failures reported by the handler have
		// already returned above.
		if(!ret){
			mCalibFlag = CALIB_FAILED;
			calibFormUiNotify(EVT_CALIB_SRV_CALIB_NORESPONSE, "Calibration No Response.");
		}
	}
	
	/**
	 * Runs synchronously on the caller. On success it also sets the break-seal flag to INVALID, so
	 * the seal can be broken again later; mSealSettingFlag stays VALID, which blocks sealing
	 * twice.
	 */
	private void startSetSeal()
	{
		if(!isNoOtherTaskRunning(FUNCTION_SET_SEAL)){
			return;
		}
		
		calibFormUiNotify(EVT_CALIB_SRV_SEALSET_START, "Start to Seal Scale");
		mSealSettingFlag = SEAL_SETTING_REQUEST;
		boolean ret=false;
		ret=mScaleCalibSics.calibCmd_EnableXM0000();
		if(ret){ret = mScaleCalibSics.calibCmd_EnableXP0000();}
		if(ret){
			// Starts non-zero so that a thrown maintenance call also fails the seal.
			int preVal=ScaleCalibDrv.RETURN_CODE_UNKNOWN_ERROR;
			try{
				// maintenance command 3, result 0 means OK
				preVal = ScaleCalibDrv.getInstance().mMtWeighService.setMaintenanceCommand(ScaleCalibDrv.MAINTAIN_CMD_ID_SET_MASTER_KEY, 0, null);
			}catch(Exception e){e.printStackTrace();}
			if(preVal!=ScaleCalibDrv.RETURN_CODE_OK){
				ret = false;
			}
		}
		// Approval is configured, activated with 1, and the scale is switched to user mode, in
		// that order.
		if(ret){ret = mScaleCalibSics.calibCmd_ApprovalSetting();}
		if(ret){ret = mScaleCalibSics.calibCmd_ApprovalActivated(1);}
		if(ret){ret = mScaleCalibSics.calibCmd_ChangeToUserMode(true);}
		
		if(ret){
			mSealSettingFlag = SEAL_SETTING_VALID;
			mBreakSealFlag = SEAL_BREAK_INVALID;
			calibFormUiNotify(EVT_CALIB_SRV_SEALSET_SUCCESS, "Seal Scale Success.");
		}else{
			mSealSettingFlag = SEAL_SETTING_FAILED;
			calibFormUiNotify(EVT_CALIB_SRV_SEALSET_NORESPONSE, "Seal Scale No Response.");
		}
	}
	
	/**
	 * Sends only the two enable commands. On success it sets the seal flag back to INVALID, so
	 * sealing may run again.
	 */
	private void startBreakSeal()
	{
		if(!isNoOtherTaskRunning(FUNCTION_BREAK_SEAL)){
			return;
		}
		
		calibFormUiNotify(EVT_CALIB_SRV_SEALBRK_START, "Start to Break Seal");
		mBreakSealFlag = SEAL_BREAK_REQUEST;
		boolean ret=false;
		
		ret=mScaleCalibSics.calibCmd_EnableXM0000();
		if(ret){ret = mScaleCalibSics.calibCmd_EnableXP0000();}
		
		if(ret){
			mBreakSealFlag = SEAL_BREAK_VALID;
			mSealSettingFlag = SEAL_SETTING_INVALID;
			calibFormUiNotify(EVT_CALIB_SRV_SEALBRK_SUCCESS, "Break Seal Success.");
		}else{
			mBreakSealFlag = SEAL_BREAK_FAILED;
			calibFormUiNotify(EVT_CALIB_SRV_SEALBRK_NORESPONSE, "Break Seal No Response.");
		}
	}
	
	/**
	 * Written both by mServerListener on the driver's callback thread and by the polling loop.
	 */
	private int mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
	
	/**
	 * Registered on mScaleCalibSics by initialize(). Non-firmware events are dropped while handler
	 * is null, that is before initialize() and after cleanup(). On WRITE_BUSY it sends the next
	 * line at once, so the transfer is paced by driver acknowledgments. ERASE_BUSY leaves the
	 * state at ERASE_BUSY.
	 */
	private final ScaleCalibSics.ServerListener mServerListener = new ScaleCalibSics.ServerListener() {
		
		@Override
		public void onNewData(final int notifyID, final String notifyStr) {
			// firmware update responses are handled here, all others go to the handler thread
			switch(notifyID){
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_FUNC_ENABLED: // sync boot success
				mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_END;
				break;
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_BUSY: // erase flash busy (XP3102 B)
				break;
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_END: // erase flash success
				mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_END;
				break;
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_FAIL: // erase flash failure
				mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_FAIL;
				break;
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_BUSY: // write next line accepted
				updateFirmwareWriteNext();
				break;
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_END: // write end
				mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_END;
				break;
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_FAIL: // write failure
				mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_FAIL;
				break;
			case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_HWID_END: // hardware id received
				mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_END;
				break;
			default:
				if(handler!=null){
					Message message = Message.obtain(handler);
					message.what = notifyID;
					message.obj = notifyStr;
					handler.sendMessage(message);
				}
				break;
			}
		}
		
	};
	
	/**
	 * Polling loop on a pool thread. It ends when exit() clears runFlag or the thread is
	 * interrupted. An exception in one pass is printed and the loop continues with the next pass.
	 */
	public class CalibServerRunnable implements Runnable {
		private boolean runFlag=true;
		public void exit(){
			runFlag=false;
		}
		
		@Override
		public void run() {
			while(runFlag)
			{
				try {
					if(Thread.currentThread().isInterrupted()){
						break;
					}

					// While ident data is INVALID and the calibration form is shown, the interface
					// type is queried again on every pass, so switching between app and boot mode
					// is picked up.
					if(ScaleCalibDrv.getInstance().isLoadcellConnected()){
						if(mGetScaleIdentDataFlag==IDENT_DATA_INVALID && mLmesServerInterface.isInScaleCalibFormFlag()){
							// maintenance command 8 returns the loadcell interface type
							ScaleCalibDrv.getInstance().mInterfaceType = ScaleCalibDrv.getInstance().mMtWeighService.setMaintenanceCommand(ScaleCalibDrv.MAINTAIN_CMD_ID_GET_INTERFACE_TYPE, 0, null);
						}
						
						// App mode. First the SIX2 check is repeated until it succeeds; then the
						// loop reads ident data if needed, else requests a weight if polling is
						// active, else sleeps. No sleep follows the ident read or the weight
						// request, so those calls set the pace.
						if(ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP || ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP){
							if(mSIX2WeightValidFlag){
								if(mGetScaleIdentDataFlag==IDENT_DATA_INVALID && mLmesServerInterface.isInScaleCalibFormFlag()){
									runFunction(FUNCTION_IDENTDATA, "");
								}else if(mReadWeightFlag==READ_WEIGHT_REQUEST){
									mScaleCalibSics.calibCmd_readWeight();
								}else{
									Thread.sleep(100);
								}
							}else{
								mSIX2WeightValidFlag = mScaleCalibSics.calibCmd_CheckSIX2WeightValid();
							}
						}else if(ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT || ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT){
							if(mGetScaleIdentDataFlag==IDENT_DATA_INVALID && mLmesServerInterface.isInScaleCalibFormFlag()){
								mGetScaleIdentDataFlag = IDENT_DATA_VALID;
								mUpdateFwStatus = UPDATE_LOADCELL_FIRMWARE_STATUS_BOOT;
								ScaleCalibDrv.getInstance().mSetSicsCmdLogShowFlag=true;
								calibFormUiNotify(EVT_CALIB_SRV_IDENTDATA_SUCCESS, "Get Scale Info Success.");
							}
							switch(mUpdateFwStatus)
							{
							// The bell is sent once; the listener moves SYNC_WAIT to SYNC_END when
							// the driver reports that update functions are enabled.
							case UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_SEND:
								mScaleCalibSics.calibCmd_updateFwSendBell();
								mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_WAIT;
								break;
							// Each failure closes any open file, reports its own message once,
							// then returns to NONE so a new update can start from BOOT again only
							// after re-identification.
							case UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_FAIL:
							case UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_FAIL:
							case UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_FAIL:
							case UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_FAIL:
								if(mUpdateFwReader!=null){
									mUpdateFwReader.close();
									mUpdateFwReader=null;
								}
								
								if(mUpdateFwStatus == UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_FAIL){
									calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Firmware Check Hwid Failure.");
								}else if(mUpdateFwStatus == UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_FAIL){
									calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Firmware Write Data Failure.");
								}else if(mUpdateFwStatus == UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_FAIL){
									calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Firmware Erase Flash Failure.");
								}else if(mUpdateFwStatus == UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_FAIL){
									calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Firmware Sync Boot Failure.");
								}
								mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
								break;
							case UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_WAIT:
								break;
							// Sync confirmed; the hardware ID is requested, and the listener sets
							// CHECK_HWID_END when it arrives.
							case UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_END:
								mScaleCalibSics.calibCmd_updateFwGetHwID();
								mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_BUSY;
								break;
							case UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_BUSY:
								break;
							// Erasing is allowed only when the driver's hardware ID equals the
							// expected one; any mismatch goes to CHECK_HWID_FAIL.
							case UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_END:
								if(mUpdateFwHwID.equals(ScaleCalibDrv.getInstance().mUpdateFwHwID)){
									mScaleCalibSics.calibCmd_updateFwEraseFlash();
									mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_BUSY;
									calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_ERASE_START, "Update Firmware Erase Start.");
								}else{
									mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_CHECK_HWID_FAIL;
								}
								break;
							case UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_BUSY:
								break;
							// Erase finished. The file is opened for line-by-line writing. For
							// example, a 4000-character file gives a block of 200, so each 200
							// characters sent report another 5 percent. The state leaves ERASE_END
							// only if the file exists.
							case UPDATE_LOADCELL_FIRMWARE_STATUS_ERASE_END:
								calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_ERASE_END, "Update Firmware Erase End.");
								
								File file = new File(mUpdateFwFileName);
								if(file.isFile() && file.exists()){
									mUpdateFwFileLength = (int) file.length();
									mUpdateFwDataCount = 0;
									mUpdateFwDataBlock = mUpdateFwFileLength/20;
									mUpdateFwBlockCount = 0;
									mUpdateFwBlockCountSaved = -1;
							
									mUpdateFwReader = new BufferedReader(new InputStreamReader(
															new FileInputStream(file), "UTF-8"));
									mScaleCalibSics.calibCmd_updateFwWriteStart();
									mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_BUSY;
									// Clears ScaleCalibDrv's mSetSicsCmdLogShowFlag during the
									// bulk write; the boot branch set it to true.
									ScaleCalibDrv.getInstance().mSetSicsCmdLogShowFlag=false;
							
									mLastUpdateNextDataTime=System.currentTimeMillis();
								}
								break;
							// When CommonUtil.checkTimeOut reports that the 500 ms window since
							// the last line has passed, the next line is pushed without waiting
							// for an acknowledgment.
							case UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_BUSY:
								if(CommonUtil.checkTimeOut(System.currentTimeMillis(),mLastUpdateNextDataTime,UPDATE_LOADCELL_FIRMWARE_TIME_OUT_TIME)){
									updateFirmwareWriteNext();
								}
								break;
							// All data is written, so the loadcell is told to reboot, the file is
							// closed and success is reported.
							case UPDATE_LOADCELL_FIRMWARE_STATUS_WRITE_END:
								mScaleCalibSics.calibCmd_updateFwReboot();
								mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
								if(mUpdateFwReader!=null){
									mUpdateFwReader.close();
									mUpdateFwReader=null;
								}
								
								calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_END, "Update Firmware Success.");

								break;
							case UPDATE_LOADCELL_FIRMWARE_STATUS_NONE:
							case UPDATE_LOADCELL_FIRMWARE_STATUS_BOOT:
							default:
								break;
							}
							Thread.sleep(100);
						}else{
							Thread.sleep(100);
						}
					}else{
						Thread.sleep(100);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Wraps startCalib() so its semaphore waits block a pool thread, not the caller or the handler
	 * thread that must release them.
	 */
	public class ScaleCalibProcessRunnable implements Runnable {
		@Override
		public void run() {
			try{
				startCalib();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts the loop only once. stopCalibServerTimer() clears the reference, so a later start
	 * creates a new runnable while the old one stops at its next runFlag check.
	 */
	public void startCalibServerTimer()
	{
		if(mCalibServerRunnable==null){
			mCalibServerRunnable = new CalibServerRunnable();
			ScaleCalibActivity.ThreadUtil.getThreadPoolExecutor().execute(mCalibServerRunnable);
		}
	}
	public void stopCalibServerTimer()
	{
		if(mCalibServerRunnable!=null){
			mCalibServerRunnable.exit();
			mCalibServerRunnable=null;
		}
	}
	
	/**
	 * Sets the response interface, registers mServerListener and starts the handler thread that
	 * processes all non-firmware driver events in order.
	 */
	public void initialize(LmesServerInterface srvInterface)
	{
		mLmesServerInterface = srvInterface;
		
		mScaleCalibSics.setServListener(mServerListener);
		
		mHandlerThread = new HandlerThread("ScaleCalibServerThread");
		mHandlerThread.start();
		handler = new Handler(mHandlerThread.getLooper()) {
			
			@Override
			public void handleMessage(final Message msg) {
				// Set only for events that should wake the calibration thread; the check after the
				// switch narrows it to the calibration IDs.
				boolean needReleaseLock=false;
			
				// Priority is calibration, then a pending weighing command, then weight polling,
				// and each message enters only one branch. While calibration is in REQUEST,
				// weighing responses and weight events are ignored.
				if(mCalibFlag==CALIB_REQUEST){
					switch(msg.what){
					// Factory calibration started, so the user is asked to empty the scale.
					// calibFormUiNotify also sends a true response for ZERO_START.
					case ScaleCalibDrv.EVT_CALIB_START_CALIB_SUCCESS:
						calibFormUiNotify(EVT_CALIB_SRV_CALIB_ZERO_START, "Empty Scale Weight");
						break;
					case ScaleCalibDrv.EVT_CALIB_CAPTURE_ZERO_POINT_START:
					case ScaleCalibDrv.EVT_CALIB_CAPTURE_SPAN_POINT_START:
					case ScaleCalibDrv.EVT_CALIB_CAPTURE_UNLOAD_POINT_START:
						// step confirmed, let the calibration thread continue
						needReleaseLock=true;
						break;
					// Zero captured, so the user is asked to add the load. For example, a
					// calibration load of 15 with unit kg gives "Add 15kg Scale Weight".
					case ScaleCalibDrv.EVT_CALIB_CAPTURE_ZERO_POINT_SUCCESS:
						calibFormUiNotify(EVT_CALIB_SRV_CALIB_SPAN_START, "Add "+getScaleCalibLoadString()+" Scale Weight");
						break;
					case ScaleCalibDrv.EVT_CALIB_CAPTURE_SPAN_POINT_SUCCESS:
						calibFormUiNotify(EVT_CALIB_SRV_CALIB_UNLOAD_START, "Unload Scale Weight");
						break;
					case ScaleCalibDrv.EVT_CALIB_REBOOT_LOADCELL:
						mCalibFlag = CALIB_VALID;
						calibFormUiNotify(EVT_CALIB_SRV_CALIB_SUCCESS, "Calibration Success.");
						break;
					// FAILED is set before the semaphore is released below, so startCalib() sees
					// it when its wait returns.
					case ScaleCalibDrv.EVT_CALIB_FAILED_TIMEOUT:
						needReleaseLock=true;
						mCalibFlag = CALIB_FAILED;
						calibFormUiNotify(EVT_CALIB_SRV_CALIB_TIMEOUT, "Calibration Timout.");
						break;
					case ScaleCalibDrv.EVT_CALIB_FAILED_CANCEL:
						needReleaseLock=true;
						mCalibFlag = CALIB_FAILED;
						calibFormUiNotify(EVT_CALIB_SRV_CALIB_CANCEL, "Calibration Cancel.");
						break;
					// Sleeps 500 ms on the handler thread before releasing, which delays the
					// reboot step and every queued message by that much.
					case ScaleCalibDrv.EVT_CALIB_CHECK_SCALE_CONFIG_SUCCESS:
						needReleaseLock=true;
						try {
							Thread.sleep(500);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						break;
					case ScaleCalibDrv.EVT_CALIB_CHECK_SCALE_CONFIG_FAILURE:
						needReleaseLock=true;
						try {
							Thread.sleep(500);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						mCalibFlag = CALIB_FAILED;
						break;
					default:
						break;
					}
				}else if(mDoWeighingFlag==DO_WEIGHING_REQUEST){
					String logMsg = (String) msg.obj;
					needReleaseLock=true;
					switch(msg.what){
					case ScaleCalibDrv.EVT_DOWEIGHING_ZERO:
					case ScaleCalibDrv.EVT_DOWEIGHING_TARE:
					case ScaleCalibDrv.EVT_DOWEIGHING_PRETARE:
					case ScaleCalibDrv.EVT_DOWEIGHING_CLEAR_PRETARE:
						// A response text containing neither "success" nor "failure" sends no
						// response but still clears the flag.
						if(logMsg.contains(SUCCESS_STR)){
							mLmesServerInterface.sendLmesCmdRsp(true);
							if(mLmesServerInterface.isInScaleWeighingFormFlag()){weighingFormUiNotify(EVT_CALIB_SRV_WEIGHING_SUCCESS, logMsg);}
							else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_WEIGHING_SUCCESS, logMsg); }
						}
						else if(logMsg.contains(FAILURE_STR)){
							mLmesServerInterface.sendLmesCmdRsp(false);
							if(mLmesServerInterface.isInScaleWeighingFormFlag()){weighingFormUiNotify(EVT_CALIB_SRV_WEIGHING_FAILURE, logMsg);}
							else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_WEIGHING_FAILURE, logMsg); }
						}
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){startWeightOutputRepeat();}
						break;
					// Any text without "failure" counts as success; the form then shows the
					// driver's current on/off state.
					case ScaleCalibDrv.EVT_DOWEIGHING_SET_AUTOZEROTRACK:
						if(logMsg.contains(FAILURE_STR)){
							mLmesServerInterface.sendLmesCmdRsp(false);
						}else{
							mLmesServerInterface.sendLmesCmdRsp(true);
						}
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							String msg2;
							if(ScaleCalibDrv.getInstance().mAutoZeroTrackOn){
								msg2 = "AutoZeroTrack:ON";
							}else{
								msg2 = "AutoZeroTrack:OFF";
							}
							weighingFormUiNotify(EVT_CALIB_SRV_LMES_APP_STATUS_INFO, msg2);
							startWeightOutputRepeat();
						}
						break;
					// Success needs at least two parts around "=": "x=1" gives true, while "x" and
					// "x=" give false because split drops the trailing empty part.
					case ScaleCalibDrv.EVT_DOWEIGHING_GET_AUTOZEROTRACK:
						if(logMsg.split("=").length<2){
							mLmesServerInterface.sendLmesCmdRsp(false);
						}else{
							mLmesServerInterface.sendLmesCmdRsp(true);
						}
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							String msg2;
							if(ScaleCalibDrv.getInstance().mAutoZeroTrackOn){
								msg2 = "AutoZeroTrack:ON";
							}else{
								msg2 = "AutoZeroTrack:OFF";
							}
							weighingFormUiNotify(EVT_CALIB_SRV_LMES_APP_STATUS_INFO, msg2);
							startWeightOutputRepeat();
						}
						break;
					// Set and get for UCAZT and UCTEST2 always answer true, and their failure
					// events answer false. The calibration form receives the raw driver text.
					case ScaleCalibDrv.EVT_DOWEIGHING_SET_UCAZT:
						mLmesServerInterface.sendLmesCmdRsp(true);
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							startWeightOutputRepeat();
						}else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_SET_UCAZT, logMsg); }
						break;
					case ScaleCalibDrv.EVT_DOWEIGHING_GET_UCAZT:
						mLmesServerInterface.sendLmesCmdRsp(true);
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							startWeightOutputRepeat();
						}else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_GET_UCAZT, logMsg); }
						break;
					case ScaleCalibDrv.EVT_DOWEIGHING_UCAZT_FAILURE:
						mLmesServerInterface.sendLmesCmdRsp(false);
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							startWeightOutputRepeat();
						}
						else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_UCAZT_FAILURE, logMsg); }
						break;
					case ScaleCalibDrv.EVT_DOWEIGHING_SET_UCTEST2:
						mLmesServerInterface.sendLmesCmdRsp(true);
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							startWeightOutputRepeat();
						}else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_SET_UCTEST2, logMsg); }
						break;
					case ScaleCalibDrv.EVT_DOWEIGHING_GET_UCTEST2:
						mLmesServerInterface.sendLmesCmdRsp(true);
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							startWeightOutputRepeat();
						}else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_GET_UCTEST2, logMsg); }
						break;
					case ScaleCalibDrv.EVT_DOWEIGHING_UCTEST2_FAILURE:
						mLmesServerInterface.sendLmesCmdRsp(false);
						mDoWeighingFlag = DO_WEIGHING_INVALID;
						if(mLmesServerInterface.isInScaleWeighingFormFlag()){
							startWeightOutputRepeat();
						}
						else if(mLmesServerInterface.isInScaleCalibFormFlag()) { calibFormUiNotify(EVT_CALIB_SRV_UCTEST2_FAILURE, logMsg); }
						break;
					default:
						needReleaseLock=false;
						break;
					}
				}else if(mReadWeightFlag == READ_WEIGHT_REQUEST){
					switch(msg.what){
					case ScaleCalibDrv.EVT_GET_WEIGHT: // weight read
						// Each weight event passes the net weight string to the response
						// interface; the calibration form is refreshed only while polling is
						// active.
						if(mSIX2WeightValidFlag){
							String scalestr = ScaleCalibDrv.getInstance().mHResWgtDataNet;
							mLmesServerInterface.getWeightDataStr(scalestr);
							
							if(mLmesServerInterface.isInScaleCalibFormFlag()){
								if(!isWeightOutputRepeatStopped()){
									calibFormUiNotify(EVT_CALIB_SRV_DISPDATA_REFRESH,"");
								}
							}
						}
						break;
					default:
						break;
					}
				}
				
				// Only these IDs release the waiting calibration thread. Weighing responses also
				// set needReleaseLock but never match here, so they never touch the semaphore. For
				// 21, 22 and 67, mCalibFlag is already CALIB_FAILED at this point, so startCalib()
				// returns after its wait.
				if(needReleaseLock && (msg.what == ScaleCalibDrv.EVT_CALIB_CAPTURE_ZERO_POINT_START || 
									   msg.what == ScaleCalibDrv.EVT_CALIB_CAPTURE_SPAN_POINT_START ||
									   msg.what == ScaleCalibDrv.EVT_CALIB_CAPTURE_UNLOAD_POINT_START ||
									   msg.what == ScaleCalibDrv.EVT_CALIB_CHECK_SCALE_CONFIG_SUCCESS ||
									   msg.what == ScaleCalibDrv.EVT_CALIB_CHECK_SCALE_CONFIG_FAILURE ||
									   msg.what == ScaleCalibDrv.EVT_CALIB_FAILED_TIMEOUT ||
									   msg.what == ScaleCalibDrv.EVT_CALIB_FAILED_CANCEL)){
					scaleCalibProcessGo();
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Stops the loop, quits the handler thread, unregisters the driver listener and drops the
	 * singleton. Events arriving afterwards are dropped, and the next getInstance() returns a new
	 * object.
	 */
	public void cleanup()
	{
		stopCalibServerTimer();
		mHandlerThread.quit();
		mScaleCalibSics.setServListener(null);
		mLmesServerInterface = null;
		mHandlerThread = null;
		handler = null;
		sScaleCalibServer = null;
	}
	
	public void setCalibFormUiListener(UiListener uiListener)
	{
		mCalibFormUiListener = uiListener;
	}
	
	public void setWeighingFormUiListener(UiListener uiListener)
	{
		mWeighingFormUiListener = uiListener;
	}
	
	/**
	 * Every function except calibration runs synchronously on the caller's thread. Weight polling
	 * is stopped first so its reads do not interleave with the command. READ_WEIGHT toggles
	 * polling. A calibration request is ignored while one is in REQUEST.
	 */
	public void runFunction(int functionID, String functionParam)
	{
		switch(functionID){
		case FUNCTION_IDENTDATA:
			stopWeightOutputRepeat();
			startIdentData();
			break;
		case FUNCTION_CALIB:
			if(mCalibFlag == CALIB_REQUEST){
				break;
			}
			stopWeightOutputRepeat();
			ScaleCalibActivity.ThreadUtil.getThreadPoolExecutor().execute(new ScaleCalibProcessRunnable());
			break;
		case FUNCTION_SET_SEAL:
			stopWeightOutputRepeat();
			startSetSeal();
			break;
		case FUNCTION_BREAK_SEAL:
			stopWeightOutputRepeat();
			startBreakSeal();
			break;
		case FUNCTION_DO_WEIGHING:
			stopWeightOutputRepeat();
			startWeighing(functionParam);
			break;
		case FUNCTION_READ_WEIGHT:
			if(isWeightOutputRepeatStopped()){
				startWeightOutputRepeat();
			}else{
				stopWeightOutputRepeat();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps a general level to the device value: for the 330 app interface it is multiplied by 48
	 * (level 3 gives 144), for the 220 app interface it is unchanged, and for any other interface
	 * type it is 0.
	 */
	private int convertZeroTrackFromGeneralToActualLevel(int generalLevel)
	{
		int actualLevel=0;
		if(ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP){
			actualLevel=generalLevel*48;
		}else if(ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP){
			actualLevel=generalLevel;
		}
		return actualLevel;
	}
	
	/**
	 * paramStr must be non-empty. Its first character picks the command, the second is skipped,
	 * and the rest is the argument. For example, "3 0.500" sets a preset tare of "0.500"; "5 1"
	 * sets autozero to '1', while "5" alone reads it. "6 3" sets level 3 (UCAZT on 220, UCTEST2
	 * 144 on 330). An unknown command, a level outside 0 to 5, or another interface leaves ret
	 * false.
	 */
	private void startWeighing(String paramStr)
	{
		if(!isNoOtherTaskRunning(FUNCTION_DO_WEIGHING)){
			return;
		}
		
		// Set before sending so that the handler's weighing branch accepts the driver's response.
		mDoWeighingFlag = DO_WEIGHING_REQUEST;
		boolean ret=false;
		switch(paramStr.charAt(0)){
		case WEIGHING_CMD_ZERO:
			ret = mScaleCalibSics.calibCmd_doZero();
			break;
		case WEIGHING_CMD_TARE:
			ret = mScaleCalibSics.calibCmd_doTare();
			break;
		case WEIGHING_CMD_PRETARE:
			ret = mScaleCalibSics.calibCmd_doPresetTare(paramStr.substring(2));
			break;
		case WEIGHING_CMD_CLEAR_PRETARE:
			ret = mScaleCalibSics.calibCmd_doClearPresetTare();
			break;
		case WEIGHING_CMD_AUTOZEROTRACK:
			if(paramStr.length()==3){
				ret = mScaleCalibSics.calibCmd_setUserAutozero(paramStr.charAt(2));
			}else{
				ret = mScaleCalibSics.calibCmd_getUserAutozero();
			}
			break;
		case WEIGHING_CMD_UCAZT:
			if(paramStr.length()==3){
				char levelStr = paramStr.charAt(2);
				if(levelStr>='0' && levelStr<='5'){
					int level = convertZeroTrackFromGeneralToActualLevel(levelStr-'0');
					if(ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP){
						ret = mScaleCalibSics.setUcaztLevel(level);
					}else if(ScaleCalibDrv.getInstance().mInterfaceType==ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP){
						ret = mScaleCalibSics.setUctest2Level(level);
					}
				}
			}
			break;
		default:
			break;
		}
		
		// A command that was not sent, or got no answer, is reported to the visible form and
		// answered false. The flag is cleared so the next command can run, and polling resumes on
		// the weighing form.
		if(!ret){
			if(mLmesServerInterface.isInScaleWeighingFormFlag()){
				weighingFormUiNotify(EVT_CALIB_SRV_WEIGHING_NORESPONSE, "scale command no response.");
			}else if(mLmesServerInterface.isInScaleCalibFormFlag()){
				calibFormUiNotify(EVT_CALIB_SRV_WEIGHING_NORESPONSE, "scale command no response.");
			}
			
			mLmesServerInterface.sendLmesCmdRsp(false);
			mDoWeighingFlag = DO_WEIGHING_INVALID;
			if(mLmesServerInterface.isInScaleWeighingFormFlag()){startWeightOutputRepeat();}
		}
	}
	
	/**
	 * Stores the index in mScaleCalibSics. startCalibFunc() calls this and the two setters below
	 * before starting calibration.
	 */
	public void setScaleConfig(int scaleConfigIdx)
	{
		mScaleCalibSics.setScaleConfig(scaleConfigIdx);
	}
	
	public void setFilter(int filterIdx)
	{
		mScaleCalibSics.setFilter(filterIdx);
	}
	
	public void setGeo(int geoType, int geoIdx)
	{
		mScaleCalibSics.setGeo(geoType, geoIdx);
	}
	
	/**
	 * Equal when the difference is strictly inside plus or minus 0.00001. For example, 1.000005
	 * and 1.0 are equal, while 1.00002 and 1.0 are not.
	 */
	public boolean checkDoubleValueEqual(double leftValue, double rightValue)
	{
		double diff = leftValue-rightValue;
		if(diff>-0.00001 && diff<0.00001){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the object held by mScaleCalibSics, so a later ident read changes what callers see.
	 */
	public ScaleCalibSics.ScaleIdentData getScaleIdentData()
	{
		return mScaleCalibSics.mScaleIdentData;
	}
	
	public ScaleCalibSics.ScaleConfig[] getScaleConfigTbl()
	{
		return mScaleCalibSics.mScaleSetting.ScaleConfigTbl;
	}
	
	public int getScaleConfigTblLen()
	{
		return mScaleCalibSics.mScaleSetting.ScaleConfigTblLen;
	}
	
	/**
	 * Any unit other than kg or lb is shown as "g". For example, a load of 15 with unit lb gives
	 * "15lb".
	 */
	public String getScaleCalibLoadString()
	{
		String unitStr;
		if(mScaleCalibSics.mScaleSetting.Unit == ScaleCalibDrv.WP_UNIT_kg){
			unitStr="kg";
		}else if(mScaleCalibSics.mScaleSetting.Unit == ScaleCalibDrv.WP_UNIT_lb){
			unitStr="lb";
		}else{
			unitStr="g";
		}
		
		return mScaleCalibSics.getScaleCalibLoad()+unitStr;
	}
	
	/**
	 * Passes the event into mScaleCalibSics, as if the driver had responded;
	 * startCalibStepConfirm() uses this to send the user's step confirmations.
	 */
	public void doCalibStepConfirmNotify(int notifyID, String notifyStr)
	{
		mScaleCalibSics.scaleCmdRspNotify(notifyID, notifyStr);
	}
	
	/**
	 * The same geo index is applied to both the calibration and the user geo before calibration
	 * starts on a pool thread.
	 */
	public void startCalibFunc(final int scaleConfigIndex,
   		   					   final int filterIndex,
   		   					   final int geoIndex)
	{
		setScaleConfig(scaleConfigIndex);
		
		setFilter(filterIndex);
		
		setGeo(ScaleCalibServer.GEO_TYPE_CALIB, geoIndex);
		setGeo(ScaleCalibServer.GEO_TYPE_USER, geoIndex);
		
		runFunction(FUNCTION_CALIB, "");
	}
	
	/**
	 * Sends the matching capture-start event, which the handler treats as the user's confirmation
	 * and uses to release the waiting calibration thread. Unknown steps are ignored.
	 */
	public void startCalibStepConfirm(final int step)
	{
		switch(step){
		case CALIB_STEP_ZERO:
			doCalibStepConfirmNotify(ScaleCalibDrv.EVT_CALIB_CAPTURE_ZERO_POINT_START, "");
			break;
		case CALIB_STEP_SPAN:
			doCalibStepConfirmNotify(ScaleCalibDrv.EVT_CALIB_CAPTURE_SPAN_POINT_START, "");
			break;
		case CALIB_STEP_UNLOAD:
			doCalibStepConfirmNotify(ScaleCalibDrv.EVT_CALIB_CAPTURE_UNLOAD_POINT_START, "");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only changes the flag; the polling loop sees it and starts requesting weights. Calling it
	 * while polling is already active does nothing.
	 */
	public void startWeightOutputRepeat()
	{
		if(isWeightOutputRepeatStopped()){
			mReadWeightFlag = READ_WEIGHT_REQUEST;
			Log.d(TAG, "startWeightOutputRepeat.");
		}
	}
	
	public void stopWeightOutputRepeat()
	{
		if(!isWeightOutputRepeatStopped()){
			mReadWeightFlag = READ_WEIGHT_INVALID;
			Log.d(TAG, "stopWeightOutputRepeat.");
		}
	}
	
	public boolean isWeightOutputRepeatStopped()
	{
		return mReadWeightFlag==READ_WEIGHT_INVALID;
	}
	
	/**
	 * Works only in BOOT state, reached after boot-mode identification. At any other time the call
	 * is ignored.
	 */
	public void updateFirmwareStart()
	{
		if(mUpdateFwStatus == UPDATE_LOADCELL_FIRMWARE_STATUS_BOOT){
			mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_SYNC_SEND;
		}
	}
	
	/**
	 * Called from the listener on each write acknowledgment and from the loop's 500 ms timer. It
	 * sends one line with CRLF appended, because readLine strips line endings. At end of file
	 * nothing is sent, and completion then depends on the driver reporting WRITE_END. The
	 * percentage is block count times 5, so block 3 reports "Finish %15".
	 */
	public void updateFirmwareWriteNext()
	{
		if(mUpdateFwReader==null)
			return;
		
		try {
			String str=mUpdateFwReader.readLine();
			if(str!=null){
				str+="\r\n";
				
				mScaleCalibSics.calibCmd_updateFwWriteNext(str);
				
				mUpdateFwDataCount += str.length();
				mUpdateFwBlockCount = mUpdateFwDataCount/mUpdateFwDataBlock;
				if(mUpdateFwBlockCount!=0){
					if(mUpdateFwBlockCount!=mUpdateFwBlockCountSaved){
						mUpdateFwBlockCountSaved = mUpdateFwBlockCount;
						calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_PERCENT, "Update Firmware WriteNext Busy, Finish %"+(mUpdateFwBlockCount*5));
					}
				}
				
				mLastUpdateNextDataTime=System.currentTimeMillis();
			}
		}catch (FileNotFoundException e) {
			calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Firmware WriteNext Failure, file not exist");
			mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
		}catch (IOException e) {
			calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Firmware WriteNext Failure, file I/O error");
			mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
			try{ mUpdateFwReader.close(); }catch(IOException closeError){ closeError.printStackTrace(); }
			mUpdateFwReader=null;
		}
	}
	
	/**
	 * Returns the text after the first line starting with "$$ ", for example "$$ ABC" gives "ABC",
	 * or "" if no such line exists or the file is missing. It closes and clears the shared reader
	 * in finally, so it must not run during the write phase.
	 */
	public String updateFirmwareGetHwid(String scalesw)
	{
		String hwid="";
		
		try {
			File file = new File(scalesw);
			if(file.isFile()&&file.exists()) {
				
				mUpdateFwReader = new BufferedReader(new InputStreamReader(
										new FileInputStream(file), "UTF-8"));
				if(mUpdateFwReader!=null){
				
					String str=mUpdateFwReader.readLine();
					while(str!=null){
						if(str.startsWith("$$ ")){
							hwid = str.substring(3);
							break;
						}
						
						str=mUpdateFwReader.readLine();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Loadcell GetHwid Failure");
			mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
		}finally {
			try {
				if(mUpdateFwReader!=null){
					mUpdateFwReader.close();
				}
				mUpdateFwReader=null;
			}catch (Exception e) {
				e.printStackTrace();
				calibFormUiNotify(EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL, "Update Loadcell GetHwid Failure");
				mUpdateFwStatus=UPDATE_LOADCELL_FIRMWARE_STATUS_NONE;
			}
		}

		return hwid;
	}

}
