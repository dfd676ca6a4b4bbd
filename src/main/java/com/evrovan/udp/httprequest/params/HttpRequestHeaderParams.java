package com.evrovan.udp.httprequest.params;

import java.util.HashMap;

public class HttpRequestHeaderParams {
	private HashMap<String, String> mParams;

	public HttpRequestHeaderParams() {
		this.mParams = new HashMap<String, String>();
	}

	/**
	 * A key added again replaces the earlier value.
	 */
	public void addHeaderParams(String key, String value) {
		mParams.put(key, value);
	}

	public HashMap<String, String> getmParams() {
		return mParams;
	}
}
