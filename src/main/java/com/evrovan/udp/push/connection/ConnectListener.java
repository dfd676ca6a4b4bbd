package com.evrovan.udp.push.connection;

/**
 * Receives connection outcomes and whole frames, header included, from Connection.
 */
public interface ConnectListener {
	/**
	 * 连接成功
	 */
	void connectSucceed();
	/**
	 * 连接失败
	 */
	void connectFail();
	/**
	 * 收到数据
	 * @param btrs 收到的数据
	 */
	void receiveData(byte[] btrs);
}
