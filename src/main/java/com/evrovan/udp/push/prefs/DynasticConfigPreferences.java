/*
 * Holds server-tunable limits and cycle values for the push service in the "push_dynastic"
 * preference file, with one write method and one read method per key. Each reader falls back to a
 * built-in default when its key was never written, so a caller always gets a number.
 * NetFlowManager reads the four net-flow limits and compares each one against the up plus down
 * traffic it has counted in the current day-long window. One shared instance is created lazily and
 * keeps the first Context passed in.
 */
package com.evrovan.udp.push.prefs;

import android.content.Context;

/**
 * 推送服务器动态配置信息<br>
 * 请用单例模式获取该类对象
 * 
 *
 */
public class DynasticConfigPreferences {
	private static final String FILE_NAME = "push_dynastic";
	/**
	 * These string values are the names of the stored entries, so changing one leaves any value
	 * already saved under the old name unread.
	 */
	public static final String KEY_NETFLOW_TCP_MOBILE_LIMIT = "netflow_tcp_mobile_limit";
	public static final String KEY_NETFLOW_TCP_WIFI_LIMIT = "netflow_tcp_wifi_limit";
	public static final String KEY_NETFLOW_HTTP_MOBILE_LIMIT = "netflow_http_mobile_limit";
	public static final String KEY_NETFLOW_HTTP_WIFI_LIMIT = "netflow_http_wifi_limit";
	public static final String KEY_SLEEP_CYCLE = "sleep_cycle";
	public static final String KEY_REQUEST_CYCLE = "request_cycle";
	public static final String KEY_SLEEP_MOBILE_LIMIT = "sleep_mobile_limit";
	public static final String KEY_SLEEP_WIFI_LIMIT = "sleep_wifi_limit";

	private static DynasticConfigPreferences mInstance;
	private Context mContext;

	private DynasticConfigPreferences(Context context) {
		mContext = context;
	}

	public synchronized static DynasticConfigPreferences getInstance(
			Context context) {
		if (mInstance == null) {
			mInstance = new DynasticConfigPreferences(context);
		}
		return mInstance;
	}

	public void writeNetFlowTcpMobileLimit(int limit) {
		BasePreferences.writeIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_TCP_MOBILE_LIMIT, limit);
	}

	public void writeNetFlowTcpWifiLimit(int limit) {
		BasePreferences.writeIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_TCP_WIFI_LIMIT, limit);
	}

	public void writeNetFlowHttpMobileLimit(int limit) {
		BasePreferences.writeIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_HTTP_MOBILE_LIMIT, limit);
	}

	public void writeNetFlowHttpWifiLimit(int limit) {
		BasePreferences.writeIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_HTTP_WIFI_LIMIT, limit);
	}

	public void writeSleepMobileLimit(int limit) {
		BasePreferences.writeIntPrefs(mContext, FILE_NAME,
				KEY_SLEEP_MOBILE_LIMIT, limit);
	}

	public void writeSleepWifiLimit(int limit) {
		BasePreferences.writeIntPrefs(mContext, FILE_NAME, KEY_SLEEP_WIFI_LIMIT,
				limit);
	}

	public void writeSleepCycle(long cycle) {
		BasePreferences.writeLongPrefs(mContext, FILE_NAME, KEY_SLEEP_CYCLE,
				cycle);
	}

	public void writeRequestCycle(long cycle) {
		BasePreferences.writeLongPrefs(mContext, FILE_NAME, KEY_REQUEST_CYCLE,
				cycle);
	}

	/**
	 * The defaults are 2,000,000 for mobile and 10,000,000 for wifi, for both TCP and HTTP. For
	 * example, if the mobile TCP up and down counters together pass 2,000,000, NetFlowManager
	 * reports TCP as disabled.
	 */
	public int readNetFlowTcpMobileLimit() {
		return BasePreferences.readIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_TCP_MOBILE_LIMIT, 2000000);
	}

	public int readNetFlowTcpWifiLimit() {
		return BasePreferences.readIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_TCP_WIFI_LIMIT, 10000000);
	}

	public int readNetFlowHttpWifiLimit() {
		return BasePreferences.readIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_HTTP_WIFI_LIMIT, 10000000);
	}

	public int readNetFlowHttpMobileLimit() {
		return BasePreferences.readIntPrefs(mContext, FILE_NAME,
				KEY_NETFLOW_HTTP_MOBILE_LIMIT,
				2000000);
	}

	/**
	 * Defaults to 0 when never written, unlike the sleep cycle, which defaults to 600000.
	 */
	public long readRequestCycle() {
		return BasePreferences.readLongPrefs(mContext, FILE_NAME,
				KEY_REQUEST_CYCLE, 0L);
	}

	public long readSleepCycle() {
		return BasePreferences.readLongPrefs(mContext, FILE_NAME,
				KEY_SLEEP_CYCLE, 600000L);
	}

	/**
	 * The default is 5 on mobile and 10 on wifi.
	 */
	public int readSleepMobileLimit() {
		return BasePreferences.readIntPrefs(mContext, FILE_NAME,
				KEY_SLEEP_MOBILE_LIMIT, 5);
	}

	public int readSleepWifiLimit() {
		return BasePreferences.readIntPrefs(mContext, FILE_NAME,
				KEY_SLEEP_WIFI_LIMIT, 10);
	}
}
