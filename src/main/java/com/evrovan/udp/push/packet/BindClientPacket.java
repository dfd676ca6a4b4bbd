package com.evrovan.udp.push.packet;

/**
 * @message:sdk --> server
 * @brief:客户端请求绑定时发送给服务器的包
 */
public class BindClientPacket extends ClientPacket {

	private String app_version;
	private String pack;
	private String sdk_version;
	private String channel;

	public String getApp_version() {
		return app_version;
	}

	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public String getSdk_version() {
		return sdk_version;
	}

	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	@Override
	public String toJsonBeforeSig() {
		addBeforeSigJsonProperty("app_version", getApp_version());
		addBeforeSigJsonProperty("pack", getPack());
		addBeforeSigJsonProperty("sdk_version", getSdk_version());
		addBeforeSigJsonProperty("channel", getChannel());
		return super.toJsonBeforeSig();
	}

	@Override
	public String toJson() {
		addJsonProperty("app_version", getApp_version());
		addJsonProperty("pack", getPack());
		addJsonProperty("sdk_version", getSdk_version());
		addJsonProperty("channel", getChannel());
		return super.toJson();
	}

}
