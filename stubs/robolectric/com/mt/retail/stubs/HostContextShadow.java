/*
 * Stand-in for the Android host's service binding: a client binding the weigh service gets the
 * binder that the running MtWeighService's onBind returns for the client's own intent.
 */
package com.mt.retail.stubs;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mt.retail.platform.weigh.MtWeighService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        if (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(MtWeighService.class.getName())) {
            return super.bindService(intent, connection, flags);
        }
        final IBinder binder = ScaleHost.service().onBind(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }
}
