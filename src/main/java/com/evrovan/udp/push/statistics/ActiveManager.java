package com.evrovan.udp.push.statistics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.connection.ConnectionManager;
import com.evrovan.udp.push.util.Utils;

/**
 * 用户活跃统计(服务器以active_start打开, 状态存于active_enable):
 * 每分钟查看前台应用, 接入PushSDK的应用切到前台时发送active包, 离开前台时发送inactive包
 */
public class ActiveManager {
	private static final int CHECK_INTERVAL = 60 * 1000;

	private static ActiveManager mInstance;
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted = false;
	/** 当前在前台的接入PushSDK的应用 */
	private String mActivePackage = null;

	private Runnable mCheckTask = new Runnable() {
		@Override
		public void run() {
			checkRunningApp();
			mHandler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	private ActiveManager(Context context) {
		mContext = context;
	}

	public static synchronized ActiveManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ActiveManager(context);
		}
		return mInstance;
	}

	public synchronized void onStart() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mCheckTask);
	}

	/**
	 * @param sendInActive 是否为仍在前台的应用发送inactive包
	 */
	public synchronized void onStop(boolean sendInActive) {
		mHandler.removeCallbacks(mCheckTask);
		mStarted = false;
		if (sendInActive && mActivePackage != null) {
			sendPacket(mActivePackage, false);
		}
		mActivePackage = null;
	}

	private synchronized void checkRunningApp() {
		String running = Utils.getRunningAppPackage(mContext);
		if (running != null && (Utils.isLauncherApp(mContext, running) || !Utils.isInstallPush(mContext, running))) {
			running = null;
		}
		if (TextUtils.equals(running, mActivePackage)) {
			return;
		}
		if (mActivePackage != null) {
			sendPacket(mActivePackage, false);
		}
		if (running != null) {
			sendPacket(running, true);
		}
		mActivePackage = running;
	}

	private void sendPacket(String pkg, boolean active) {
		try {
			ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(pkg,
					PackageManager.GET_META_DATA);
			long appid = info.metaData.getInt("appid", 0);
			String appkey = info.metaData.getString("appkey");
			if (active) {
				ConnectionManager.getInstantce(mContext).sendActivePacket(appid, appkey, pkg);
			} else {
				ConnectionManager.getInstantce(mContext).sendInActivePacket(appid, appkey, pkg);
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
	}
}
