package com.evrovan.udp.push.packet;

/**
 * @message:server --> sdk
 * @brief:服务器返回的操作结果(type 20), op为login/bind/unbind
 */
public class ServerPacket {

	private String op;
	private int code;
	private String msg;
	private String clientid;
	private long appid;
	private String heartbeat_time;
	private String sleep_time;

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public long getAppid() {
		return appid;
	}

	public void setAppid(long appid) {
		this.appid = appid;
	}

	public String getHeartbeat_time() {
		return heartbeat_time;
	}

	public void setHeartbeat_time(String heartbeat_time) {
		this.heartbeat_time = heartbeat_time;
	}

	public String getSleep_time() {
		return sleep_time;
	}

	public void setSleep_time(String sleep_time) {
		this.sleep_time = sleep_time;
	}

	public String toString() {
		return "op=" + op + ",code=" + code + ",msg=" + msg + ",clientid=" + clientid + ",appid=" + appid
				+ ",heartbeat_time=" + heartbeat_time + ",sleep_time=" + sleep_time;
	}
}
