/*
 * Runs a scale calibration screen. On create it connects the calibration driver to the main
 * activity's weighing service and, only when a load cell is connected, starts the driver thread,
 * the calibration server, its timer and repeated weight output. The server reports progress
 * through mUiListener, which turns each event id and string into a Message for MyHandler on the
 * main thread. MyHandler updates the log, the status text and the button label, and advances
 * mScaleCalibStatusID, which the single calibration button reads to pick its next step (prepare,
 * zero, span, unload). Seal set, seal break, LMES-triggered steps and zero-track level changes
 * pass through the same handler, and onDestroy tears the services down and nulls the driver and
 * thread-pool singletons so the next launch rebuilds them.
 */
package com.mt.retail.platform.weigh;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ScaleCalibActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read without a null check by both getUiText helpers, so those helpers
     * need onCreate to have run first.
     */
    public static ScaleCalibActivity sScaleCalibActivity;
    // /<-- class variables
    // 0: idle, 7: zero step, 8: span step, 9: unload step, -1: step running
    private int mScaleCalibStatusID = 0;
    /**
     * True only while a break-seal request that came through the LMES path is pending; cleared on
     * cancel, on no response, or when the LMES response is sent after success.
     */
    private boolean mLmesBreakSealRequestFlag = false;
    // /<-- widget variables
    private Spinner mSpinnerCapList = null;
    private Spinner mSpinnerFilterList = null;
    private Spinner mSpinnerCalibGeoList = null;
    private Spinner mSpinnerUserGeoList = null;
    /**
     * Starts empty and is refilled by updateUIFromIdentData from the server's configuration table,
     * so no capacity can be chosen until ident data arrives.
     */
    private ArrayAdapter<String> adapterCapList = null;
    private Spinner mSpinnerScaleZeroTrackList = null;
    private TextView mTextViewScaleZeroTrack = null;
    private Button mButtonDoCalib = null;
    private Button mButtonBreakSeal = null;
    private Button mButtonClearCalibLog = null;
    private Button mButtonReadWeight = null;
    /**
     * Backs the calibration log list; updateLogInfo appends to it and clearLogInfo empties it.
     */
    private LogAdapter mLvAdapter = null;
    private RecyclerView mLvInfo = null;
    private TextView mTextViewCalibInfo = null;
    private TextView mTextViewReadWeightInfo = null;
    private TextView mTextViewSealStatus = null;
    private TextView mTextViewBomInfo = null;
    private TextView mTextViewCalibCap = null;
    // Variables for dialog
    private ConfirmDialog mConfirmDialog = null;
    /**
     * Set before the resealing that follows a zero-track change; on seal success it chooses
     * clearing and reinitialising the server data over rebooting and finishing the screen.
     */
    private boolean mNotRebootScaleFlag = false;
    // Variables for the zero track level selection.
    private boolean mScaleZeroTrackLevelInitFirstFlag = true;
    /**
     * The level last read from ident data; a spinner selection equal to it sends nothing.
     */
    private int mScaleZeroTrackLevelSaved = 0;
    // /<-- handler variables
    public MyHandler handler = null;
    /**
     * May be called from the server's own threads; posting a Message keeps every widget update on
     * the thread that created the handler.
     */
    private final ScaleCalibServer.UiListener mUiListener = new ScaleCalibServer.UiListener() {
        @Override
        public void onNewData(final int notifyID, final String notifyStr) {
            if (null != handler) {
                Message msg = Message.obtain(handler);
                msg.what = notifyID;
                msg.obj  = notifyStr ;
                handler.sendMessage(msg);
            }
        }
    };
    /**
     * Holds the activity weakly so queued or delayed messages do not keep a destroyed activity
     * reachable; every case maps one server event id to log text, button text and status changes.
     */
    public static class MyHandler extends Handler {
        WeakReference<ScaleCalibActivity> mActivity;
        MyHandler(ScaleCalibActivity activity) {
            mActivity = new WeakReference<ScaleCalibActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            ScaleCalibActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return ;    // /< Reference is lost in parent activity while OS destroy it.
            }
            switch (msg.what) {
                case ScaleCalibServer.EVT_CALIB_SRV_DISPDATA_REFRESH: {
                    // Shows the driver's latest formatted weight string; msg.obj is not used for
                    // this event.
                    theActivity.mTextViewReadWeightInfo.setText(ScaleCalibDrv.getInstance().mCalibFormWgtData);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_IDENTDATA_START: {
                    final String statusStr = getUiText(R.string.scale_calib_get_info_start);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_IDENTDATA_SUCCESS: {
                    final String statusStr = getUiText(R.string.scale_calib_get_info_success);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    // Queues UPDATE_SCALE_INFO instead of refreshing inline, so the widget refresh
                    // runs as a later message after this one finishes.
                    theActivity.sendUpdateScaleInfoMsg();
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_IDENTDATA_NORESPONSE: {
                    final String statusStr = getUiText(R.string.scale_calib_get_info_noresponse);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_START: {
                    final String statusStr = getUiText(R.string.scale_calib_start_calib_scale);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_ZERO_START: {
                    final String statusStr = getUiText(R.string.scale_calib_empty_scale_weight);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mButtonDoCalib.setText(getUiText(R.string.scale_calib_empty_scale));
                    // Arms the button for the zero step; when the server's start flag is set, the
                    // zero step is confirmed at once without waiting for a press, which moves the
                    // status on to -1.
                    theActivity.mScaleCalibStatusID = ScaleCalibServer.EVT_CALIB_SRV_CALIB_ZERO_START;
                    if (ScaleCalibServer.getInstance().mScaleCalibStartFlag) {
                        theActivity.doScaleCalibZero(true);
                    }
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_SPAN_START: {
                    // The prompt is the load string from the server placed between two resource
                    // strings, telling the operator which weight to add.
                    final String statusStr = getUiText(R.string.scale_calib_add) +
                            ScaleCalibServer.getInstance().getScaleCalibLoadString() +
                            getUiText(R.string.scale_calib_scale_weight);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mButtonDoCalib.setText(getUiText(R.string.scale_calib_add_weight));
                    // The next press now confirms the span step through doScaleCalibSpan.
                    theActivity.mScaleCalibStatusID = ScaleCalibServer.EVT_CALIB_SRV_CALIB_SPAN_START;
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_UNLOAD_START: {
                    final String statusStr = getUiText(R.string.scale_calib_unload_scale_weight);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mButtonDoCalib.setText(getUiText(R.string.scale_calib_unload_weight));
                    theActivity.mScaleCalibStatusID = ScaleCalibServer.EVT_CALIB_SRV_CALIB_UNLOAD_START;
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_SUCCESS: {
                    final String statusStr = getUiText(R.string.scale_calib_success);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mButtonDoCalib.setText(getUiText(R.string.scale_calib_scale_calibration));
                    // Back to 0 so the next press starts a fresh calibration; one second later the
                    // seal is set, and its SEALSET_SUCCESS event then decides whether to reboot or
                    // reset.
                    theActivity.mScaleCalibStatusID = 0;
                    theActivity.handler.postDelayed(new Runnable() {
                        public void run() {
                            theActivity.doScaleSetSeal(false);
                        }
                    }, 1000);   // /< 1s delay
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_TIMEOUT: {
                    final String statusStr = getUiText(R.string.scale_calib_timeout);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mButtonDoCalib.setText(getUiText(R.string.scale_calib_scale_calibration));
                    // Timeout, cancel and no response all return the status to 0 and restore the
                    // button label, so the next press restarts from prepare.
                    theActivity.mScaleCalibStatusID = 0;
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_CANCEL: {
                    final String statusStr = getUiText(R.string.scale_calib_cancel);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mButtonDoCalib.setText(getUiText(R.string.scale_calib_scale_calibration));
                    theActivity.mScaleCalibStatusID = 0;
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_CALIB_NORESPONSE: {
                    final String statusStr = getUiText(R.string.scale_calib_noresponse);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mButtonDoCalib.setText(getUiText(R.string.scale_calib_scale_calibration));
                    theActivity.mScaleCalibStatusID = 0;
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_SEALSET_START: {
                    final String statusStr = getUiText(R.string.scale_calib_seal_scale_start);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_SEALSET_SUCCESS: {
                    final String statusStr = getUiText(R.string.scale_calib_seal_scale_success);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    // One second after sealing: on the zero-track path the flag is cleared, the
                    // log is emptied and the server data reinitialised; otherwise code 100 goes to
                    // the main activity's handler and this screen closes.
                    theActivity.handler.postDelayed(new Runnable() {
                        public void run() {
                            if (theActivity.mNotRebootScaleFlag) {
                                theActivity.mNotRebootScaleFlag = false;
                                theActivity.clearLogInfo();
                                ScaleCalibServer.getInstance().initData();
                            }
                            else {
                                theActivity.sendRebootScaleMsg();
                                theActivity.finish();
                            }
                        }
                    }, 1000);   // /< 1s delay
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_SEALSET_NORESPONSE: {
                    final String statusStr = getUiText(R.string.scale_calib_seal_scale_noresponse);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    // Re-reads every displayed field from the current ident data, including the
                    // seal status label.
                    theActivity.updateUIFromIdentData();
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_SEALBRK_START: {
                    final String statusStr = getUiText(R.string.scale_calib_break_seal_start);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_SEALBRK_SUCCESS: {
                    final String statusStr = getUiText(R.string.scale_calib_break_seal_success);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    // The log is cleared and server data reinitialised one second later, while the
                    // LMES response is sent immediately if the break came from that path.
                    theActivity.handler.postDelayed(new Runnable() {
                        public void run() {
                            theActivity.clearLogInfo();
                            ScaleCalibServer.getInstance().initData();
                        }
                    }, 1000);   // /< 1s delay
                    if (theActivity.mLmesBreakSealRequestFlag) {
                        theActivity.mLmesBreakSealRequestFlag = false;
                        LmesServerRunnable.getInstance().sendLmesCmdRsp(true);
                    }
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_SEALBRK_NORESPONSE: {
                    final String statusStr = getUiText(R.string.scale_calib_break_seal_noresponse);
                    theActivity.updateLogInfo(statusStr, statusStr);
                    theActivity.mLmesBreakSealRequestFlag = false;
                    theActivity.updateUIFromIdentData();
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_SET_UCAZT:
                case ScaleCalibServer.EVT_CALIB_SRV_GET_UCAZT:
                case ScaleCalibServer.EVT_CALIB_SRV_UCAZT_FAILURE:
                case ScaleCalibServer.EVT_CALIB_SRV_SET_UCTEST2:
                case ScaleCalibServer.EVT_CALIB_SRV_GET_UCTEST2:
                case ScaleCalibServer.EVT_CALIB_SRV_UCTEST2_FAILURE: {
                    // All six zero-track events resynchronise the spinner with the level derived
                    // from ident data; only the two SET events go on to reseal after 500ms, with
                    // mNotRebootScaleFlag raised so the seal success resets rather than reboots.
                    theActivity.mSpinnerScaleZeroTrackList.setSelection(theActivity.getZeroTrackGeneralLevel(), true);
                    if ((msg.what == ScaleCalibServer.EVT_CALIB_SRV_SET_UCAZT) || (msg.what == ScaleCalibServer.EVT_CALIB_SRV_SET_UCTEST2)) {
                        theActivity.handler.postDelayed(new Runnable() {
                            public void run() {
                                theActivity.mNotRebootScaleFlag = true;
                                theActivity.doScaleSetSeal(false);
                            }
                        }, 500);   // /< 500ms delay
                    }
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_PREPARECALIB: {
                    // LMES-triggered events reuse the same step methods as the buttons, passing
                    // true for lmesCmdFlag.
                    theActivity.doScaleCalibPrepare(true);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_SETCONFIGINDEX: {
                    // LMES configuration events carry a spinner position as a decimal string, so
                    // "3" selects the fourth entry; Integer.parseInt throws NumberFormatException
                    // on a non-numeric string, and the selection is only read when prepare runs.
                    final String capIdx = (String) msg.obj;
                    theActivity.mSpinnerCapList.setSelection(Integer.parseInt(capIdx));
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_SETCONFIGFILTER: {
                    final String filterIdx = (String) msg.obj;
                    theActivity.mSpinnerFilterList.setSelection(Integer.parseInt(filterIdx));
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_SETCONFIGGEO: {
                    final String geoIdx = (String) msg.obj;
                    theActivity.mSpinnerCalibGeoList.setSelection(Integer.parseInt(geoIdx));
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_START_SPAN: {
                    theActivity.doScaleCalibSpan(true);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_START_UNLOAD: {
                    theActivity.doScaleCalibUnload(true);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_START_SETSEAL: {
                    theActivity.doScaleSetSeal(true);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_LMES_START_BREAKSEAL: {
                    theActivity.doScaleBreakSeal(true);
                    break;
                }
                case ScaleCalibServer.EVT_CALIB_SRV_UPDATE_SCALE_INFO: {
                    theActivity.updateUIFromIdentData();
                    // Repeated weight output is restarted after the refresh so live weight keeps
                    // arriving in DISPDATA_REFRESH events.
                    ScaleCalibServer.getInstance().startWeightOutputRepeat();
                    break;
                }
                default :

                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public Resources getResources() {   // /<-- To overwrite font scale.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Every resource lookup in this activity, including both getUiText helpers, passes through
        // here, so the shared configuration is set to double font scale on each call whatever the
        // system setting is.
        config.fontScale = 2.0f;
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
    /**
     * Also resets the step status to 0, so clearing the log mid-calibration makes the next button
     * press start again from prepare.
     */
    private void clearLogInfo() {
        mLvAdapter.clear();
        mTextViewCalibInfo.setText("");
        mScaleCalibStatusID = 0;
    }
    /**
     * Appends to the log and replaces the one-line status, skipping each target whose string is
     * empty; the null checks make calls that arrive before initViews harmless.
     */
    private void updateLogInfo(final String logInfo, final String calibInfo) {
        if ((null != mLvAdapter) && (!TextUtils.isEmpty(logInfo))) {
            mLvAdapter.add(logInfo);
        }
        if ((null != mTextViewCalibInfo) && (!TextUtils.isEmpty(calibInfo))) {
            mTextViewCalibInfo.setText(calibInfo);
        }
    }

    // /-------------------------------------------------------------------------------------------
    // /< The onCreate stuff
    // /-------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is set throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scalecalib);
        // Set before initViews because initViews calls getUiText, which reads this static field.
        sScaleCalibActivity = ScaleCalibActivity.this;
        // The handler exists before any server startup, so the listener never sees it null once
        // the listener is registered.
        handler = new MyHandler(ScaleCalibActivity.this);
        initViews() ;
        // /< Start scale driver related threads.
        ScaleCalibDrv.getInstance().connectService(MainActivity.sMainActivity.getMtWeighService());
        // Without a connected load cell no thread, server or listener starts, and the screen stays
        // with empty lists; onDestroy still runs its full teardown either way.
        if(ScaleCalibDrv.getInstance().isLoadcellConnected()) {
            ScaleCalibDrv.getInstance().enableScaleServiceMode(true);
            ScaleCalibDrv.getInstance().mGetCornerWeightDataFlag = false;
            // The driver runs as a task on the shared pool thread rather than on the main thread.
            ThreadUtil.getThreadPoolExecutor().execute(ScaleCalibDrv.getInstance());
            LmesServerRunnable.getInstance().initialize();
            ScaleCalibServer.getInstance().initialize(LmesServerRunnable.getInstance());
            // The listener is registered before initData and before the timer and weight output
            // start, so the events these produce can reach the handler.
            ScaleCalibServer.getInstance().setCalibFormUiListener(mUiListener);
            ScaleCalibServer.getInstance().initData();
            ScaleCalibServer.getInstance().mScaleCalibSics.registerCalibSicsInterpreter();
            ScaleCalibServer.getInstance().startCalibServerTimer();
            ScaleCalibServer.getInstance().startWeightOutputRepeat();
        }
    }
    private void initViews() {
        // /<--  Bind the ScaleCapacity Spinner object in the layout
        mSpinnerCapList = findViewById(R.id.spinnerScaleCapacity);
        mSpinnerFilterList = findViewById(R.id.spinnerScaleFilter);
        mSpinnerCalibGeoList = findViewById(R.id.spinnerScaleCalibGeo);
        mSpinnerUserGeoList = findViewById(R.id.spinnerScaleUserGeo);
        mSpinnerScaleZeroTrackList = findViewById(R.id.spinnerScaleZeroTrack);
        mTextViewScaleZeroTrack = findViewById(R.id.lbl_ZeroTrack);
        mButtonBreakSeal = findViewById(R.id.buttonBreakSeal);
        mButtonDoCalib = findViewById(R.id.buttonDoCalib);
        mButtonClearCalibLog = findViewById(R.id.buttonClearCalibLog);
        mButtonReadWeight = findViewById(R.id.buttonReadWeight);
        // /<-- Create an ArrayAdapter with the spinner item layout
        adapterCapList = new ArrayAdapter<String>(ScaleCalibActivity.this, R.layout.item_spinner);
        adapterCapList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCapList.setAdapter(adapterCapList);
        // Capacity, filter and both geo spinners do nothing on selection; their positions are read
        // only when doScaleCalibPrepare starts a calibration.
        mSpinnerCapList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerFilterList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerCalibGeoList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerUserGeoList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerScaleZeroTrackList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After the first swallowed callback, a new level sends the weighing function with
                // "6 " plus the position; with saved level 0, choosing position 2 sends "6 2".
                if(!mScaleZeroTrackLevelInitFirstFlag) {
                    if(position != mScaleZeroTrackLevelSaved) {
                        ScaleCalibServer.getInstance().runFunction(ScaleCalibServer.FUNCTION_DO_WEIGHING, "6 " + position);
                    }
                }
                else
                {
                    mScaleZeroTrackLevelInitFirstFlag = false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mButtonBreakSeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doScaleBreakSeal(false);
            }
        });
        // Initial label matching status 0, when a press starts the prepare step.
        mButtonDoCalib.setText(getUiText(R.string.scale_calib_scale_calibration));
        mButtonDoCalib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches on the status set by MyHandler; the step-running value -1 and any
                // unknown value fall through to default and are ignored.
                switch(mScaleCalibStatusID) {
                    case 0:
                        doScaleCalibPrepare(false);
                        break;
                    case ScaleCalibServer.EVT_CALIB_SRV_CALIB_ZERO_START:
                        doScaleCalibZero(false);
                        break;
                    case ScaleCalibServer.EVT_CALIB_SRV_CALIB_SPAN_START:
                        doScaleCalibSpan(false);
                        break;
                    case ScaleCalibServer.EVT_CALIB_SRV_CALIB_UNLOAD_START:
                        doScaleCalibUnload(false);
                        break;
                    default :
                        // Do nothing.
                        break;
                }
            }
        });
        mButtonClearCalibLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLogInfo();
            }
        });
        mButtonReadWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the corner-weight flag and requests one reading; the text shows "No
                // Weight" until a DISPDATA_REFRESH event replaces it.
                ScaleCalibDrv.getInstance().mGetCornerWeightDataFlag = false;
                ScaleCalibServer.getInstance().runFunction(ScaleCalibServer.FUNCTION_READ_WEIGHT, "");
                mTextViewReadWeightInfo.setText("No Weight");
            }
        });
        mLvInfo = findViewById(R.id.listViewCalibLog);
        // The log list uses a vertical linear layout fed by LogAdapter.
        mLvInfo.setLayoutManager(new LinearLayoutManager(this));
        mLvAdapter = new LogAdapter(this);
        mLvInfo.setAdapter(mLvAdapter);
        mTextViewCalibInfo = findViewById(R.id.lbl_calibProcessInfo);
        mTextViewReadWeightInfo = findViewById(R.id.lbl_readWeightInfo);
        mTextViewSealStatus = findViewById(R.id.lbl_seal_status);
        mTextViewBomInfo = findViewById(R.id.lbl_loadcell_bom);
        mTextViewCalibCap = findViewById(R.id.lbl_do_calib_cap);
    }

    private void doScaleCalibPrepare(boolean lmesCmdFlag) {

        // Calibration is refused while approval is active and the reason is logged; nothing is
        // sent to the server.
        if(ScaleCalibServer.getInstance().getScaleIdentData().IsApprovalActivated) {
            final String statusStr = getUiText(R.string.scale_calib_start_not_run_seal_on);
            updateLogInfo(statusStr, statusStr);
        }
        // The capacity list is filled from the identity data; until then no calibration starts.
        else if(mSpinnerCapList.getSelectedItem() != null) {
            mTextViewCalibCap.setText(getUiText(R.string.scale_calib_calib_cap) + mSpinnerCapList.getSelectedItem().toString());
            mButtonDoCalib.setText(getUiText(R.string.scale_calib_calibstart_running));
            // The capacity position is doubled to form the configuration index, so the third entry
            // (position 2) sends 4, matching the i/2 mapping in updateUIFromIdentData; filter and
            // geo positions are sent unchanged.
            ScaleCalibServer.getInstance().startCalibFunc(mSpinnerCapList.getSelectedItemPosition()*2,
                                                          mSpinnerFilterList.getSelectedItemPosition(),
                                                          mSpinnerCalibGeoList.getSelectedItemPosition());
            mTextViewReadWeightInfo.setText("No Weight");
            // Blocks the button until the server reports the zero step through CALIB_ZERO_START.
            mScaleCalibStatusID = -1;
        }

    }

    /**
     * Each of the three step methods confirms its step to the server, shows a running label and
     * sets -1 until the next server event re-arms the button.
     */
    private void doScaleCalibZero(boolean lmesCmdFlag) {
        ScaleCalibServer.getInstance().startCalibStepConfirm(ScaleCalibServer.CALIB_STEP_ZERO);
        mButtonDoCalib.setText(getUiText(R.string.scale_calib_calibzero_running));

        mScaleCalibStatusID = -1;
    }

    private void doScaleCalibSpan(boolean lmesCmdFlag) {
        ScaleCalibServer.getInstance().startCalibStepConfirm(ScaleCalibServer.CALIB_STEP_SPAN);
        mButtonDoCalib.setText(getUiText(R.string.scale_calib_calibspan_running));

        mScaleCalibStatusID = -1;
    }

    private void doScaleCalibUnload(boolean lmesCmdFlag) {
        ScaleCalibServer.getInstance().startCalibStepConfirm(ScaleCalibServer.CALIB_STEP_UNLOAD);
        mButtonDoCalib.setText(getUiText(R.string.scale_calib_calibunload_running));

        mScaleCalibStatusID = -1;
    }

    private void doScaleSetSeal(boolean lmesCmdFlag) {

        // Sealing is refused when approval is already active; clearing mNotRebootScaleFlag here
        // keeps a later seal success on the reboot path.
        if(ScaleCalibServer.getInstance().getScaleIdentData().IsApprovalActivated) {
            final String statusStr = getUiText(R.string.scale_calib_seal_start_not_run_seal_on);
            updateLogInfo(statusStr, statusStr);
            mNotRebootScaleFlag = false;
        }
        else {
            ScaleCalibServer.getInstance().runFunction(ScaleCalibServer.FUNCTION_SET_SEAL, "");
            mTextViewReadWeightInfo.setText("No Weight");
        }
    }

    private void doScaleBreakSeal(boolean lmesCmdFlag) {
        // Breaking the seal is allowed only while approval is active; otherwise the reason is
        // logged and no dialog opens.
        if(!ScaleCalibServer.getInstance().getScaleIdentData().IsApprovalActivated) {
            final String statusStr = getUiText(R.string.scale_calib_break_seal_start_not_run_seal_off);
            updateLogInfo(statusStr, statusStr);
        } else {
            // Stored before the dialog so the SEALBRK events can tell an LMES request apart from a
            // button press.
            mLmesBreakSealRequestFlag = lmesCmdFlag;

            View.OnClickListener confirm = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConfirmDialog.close();
                    // Only the confirm button sends the break function; the dialog is not
                    // cancelable, so its two buttons are the only way out.
                    ScaleCalibServer.getInstance().runFunction(ScaleCalibServer.FUNCTION_BREAK_SEAL, "");
                    mTextViewReadWeightInfo.setText("No Weight");
                }
            };

            View.OnClickListener cancel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConfirmDialog.close();
                    mLmesBreakSealRequestFlag = false;
                }
            };

            mConfirmDialog = new ConfirmDialog(this, confirm, cancel);
            mConfirmDialog.show();
            // The text setters run after show because show is what finds the dialog's text views;
            // before show those fields are still null.
            mConfirmDialog.setTitleText(ScaleCalibActivity.this.getResources().getString(R.string.scale_calib_brkseal_title));
            mConfirmDialog.setInfo1Text("");
            mConfirmDialog.setInfo2Text((ScaleCalibActivity.this.getResources().getString(R.string.scale_calib_brkseal_message)));

        }

    }

    /**
     * Rebuilds the capacity list from the configuration table using DecimalFormat "#", which
     * prints whole numbers; a dual entry with fine range 6 and total 15 in kg becomes "6/15kg", lb
     * entries are left out of the list, and entries in any other unit get no suffix.
     */
    private void updateUIFromIdentData() {
        // /< Scale capacity
        List<String> item = new ArrayList<String>();
        String showWord = "";
        DecimalFormat df = new DecimalFormat("#");

        for(int i=0; i<ScaleCalibServer.getInstance().getScaleConfigTblLen(); i++) {
            showWord = df.format(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].totalRange);
            if(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].Dual) {
                showWord = df.format(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].fineRangeCap[0]) + "/" + showWord;
            }
            if(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].definitionUnit == ScaleCalibDrv.WP_UNIT_kg) {
                showWord = showWord + "kg";
            } else if(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].definitionUnit == ScaleCalibDrv.WP_UNIT_lb) {
                showWord = showWord + "lb";
                continue;
            }
            item.add(showWord);
        }
        adapterCapList.clear();
        adapterCapList.addAll(item);
        // Then picks the entry whose unit and capacity match the ident data, among single-range
        // entries for one range and dual entries for two; table index i maps to spinner position
        // i/2, so index 5 selects position 2.
        if(ScaleCalibServer.getInstance().getScaleIdentData().Range_Count == 1) {
            for(int i=0; i<ScaleCalibServer.getInstance().getScaleConfigTblLen(); i++) {
                if(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].Dual) {  // /< Only for single range configuration
                    continue;
                }
                if((ScaleCalibServer.getInstance().getScaleConfigTbl()[i].definitionUnit == ScaleCalibServer.getInstance().getScaleIdentData().Unit) &&
                   (ScaleCalibServer.getInstance().getScaleConfigTbl()[i].definitionUnit != ScaleCalibDrv.WP_UNIT_lb)) {
                    if(ScaleCalibServer.getInstance().checkDoubleValueEqual(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].totalRange,
                                                                            ScaleCalibServer.getInstance().getScaleIdentData().Capacity)) {
                        // The capacity label changes only when a match is found; any other range
                        // count leaves the selection and label as they were.
                        mSpinnerCapList.setSelection(i/2, true);
                        mTextViewCalibCap.setText(getUiText(R.string.scale_calib_calib_cap) + mSpinnerCapList.getSelectedItem().toString());
                        break;
                    }
                }
            }
        }
        else if(ScaleCalibServer.getInstance().getScaleIdentData().Range_Count == 2) {
            for(int i=0; i<ScaleCalibServer.getInstance().getScaleConfigTblLen(); i++) {
                if(!ScaleCalibServer.getInstance().getScaleConfigTbl()[i].Dual) {  // /< Only for dual range configuration
                    continue;
                }
                if((ScaleCalibServer.getInstance().getScaleConfigTbl()[i].definitionUnit == ScaleCalibServer.getInstance().getScaleIdentData().Unit) &&
                   (ScaleCalibServer.getInstance().getScaleConfigTbl()[i].definitionUnit != ScaleCalibDrv.WP_UNIT_lb)) {
                    if(ScaleCalibServer.getInstance().checkDoubleValueEqual(ScaleCalibServer.getInstance().getScaleConfigTbl()[i].totalRange,
                                                                            ScaleCalibServer.getInstance().getScaleIdentData().Capacity)) {
                        mSpinnerCapList.setSelection(i/2, true);
                        mTextViewCalibCap.setText(getUiText(R.string.scale_calib_calib_cap) + mSpinnerCapList.getSelectedItem().toString());
                        break;
                    }
                }
            }
        }
        // /< Filter
        mSpinnerFilterList.setSelection(ScaleCalibServer.getInstance().getScaleIdentData().FilterMode, true);
        // /< calibrated geo code
        mSpinnerCalibGeoList.setSelection(ScaleCalibServer.getInstance().getScaleIdentData().GeoCodeCalib, true);
        // /< user configured geo code
        mSpinnerUserGeoList.setSelection(ScaleCalibServer.getInstance().getScaleIdentData().GeoCodeUser, true);
        // /< Seal status
        if(ScaleCalibServer.getInstance().getScaleIdentData().IsApprovalActivated) {
            mTextViewSealStatus.setText(getUiText(R.string.scale_calib_seal_status) + getUiText(R.string.scale_calib_seal_value_on));
        } else {
            mTextViewSealStatus.setText(getUiText(R.string.scale_calib_seal_status) + getUiText(R.string.scale_calib_seal_value_off));
        }
        // /< Scale Zero Track Level
        String bomStr = new String(ScaleCalibServer.getInstance().getScaleIdentData().SWID, 0, 8); // ucSWID[0] ~ [7]
        String bomVer = new String(ScaleCalibServer.getInstance().getScaleIdentData().SWID, 8, 1); // ucSWID[8]
        // The zero-track control shows only when approval is off and the identifier equals one of
        // the two driver constants with a revision at or above "B" or "E" respectively, compared
        // as strings, so "C" passes the first test but not the second.
        if(    (!ScaleCalibServer.getInstance().getScaleIdentData().IsApprovalActivated)
            && (   ScaleCalibDrv.SLP220D_BOM_STR.equals(bomStr)
                || ScaleCalibDrv.SLP330_BOM_STR.equals(bomStr))
            && (   (ScaleCalibDrv.SLP220D_BOM_STR.equals(bomStr) && (bomVer.compareTo("B") >= 0))
                || (ScaleCalibDrv.SLP330_BOM_STR.equals(bomStr) && (bomVer.compareTo("E") >= 0)))) {
            // The saved level is updated before the selection so the callback that setSelection
            // fires matches it and sends no command.
            mScaleZeroTrackLevelSaved = getZeroTrackGeneralLevel();
            mTextViewScaleZeroTrack.setVisibility(View.VISIBLE);
            mSpinnerScaleZeroTrackList.setVisibility(View.VISIBLE);
            mSpinnerScaleZeroTrackList.setSelection(getZeroTrackGeneralLevel(), true);
        } else {
            mTextViewScaleZeroTrack.setVisibility(View.INVISIBLE);
            mSpinnerScaleZeroTrackList.setVisibility(View.INVISIBLE);
        }
        // /< BOM information string
        mTextViewBomInfo.setText("BOM:" + new String(ScaleCalibServer.getInstance().getScaleIdentData().SWID).trim());

    }

    // /-------------------------------------------------------------------------------------------
    // /< The onDestroy stuff
    // /-------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Teardown order: stop the timer and unregister the interpreter, drop the listener so no
        // further events reach this screen, clean up the server, then switch the driver out of
        // service mode, disconnect it, stop its thread and shut the pool.
        clearLogInfo();
        // /< Cleanup scale control related threads.
        ScaleCalibServer.getInstance().stopCalibServerTimer();
        ScaleCalibServer.getInstance().mScaleCalibSics.unregisterCalibSicsInterpreter();
        ScaleCalibServer.getInstance().setCalibFormUiListener(null);
        ScaleCalibServer.getInstance().cleanup();
        ScaleCalibDrv.getInstance().enableScaleServiceMode(false);
        ScaleCalibDrv.getInstance().disconnectService();
        ScaleCalibDrv.getInstance().stopThread();
        // shutdown lets running tasks finish but accepts no new ones; the executor field is nulled
        // so a later getThreadPoolExecutor builds a fresh pool.
        ThreadUtil.shutdownThreadPoolExecutor();
        // Nulling both singletons makes the next onCreate create new instances instead of reusing
        // the shut-down ones.
        ScaleCalibDrv.sScaleCalibDrv = null;
        ThreadUtil.sThreadUtil = null;
        super.onDestroy();
    }

    // /< Send messages

    private void sendUpdateScaleInfoMsg() {
        // Posts to this screen's own handler, so the refresh runs after the current message.
        final Message msg = Message.obtain(handler);
        msg.what = ScaleCalibServer.EVT_CALIB_SRV_UPDATE_SCALE_INFO;
        handler.sendMessage(msg);
    }

    private void sendRebootScaleMsg() {
        // Sends message code 100 to the main activity's handler; what that code triggers is
        // decided there.
        final Message msg = Message.obtain(MainActivity.sMainActivity.handler);
        msg.what = 100;
        MainActivity.sMainActivity.handler.sendMessage(msg);
    }

    // /< Utility functions

    public static String getUiText(int textID) {
        // Static so the static nested classes can use it; it goes through the overridden
        // getResources, so the font scale is reapplied on each lookup.
        return sScaleCalibActivity.getResources().getString(textID);
    }

    private int getZeroTrackGeneralLevel() {
        // Stays 0 when approval is active or the interface type matches neither constant.
        int level = 0 ;
        if(!ScaleCalibServer.getInstance().getScaleIdentData().IsApprovalActivated) {
            if(ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_330_APP) {
                // Integer division, so a uctest2Level of 100 gives level 2 and anything below 48
                // gives 0.
                level = ScaleCalibServer.getInstance().getScaleIdentData().uctest2Level / 48;
            }
            else if(ScaleCalibDrv.getInstance().mInterfaceType == ScaleCalibDrv.MT_INTERFACE_TYPE_USB_LOADCELL_MT_220_APP) {
                // This interface type reports the level directly in ucaztLevel, with no scaling.
                level = ScaleCalibServer.getInstance().getScaleIdentData().ucaztLevel;
            }
        }
        return level ;
    }

    // /-------------------------------------------------------------------------------------------
    // /< Define the confirmation dialog
    // /-------------------------------------------------------------------------------------------
    public static class ConfirmDialog {
        private Context mContext = null;
        private AlertDialog mDialog = null;

        private TextView mTextViewTitle = null;
        private TextView mTextViewInfo1 = null;
        private TextView mTextViewInfo2 = null;
        private Button mBtnPositive = null;
        private Button mBtnNegative = null;
        private View.OnClickListener mPositiveBtnListener = null;
        private View.OnClickListener mNegativeBtnListener = null;

        public ConfirmDialog(Context context, View.OnClickListener posListener, View.OnClickListener negListener) {
            mContext = context;
            mPositiveBtnListener = posListener;
            mNegativeBtnListener = negListener;
        }

        public void show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.dialog_confirm, null);

            mTextViewTitle = layout.findViewById(R.id.tv_dialog_title);
            mTextViewInfo1 = layout.findViewById(R.id.tv_dialog_info1);
            mTextViewInfo2 = layout.findViewById(R.id.tv_dialog_info2);
            mBtnNegative = layout.findViewById(R.id.buttonDialogCancel);
            mBtnPositive = layout.findViewById(R.id.buttonDialogConfirm);

            // The dialog is not cancelable, and the layout replaces the window content only after
            // show, once the window exists.
            mDialog = builder.setCancelable(false).create();
            mDialog.show();
            mDialog.getWindow().setContentView(layout);
            mBtnPositive.setOnClickListener(mPositiveBtnListener);
            mBtnNegative.setOnClickListener(mNegativeBtnListener);
            mBtnPositive.setText(getUiText(R.string.dialog_confirm));
            mBtnNegative.setText(getUiText(R.string.dialog_cancel));
        }

        public void setTitleText(String titleInfo)  { mTextViewTitle.setText(titleInfo); }

        public void setInfo1Text(String info1)  { mTextViewInfo1.setText(info1); }

        public void setInfo2Text(String info2)  { mTextViewInfo2.setText(info2); }

        public void hideNegativeButton()    { mBtnNegative.setVisibility(View.INVISIBLE); }

        public void close() {
            // After dismiss, polls isShowing every 200ms and gives up after 30 checks, about six
            // seconds; any exception is printed and close simply returns.
            mDialog.dismiss();
            try {
                int checkCount = 0;
                while (mDialog.isShowing()) {   // /< Assure that dialog get close.
                    Thread.sleep(200); // ms
                    checkCount++;
                    if (checkCount >= 30) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Multiplies each view's current text size by the factor, so it needs show to have run and
         * the factors compound over repeated calls.
         */
        public void setFontScale(float scale) {
            mTextViewTitle.setTextSize(mTextViewTitle.getTextSize() * scale);
            mTextViewInfo1.setTextSize(mTextViewInfo1.getTextSize() * scale);
            mTextViewInfo2.setTextSize(mTextViewInfo2.getTextSize() * scale);
            mBtnPositive.setTextSize(mBtnPositive.getTextSize() * scale);
            mBtnNegative.setTextSize(mBtnNegative.getTextSize() * scale);
        }

        public static String getUiText(int textID) {
            // Same lookup as the outer getUiText, so it needs the activity's static field to be
            // set.
            return ScaleCalibActivity.sScaleCalibActivity.getResources().getString(textID);
        }
    }

    // /-------------------------------------------------------------------------------------------
    // /< Define the Log Viewer
    // /-------------------------------------------------------------------------------------------
    public static class LogAdapter extends RecyclerView.Adapter<LogAdapter.MyViewHolder> {
        private List<String> mList = new ArrayList<String>();
        private Context mContext;

        public LogAdapter(Context ctx) {
            this.mContext = ctx;
        }

        public void removeData(int position) {
            // An out-of-range position throws IndexOutOfBoundsException from List.remove.
            mList.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent with attachToRoot false, because RecyclerView attaches
            // item views itself.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_logview, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Each row shows one log string, in insertion order.
            holder.tv.setText(mList.get(position));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public void add(String content) {
            mList.add(content);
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

    // /-------------------------------------------------------------------------------------------
    // ThreadUtil
    // /-------------------------------------------------------------------------------------------
    public static class ThreadUtil implements ThreadFactory {
        private static ThreadPoolExecutor sThreadPoolExecutor = null;
        public static volatile ThreadUtil sThreadUtil = null;
        private final ThreadGroup threadGroup;
        private final String threadNamePrefix;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        private ThreadUtil(String poolName) {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // caller's group.
            threadGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            threadNamePrefix = poolName + "Thread-";
        }

        public static ThreadUtil getInstance() {
            // Double-checked locking on a volatile field, so at most one instance is built even
            // when called from several threads.
            if (ThreadUtil.sThreadUtil == null) {
                synchronized (ThreadUtil.class) {
                    if (ThreadUtil.sThreadUtil == null) {
                        ThreadUtil.sThreadUtil = new ThreadUtil("mtfbcandroidlib");
                    }
                }
            }
            return ThreadUtil.sThreadUtil;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(threadGroup, r, threadNamePrefix + threadNumber.getAndIncrement(), 0);

            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }

        public static ThreadPoolExecutor getThreadPoolExecutor() {
            if (ThreadUtil.sThreadPoolExecutor == null) {
                // 15 core and 20 maximum threads with a 60 second keep-alive; a SynchronousQueue
                // holds no tasks, so each execute needs a free or new thread, and with 20 busy the
                // default policy throws RejectedExecutionException.
                ThreadUtil.sThreadPoolExecutor = new ThreadPoolExecutor(15, 20, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadUtil("MtFreshBaseTestThread"));
            }
            return ThreadUtil.sThreadPoolExecutor;
        }

        public static void shutdownThreadPoolExecutor() {
            if (ThreadUtil.sThreadPoolExecutor != null) {
                ThreadUtil.sThreadPoolExecutor.shutdown();
                ThreadUtil.sThreadPoolExecutor = null;
            }
        }
    }

    // /-------------------------------------------------------------------------------------------
    // /< LMES server interface used by the calibration form
    // /-------------------------------------------------------------------------------------------
    public static class LmesServerRunnable implements ScaleCalibServer.LmesServerInterface {
        private static final String TAG = "LmesServerRunnable";
        public static volatile LmesServerRunnable sLmesServerRunnable = null;
        public boolean mGetOneWeightDataFlag = false;
        public boolean mGetTenWeightDataFlag = false;
        public int mGetWeightDataCount = 0;
        public StringBuilder mGetWeightDataStr;

        private LmesServerRunnable() {
            // The buffer starts with room for 512 characters and is emptied along with the flags
            // and count.
            mGetWeightDataStr = new StringBuilder(512);
            try {
                this.mGetOneWeightDataFlag = false;
                this.mGetTenWeightDataFlag = false;
                this.mGetWeightDataCount = 0;
                this.mGetWeightDataStr.delete(0, this.mGetWeightDataStr.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public void  cleanup() {
            // Nulls the singleton so the next getInstance creates a fresh object with reset flags.
            sLmesServerRunnable = null;
        }
        public static LmesServerRunnable getInstance() {
            if (LmesServerRunnable.sLmesServerRunnable == null) {
                synchronized (LmesServerRunnable.class) {
                    if (LmesServerRunnable.sLmesServerRunnable == null) {
                        LmesServerRunnable.sLmesServerRunnable = new LmesServerRunnable();
                    }
                }
            }
            return LmesServerRunnable.sLmesServerRunnable;
        }
        public void initialize() {
        }

        // /
        // /< ScaleCalibServer.LmesServerInterface
        // /
        @Override
        public boolean isInScaleCalibFormFlag() {
            // Fixed answers: this runnable always reports the calibration form and never the
            // weighing form.
            return true;
        }

        @Override
        public boolean isInScaleWeighingFormFlag() {
            return false;
        }

        @Override
        public void getWeightDataStr(String wgtStr) {
            // One-shot mode takes no copy of the string; it clears its flag and stops repeated
            // output.
            if (this.mGetOneWeightDataFlag) {
                this.mGetOneWeightDataFlag = false;
                ScaleCalibServer.getInstance().stopWeightOutputRepeat();
            }
            else if (this.mGetTenWeightDataFlag && (this.mGetWeightDataCount < 10)) {
                this.mGetWeightDataCount++;
                this.mGetWeightDataStr.append(" ") ;
                this.mGetWeightDataStr.append(wgtStr) ;
                if (this.mGetWeightDataCount >= 10) {
                    this.mGetTenWeightDataFlag = false ;
                    this.mGetWeightDataCount = 0 ;
                    ScaleCalibServer.getInstance().stopWeightOutputRepeat();
                }
            }
        }
        @Override
        public void sendLmesCmdRsp(boolean posRsp) {

        }
    }    // /< class LmesServerRunnable

} // /< class ScaleCalibActivity
