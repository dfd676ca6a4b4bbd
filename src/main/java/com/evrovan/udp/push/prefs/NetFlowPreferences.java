/*
 * Stores traffic counters and the start time of the counting window in the "push_netflow"
 * preference file. NetFlowPrefsEntity builds each counter's key from network, direction and
 * protocol. Every value, counters included, is saved as a decimal string and parsed back on read.
 * Missing entries read as 0 because readData passes "0" as the default. One shared instance is
 * created lazily and keeps the first Context given.
 */
package com.evrovan.udp.push.prefs;

import android.content.Context;
import android.text.TextUtils;

/**
 * NetFlow流量统计操作类<br>
 * 请用单例模式获取该类对象
 * 
 *
 */
public class NetFlowPreferences {
	private static final String FILE_NAME = "push_netflow";

	private static NetFlowPreferences mInstatnce;
	private Context mContext;

	private NetFlowPreferences(Context context) {
		mContext = context;
	}

	public synchronized static NetFlowPreferences getInstance(Context context) {
		if (mInstatnce == null) {
			mInstatnce = new NetFlowPreferences(context);
		}
		return mInstatnce;
	}

    /**
     * 写入http请求的流量
     * @param wifi 是否wifi
     * @param up 是否为上传
     * @param value 写入值
     */
	public void writeHTTP(boolean wifi, boolean up, int value) {
		NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
		entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_HTTP);
		entity.setUp(up);
		entity.setWifi(wifi);
		writeNetFlow(entity, value);
	}

    /**
     * 写入tcp请求的流量
     * @param wifi 是否wifi
     * @param up 是否为上传
     * @param value 写入值
     */
	public void writeTCP(boolean wifi, boolean up, int value) {
		NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
		entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_TCP);
		entity.setUp(up);
		entity.setWifi(wifi);
		writeNetFlow(entity, value);
	}

	/**
	 * 写入流量值
	 * 
	 * @param entity
	 *            流量统计实体配置
	 * @param value
	 *            写入值
	 */
	public void writeNetFlow(NetFlowPrefsEntity entity, int value) {
		// The int is written as its decimal text; for example, 1500 becomes "1500".
		writeData(entity.getString(), "" + value);
	}

	/**
	 * 写入流量统计开始时间
	 * 
	 * @param value
	 *            写入值
	 */
	public void writeStartTime(long value) {
		writeData("start_time", "" + value);
	}

	private void writeData(String key, String value) {
		// An empty key returns at once, so nothing is written.
		if (TextUtils.isEmpty(key)) {
			return;
		}
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, key,
				value);
	}

    /**
     * 读取http请求的流量
     * @param wifi 是否wifi
     * @param up 是否为上传
     */
	public int readHttp(boolean wifi, boolean up) {
		NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
		entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_HTTP);
		entity.setUp(up);
		entity.setWifi(wifi);
		return readNetFlow(entity);
	}

    /**
     * 读取tcp请求的流量
     * @param wifi 是否wifi
     * @param up 是否为上传
     */
	public int readTcp(boolean wifi, boolean up) {
		NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
		entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_TCP);
		entity.setUp(up);
		entity.setWifi(wifi);
		return readNetFlow(entity);
	}

	/**
	 * 读取流量值
	 * 
	 * @param entity
	 *            流量统计实体配置
	 */
	public int readNetFlow(NetFlowPrefsEntity entity) {
		if (entity == null) {
			return 0;
		}
		// A null entity reads as 0, and a missing key gets the default "0", which parses to 0. A
		// stored value that is not a valid int makes Integer.parseInt throw NumberFormatException
		// to the caller.
		String result = readData(entity.getString());
		if (TextUtils.isEmpty(result)) {
			return 0;
		}
		return Integer.parseInt(result);
	}

	/**
	 * 读取流量统计开始时间
	 */
	public long readStartTime() {
		// Stored under the fixed key "start_time". An unset value reads as 0, which NetFlowManager
		// treats as an expired window.
		String value = readData("start_time");
		if (TextUtils.isEmpty(value)) {
			return 0;
		}
		return Long.parseLong(value);
	}

	private String readData(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		return BasePreferences.readStringPrefs(mContext, FILE_NAME, key,
				"0");
	}

	/**
	 * 流量统计实体配置
	 */
	public class NetFlowPrefsEntity {
		public static final String PROTOCOL_TCP = "tcp";
		public static final String PROTOCOL_HTTP = "http";
		private static final String DIVIDER = "_";

		private boolean up;
		private boolean wifi;
		private String protocol;

		public boolean isUp() {
			return up;
		}

		public void setUp(boolean up) {
			this.up = up;
		}

		public boolean isWifi() {
			return wifi;
		}

		public void setWifi(boolean wifi) {
			this.wifi = wifi;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		/**
		 * Builds "<network>_<direction>_<protocol>"; for example, wifi=false, up=true and protocol
		 * "http" give "3G_up_http". An unset protocol is appended as the text "null".
		 */
		public String getString() {
			String result = "";
			if (wifi) {
				result += "wifi";
			} else {
				result += "3G";
			}
			result += DIVIDER;
			if (up) {
				result += "up";
			} else {
				result += "down";
			}
			result += DIVIDER;
			result += protocol;
			return result;
		}
	}
}
