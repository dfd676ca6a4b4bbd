/*
 * Builds a JSON object string holding the appid number and the data string by appending into the
 * shared builder; toJson resets it, then calls the builder helpers in order.
 */
package com.evrovan.udp.push.packet;

import com.evrovan.udp.push.util.Utils;

public class ToServerPacket {

	private long appid;
	private String data;

	protected final String QUOT = "\"";
	/**
	 * Shared by toJson and both builder overloads, which append to it.
	 */
	protected StringBuilder sb = new StringBuilder("");

	public long getAppid() {
		return appid;
	}

	public void setAppid(long appid) {
		this.appid = appid;
	}

	public String getMessageid() {
		return data;
	}

	public void setMessageid(String messageid) {
		this.data = messageid;
	}

	/**
	 * to jsonString
	 * 
	 * @return
	 */
	public String toJson() {
		// Resetting here keeps repeated toJson calls from piling up earlier output.
		sb = new StringBuilder("");

		sb.append("{");

		builder("appid", getAppid());
		sb.append(",");
		builder("data", getMessageid());

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Easy to construct jsonString String
	 * 
	 * @param key
	 * @param value
	 */
	protected void builder(String key, String value) {
		// If Utils.isEmpty reports the key empty, nothing is appended; a null value comes out as
		// "null" in quotes.
		if (!Utils.isEmpty(key))
			sb.append(QUOT).append(key).append(QUOT).append(":").append(QUOT).append(value).append(QUOT);
	}

	/**
	 * Easy to construct jsonString Long
	 * 
	 * @param key
	 * @param value
	 */
	protected void builder(String key, long value) {
		// Numbers stay unquoted, so appid 42 yields "appid":42.
		if (!Utils.isEmpty(key))
			sb.append(QUOT).append(key).append(QUOT).append(":").append(value);
	}

}
