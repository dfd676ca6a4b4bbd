/*
 * Client packet that writes a pack field into both JSON forms before ClientPacket adds appid and
 * sig; pack defaults to null, which JSONObject.put leaves out.
 */
package com.evrovan.udp.push.packet;

/**
 * @message:sdk --> server
 * @brief:客户端请求解绑时发送给服务器的包
 */

public class UnBindClientPacket extends ClientPacket {

	private String pack;

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	@Override
	public String toJsonBeforeSig() {
		addBeforeSigJsonProperty("pack", getPack());
		return super.toJsonBeforeSig();
	}

	@Override
	public String toJson() {
		addJsonProperty("pack", getPack());
		return super.toJson();
	}

}
