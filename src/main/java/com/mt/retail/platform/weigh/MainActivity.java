/*
 * The launcher screen publishes itself through the static sMainActivity and its handler field, so
 * other screens can post message 100 or 101 to reboot the scale. onCreate binds the weigh service
 * with extras naming a maintenance client and its API version. Once the service connects, a saved
 * rebootseal flag can open the firmware screen. onDestroy unbinds and clears the static reference.
 */
package com.mt.retail.platform.weigh;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mt.retail.mtutil.MtPreferencesUtil;

import java.lang.ref.WeakReference;

/**
 * The launcher: binds the weigh service as a maintenance client for the service screens, opens
 * them, and reboots the scale when a screen asks (message 100, and 101 after a firmware update).
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Cleared in onDestroy only while it still points at this instance, so destroying an older
     * activity does not drop a newer one's reference.
     */
    public static MainActivity sMainActivity = null;
    public Handler handler = null;
    private IMtWeighService mMtWeighService = null;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMtWeighService = IMtWeighService.Stub.asInterface(service);
            // First start after a firmware update: the firmware screen reseals the load cell.
            String rebootSeal = MtPreferencesUtil.getConfiguration(MainActivity.this, "LoadcellUpdateFirmware", "rebootseal", "0");
            // Only the start value opens the screen. It is overwritten with the app value first,
            // so a later reconnect does not open the screen again.
            if (UpdateFirmwareActivity.LOADCELL_DO_SEAL_START.equals(rebootSeal)) {
                MtPreferencesUtil.saveConfiguration(MainActivity.this, "LoadcellUpdateFirmware", "rebootseal", UpdateFirmwareActivity.LOADCELL_DO_SEAL_APP);
                startActivity(new Intent(MainActivity.this, UpdateFirmwareActivity.class));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMtWeighService = null;
        }
    };

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; once
     * it is gone, messages are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<MainActivity> mActivity;

        MyHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 100:   // scale sealed or calibrated
                case 101:   // load cell firmware updated, rebootseal "1" saved
                    // PowerManager.reboot needs the REBOOT permission; null gives no reason
                    // string.
                    theActivity.getSystemService(PowerManager.class).reboot(null);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sMainActivity = this;
        handler = new MyHandler(this);

        findViewById(R.id.buttonScaleCalib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ScaleCalibActivity.class));
            }
        });
        findViewById(R.id.buttonUpdateFirmware).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UpdateFirmwareActivity.class));
            }
        });

        // BIND_AUTO_CREATE starts the service if it is not already running.
        Intent intent = new Intent(this, MtWeighService.class);
        intent.putExtra("MtClientType", MtWeighService.CLIENT_TYPE_MAINTAIN);
        intent.putExtra("MtClientApiVersion", MtWeighService.MAINTAIN_API_VERSION_V1_0_0);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public IMtWeighService getMtWeighService() {
        return mMtWeighService;
    }

    @Override
    protected void onDestroy() {
        // Balances the bindService in onCreate.
        unbindService(mServiceConnection);
        if (sMainActivity == this) {
            sMainActivity = null;
        }
        super.onDestroy();
    }
}
