/*
 * Writes a two-field JSON text, with appid as a bare number and messageid as a quoted string, by
 * appending to a StringBuilder rather than using JSONObject. Each toJson call starts a fresh
 * builder, so repeated calls give the same text.
 */
package com.evrovan.udp.push.packet;

import com.evrovan.udp.push.util.Utils;

/**
 * @message:sdk --> server
 * @brief:客户端数据点击时发送给服务器的包
 */
public class ClickPacket {
	
	protected final String QUOT = "\"";
	protected StringBuilder sb = new StringBuilder("");
	
	private long appid;
	private String messageid;
	
	public long getAppid() {
		return appid;
	}
	public void setAppid(long appid) {
		this.appid = appid;
	}
	public String getMessageid() {
		return messageid;
	}
	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public String toJson(){
		sb = new StringBuilder("");
		sb.append("{");
		builder("appid",getAppid());
		sb.append(",");
		builder("messageid",getMessageid());
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * A null value is appended as the text null inside quotes, e.g. "messageid":"null".
	 */
	protected void builder(String name, String value){
		if(!Utils.isEmpty(name)){
			sb.append(QUOT).append(name).append(QUOT).append(":").append(QUOT)
			.append(value).append(QUOT);
		}
	}
	protected void builder(String name, long value){
		if(!Utils.isEmpty(name)){
			sb.append(QUOT).append(name).append(QUOT).append(":")
			.append(value);
		}
	}

}
