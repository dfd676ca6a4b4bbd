/*
 * Counts push traffic by protocol (TCP or HTTP), network (wifi or mobile) and direction, and
 * decides whether more traffic of a protocol is allowed. Each add method detects the current
 * network, reads the matching counter from NetFlowPreferences, adds the new amount and writes the
 * sum back. The inner NetFlowMonitor compares up plus down for the current network against the
 * limits in DynasticConfigPreferences. Before each check it clears all eight counters if the
 * day-long window has passed. getNetFlowJson reports every counter together with the window start
 * and the current time.
 */
package com.evrovan.udp.push.prefs;

import android.content.Context;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.util.NetworkUtil;

import org.json.JSONObject;

/**
 * NetFlow操作实体类
 * 
 * 
 */
public class NetFlowManager {
	private static final int ONE_K = 1000;
	private static final int ONE_M = 1000000;
	private static final int ONE_DAY = 3600000 * 24;
	private static final int ONE_HOUR = 3600000;
	private static final String CHARSET = "UTF-8";

	private static NetFlowManager mInstance;
	private Context mContext;
	private NetFlowPreferences mPreferences;
	private NetFlowMonitor mMonitor;

	private NetFlowManager(Context context) {
		this.mContext = context;
		mPreferences = NetFlowPreferences.getInstance(mContext);
		mMonitor = new NetFlowMonitor(mContext);
	}

	public synchronized static NetFlowManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NetFlowManager(context);
		}
		return mInstance;
	}

	/**
	 * Adds size to the up-HTTP counter of whichever network is active at the moment of the call.
	 */
	public void addHttpUp(int size) {
		boolean isWifi = isWifi(mContext);
		mPreferences.writeHTTP(isWifi, true,
				mPreferences.readHttp(isWifi, true) + size);
	}

	/**
	 * A null body is ignored; otherwise its length in bytes is added to the up-TCP counter. Any
	 * failure while reading or writing the counter, such as a stored value that does not parse, is
	 * caught and printed only in debug builds.
	 */
	public void addTcpUp(byte body[]) {
        if( body == null) {
            return;
        }
		boolean isWifi = isWifi(mContext);
		try {
			mPreferences.writeTCP(isWifi, true, mPreferences.readTcp(
					isWifi, true)
					+ body.length);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}

	}

	public void addTcpDown(byte body[]) {
        if( body == null) {
            return;
        }
		boolean isWifi = isWifi(mContext);
		try {
			mPreferences.writeTCP(isWifi, false, mPreferences.readTcp(
					isWifi, false)
					+ body.length);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}

	}

	public boolean checkEnableHttpNetFlow() {
		return mMonitor.checkEnableHttpNetFlow(isWifi(mContext));
	}

	public boolean checkEnableTcpNetFlow() {
		return mMonitor.checkEnableTcpNetFlow(isWifi(mContext));
	}

	/**
	 * Clears every counter and restarts the window now, regardless of how much time has passed.
	 */
	public void resetNetFlow() {
		mMonitor.checkResetNetFlow(true);
	}

	public JSONObject getNetFlowJson() {
		JSONObject dataWrapper = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("mobile_down_http", mPreferences.readHttp(false, false));
			data.put("mobile_up_http", mPreferences.readHttp(false, true));
			data.put("wifi_down_http", mPreferences.readHttp(true, false));
			data.put("wifi_up_http", mPreferences.readHttp(true, true));
			data.put("mobile_down_tcp", mPreferences.readTcp(false, false));
			data.put("mobile_up_tcp", mPreferences.readTcp(false, true));
			data.put("wifi_down_tcp", mPreferences.readTcp(true, false));
			data.put("wifi_up_tcp", mPreferences.readTcp(true, true));
			data.put("start_time",
					mPreferences.readStartTime());
			data.put("now_time",
					System.currentTimeMillis());
			// The counters object is stored under "data" as a JSON string, not as a nested object.
			// If any put fails, the wrapper is returned without "data".
			dataWrapper.put("data", data.toString());
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		return dataWrapper;
	}

	/**
	 * Any type other than exactly "wifi", including null, counts as mobile.
	 */
	private boolean isWifi(Context context) {
		String type = NetworkUtil.getNetType(context);
		if ("wifi".equals(type)) {
			return true;
		}
		return false;
	}

	private class NetFlowMonitor {
		private Context moniContext;

		public NetFlowMonitor(Context context) {
			moniContext = context;
		}

		public boolean checkEnableTcpNetFlow(boolean isWifi) {
			checkResetNetFlow(false);
			boolean flag = true;
			if (isWifi) {
				int value = mPreferences.readTcp(true, true)
						+ mPreferences.readTcp(true, false);
				int limit = getTcpWifiLimit();
				// Traffic is disabled only when the total is strictly greater than the limit. For
				// example, with the default wifi limit of 10,000,000, up 6,000,000 plus down
				// 4,000,000 equals the limit, so traffic is still allowed.
				if (limit < (value)) {
					flag = false;
				}
			} else {
				long value = mPreferences.readTcp(false, true)
						+ mPreferences.readTcp(false, false);
				int limit = getTcpMobileLimit();
				if ((limit) < (value)) {
					flag = false;
				}
			}
			return flag;
		}

		public boolean checkEnableHttpNetFlow(boolean isWifi) {
			checkResetNetFlow(false);
			boolean flag = true;
			if (isWifi) {
				int value = mPreferences.readHttp(true, true)
						+ mPreferences.readHttp(true, false);
				int limit = getHttpWifiLimit();
				if (limit < (value)) {
					flag = false;
				}
			} else {
				long value = mPreferences.readHttp(false, true)
						+ mPreferences.readHttp(false, false);
				int limit = getHttpMobileLimit();
				if ((limit) < (value)) {
					flag = false;
				}
			}
			return flag;
		}

		/**
		 * Without isDirect, the counters reset when the start time plus one day has already
		 * passed, or when the stored start time lies in the future. For example, an unset start
		 * time reads as 0, so the first check resets the counters and stamps the current time.
		 */
		public void checkResetNetFlow(boolean isDirect) {
			if (isDirect) {
				clearNetFlow();
			} else if (mPreferences.readStartTime() + getTimeGap() < System
					.currentTimeMillis()
					|| mPreferences.readStartTime() > System
							.currentTimeMillis()) {
				clearNetFlow();
			}

		}

		private void clearNetFlow() {
			mPreferences.writeHTTP(true, false, 0);
			mPreferences.writeHTTP(true, true, 0);
			mPreferences.writeHTTP(false, false, 0);
			mPreferences.writeHTTP(false, true, 0);
			mPreferences.writeTCP(true, false, 0);
			mPreferences.writeTCP(true, true, 0);
			mPreferences.writeTCP(false, false, 0);
			mPreferences.writeTCP(false, true, 0);
			mPreferences.writeStartTime(System.currentTimeMillis());
		}

		private long getTimeGap() {
			return 1 * ONE_DAY;
		}

		private int getHttpMobileLimit() {
			return DynasticConfigPreferences.getInstance(mContext)
					.readNetFlowHttpMobileLimit();
		}

		private int getHttpWifiLimit() {
			return DynasticConfigPreferences.getInstance(mContext)
					.readNetFlowHttpWifiLimit();
		}

		private int getTcpMobileLimit() {
			return DynasticConfigPreferences.getInstance(mContext)
					.readNetFlowTcpMobileLimit();
		}

		private int getTcpWifiLimit() {
			return DynasticConfigPreferences.getInstance(mContext)
					.readNetFlowTcpWifiLimit();
		}
	}
}
