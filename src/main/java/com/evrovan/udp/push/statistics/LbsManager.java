package com.evrovan.udp.push.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.udp.push.common.CommonInfo;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.common.Constants4Inner;
import com.evrovan.udp.push.connection.ConnectionManager;
import com.evrovan.udp.push.util.Base64;
import com.evrovan.udp.push.util.NetworkUtil;
import com.evrovan.udp.push.util.PreferencesUtil;

import org.json.JSONObject;

/**
 * LBS收集(服务器指令或PushManager.startLbsCollect打开, 状态存于map_sdk_state):
 * 每5分钟收集一次网络位置信息, 通过上传包(21)发给服务器, 并累计collect/upload计数;
 * 移动网络下每天最多上传MAX_UPLOAD_BYTE_BY_3G字节, 超出时只累计exceed_counter
 */
public class LbsManager {
	private static LbsManager mInstance;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted = false;

	private Runnable mCollectTask = new Runnable() {
		@Override
		public void run() {
			collect();
			mHandler.postDelayed(this, Constants.ICtrCommand.Lbs.REPORT_INTERVAL);
		}
	};

	public static synchronized LbsManager getInstance() {
		if (mInstance == null) {
			mInstance = new LbsManager();
		}
		return mInstance;
	}

	public synchronized void start() {
		PreferencesUtil.putLbsCollectStatus(CommonInfo.getInstance().getContext(), true);
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mCollectTask);
	}

	/**
	 * @param changeState 是否同时关闭map_sdk_state(服务停止时只停收集, 不改状态)
	 */
	public synchronized void stop(boolean changeState) {
		mHandler.removeCallbacks(mCollectTask);
		mStarted = false;
		if (changeState) {
			PreferencesUtil.putLbsCollectStatus(CommonInfo.getInstance().getContext(), false);
		}
	}

	private void collect() {
		Context context = CommonInfo.getInstance().getContext();
		String netType = NetworkUtil.getNetType(context);
		if (context == null || TextUtils.isEmpty(netType)) {
			return;
		}
		try {
			JSONObject jo = new JSONObject();
			jo.put("time", System.currentTimeMillis());
			jo.put("net", netType);
			jo.put("apn", NetworkUtil.getNetApn(context));
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				jo.put("operator", tm.getNetworkOperator());
			}
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
			if (wifiInfo != null) {
				jo.put("bssid", wifiInfo.getBSSID());
			}
			byte[] data = jo.toString().getBytes(Constants4Inner.ENCODING);

			SharedPreferences sp = PreferencesUtil.getPreferences(context, Constants4Inner.PREFERENCE_PUSH_SETTING);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(Constants4Inner.PARAM_COLLECT_DATA_SUM, sp.getInt(Constants4Inner.PARAM_COLLECT_DATA_SUM, 0) + data.length);
			editor.putInt(Constants4Inner.PARAM_COLLECT_COUNTER, sp.getInt(Constants4Inner.PARAM_COLLECT_COUNTER, 0) + 1);
			boolean wifi = "wifi".equals(netType);
			int uploadBy3G = sp.getInt(Constants4Inner.PARAM_UPLOAD_DATA_BY_3G, 0);
			if (!wifi && uploadBy3G + data.length > Constants.ICtrCommand.Lbs.MAX_UPLOAD_BYTE_BY_3G) {
				editor.putInt(Constants4Inner.PARAM_EXCEED_COUNTER, sp.getInt(Constants4Inner.PARAM_EXCEED_COUNTER, 0) + 1);
			} else {
				ConnectionManager.getInstantce(context).sendToServerPacket(CommonInfo.getInstance().getAppId(),
						Base64.encode(data));
				editor.putInt(Constants4Inner.PARAM_UPLOAD_DATA_SUM, sp.getInt(Constants4Inner.PARAM_UPLOAD_DATA_SUM, 0) + data.length);
				editor.putInt(Constants4Inner.PARAM_UPLOAD_COUNTER, sp.getInt(Constants4Inner.PARAM_UPLOAD_COUNTER, 0) + 1);
				if (!wifi) {
					editor.putInt(Constants4Inner.PARAM_UPLOAD_DATA_BY_3G, uploadBy3G + data.length);
				}
			}
			editor.apply();
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
	}
}
