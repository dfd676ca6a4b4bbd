package com.evrovan.udp.push.packet;

/**
 * @message:server --> sdk
 * @brief:服务器推送的消息(type 14). message_type "0"为透传, "1"为通知
 */
public class Message {

	private String id;
	private String appid;
	private String message_type;
	private String payload;
	private String data;
	private String msg_key;
	private String send_times;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getMsg_key() {
		return msg_key;
	}

	public void setMsg_key(String msg_key) {
		this.msg_key = msg_key;
	}

	public String getSend_times() {
		return send_times;
	}

	public void setSend_times(String send_times) {
		this.send_times = send_times;
	}
}
