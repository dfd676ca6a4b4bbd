/*
 * Base for packets that serialise to JSON in two forms: toJsonBeforeSig fills one object and
 * toJson fills a separate object. Subclasses write their fields through the add and builder
 * helpers and then call super, so stamp is added last. Both objects persist across calls, so
 * earlier keys stay, and a key written again is overwritten.
 */
package com.evrovan.udp.push.packet;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief:包的基类
 */
public abstract class BasicPacket {

	/**
	 * getStamp sets this to the current time on first read while it is 0, so both JSON forms of
	 * one packet carry the same stamp unless setStamp changes it in between.
	 */
	protected long stamp; // 包的时间戳

	private JSONObject sbJson = new JSONObject();
	
	private JSONObject beforeSigSbJson = new JSONObject();

	public long getStamp() {
		if (stamp == 0) {
			stamp = System.currentTimeMillis();
		}
		return stamp;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}

	public String toJsonBeforeSig() {
		addBeforeSigJsonProperty("stamp", getStamp());
		
		return beforeSigSbJson.toString();
	}
	
	public String toJson() {
		addJsonProperty("stamp", getStamp());
		
		return sbJson.toString();
	}
	
	/**
	 * JSONObject.put with a null String removes the key, so null fields are left out of the JSON.
	 */
	protected void addJsonProperty(String name, String value) {
		try {
			sbJson.put(name, value);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}
	
	protected void addBeforeSigJsonProperty(String name, String value) {
		try {
			beforeSigSbJson.put(name, value);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}
	
	protected void addBeforeSigJsonProperty(String name, long value) {
		try {
			beforeSigSbJson.put(name, value);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}
	
	protected void addJsonProperty(String name, long value) {
		try {
			sbJson.put(name, value);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}

	protected void builder(String name, String value){
		if(!Utils.isEmpty(name)){
			try {
				sbJson.put(name, value);
			} catch (JSONException e) {
				if(Constants.DEBUG)
					e.printStackTrace();
			}
		}
	}
}
