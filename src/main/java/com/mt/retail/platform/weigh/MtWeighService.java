/*
 * Hosts the weighing service: it sets up logging and the load-cell manager on creation, hands each
 * binding client a binder chosen by client type and API version, and shuts the manager down on
 * destruction. Every binder it returns shares one RemoteCallbackList, and the load-cell event
 * methods fan each event out to every listener in it on a single background thread. The service
 * also acts as the binders' log-level handler and persists accepted level changes.
 */
package com.mt.retail.platform.weigh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtLogFileTree;
import com.mt.retail.mtutil.MtPreferencesUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class provide weight service.
 */
public class MtWeighService extends Service implements ILoadCellModelListener, IMtLogWeight
{
	/**
	 * Static single thread: broadcasts run one at a time in submission order. This keeps
	 * beginBroadcast/finishBroadcast pairs from overlapping, which RemoteCallbackList does not
	 * allow, and keeps listeners seeing events in order.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Created once per service instance and passed to every binder, so registrations through any
	 * binder receive all broadcasts.
	 */
	private RemoteCallbackList<IMtWeighServiceListener> mRemoteCallbackList;

	// 当前暂时只对外开放查询V1.0Client版本
	public static final String MAINTAIN_API_VERSION_V1_0_0 = "1.0.0";

	public static final String CLIENT_API_VERSION_V1_0_0 = "1.0.0";

	/**
	 * Intent extra keys read in onBind; a client must set both the type and the version to get a
	 * binder.
	 */
	private static final String CLIENT_TYPE_TAG = "MtClientType";
	public static final int CLIENT_TYPE_WEIGH = 1;
	public static final int CLIENT_TYPE_MAINTAIN = 2;

	private static final String CLIENT_API_VERSION_TAG = "MtClientApiVersion";

	public MtWeighService()
	{
		mRemoteCallbackList = new RemoteCallbackList<>();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		MtLog.init(new MtLogFileTree("WeighLog"));
		MtLog.w("=====     1. MT_WeighService onCreate ok     =====");
        // Both arguments are this service, which is a Context and also implements
        // ILoadCellModelListener and IMtLogWeight.
        MtLoadCellManager.getInstance().init(this, this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		MtLog.w("=====     2. MT_WeighService onBind ok     =====");

		String strVersion = intent.getStringExtra(CLIENT_API_VERSION_TAG);
		int iType = intent.getIntExtra(CLIENT_TYPE_TAG, 0);

		// A missing type extra reads as 0 and hits the default. A known type with a missing
		// version, or any version other than "1.0.0", breaks out. Both paths return null, so the
		// client gets no binder; type 2 with version "1.0.0" gets the maintenance binder.
		switch (iType)
		{
			case CLIENT_TYPE_WEIGH:
				if(CLIENT_API_VERSION_V1_0_0.equals(strVersion))
				{
					MtLog.w("=====     Return Weigh Service V1 Binder     =====");
					return new MtWeighBinderV1_1(mRemoteCallbackList, this);
				}
				break;

			case CLIENT_TYPE_MAINTAIN:
				if(MAINTAIN_API_VERSION_V1_0_0.equals(strVersion))
				{
					MtLog.w("=====     Return Weigh Maintain Service V1 Binder     =====");
					return new MtWeighMaintainBinder(mRemoteCallbackList, this);
				}
				break;

			default:
				MtLog.w("=====     Invalid Client Type     =====");
				break;
		}

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		MtLog.w("=====     3. MT_WeighService onStartCommand ok     =====");
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		MtLog.w("Weight Service onUnbind");
		// Returning true asks the system to call onRebind when clients bind again later; onRebind
		// is not overridden here.
		return true;
	}

	@Override
	public void onDestroy()
	{
		MtLog.w("################## MT_WeighService Destroy()!##############");

		MtLoadCellManager.getInstance().shutdown(this);
		super.onDestroy();
	}

	@Override
	public void onWeightUpdated(String weightJson)
	{
		EXECUTOR.execute(()->{

			// beginBroadcast snapshots the registered listeners, and each is called in turn. A
			// RemoteException from one, such as a dead client, is logged without stopping the
			// rest. finishBroadcast must pair with every beginBroadcast before the next broadcast
			// can begin.
			int iCallBackCount = mRemoteCallbackList.beginBroadcast();

			for (int iCount=0; iCount<iCallBackCount; iCount++)
			{
				try
				{
					mRemoteCallbackList.getBroadcastItem(iCount).onWeightChanged(weightJson);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			mRemoteCallbackList.finishBroadcast();
		});
	}

	@Override
	public void onBaseInfoUpdated(String baseInfoJson)
	{
		EXECUTOR.execute(()->{
			// Same fan-out as onWeightUpdated, delivering the base-info JSON.
			int iCallBackCount = mRemoteCallbackList.beginBroadcast();
			MtLog.d("onBaseInfoUpdated range:%s size:%d", baseInfoJson, iCallBackCount);

			for (int iCount = 0; iCount < iCallBackCount; iCount++)
			{
				try
				{
					mRemoteCallbackList.getBroadcastItem(iCount).onBaseInfoChanged(baseInfoJson);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			mRemoteCallbackList.finishBroadcast();
		});
	}

	@Override
	public void onTareFinished(String tare)
	{
		EXECUTOR.execute(()->{
			// Same fan-out, delivering the tare result string through onSetTareFinished.
			int iCallBackCount = mRemoteCallbackList.beginBroadcast();
			MtLog.d("onTareFinished: %s size:%d", tare, iCallBackCount);

			for (int iCount = 0; iCount < iCallBackCount; iCount++)
			{
				try
				{
					mRemoteCallbackList.getBroadcastItem(iCount).onSetTareFinished(tare);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			mRemoteCallbackList.finishBroadcast();
		});
	}

	@Override
	public void onZeroFinished(final int result)
	{
		EXECUTOR.execute(()->{
			// Same fan-out; every listener receives the int result exactly as the cell reported
			// it.
			int iCallBackCount = mRemoteCallbackList.beginBroadcast();
			MtLog.d("onZeroFinished: %d size:%d", result, iCallBackCount);

			for (int iCount = 0; iCount < iCallBackCount; iCount++)
			{
				try
				{
					mRemoteCallbackList.getBroadcastItem(iCount).onZeroFinished(result);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			mRemoteCallbackList.finishBroadcast();
		});
	}

	@Override
	public int getLogLevel(String logTag)
	{
		// Reads MtLog's per-tag output level; this is what a binder's getLogLevel returns when
		// this service is its handler.
		return MtLog.getOutputLevel(logTag);
	}

	@Override
	public int setLogLevel(String logTag, int level)
	{
		int iReturnCode = IMtReturnCodeConstants.RETURN_CODE_OK;
		// Only a level MtLog accepts is saved to preferences under the tag in MtLog's config file.
		// A rejected level changes nothing and returns a device-response error.
		if (MtLog.setOutputLevel(logTag, level))
		{
			MtLog.d("SaveConf: %s Key:%s=%d", MtLog.getConfigFileName(), logTag, level);
			MtPreferencesUtil.saveConfiguration(this, MtLog.getConfigFileName(), logTag, level);
		}
		else
		{
			iReturnCode = IMtReturnCodeConstants.RETURN_CODE_DEVICE_RESPONSE_ERROR;
		}

		return iReturnCode;
	}
}
