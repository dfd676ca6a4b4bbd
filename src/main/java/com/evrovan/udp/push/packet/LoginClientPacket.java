/*
 * Client packet that writes its identity, network and version strings into both the pre-signature
 * and the final JSON, under the same keys and in the same order. ClientPacket then appends appid,
 * plus sig in the final form, and BasicPacket appends stamp.
 */
package com.evrovan.udp.push.packet;

/**
 * @message:sdk --> server
 * @brief:客户端请求登录时发送给服务器的包
 */
public class LoginClientPacket extends ClientPacket {
	
	private String udid;
	private String uid;
	private String apn;
	private String key;
	private String sdk_version;
	private String mac;
	private String msg_id;

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}


	public String getSdk_version() {
		return sdk_version;
	}

	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	@Override
	public String toJsonBeforeSig() {
		addBeforeSigJsonProperty("udid", getUdid());

		// uid is skipped when null in both forms alike, so the signed text and the sent text agree
		// on whether uid is present.
		if (uid != null) {
			addBeforeSigJsonProperty("uid", getUid());
		}
		addBeforeSigJsonProperty("apn", getApn());
		addBeforeSigJsonProperty("sdk_version", getSdk_version());
		// mac and msg_id are read straight from the fields; a null value leaves the key out under
		// JSONObject.put.
		addBeforeSigJsonProperty("mac", mac);
		addBeforeSigJsonProperty("msg_id",msg_id);
		
		return super.toJsonBeforeSig();
	}

	@Override
	public String toJson() {
		// Kept parallel to toJsonBeforeSig, so the two texts differ only by sig.
		addJsonProperty("udid", getUdid());

		if (uid != null) {
			addJsonProperty("uid", getUid());
		}
		addJsonProperty("apn", getApn());
		addJsonProperty("sdk_version", getSdk_version());
		addJsonProperty("mac", mac);
		addJsonProperty("msg_id",msg_id);
		
		return super.toJson();
	}

}
