package com.evrovan.udp.push.packet;

import java.util.List;

import org.json.JSONArray;

/**
 * @brief:上传的错误日志, list为日志行
 */
public class LogInfo extends BasicPacket {

	private String uid;
	private String udid;
	private String clientid;
	private List<String> list;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	@Override
	public String toJson() {
		addJsonProperty("uid", uid);
		addJsonProperty("udid", udid);
		addJsonProperty("clientid", clientid);
		addJsonProperty("list", list == null ? null : new JSONArray(list).toString());
		return super.toJson();
	}
}
