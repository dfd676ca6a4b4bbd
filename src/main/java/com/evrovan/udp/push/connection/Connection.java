/*
 * Runs a push connection on its own thread. run tries each server endpoint in order until one TCP
 * connect succeeds, then blocks reading frames and hands each one to the ConnectListener;
 * sendPacket writes frames over the same socket. Every frame starts with a 4-byte header: a
 * big-endian 16-bit length equal to the body size plus 2, a byte set to 1 on send, and a type
 * byte. mSocket and its two streams are shared by run, sendPacket and disConnectToServer, and the
 * last one clears the listener before closing, so the read failure this causes reaches no
 * listener.
 */
package com.evrovan.udp.push.connection;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.packet.Packet;
import com.evrovan.udp.push.packet.PacketType;
import com.evrovan.udp.push.packet.ServerPush;
import com.evrovan.udp.push.prefs.NetFlowManager;
import com.evrovan.udp.push.util.Base64;
import com.evrovan.udp.push.util.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class Connection extends Thread {

	private final static String TAG = Connection.class.getSimpleName();
	/**
	 * Candidate endpoints, tried in array order; each port is a string that is parsed on every
	 * attempt.
	 */
	private ServerPush[] mList;
	private ConnectListener mListener;
	private Socket mSocket;
	private DataOutputStream mDOuts;
	private DataInputStream mDIns;
	private Context mContext;

	/**
	 * Milliseconds in a minute, used for the 2-minute connect timeout and for the read timeout.
	 */
	private static final int ONE_MIN = 1000 * 60;
	/**
	 * Event codes that dealListener maps onto the three listener callbacks.
	 */
	private static final int CONNECT_SUCC = 1;
	private static final int CONNECT_FAIL = 2;
	private static final int RECEIVE_DATA = 3;

	public Connection(ServerPush[] list, Context context) {
		this.mList = list;
		this.mContext = context;
	}

	public void setListener(ConnectListener listener) {
		this.mListener = listener;
	}

	public ConnectListener getListener() {
		return this.mListener;
	}

	public void run() {
		try {
			// 从服务器的公网地址列表中选择一个
			if (mSocket == null) {
				// Each attempt uses a fresh Socket. Any exception, including one from a
				// non-numeric port, is swallowed and the next endpoint is tried; the first
				// connected socket ends the loop.
				for (int i = 0; i < mList.length; i++) {
					try {
						if(LogUtil.ENABLE_LOG){
							LogUtil.log4Console("Connection_Process", "Try connecting ("+i+"/"+mList.length+") : "+mList[i]);
						}
						mSocket = new Socket();
						mSocket.connect(new InetSocketAddress(mList[i].getHost(),Integer.parseInt(mList[i].getPort())),
									2 * ONE_MIN);
						LogUtil.logNative(mContext, LogUtil.getLogMsg(2,TAG + ".run().connecting." + mList[i].getHost() + ":" + mList[i].getPort()));
						if(mSocket.isConnected()){
							if(LogUtil.ENABLE_LOG){
								LogUtil.log4Console("Connection_Process", "Connect Success ("+i+"/"+mList.length+") : "+mList[i]);
							}
							break;
						}
					} catch (Exception e) {
					}
					if(LogUtil.ENABLE_LOG){
						LogUtil.log4Console("Connection_Process", "Connect Failed ("+i+"/"+mList.length+") : "+mList[i]);
					}
				}
				// If the last attempt failed, mSocket is an unconnected socket rather than null,
				// so the connection state decides success.
				if (mSocket != null && mSocket.isConnected()) {
					// The read timeout is 7 * 60000 + 30000 = 450000 ms. If the server stays
					// silent that long, read throws, and readByte reports CONNECT_FAIL.
					mSocket.setSoTimeout(7 * ONE_MIN+30000);
					mDOuts = new DataOutputStream(mSocket.getOutputStream());
					mDIns = new DataInputStream(mSocket.getInputStream());
					dealListener(CONNECT_SUCC, null);
				}else{
					// Caught below, so when every endpoint fails the listener gets one
					// CONNECT_FAIL callback.
					throw new IOException("SG_socket_connect_fail");
				}
			}

			// 接收服务器推送过来的数据
			while (isConnected()) {
				byte[] header = readByte(mDIns, 4);
				// readByte has already reported CONNECT_FAIL, so the thread just ends.
				if (header == null) {
					LogUtil.log4Console("TAG", "header==null");
					// TODO 异常处理
					return;
				}
				
				// Bytes 0 and 1 form a big-endian length from 0 to 65535; for example 0x01, 0x2C
				// gives 300.
				int length = (header[0] & 0xFF) * 256 + (header[1] & 0xFF);
				// Byte 2 is not read. The type byte is sign-extended, so 0xFF becomes -1.
				int type = header[3];
				// 处理收到的数据
				operatePacket(type, length, header);
			}
		} catch (Exception e) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(0,TAG + ".run().exception." + LogUtil.getExceptionInfo(e)));
			LogUtil.writeUpLoadlog(mContext, LogUtil.getLogMsg(0,TAG + ".run().exception." + LogUtil.getExceptionInfo(e)));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
			dealListener(CONNECT_FAIL, null);
		}
	}

	/**
	 * 向服务器发送心跳或注册信息
	 * 
	 * @param packet
	 */
	public void sendPacket(Packet packet) {
		// A null packet, a closed connection or a refusal from NetFlowManager each drops the
		// packet without an error.
		if (packet == null) {
			return;
		}
		if (!isConnected()) {
			return;
		}
		if (LogUtil.ENABLE_LOG && packet.getType() == 1) {
			LogUtil.log4Console("Connection_Process", "Send Heartbeat Packet");
		}
		if (!NetFlowManager.getInstance(mContext).checkEnableTcpNetFlow()) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG + "sendPacket().netFlowDisable"));
			return;
		}
		try {
			LogUtil.logNative(mContext,LogUtil.getLogMsg(2, TAG + "sendPacket()." + packet.getType() + "_" + packet.getBody()));
			byte[] bs = strToByte(packet.getBody(), packet.getType());
			// Bytes are counted as TCP upload traffic before the write, so a write that fails is
			// still counted.
			NetFlowManager.getInstance(mContext).addTcpUp(bs);
			mDOuts.write(bs);
			mDOuts.flush();
		} catch (Exception e) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(0,
					TAG + ".sendPacket().exception." + LogUtil.getExceptionInfo(e)));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 操作异步工具类接受的数据包
	 * 
	 */
	private void operatePacket(int type, int length, byte[] header) {
		if (header ==null) {
			return;
		}
		try {
			// The length field includes the two type bytes, so a frame holds length + 2 bytes:
			// length 12 means a 10-byte body and 14 bytes passed on.
			byte[] data = new byte[length + 2];
			// A length of 2 reads an empty body. Below 2 the negative size fails inside readByte,
			// which reports CONNECT_FAIL and returns null.
			byte[] body = readByte(mDIns, length - 2);
			if (body == null) {
				return;
			}
			System.arraycopy(header, 0, data, 0, 4);
			System.arraycopy(body, 0, data, 4, length - 2);
			// The header is kept in front of the body, and receiveData runs on this reading
			// thread.
			dealListener(RECEIVE_DATA, data);
		} catch (Exception e) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG + ".operatePacket()."
											+ "Exception." + LogUtil.getExceptionInfo(e)));
			LogUtil.writeUpLoadlog(mContext, LogUtil.getLogMsg(0, TAG + ".operatePacket()."
					+ "Exception." + LogUtil.getExceptionInfo(e)));
			dealListener(CONNECT_FAIL, null);
		}
	}

	/**
	 * 关闭连接
	 * 
	 */
	public void disConnectToServer() {
		if(LogUtil.ENABLE_LOG){
			LogUtil.log4Console("Connection_Process", "Client Request to close connection");
		}
		try {
			// Cleared first so that failures caused by closing the streams call no listener.
			mListener = null;
			if (mDOuts != null) {
				mDOuts.close();
				mDOuts = null;
			}

			if (mDIns != null) {
				mDIns.close();
				mDIns = null;
			}

			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		} catch (Exception e) {
			LogUtil.logNative(
					mContext,
					LogUtil.getLogMsg(0,TAG
							+ ".disConnectToServer().exception."
							+ LogUtil.getExceptionInfo(e)));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取输入流中n个byte
	 * 
	 * @param is
	 *            输入流
	 * @param n
	 *            获取的byte数
	 * @return 返回结果
	 */
	private byte[] readByte(InputStream is, int n) {
		// Reads one byte at a time until n bytes arrive, so a frame split across TCP segments is
		// still assembled. End of stream is turned into an IOException, so every failure takes the
		// same path: log, CONNECT_FAIL, then return null.
		try {

			byte[] buffer = new byte[n];
			for (int i = 0; i < n; i++) {
				int data = is.read();
				if (data == -1) {
					throw new IOException("SG_readByte_-1");
				}
				buffer[i] = (byte) data;
			}
			return buffer;
		} catch (Exception e) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(0,
					TAG + ".readByte()." + "Exception." + LogUtil.getExceptionInfo(e)));
			LogUtil.writeUpLoadlog(mContext, LogUtil.getLogMsg(0,
					TAG + ".readByte()." + "Exception." + LogUtil.getExceptionInfo(e)));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
			dealListener(CONNECT_FAIL, null);
			return null;
		}
	}

	/**
	 * 是否已经连接到服务器
	 * 
	 * @return true为已连接false为未连接
	 */
	private boolean isConnected() {
		// Socket.isConnected stays true after a close once a connection was made, so the read loop
		// mainly ends through readByte returning null or through disConnectToServer setting
		// mSocket to null.
		return mSocket != null && mSocket.isConnected();
	}

	/**
	 * With no listener every event is dropped, and unknown codes are ignored.
	 */
	private void dealListener(int type, Object memo) {
		if (mListener == null) {
			return;
		}

		switch (type) {
		case CONNECT_SUCC:
			mListener.connectSucceed();
			break;
		case CONNECT_FAIL:
			mListener.connectFail();
			break;
		case RECEIVE_DATA:
			mListener.receiveData((byte[]) memo);
			break;
		}
	}

	/**
	 * string转成byte[]
	 * 
	 * @param str
	 * @param type
	 * @return
	 */
	private byte[] strToByte(String str, int type) {
		// Builds the outgoing frame. TYPE_MSG_TO_SERVER bodies come from decodeLbsData and all
		// others are UTF-8 text; a 300-byte body gives length 302, so the header is 1, 46, 1,
		// type.
		byte[] byteArray = null;
		try {
			if (!TextUtils.isEmpty(str)) {
				if(type == PacketType.TYPE_MSG_TO_SERVER){
					byteArray = decodeLbsData(str);
				}else{
					byteArray = str.getBytes("UTF-8");
				}
				byte[] newBs = new byte[byteArray.length + 4];
				System.arraycopy(byteArray, 0, newBs, 4, byteArray.length);

				int length = byteArray.length + 2;
				newBs[0] = (byte) (length / 256);
				newBs[1] = (byte) (length % 256);
				newBs[2] = (byte) 1;
				// Only the low 8 bits of the type fit in the header.
				newBs[3] = (byte) (type % 256);
				return newBs;
			} else {
				// An empty body still produces a 4-byte header with length 2.
				byte[] newBs = new byte[4];

				newBs[0] = (byte) 0;
				newBs[1] = (byte) (2);
				newBs[2] = (byte) 1;
				newBs[3] = (byte) (type % 256);
				return newBs;
			}
		} catch (Exception e) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG + ".strToByte()."
									+ "Exception." + LogUtil.getExceptionInfo(e)));
			LogUtil.writeUpLoadlog(mContext, LogUtil.getLogMsg(0, TAG + ".strToByte()." + "Exception."
									+ LogUtil.getExceptionInfo(e)));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
			dealListener(CONNECT_FAIL, null);
			return byteArray;
		}
	}

	/**
	 * Packs JSON into binary: one byte parsed from "mapProVer" (default "1"), then a 4-byte
	 * little-endian "appid" (default 0; 258 becomes 02 01 00 00), then the Base64-decoded "data"
	 * string.
	 */
	private byte[] decodeLbsData(String str) {
		String mapProVer = "1";
		int appid = 0;
		ByteArrayBuffer arr = new ByteArrayBuffer(5 * 1000);
		try {
			JSONObject jo = new JSONObject(str);
			if (jo.has("mapProVer")) {
				mapProVer = jo.getString("mapProVer");
			}
			byte[] proVerBytes = new byte[1];
			// new Byte only accepts a decimal between -128 and 127.
			proVerBytes[0] = new Byte(mapProVer);
			arr.append(proVerBytes, 0, proVerBytes.length);

			if (jo.has("appid")) {
				appid = new Integer(jo.getString("appid"));
			}
			byte[] appidBytes = new byte[4];
			appidBytes[0] = (byte) (appid & 0x000000FF);
			appidBytes[1] = (byte) ((appid >> 8) & 0x000000FF);
			appidBytes[2] = (byte) ((appid >> 16) & 0x000000FF);
			appidBytes[3] = (byte) ((appid >> 24) & 0x000000FF);
			arr.append(appidBytes, 0, appidBytes.length);

			String data = jo.getString("data");
			byte[] dataBytes = Base64.decode(data);
			arr.append(dataBytes, 0, dataBytes.length);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		// Any parsing error stops packing at that point, so a missing "data" key returns only the
		// 5 version and appid bytes.
		return arr.toByteArray();
	}
}
