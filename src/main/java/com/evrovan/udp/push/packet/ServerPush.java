package com.evrovan.udp.push.packet;

import com.evrovan.udp.push.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送服务器地址. toString的结果可由parseToServerPush读回
 */
public class ServerPush {

	public static final String HOST = "host";
	public static final String PORT = "port";

	private String host;
	private String port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * 例如 {"host":"push.example","port":"8000"}
	 */
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(HOST, host);
			json.put(PORT, port);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 端口可为数字或字符串, 解析失败时为null
	 */
	public static ServerPush parseToServerPush(String value) {
		try {
			JSONObject json = new JSONObject(value);
			ServerPush serverPush = new ServerPush();
			serverPush.setHost(json.getString(HOST));
			serverPush.setPort(json.getString(PORT));
			return serverPush;
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
			return null;
		}
	}
}
