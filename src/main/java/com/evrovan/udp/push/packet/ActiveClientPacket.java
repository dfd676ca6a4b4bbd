/*
 * Client packet that writes a pack field, which defaults to the empty string, into both the
 * pre-signature JSON and the final JSON that ClientPacket and BasicPacket complete.
 */
package com.evrovan.udp.push.packet;

/**
 * @message:sdk --> server
 * @brief:应用激活时客户端发给服务器的包
 */
public class ActiveClientPacket extends ClientPacket {

	private String pack = "";
	
	public String getPkg(){
		return pack;
	}
	
	public void setPkg(String pack){
		this.pack = pack;
	}
	
	@Override
	public String toJsonBeforeSig() {
		addBeforeSigJsonProperty("pack",pack);
		return super.toJsonBeforeSig();
	}

	@Override
	public String toJson() {
		addJsonProperty("pack",pack);
		return super.toJson();
	}

}
