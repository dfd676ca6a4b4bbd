/*
 * Runs the push service's core logic as a single shared instance: it decides whether the service
 * should stop, keeps a repeating wake-up alarm, and turns incoming intents into connection actions
 * such as login, bind, unbind and ping. Server traffic comes back through dealMessage, dealBind
 * and dealExpend, which build intents for the target app. Every outgoing intent goes through one
 * handler that spaces out service starts. mAppMap links app ids to package names and is shared by
 * the start, restart and message paths. init should run before doOnStart so the alarm exists.
 */
package com.evrovan.udp.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.connection.ConnectionManager;
import com.evrovan.udp.push.packet.ServerPacket;
import com.evrovan.udp.push.parse.ParseJson;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.PhoneUtil;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.PushSDKUtil;
import com.evrovan.udp.push.util.UUIDUtil;

import java.util.HashMap;

public final class PushSDK
{
	private ConnectionManager mConnectionManager;
	
	private HashMap<String, String> mAppMap;
	
	private Context mContext;

	// 变量
	private static PushSDK mPushSDK;

	/**
	 * Also sets lastSendBroadcastTime to the creation time, so any intent queued in the first 20
	 * ms after creation is delayed by the throttle.
	 */
	private PushSDK(Context context)
	{
		this.mContext = context;
		this.mConnectionManager = ConnectionManager.getInstantce(mContext);
		this.mAppMap = new HashMap<String, String>();
	
		lastSendBroadcastTime = System.currentTimeMillis();
	}

	/**
	 * The first Context passed in is kept for the life of the process, and contexts passed on
	 * later calls are ignored.
	 */
	public static synchronized PushSDK getInstantce(Context context)
	{
		if (null == mPushSDK)
		{
			mPushSDK = new PushSDK(context);
		}
		return mPushSDK;
	}
	
	/**
	 * 初始化客户端服务
	 * @return true时需要停止服务
	 */
	public LiveData<Boolean> init(Handler mainHandler, Handler workerHandler)
	{
		// Emits true when the service should stop; the keep-alive alarm is armed only when it will
		// keep running.
		final MutableLiveData<Boolean> result = new MutableLiveData<Boolean>();
		checkStopSelf(mainHandler, workerHandler, "PushSDK.init()", new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean stop)
			{
				if ( !stop )
				{
					setAlarmRepeat( GAP_ALARM_TIMEOUT );
				}
				result.setValue(stop);
			}
		});
		return result;
	}
	
	/**
	 * 服务开启后的业务
	 * @return false时需要停止服务
	 */
	public LiveData<Boolean> doOnStart(final Intent fIntent, Handler mainHandler, Handler workerHandler)
	{
		// The meaning is the reverse of init: false means stop. This covers a stop verdict, a null
		// intent, and the "stop_push" method.
		final MutableLiveData<Boolean> result = new MutableLiveData<Boolean>();
		checkStopSelf(mainHandler, workerHandler, "PushSDK.doOnStart()", new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean stop)
			{
				if ( stop )
				{
					result.setValue(false);
					return;
				}
				
				Intent intent = fIntent;
				// A null intent, as on a system restart of the service, is treated as the alarm's
				// restart action, so doBusiness pings or logs in.
				if (null == intent)
				{
					intent = new Intent("com.evrovan.pushservice.action.RESTART_PUSH");
				}
				boolean isDirect = intent.getBooleanExtra("direct_connect", false);
				mConnectionManager.startConnect(isDirect);
				
				result.setValue(doBusiness(intent));
			}
		});
		return result;
	}
	
	/**
	 * 在工作线程判断是否需要stopSelf, 需要时断开连接; 结果在主线程交给next
	 */
	private void checkStopSelf(final Handler mainHandler, Handler workerHandler, final String caller,
			final Observer<Boolean> next)
	{
		// shouldStopSelf is called on the worker thread, but the LiveData it returns is observed
		// on the main thread, because observeForever must be called from the main thread.
		workerHandler.post(new Runnable() {
			@Override
			public void run()
			{
				final LiveData<Boolean> shouldStop = PushSDKUtil.shouldStopSelf(mContext, mainHandler);
				mainHandler.post(new Runnable() {
					@Override
					public void run()
					{
						shouldStop.observeForever(new Observer<Boolean>() {
							@Override
							public void onChanged(Boolean stop)
							{
								// The observer reacts only to the first value. It asks the main
								// handler to detach it through a message rather than calling
								// removeObserver here.
								Message.obtain(mainHandler, PushService.MAIN_THREAD_MSG_REMOVE_OBSERVER,
										new Pair<LiveData, Observer>(shouldStop, this)).sendToTarget();
								// A null verdict counts as stop, so an unknown result disconnects
								// rather than leaving a half-started service.
								if ( null == stop || stop )
								{
									LogUtil.logNative(
											mContext,
											LogUtil.getLogMsg(1,
													caller + "-StopSelf-" + mContext.getPackageName()) );
									mConnectionManager.cutFromServer();
								}
								next.onChanged(null == stop || stop);
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * 转发消息
	 */
	private long lastSendBroadcastTime = 0L;
	/**
	 * 5 * 60 * 1000 = 300000 ms, the repeat interval of the restart alarm.
	 */
	private static int GAP_ALARM_TIMEOUT = 5 * 60 * 1000;
	/**
	 * Minimum gap in milliseconds between two service starts from mHandler.
	 */
	private static int GAP_MSG_SEND = 20;
	private static final int MSG_SEND_BROADCAST = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that first builds the singleton.
	 * Queued intents therefore run on that thread, one at a time.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case MSG_SEND_BROADCAST:
				// Starts the intent only if more than 20 ms have passed since the last start. For
				// example, last=1000 and now=1010 gives 1020 < 1010, which is false, so the intent
				// is re-posted with a delay of 1000+20-1010 = 10 ms. An exact tie gives a delay of
				// 0.
				if ((lastSendBroadcastTime + GAP_MSG_SEND) < System.currentTimeMillis())
				{
					lastSendBroadcastTime = System.currentTimeMillis();
					Intent intent = (Intent)msg.obj;
					// Every intent goes to SGPushMessageService, in the intent's own package if it
					// has one, otherwise in this app's package.
					intent.setClassName(null == intent.getPackage() ? mContext.getPackageName() : intent.getPackage(),
							SGPushMessageService.class.getName());
					mContext.startService(intent);
					return;
				}
				else
				{
					Message m = new Message();
					m.what = MSG_SEND_BROADCAST;
					m.obj = msg.obj;
					mHandler.sendMessageDelayed(m, lastSendBroadcastTime + GAP_MSG_SEND - System.currentTimeMillis());
					return;
				}
			}
		}
	};
	
	/**
	 * 设置保活闹钟
	 *@param timeout 闹钟间隔
	 */
	public void setAlarmRepeat(int timeout)
	{
		// Cancelling first and building an equal PendingIntent, with the same action, class and
		// request code 0, replaces any earlier alarm instead of stacking a second one.
		cancelAlarmRepeat();
		Intent intentReStart = new Intent("com.evrovan.pushservice.action.RESTART_PUSH");
		intentReStart.setClass(mContext, PushService.class);
		PendingIntent pendingIntentReStart = PendingIntent.getService(mContext, 0, intentReStart, 0);
		//设置闹钟
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The first trigger time is now, so the restart intent fires at once and then every
		// timeout ms, waking the device if needed.
		long firstime = SystemClock.elapsedRealtime();
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, timeout, pendingIntentReStart);
	}
	
	/**
	 * 取消闹钟
	 */
	private void cancelAlarmRepeat()
	{
		Intent intentReStart = new Intent("com.evrovan.pushservice.action.RESTART_PUSH");
		intentReStart.setClass(mContext, PushService.class);
		PendingIntent pendingIntentReStart = PendingIntent.getService(mContext, 0, intentReStart, 0);
		//取消报警服务  
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntentReStart);
	}

	public ConnectionManager getConnectionManager()
	{
		return mConnectionManager;
	}

	public HashMap<String, String> getAppMap()
	{
		return mAppMap;
	}

	/**
	 * 消息处理
	 */
	public void dealMessage(final com.evrovan.udp.push.packet.Message msg)
	{
		if (null == msg) return;
		// 发送ACK
		mConnectionManager.sendAckPacket(msg.getId());
		
		final String appid = msg.getAppid();
		String packageName = mAppMap.get(appid);
		String message_type = msg.getMessage_type();
		if ( TextUtils.isEmpty(message_type) ) return;
		
		// When the package is not cached, the lookup runs asynchronously. The observer detaches
		// after its first value and continues with whatever package it got, including an empty
		// one.
		if ( TextUtils.isEmpty(packageName) )
		{
			final LiveData<String> found = PushSDKUtil.findPackageByAppidInMainThread(appid, mContext);
			found.observeForever(new Observer<String>() {
				@Override
				public void onChanged(String pkg)
				{
					found.removeObserver(this);
					dealMessage(msg, appid, pkg);
				}
			});
			return;
		}
		dealMessage(msg, appid, packageName);
	}
	
	private void dealMessage(com.evrovan.udp.push.packet.Message msg, String appid, String packageName)
	{
		String message_type = msg.getMessage_type();
		// Without a target package, the only message kept is type "0" for appid "1", which is
		// treated as a command for the service itself.
		if ( TextUtils.isEmpty(packageName) )
		{
			if ( "0".equals(message_type) && "1".equals(appid) )
			{
				dealCommand(msg);
			}
			return;
		}
		
		// 透传消息
		if ( "0".equals(message_type) )
		{
			LogUtil.logNative(mContext, LogUtil.getLogMsg(2, "PushSDK.dealMessage()-receive payload!"));
			String payload = msg.getPayload();
			// A pass-through message with an empty payload is dropped after the ACK has already
			// gone out.
			if ( TextUtils.isEmpty(payload) ) return;
			Intent intent = new Intent("com.evrovan.pushservice.action.message.RECEIVE");
			intent.setPackage(packageName);
			intent.putExtra("payload", payload);
			intent.putExtra("app_id", appid);
			intent.putExtra("message_id", msg.getId());
			intent.putExtra("send_times", msg.getSend_times());
			// 已停止的应用也能收到广播
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
			{
				intent.setFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES );
			}
			Message.obtain(mHandler, MSG_SEND_BROADCAST, intent).sendToTarget();
		}
		// 普通推送消息
		else if ("1".equals(message_type))
		{
			LogUtil.logNative(mContext, LogUtil.getLogMsg(2, "PushSDK.dealMessage()-receive common!"));
			Intent intent = new Intent("com.evrovan.pushservice.action.notification.SHOW");
			intent.setPackage(packageName);
			// The push service's own package and class name go along, so the receiving app can
			// address intents back to PushService.
			intent.putExtra("push_service_package", mContext.getPackageName());
			intent.putExtra("push_service_name", PushService.class.getName());
			intent.putExtra("data", msg.getData());
			intent.putExtra("app_id", appid);
			intent.putExtra("message_id", msg.getId());
			intent.putExtra("send_times", msg.getSend_times());
			// Message types other than "0" and "1" are acknowledged but otherwise ignored.
			intent.putExtra("payload", msg.getPayload());
			intent.putExtra("message_key", msg.getMsg_key());
			// 已停止的应用也能收到广播
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
			{
				intent.setFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES );
			}
			Message.obtain(mHandler, MSG_SEND_BROADCAST, intent).sendToTarget();
		}
	}
	
	/**
	 * 绑定返回消息处理
	 */
	public void dealBind(final ServerPacket serverPacket)
	{
		// The app id is turned into a string by concatenation so it matches the String keys of
		// mAppMap.
		String appid = serverPacket.getAppid() + "";
		
		String pkg = mAppMap.get(appid);
		if (TextUtils.isEmpty(pkg))
		{
			final LiveData<String> found = PushSDKUtil.findPackageByAppidInMainThread(appid, mContext);
			found.observeForever(new Observer<String>() {
				@Override
				public void onChanged(String pkg)
				{
					found.removeObserver(this);
					dealBind(serverPacket, pkg);
				}
			});
			return;
		}
		dealBind(serverPacket, pkg);
	}
	
	private void dealBind(ServerPacket serverPacket, String pkg)
	{
		String clientid = serverPacket.getClientid();
		String msg = serverPacket.getMsg();
		if ( TextUtils.isEmpty(pkg) ) return;
		// Records the package as bound. Later bind requests from the same package are then
		// answered from the stored client id without contacting the server. commit writes
		// synchronously.
		PreferencesUtil.getPreferences(mContext, "push_service_setting_bind").edit()
		.putBoolean(pkg, true).commit();
		
		Intent intent = new Intent("com.evrovan.pushservice.action.bind.RECEIVE");
		intent.setPackage(pkg);
		intent.putExtra("clientid", clientid);
		intent.putExtra("msg", msg);
		// 已停止的应用也能收到广播
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
		{
			intent.setFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES );
		}
		Message.obtain(mHandler, MSG_SEND_BROADCAST, intent).sendToTarget();
	}
	
	/**
	 * 处理连接的各种事件
	 */
	public void dealExpend(Object[] objects)
	{
		if (null == objects)
		{
			return;
		}

		if (objects.length <= 0)
		{
			return;
		}

		// objects[0] must be an Integer event code. The disconnected and connected codes each
		// become a state intent for mHandler.
		int type = (Integer) objects[0];
		Intent intent = null;
		switch (type)
		{
		case Constants.EXPEND_STATE_UNCONN:
			intent = new Intent("com.evrovan.pushservice.action.pushstate.unconn");
			break;
		case Constants.EXPEND_STATE_CONN:
			intent = new Intent("com.evrovan.pushservice.action.pushstate.conn");
			break;
		}
		
		Message.obtain(mHandler, MSG_SEND_BROADCAST, intent).sendToTarget();
	}
	
	public void dealCommand(com.evrovan.udp.push.packet.Message msg)
	{
		if (null == msg) return;
		String payload = msg.getPayload();
		// A null payload is skipped, but an empty one is still passed to the parser.
		if (null == payload) return;
		ParseJson.parseCommand(payload);
	}
	
	public enum METHOD
	{
		METHOD_BIND, METHOD_UNBIND,
		METHOD_ACTIVE, METHOD_INACTIVE,
		METHOD_START,
		METHOD_SEND_MSG_TO_SERVER,
		METHOD_TEMP
	}

	/**
	 * 处理服务收到的请求
	 * 
	 * @param intent
	 */
	public boolean doBusiness(Intent intent)
	{
		// Returns false only for a null intent or the "stop_push" method. Every other action,
		// known or not, returns true, so the service keeps running.
		if (null == intent) return false;
		/**
		 * 注册，注销，开始服务，停止服务等操作
		 */
		String action = intent.getAction();
		if ("com.evrovan.pushservice.action.METHOD".equals(action))
		{
			String method = intent.getStringExtra("method");

			if ("start_push".equals(method))
			{
				doMethod(intent, METHOD.METHOD_START);
			}
			else if ("stop_push".equals(method))
			{
				return false;
			}
			else if ("bind_push".equals(method))
			{
				doMethod(intent, METHOD.METHOD_BIND);
			}
			else if ("activity".equals(method))
			{
				doMethod(intent, METHOD.METHOD_ACTIVE);
			}
			else if ("in_activity".equals(method))
			{
				doMethod(intent, METHOD.METHOD_INACTIVE);
			}
			else if ("unbind_push".equals(method))
			{
				doMethod(intent, METHOD.METHOD_UNBIND);
			}
			else if ( "send_msg_to_server".equals(method) )
			{
				doMethod(intent, METHOD.METHOD_SEND_MSG_TO_SERVER);
			}
			else if ( "temp".equals(method) )
			{
				doMethod(intent, METHOD.METHOD_TEMP);
			}
			else if ( "connectivity_change".equals(method) )
			{
				return true;
			}
		}
		/**
		 * 服务重启
		 */
		else if ("com.evrovan.pushservice.action.RESTART_PUSH".equals(action))
		{
			doReStart();
		}
		else if ( "com.evrovan.pushservice.action.notification.CLICK_ACK".equals(action) )
		{
			doClickAck(intent);
		}
		else if ( "com.evrovan.pushservice.action.payload.CLICK_ACK".equals(action) )
		{
			doClickAck(intent);
		}
		else if ( "com.evrovan.pushservice.action.COMMAND".equals(action) )
		{
			ParseJson.runCommand(intent.getStringExtra("command"));
		}
		return true;
	}
	
	private boolean doClickAck(Intent intent)
	{
		String appid = intent.getStringExtra("app_id");
		String messageid = intent.getStringExtra("message_id");
		// app_id must be a decimal string, because Long.parseLong throws on a missing or
		// non-numeric value.
		mConnectionManager.sendClickPacket(
				Long.parseLong(appid), messageid);
		return true;
	}
	
	private boolean doReStart()
	{
		// When a session exists, the restart alarm only pings to keep it alive. Otherwise it logs
		// in using this app's own meta-data.
		if ( mConnectionManager.isLogin() )
		{
			mConnectionManager.sendPingPacket();
		}
		else
		{
			final String pkg = mContext.getApplicationContext().getPackageName();
			
			// 获取当前应用程序的AppId和AppKey
			ApplicationInfo appInfo = null;
			try
			{
				appInfo = mContext.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			
			if ((appInfo == null) || (appInfo.metaData == null))
			{
				return false;
			}
			
			// A missing "appid" meta-data entry gives "0". An existing mAppMap entry for that id
			// is kept rather than overwritten.
			String appId = appInfo.metaData.getInt("appid", 0) + "";
			String appKey = appInfo.metaData.getString("appkey");
					
			// 将AppId和package放在Map中
			if (!mAppMap.containsKey(appId))
			{
				mAppMap.put(appId, pkg);
			}
			
			// 验证uuid
			String uuid = UUIDUtil.getUUID(mContext);
			if ( TextUtils.isEmpty(uuid) ) return false;
			String imei = null;
			// The device IMEI is read only for UUIDs that carry the prefix checked here; other
			// UUIDs log in with a null IMEI.
			if (uuid.startsWith("SOUGOU"))
			{
				imei = PhoneUtil.getPhoneIMEI(mContext);
			}
			mConnectionManager.sendLoginPacket(uuid, imei, Long.parseLong(appId), appKey);
		}
		return true;
	}

	/**
	 * 按方法类型处理请求
	 * 
	 * @param intent
	 * @param method
	 */
	private boolean doMethod(Intent intent, METHOD method)
	{
		if (null == intent)
		{
			return false;
		}

		String appId = intent.getStringExtra("app_id");
		String appKey = intent.getStringExtra("app_key");
		String appVersion = intent.getStringExtra("app_version");
		String
		sdkVersion = intent.getStringExtra("sdk_version");
		// sdk_version may arrive as a String or an int. If neither is present, it becomes "0".
		if (TextUtils.isEmpty(sdkVersion))
		{
			sdkVersion = intent.getIntExtra("sdk_version", 0)
			+ "";
		}
		String pkg = intent.getStringExtra("package");
		switch (method)
		{

		case METHOD_BIND:
			SharedPreferences sp = PreferencesUtil.getPreferences(mContext, "push_service_setting_bind");
			boolean isBinded = sp.getBoolean(pkg, false);
			
			// The server is asked to bind only when no bound flag is stored. Otherwise the app at
			// once gets the cached client_id, or "" if none was ever saved.
			if (!isBinded)
			{
				mConnectionManager.sendBindPacket(Long.parseLong(appId),
						appVersion, sdkVersion + "", pkg,
						intent.getStringExtra("sg_push_channel"), appKey);
			}
			else
			{
				Intent cid = new Intent("com.evrovan.pushservice.action.bind.RECEIVE");
				SharedPreferences pushServiceSp = PreferencesUtil.getPreferences(mContext,
						"push_service_setting");
				cid.setPackage(pkg);
				String clientid = pushServiceSp.getString("client_id", "");
				cid.putExtra("clientid", clientid);
				// 已停止的应用也能收到广播
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
				{
					cid.setFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES );
				}
				Message.obtain(mHandler, MSG_SEND_BROADCAST, cid).sendToTarget();
			}

			break;

		case METHOD_UNBIND:
			mConnectionManager.sendUnBindPacket(Long.parseLong(appId), appKey, pkg);
			// Clearing the flag makes the next bind request from this package contact the server
			// again.
			PreferencesUtil.getPreferences(mContext, "push_service_setting_bind").edit()
			.remove(pkg).commit();
			break;
			
		case METHOD_ACTIVE:
			// The active and inactive packets carry the push service's own package name, not the
			// "package" extra from the request.
			mConnectionManager.sendActivePacket(Long.parseLong(appId), appKey, mContext.getPackageName());
			break;
			
		case METHOD_INACTIVE:
			mConnectionManager.sendInActivePacket(Long.parseLong(appId), appKey, mContext.getPackageName());
			break;
			
		case METHOD_START:
			// The first package to claim an app id keeps it. A later start with the same id but
			// another package does not replace the entry.
			if (!mAppMap.containsKey(appId))
			{
				mAppMap.put(appId, pkg);
			}

			String uuid = UUIDUtil.getUUID(mContext);
			if ( TextUtils.isEmpty(uuid) ) return false;
			
			// Only the app that owns the mapped package logs in. Starts whose app id maps to
			// another package return true without sending anything.
			if (!mContext.getPackageName().equals(mAppMap.get(appId)))
			{
				return true;
			}

			String imei = null;
			if (uuid.startsWith("SOUGOU"))
			{
				imei = PhoneUtil.getPhoneIMEI(mContext);
			}

			mConnectionManager.sendLoginPacket(uuid, imei, Long.parseLong(appId), appKey);
			
			break;
			
		case METHOD_SEND_MSG_TO_SERVER:
			String data = intent.getStringExtra("data");
			// appId must parse as an int here, unlike the Long used by the other methods.
			mConnectionManager.sendToServerPacket(Integer.valueOf(appId), data);
			break;
		case METHOD_TEMP:
			// Reads the stored log file and prints it to the console; it has no effect on the
			// connection.
			String log = LogUtil.readFileLog(mContext);
			LogUtil.log4Console(log);
			break;
		}
		
		return true;
	}
	
}
