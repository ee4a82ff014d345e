/*
 * Hosts a screen that updates the firmware of a USB loadcell and then re-seals it, logging each
 * step to a scrolling list and a coloured status label. A button press in application mode asks
 * the loadcell to switch to its boot loader. Once identification reports boot mode, the user picks
 * a .mot file from the first USB disk, or the second if the first has none, and starts the update.
 * ScaleCalibServer reports progress through a listener whose events are posted to a weak-reference
 * handler on the main thread, which updates the views. A "rebootseal" preference carries the
 * sealing stage across finishing and reopening the screen. Nested helpers supply the server
 * callback object, the thread pool that runs the driver, and the log list adapter.
 */
package com.mt.retail.platform.weigh;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.mtutil.UsbDiskUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;

public class UpdateFirmwareActivity extends AppCompatActivity
{

    /**
     * Set in onCreate so the static getUiText can reach string resources; getUiText fails if it is
     * called before any instance has been created.
     */
    private static UpdateFirmwareActivity sUpdateFirmwareActivity = null;
    private Button mButtonSelectFwFile = null;

    private Button mButtonUpdateFirmware = null;

    private Button mButtonLogClear = null;
    private TextView mTextViewLoadcellType = null;

    private TextView mTextViewUpdateStatus = null;
    /**
     * Neutral status-label background, restored by onCreate and clearLog after AddTestLog has
     * coloured the label yellow, green or red.
     */
    private final int DEFAULT_BACK_COLOR = 0xfffafafa;

    /**
     * Request code passed to the file picker; onActivityResult ignores results that carry any
     * other code.
     */
    private final int EX_FILE_PICKER_RESULT = 64001;
    /**
     * Values of mFoundMotFileFlag: even values mean a search of that disk is pending, odd values
     * mean a file was found there.
     */
    private final int UDISK1_FIND_MOT_FILE_START = 0;
    private final int UDISK1_FIND_MOT_FILE_OK = 1;
    private final int UDISK2_FIND_MOT_FILE_START = 2;
    private final int UDISK2_FIND_MOT_FILE_OK = 3;
    /**
     * Set when an update is started in boot mode; cleared by the FAIL and END events and in
     * onDestroy, and checked to stop a second start or a new file search meanwhile.
     */
    private boolean mUpdateFirmwareBusyFlag = false;
    private String startDirectory = "";

    /**
     * Starts at the first-disk pending value; onActivityResult moves it to the second disk when
     * the first holds no .mot file, and nothing shown ever moves it back to the first-disk values.
     */
    private int mFoundMotFileFlag = 0;

    /**
     * String values stored under the "rebootseal" preference key; they record which sealing stage
     * the loadcell has reached, so the stage is kept after this screen finishes.
     */
    public static final String LOADCELL_DO_SEAL_UNKNOWN = "0";
    public static final String LOADCELL_DO_SEAL_APP = "2";
    public static final String LOADCELL_DO_SEAL_BUSY = "3";
    public static final String LOADCELL_DO_SEAL_START = "1";
    public static final String LOADCELL_DO_SEAL_END = "4";


    /**
     * True from the request to switch to boot mode until identification reports boot mode; while
     * set, both the update button and the file button ignore clicks.
     */
    private boolean mSwitchBootStartFlag = false;

    private Handler handler = null;

    private RecyclerView recyclerView;
    private LogAdapter adapter;


    /**
     * Turns each server notification into a Message whose what is the event ID and whose obj is
     * the text; notifications that arrive before onCreate has built the handler are dropped.
     */
    private final ScaleCalibServer.UiListener mUiListener = new ScaleCalibServer.UiListener() {
        @Override
        public void onNewData(int notifyID, String notifyStr) {
            if(handler != null)
            {
                Message msg = Message.obtain(handler);
                msg.what = notifyID;
                msg.obj = notifyStr;
                handler.sendMessage(msg);
            }

        }
    };

    /**
     * Holds the activity only weakly, so pending delayed Runnables and messages do not keep a
     * finished activity alive. Because it is built in onCreate, it dispatches on the main looper,
     * which lets it touch views.
     */
    private static class MyHandler extends Handler {
        WeakReference<UpdateFirmwareActivity> mActivity;

        MyHandler(UpdateFirmwareActivity activity) {
            mActivity = new WeakReference<UpdateFirmwareActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected when a message or delayed post arrives;
            // in that case the event is dropped.
            final UpdateFirmwareActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            String logStr = null;
            switch (msg.what) {
                // seal scale start
                case ScaleCalibServer.EVT_CALIB_SRV_SEALSET_START:
                    logStr =  getUiText(R.string.scale_calib_seal_scale_start);
                    theActivity.AddTestLog(logStr);
                    break;
                // seal scale success
                case ScaleCalibServer.EVT_CALIB_SRV_SEALSET_SUCCESS:
                    logStr = getUiText(R.string.scale_calib_seal_scale_success);
                    theActivity.AddTestLog(logStr);

                    // Three seconds after sealing succeeds, if the stored stage is still BUSY, the
                    // stage is reset to UNKNOWN and message 100 goes to MainActivity, or it is
                    // stored as END when MainActivity is gone; the screen then finishes. For any
                    // other stored stage, nothing happens.
                    theActivity.handler.postDelayed(new Runnable() {
                        public void run() {
                            String strTemp = MtPreferencesUtil.getConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_UNKNOWN);
                            if (strTemp.equals(LOADCELL_DO_SEAL_BUSY)) {
                                if (MainActivity.sMainActivity != null) {
                                    MtPreferencesUtil.saveConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_UNKNOWN);
                                    Message msg = Message.obtain(MainActivity.sMainActivity.handler);
                                    msg.what = 100;
                                    MainActivity.sMainActivity.handler.sendMessage(msg);
                                }
                                else
                                {
                                    MtPreferencesUtil.saveConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_END);
                                }
                                theActivity.finish();

                            }
                        }
                    }, 3000);

                    break;
                // seal scale no response
                case ScaleCalibServer.EVT_CALIB_SRV_SEALSET_NORESPONSE:
                    logStr =  getUiText(R.string.scale_calib_seal_scale_noresponse);
                    theActivity.AddTestLog(logStr);
                    break;
                // update log line
                case ScaleCalibServer.EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_PERCENT:
                    logStr = (String)msg.obj;
                    theActivity.AddTestLog(logStr);
                    break;
                // update failed
                case ScaleCalibServer.EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_FAIL:
                    logStr = (String)msg.obj;
                    theActivity.AddTestLog(logStr);
                    // Clearing the busy flag lets the user choose a file and start the update
                    // again after a failure.
                    theActivity.mUpdateFirmwareBusyFlag = false;
                    break;

                // update finished successfully
                case ScaleCalibServer.EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_END: {
                    logStr = (String) msg.obj;
                    theActivity.AddTestLog(logStr);
                    theActivity.mUpdateFirmwareBusyFlag = false;

                    // Three seconds after a successful update, the stage is saved as START,
                    // message 101 is sent to MainActivity's handler and the screen finishes; the
                    // delay leaves the final log line on screen for that time.
                    theActivity.handler.postDelayed(new Runnable() {
                        public void run() {
                            MtPreferencesUtil.saveConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_START);
                            Message msg = Message.obtain(MainActivity.sMainActivity.handler);
                            msg.what = 101;
                            MainActivity.sMainActivity.handler.sendMessage(msg);
                            theActivity.finish();
                        }
                    }, 3000);
                    break;
                }

                // erase start
                case ScaleCalibServer.EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_ERASE_START:
                    theActivity.AddTestLog(getUiText(R.string.update_firmware_erase_start));
                    break;
                // erase end
                case ScaleCalibServer.EVT_CALIB_SRV_LOADCELL_UPDATE_FIRMWARE_ERASE_END:
                    theActivity.AddTestLog(getUiText(R.string.update_firmware_erase_end));
                    break;
                // loadcell mode known
                case ScaleCalibServer.EVT_CALIB_SRV_IDENTDATA_SUCCESS:
                    // Fires whenever identification succeeds. The label shows the model for both
                    // the application and boot variants, while the controls and the sealing step
                    // depend on the mode.
                    if((ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP) || (ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT))
                    {
                        theActivity.mTextViewLoadcellType.setText(getUiText(R.string.update_firmware_loadcell_type) + " SLP330");
                    }
                    else if((ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP) || (ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT))
                    {
                        theActivity.mTextViewLoadcellType.setText(getUiText(R.string.update_firmware_loadcell_type) + " SLP220");
                    }
                    if((ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP) || (ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP))
                    {
                        // In application mode no file can be chosen, because the update button
                        // first has to switch the loadcell to boot mode.
                        theActivity.mButtonSelectFwFile.setVisibility(View.INVISIBLE);
                        String strTemp = MtPreferencesUtil.getConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_UNKNOWN);
                        // Sealing is only attempted when the stored stage is APP. If approval is
                        // already active, no seal command is sent and the screen closes after
                        // three seconds as if sealing had succeeded; otherwise the stage becomes
                        // BUSY and the seal command follows.
                        if(strTemp.equals(LOADCELL_DO_SEAL_APP))
                        {
                            if (ScaleCalibServer.getInstance().getScaleIdentData().IsApprovalActivated) {

                                    theActivity.handler.postDelayed(new Runnable() {
                                        public void run() {
                                            if (MainActivity.sMainActivity != null) {
                                                MtPreferencesUtil.saveConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_UNKNOWN);
                                                Message msg = Message.obtain(MainActivity.sMainActivity.handler);
                                                msg.what = 100;
                                                MainActivity.sMainActivity.handler.sendMessage(msg);
                                            }
                                            else
                                            {
                                                MtPreferencesUtil.saveConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_END);
                                            }
                                            theActivity.finish();
                                        }
                                    }, 3000);
                            }
                            else
                            {
                                // BUSY is stored before the seal command is sent, so the
                                // SEALSET_SUCCESS handler can recognise the seal as this screen's
                                // request. The command itself is sent half a second later.
                                MtPreferencesUtil.saveConfiguration(theActivity, "LoadcellUpdateFirmware", "rebootseal", LOADCELL_DO_SEAL_BUSY);

                                theActivity.handler.postDelayed(new Runnable() {
                                    public void run() {
                                        ScaleCalibServer.getInstance().runFunction(ScaleCalibServer.FUNCTION_SET_SEAL, "");
                                    }
                                }, 500);
                            }
                        }
                    }
                    if((ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT) || (ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT))
                    {
                        // Boot mode reached: the file button appears and the update button changes
                        // from "switch to boot" to "update".
                        theActivity.mButtonSelectFwFile.setVisibility(View.VISIBLE);
                        theActivity.mButtonUpdateFirmware.setText(getUiText(R.string.update_firmware));
                        theActivity.mTextViewUpdateStatus.setText(getUiText(R.string.update_firmware_click_button_begin));

                        // This log line is added straight to the adapter and not through
                        // AddTestLog, so the status label keeps the prompt set just above.
                        if(theActivity.mSwitchBootStartFlag)
                        {
                            theActivity.mSwitchBootStartFlag = false;

                            logStr = getUiText(R.string.update_firmware_switch_boot_end);
                            theActivity.adapter.add(logStr);
                            theActivity.adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }


    /**
     * Empty text is ignored. Otherwise the text goes to both the status label and the log list,
     * and the label colour follows keywords in English or Chinese. The first match wins in the
     * order busy, success, failure, so a line that contains both "Busy" and "Success" turns
     * yellow. Text with none of the keywords keeps the current colour.
     */
    private void AddTestLog(String text)
    {
        if(!text.equals(""))
        {
            this.mTextViewUpdateStatus.setText(text);
            this.adapter.add(text);
            this.adapter.notifyDataSetChanged();
            if(text.contains("Busy") || text.contains("忙"))
            {
                mTextViewUpdateStatus.setBackgroundColor(Color.YELLOW);
            }
            else if(text.contains("Success") || text.contains("成功"))
            {
                mTextViewUpdateStatus.setBackgroundColor(Color.GREEN);
            }
            else if(text.contains("Failure") || text.contains("失败"))
            {
                mTextViewUpdateStatus.setBackgroundColor(Color.RED);
            }
        }
    }

    /**
     * Clears the label text and colour and empties the log list; the caller then puts back the
     * prompt that suits the current mode. Always returns true.
     */
    private boolean clearLog()
    {
        this.mTextViewUpdateStatus.setText("");
        mTextViewUpdateStatus.setBackgroundColor(DEFAULT_BACK_COLOR);
        adapter.clear();
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Every call applies the font scale to the shared Resources object again, so all strings and
     * layouts read through this activity use it whatever the system setting is.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();

        // force a doubled font scale
        Configuration configuration = res.getConfiguration();
        configuration.fontScale = 2;

        res.updateConfiguration(configuration, res.getDisplayMetrics());

        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updatefirmware);

        // getUiText and the handler both depend on this instance, so these two assignments come
        // before any view or listener that could trigger them.
        sUpdateFirmwareActivity = this;
        handler = new MyHandler(this);

        recyclerView = findViewById(R.id.recycler_view_testlog);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LogAdapter(this);
        recyclerView.setAdapter(adapter);

        mButtonSelectFwFile = findViewById(R.id.buttonSelectFwFile);
        mButtonSelectFwFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A file search is not allowed while a boot switch is pending or an update is
                // running.
                if(mSwitchBootStartFlag || mUpdateFirmwareBusyFlag)
                    return;
                findFirmwareMotFile();
            }
        });

        mButtonUpdateFirmware = findViewById(R.id.buttonUpdateFirmware);

        mButtonLogClear = findViewById(R.id.buttonLogClear);

        mTextViewUpdateStatus = findViewById(R.id.labelUpdateFirmwareStatus);
        mTextViewUpdateStatus.setText(getUiText(R.string.update_firmware_hold_calibkey_click_button_switch_boot));
        mTextViewUpdateStatus.setBackgroundColor(DEFAULT_BACK_COLOR);

        mTextViewLoadcellType = findViewById(R.id.textViewLoadcellType);
        mButtonUpdateFirmware.setText(getUiText(R.string.update_firmware_switch_boot));
        mButtonUpdateFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // One button serves two roles. In application mode it requests the switch to boot;
                // in boot mode it starts the update with the selected file.
                if(mSwitchBootStartFlag)
                    return;
                int interfaceType = ScaleCalibDrv.getInstance().mInterfaceType;
                // application mode: switch the loadcell to its boot loader first
                if((interfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP) || (interfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP))
                {
                    // The boot-switch command is sent and the server data is reset before the log
                    // line is written. The flag set below then blocks further clicks until the
                    // boot-mode identification event clears it.
                    ScaleCalibServer.getInstance().mScaleCalibSics.calibCmd_updateFwSwitchToBoot();
                    ScaleCalibServer.getInstance().initData();
                    String logStr = getUiText(R.string.update_firmware_switch_boot_start);
                    AddTestLog(logStr);
                    mSwitchBootStartFlag = true;
                    return;
                }
                // The file-name check comes before the busy check. findFirmwareMotFile clears the
                // name, so a cancelled or unsuccessful search leads here with the file error
                // message.
                if((ScaleCalibServer.getInstance().mUpdateFwFileName == null) || ("".equals(ScaleCalibServer.getInstance().mUpdateFwFileName)))
                {
                    String logStr = getUiText(R.string.update_firmware_file_error);
                    AddTestLog(logStr);
                    return;
                }

                if(mUpdateFirmwareBusyFlag)
                    return;
                if((interfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT) || (interfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT))
                {
                    // The hardware ID is taken from the selected file before the update starts;
                    // its result is stored on the server, which uses it during the update.
                    ScaleCalibServer.getInstance().mUpdateFwHwID = ScaleCalibServer.getInstance().updateFirmwareGetHwid(ScaleCalibServer.getInstance().mUpdateFwFileName);
                    ScaleCalibServer.getInstance().updateFirmwareStart();
                    String logStr = getUiText(R.string.update_firmware_start);
                    AddTestLog(logStr);
                    // Set explicitly because the start message may not contain any of the keywords
                    // that AddTestLog colours.
                    mTextViewUpdateStatus.setBackgroundColor(Color.YELLOW);
                    mUpdateFirmwareBusyFlag = true;
                }
            }
        });

        mButtonLogClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // After clearing, the prompt shown matches the current mode: start the update in
                // boot mode, switch to boot otherwise.
                clearLog();
                int interfaceType = ScaleCalibDrv.getInstance().mInterfaceType;
                if((interfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_BOOT) || (interfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_BOOT))
                {
                    mTextViewUpdateStatus.setText(getUiText(R.string.update_firmware_click_button_begin));
                }
                else
                {
                    mTextViewUpdateStatus.setText(getUiText(R.string.update_firmware_hold_calibkey_click_button_switch_boot));
                }
            }
        });

        // The driver and server are only started when MainActivity exists and a loadcell is
        // connected; otherwise the screen stays idle and no events arrive.
        if(MainActivity.sMainActivity != null)
        {
            ScaleCalibDrv.getInstance().connectService(MainActivity.sMainActivity.getMtWeighService());
            if(ScaleCalibDrv.getInstance().isLoadcellConnected())
            {
                ScaleCalibDrv.getInstance().enableScaleServiceMode(true);
                ScaleCalibDrv.getInstance().mGetCornerWeightDataFlag = false;
                // The driver runs as a task on the shared pool, after service mode has been
                // enabled and corner-weight collection turned off.
                ThreadUtil.getThreadPoolExecutor().execute(ScaleCalibDrv.getInstance());

                LmesServerRunnable.getInstance().initialize();
                // The server is given the nested LmesServerRunnable as its callback object, which
                // reports that a calibration form is showing.
                ScaleCalibServer.getInstance().initialize(LmesServerRunnable.getInstance());

                // The UI listener is registered before the data reset, interpreter registration
                // and timer start, so events from these steps reach the handler.
                ScaleCalibServer.getInstance().setCalibFormUiListener(mUiListener);
                ScaleCalibServer.getInstance().initData();
                ScaleCalibServer.getInstance().mScaleCalibSics.registerCalibSicsInterpreter();
                ScaleCalibServer.getInstance().startCalibServerTimer();

                ScaleCalibServer.getInstance().startWeightOutputRepeat();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. A cancelled picker returns no names, so nothing is
        // selected and the flag stays at its pending value.
        if (requestCode == EX_FILE_PICKER_RESULT) {
            ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
            if (result != null && result.getCount() > 0) {
                String path = result.getPath();

                List<String> names = result.getNames();
                for (int i = 0; i < names.size(); i++) {
                    // The first selected entry whose path contains ".mot" wins and ends the loop.
                    // Because the check is a substring match, "fw.mot" and "fw.mot.bak" both
                    // qualify.
                    File f = new File(path, names.get(i));

                    try
                    {
                        Uri uri = Uri.fromFile(f);
                        if (uri.getPath().contains(".mot"))
                        {
                            ScaleCalibServer.getInstance().mUpdateFwFileName = uri.getPath();
                            // The logged text joins the folder and the name with no separator,
                            // while the stored name is the full path from the Uri.
                            adapter.add(getUiText(R.string.update_firmware_selected_fw_mot_file_name) + " " + path + names.get(i));
                            adapter.notifyDataSetChanged();

                            // A file found moves the flag to the OK value of the disk that was
                            // searched; the next findFirmwareMotFile call turns it back into
                            // pending for that same disk.
                            if(mFoundMotFileFlag == UDISK1_FIND_MOT_FILE_START)
                                mFoundMotFileFlag = UDISK1_FIND_MOT_FILE_OK;
                            else if(mFoundMotFileFlag == UDISK2_FIND_MOT_FILE_START)
                                mFoundMotFileFlag = UDISK2_FIND_MOT_FILE_OK;
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // nothing found on the first disk: retry on the second one
                if(mFoundMotFileFlag == UDISK1_FIND_MOT_FILE_START)
                {
                    // The picker is reopened on the second disk. If the second disk has no .mot
                    // file either, the flag stays at the second-disk pending value and nothing
                    // more is logged.
                    String logStr = getUiText(R.string.update_firmware_not_found_mot_file_in_udisk1_switch_to_udisk2);
                    AddTestLog(logStr);

                    mFoundMotFileFlag = UDISK2_FIND_MOT_FILE_START;
                    findFirmwareMotFile();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shutdown runs in the reverse order of onCreate. The server's timer and interpreter are
        // stopped before the listener is cleared, then the driver leaves service mode, disconnects
        // and stops.
        mUpdateFirmwareBusyFlag = false;
        ScaleCalibServer.getInstance().stopCalibServerTimer();
        ScaleCalibServer.getInstance().mScaleCalibSics.unregisterCalibSicsInterpreter();
        ScaleCalibServer.getInstance().setCalibFormUiListener(null);

        ScaleCalibServer.getInstance().cleanup();

        ScaleCalibDrv.getInstance().enableScaleServiceMode(false);
        ScaleCalibDrv.getInstance().disconnectService();

        ScaleCalibDrv.getInstance().stopThread();
        // shutdown lets running tasks finish but accepts no new ones; clearing the static
        // references makes the next use build a new pool and a new ThreadUtil.
        ThreadUtil.shutdownThreadPoolExecutor();
        ScaleCalibDrv.sScaleCalibDrv = null;

        ThreadUtil.sThreadUtil = null;

        super.onDestroy();
    }

    /**
     * Static so that MyHandler, a static class, can look up strings. It goes through the
     * overridden getResources, so the forced font scale applies here as well.
     */
    public static String getUiText(int resId)
    {
        return sUpdateFirmwareActivity.getResources().getString(resId);
    }

    /**
     * Opens the file picker on the disk chosen by mFoundMotFileFlag and returns true when the
     * picker was started. It returns false, with a "no USB disk" log line, when no disk is found
     * or the chosen disk index does not exist; for example, a pending second-disk search with only
     * one disk attached fails.
     */
    private boolean findFirmwareMotFile()
    {
        startDirectory = "";
        // The previous selection is cleared before the search, so a cancelled search leaves no
        // file selected.
        ScaleCalibServer.getInstance().mUpdateFwFileName = "";

        String[] usbPath = UsbDiskUtil.getUsbDiskPath(this);

        if ((usbPath == null) || (usbPath.length == 0)) {
            AddTestLog(getUiText(R.string.update_firmware_no_udisk_plugin));
            return false;
        }

        // OK states turn back into pending for the same disk, so a repeated search reopens the
        // disk where the last file was found.
        if(mFoundMotFileFlag == UDISK1_FIND_MOT_FILE_OK)
            mFoundMotFileFlag = UDISK1_FIND_MOT_FILE_START;
        if(mFoundMotFileFlag == UDISK2_FIND_MOT_FILE_OK)
            mFoundMotFileFlag = UDISK2_FIND_MOT_FILE_START;

        if((mFoundMotFileFlag == UDISK1_FIND_MOT_FILE_START) && (usbPath.length >= 1))
        {
            startDirectory = usbPath[0];
        }
        else if((mFoundMotFileFlag == UDISK2_FIND_MOT_FILE_START) && (usbPath.length >= 2))
        {
            startDirectory = usbPath[1];
        }
        else
        {
            AddTestLog(getUiText(R.string.update_firmware_no_udisk_plugin));
            return false;
        }

        if (TextUtils.isEmpty(startDirectory))
        {
            AddTestLog(getUiText(R.string.update_firmware_no_udisk_plugin));
            return false;
        }

        // The picker allows one file at a time, starting at the disk root. Its result comes back
        // to onActivityResult under EX_FILE_PICKER_RESULT.
        ExFilePicker exFilePicker = new ExFilePicker();
        exFilePicker.setCanChooseOnlyOneItem(true);
        exFilePicker.setQuitButtonEnabled(true);
        exFilePicker.setStartDirectory(startDirectory);

        exFilePicker.setChoiceType(ExFilePicker.ChoiceType.FILES);
        exFilePicker.start(this, EX_FILE_PICKER_RESULT);
        return true;
    }

    /**
     * The server's callback object for this screen: it reports the calibration form as active and
     * the weighing form as inactive, ignores command responses, and collects weight strings when
     * asked.
     */
    public static class LmesServerRunnable implements ScaleCalibServer.LmesServerInterface {
        private static final String TAG = "LmesServerRunnable";

        public static volatile LmesServerRunnable sLmesServerRunnable = null;
        public boolean mGetOneWeightDataFlag = false;
        public boolean mGetTenWeightDataFlag = false;
        public int mGetWeightDataCount = 0;
        public StringBuilder mGetWeightDataStr = new StringBuilder(512);

        /**
         * Private, so getInstance is the only way to obtain an instance.
         */
        private LmesServerRunnable() {
            try {
                mGetOneWeightDataFlag = false;
                mGetTenWeightDataFlag = false;
                mGetWeightDataCount = 0;
                mGetWeightDataStr.delete(0, mGetWeightDataStr.length());
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        public void initialize() {

        }

        /**
         * Double-checked locking on a volatile field, so concurrent first calls create exactly one
         * instance.
         */
        public static LmesServerRunnable getInstance() {
            if (sLmesServerRunnable == null) {
                synchronized (LmesServerRunnable.class) {
                    if (sLmesServerRunnable == null) {
                        sLmesServerRunnable = new LmesServerRunnable();
                    }
                }
            }
            return sLmesServerRunnable;
        }

        /**
         * After this call, getInstance builds a fresh instance with cleared flags and an empty
         * buffer.
         */
        public void cleanup() {
            sLmesServerRunnable = null;
        }

        @Override
        public void sendLmesCmdRsp(boolean commandOK) {
        }

        @Override
        public boolean isInScaleWeighingFormFlag() {
            return false;
        }

        @Override
        public boolean isInScaleCalibFormFlag() {
            return true;
        }


        @Override
        public void getWeightDataStr(String weightDataStr) {
            if (mGetOneWeightDataFlag) {
                mGetOneWeightDataFlag = false;
                ScaleCalibServer.getInstance().stopWeightOutputRepeat();
                return;
            }

            if (!mGetTenWeightDataFlag) {
                return;
            }

            if (mGetWeightDataCount >= 10) {
                return;
            }

            // Each sample is prefixed with a space: after samples "a", "b" and "c" the buffer
            // holds " a b c".
            mGetWeightDataCount++;
            mGetWeightDataStr.append(" ");
            mGetWeightDataStr.append(weightDataStr);
            if (mGetWeightDataCount >= 10) {
                mGetTenWeightDataFlag = false;
                mGetWeightDataCount = 0;
                ScaleCalibServer.getInstance().stopWeightOutputRepeat();
            }
        }
    }


    /**
     * Thread factory for the shared pool: threads are named, non-daemon and of normal priority.
     */
    public static class ThreadUtil implements ThreadFactory {
        public static volatile ThreadUtil sThreadUtil = null;
        private static ThreadPoolExecutor sThreadPoolExecutor = null;
        private final ThreadGroup threadGroup;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String threadNamePrefix;

        private ThreadUtil(String poolName) {
            SecurityManager securityManager = System.getSecurityManager();
            // Threads go into the security manager's group when one is installed, and into the
            // creating thread's group otherwise.
            threadGroup = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            threadNamePrefix = poolName + "Thread-";
        }

        public static ThreadUtil getInstance() {
            if (sThreadUtil == null) {
                synchronized (ThreadUtil.class) {
                    if (sThreadUtil == null) {
                        sThreadUtil = new ThreadUtil("mtfbcandroidlib");
                    }
                }
            }
            return sThreadUtil;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1; the pool's first thread is named
            // "MtFreshBaseTestThreadThread-1". Daemon status and priority are inherited from the
            // creating thread, so both are reset here.
            Thread thread = new Thread(threadGroup, runnable, threadNamePrefix + threadNumber.getAndIncrement(), 0);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }

        /**
         * Created on the first call. Threads above the 15 core threads end after 60 idle seconds,
         * up to 20 in total. The SynchronousQueue hands tasks straight to a thread, so with 20
         * threads busy a further execute is rejected with RejectedExecutionException.
         */
        public static ThreadPoolExecutor getThreadPoolExecutor() {
            if (sThreadPoolExecutor == null) {
                sThreadPoolExecutor = new ThreadPoolExecutor(15, 20, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadUtil("MtFreshBaseTestThread"));
            }
            return sThreadPoolExecutor;
        }

        /**
         * After shutdown the reference is cleared, so the next getThreadPoolExecutor call builds a
         * new pool rather than returning a stopped one.
         */
        public static void shutdownThreadPoolExecutor() {
            if (sThreadPoolExecutor != null) {
                sThreadPoolExecutor.shutdown();
                sThreadPoolExecutor = null;
            }
        }
    }

    /**
     * Backs the log list with an in-memory list of strings. Each change method refreshes the whole
     * list through notifyDataSetChanged.
     */
    public static class LogAdapter extends RecyclerView.Adapter<LogAdapter.MyViewHolder> {
        private Context mContext;
        private List<String> mList = new ArrayList<>();

        public LogAdapter(Context context) {
            mContext = context;
        }

        /**
         * An out-of-range position throws IndexOutOfBoundsException from the list.
         */
        public void removeData(int position) {
            mList.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates item_logview and shows its text in logview_text.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_logview, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.tv.setText(mList.get(position));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public void add(String data) {
            mList.add(data);
            notifyDataSetChanged();
        }

        public void clear() {
            mList.clear();
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv = itemView.findViewById(R.id.logview_text);
            }
        }
    }
}
