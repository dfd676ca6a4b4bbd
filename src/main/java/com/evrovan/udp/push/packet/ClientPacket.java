/*
 * Adds appid to both JSON forms of BasicPacket and sig only to the final form, so the
 * pre-signature text holds everything except the signature.
 */
package com.evrovan.udp.push.packet;

/**
 * @message:sdk --> server
 * @brief:客户端发给服务器中包的基类
 */
public abstract class ClientPacket extends BasicPacket {
	protected long appid;
	protected String sig; // 签名

	public long getAppid() {
		return appid;
	}

	public void setAppid(long appid) {
		this.appid = appid;
	}

	public String getSig() {
		return sig;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}

	@Override
	public String toJsonBeforeSig() {
		addBeforeSigJsonProperty("appid", getAppid());
		
		return super.toJsonBeforeSig();
	}

	@Override
	public String toJson() {
		addJsonProperty("appid", getAppid());
		// A null sig removes the key from the final JSON rather than writing null.
		addJsonProperty("sig", getSig());
		
		return super.toJson();
	}

}
