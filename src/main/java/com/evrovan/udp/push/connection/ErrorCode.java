package com.evrovan.udp.push.connection;

/**
 * 错误码
 */
public class ErrorCode {

	/**
	 * 应用不存在
	 */
	public static final String CODE_NOT_EXIST = "1000";

	/**
	 * 应用不可用
	 */
	public static final String CODE_UNAVAILABLE = "1001";

	/**
	 * 应用签名不匹配
	 */
	public static final String CODE_SIG_ERROR = "1010";

	/**
	 * 设备号为空
	 */
	public static final String CODE_UDID_NULL = "1015";
}
