package com.evrovan.udp.push.packet;

/**
 * @message:sdk --> server
 * @brief:收到推送消息后的确认包
 */
public class Ack extends BasicPacket {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toJson() {
		addJsonProperty("id", getId());
		return super.toJson();
	}
}
