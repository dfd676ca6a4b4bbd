/*
 * Gathers identifiers, version, binding and app data as strings and writes them by hand into one
 * JSON object, with the DeviceInfo JSON nested inside. The constructor reads the device details
 * once through PhoneUtil.getPhoneInfo, so a ReportInfo reports the device as it was at creation,
 * not at toJson time. toJson rebuilds its StringBuilder on each call.
 */
package com.evrovan.udp.push.packet;

import android.content.Context;

import com.evrovan.udp.push.util.PhoneUtil;
import com.evrovan.udp.push.util.Utils;

public class ReportInfo {

	protected final String QUOT = "\"";
	protected StringBuilder sb = new StringBuilder("");
	
	private String uid;
	private String udid;
	private String clientid;
	private String stamp;
	private String sdk_version;
	private String binds;
	private String app;
	private DeviceInfo device;

	public ReportInfo(Context context) {
		device = PhoneUtil.getPhoneInfo(context);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public String getStamp() {
		return stamp;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	public String getSdk_version() {
		return sdk_version;
	}

	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}

	public String getBinds() {
		return binds;
	}

	public void setBinds(String binds) {
		this.binds = binds;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String toJson(){
		sb = new StringBuilder("");
		sb.append("{");
		// uid and its trailing comma are written only when uid is set, so the separators stay
		// valid either way; other null fields are written as the quoted text null.
		if(getUid() != null){
			builder("uid",getUid());
			sb.append(",");
		}
		builder("udid",getUdid());
		sb.append(",");
		builder("clientid",getClientid());
		sb.append(",");
		builder("stamp",getStamp());
		sb.append(",");
		builder("sdk_version",getSdk_version());
		sb.append(",");
		builder("binds",getBinds());
		sb.append(",");
		builder("app", getApp());
		sb.append(",");
		// device goes in unquoted through builderJsonObject, so the DeviceInfo text becomes a
		// nested object rather than a string.
		builderJsonObject("device", device.toJson());
		sb.append("}");
		return sb.toString();
	}
	
	protected void builder(String name, String value){
		if(!Utils.isEmpty(name)){
			sb.append(QUOT).append(name).append(QUOT).append(":").append(QUOT)
			.append(value).append(QUOT);
		}
	}
	
	protected void builderJsonObject(String name, String value){
		if(!Utils.isEmpty(name)){
			sb.append(QUOT).append(name).append(QUOT).append(":")
			.append(value);
		}
	}
}
