/*
 * Drives a weighing load cell through short text commands and turns its text replies into shared
 * state and listener events. Each calibCmd_ method builds a command line ending in CR LF and
 * writes it through the ScaleCalibDrv singleton while holding the static lock. It then blocks on
 * mSemaphore until a reply is handled or a timeout passes. Replies reach mCalibCmdInterpreter once
 * registerCalibSicsInterpreter has installed it; the interpreter takes the same lock, dispatches
 * on the reply prefix, stores values in mScaleIdentData, mScaleSetting or driver fields, and calls
 * scaleCmdRspNotify, which forwards an event to the ServerListener and releases the semaphore.
 * Pending-command flags set together with a write let a generic ES error reply be matched to the
 * command that caused it, and without a listener no event is sent and no wait blocks.
 */
package com.mt.retail.platform.weigh;

import android.text.TextUtils;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance keeps its own parsed data, semaphore, pending flags and scratch buffers, but the
 * transmit/receive lock is static. Writes and reply parsing from every instance are therefore
 * serialized against one another, not only within one object.
 */
public class ScaleCalibSics
{
    /**
     * Receives each handled reply as an event ID (the ScaleCalibDrv.EVT_ constants) plus a
     * readable text. Every call made from this class comes from inside the interpreter while the
     * static lock is held, so a listener that sends a command and waits on the same thread would
     * run into its own pending lock section.
     */
    public interface ServerListener
    {
        void onNewData(int notifyID, String notifyStr);
    }

    /**
     * Read on every notification and every wait; a null result disables both forwarding and
     * blocking.
     */
    public ServerListener getServListener()
    {
        return mServListener;
    }

    /**
     * Must be set before commands are sent if callers need real waits, because scaleCmdRspWait
     * returns true at once when no listener is present.
     */
    public void setServListener(ServerListener servListener)
    {
        this.mServListener = servListener;
    }
    /**
     * Null by default, which turns scaleCmdRspNotify into a no-op and makes scaleCmdRspWait skip
     * its wait.
     */
    private ServerListener mServListener = null;

    /**
     * Starts with zero permits. Each reply that completes a command adds one permit through
     * scaleCmdRspNotify, and scaleCmdRspWait drains leftovers before acquiring, so one waiting
     * command is released by one reply. The reference is never reassigned.
     */
    private volatile Semaphore mSemaphore = new Semaphore(0);

    /**
     * Holds the last value sent by calibCmd_StepControl; when the bare XP0620 A acknowledgement
     * arrives, scanSetting reads it to choose between the enable and disable step-control events.
     */
    public int m_TxStepControl = 0;
    /**
     * Holds the last value sent by calibCmd_ApprovalActivated; a bare XP0610 A acknowledgement
     * uses it to decide whether approval is now on (non-zero) or off (zero).
     */
    public int m_TxApprovalEnable = 0;
    /**
     * Set to 0 or 1 by calibCmd_setUserAutozero and calibCmd_SetCalibAutozero before their writes;
     * replies that carry no value (M03 A, XP0330 A) fall back to it to report the new state.
     */
    public int m_TxAutoZeroEnable = 0;

    /**
     * Restart and reboot both send the same XM0024 text, so these two flags record which one was
     * requested. The next I4 A reply checks the reboot flag first, then the restart flag, clears
     * the one it used and sends the matching event instead of the plain serial-number event.
     */
    private int m_WPRestartFlag = 0;
    private int m_RebootFlag = 0;

    /**
     * Filled from load-cell replies; mScaleSetting holds values this side sends. Both are public
     * and written by the interpreter under the lock, while outside readers take no lock.
     */
    public ScaleIdentData mScaleIdentData = new ScaleIdentData();
    public ScaleSetting mScaleSetting = new ScaleSetting();

    /**
     * Each pending flag is set in the same locked section as the matching write and cleared by the
     * success reply or by an ES error reply. The ES branch uses them to decide which command
     * failed, and several can be pending at once.
     */
    public boolean m_bTxXP0000CommandEnableFlag = false;
    public boolean m_bTxXM0000CommandEnableFlag = false;
    public boolean m_bTxXP0610CommandEnableFlag = false;
    public boolean m_bTxXM0021CommandEnableFlag = false;
    public boolean m_bTxUCAZTCommandEnableFlag = false;
    public boolean m_bTxUCTEST2CommandEnableFlag = false;
    /**
     * True while an UCTEST2 set (rather than a query) is outstanding, so the bare acknowledgement
     * stores m_inputUCTEST2Level instead of parsing a value from the reply.
     */
    public boolean m_bSetUCTEST2ValueFlag = false;
    /**
     * Requested levels remembered until the reply arrives; on a bare acknowledgement they are
     * copied into mScaleIdentData, and every UCAZT or UCTEST2 reply resets them to 0 afterwards.
     */
    public int m_inputUCAZTLevel = 0;
    public int m_inputUCTEST2Level = 0;

    /**
     * Filled from the rows of an XP0345 reply, pair index 1 into the first string and any other
     * index into the second. They are compared when the last row arrives, and
     * calibCmd_ReadLoadCellPairInfo clears both before querying.
     */
    private String m_loadcellPairInfo1 = "";
    private String m_loadcellPairInfo2 = "";

    /**
     * Scratch space shared by every parse. GetOneWrdFrmStr puts the next word of a reply into
     * wordStr and its length into wordStrLen[0], so wordStr holds at most 80 characters and the
     * array is reused from word to word. All uses are inside the interpreter while the static lock
     * is held.
     */
    private char[] wordStr = new char[80];
    private int[] wordStrLen = new int[1];
    /**
     * tmpWeightStatus keeps the one status character of the latest SIX2 reply, and tmpWeightBldStr
     * is emptied and rebuilt for each such reply to form mCalibFormWgtData.
     */
    private char[] tmpWeightStatus = new char[1];
    private StringBuilder tmpWeightBldStr = new StringBuilder(40);

    /**
     * Selectors for setGeo: GEO_TYPE_CALIB writes GeoCodeCalib and GEO_TYPE_USER writes
     * GeoCodeUser; any other value makes setGeo return without change.
     */
    public static final int GEO_TYPE_CALIB = 0;
    public static final int GEO_TYPE_USER = 1;

    public static final int CAL_TIMES = 35;
    public static final int NORM_TIMES = 3;

    /**
     * Values reported by the load cell, written by scanIdent, scanSetting and the XM0021/ES
     * branches of the interpreter. Range_StepValue and Range_CapacityValue are indexed by
     * Range_Count - 1, so a reported count outside 1 to 3 throws ArrayIndexOutOfBoundsException
     * inside the interpreter.
     */
    public class ScaleIdentData
    {
        // filter, geo and level parameters
        public int FilterMask;
        /**
         * FilterMode and FilterMask come from the two words of an I45 A reply; GeoCodeUser and
         * GeoCodeCalib come from I42 A and I41 A.
         */
        public int FilterMode;
        public int GeoCodeUser;
        public int GeoCodeCalib;
        /**
         * ucaztLevel and uctest2Level are written from UCAZT and UCTEST2 replies and reset to 0 on
         * a failure or an ES error for the pending command.
         */
        public int ucaztLevel;
        public int uctest2Level;

        //defition for loadcell range information:
        public double[] Range_StepValue = new double[3];
        //for example, range is 3000g, means step value=0.001
        public double[] Range_CapacityValue = new double[3];
        /**
         * From I61 A: the first word after the prefix becomes UnderWeight and the second
         * OverWeight; the unit word that follows is read but not stored.
         */
        public double OverWeight;
        public double UnderWeight;
        /**
         * Copied from the capacity of the last range when the final I38 A row arrives: range 0 for
         * a single range, range 1 for two ranges. It is then copied into mScaleSetting.Capacity.
         */
        public double Capacity;         //range is 3000g, means capacity value=3.0

        //defition for calibration
        public double MaxPresetTareRange;

        //defition for MenuData settings
        public int Exponent;
        /**
         * Range_Count is the first word of each I38 row. Unit is 7 when the I38 unit word starts
         * with "lb" and 1 otherwise, the same two codes that
         * getScaleConfigIndexFromLemsSettingParameter accepts.
         */
        public int Range_Count;
        public int Unit;
        /**
         * Set true by I26 A with value 0 and by any ES reply that clears a pending XP0000, XM0000,
         * XP0610 or XM0021 flag. When true, calibCmd_ReadScaleConfigList,
         * calibCmd_ReadLoadCellPairInfo and calibCmd_readWeight feed fixed replies instead of
         * querying the device.
         */
        public boolean IsApprovalActivated;
        /**
         * True only when the two XP0345 pair strings are equal at the time the last row arrives.
         */
        public boolean IsLoadcellPaired;

        // Serial Number and Software Identification Number for product test
        public char[] SWID = new char[10];
        /**
         * SWID and SN are filled by System.arraycopy of the parsed word, so a word longer than 10
         * or 12 characters throws, and a shorter word leaves the earlier trailing characters in
         * place. initData fills both with spaces.
         */
        public char[] SN = new char[12];
        /**
         * Set from the third word after position 10 of an XM0021 B row whose character at index 9
         * is '0'.
         */
        public String VERSION = "";

        public ScaleIdentData()
        {
            // Construction runs the same reset as initData, so a new object and a reset one hold
            // identical values.
            initData();
        }

        //Init ScaleIdentData class data variable
        public void initData()
        {
            // Returns every field to zero, false or blanks; SWID and SN become spaces rather than
            // NUL characters, and VERSION becomes empty.
            FilterMask=0;
            FilterMode=0;
            GeoCodeUser=0;
            GeoCodeCalib=0;
            ucaztLevel=0;
            uctest2Level=0;
            Exponent=0;
            Range_Count=0;
            for(int i=0; i<3; i++)
            {
                Range_StepValue[i]=0;
                Range_CapacityValue[i]=0;
            }
            OverWeight=0;
            UnderWeight=0;
            Capacity=0;
            MaxPresetTareRange=0;
            Unit=0;
            IsApprovalActivated=false;
            IsLoadcellPaired=false;
            for(int i=0; i<SWID.length; i++)
            {
                SWID[i] = ' ';
            }
            for(int i=0; i<SN.length; i++)
            {
                SN[i] = ' ';
            }
            VERSION = "";
        }
    }

    /**
     * One row of the device's scale configuration table as parsed from an XP0949 reply: index,
     * total range, four fine range capacities, definition unit, resolution, range mode, accuracy
     * class and the IZMin/IZMax pair.
     */
    public class ScaleConfig
    {
        public int index;
        public double totalRange;
        public double[] fineRangeCap = new double[4];
        public int definitionUnit;
        public int rangeMode;
        public int resolution;
        public int accuracyClass;
        public int IZMin;
        public int IZMax;
        /**
         * Set true by scanSetting only when the first fine range capacity parses to a non-zero
         * integer; scanSetting never sets it back to false, only initData does.
         */
        public boolean Dual;

        public ScaleConfig()
        {
            // Starts the row as all zeros, so an unfilled table slot has resolution 0 and never
            // matches a lookup in getScaleConfigIndexFromLemsSettingParameter.
            initData();
        }

        public void initData()
        {
            index = 0;
            totalRange = 0;
            for(int i=0; i<4; i++)
            {
                fineRangeCap[i] = 0;
            }
            definitionUnit = 0;
            rangeMode = 0;
            resolution = 0;
            accuracyClass = 0;
            IZMin = 0;
            IZMax = 0;
            Dual = false;
        }
    }

    /**
     * Values this side sends to the load cell, plus the configuration table read from it. The
     * setters setScaleConfig, setFilter and setGeo change it under the lock, and the calibCmd_
     * methods read it to build command text.
     */
    public class ScaleSetting
    {
        public int Filter;
        public int GeoCodeUser;
        public int GeoCodeCalib;
        public int ScaleConfigIndex;
        public int Unit;
        /**
         * Taken from the chosen table row's totalRange by setScaleConfig or from the I38 capacity;
         * calibCmd_SetWeightRange adds it to the upper limit and getScaleCalibLoad uses two thirds
         * of it.
         */
        public double Capacity;         //range is 3000g, means capacity value=3.0
        /**
         * TareRangeMax and PresetTareRangeMax are written as the upper value of the XP0901 and
         * XP0902 commands, using Java's default double-to-string conversion.
         */
        public double TareRangeMax;     //unit is: kg
        public double PresetTareRangeMax;   //unit is : kg
        /**
         * Step counts in display digits. calibCmd_SetWeightRange uses ResolutionNum for the lower
         * limit and ResolutionNum2, when non-zero, for the upper limit and the resolution field.
         * setScaleConfig and the final I38 A row both overwrite them.
         */
        public int ResolutionNum = 2;       //range is 3000g, means resolution value=1
        public int ResolutionNum2 = 5;

        /**
         * The table always has ten slots; ScaleConfigTblLen counts how many have been filled by
         * valid XP0949 rows and is also the slot the next valid row is written to.
         */
        public static final int ScaleConfigTblMax = 10;
        public ScaleConfig[] ScaleConfigTbl = new ScaleConfig[ScaleConfigTblMax];
        public int ScaleConfigTblLen = 0;

        public ScaleSetting()
        {
            initData();
        }

        //Init ScaleSetting class data variable:
        public void initData()
        {
            // Defaults used until the load cell or a setter supplies values: filter 2, both geo
            // codes 12, unit 1, capacity 15.0, tare range 15.0, preset tare range 6.0 and step
            // counts 2 and 5.
            Filter=2;
            GeoCodeUser=12;
            GeoCodeCalib=12;
            ScaleConfigIndex=0;
            Unit= 1;
            Capacity=15.0;
            TareRangeMax=15.0;
            PresetTareRangeMax=6.0;

            ResolutionNum=2;
            ResolutionNum2=5;

            // Emptying the count and replacing every row with a fresh ScaleConfig discards any
            // table read earlier; this is the only place the count returns to zero.
            ScaleConfigTblLen = 0;

            //Init ScaleConfigTbl
            for(int i=0; i<ScaleConfigTblMax; i++)
            {
                ScaleConfigTbl[i] = new ScaleConfig();
                ScaleConfigTbl[i].initData();
            }
        }

        /**
         * Decodes a seven-character digit code into a table slot, or returns -1. Characters 3, 4,
         * 5 and 6 pick the unit (0→1, 1→7), dual flag (0→false, 1→true), total range
         * ({3,6,12,15,30,60}) and resolution (0→3000, 1→6000). Example: "2120030" gives unit 1,
         * single range, 15 and 3000, and returns the first slot whose row has definitionUnit 1,
         * Dual false, resolution 3000 and totalRange rounding to 15.
         */
        public int getScaleConfigIndexFromLemsSettingParameter(String inParamVal)
        {
            int configIndex = -1;
            int[] totalRangeTbl = new int[] { 3, 6, 12, 15, 30, 60 };
            int[] resolutionTbl = new int[] { 3000, 6000 };
            int[] definitionUnitTbl = new int[] { 1, 7 };
            boolean[] dualTbl = new boolean[] { false, true };
            int totalRangeTmp, resolutionTmp, definitionUnitTmp;
            boolean dualTmp;
            int i, t1, t2;

            // Null or any length other than seven fails before any character is read, so the fixed
            // positions below are always in range.
            if(inParamVal == null)
            {
                return configIndex;
            }
            if(inParamVal.length() != 7)
            {
                return configIndex;
            }

            char[] inParamValChar = inParamVal.toCharArray();

            // Subtracting '0' maps a digit to its value. A non-digit gives a negative or too-large
            // number that the range check rejects, for example 'A' gives 17.
            t1 = inParamValChar[3] - '0';
            if(t1 < 0 || t1 > definitionUnitTbl.length - 1)
            {
                return configIndex;
            }
            definitionUnitTmp = definitionUnitTbl[t1];

            t1 = inParamValChar[4] - '0';
            if(t1 < 0 || t1 > dualTbl.length - 1)
            {
                return configIndex;
            }
            dualTmp = dualTbl[t1];

            t1 = inParamValChar[6] - '0';
            if(t1 < 0 || t1 > resolutionTbl.length - 1)
            {
                return configIndex;
            }
            resolutionTmp = resolutionTbl[t1];

            // Position 5 is checked after position 6; the order does not affect the result, since
            // any bad position returns -1.
            t1 = inParamValChar[5] - '0';
            if(t1 < 0 || t1 > totalRangeTbl.length - 1)
            {
                return configIndex;
            }
            totalRangeTmp = totalRangeTbl[t1];

            //find config index for the above settings
            for(i=0; i<ScaleSetting.ScaleConfigTblMax; i++)
            {
                // The stored range is rounded to an integer before comparing, so 14.6 and 15.4
                // both match 15. All ten slots are scanned; empty slots never match because their
                // resolution is 0, and the first match wins.
                t1 = (int)(ScaleConfigTbl[i].totalRange + 0.5);
                t2 = totalRangeTmp;
                if((definitionUnitTmp == ScaleConfigTbl[i].definitionUnit)
                        && (dualTmp == ScaleConfigTbl[i].Dual)
                        && (resolutionTmp == ScaleConfigTbl[i].resolution)
                        && (t1 == t2))
                {
                    configIndex = i;
                    break;
                }
            }

            return configIndex;
        }

        /**
         * Returns the filter digit at position 0 of the seven-character code when it is 0, 1 or 2;
         * otherwise, or for null or a wrong length, it returns -1.
         */
        public int getScaleConfigFilterFromLemsSettingParameter(String inParamVal)
        {
            int configFilter = -1;
            int filterNumberTmp;

            if(inParamVal == null)
            {
                return configFilter;
            }
            if(inParamVal.length() != 7)
            {
                return configFilter;
            }

            char[] inParamValChar = inParamVal.toCharArray();

            // A non-digit character gives a value outside 0 to 2 and is rejected by the range
            // check below.
            filterNumberTmp = inParamValChar[0] - '0';

            if((filterNumberTmp > 2) || (filterNumberTmp < 0))
            {
                return configFilter;
            }

            configFilter = filterNumberTmp;

            return configFilter;
        }

        /**
         * Reads positions 1 and 2 as a two-digit decimal geo code and accepts 0 to 31. For example
         * "x12xxxx" gives 12, while "x32xxxx" returns -1.
         */
        public int getScaleConfigGeoFromLemsSettingParameter(String inParamVal)
        {
            int configGeo = -1;
            int geoNumberTmp;

            if(inParamVal == null)
            {
                return configGeo;
            }
            if(inParamVal.length() != 7)
            {
                return configGeo;
            }

            char[] inParamValChar = inParamVal.toCharArray();

            // Each character is treated as a digit without checking it, so non-digits can combine
            // into any number; only the 0 to 31 range check filters the result.
            geoNumberTmp = (inParamValChar[1] - '0') * 10 + (inParamValChar[2] - '0');

            if((geoNumberTmp > 31) || (geoNumberTmp < 0))
            {
                return configGeo;
            }

            configGeo = geoNumberTmp;

            return configGeo;
        }
    }
    // SICS weight data interface function
    public void scaleCmdRspNotify(int notifyID, String notifyStr)
    {
        // Forwards one parsed reply to the listener and decides whether it completes a waiting
        // command. Firmware-update progress events only notify, because several of them arrive for
        // one transfer and the update commands do not wait. Every other event also releases one
        // permit.
        if(getServListener() != null)
        {
            switch (notifyID)
            {
                // The three-second sleep runs on the reply thread with the static lock still held,
                // so no other command can be written and no other reply parsed until it ends. The
                // waiting restart or reboot command is released only after the sleep.
                case ScaleCalibDrv.EVT_CALIB_RESTART_WP:  //restart weighing package
                case ScaleCalibDrv.EVT_CALIB_REBOOT_LOADCELL: //reboot loadcell
                {
                    try
                    {
                        Thread.sleep(3000); //wait 3s
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                    getServListener().onNewData(notifyID, notifyStr);
                    mSemaphore.release();
                    break;
                }

                //firmware update notifications do not release a waiting command
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_FUNC_ENABLED:
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_BUSY:
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_END:
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_FAIL:
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_BUSY:
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_END:
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_FAIL:
                case ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_HWID_END:
                {
                    getServListener().onNewData(notifyID, notifyStr);
                    break;
                }

                // Any event not listed above, including all ordinary command replies, notifies and
                // then releases the permit that ends the caller's scaleCmdRspWait.
                default:
                {
                    getServListener().onNewData(notifyID, notifyStr);
                    mSemaphore.release();
                    break;
                }
            }
        }
    }

    /**
     * Waits up to ms milliseconds for one reply to release the semaphore. It returns true when a
     * permit arrives and false on timeout. Without a listener it returns true at once, and an
     * interrupted wait is printed and also leaves the result true.
     */
    private boolean scaleCmdRspWait(int ms)
    {
        boolean flag = true;

        if (getServListener() != null)
        {
            try
            {
                // Permits left by earlier notifications that nobody waited for (for example the
                // locally fed fixed replies) are thrown away, so only a release after this point
                // ends the wait.
                mSemaphore.drainPermits();
                flag = mSemaphore.tryAcquire(ms, TimeUnit.MILLISECONDS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return flag;
    }

    //For calib protect m_RxTxSync definition
    private static ReentrantLock m_RxTxSync = new ReentrantLock();

    //For calib rxTxSync_Enter function
    private static void rxTxSync_Enter()
    {
        if (m_RxTxSync != null)
        {
            try
            {
                // lock() blocks until the lock is free. Because the lock is reentrant, a thread
                // that already holds it may enter again, but each Enter must be matched by one
                // Leave.
                m_RxTxSync.lock();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //For calib rxTxSync_Leave function
    private static void rxTxSync_Leave()
    {
        if (m_RxTxSync != null)
        {
            try
            {
                // unlock() from a thread that does not hold the lock throws
                // IllegalMonitorStateException, which is caught and printed here instead of
                // reaching the caller.
                m_RxTxSync.unlock();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the transmit flags and control values are reset here; the ScaleIdentData and
     * ScaleSetting objects get their defaults from their own constructors during field
     * initialization.
     */
    public ScaleCalibSics()
    {
        initData();
    }
    //Scale weigh TX command function
    private void write(String data)
    {
        // A null command is ignored. Exceptions from the driver are only logged, so a failed write
        // is seen by the caller as a reply timeout from scaleCmdRspWait.
        if(data != null)
        {
            try
            {
                // getBytes() encodes with the platform default charset; the command strings here
                // are plain ASCII apart from the raw firmware buffer passed by
                // calibCmd_updateFwWriteNext.
                ScaleCalibDrv.getInstance().write(data.getBytes(), 1000);
            }
            catch (Exception e)
            {
                Log.d(TAG, "write(): write data exception");
            }
        }
    }

    //Init data
    private void initData()
    {
        // Clears every pending-command flag, requested level and step, approval and autozero
        // control value, as well as both restart/reboot markers.
        m_TxStepControl = 0;
        m_TxApprovalEnable = 0;
        m_TxAutoZeroEnable = 0;
        m_WPRestartFlag = 0;
        m_RebootFlag = 0;
        m_bTxXP0000CommandEnableFlag = false;
        m_bTxXM0000CommandEnableFlag = false;
        m_bTxXP0610CommandEnableFlag = false;
        m_bTxXM0021CommandEnableFlag = false;
        m_bTxUCAZTCommandEnableFlag = false;
        m_bTxUCTEST2CommandEnableFlag = false;
        m_bSetUCTEST2ValueFlag = false;
        m_inputUCAZTLevel = 0;
        m_inputUCTEST2Level = 0;
    }

    //Register Calib SICS Interpreter
    public void registerCalibSicsInterpreter()
    {
        // Until this is called, replies from the driver do not reach this class, so every waiting
        // command times out (or returns at once without a listener).
        ScaleCalibDrv.getInstance().setSicsInterpreter(mCalibCmdInterpreter);
    }

    //UnRegister Calib SICS Interpreter
    public void unregisterCalibSicsInterpreter()
    {
        // Passing null to setSicsInterpreter detaches the interpreter; waits started after this
        // end only by timeout.
        ScaleCalibDrv.getInstance().setSicsInterpreter(null);
    }

    //Scale weigh receive data process function
    private final ScaleCalibDrv.SicsInterpreter mCalibCmdInterpreter = new ScaleCalibDrv.SicsInterpreter()
    {
        @Override
        public boolean onNewData(String data)
        {
            // Parses one reply line under the static lock and returns true when its prefix is one
            // this class handles. The prefix checks run in order, so "XP0000 A" and "ES" must be
            // tested before the general "XP" branch and "T " before "TA ".
            boolean result = false;

            rxTxSync_Enter();
            try
            {
                // An empty or null line is not handled.
                if (data == null || TextUtils.isEmpty(data))
                {
                    return false;
                }

                // The reply is copied to an array for fixed-position checks. Positions are read
                // without length checks, so a reply shorter than the position used throws
                // ArrayIndexOutOfBoundsException; the finally block still releases the lock and
                // the exception goes back to the driver.
                char[] rxCharCmd = data.toCharArray();

                // SIX2 replies carry a status character at position 5, a zero marker at position 9
                // and a preset tare marker at position 23, followed by space-separated words from
                // position 24.
                if(data.startsWith("SIX2 "))    //weight data from SIX2 command
                {
                    int indexTmp = 0;

                    result = true;

                    // The builder is emptied first because it is reused for every SIX2 reply.
                    tmpWeightBldStr.delete(0, tmpWeightBldStr.length());
                    tmpWeightStatus[0] = rxCharCmd[5];
                    switch(tmpWeightStatus[0])
                    {
                        case '+': //overload
                            ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                            ScaleCalibDrv.getInstance().mWgtStatusZero = false;// Not weight data
                            ScaleCalibDrv.getInstance().mWgtDataNet = "^^^^^";
                            ScaleCalibDrv.getInstance().mHResWgtDataNet = "^^^^^";
                            ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                            indexTmp = 1;//no weight value to parse
                            break;
                        case '-': //underload
                            ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                            ScaleCalibDrv.getInstance().mWgtStatusZero = false;// Not weight data
                            ScaleCalibDrv.getInstance().mWgtDataNet = "uuuuu";
                            ScaleCalibDrv.getInstance().mHResWgtDataNet = "uuuuu";
                            ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                            indexTmp = 1;//no weight value to parse
                            break;
                        // Motion still carries weight values, so parsing continues below with
                        // stable cleared.
                        case 'D': //motion
                            ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                            ScaleCalibDrv.getInstance().mWgtStatusZero = false;// Not weight data
                            break;
                        // The zero flag is not touched here; it is decided from position 9 further
                        // down.
                        case 'S': //stable
                            ScaleCalibDrv.getInstance().mWgtStatusStable = true;
                            break;
                        // Any other status character clears every weight and tare field and skips
                        // parsing, since no valid values follow.
                        default:
                            ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                            ScaleCalibDrv.getInstance().mWgtStatusZero = false;// Not weight data
                            ScaleCalibDrv.getInstance().mWgtStatusNet = false;
                            ScaleCalibDrv.getInstance().mWgtDataNet = "-----";
                            ScaleCalibDrv.getInstance().mHResWgtDataNet = "-----";
                            ScaleCalibDrv.getInstance().mWgtDataTare = "-----";
                            ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_NONE;
                            ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                            indexTmp = 1;//no weight value to parse
                            break;
                    }
                    // The gross zero flag mirrors the zero flag; for overload, underload and
                    // unknown status it stays false because parsing is skipped.
                    ScaleCalibDrv.getInstance().mWgtStatusGrossZero = ScaleCalibDrv.getInstance().mWgtStatusZero;

                    // Only 'S' and 'D' leave indexTmp at 0 and reach this parse; the other cases
                    // set it to 1 as a skip marker.
                    if(indexTmp == 0)
                    {
                        //center of zero flag
                        if (rxCharCmd[9] == 'Z')
                        {
                            ScaleCalibDrv.getInstance().mWgtStatusZero = true;
                        }
                        else
                        {
                            ScaleCalibDrv.getInstance().mWgtStatusZero = false;
                        }
                        ScaleCalibDrv.getInstance().mWgtStatusGrossZero = ScaleCalibDrv.getInstance().mWgtStatusZero;

                        //preset tare flag
                        boolean tmpTare = false;
                        // A 'P' at position 23 marks the tare as preset; it is used only when the
                        // tare value below is non-zero.
                        if (rxCharCmd[23] == 'P')
                        {
                            tmpTare = true;
                        }

                        //net weight, following the first word after the flags
                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 24, wordStr, wordStrLen);
                        // Each call reads the next word and returns where the following one
                        // starts. The first word after position 24 is skipped and the second is
                        // taken as the net weight.
                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        String tmpNetWeightStr = new String(wordStr, 0, wordStrLen[0]);

                        //tare weight
                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        String tmpTareWeightStr = new String(wordStr, 0, wordStrLen[0]);

                        double tmpTareWgt = ScaleCalibDrv.tryParseDouble(wordStr);

                        ScaleCalibDrv.getInstance().mWgtDataNet = tmpNetWeightStr;
                        ScaleCalibDrv.getInstance().mWgtDataTare = tmpTareWeightStr;
                        // A tare within ±0.00001 counts as no tare: the net flag is cleared. Any
                        // other tare sets the net flag, picks preset or normal tare from the 'P'
                        // marker and clears the zero flag.
                        if(tmpTareWgt > -0.00001 && tmpTareWgt < 0.00001)
                        {
                            ScaleCalibDrv.getInstance().mWgtStatusNet = false;
                            ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_NONE;
                        }
                        else
                        {
                            ScaleCalibDrv.getInstance().mWgtStatusNet = true;
                            if(tmpTare)
                            {
                                ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_PT;
                            }
                            else
                            {
                                ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_T;
                            }
                            ScaleCalibDrv.getInstance().mWgtStatusZero = false;// Not zero data for net tare
                        }

                        //high resolution net weight, after skipping one word
                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        // One word is skipped after the tare and the next is taken as the
                        // high-resolution net weight; the word after that is the unit.
                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        ScaleCalibDrv.getInstance().mHResWgtDataNet = new String(wordStr, 0, wordStrLen[0]);

                        //unit string
                        ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        ScaleCalibDrv.getInstance().mWgtUnitStr = new String(wordStr, 0, wordStrLen[0]);

                        // The total price is the net weight times mUnitPrice, formatted with two
                        // decimals. For example net "1.250" and unit price 4.0 give "5.00". A
                        // non-numeric or negative net (below -0.00001) shows "-----" instead. The
                        // pattern uses the default locale's symbols.
                        if(ScaleCalibDrv.isDouble(tmpNetWeightStr) && !(Double.parseDouble(tmpNetWeightStr) < -0.00001))
                        {
                            double totalPrice = Double.parseDouble(tmpNetWeightStr) * ScaleCalibDrv.getInstance().mUnitPrice;

                            ScaleCalibDrv.getInstance().mTotalPriceStr = new DecimalFormat("0.00").format(totalPrice);
                        }
                        else
                        {
                            ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                        }
                    }

                    // The summary is status, net, high-resolution net and unit separated by
                    // spaces, for example "S 1.250 1.2500 kg"; for overload it becomes "+ ^^^^^
                    // ^^^^^" followed by the unit kept from an earlier reply.
                    tmpWeightBldStr.append(new String(tmpWeightStatus) + " ");
                    tmpWeightBldStr.append(ScaleCalibDrv.getInstance().mWgtDataNet);
                    tmpWeightBldStr.append(" ");
                    tmpWeightBldStr.append(ScaleCalibDrv.getInstance().mHResWgtDataNet);
                    tmpWeightBldStr.append(" ");
                    tmpWeightBldStr.append(ScaleCalibDrv.getInstance().mWgtUnitStr);
                    ScaleCalibDrv.getInstance().mCalibFormWgtData = tmpWeightBldStr.toString();

                    // EVT_GET_WEIGHT is sent for every SIX2 reply, including overload and
                    // underload, so a waiting read always completes.
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_WEIGHT, "Get SIX2 weight.");
                }
                // full function corne weight data command response XP0113 format
                else if(data.startsWith("XP0113 A "))
                {
                    result = true;

                    // The value after the nine-character prefix is treated as grams.
                    ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 9, wordStr, wordStrLen);
                    // convert weight from g to kg
                    double cornerWeightValue = ScaleCalibDrv.tryParseDouble(wordStr) / 1000;
                    // The kilogram value is shown with three and four decimals. For example
                    // "XP0113 A 17110.00" gives 17.11 kg, shown as "17.110" and "17.1100".
                    String cornerWeightValuePercentValue = new DecimalFormat("0.000").format(cornerWeightValue);
                    String cornerWeightValueStr = new DecimalFormat("0.0000").format(cornerWeightValue);

                    // Corner weights are reported as not stable, not zero and without tare, so any
                    // status shown from them never reads as a settled weighing.
                    ScaleCalibDrv.getInstance().mWgtStatusStable = false;
                    ScaleCalibDrv.getInstance().mWgtStatusZero = false;// Not weight data
                    ScaleCalibDrv.getInstance().mWgtStatusNet = false;
                    ScaleCalibDrv.getInstance().mWgtTareType = ScaleCalibDrv.WEIGHT_TARE_NONE;
                    ScaleCalibDrv.getInstance().mWgtDataNet = cornerWeightValuePercentValue;
                    ScaleCalibDrv.getInstance().mHResWgtDataNet = cornerWeightValueStr;
                    ScaleCalibDrv.getInstance().mWgtDataTare = "0.000";

                    // The summary always starts with the motion status "D", and the unit comes
                    // from the last SIX2 reply because this reply carries none.
                    ScaleCalibDrv.getInstance().mCalibFormWgtData = "D " + ScaleCalibDrv.getInstance().mWgtDataNet
                            + " " + ScaleCalibDrv.getInstance().mHResWgtDataNet
                            + " " + ScaleCalibDrv.getInstance().mWgtUnitStr;

                    // Pricing follows the SIX2 rule, using the three-decimal string: 17.110 kg at
                    // a unit price of 2.0 gives "34.22".
                    if(ScaleCalibDrv.isDouble(cornerWeightValuePercentValue) && !(Double.parseDouble(cornerWeightValuePercentValue) < -0.00001))
                    {
                        double totalPrice = Double.parseDouble(cornerWeightValuePercentValue) * ScaleCalibDrv.getInstance().mUnitPrice;

                        ScaleCalibDrv.getInstance().mTotalPriceStr = new DecimalFormat("0.00").format(totalPrice);
                    }
                    else
                    {
                        ScaleCalibDrv.getInstance().mTotalPriceStr = "-----";
                    }

                    scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_WEIGHT, "Get XP0113 corne weight.");
                }
                //scale zero response
                else if(data.startsWith("Z "))
                {
                    result = true;
                    // Success is judged only by an 'A' at position 2; every other character
                    // reports failure, and both outcomes release the waiting calibCmd_doZero.
                    if(rxCharCmd[2] == 'A')
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_ZERO, "scale zero success.");
                    }
                    else
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_ZERO, "scale zero failure.");
                    }
                }
                //scale tare response
                else if(data.startsWith("T "))
                {
                    result = true;
                    // For tare the success character at position 2 is 'S', not 'A' as in the zero
                    // reply.
                    if(rxCharCmd[2] == 'S')
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_TARE, "scale tare success.");
                    }
                    else
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_TARE, "scale tare failure.");
                    }
                }
                //scale preset tare response
                else if(data.startsWith("TA "))
                {
                    result = true;
                    // The status sits at position 3 after the three-character "TA " prefix.
                    if(rxCharCmd[3] == 'A')
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_PRETARE, "scale pretare success.");
                    }
                    else
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_PRETARE, "scale pretare failure.");
                    }
                }
                //scale preset tare clear all response
                else if(data.startsWith("TAC "))
                {
                    result = true;
                    // The status sits at position 4 after "TAC ".
                    if(rxCharCmd[4] == 'A')
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_CLEAR_PRETARE, "scale clear tare success.");
                    }
                    else
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_CLEAR_PRETARE, "scale clear tare failure.");
                    }
                }
                //identity parameter data command response
                else if(data.startsWith("I"))
                {
                    // Any line starting with "I" is claimed here and returns true even when
                    // scanIdent does not recognize it; such lines send no event, so a waiting
                    // command times out.
                    result = true;
                    if(scanIdent(data))
                    {
                        return true;
                    }
                }
                //loadcell version parameter data command response XM0021 format
                else if(data.startsWith("XM0021 "))
                {
                    result = true;
                    // The pending flag is cleared for every XM0021 reply, so a later ES reply is
                    // no longer treated as this command's failure.
                    m_bTxXM0021CommandEnableFlag = false;

                    // Only a 'B' row whose index digit at position 9 is '0' supplies the version;
                    // two words after position 10 are skipped and the third becomes VERSION.
                    if((rxCharCmd[7] == 'B') && (rxCharCmd[9] == '0'))
                    {
                        int indexTmp = 10;

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);

                        mScaleIdentData.VERSION = new String(wordStr, 0, wordStrLen[0]);
                    }

                    // Success is reported only on the 'A' row, which ends a multi-row reply, so
                    // the waiting command is released once.
                    if(rxCharCmd[7] == 'A')
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_GET_LOADCELL_VERSION_INFO_SUCCESS, "Get Loadcell version info success.");
                    }
                }
                //loadcell command valid command response,enable commands
                else if(data.startsWith("XM0000 A"))
                {
                    // Clearing the pending flag here keeps a later unrelated ES reply from also
                    // completing this command.
                    result = true;
                    m_bTxXM0000CommandEnableFlag = false;
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_ENABLE_XM0000, "Enable XM0000 commands...");
                }
                //scale setting command valid command response,enable commands;
                else if(data.startsWith("XP0000 A"))
                {
                    result = true;
                    m_bTxXP0000CommandEnableFlag = false;
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_ENABLE_XP0000, "Enable XP0000 commands...");
                }
                //error string for a pending command, in approved mode the command is not available
                else if(data.startsWith("ES"))
                {
                    result = true;
                    // ES names no command, so each pending flag is checked in turn. For the enable
                    // commands the error is treated as approved mode and still reported as the
                    // success event. The others report their failure event and reset their levels.
                    if(m_bTxXP0000CommandEnableFlag)
                    {
                        m_bTxXP0000CommandEnableFlag = false;
                        mScaleIdentData.IsApprovalActivated = true; // only in approved mode
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_ENABLE_XP0000, "Enable XP0000 commands...");
                    }
                    if(m_bTxXM0000CommandEnableFlag)
                    {
                        m_bTxXM0000CommandEnableFlag = false;
                        mScaleIdentData.IsApprovalActivated = true; // only in approved mode
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_ENABLE_XM0000, "Enable XM0000 commands...");
                    }
                    if(m_bTxXP0610CommandEnableFlag)
                    {
                        m_bTxXP0610CommandEnableFlag = false;
                        mScaleIdentData.IsApprovalActivated = true; // only in approved mode
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_APPROVAL_ACTIVATED, "Approval activated=1");
                    }
                    if(m_bTxXM0021CommandEnableFlag)
                    {
                        m_bTxXM0021CommandEnableFlag = false;
                        mScaleIdentData.IsApprovalActivated = true; // only in approved mode
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_GET_LOADCELL_VERSION_INFO_FAILURE, "Get Loadcell version info failure.");
                    }
                    if(m_bTxUCAZTCommandEnableFlag)
                    {
                        m_bTxUCAZTCommandEnableFlag = false;
                        m_inputUCAZTLevel = 0;
                        mScaleIdentData.ucaztLevel = 0;
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_UCAZT_FAILURE, "Get or Set Autozero level failure.");
                    }
                    if(m_bTxUCTEST2CommandEnableFlag)
                    {
                        m_bTxUCTEST2CommandEnableFlag = false;
                        m_bSetUCTEST2ValueFlag = false;
                        m_inputUCTEST2Level = 0;
                        mScaleIdentData.uctest2Level = 0;
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_UCTEST2_FAILURE, "Get or Set Uctest2 level failure.");
                    }
                }
                //scale setting parameter data command response; interface types 4385 and 4386 get firmware update responses
                else if(data.startsWith("XP"))
                {
                    // Every remaining XP reply is claimed here. Outside the two boot interface
                    // types it goes to scanSetting; in boot mode only the firmware-update replies
                    // below are handled, and others are ignored while still returning true.
                    result = true;
                    if( (ScaleCalibDrv.getInstance().mInterfaceType != ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT) && (ScaleCalibDrv.getInstance().mInterfaceType != ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT) )
                    {
                        if(scanSetting(data))
                        {
                            return true;
                        }
                    }
                    else if(data.startsWith("XP3100 A"))
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_FUNC_ENABLED, "update loadcell firmware function enabled.");
                    }
                    else if(data.startsWith("XP3109 A"))
                    {
                        // The hardware ID is the eight characters after "XP3109 A "; a reply
                        // shorter than 17 characters throws StringIndexOutOfBoundsException.
                        ScaleCalibDrv.getInstance().mUpdateFwHwID = data.substring(9, 17);
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_HWID_END, "update loadcell firmware get hwid end");
                    }
                    else if(data.startsWith("XP3102"))
                    {
                        if(data.startsWith("XP3102 B"))
                        {
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_BUSY, "update loadcell firmware erase flash busy");
                        }
                        else if(data.startsWith("XP3102 A"))
                        {
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_END, "update loadcell firmware erase flash end");
                        }
                        else if(data.startsWith("XP3102 E"))
                        {
                            // The error code is the single character at position 9, appended to
                            // the event text as it is.
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_ERASE_FAIL, "update loadcell firmware erase flash fail - error code " + rxCharCmd[9]);
                        }
                    }
                    else if(data.startsWith("XP3103"))
                    {
                        if(data.startsWith("XP3103 C"))
                        {
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_BUSY, "update loadcell firmware write data busy");
                        }
                        else if(data.startsWith("XP3103 A"))
                        {
                            // Turning the command-log flag on here marks the end of the firmware
                            // write.
                            ScaleCalibDrv.getInstance().mSetSicsCmdLogShowFlag = true;
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_END, "update loadcell firmware write data end");
                        }
                        else if(data.startsWith("XP3103 E"))
                        {
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_LOADCELL_UPDATE_FIRMWARE_WRITE_FAIL, "update loadcell firmware write data fail - error code " + rxCharCmd[9]);
                        }
                    }
                }
                //scale setting command weight filter response cmd M02
                else if (data.startsWith("M02 A"))
                {
                    result = true;
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_SET_FILTER, "Set weighing filter...");
                }
                //scale auto zero status response cmd M03
                else if(data.startsWith("M03 "))
                {
                    result = true;
                    // Table autozero status
                    if(rxCharCmd[4] == 'A')
                    {
                        if(data.length() > 5)
                        {
                            // The value word starts at position 6; '1' turns tracking on and any
                            // other first character turns it off, for example "M03 A 1" gives on.
                            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 6, wordStr, wordStrLen);
                            if(wordStrLen[0] > 0)
                            {
                                if(wordStr[0] == '1')
                                {
                                    ScaleCalibDrv.getInstance().mAutoZeroTrackOn = true;
                                }
                                else
                                {
                                    ScaleCalibDrv.getInstance().mAutoZeroTrackOn = false;
                                }
                            }
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_GET_AUTOZEROTRACK, "User Autozero="+wordStr[0]);
                        }
                        else
                        {
                            // A bare acknowledgement carries no value, so the state requested by
                            // the last autozero command is reported.
                            if(m_TxAutoZeroEnable == 0)
                            {
                                ScaleCalibDrv.getInstance().mAutoZeroTrackOn = false;
                                scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_GET_AUTOZEROTRACK, "User Autozero=0");
                            }
                            else
                            {
                                ScaleCalibDrv.getInstance().mAutoZeroTrackOn = true;
                                scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_GET_AUTOZEROTRACK, "User Autozero=1");
                            }
                        }
                    }
                    else
                    {
                        // Any status other than 'A' reports the set-failure event, whether the
                        // command was a query or a setting.
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_SET_AUTOZEROTRACK, "User Autozero failure.");
                    }
                }
                //scale auto zero level setting response cmd UCAZT
                else if(data.startsWith("UCAZT "))
                {
                    result = true;
                    // The pending flag is cleared before the status is checked, so a later ES
                    // reply no longer applies to this command.
                    m_bTxUCAZTCommandEnableFlag = false;
                    // Table autozero level
                    if(rxCharCmd[6] == 'A')
                    {
                        // A reply of seven characters or fewer ("UCAZT A") acknowledges a setting
                        // and stores the requested level. A longer one carries the level as the
                        // single digit at position 8, for example "UCAZT A 3" gives 3.
                        if(data.length() <= 7)
                        {
                            mScaleIdentData.ucaztLevel = m_inputUCAZTLevel;
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_SET_UCAZT, "Set Autozero level success.");
                        }
                        else
                        {
                            mScaleIdentData.ucaztLevel = rxCharCmd[8] - '0';
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_GET_UCAZT, "Get Autozero level success.");
                        }
                    }
                    else
                    {
                        mScaleIdentData.ucaztLevel = 0;
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_UCAZT_FAILURE, "Get or Set Autozero level failure.");
                    }
                    // The requested level is always reset once the reply is handled, whatever its
                    // outcome.
                    m_inputUCAZTLevel = 0;
                }
                //scale UCTEST2 value setting response cmd UCTEST2
                else if(data.startsWith("UCTEST2 "))
                {
                    result = true;
                    // The status is at position 8. On success the set flag decides whether to
                    // store the requested level or parse the value that starts at position 10, for
                    // example "UCTEST2 A 5" gives 5.
                    if(rxCharCmd[8] == 'A')
                    {
                        if(m_bSetUCTEST2ValueFlag)
                        {
                            mScaleIdentData.uctest2Level = m_inputUCTEST2Level;
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_SET_UCTEST2, "Set Uctest2 level success.");
                        }
                        else
                        {
                            // Integer.parseInt throws NumberFormatException when the text after
                            // position 10 is not a plain integer; the lock is still released by
                            // the finally block.
                            mScaleIdentData.uctest2Level = Integer.parseInt(data.substring(10));
                            scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_GET_UCTEST2, "Get Uctest2 level success.");
                        }
                    }
                    else
                    {
                        mScaleIdentData.uctest2Level = 0;
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_DOWEIGHING_UCTEST2_FAILURE, "Get or Set Uctest2 level failure.");
                    }
                    // All UCTEST2 request state is cleared after every reply, so the next call
                    // starts with set mode off.
                    m_bTxUCTEST2CommandEnableFlag = false;
                    m_bSetUCTEST2ValueFlag = false;
                    m_inputUCTEST2Level = 0;
                }
                //scale APP change to user mode from factory mode response cmd XM1008
                else if(data.startsWith("XM1008 A"))
                {
                    result = true;
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_CHANGE_TO_USER_MODE, "Change to user mode...");
                }
                //scale set high resolution factor cmd XM1028 PC-------->CDM1 weigh SICS
                else if(data.startsWith("XM1028 A"))
                {
                    result = true;
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_HRES_FACTOR, "Setting High Resolution Factor...");
                }
            }
            finally
            {
                // Runs on every exit, including the early returns and any exception, so the static
                // lock never stays held after a reply.
                rxTxSync_Leave();
            }

            // False only for lines that match no prefix; callers in this file ignore the value.
            return result;
        }
    };

    //scale setting parameter data command response
    private boolean scanSetting(String reading)
    {
        // Handles XP replies outside boot mode and returns false when no XP code below matches, in
        // which case no event is sent and a waiting command times out.
        boolean result = true;
        char[] rxCharCmd = reading.toCharArray();

        if(reading.startsWith("XP0377 A"))
        {
            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_SET_CALIB_GEO, "Set calibration GEO code...");
        }
        else if(reading.startsWith("XP0390 A"))
        {
            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_SET_USER_GEO, "Set user GEO code...");
        }
        //scale setting configure parameter data command response XP0949 format
        else if(reading.startsWith("XP0949 "))
        {
            //Add Range:XP0949 B index totalRange fineRangeCap1 fineRangeCap2 fineRangeCap3 fineRangeCap4 definitionUnit resolution rangeMode accuracyClass IZMin IZMax
            //Last Range:XP0949 A index ...
            char operatorChar = rxCharCmd[7];
            // 'B' rows are followed by more rows and the 'A' row is the last; other operators
            // ("XP0949 E" and so on) fall through with no event.
            if((operatorChar == 'B') || (operatorChar == 'A'))
            {
                // "XP0949 A" with nothing after it acknowledges the table write done by
                // setScaleConfigIZMax.
                if(reading.length() <= 8)
                {
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_UPDATE_SCALE_CONFIG_TBL, "Update scale config table success.");
                }
                else
                {
                    // Each field is read from the next word, starting after the eight-character
                    // prefix, and stored into the slot at ScaleConfigTblLen; the index is stored
                    // before validity is known.
                    int indexTmp = 8;

                    indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                    mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].index
                            = ScaleCalibDrv.tryParseInt(wordStr);

                    indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                    // Rows whose total range parses to integer 0 are treated as empty: their
                    // remaining fields are not read and the count does not grow, so such a row is
                    // overwritten by the next valid one.
                    if(ScaleCalibDrv.tryParseInt(wordStr) != 0)
                    {
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].totalRange
                                = ScaleCalibDrv.tryParseDouble(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].fineRangeCap[0]
                                = ScaleCalibDrv.tryParseDouble(wordStr);
                        // A fine range capacity that parses to a non-zero integer marks the row as
                        // dual range, for example 6.0 in the first fixed row.
                        if(ScaleCalibDrv.tryParseInt(wordStr) != 0)
                        {
                            mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].Dual = true;
                        }

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].fineRangeCap[1]
                                = ScaleCalibDrv.tryParseDouble(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].fineRangeCap[2]
                                = ScaleCalibDrv.tryParseDouble(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].fineRangeCap[3]
                                = ScaleCalibDrv.tryParseDouble(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].definitionUnit
                                = ScaleCalibDrv.tryParseInt(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].resolution
                                = ScaleCalibDrv.tryParseInt(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].rangeMode
                                = ScaleCalibDrv.tryParseInt(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].accuracyClass
                                = ScaleCalibDrv.tryParseInt(wordStr);

                        indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].IZMin
                                = ScaleCalibDrv.tryParseInt(wordStr);

                        ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                        mScaleSetting.ScaleConfigTbl[mScaleSetting.ScaleConfigTblLen].IZMax
                                = ScaleCalibDrv.tryParseInt(wordStr);

                        // The count grows only after every field has been stored; with ten valid
                        // rows it reaches ScaleConfigTblMax.
                        mScaleSetting.ScaleConfigTblLen++; //current parameter data is valid
                    }

                    // Only the final 'A' row sends the event, so a multi-row reply releases the
                    // waiting reader once.
                    if(operatorChar != 'B')
                    {
                        scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_SCALE_CONFIG, "Get scale config list.");
                    }
                }
            }
        }
        // scale config index response XP0950
        else if(reading.startsWith("XP0950 A"))
        {
            // A bare "XP0950 A" acknowledges calibCmd_SetScaleConfig. A longer reply is the echo
            // requested by calibCmd_CheckScaleConfig.
            if(reading.length() <= 8)
            {
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_SET_SCALE_CONFIG, "Scale set configure...");
            }
            else
            {
                // The two words after the prefix are joined with one space for comparison.
                int indexTmp = 8;
                String tmpIndexConfigStr;

                indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                tmpIndexConfigStr = new String(wordStr, 0, wordStrLen[0]);
                tmpIndexConfigStr += " ";

                ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd,indexTmp, wordStr, wordStrLen);
                tmpIndexConfigStr += new String(wordStr, 0, wordStrLen[0]);

                // The echo must equal the selected index followed by " 2". For example, with
                // ScaleConfigIndex 3 the reply "XP0950 A 3 2" succeeds and "XP0950 A 1 2" fails.
                if((mScaleSetting.ScaleConfigIndex + " 2").equals(tmpIndexConfigStr))
                {
                    //scale config index id echo success
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_CHECK_SCALE_CONFIG_SUCCESS, "Check scale config index value success.");
                }
                else
                {
                    //scale config index id echo failure
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_CHECK_SCALE_CONFIG_FAILURE, "Check scale config index value failure.");
                }
            }
        }
        else if(reading.startsWith("XP0620 A"))
        {
            // The acknowledgement has no value, so the step control value last sent decides the
            // event: 1 enables and any other value disables.
            if(m_TxStepControl == 1)
            {
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_ENABLE_STEP_CONTROL, "Enable step control...");
            }
            else
            {
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_DISABLE_STEP_CONTROL, "Disable step control...");
            }
        }
        //calibration step response XP0624
        else if(reading.startsWith("XP0624 "))
        {
            // Operator 'C' carries a calibration state, 'A' ends calibration and 'E' carries an
            // error code.
            char operatorChar = rxCharCmd[7];
            if(operatorChar == 'C')
            {
                // A length of at least 12 guarantees that positions 9 and 11 exist. The state
                // digit at 9 is acted on only when position 11 holds 'R'.
                if(rxCharCmd.length - 7 >= 5)
                {
                    char calibState = rxCharCmd[9];
                    if(rxCharCmd[11] == 'R')
                    {
                        // For example "XP0624 C 1 R ..." means the zero point was captured and the
                        // next step is to add weight; state '2' means the span was captured.
                        switch (calibState)
                        {
                            case '0':
                                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_START_CALIB_SUCCESS, "Empty Scale.");
                                break;
                            case '1':
                                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_CAPTURE_ZERO_POINT_SUCCESS, "Add Weight");
                                break;
                            case '2':
                                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_CAPTURE_SPAN_POINT_SUCCESS, "UnLoad Weight");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            else if(operatorChar == 'A')
            {
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_CAPTURE_UNLOAD_POINT_SUCCESS, "Calibration End");
            }
            else if(operatorChar == 'E' && rxCharCmd.length - 7 >= 3)
            {
                // A length of at least 10 guarantees position 9 exists. Error '0' is a capture
                // timeout and '1' a cancel; other codes send nothing, so the waiting command times
                // out.
                char errorCode = rxCharCmd[9];
                if(errorCode == '0')
                {
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_FAILED_TIMEOUT, "Calibration capture timeout.");
                }
                else if(errorCode == '1')
                {
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_FAILED_CANCEL, "Calibration process cancel.");
                }
            }
        }
        else if(reading.startsWith("XP0901 A"))
        {
            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_SET_TARE_RANGE, "Set tare range.");
        }
        else if(reading.startsWith("XP0902 A"))
        {
            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_SET_PRETARE_RANGE, "Set pretare range.");
        }
        else if(reading.startsWith("XP0335 A"))
        {
            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_APPROVAL_SETTING, "Approval setting.");
        }
        //loadcell pair information response XP0345
        else if(reading.startsWith("XP0345 "))
        {
            // Each 'B' or 'A' row carries a pair index word and an info word. Rows with index 1
            // fill the first string and any other index fills the second.
            char operatorChar = rxCharCmd[7];
            if((operatorChar == 'B') || (operatorChar == 'A'))
            {
                int indexTmp = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 8, wordStr, wordStrLen);
                int pairIndex = ScaleCalibDrv.tryParseInt(wordStr);
                ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, indexTmp, wordStr, wordStrLen);
                if(pairIndex == 1)
                {
                    m_loadcellPairInfo1 = new String(wordStr, 0, wordStrLen[0]);
                }
                else
                {
                    m_loadcellPairInfo2 = new String(wordStr, 0, wordStrLen[0]);
                }
            }
            // The comparison runs on the last row and on any operator other than 'B'. Two equal
            // strings, including two empty ones, count as paired.
            if(operatorChar != 'B')
            {
                if(m_loadcellPairInfo1.equals(m_loadcellPairInfo2))
                {
                    mScaleIdentData.IsLoadcellPaired = true;
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_GET_LOADCELL_PAIR_INFO, "PairInfo setting success.");
                }
                else
                {
                    mScaleIdentData.IsLoadcellPaired = false;
                    scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_GET_LOADCELL_PAIR_INFO, "PairInfo setting failure.");
                }
            }
        }
        else if(reading.startsWith("XP0330 A"))
        {
            // The acknowledgement carries no value, so the autozero state last sent decides the
            // event.
            if(m_TxAutoZeroEnable == 1)
            {
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_ENABLE_AUTO_ZERO, "Calib Autozero enable.");
            }
            else
            {
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_DISABLE_AUTO_ZERO, "Calib Autozero disable.");
            }
        }
        //scale adjust weight range parameter data command response XP0339 format
        else if(reading.startsWith("XP0339 A"))
        {
            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_SET_WEIGHT_RANGE, "Calib Set Weight Range Success.");
        }
        else if(reading.startsWith("XP0610 A"))
        {
            // A reply longer than "XP0610 A" answers calibCmd_getApprovalActivatedStatus; its
            // value word starts at position 9, and its first character is put into the event text.
            if(reading.length() > 8)
            {
                ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 9, wordStr, wordStrLen);
                m_bTxXP0610CommandEnableFlag = false;
                mScaleIdentData.IsApprovalActivated = false;
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_APPROVAL_ACTIVATED, "Approval activated=" + wordStr[0]);
            }
            else if(m_TxApprovalEnable == 0)
            {
                // A bare acknowledgement answers calibCmd_ApprovalActivated; the value last sent
                // decides whether approval is now off (0) or on.
                mScaleIdentData.IsApprovalActivated = false;
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_APPROVAL_DEACTIVATED, "Approval deactivated.");
            }
            else
            {
                mScaleIdentData.IsApprovalActivated = true;
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_APPROVAL_ACTIVATED, "Approval activated.");
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    //identity parameter data command response,special deal with I4,I5,I38
    private boolean scanIdent(String reading)
    {
        boolean result = true;
        char[] rxCharCmd = reading.toCharArray();

        //get Loadcell SN information
        if(reading.startsWith("I4 A"))
        {
            // The serial number word starts at position 5 and is copied over the start of SN; SN
            // keeps its earlier characters past the word's length.
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 5, wordStr, wordStrLen);
            System.arraycopy(wordStr, 0, mScaleIdentData.SN, 0, wordStrLen[0]);

            // The I4 reply that follows a reboot or restart is turned into that command's event,
            // whose notification sleeps three seconds before releasing the wait; only one flag is
            // acted on per reply.
            if(m_RebootFlag == 1)
            {
                m_RebootFlag = 0;
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_REBOOT_LOADCELL, "Reboot loadcell...");
            }
            else if(m_WPRestartFlag == 1)
            {
                m_WPRestartFlag = 0;
                scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_RESTART_WP, "Restart weighing package...");
            }
            else
            {
                scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_SN, "Get SN.");
            }
        }
        //get Loadcell weight range information
        else if(reading.startsWith("I61 A "))
        {
            // Words are read from position 6, after "I61 A ".
            int index = 6;
            index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
            mScaleIdentData.UnderWeight = ScaleCalibDrv.tryParseDouble(wordStr);

            index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
            mScaleIdentData.OverWeight = ScaleCalibDrv.tryParseDouble(wordStr);
            //Unit is: kg
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);

            scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_WEIGHT_RANGE, "Get weight range.");
        }
        //get Loadcell max preset tare range information i40
        else if(reading.startsWith("I40 A "))
        {
            // The first word after "I40 A " is skipped and the second becomes MaxPresetTareRange,
            // for example "I40 A 0.000 6.000 kg" gives 6.0.
            int index = 6;
            index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
            mScaleIdentData.MaxPresetTareRange = ScaleCalibDrv.tryParseDouble(wordStr);

            scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_MAX_PRETARE, "Get max pretare weight.");
        }
        //get Loadcell range information for product test
        else if(reading.startsWith("I38 "))
        {
            // The operator at position 4 is 'B' for a row with more to follow and 'A' for the last
            // row; other operators are ignored.
            char operatorChar = rxCharCmd[4];
            if((operatorChar == 'B') || (operatorChar == 'A'))
            {
                int index = 5;
                //capture range count
                index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
                // The range count doubles as the row number, so row n writes array slot n - 1
                // below.
                mScaleIdentData.Range_Count = ScaleCalibDrv.tryParseInt(wordStr);

                //Capture range capacity value, after skipping one word
                index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
                index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
                // One word is skipped before the capacity. With the row "I38 A 2 0.039 15.000
                // 0.005 0.005 3 kg", the second range gets capacity 15.0.
                mScaleIdentData.Range_CapacityValue[mScaleIdentData.Range_Count-1] = ScaleCalibDrv.tryParseDouble(wordStr);

                //Capture range step value, after skipping one word
                index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
                index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
                // In the same example one more word is skipped and the step 0.005 is read;
                // Exponent comes from that word and later selects the power of ten.
                mScaleIdentData.Exponent = ScaleCalibDrv.getStrDataDP(wordStr);
                mScaleIdentData.Range_StepValue[mScaleIdentData.Range_Count-1] = ScaleCalibDrv.tryParseDouble(wordStr);

                //Capture unit, after skipping one word
                index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
                ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);

                String unitName = new String(wordStr, 0, wordStrLen[0]);
                // Two more words are read and the second is the unit; only a prefix of "lb" gives
                // 7, so "kg" gives 1.
                if(unitName.startsWith("lb"))
                {
                    mScaleIdentData.Unit = 7;
                }
                else
                {
                    mScaleIdentData.Unit = 1;
                }

                // Capacity and step counts are computed only on the last row, after every range
                // has been stored.
                if(operatorChar == 'A')
                {
                    //WP calculating resolution
                    double[] tenNumber = new double[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

                    scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_RANGE_INFO, "Get range info.");
                    // Counts other than 1 or 2 leave Capacity and the step counts unchanged,
                    // though Capacity is still copied to mScaleSetting.
                    if(mScaleIdentData.Range_Count == 1)
                    {
                        mScaleIdentData.Capacity = mScaleIdentData.Range_CapacityValue[0];
                        // Step times ten to the Exponent, rounded: with Exponent 3, a step of
                        // 0.002 gives (int)(2.0 + 0.5) = 2. Exponent must be 0 to 8 to index
                        // tenNumber.
                        int value = (int)(mScaleIdentData.Range_StepValue[0] * tenNumber[(mScaleIdentData.Exponent)] + 0.5);
                        mScaleSetting.ResolutionNum = value;
                        mScaleSetting.ResolutionNum2 = value;
                    }
                    else if(mScaleIdentData.Range_Count == 2)
                    {
                        // With two ranges the overall capacity comes from the second range. With
                        // steps 0.002 and 0.005 and Exponent 3, the step counts become 2 and 5.
                        mScaleIdentData.Capacity = mScaleIdentData.Range_CapacityValue[1];
                        int value1 = (int)(mScaleIdentData.Range_StepValue[0] * tenNumber[(mScaleIdentData.Exponent)] + 0.5);
                        int value2 = (int)(mScaleIdentData.Range_StepValue[1] * tenNumber[(mScaleIdentData.Exponent)] + 0.5);
                        mScaleSetting.ResolutionNum = value1;
                        mScaleSetting.ResolutionNum2 = value2;
                    }
                    mScaleSetting.Capacity = mScaleIdentData.Capacity;
                }
            }
        }
        //get Loadcell approval function status "CMD I26", 0 means approved
        else if(reading.startsWith("I26 A "))
        {
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 6, wordStr, wordStrLen);
            // A value of 0 means approval is active. wordStr[0] is then overwritten with '1' or
            // '0' only to form the event text.
            if((ScaleCalibDrv.tryParseInt(wordStr)) == 0x00)
            {
                mScaleIdentData.IsApprovalActivated = true;
                wordStr[0] = '1';
            }
            else
            {
                mScaleIdentData.IsApprovalActivated = false;
                wordStr[0] = '0';
            }

            scaleCmdRspNotify(ScaleCalibDrv.EVT_CALIB_APPROVAL_ACTIVATED, "Approval activated="+wordStr[0]);
        }
        //get Loadcell calibration geo "CMD I41"
        else if(reading.startsWith("I41 A "))
        {
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 6, wordStr, wordStrLen);
            // The first word after "I41 A " is taken as the calibration geo code, for example "I41
            // A 12" gives 12.
            mScaleIdentData.GeoCodeCalib = ScaleCalibDrv.tryParseInt(wordStr);

            scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_CALIB_GEO, "Get calib geo.");
        }
        //get Loadcell user geo "CMD I42"
        else if(reading.startsWith("I42 A "))
        {
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 6, wordStr, wordStrLen);
            mScaleIdentData.GeoCodeUser = ScaleCalibDrv.tryParseInt(wordStr);

            scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_USER_GEO, "Get user geo.");
        }
        //get Loadcell weighing filter "CMD I45"
        else if(reading.startsWith("I45 A "))
        {
            int index = 6;
            // The first word after "I45 A " is the filter mask and the second the filter mode; any
            // further words are ignored.
            index = ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
            //for filter mask
            mScaleIdentData.FilterMask = ScaleCalibDrv.tryParseInt(wordStr);
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, index, wordStr, wordStrLen);
            //for filter mode
            mScaleIdentData.FilterMode = ScaleCalibDrv.tryParseInt(wordStr);

            scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_FILTER, "Get weighing filter.");
        }
        //get Loadcell SWID information
        else if(reading.startsWith("I5 A "))
        {
            // The software ID word starts at position 5 and overwrites the start of SWID, leaving
            // later characters in place.
            ScaleCalibDrv.GetOneWrdFrmStr(rxCharCmd, 5, wordStr, wordStrLen);
            System.arraycopy(wordStr, 0, mScaleIdentData.SWID, 0, wordStrLen[0]);

            scaleCmdRspNotify(ScaleCalibDrv.EVT_GET_SWID, "Get SWID.");
        }
        else
        {
            result = false;
        }

        return result;
    }

    //scale enable XM0000 command
    public boolean calibCmd_EnableXM0000()
    {
        // Every command method follows the same order: take the lock, set any pending flag, write,
        // release the lock, then wait. The wait comes after the release because the interpreter
        // needs the same lock to handle the reply.
        boolean result = true;

        rxTxSync_Enter();
        // This marks XM0000 as pending, so that an ES reply in approved mode still finishes the
        // command with notification 2. It is set with the write, before any reply can be handled.
        m_bTxXM0000CommandEnableFlag = true;
        write("XM0000 4713\r\n");
        rxTxSync_Leave();

        // When isDebuggable() is true the canned reply is fed to the interpreter on this thread
        // and result stays true; otherwise the outcome of the three-second wait is returned.
        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XM0000 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale enable XP0000 command
    public boolean calibCmd_EnableXP0000()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Setting the flag inside the locked write lets an ES reply, which the interpreter can
        // only handle after the lock is released, still complete this command.
        m_bTxXP0000CommandEnableFlag = true;
        write("XP0000 4712\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0000 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }

        return result;
    }

    //scale set calib geo cmd XP0377 PC-------->CDM1 weigh SICS
    public boolean calibCmd_SetCalibGeo()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Sends the calibration geo code chosen with setGeo; XP0377 A from the device completes
        // the wait.
        write("XP0377 " + mScaleSetting.GeoCodeCalib + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0377 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale set user geo cmd XP0390 PC-------->CDM1 weigh SICS
    public boolean calibCmd_SetUserGeo()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Sends the user geo code chosen with setGeo; XP0390 A completes the wait.
        write("XP0390 " + mScaleSetting.GeoCodeUser + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0390 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale calib setting weight filter cmd M02 PC-------->CDM1 weigh SICS
    public boolean calibCmd_SetFilter()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Sends the filter index chosen with setFilter, kept within 0 to 2 by that setter; M02 A
        // completes the wait.
        write("M02 " + mScaleSetting.Filter + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("M02 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale set user autozero cmd M03 PC-------->CDM1 weigh SICS
    public boolean calibCmd_setUserAutozero(char autoZeroNum)
    {
        boolean result = true;

        rxTxSync_Enter();
        // The character is sent as it is, but only '0' counts as off in m_TxAutoZeroEnable; every
        // other character is recorded as on for the bare M03 A reply.
        if(autoZeroNum == '0')
        {
            m_TxAutoZeroEnable = 0;
        }
        else
        {
            m_TxAutoZeroEnable = 1;
        }
        write("M03 " + autoZeroNum + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("M03 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale set calib autozero cmd XP0330 PC-------->CDM1 weigh SICS
    public boolean calibCmd_SetCalibAutozero(int enableAutozero)
    {
        boolean result = true;
        String keyStr;

        rxTxSync_Enter();

        // Exactly two fixed parameter strings exist: zero selects the first, and every non-zero
        // value selects the second and records autozero as on.
        if(enableAutozero == 0)
        {
            keyStr = "XP0330 0.0 0.0 0\r\n";

            m_TxAutoZeroEnable = 0;
        }
        else
        {
            keyStr = "XP0330 0.05 0.5 3\r\n";

            m_TxAutoZeroEnable = 1;
        }

        write(keyStr);
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0330 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale adjust weight range cmd XP0339 PC-------->CDM1 weigh SICS
    public boolean calibCmd_SetWeightRange()
    {
        // Builds an XP0339 command from the step counts, decimal count and capacity, then waits
        // for XP0339 A.
        boolean result = true;

        double fineRangeLowerCap;
        double fineRangeUpperCap;
        int usr1_resolution;
        String configKeyStr;
        int displayCount;

        // The lower limit is negative and tied to the fine step. For example ResolutionNum 2 gives
        // -(2 × 20.5) = -41.0 digits.
        fineRangeLowerCap = -(mScaleSetting.ResolutionNum * 20.5);
        // A non-zero ResolutionNum2 supplies the upper margin and the resolution field. For
        // example 5 gives 5 × 8.5 = 42.5 digits and resolution 5.
        if(mScaleSetting.ResolutionNum2 != 0)
        {
            //set ResolutionNum2 for Dual range
            fineRangeUpperCap = mScaleSetting.ResolutionNum2 * 8.5;
            usr1_resolution = mScaleSetting.ResolutionNum2;
        }
        else
        {
            fineRangeUpperCap = mScaleSetting.ResolutionNum * 8.5;
            usr1_resolution = mScaleSetting.ResolutionNum;
        }

        DecimalFormat df;
        displayCount = ScaleCalibDrv.getInstance().mWgtDecimalCount;
        // Two displayed decimals use three-decimal formatting and any other count uses four;
        // Locale.US keeps the decimal point a '.' on every device locale.
        switch(displayCount)
        {
            case 2:
                df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
                break;
            default:
                df = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
                break;
        }

        //step 1 generate Upper Cap and Lower Cap string for weigh calibration
        for(int i=0; i<ScaleCalibDrv.getInstance().mWgtDecimalCount; i++)
        {
            // Dividing once per displayed decimal converts digits to weight. With three decimals,
            // -41.0 becomes -0.041 and 42.5 becomes 0.0425.
            fineRangeLowerCap = fineRangeLowerCap/10;
            fineRangeUpperCap = fineRangeUpperCap/10;
        }

        // The upper limit is capacity plus margin: 15.0 + 0.0425 = 15.0425, so the command is
        // "XP0339 3 -0.0410 15.0425 5 1".
        fineRangeUpperCap = fineRangeUpperCap + mScaleSetting.Capacity;

        //step 2 generate full key string for weigh calibration
        configKeyStr = "XP0339 "
                + ScaleCalibDrv.getInstance().mWgtDecimalCount + " "
                + df.format(fineRangeLowerCap) + " "
                + df.format(fineRangeUpperCap) + " "
                + usr1_resolution
                + " 1\r\n";

        rxTxSync_Enter();
        write(configKeyStr);
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0339 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //interface for generating scale config IZMax string value
    private String getScaleConfigIZMaxStr()
    {
        // Builds the XP0949 line that writes the selected table row back to the device, and
        // returns an empty or partly built string if an exception occurs.
        String configKeyStr = "";
        int scaleConfigIndexTmp = mScaleSetting.ScaleConfigIndex;
        // "#.0" prints one decimal and drops a leading zero: 15 becomes "15.0" and 0.5 becomes
        // ".5".
        DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        ScaleConfig[] scaleConfigTableTmp = mScaleSetting.ScaleConfigTbl;

        try
        {
            //step 1 generate index for lems settings
            configKeyStr = "XP0949 " + scaleConfigIndexTmp + " ";

            //step 2 generate totalRange for lems settings
            configKeyStr += df.format(scaleConfigTableTmp[scaleConfigIndexTmp].totalRange);
            configKeyStr += " ";

            //fine range capacity only for dual range
            if(scaleConfigTableTmp[scaleConfigIndexTmp].Dual)
            {
                // Only dual rows send their first fine range capacity; single-range rows send
                // "0.0" there, and the other three capacities are always "0.0".
                configKeyStr += df.format(scaleConfigTableTmp[scaleConfigIndexTmp].fineRangeCap[0]);
            }
            else
            {
                configKeyStr += "0.0";
            }
            configKeyStr += " 0.0 0.0 0.0 ";

            // The kg constant adds unit code 1 and the lb constant adds 7; any other unit adds no
            // field, which shifts the remaining fields left.
            if(getScaleConfigTbl()[scaleConfigIndexTmp].definitionUnit == ScaleCalibDrv.WP_UNIT_kg)
            {
                configKeyStr += "1 ";
            }
            else if(getScaleConfigTbl()[scaleConfigIndexTmp].definitionUnit == ScaleCalibDrv.WP_UNIT_lb)
            {
                configKeyStr += "7 ";
            }

            //step 3 resolution, range mode and accuracy class
            configKeyStr += "3000 0 3 ";

            //powerup and switch-on zero range, consumed once
            int settedLowErr = ScaleCalibDrv.getInstance().mSetPowerupAndSwitchonZeroRange;
            ScaleCalibDrv.getInstance().mSetPowerupAndSwitchonZeroRange = 0;

            // A stored value of 16 pairs with -4 and every other value with -2. For example 18
            // gives "... 3000 0 3 -2 18".
            if(settedLowErr == 16)
            {
                configKeyStr += "-4 " + settedLowErr + "\r\n";
            }
            else
            {
                configKeyStr += "-2 " + settedLowErr + "\r\n";
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return configKeyStr;
    }

    //scale set scale config table cmd XP0949 PC-------->CDM1 weigh SICS
    public boolean setScaleConfigIZMax()
    {
        boolean result = true;
        // The string is built before taking the lock; getScaleConfigIZMaxStr clears the driver's
        // power-up range field even if the write later fails.
        String keyStr = getScaleConfigIZMaxStr();

        rxTxSync_Enter();
        write(keyStr);
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0949 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale set scale config index id command XP0950 PC-------->CDM1 weigh SICS
    public boolean calibCmd_SetScaleConfig()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The trailing " 2" is the same suffix that scanSetting expects in the echo read back by
        // calibCmd_CheckScaleConfig.
        write("XP0950 " + mScaleSetting.ScaleConfigIndex + " 2\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0950 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale read scale config index id command XP0950 PC-------->CDM1 weigh SICS
    public boolean calibCmd_CheckScaleConfig()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Without an argument the device echoes its stored index; scanSetting compares that echo
        // with ScaleConfigIndex to choose success or failure.
        write("XP0950\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0950 A 0 2");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale set commom processor restart cmd cmd XM0024 PC-------->CDM1 weigh SICS
    public boolean calibCmd_RestartWP()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The flags are set inside the locked section together with the write, so the I4 reply
        // that follows the restart cannot be parsed before they are in place.
        write("XM0024 8\r\n");
        m_WPRestartFlag = 1;
        m_RebootFlag = 0;
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I4 A 1234567890");
        }
        else
        {
            // The 35-second wait covers the restart and the three-second sleep in
            // scaleCmdRspNotify before the permit is released.
            result = scaleCmdRspWait(35000); // wait for response
        }
        return result;
    }

    //scale calibration step control cmd XP0620 PC-------->CDM1 weigh SICS
    public boolean calibCmd_StepControl(int enable)
    {
        boolean result = true;

        rxTxSync_Enter();
        // The value is stored before writing so the bare XP0620 A reply can report it.
        m_TxStepControl = enable;
        write("XP0620 " + m_TxStepControl + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0620 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }

        return result;
    }

    //scale start factory calib cmd XP0624 PC-------->CDM1 weigh SICS
    public boolean calibCmd_StartFactoryCalib()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The calibration load is sent as a whole number from getScaleCalibLoad, for example 10
        // for a 15.0 capacity when no load was chosen.
        write("XP0624 2 " + getScaleCalibLoad() + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0624 C 0 R - \"0\" \" 0.00 g\"");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale calibration capture zero step XP0624 cmd PC-------->CDM1 weigh SICS
    public boolean calibCmd_CaptureZero()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The same "XP0624 C" text advances the device to its next step; the reply's state digit,
        // not the method used, decides which event is sent.
        write("XP0624 C\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0624 C 1 R - \"1\" \" 400.00 g\"");
        }
        else
        {
            // Capture steps get 35 seconds because the device replies only after settling on the
            // weight.
            result = scaleCmdRspWait(35000);
        }
        return result;
    }

    //scale calibration capture span step XP0624 cmd PC-------->CDM1 weigh SICS
    public boolean calibCmd_CaptureSpan()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Identical to the zero capture command; the span event is sent only when the reply
        // carries state '2'.
        write("XP0624 C\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0624 C 2 R + \"0\" \" 0.00 g\"");
        }
        else
        {
            result = scaleCmdRspWait(35000);
        }
        return result;
    }

    //scale calibration capture unload step XP0624 cmd PC-------->CDM1 weigh SICS
    public boolean calibCmd_CaptureUnload()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The final step ends with an "XP0624 A" reply, which sends the calibration end event.
        write("XP0624 C\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0624 A");
        }
        else
        {
            result = scaleCmdRspWait(35000);
        }
        return result;
    }

    //scale reboot loadcell command XM0024 cmd PC-------->CDM1 weigh SICS
    public boolean calibCmd_RebootLoadcell()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Same text as calibCmd_RestartWP; only the reboot flag, set inside the same locked
        // section, makes the following I4 reply report a reboot.
        write("XM0024 8\r\n");
        m_RebootFlag = 1;
        m_WPRestartFlag = 0;
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I4 A 1234567890");
        }
        else
        {
            result = scaleCmdRspWait(35000);
        }
        return result;
    }

    //scale set high resolution factor command XM1028 cmd PC-------->CDM1 weigh SICS
    boolean calibCmd_SetResolutionFactor()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The factor is a fixed value; the wait completes on XM1028 A.
        write("XM1028 10.0\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XM1028 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale setting approval status command XP0335 PC-------->CDM1 weigh SICS
    public boolean calibCmd_ApprovalSetting()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The approval setting is always sent as 1; XP0335 A completes the wait.
        write("XP0335 1\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0335 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale activated approval status command XP0610 PC-------->CDM1 weigh SICS
    public boolean calibCmd_ApprovalActivated(int enableActivated)
    {
        boolean result = true;

        rxTxSync_Enter();
        // The value is kept so the bare XP0610 A reply can report approval on or off.
        m_TxApprovalEnable = enableActivated;
        write("XP0610 " + m_TxApprovalEnable + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0610 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale change to user mode command XM1008 PC-------->CDM1 weigh SICS
    public boolean calibCmd_ChangeToUserMode(boolean userMode)
    {
        boolean result = true;

        rxTxSync_Enter();
        // true sends 0 and false sends 1; both complete on XM1008 A.
        if(userMode)
        {
            write("XM1008 0\r\n");
        }
        else
        {
            write("XM1008 1\r\n");
        }
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XM1008 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale setting tare range command XP0901 PC-------->CDM1 weigh SICS
    public boolean calibCmd_setTareRange()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The maximum is appended with Java's default double formatting, so 15.0 becomes "XP0901
        // 0.0 15.0".
        write("XP0901 0.0 " + mScaleSetting.TareRangeMax + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0901 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale setting preset tare range command XP0902 PC-------->CDM1 weigh SICS
    public boolean calibCmd_setPretareRange()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Same form as the tare range: 6.0 becomes "XP0902 0.0 6.0".
        write("XP0902 0.0 " + mScaleSetting.PresetTareRangeMax + "\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0902 A");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }

        return result;
    }

    //scale getting scale config list command XP0949 PC-------->CDM1 weigh SICS
    public boolean calibCmd_ReadScaleConfigList()
    {
        boolean result = true;

        // In approved mode the table is filled from the fixed rows below instead of a device
        // query, each row going through the same interpreter path as a real reply; the last 'A'
        // row sends the event.
        if(getScaleIdentData().IsApprovalActivated ||isDebuggable())
        {
            //fixed config list, the loadcell cannot be queried in approved mode
            String[] to_read = new String[]{"XP0949 B 0 15.0 6.0  0.0 0.0 0.0 1 3000 0 3 -2 18",
                    "XP0949 B 1 30.0 15.0 0.0 0.0 0.0 7 3000 0 3 -2 18",
                    "XP0949 B 2 15.0 0.0  0.0 0.0 0.0 1 3000 0 3 -2 18",
                    "XP0949 B 3 30.0 0.0  0.0 0.0 0.0 7 3000 0 3 -2 18",
                    "XP0949 B 4 6.0  0.0  0.0 0.0 0.0 1 3000 0 3 -2 25",
                    "XP0949 B 5 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 6 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 7 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 8 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 A 9 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
            };

            String[] to_read_6 = new String[]{
                    "XP0949 B 0 6.0  3.0  0.0 0.0 0.0 1 3000 0 3 -2 25",
                    "XP0949 B 1 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 2 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 3 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 4 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 5 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 6 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 7 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 B 8 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
                    "XP0949 A 9 0.0  0.0  0.0 0.0 0.0 0 0    0 0 0  0",
            };

            // A capacity rounding to 6 with two ranges selects the second list, whose only real
            // row is a dual 6.0/3.0 row; every other case uses the first list.
            int capacity = (int) (this.mScaleIdentData.Capacity + 0.5);

            if ((capacity == 6) && (this.mScaleIdentData.Range_Count == 2))
                to_read = to_read_6;

            // Both lists have exactly ten rows. Rows with total range 0.0 do not grow the table,
            // and the notification from the 'A' row leaves a permit that the next wait drains.
            for (int i = 0; i < 10; i++) {
                mCalibCmdInterpreter.onNewData(to_read[i]);
            }
        }
        else
        {
            // On a real query the device sends 'B' rows and a final 'A' row; only the last
            // releases this wait.
            rxTxSync_Enter();
            write("XP0949\r\n");
            rxTxSync_Leave();

            result = scaleCmdRspWait(3000);
        }

        return result;
    }

    //scale getting loadcell pair information command XP0345 PC-------->CDM1 weigh SICS
    public boolean calibCmd_ReadLoadCellPairInfo()
    {
        boolean result = true;

        // The fixed rows carry the same info for pair 1 and 2, so they always mark the load cell
        // as paired.
        if(getScaleIdentData().IsApprovalActivated ||isDebuggable())
        {
            String[] to_read = new String[]{"XP0345 B 1 \"1234567890\"",
                                            "XP0345 A 2 \"1234567890\""

            };

            for (int i = 0; i < 2; i++) {
                mCalibCmdInterpreter.onNewData(to_read[i]);
            }
        }
        else
        {
            rxTxSync_Enter();
            write("XP0345\r\n");
            // Both strings are cleared inside the same lock as the write, so the comparison on the
            // final row only sees values from this reply.
            m_loadcellPairInfo1 = "";
            m_loadcellPairInfo2 = "";
            rxTxSync_Leave();

            result = scaleCmdRspWait(3000);
        }

        return result;
    }

    //scale getting loadcell version information command XM0021 PC-------->CDM1 weigh SICS
    public boolean calibCmd_ReadLoadCellVersionInfo()
    {
        boolean result = true;

        // The canned rows store the version from the 'B' row with index 0 and then report success
        // on the 'A' row.
        if(isDebuggable())
        {
            String[] to_read = new String[]{"XM0021 B 0 \"Fresh LoadCell\" \"1.2.0.20190529\"",
                                            "XM0021 A 1 \"Rainbow\" \"2.2.2.20140312\""

            };

            for (int i = 0; i < 2; i++) {
                mCalibCmdInterpreter.onNewData(to_read[i]);
            }
        }
        else
        {
            rxTxSync_Enter();
            // Set with the write, so that an ES reply ends the wait with notification 68.
            m_bTxXM0021CommandEnableFlag = true;
            write("XM0021\r\n");
            rxTxSync_Leave();

            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale check weight SIX2 cmd PC-------->CDM1 weigh SICS
    public boolean calibCmd_CheckSIX2WeightValid()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The canned reply "SIX2 +" is an overload status, so the check clears the weight fields
        // and shows "^^^^^" without parsing values.
        write("SIX2\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("SIX2 +");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale calibration read current weight step SIX2 cmd PC-------->CDM1 weigh SICS
    public boolean calibCmd_readWeight()
    {
        boolean result = true;

        // The driver's corner-weight flag chooses between a SIX2 weight read and an XP0113 corner
        // weight read.
        if(!ScaleCalibDrv.getInstance().mGetCornerWeightDataFlag)
        {
            rxTxSync_Enter();
            write("SIX2\r\n");
            rxTxSync_Leave();

            if(isDebuggable())
            {
                mCalibCmdInterpreter.onNewData("SIX2 +");
            }
            else
            {
                result = scaleCmdRspWait(3000);
            }
        }
        else
        {
            // In approved mode the corner weight is not queried; a fixed reply of 17110.00 is
            // parsed, giving 17.110 kg.
            if(getScaleIdentData().IsApprovalActivated || isDebuggable())
            {
                mCalibCmdInterpreter.onNewData("XP0113 A 17110.00");
            }
            else
            {
                rxTxSync_Enter();
                write("XP0113\r\n");
                rxTxSync_Leave();

                result = scaleCmdRspWait(3000);
            }
        }

        return result;
    }

    //scale getting Loadcell max weighing range information command I61 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getWeightRange()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Completes on "I61 A" with under and over limits, for example -0.042 and 15.048.
        write("I61\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I61 A -0.042     15.048 kg");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell max preset tare weighing range information command I40 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getMaxPretareWeight()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Completes on "I40 A"; the second value becomes MaxPresetTareRange.
        write("I40\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I40 A 0.000     6.000 kg");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell range information command I38 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getRangeInfo()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The device answers with a 'B' row per range and a final 'A' row; only the 'A' row sends
        // the event that ends the wait.
        write("I38\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I38 B 1 0.039     6.000    0.002 0.002 3         kg");
            mCalibCmdInterpreter.onNewData("I38 A 2 0.039     15.000   0.005 0.005 3         kg");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting user Geo status information command I42 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getUserGeo()
    {
        boolean result = true;

        rxTxSync_Enter();
        write("I42\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I42 A 12");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell approval function information command I26 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getLoadcellWorkMode()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Completes on "I26 A"; a value of 0 marks approval as active.
        write("I26\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I26 A 1");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell calib Geo command I41 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getCalibGeo()
    {
        boolean result = true;

        rxTxSync_Enter();
        write("I41\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I41 A 12");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell filter command I45 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getFilter()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Completes on "I45 A" with mask and mode words.
        write("I45\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I45 A 30 2 2");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell user auto zero command M03 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getUserAutozero()
    {
        boolean result = true;

        rxTxSync_Enter();
        // A query reply "M03 A 1" carries the state, unlike the bare acknowledgement of a setting.
        write("M03\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("M03 A 1");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell serial number command I4 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getSN()
    {
        boolean result = true;

        rxTxSync_Enter();
        // Completes on "I4 A"; when a reboot or restart flag is still set, that reply is reported
        // as the reboot or restart instead.
        write("I4\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I4 A \"B123456789\"");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting Loadcell software id command I5 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getSWID()
    {
        boolean result = true;

        rxTxSync_Enter();
        write("I5\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("I5 A \"01234567A\"");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale getting approval status command XP0610 PC-------->CDM1 weigh SICS
    public boolean calibCmd_getApprovalActivatedStatus()
    {
        boolean result = true;

        rxTxSync_Enter();
        // The flag lets an ES reply, returned when the command is unavailable, mark approval as
        // active and report it.
        m_bTxXP0610CommandEnableFlag = true;
        write("XP0610\r\n");
        rxTxSync_Leave();

        if(isDebuggable())
        {
            mCalibCmdInterpreter.onNewData("XP0610 A 1");
        }
        else
        {
            result = scaleCmdRspWait(3000);
        }
        return result;
    }

    //scale do zero command Z PC-------->CDM1 weigh SICS
    public boolean calibCmd_doZero()
    {
        // Zero, tare, preset tare and clear commands have no canned reply and always wait for the
        // device, returning false after three seconds without one.
        boolean result = true;

        rxTxSync_Enter();
        write("Z\r\n");
        rxTxSync_Leave();

        result = scaleCmdRspWait(3000);

        return result;
    }

    //scale do tare command T PC-------->CDM1 weigh SICS
    public boolean calibCmd_doTare()
    {
        boolean result = true;

        rxTxSync_Enter();
        write("T\r\n");
        rxTxSync_Leave();

        result = scaleCmdRspWait(3000);

        return result;
    }

    //scale do preset tare command TA PC-------->CDM1 weigh SICS
    public boolean calibCmd_doPresetTare(String ptareWeight)
    {
        boolean result = true;

        rxTxSync_Enter();
        // The weight text is inserted as given, without validation or formatting.
        write("TA " + ptareWeight + "\r\n");
        rxTxSync_Leave();

        result = scaleCmdRspWait(3000);

        return result;
    }

    //scale clear preset tare command TAC PC-------->CDM1 weigh SICS
    public boolean calibCmd_doClearPresetTare()
    {
        boolean result = true;

        rxTxSync_Enter();
        write("TAC\r\n");
        rxTxSync_Leave();

        result = scaleCmdRspWait(3000);

        return result;
    }

    /**
     * Selects a table row read from the device and derives capacity and step counts from it;
     * nothing is sent here.
     */
    public void setScaleConfig(int configIndex)
    {
        int capacity;

        // Only slots already filled by valid XP0949 rows may be chosen; any other index leaves
        // every setting unchanged.
        if((configIndex < 0) || (configIndex >= (mScaleSetting.ScaleConfigTblLen)))
        {
            return;
        }

        rxTxSync_Enter();

        mScaleSetting.ScaleConfigIndex = configIndex;
        mScaleSetting.Capacity = mScaleSetting.ScaleConfigTbl[configIndex].totalRange;
        // The range is rounded to an integer to pick a case, for example 14.9 becomes 15.
        capacity = (int) (mScaleSetting.Capacity + 0.5);
        // Dual rows get a finer step for the lower range: 15 gives steps 2 and 5, while capacities
        // other than 6, 15 and 30 keep the previous steps.
        if(mScaleSetting.ScaleConfigTbl[configIndex].Dual)
        {
            switch (capacity)
            {
                case 6:
                    mScaleSetting.ResolutionNum =  1;
                    mScaleSetting.ResolutionNum2 = 2;
                    break;
                case 15:
                    mScaleSetting.ResolutionNum =  2;
                    mScaleSetting.ResolutionNum2 = 5;
                    break;
                case 30:
                    mScaleSetting.ResolutionNum =  5;
                    mScaleSetting.ResolutionNum2 = 10;
                    break;
            }
        }
        else
        {
            // Single-range rows at resolution 6000 use one step for both ranges: 6 gives 1, 12
            // gives 2 and 30 gives 5.
            if(mScaleSetting.ScaleConfigTbl[configIndex].resolution == 6000)
            {
                switch (capacity)
                {
                    case 6:
                        mScaleSetting.ResolutionNum =  1;
                        mScaleSetting.ResolutionNum2 = 1;
                        break;
                    case 12:
                        mScaleSetting.ResolutionNum =  2;
                        mScaleSetting.ResolutionNum2 = 2;
                        break;
                    case 30:
                        mScaleSetting.ResolutionNum =  5;
                        mScaleSetting.ResolutionNum2 = 5;
                        break;
                }
            }
            else
            {
                // Other resolutions cover 3, 6, 15 and 30, for example 15 gives step 5; any other
                // capacity keeps the previous steps.
                switch (capacity)
                {
                    case 3:
                        mScaleSetting.ResolutionNum =  1;
                        mScaleSetting.ResolutionNum2 = 1;
                        break;
                    case 6:
                        mScaleSetting.ResolutionNum =  2;
                        mScaleSetting.ResolutionNum2 = 2;
                        break;
                    case 15:
                        mScaleSetting.ResolutionNum =  5;
                        mScaleSetting.ResolutionNum2 = 5;
                        break;
                    case 30:
                        mScaleSetting.ResolutionNum =  10;
                        mScaleSetting.ResolutionNum2 = 10;
                        break;
                }
            }
        }

        rxTxSync_Leave();
    }

    public void setFilter(int filterIndex)
    {
        // Only 0, 1 and 2 are accepted; other values are ignored without error, and nothing is
        // sent until calibCmd_SetFilter.
        if((filterIndex < 0) || (filterIndex > 2))
        {
            return;
        }

        rxTxSync_Enter();

        mScaleSetting.Filter = filterIndex;

        rxTxSync_Leave();
    }

    public void setGeo(int geoType, int geoCode)
    {
        // Both the type and a code in 0 to 31 are checked; an invalid call changes nothing and
        // reports nothing.
        if(((geoType != ScaleCalibSics.GEO_TYPE_CALIB) && (geoType != ScaleCalibSics.GEO_TYPE_USER)) ||
           ((geoCode < 0) || (geoCode > 31)))
        {
            return;
        }

        rxTxSync_Enter();

        if(geoType == ScaleCalibSics.GEO_TYPE_CALIB)
        {
            mScaleSetting.GeoCodeCalib = geoCode;
        }
        else
        {
            mScaleSetting.GeoCodeUser = geoCode;
        }

        rxTxSync_Leave();
    }

    boolean setUcaztLevel(int iParam)
    {
        // The flag and the requested level are set before the lock is taken, while the UCAZT reply
        // handler clears them under the lock.
        m_bTxUCAZTCommandEnableFlag = true;
        m_inputUCAZTLevel = iParam;

        rxTxSync_Enter();
        write("UCAZT " + iParam + "\r\n");
        rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }

    boolean getUcaztLevel()
    {
        // Without a value the device answers with the level, which the reply handler reads from
        // position 8.
        m_bTxUCAZTCommandEnableFlag = true;

        rxTxSync_Enter();
        write("UCAZT\r\n");
        rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }

    boolean setUctest2Level(int iParam)
    {
        m_bTxUCTEST2CommandEnableFlag = true;
        // Set mode makes the bare UCTEST2 acknowledgement store m_inputUCTEST2Level as the new
        // level.
        m_bSetUCTEST2ValueFlag = true;
        m_inputUCTEST2Level = iParam;

        rxTxSync_Enter();
        write("UCTEST2 " + iParam + "\r\n");
        rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }

    boolean getUctest2Level()
    {
        m_bTxUCTEST2CommandEnableFlag = true;
        // Query mode makes the reply handler parse the level from the reply instead of using a
        // stored request.
        m_bSetUCTEST2ValueFlag = false;

        rxTxSync_Enter();
        write("UCTEST2\r\n");
        rxTxSync_Leave();

        return scaleCmdRspWait(3000);
    }

    public ScaleIdentData getScaleIdentData()
    {
        // Returns the live object, so callers see later updates from replies as they happen.
        return mScaleIdentData;
    }

    public ScaleConfig[] getScaleConfigTbl()
    {
        // Returns the live array; changes made through it alter the table used by setScaleConfig
        // and getScaleConfigIZMaxStr.
        return mScaleSetting.ScaleConfigTbl;
    }

    public int getScaleCalibLoad()
    {
        // During a calibration started by ScaleCalibServer the load chosen there is used;
        // otherwise it is two thirds of capacity rounded, so 15.0 gives 10, 6.0 gives 4 and 30.0
        // gives 20.
        if (ScaleCalibServer.getInstance().mScaleCalibStartFlag)
            return ScaleCalibServer.getInstance().mScaleCalibAddWeight;
        else
            return (int)((mScaleSetting.Capacity * 2 / 3) + 0.5);
    }

    // loadcell firmware update commands
    public void calibCmd_updateFwSwitchToBoot()
    {
        // The firmware update commands only write; their progress comes back as events that do not
        // release the semaphore, so none of these methods waits or returns a result.
        rxTxSync_Enter();
        write("UCDFU\r\n");
        rxTxSync_Leave();
    }

    public void calibCmd_updateFwSendBell()
    {
        rxTxSync_Enter();
        // four BEL characters
        write(String.format(Locale.US, "%c%c%c%c", 7, 7, 7, 7));
        rxTxSync_Leave();
    }

    public void calibCmd_updateFwGetHwID()
    {
        rxTxSync_Enter();
        // The reply "XP3109 A" stores the hardware ID in the driver and sends its own event.
        write("XP3109\r\n");
        rxTxSync_Leave();
    }

    public void calibCmd_updateFwEraseFlash()
    {
        rxTxSync_Enter();
        // Erase progress arrives as busy, end or fail events from the "XP3102" replies.
        write("XP3102 0\r\n");
        rxTxSync_Leave();
    }

    public void calibCmd_updateFwWriteStart()
    {
        rxTxSync_Enter();
        // Write progress arrives as busy, end or fail events from the "XP3103" replies.
        write("XP3103 0\r\n");
        rxTxSync_Leave();
    }

    public void calibCmd_updateFwWriteNext(String szBuffer)
    {
        // The data block is written as given, without taking the lock and without adding a line
        // ending.
        write(szBuffer);
    }

    public void calibCmd_updateFwReboot()
    {
        rxTxSync_Enter();
        write("XP0400\r\n");
        rxTxSync_Leave();
    }

    /**
     * Returns the constant false, so every calibCmd_ method that checks it writes to the device
     * and waits; setting it true would feed the canned replies to the interpreter instead.
     */
    private boolean isDebuggable()
    {
        final boolean DEBUG = false;
        return DEBUG;
    }

    /**
     * Tag for the log line written when a driver write throws.
     */
    private final static String TAG = "ScaleCalibSics";
}
