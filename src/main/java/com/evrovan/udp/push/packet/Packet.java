package com.evrovan.udp.push.packet;

/**
 * 一个待发送的TCP包: 类型, 包体(JSON), 以及用于去重的标记
 */
public class Packet {

	private int type;
	private String body;
	private String tag;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
