package com.evrovan.udp.httprequest.core;

/**
 * Positive codes mirror HTTP status codes. Negative codes are failures raised on the client side,
 * so they never collide with a server status. Mode (0/1), method (10–12) and result (0/1) codes
 * are separate groups. HTTP_ASYNC and STATUS_CODE_FAILURE are both 0, so never compare across
 * groups.
 */
public class HttpRequestConstants {

	/** 服务器返回操作成功响应码OK */
	public static final int HTTP_SUCC_OK = 200;
	/** 服务器返回请求错误响应码BAD REQUEST */
	public static final int HTTP_FAIL_BADREQUEST = 400;
	/** 服务器返回未授权响应码UNAUTHORIZED */
	public static final int HTTP_FAIL_UNAUTHORIZED = 401;
	/** 服务器返回未发现资源响应码NOT FOUND */
	public static final int HTTP_FAIL_NOTFOUND = 404;
	/** 服务器返回未实现响应码METHOD NOT ALLOWED */
	public static final int HTTP_FAIL_METHODNOTALLOWED = 405;
	/** 服务器返回请求超时响应码REQUEST TIME OUT */
	public static final int HTTP_FAIL_REQUESTTIMEOUT = 408;
	/** 服务器返回数据长度要求LENGTH REQUIRED */
	public static final int HTTP_FAIL_LENGTHREQUIRED = 411;
	/** 服务器无法处理错误响应码Server Error */
	public static final int HTTP_FAIL_SERVERERROR = 500;
	/** 服务器不可达错误响应码Server Unavailable */
	public static final int HTTP_FAIL_SERVERUNAVAILABLE = 503;

	/** 连接错误 */
	public static final int HTTP_FAIL_CONNECTTIMEOUT = -15;
	/** 客户端协议异常 */
	public static final int HTTP_FAIL_EXCEPTION_CLIENTPROTOCOL = -14;
	/** IO异常 */
	public static final int HTTP_FAIL_EXCEPTION_IO = -13;
	/** Json错误 */
	public static final int HTTP_FAIL_JSONEXCEPTION = -5;
	/** 获取响应失败 */
	public static final int HTTP_FAIL_GETRESPONSE = -3;
	/** 读取响应内容失败 */
	public static final int HTTP_FAIL_GETENTITY = -4;
	/** 没有可用的网络连接 */
	public static final int HTTP_FAIL_NOCONNECT = -2;

	/** 请求成功 */
	public static final int STATUS_CODE_SUCCESS = 1;
	/** 请求失败 */
	public static final int STATUS_CODE_FAILURE = 0;

	/** 异步请求 */
	public static final int HTTP_ASYNC = 0;
	/** 同步请求 */
	public static final int HTTP_SYNC = 1;

	/** GET请求 */
	public static final int HTTP_GET = 10;
	/** POST请求 */
	public static final int HTTP_POST = 11;
	/** 下载文件 */
	public static final int HTTP_DOWNLOAD = 12;

}
