package com.evrovan.udp.push.packet;

/**
 * HTTP接口的返回: code为"200"时成功, data为返回的数据(JSON文本)
 */
public class BasicHttpMessage {

	private String code;
	private String data;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
