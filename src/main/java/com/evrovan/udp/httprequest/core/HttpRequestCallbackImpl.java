package com.evrovan.udp.httprequest.core;

/**
 *  HttpRequestCallback 请求响应回调的默认实现
 * 
 * 
 */
public class HttpRequestCallbackImpl implements HttpRequestCallback {

	/**
	 * 请求响应后回调
	 * 
	 * @param statusCode
	 *            请求结果
	 * @param content
	 *            请求内容
	 */
	@Override
	public void onResponse(int statusCode, String content) {

	}

}
