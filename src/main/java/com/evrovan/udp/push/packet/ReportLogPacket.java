/*
 * Log report packet that extends BasicPacket directly, so its final JSON carries no appid or sig.
 * toJson writes its seven string fields and BasicPacket then appends stamp; toJsonBeforeSig is not
 * overridden, so that form holds only stamp.
 */
package com.evrovan.udp.push.packet;

public class ReportLogPacket extends BasicPacket {

	private String apn;
	private String udid;
	private String sdk_version;
	private String msg;
	private String device;
	private String server;
	private String app_version;

	public String getApp_version() {
		return app_version;
	}

	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getSdk_version() {
		return sdk_version;
	}

	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public String toJson() {
		// device is a plain string here, so any JSON text stored in it is sent as an escaped
		// string value, not a nested object.
		addJsonProperty("apn", getApn());
		addJsonProperty("udid", getUdid());
		addJsonProperty("device", getDevice());
		addJsonProperty("msg", getMsg());
		addJsonProperty("sdk_version", getSdk_version());
		addJsonProperty("app_version", getApp_version());
		addJsonProperty("server", getServer());

		return super.toJson();
	}

}
