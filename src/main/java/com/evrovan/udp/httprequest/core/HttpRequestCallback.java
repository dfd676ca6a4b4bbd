package com.evrovan.udp.httprequest.core;

/**
 * 请求响应回调
 * 
 * 
 */
public interface HttpRequestCallback {

	/**
	 * 请求响应后回调
	 * 
	 * @param statusCode
	 *            请求结果
	 * @param content
	 *            请求内容
	 */
	public void onResponse(int statusCode, String content);
}
