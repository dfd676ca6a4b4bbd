/*
 * Runs the push SDK inside a sticky Android service. onCreate builds two handlers, one on the main
 * thread and one on a background HandlerThread, resets the stored connection flag and hands both
 * handlers to PushSDK.init. Every start command goes through PushSDK.doOnStart with the same
 * handlers, and each of these calls returns LiveData whose first value decides whether the service
 * stops itself. onDestroy tears down the background looper, the statistics managers and the
 * connection thread, then kills the process. Bound clients get a Stub that reads SharedPreferences
 * on their behalf.
 */
package com.evrovan.udp.push;

import android.arch.lifecycle.LifecycleService;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.evrovan.udp.push.common.CommonInfo;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.connection.ConnectionManager;
import com.evrovan.udp.push.exception.ExceptionHandler;
import com.evrovan.udp.push.statistics.ActiveManager;
import com.evrovan.udp.push.statistics.LbsManager;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.PreferencesUtil;

public class PushService extends LifecycleService {
	/**
	 * Handler
	 */
	public static final int PushSDK_Init = 1;
	/**
	 * Message codes the background handler may hold; recycleHandler clears both from its queue
	 * before the looper quits.
	 */
	public static final int PushSDK_DoOnStart = PushSDK_Init + 1;
	/**
	 * Asks the main-thread handler to detach an observer; msg.obj must be a Pair of the LiveData
	 * and its Observer, or the cast throws.
	 */
	public static final int MAIN_THREAD_MSG_REMOVE_OBSERVER = 3840;
	/**
	 * Runs on mHandlerThread's looper and is shared with PushSDK; its own handleMessage acts on no
	 * code, so work reaches this thread only through callbacks posted to it.
	 */
	public Handler mHandler;
	private Handler mMainThreadHandler;
	public HandlerThread mHandlerThread;

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper because onCreate runs on the main thread;
		// LiveData.removeObserver must be called on the main thread, which is why observer removal
		// is routed here.
		mMainThreadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MAIN_THREAD_MSG_REMOVE_OBSERVER:
						Pair<LiveData, Observer> data = (Pair<LiveData, Observer>) (msg.obj);
						data.first.removeObserver(data.second);
					default:
						break;
				}
			}
		};
		// The thread is started before mHandler is built, since getLooper returns the looper only
		// once the thread is running.
		mHandlerThread = new HandlerThread("MyHandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (null == msg)
					return;
				switch (msg.what) {
				default:
					break;
				}
			}
		};
		// 将push service相关info存入CommonInfo
		CommonInfo.getInstance().init(this);

		// mark the service as not connected
		SharedPreferences preferences = PreferencesUtil.getPreferences(
				getApplicationContext(),
				"push_service_setting");
		// Every new service instance starts as not connected, so readers of is_connected never see
		// a value persisted by an earlier run.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("is_connected",
				false);
		edit.apply();

		// The crash handler is installed only in non-debug builds and only if its instance is not
		// yet initialised.
		if (!Constants.DEBUG) {
			ExceptionHandler exceptionHandler = ExceptionHandler
					.getInstance(this);
			if (!exceptionHandler.isInited()) {
				exceptionHandler.init();
			}
		}
		LogUtil.log4Console("TAG", "PushService onCreate");

		// Runs last, after CommonInfo and the preferences are set up.
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		start(intent);
		// START_STICKY lets the system recreate the service after it is killed; such a restart may
		// deliver a null intent, which start() checks before reading extras.
		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	public void recycleHandler() {
		// Pending init and start messages are dropped before the background looper quits.
		if (mHandler != null) {
			mHandler.removeMessages(PushSDK_Init);
			mHandler.removeMessages(PushSDK_DoOnStart);
		}
		mHandlerThread.getLooper().quit();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onDestroy() {
		if (LogUtil.ENABLE_LOG)
			LogUtil.log4Console("Connection_Process", "PushService Destroyed!!!");
		try {
			LogUtil.log4Console("TAG", "PushService onDestroy");
			// The background looper stops first, then the statistics managers and the connection
			// thread; killProcess comes last because it ends this process.
			recycleHandler();
			LbsManager.getInstance().stop(false);
			ActiveManager.getInstance(this).onStop(false);
			// 清除长连接连接线程
			ConnectionManager.getInstantce(this).recycleHandler();
			// kill the service process
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			// Any failure during teardown is swallowed; stack traces print only in debug builds.
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// One Stub is created lazily and returned to every later bind.
		if (stub == null) {
			stub = new Stub(this);
		}
		return stub.asBinder();
	}

	private void init(){
		try {
			// PushSDK.init returns a LiveData whose true value means the service should stop.
			LiveData<Boolean> shouldStop =
					PushSDK.getInstantce(getApplicationContext()).init(mMainThreadHandler, mHandler);
			shouldStop.observeForever(new Observer<Boolean>() {
				@Override
				public void onChanged(@Nullable Boolean aBoolean) {
					// Removing itself first makes the observer fire only once; observeForever
					// would otherwise keep it attached for the service's lifetime.
					shouldStop.removeObserver(this);
					if(aBoolean != null){
						LogUtil.log4Console("TAG", "PushSDK_Init " + aBoolean);
					}
					// Only an explicit true stops the service; false or null leaves it running.
					if(null != aBoolean && aBoolean){
						Intent intent = new Intent(getApplicationContext(),PushService.class);
						getApplicationContext().stopService(intent);
					}
				}
			});
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}

	private void start(Intent fIntent){
		try {
			// The intent, possibly null, goes to doOnStart together with both handlers.
			LiveData<Boolean> startResult =
					PushSDK.getInstantce(getApplicationContext()).doOnStart(fIntent, mMainThreadHandler, mHandler);
			startResult.observeForever(new Observer<Boolean>() {
				@Override
				public void onChanged(@Nullable Boolean aBoolean) {
					startResult.removeObserver(this);
					String method = null;
					String action = null;
					String packageName = null;
					// The rule is the reverse of init: an explicit false stops the service, while
					// true or null keeps it running.
					if (null != aBoolean && !aBoolean){
						Intent intent = new Intent(getApplicationContext(),PushService.class);
						getApplicationContext().stopService(intent);
					}
					if(fIntent != null){
						method = fIntent.getStringExtra("method");
						action = fIntent.getAction();
						packageName = fIntent.getStringExtra("package");   //可能为""
						LogUtil.log4Console("TAG",
								"PushSDK doOnStart " + aBoolean + ",action:"+ action+
										",method:"+ method+",packageName:"+ packageName
						);
					}
				}
			});
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}

	private Stub stub;



	/**
	 * Binder implementation of IConfigRetriever that lets another process read this app's
	 * preferences; each getter reads one key from a named file, or from a file nested under a
	 * parent name in the 2 variants, and returns the caller's default when the key is absent.
	 */
	static class Stub extends IConfigRetriever.Stub {
		Context context;

		private Stub(Context context) {
			this.context = context;
		}

		@Override
		public String getPackageName() throws RemoteException{
			return this.context.getPackageName();
		}

		@Override
		public int getConfigInt1(String preferenceName, String key, int defaultValue) throws RemoteException {
			return  PreferencesUtil.getPreferences(this.context,preferenceName).getInt(key, defaultValue);
		}

		@Override
		public long getConfigLong1(String preferenceName, String key, long defaultValue)
				throws RemoteException {
			return PreferencesUtil.getPreferences(this.context,preferenceName).getLong(key, defaultValue);
		}

		@Override
		public float getConfigFloat1(String preferenceName, String key, float defaultValue)
				throws RemoteException {
			return PreferencesUtil.getPreferences(this.context,preferenceName).getFloat(key, defaultValue);
		}

		@Override
		public boolean getConfigBoolean1(String preferenceName, String key, boolean defaultValue)
				throws RemoteException {
			return PreferencesUtil.getPreferences(this.context,preferenceName).getBoolean(key, defaultValue);
		}

		@Override
		public String getConfigString1(String preferenceName, String key) throws RemoteException {
			// String getters take no default from the caller and return an empty string for a
			// missing key.
			return PreferencesUtil.getPreferences(this.context,preferenceName).getString(key, "");
		}

		@Override
		public int getConfigInt2(String parentPreferenceName, String preferenceName, String key, int defaultValue) throws RemoteException {
			return  PreferencesUtil.getPreferences(this.context,parentPreferenceName,preferenceName).getInt(key, defaultValue);
		}

		@Override
		public long getConfigLong2(String parentPreferenceName, String preferenceName, String key, long defaultValue)
				throws RemoteException {
			return PreferencesUtil.getPreferences(this.context,parentPreferenceName,preferenceName).getLong(key, defaultValue);
		}

		@Override
		public float getConfigFloat2(String parentPreferenceName, String preferenceName, String key, float defaultValue)
				throws RemoteException {
			return PreferencesUtil.getPreferences(this.context,parentPreferenceName,preferenceName).getFloat(key, defaultValue);
		}

		@Override
		public boolean getConfigBoolean2(String parentPreferenceName, String preferenceName, String key, boolean defaultValue)
				throws RemoteException {
			return PreferencesUtil.getPreferences(this.context,parentPreferenceName,preferenceName).getBoolean(key, defaultValue);
		}

		@Override
		public String getConfigString2(String parentPreferenceName, String preferenceName, String key) throws RemoteException {
			return PreferencesUtil.getPreferences(this.context,parentPreferenceName,preferenceName).getString(key, "");
		}
	}

}
