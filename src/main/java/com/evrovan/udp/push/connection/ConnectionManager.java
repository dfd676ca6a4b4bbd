/*
 * Keeps one push connection to a server alive and carries signed JSON packets over it.
 * startConnect decides from stored timers, counters and the network type whether to connect.
 * directConnect then takes hosts from stored lists or fetches them over HTTP, and a Connection
 * reports success, failure and received frames through callbacks that post to mHandler. The state
 * moves from none to isConnecting, Connected, isLogining and Logined: a successful connect sends
 * the queued login on a worker thread, and queued outgoing packets are drained only after a login
 * result succeeds. Outgoing packets and the pending login sit in lists guarded by packetListLock,
 * and cutFromServer resets the state so a later startConnect can reconnect.
 */
package com.evrovan.udp.push.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.httprequest.core.HttpRequestConstants;
import com.evrovan.udp.httprequest.core.OkHttpRequest;
import com.evrovan.udp.httprequest.params.HttpRequestContentParams;
import com.evrovan.udp.httprequest.params.HttpRequestHeaderParams;
import com.evrovan.udp.push.PushSDK;
import com.evrovan.udp.push.common.CommonInfo;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.http.HttpTransaction;
import com.evrovan.udp.push.packet.Ack;
import com.evrovan.udp.push.packet.ActiveClientPacket;
import com.evrovan.udp.push.packet.BasicHttpMessage;
import com.evrovan.udp.push.packet.BindClientPacket;
import com.evrovan.udp.push.packet.ClickPacket;
import com.evrovan.udp.push.packet.HostEntity;
import com.evrovan.udp.push.packet.LogInfo;
import com.evrovan.udp.push.packet.LoginClientPacket;
import com.evrovan.udp.push.packet.Packet;
import com.evrovan.udp.push.packet.PacketType;
import com.evrovan.udp.push.packet.ServerPacket;
import com.evrovan.udp.push.packet.ServerPush;
import com.evrovan.udp.push.packet.SortedServerPush;
import com.evrovan.udp.push.packet.ToServerPacket;
import com.evrovan.udp.push.packet.UnBindClientPacket;
import com.evrovan.udp.push.parse.ParseJson;
import com.evrovan.udp.push.prefs.AssistPreferences;
import com.evrovan.udp.push.prefs.DynasticConfigPreferences;
import com.evrovan.udp.push.prefs.HostsPreferences;
import com.evrovan.udp.push.prefs.NetFlowManager;
import com.evrovan.udp.push.statistics.ActiveManager;
import com.evrovan.udp.push.statistics.LbsManager;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.NetworkUtil;
import com.evrovan.udp.push.util.PhoneUtil;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.PushSDKUtil;
import com.evrovan.udp.push.util.SigUtil;
import com.evrovan.udp.push.util.UUIDUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {
	private static final String TAG = ConnectionManager.class.getSimpleName();
	/**
	 * Message codes for mHandler; connection callbacks and HTTP response callbacks post them so
	 * their results are handled on the handler's thread.
	 */
	private static final int MSG_RECEIVE_DATA = 1;
	private static final int MSG_GET_SERVER = 2;
	private static final int MSG_SEND_LBS_INFO = 3;
	private static final int MSG_CONNECT_SUCC = 4;
	private static final int MSG_CONNECT_FAIL = 5;
	private static final int MSG_SEND_ERROR_INFO = 6;
	private static final int MSG_DYNAMIC_CONFIG = 7;
	private static final int MSG_RETRY_WORKER_THREAD = 8;
	/**
	 * Durations in milliseconds: ONE_DAY is 3 × 8 hours = 86,400,000 ms and ONE_WEEK is
	 * 604,800,000 ms, both within int range.
	 */
	private static final int ONE_MIN = 60000;
	private static final int TEN_MIN = 10 * ONE_MIN;
	private static final int HALF_HOUR = 30 * ONE_MIN;
	private static final int ONE_HOUR = HALF_HOUR * 2;
	private static final int ONE_DAY = 3 * ONE_HOUR * 8;
	private static final int ONE_WEEK = 7 * 24 * ONE_HOUR;

	/**
	 * Process-wide instance created by getInstantce.
	 */
	private static ConnectionManager manager;
	private Context mContext;
	private Connection mConn;
	/**
	 * Lets startConnect force one disconnect on heartbeat timeout or network change; it is cleared
	 * after that cut and set again only by a successful login, so repeated calls don't keep
	 * cutting a link that hasn't logged in yet.
	 */
	private boolean mConnHelperEnable = true;

	private String mClientid;
	private String mUserAgent = null;
	/**
	 * Time of the last received frame of any type; while it is 0 the heartbeat timeout check is
	 * skipped.
	 */
	private long mLastHeartTime = 0;
	/**
	 * Expected heartbeat interval in ms, replaced by the server's heartbeat_time × 1000 on login;
	 * startConnect treats silence longer than 1.5 times this (450000 ms by default) as a dead
	 * link.
	 */
	private int mHeartTimeGap = 300000;
	/**
	 * Connection lifecycle state; startConnect returns early while it is anything but none.
	 */
	private Process mProcess = Process.none;

	/**
	 * Outgoing packets waiting for a logged-in link; they are read and changed only under
	 * packetListLock.
	 */
	private LinkedList<Packet> mMsgList = new LinkedList<Packet>();
	/**
	 * Holds at most one login, because sendLoginPacket adds only when it is empty; also guarded by
	 * packetListLock.
	 */
	private LinkedList<LoginClientPacket> mLoginList = new LinkedList<LoginClientPacket>();

	private static final String SUCCEED_CODE = "200";

	/**
	 * Declared in lifecycle order; cutFromServer and a failed host fetch return the state to none.
	 */
	private enum Process {
		none, isConnecting, Connected, isLogining, Logined,
	}

	/**
	 * Built with the no-argument constructor when the singleton is constructed, so it runs on that
	 * thread's looper; connection results, received frames and HTTP replies are all handled here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null)
				return;
			switch (msg.what) {
			case MSG_RECEIVE_DATA:
				byte[] data = ((byte[]) msg.obj);
				byte[] header = new byte[4];
				// The frame must hold at least the 4 header bytes; the body is everything after
				// them.
				byte[] body = new byte[data.length - 4];
				System.arraycopy(data, 0, header, 0, 4);
				System.arraycopy(data, 4, body, 0, data.length - 4);
				// Byte 3 of the header selects the packet type; bytes 0 to 2 are not read here.
				int type = (int) header[3];
				LogUtil.log4Console("TAG", "receive data type:" + type);

				if (PacketType.TYPE_MESSAGE == type) {
					handleMsg(body);
				} else if (PacketType.TYPE_RESULT == type) {
					handleResult(body);
				} else {
					if (LogUtil.ENABLE_LOG) {
						if (type == PacketType.TYPE_PO) {
							LogUtil.log4Console("Connection_Process",
									"Receive Heartbeat Ack");
						}
					}
				}
				// Any frame, including a heartbeat ack, counts as proof the link is alive: the
				// timestamp feeds the heartbeat timeout in startConnect and is persisted as the
				// last active time.
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
						+ ".handler.updateHeartTime!"));
				mLastHeartTime = System.currentTimeMillis();
				PreferencesUtil.setLastActiveTimeStamp(mContext,
						mLastHeartTime);
				// The whole frame, header included, is counted as downstream TCP traffic.
				NetFlowManager.getInstance(mContext).addTcpDown(data);
				break;
			case MSG_GET_SERVER:
				int responseCode_server = msg.arg1;
				String entity_server = (String) msg.obj;
				try {
					// Every failure path throws to reach the single catch, which resets mProcess
					// to none; without that reset the state would stay isConnecting and
					// startConnect would keep returning early.
					if (responseCode_server == HttpRequestConstants.HTTP_SUCC_OK) {
						if (entity_server == null) {
							LogUtil.logNative(mContext, LogUtil.getLogMsg(1,
									TAG
											+ ".handler.getPushServer()_entity_server=null!"));
							throw new Exception();
						}
					} else {
						LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
								+ ".handler.getPushServer()_!=SUCC!"));
						throw new Exception();
					}
					BasicHttpMessage message = ParseJson
							.parseBasicHttp(entity_server);
					if (message != null && SUCCEED_CODE.equals(message.getCode())) {
						HostEntity entity = ParseJson.parseHostEntity(message
								.getData());
						if (entity != null
								&& entity.getArray() != null
								&& entity.getArray().length != 0) {
							HostsPreferences.getInstances(mContext)
									.clearAllInfo();
							HostsPreferences.getInstances(mContext).writeHosts(
									entity.getArray());
							// Hosts stay valid until now plus the server's time interval; an
							// interval of 3600000 makes checkHostsInfoEnable accept them for the
							// next hour. A non-numeric interval throws and lands in the catch.
							HostsPreferences.getInstances(mContext)
									.writeNextTime(
											Long.parseLong(entity
													.getTimeInterval())
													+ System
															.currentTimeMillis()
													+ "");
							
							LogUtil.log4Console("TAG", "MSG_GET_SERVER:" + "directConnect");
							// Connects with the fresh list; refreshNetType is false because the
							// earlier directConnect call that requested hosts has already recorded
							// the network type.
							directConnect(NetworkUtil.getNetType(mContext),
									false);
							LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
									+ ".handler.getPushServer()_succ!"));
						} else {
							LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
									+ ".handler.getPushServer()_array_error!"));
							throw new Exception();
						}
					} else {
						LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
								+ ".handler.getPushServer()_messageCode_error!"));
						throw new Exception();
					}
				} catch (Exception e) {
					mProcess = Process.none;
					LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
							+ ".handler.getPushServer()_fail!"));
				}
				break;
			case MSG_SEND_LBS_INFO:
				int responseCode_lbs = msg.arg1;
				String entity_lbs = (String) msg.obj;
				SharedPreferences sp = PreferencesUtil.getPreferences(mContext, 
						"push_service_setting");
				
				// Only an HTTP 200 with body code 200 clears the counters and moves the next
				// report five minutes out; otherwise the three-minute retry time written by
				// sendLbsReportInfo stays.
				if (responseCode_lbs == HttpRequestConstants.HTTP_SUCC_OK) {
					BasicHttpMessage message = ParseJson
							.parseBasicHttp(entity_lbs);
					if (message != null && SUCCEED_CODE.equals(message.getCode())) {
						// Debug builds broadcast the counters before they are cleared.
						if (Constants.DEBUG) {
							// debug
							Intent mIntent = new Intent("com.push.map.report");
							String s = "" + sp.getInt("collect_data_sum", 0)
									+ ":" + sp.getInt("collect_counter", 0)
									+ ":" + sp.getInt("upload_data_sum", 0)
									+ ":" + sp.getInt("upload_counter", 0)
									+ ":" + sp.getInt("exceed_counter", 0);
							mIntent.putExtra("report", s);
							mContext.sendBroadcast(mIntent);
						}

						SharedPreferences.Editor editor = sp.edit();
						// 上传成功后更新配置
						editor.putLong("next_lbs_report_time",
								System.currentTimeMillis() + FIVE_MIN);
						editor.remove("collect_data_sum");
						editor.remove("collect_counter");
						editor.remove("upload_data_sum");
						editor.remove("upload_counter");
						editor.remove("upload_data_by_3g");
						editor.remove("exceed_counter");
						editor.apply();
					}
				} else {
					LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
							+ "handler.sendLbsReportInfo()_fail!"));
				}
				break;
			case MSG_CONNECT_SUCC:
				// Connected only allows the login; checkLoginList then runs on the worker thread
				// and sends the queued login packet.
				mProcess = Process.Connected;
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
						+ ".handler.connectSucceed!"));
				postToWorkerHandler(WORKER_THREAD_MSG_CHECK_LOGIN_LIST);
				break;
			case MSG_CONNECT_FAIL:
				// A failed connect drops mConn and resets the state to none so the next
				// startConnect can try again, then reports the unconnected state to PushSDK.
				cutFromServer();
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
						+ ".handler.connectfailed!"));
				PushSDK.getInstantce(mContext).dealExpend(
						new Integer[] { Constants.EXPEND_STATE_UNCONN });
				break;
			case MSG_SEND_ERROR_INFO:
				int response_code = msg.arg1;
				break;
			case MSG_DYNAMIC_CONFIG:
				getDynamicConfigInfo(msg);
				break;
			}
		}
	};
	
	/**
	 * Runs on send_thread, so building and sending packets stays off mHandler's thread.
	 */
	private void handleWorkerThreadMsg(Message msg) {
		switch (msg.what) {
		case WORKER_THREAD_MSG_CHECK_MSG_LIST:
			checkMsgList();
			break;
		case WORKER_THREAD_MSG_CHECK_LOGIN_LIST:
			checkLoginList();
			break;
		}
	}
	
	private static final int WORKER_THREAD_MSG_CHECK_MSG_LIST = 0x0A02;
	private static final int WORKER_THREAD_MSG_CHECK_LOGIN_LIST = 0x0A03;
	
	/**
	 * Created lazily by postToWorkerHandler; packetListLock also guards both packet lists.
	 */
	Thread mWorkerThread = null;
	Handler mWorkerHandler = null; 
	Object packetListLock = new Object();
	
	/**
	 * Creates the send_thread HandlerThread on first use, checking mWorkerHandler again inside the
	 * lock so two concurrent first calls build only one thread. Each call then posts one check
	 * message; extra posts do no harm because the check methods return when nothing is queued or
	 * the state doesn't allow sending.
	 */
	private void postToWorkerHandler(int msg) {
		if (mWorkerHandler == null) {
			synchronized (packetListLock) {
				if (mWorkerHandler == null) {
					mWorkerThread = new HandlerThread("send_thread");
					mWorkerThread.start();
					
					mWorkerHandler = new Handler(((HandlerThread) mWorkerThread).getLooper()) {
						@Override
						public void handleMessage(Message msg) {
							handleWorkerThreadMsg(msg);
						}
					};
				}
			}
		}
		if (mWorkerHandler != null) {
			mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(msg));
		}
	}
	
	/**
	 * Applies the server's SDK configuration from a MSG_DYNAMIC_CONFIG reply. A non-200 HTTP
	 * status returns without writing and leaves the one-hour retry time set by getDynamicConfig; a
	 * body without a code key is accepted as success.
	 */
	private void getDynamicConfigInfo(Message msg) {
		int dynamicConfigCode = msg.arg1;
		String dynamicConfigEntity = (String) msg.obj;
		if (dynamicConfigCode != HttpRequestConstants.HTTP_SUCC_OK) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
					+ "handler.getDynamicConfig()_fail_http_error!"));
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(dynamicConfigEntity);
			if (jsonObject.has("code")) {
				if (jsonObject.getInt("code") != 200) {
					LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
							+ "handler.getDynamicConfig()_code_err!"));
					return;
				}
			}
			DynasticConfigPreferences sp = DynasticConfigPreferences
					.getInstance(mContext);

			// request_cycle is an offset in ms from now; without it the next request is due in one
			// day.
			if (jsonObject.has("request_cycle")) {
				sp.writeRequestCycle(System.currentTimeMillis()
						+ jsonObject.getLong("request_cycle"));
			} else {
				sp.writeRequestCycle(System.currentTimeMillis() + ONE_DAY);
			}

			if (jsonObject.has("sleep_cycle")) {
				// sleep_cycle arrives in minutes: 30 becomes 1,800,000 ms, the window in which
				// startConnect counts connect attempts.
				sp.writeSleepCycle(jsonObject.getInt("sleep_cycle") * ONE_MIN);
			}
			// Each optional limit is written only when present; a value of the wrong type throws
			// JSONException, and keys written before it stay written.
			if (jsonObject.has("sleep_mobile_limit")) {
				sp.writeSleepMobileLimit(jsonObject.getInt("sleep_mobile_limit"));
			}
			if (jsonObject.has("sleep_wifi_limit")) {
				sp.writeSleepWifiLimit(jsonObject.getInt("sleep_wifi_limit"));
			}
			if (jsonObject.has("netflow_http_mobile_limit")) {
				sp.writeNetFlowHttpMobileLimit(jsonObject.getInt("netflow_http_mobile_limit"));
			}
			if (jsonObject.has("netflow_http_wifi_limit")) {
				sp.writeNetFlowHttpWifiLimit(jsonObject.getInt("netflow_http_wifi_limit"));
			}
			if (jsonObject.has("netflow_tcp_mobile_limit")) {
				sp.writeNetFlowTcpMobileLimit(jsonObject.getInt("netflow_tcp_mobile_limit"));
			}
			if (jsonObject.has("netflow_tcp_wifi_limit")) {
				sp.writeNetFlowTcpWifiLimit(jsonObject.getInt("netflow_tcp_wifi_limit"));
			}
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Drops pending messages of the seven handled codes from mHandler; work already queued on the
	 * worker thread and a running Connection are not touched.
	 */
	public void recycleHandler() {
		if (mHandler == null) {
			return;
		}
		mHandler.removeMessages(MSG_CONNECT_FAIL);
		mHandler.removeMessages(MSG_CONNECT_SUCC);
		mHandler.removeMessages(MSG_GET_SERVER);
		mHandler.removeMessages(MSG_RECEIVE_DATA);
		mHandler.removeMessages(MSG_SEND_LBS_INFO);
		mHandler.removeMessages(MSG_SEND_ERROR_INFO);
		mHandler.removeMessages(MSG_DYNAMIC_CONFIG);
	}

	/**
	 * Builds a user-agent string from Build fields, such as "Product: x, CPU_ABI: y, ...", which
	 * the host, error-log, LBS and config requests send as their user-agent header; a null context
	 * gives an empty string.
	 */
	private ConnectionManager(Context context) {
		this.mContext = context;
		if (context == null) {
			mUserAgent = "";
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("Product:").append(" ").append(Build.PRODUCT);
			builder.append(", ").append("CPU_ABI:").append(" ")
					.append(Build.CPU_ABI);
			builder.append(", ").append("TAGS:").append(" ").append(Build.TAGS);
			builder.append(",").append("VERSION_CODES.BASE:")
					.append(Build.VERSION_CODES.BASE);
			builder.append(", ").append("MODEL:").append(" ")
					.append(Build.MODEL);
			builder.append(", ").append("SDK:").append(" ")
					.append(Build.VERSION.SDK);
			builder.append(", ").append("VERSION.RELEASE:").append(" ")
					.append(Build.VERSION.RELEASE);
			builder.append(", ").append("DEVICE:").append(" ")
					.append(Build.DEVICE);
			builder.append(", ").append("DISPLAY:").append(" ")
					.append(Build.DISPLAY);
			builder.append(", ").append("BRAND:").append(" ")
					.append(Build.BRAND);
			builder.append(", ").append("BOARD:").append(" ")
					.append(Build.BOARD);
			builder.append(", ").append("FINGERPRINT:").append(" ")
					.append(Build.FINGERPRINT);
			builder.append(", ").append("ID:").append(" ").append(Build.ID);
			builder.append(", ").append("MANUFACTURER:").append(" ")
					.append(Build.MANUFACTURER);
			builder.append(", ").append("USER:").append(" ").append(Build.USER);
			LogUtil.log4Console("TAG", builder.toString());
			mUserAgent = builder.toString();
		}
	}

	/**
	 * Lazy singleton: the context passed on the first call is kept, and later arguments are
	 * ignored.
	 */
	public static synchronized ConnectionManager getInstantce(Context c) {
		if (manager == null)
			manager = new ConnectionManager(c);

		return manager;
	}

	/**
	 * Main entry for connecting, meant to be called repeatedly. It first runs side jobs (LBS
	 * report, activity, log uploads), then cuts a stale link, then returns unless the state is
	 * none, no live connection exists and the server's sleep time has passed; isDirect skips only
	 * the sleep-cycle attempt counting. Any unexpected exception cuts the connection.
	 */
	public void startConnect(boolean isDirect) {
		try {
			// 是否联网
			if (!isNetConnected()) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
						+ ".startConnect().netDisable_"));
				cutFromServer();
				return;
			}
			
			LogUtil.log4Console("TAG", "startConnect,isDirect:" + isDirect);
			long nowTime = System.currentTimeMillis();
			String nowNetType = NetworkUtil.getNetType(mContext);
			SharedPreferences preferences = PreferencesUtil
					.getPreferences(mContext, "push_service_setting");
			
			mClientid = preferences.getString("client_id", "");
			long lastConnectTime = PreferencesUtil.getLastConnectTime(mContext);
			long nextConnectTime = PreferencesUtil.getNextConnectTime(mContext);
			long dynamicConfigRequestTime = DynasticConfigPreferences
					.getInstance(mContext).readRequestCycle();
			long sleepCycle = DynasticConfigPreferences.getInstance(mContext)
					.readSleepCycle();
			int sleepWifiLimit = DynasticConfigPreferences.getInstance(mContext)
					.readSleepWifiLimit();
			int sleepMobileLimit = DynasticConfigPreferences.getInstance(
					mContext).readSleepMobileLimit();
			int wifiConnectNum = PreferencesUtil.getWifiConnectNum(mContext);
			int mobileConnectNum = PreferencesUtil
					.getMobileConnectNum(mContext);
			long nextLbsReportTime = preferences.getLong("next_lbs_report_time",
					0);
			long nextLogTime = preferences.getLong("next_log_time", 0);
			String lastNetType = preferences.getString("last_net_type", "");

			// 检测是否上传当前lbs配置信息
			try {
				if (PreferencesUtil.getLbsCollectState(mContext)) {
					
					// The first time collection is on, the first report is scheduled five minutes
					// ahead.
					if (nextLbsReportTime == 0) {
						nextLbsReportTime = nowTime + FIVE_MIN;
						preferences
								.edit()
								.putLong("next_lbs_report_time",
										nextLbsReportTime)
								.apply();
					}

					// Reports when due, or when the due time lies more than a week ahead, which
					// happens if the clock was moved back; the log uploads below use the same
					// guard.
					if (nowTime > nextLbsReportTime
							|| nextLbsReportTime > nowTime + ONE_WEEK) {
						// 上传当前配置
						sendLbsReportInfo();
					}
					LbsManager.getInstance().start();
				}
			} catch (Exception e) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG
						+ ".startConnect()-LBS-"
						+ LogUtil.getExceptionInfo(e)));
				if (Constants.DEBUG) {
					e.printStackTrace();
				}
			}

			try {
				// 读取获取活跃配置
				if (PreferencesUtil.getActiveEnable(mContext)) {
					ActiveManager.getInstance(mContext).onStart();
				}

				// 读取错误日志上传
				if (PreferencesUtil.getErroLogUploadEnable(mContext)) {
					// The error log uploads only on wifi and only when due; sendErrorLogInfo moves
					// the due time one day ahead.
					if ((nowTime > nextLogTime || nowTime + ONE_WEEK < nextLogTime)
							&& ("wifi".equals(nowNetType))) {
						LogUtil.logNative(mContext, LogUtil.getLogMsg(2, TAG
								+ ".startConnect().sendErrorLogInfo!"));
						sendErrorLogInfo();
					}
				}
			} catch (Exception e) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG
						+ ".startConnect()-active-"
						+ LogUtil.getExceptionInfo(e)));
				if (Constants.DEBUG) {
					e.printStackTrace();
				}
			}

			try {
				// 上传运营日志的统计
				if (PreferencesUtil.getCommLogUploadEnable(mContext)) {
					// Same rule for the common log file, whose due time sendCommonLogInfo moves
					// one day ahead.
					if ((nowTime > PreferencesUtil.getCommLogUploadTime(mContext) || nowTime
							+ ONE_WEEK < PreferencesUtil.getCommLogUploadTime(mContext))
							&& ("wifi".equals(nowNetType))) {
						LogUtil.logNative(mContext, LogUtil.getLogMsg(2, TAG
								+ ".startConnect().sendErrorLogInfo!"));
						sendCommonLogInfo();
					}
				}
			} catch (Exception e) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG
						+ ".startConnect()-commonlog-info-"
						+ LogUtil.getExceptionInfo(e)));
				if (Constants.DEBUG) {
					e.printStackTrace();
				}
			}

			// 检测心跳时间、网络是否改变
			if (mLastHeartTime != 0) {
				// With the default gap, 450001 ms without any frame cuts the link; the cut sets
				// mProcess to none, so the checks below let this same call reconnect.
				if (nowTime - mLastHeartTime > mHeartTimeGap * 1.5
						&& mConnHelperEnable) {
					LogUtil.logNative(mContext, LogUtil.getLogMsg(2, TAG
							+ ".startConnect().heartTimeOut!"));
					cutFromServer();
					mConnHelperEnable = false;
				}
			}
			// A different network type from the one last connected on forces a fresh connection,
			// once per login.
			if (!nowNetType.equals(lastNetType)) {
				if (mConnHelperEnable) {
					LogUtil.logNative(mContext, LogUtil.getLogMsg(2, TAG
							+ ".startConnect().netChanged!"));
					cutFromServer();
					mConnHelperEnable = false;
				}
			}

			if (mProcess != Process.none) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
						+ ".startConnect().processNotNone!!" + mProcess));
				return;
			}
			if (mConn != null && mConn.isAlive()) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
						+ ".startConnect().isConnected!!"));
				return;
			}
			// Honors the server's sleep request stored in nextConnectTime, and this check also
			// blocks direct connects. A due time more than a day ahead is ignored as the result of
			// a clock change.
			if (nowTime < nextConnectTime && nowTime + ONE_DAY > nextConnectTime) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1,
						"ConnManager.startConnect()_nowTime<nextConnectTime!!!"));
				return;
			}

			try {
				// 检测是否请求运营配置
				if (dynamicConfigRequestTime == 0
						|| nowTime > dynamicConfigRequestTime
						|| nowTime + ONE_WEEK < dynamicConfigRequestTime) {
					getDynamicConfig();
				}
			} catch (Exception e) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG
						+ ".startConnect()-getDynamicConfig-"
						+ LogUtil.getExceptionInfo(e)));
				if (Constants.DEBUG) {
					e.printStackTrace();
				}
			}

			if (isDirect) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(1, TAG
						+ ".startConnect().directConnect!"));
				directConnect(nowNetType, true);
				return;
			}

			// 防止改系统时间在未来
			if (nowTime < lastConnectTime) {
				LogUtil.logNative(mContext, LogUtil
						.getLogMsg(2, "ConnManager.startConnect()_changeTime!"));
				PreferencesUtil.putLastConnectTime(mContext, nowTime);
			}
			// 根据sleepCycle决定是否更新连接次数
			if (nowTime > lastConnectTime + sleepCycle) {
				LogUtil.logNative(mContext, LogUtil.getLogMsg(2,
						"ConnManager.startConnect()_newSleepCycle!"));
				lastConnectTime = nowTime;
				PreferencesUtil.putLastConnectTime(mContext, lastConnectTime);

				if ("wifi".equals(nowNetType)) {
					wifiConnectNum = 1;
					mobileConnectNum = 0;
				} else {
					wifiConnectNum = 0;
					mobileConnectNum = 1;
				}
				PreferencesUtil.putWifiConnectNum(mContext, wifiConnectNum);
				PreferencesUtil.putMobileConnectNum(mContext, mobileConnectNum);
			} else {
				if ("wifi".equals(nowNetType)) {
					// The count is held near 1000: 1000 becomes 1001, and anything above 1000
					// drops back to 1000.
					wifiConnectNum = wifiConnectNum > 1000 ? 1000
							: (wifiConnectNum + 1);
					PreferencesUtil.putWifiConnectNum(mContext, wifiConnectNum);

					if (wifiConnectNum > sleepWifiLimit) {
						LogUtil.logNative(mContext, LogUtil.getLogMsg(0,
								"ConnManager.startConnect()_wifiConnectNum="
										+ wifiConnectNum));
						return;
					}
				} else {
					mobileConnectNum = mobileConnectNum > 1000 ? 1000
							: (mobileConnectNum + 1);
					PreferencesUtil.putMobileConnectNum(mContext,
							mobileConnectNum);

					if (mobileConnectNum > sleepMobileLimit) {
						LogUtil.logNative(mContext, LogUtil.getLogMsg(0,
								"ConnManager.startConnect()_mobileConnectNum="
										+ mobileConnectNum));
						return;
					}
				}
			}

			directConnect(nowNetType, true);

		} catch (Exception e) {
			// Any failure in the sequence leaves no half-open connection behind.
			LogUtil.logNative(
					mContext,
					LogUtil.getLogMsg(0, TAG + ".startConnect()-"
							+ LogUtil.getExceptionInfo(e)));
			cutFromServer();
		}
	}

	/**
	 * Resets to none and forgets mConn. directConnect refuses to run while mConn is set, so this
	 * is the step that allows a new connection; queued packets are kept for the next login.
	 */
	public void cutFromServer() {
		mProcess = Process.none;
		PreferencesUtil.setIsConnected(mContext, false);
		if (mConn != null) {
			mConn.disConnectToServer();
			mConn = null;
		}

		LogUtil.log4Console("TAG", " PreferencesUtil.setIsConnected false");
	}

	public boolean isLogin() {
		if (mProcess == Process.Logined) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts a connection unless one exists. Stale or empty host info triggers getPushServer,
	 * whose reply calls back here. Otherwise it uses the host list ranked by CalculateNetSpeedTask
	 * for the current network type, or the unranked list while that task builds a ranking in the
	 * background for later attempts.
	 */
	private void directConnect(String nowType, boolean refreshNetType) {
		LogUtil.log4Console("TAG", "directConnect():" + nowType + ",refreshNetType:" + refreshNetType);
		if (mConn != null) {
			return;
		}

		mProcess = Process.isConnecting;
		// Records the current network type as the last one used.
		if (refreshNetType) {
			PreferencesUtil.setLastNetType(mContext,
					NetworkUtil.getNetType(mContext));
		}
		
		// 判断hosts信息
		if (!checkHostsInfoEnable()) {
			getPushServer();
		} else {
			ServerPush[] hostsList = null;
			
			if ("wifi".equals(nowType)) {
				hostsList = HostsPreferences.getInstances(mContext)
						.readSortedHosts(true);
				if (hostsList == null || hostsList.length == 0) {
					new CalculateNetSpeedTask(true).execute();
				}
			} else if ("mobile".equals(nowType)) {
				hostsList = HostsPreferences.getInstances(mContext)
						.readSortedHosts(false);
				if (hostsList == null || hostsList.length == 0) {
					new CalculateNetSpeedTask(false).execute();
				}
			}
			
			// Network types other than wifi and mobile, or no ranked list yet, fall back to the
			// raw list.
			if (hostsList == null || hostsList.length == 0) {
				hostsList = HostsPreferences.getInstances(mContext).readHosts();
			}
			connect(hostsList);
		}
	}

	/**
	 * Host info is usable only when its expiry is in the future but no more than a WEEK ahead and
	 * the stored list is non-empty. A stored expiry that parseLong can't read throws to the
	 * caller.
	 */
	private boolean checkHostsInfoEnable() {
		if ((Long.parseLong(HostsPreferences.getInstances(mContext)
				.readNextTime()) < System.currentTimeMillis())
				|| (Long.parseLong(HostsPreferences.getInstances(mContext)
						.readNextTime()) > System.currentTimeMillis()
						+ WEEK)) {
			return false;
		} else {
			if (HostsPreferences.getInstances(mContext).readHosts() == null
					|| HostsPreferences.getInstances(mContext).readHosts().length == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * The listener is attached before start so that callbacks raised as soon as the connection
	 * starts still reach mHandler.
	 */
	private void connect(ServerPush[] list) {
		mConn = new Connection(list, mContext);
		setConnectListener();
		mConn.start();
	}

	/**
	 * The callbacks come from the connection's side and only post to mHandler, so connection
	 * results are handled on the handler's thread.
	 */
	private void setConnectListener() {
		if (mConn != null) {
			mConn.setListener(new ConnectListener() {
				@Override
				public void connectSucceed() {
					mHandler.sendEmptyMessage(MSG_CONNECT_SUCC);
				}

				@Override
				public void connectFail() {
					mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
				}

				@Override
				public void receiveData(byte[] data) {
					Message.obtain(mHandler, MSG_RECEIVE_DATA, data)
							.sendToTarget();
				}
			});
		}
	}

	/**
	 * Queues a login to send once connected; while one is pending, a new one is dropped. The given
	 * sig is stored as the key, and the real signature is computed in checkLoginList together with
	 * the APN at send time.
	 */
	public void sendLoginPacket(String udid, String uid, long appid, String sig) {
		LoginClientPacket packet = new LoginClientPacket();
		packet.setAppid(appid);
		packet.setUdid(udid);
		packet.setUid(uid);
		packet.setKey(sig);
		packet.setSdk_version("4.2");
		packet.setMac("-2");
		packet.setMsg_id(AssistPreferences.getInstances(mContext)
				.readLastMsgId());

		synchronized (packetListLock) {
			if (mLoginList.isEmpty()) {
				mLoginList.offer(packet);
			}
		}
		
		postToWorkerHandler(WORKER_THREAD_MSG_CHECK_LOGIN_LIST);
	}

	public void sendLogoutPacket() {
		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_LOGOUT);
		addMsgTask(packet);
	}

	public void sendBindPacket(long appid, String app_version,
			String sdkVersion, String pack, String channel, String sig) {

		// The tag joins every argument, for example 12-1.0-4.2-pkg-ch-s; if an identical bind is
		// still queued the call returns, so repeated bind requests before login send one packet.
		synchronized (packetListLock) {
			if (mMsgList != null) {
				for (Packet item : mMsgList) {
					if ((appid + "-" + app_version + "-" + sdkVersion + "-"
							+ pack + "-" + channel + "-" + sig).equals(item.getTag())) {
						LogUtil.log4Console("TAG", "sendBindPacket hit return");
						return;
					}
				}
			}
		}

		BindClientPacket bindPacket = new BindClientPacket();
		bindPacket.setApp_version(app_version);
		bindPacket.setAppid(appid);
		bindPacket.setPack(pack);
		bindPacket.setSdk_version(sdkVersion);
		bindPacket.setChannel(channel);

		// The signature covers the JSON without its sig field; a JSONException leaves sigString
		// null.
		String baseJson = bindPacket.toJsonBeforeSig();
		String sigString = null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(baseJson);
			sigString = SigUtil.calculateSig(obj, sig);
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		bindPacket.setSig(sigString);

		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_BIND);
		packet.setBody(bindPacket.toJson());
		packet.setTag(appid + "-" + app_version + "-" + sdkVersion + "-"
				+ pack + "-" + channel + "-" + sig);

		LogUtil.log4Console("TAG", "PACKET_TYPE_BIND:" + packet.getBody());
		addMsgTask(packet);

		if (LogUtil.ENABLE_LOG) {
			LogUtil.log4Console("Connection_Process", "Bind to: " + appid
					+ ", app : " + pack);
		}
	}

	/**
	 * Follows the signing steps of sendBindPacket but has no duplicate check.
	 */
	public void sendUnBindPacket(long appid, String sig, String pack) {
		UnBindClientPacket unBindPacket = new UnBindClientPacket();
		unBindPacket.setAppid(appid);
		unBindPacket.setPack(pack);

		String baseJson = unBindPacket.toJsonBeforeSig();
		String sigString = null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(baseJson);
			sigString = SigUtil.calculateSig(obj, sig);
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		unBindPacket.setSig(sigString);

		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_UNBIND);
		packet.setBody(unBindPacket.toJson());
		addMsgTask(packet);
	}

	public void sendActivePacket(long appid, String sig, String pkg) {
		ActiveClientPacket activeClientPacket = new ActiveClientPacket();
		activeClientPacket.setAppid(appid);
		activeClientPacket.setPkg(pkg);

		String baseJson = activeClientPacket.toJsonBeforeSig();
		String sigString = null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(baseJson);
			sigString = SigUtil.calculateSig(obj, sig);
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		activeClientPacket.setSig(sigString);

		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_ACTIVE);
		packet.setBody(activeClientPacket.toJson());

		// The logged size counts the 4-byte frame header plus the body bytes in the default
		// charset.
		sendBro("Active : " + pkg + " : "
				+ (4 + packet.getBody().getBytes().length));
		addMsgTask(packet);
	}

	/**
	 * Differs from sendActivePacket only in packet type and log text.
	 */
	public void sendInActivePacket(long appid, String sig, String pkg) {
		ActiveClientPacket activeClientPacket = new ActiveClientPacket();
		activeClientPacket.setAppid(appid);
		activeClientPacket.setPkg(pkg);

		String baseJson = activeClientPacket.toJsonBeforeSig();
		String sigString = null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(baseJson);
			sigString = SigUtil.calculateSig(obj, sig);
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		activeClientPacket.setSig(sigString);

		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_INACTIVE);
		packet.setBody(activeClientPacket.toJson());
		sendBro("InActive : " + pkg + " : "
				+ (4 + packet.getBody().getBytes().length));
		addMsgTask(packet);
	}

	/**
	 * Heartbeat request; like every queued packet it goes out only after login.
	 */
	public void sendPingPacket() {
		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_PI);
		addMsgTask(packet);
	}

	public void sendClickPacket(long appid, String messageid) {
		ClickPacket clickPacket = new ClickPacket();
		clickPacket.setAppid(appid);
		clickPacket.setMessageid(messageid);

		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_CLICK);
		packet.setBody(clickPacket.toJson());
		addMsgTask(packet);
	}

	public void sendAckPacket(String id) {
		Ack ack = new Ack();
		ack.setId(id);

		Packet packet = new Packet();
		packet.setBody(ack.toJson());
		packet.setType(PacketType.TYPE_ACK);
		addMsgTask(packet);
	}

	/**
	 * The data argument is carried in the messageid field.
	 */
	public void sendToServerPacket(int appid, String data) {
		ToServerPacket msg = new ToServerPacket();
		msg.setAppid(appid);
		msg.setMessageid(data);

		Packet packet = new Packet();
		packet.setType(PacketType.TYPE_MSG_TO_SERVER);
		packet.setBody(msg.toJson());
		addMsgTask(packet);
	}

	/**
	 * Caps the queue: when it holds more than 200 the oldest packet is dropped, so it peaks at
	 * 201; at 201 entries one is polled and the new one brings it back to 201.
	 */
	private void addMsgTask(Packet pack) {
		synchronized (packetListLock) {
			if (mMsgList.size() > 200) {
				mMsgList.poll();
			}
			mMsgList.offer(pack);
		}
		
		postToWorkerHandler(WORKER_THREAD_MSG_CHECK_MSG_LIST);
	}

	/**
	 * Runs on send_thread. It sends the pending login only in state Connected with a live
	 * connection, then moves to isLogining, so later posts do nothing until handleResultDetail
	 * sets Logined or goes back to Connected.
	 */
	private void checkLoginList() {
		if (!isNetConnected()) {
			return;
		}
		if (mProcess != Process.Connected) {
			return;
		}
		if (mConn == null || !mConn.isAlive()) {
			return;
		}
		LoginClientPacket packet = null;
		synchronized (packetListLock) {
			if (mLoginList.isEmpty()) {
				return;
			} else {
				packet = mLoginList.poll();
			}
		}
		// The APN is read at send time because the network may have changed since the login was
		// queued.
		packet.setApn(NetworkUtil.getNetApn(mContext));

		String baseJson = packet.toJsonBeforeSig();
		String sigString = null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(baseJson);
			sigString = SigUtil.calculateSig(obj, packet.getKey());
		} catch (JSONException e) {
			String logInfo = LogUtil.getExceptionInfo(e);
			LogUtil.logNative(mContext, TAG + ".checkLoginList()-jsonException:"
					+ logInfo);
			LogUtil.writeUpLoadlog(mContext, TAG
					+ ".checkLoginList()-jsonException:" + logInfo);
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		packet.setSig(sigString);
		String json = packet.toJson();

		Packet packetFilter = new Packet();
		packetFilter.setBody(json);
		packetFilter.setType(PacketType.TYPE_LOGIN);
		sendPacket(packetFilter);
		mProcess = Process.isLogining;
		if (LogUtil.ENABLE_LOG) {
			LogUtil.log4Console("Connection_Process", "Login : " + json);
		}
	}

	/**
	 * Drains every queued packet in order, but only while logged in; before that they wait, and
	 * handleResultDetail posts this check after a successful login. The lock is held during the
	 * sends, so addMsgTask callers wait until the drain ends.
	 */
	private void checkMsgList() {
		if (!isNetConnected()) {
			return;
		}
		if (mProcess != Process.Logined) {
			return;
		}
		if (mConn == null || !mConn.isAlive()) {
			return;
		}

		synchronized (packetListLock) {
			if (mMsgList.isEmpty()) {
				return;
			}

			Packet packet = null;
			while ((packet = mMsgList.poll()) != null) {
				sendPacket(packet);
			}
			mMsgList.clear();
		}

	}

	/**
	 * Synchronized on the manager, so sends from different threads don't interleave.
	 */
	private synchronized void sendPacket(Packet packet) {
		// Read once: cutFromServer may set mConn to null on another thread.
		Connection conn = mConn;
		if (conn != null && conn.isAlive()) {
			conn.sendPacket(packet);
		}
	}

	/**
	 * Only wifi and mobile count as connected; any other value from NetworkUtil returns false.
	 */
	private boolean isNetConnected() {
		LogUtil.log4Console("TAG", "isNetConnected()");
		String webType = NetworkUtil.getNetType(mContext);
		LogUtil.log4Console("TAG", "webType:" + webType);
		if ("wifi".equals(webType) || "mobile".equals(webType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decodes the body as UTF-8 JSON and hands the parsed message to PushSDK; any exception, a
	 * parse failure included, drops the connection.
	 */
	private void handleMsg(byte[] bs) {
		try {
			if (bs == null)
				return;
			String serverBackJson = new String(bs, "UTF-8");
			if (LogUtil.ENABLE_LOG) {
				LogUtil.log4Console("Connection_Process", "Receive Msg --- "
						+ serverBackJson);
			}

			LogUtil.logNative(mContext, LogUtil.getLogMsg(0, "handleMessage_"
					+ serverBackJson));
			com.evrovan.udp.push.packet.Message message = ParseJson.parseMessage(serverBackJson);
			handleMsgDetail(message);
		} catch (Exception e) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG
					+ ".handleMsg().Exception."
					+ LogUtil.getExceptionInfo(e)));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
			cutFromServer();
		}
	}

	private void handleMsgDetail(com.evrovan.udp.push.packet.Message message) {
		PushSDK.getInstantce(mContext).dealMessage(message);
		// A delivered message is taken as proof the link works, so the connected flag is set
		// again.
		PreferencesUtil.setIsConnected(mContext, true);
	}

	/**
	 * The code is compared as text, so a numeric 200 and a string "200" both count as success; the
	 * op field selects the login, bind or unbind branch. A null parse result is ignored.
	 */
	private void handleResult(byte[] bs) {
		try {
			if (bs == null)
				return;
			String serverBackJson = new String(bs, "UTF-8");

			LogUtil.logNative(mContext, LogUtil.getLogMsg(0, "handleResult_"
					+ serverBackJson));
			ServerPacket packet = ParseJson.parseServerBack(serverBackJson);
			if (packet != null) {
				if (SUCCEED_CODE.equals("" + packet.getCode())) {
					handleResultDetail(true, packet.getOp(), packet);
				} else {
					handleResultDetail(false, packet.getOp(), packet);
				}
			}
		} catch (Exception e) {
			LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG
					+ ".handleResult().Exception."
					+ LogUtil.getExceptionInfo(e)));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
			cutFromServer();
		}

	}

	private void handleResultDetail(boolean isSucc, String type,
			ServerPacket packet) {
		LogUtil.log4Console("TAG", "result:" + type + " packet:" + packet.toString());
		if (isSucc) {
			if ("login".equals(type)) {
				// Login success re-enables the one forced reconnect in startConnect and stores the
				// client id the server assigned.
				mProcess = Process.Logined;
				mConnHelperEnable = true;

				LogUtil.logNative(mContext,
						LogUtil.getLogMsg(1, TAG + ".handleResultDetail().loginsucceed!"));
				PreferencesUtil.setIsConnected(mContext, true);
				PushSDK.getInstantce(mContext).dealExpend(
						new Integer[] { Constants.EXPEND_STATE_CONN });

				mClientid = packet.getClientid();
				PreferencesUtil.setClientId(mContext, mClientid);

				String heartbeat_time = packet.getHeartbeat_time();
				// [0-9]* also matches an empty string, hence the isEmpty check. "240" sets a
				// 240000 ms gap (timeout 360000 ms) and the same alarm repeat; a number too large
				// for int throws, which handleResult catches by disconnecting.
				Pattern pattern = Pattern.compile("[0-9]*");
				Matcher isNum = pattern.matcher(heartbeat_time);
				if (isNum.matches()) {
					if (!TextUtils.isEmpty(heartbeat_time)
							&& (Integer.parseInt(heartbeat_time) > 0)) {
						this.mHeartTimeGap = Integer.parseInt(heartbeat_time)
								* 1000;
						PushSDK.getInstantce(mContext)
								.setAlarmRepeat(
										Integer.parseInt(heartbeat_time) * 1000);
					}
				}
				// Flushes the packets queued while the link was being set up.
				postToWorkerHandler(WORKER_THREAD_MSG_CHECK_MSG_LIST);
			} else if ("bind".equals(type)) {
				LogUtil.logNative(mContext,
						LogUtil.getLogMsg(1, TAG + ".handleResultDetail()_bindsucceed!"));
				PushSDK.getInstantce(mContext).dealBind(packet);
			} else if ("unbind".equals(type)) {

			}
		} else {
			if ("login".equals(type)) {
				// Falls back to Connected so another login can be sent on the same link.
				mProcess = Process.Connected;
				LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG + ".handleResultDetail().loginfailed!"));
				if (packet == null) {
					cutFromServer();
					return;
				} else {
					LogUtil.logNative(mContext, LogUtil.getLogMsg(0, TAG + ".handleResultDetail()_loginfailed!-" + packet.toString()));
					switch (packet.getCode()) {
					// sleep_time is in minutes: "15" sets nextConnectTime to now + 900000, which
					// startConnect honors even for direct connects. A zero value leaves the link
					// as it is.
					case Constants.LOGIN_CODE_SLEEP:
						Pattern pattern = Pattern.compile("[0-9]*");
						Matcher isNum = pattern.matcher(packet.getSleep_time());
						if (isNum.matches()) {
							long sleepTime = Long.parseLong(packet.getSleep_time());
							if (sleepTime > 0) {
								PreferencesUtil.setNextConnectTime(mContext,
										System.currentTimeMillis() + sleepTime
												* ONE_MIN);
								cutFromServer();
							}
						}
						break;
					// The server rejected the device id: a new id is made, every app's bind state
					// is cleared and both queues are emptied so nothing queued under the old id is
					// sent, then the link is cut.
					case Constants.CODE_IMEI_ERROR:
						UUIDUtil.changeUUID(mContext);
						PushSDKUtil.clearAllAppBindStatus(mContext);
						synchronized (packetListLock) {
							mMsgList.clear();
							mLoginList.clear();
						}
						cutFromServer();
						break;
					default:
						// Any other code retries through checkLoginList, which sends only if a
						// login is still queued.
						postToWorkerHandler(WORKER_THREAD_MSG_CHECK_LOGIN_LIST);
					}
				}
			} else if ("bind".equals(type)) {
				LogUtil.logNative(mContext,
						LogUtil.getLogMsg(0, TAG + ".handleResultDetail()_bindfailed!"));
				if (packet == null) {
					cutFromServer();
					return;
				} else {
					LogUtil.logNative(
							mContext,
							LogUtil.getLogMsg(0, TAG + ".handleResultDetail()_bindfailed!-"
									+ packet.toString()));
				}

				// A bind rejected for the device id triggers the same reset as a login rejected
				// for it.
				if (packet.getCode() == Constants.CODE_IMEI_ERROR) {
					UUIDUtil.changeUUID(mContext);
					PushSDKUtil.clearAllAppBindStatus(mContext);
					synchronized (packetListLock) {
						mMsgList.clear();
						mLoginList.clear();
					}
					cutFromServer();
				}
			} else if ("unbind".equals(type)) {

			}
		}
	}

	/**
	 * Asks the config service for push hosts, sending the device id and the array connection type;
	 * the reply is posted as MSG_GET_SERVER, whose handling stores the hosts and calls
	 * directConnect again.
	 */
	private void getPushServer() {
		HttpTransaction action = new HttpTransaction(mContext,
				"http://config.pushservice.example/config/pushserver.do", HttpRequestConstants.HTTP_GET,
				new HttpRequestCallback() {
					@Override
					public void onResponse(int responseCode, String entity) {
						if (LogUtil.ENABLE_LOG) {
							LogUtil.log4Console("Connection_Process",
									"Get Push Servers: " + entity);
						}
						Message.obtain(mHandler, MSG_GET_SERVER, responseCode,
								0, entity).sendToTarget();
					}
				});
		action.addHeader("user-agent", mUserAgent);
		action.addCommParams("udid", UUIDUtil.getUUID(mContext));
		action.addCommParams("conn-type", "array");
		action.execute();
	}

	private static final String COMMONLOG_FILENAME = "file_log.txt";

	/**
	 * Uploads the local log file if it exists. No response callback is given, and the next upload
	 * is set one day ahead as soon as the request starts, whatever its outcome.
	 */
	private void sendCommonLogInfo() {
		File logFile = new File(mContext.getFilesDir(), COMMONLOG_FILENAME);
		if (!logFile.exists()) {
			return;
		}

		OkHttpRequest request = new OkHttpRequest(HttpRequestConstants.HTTP_ASYNC, HttpRequestConstants.HTTP_POST, "http://pull.pushservice.example/report/push_operation.do", null);
		request.addParamsFile("upload", logFile);
		request.execute();

		PreferencesUtil.setCommLogUploadTime(mContext,
				System.currentTimeMillis() + ONE_DAY);
	}

	/**
	 * Sends the stored upload logs, network flow counters and, if present, the package list of
	 * push apps. When the device id starts with a fixed prefix, the phone IMEI is added as uid.
	 * The due time moves one day ahead right after the request starts.
	 */
	private void sendErrorLogInfo() {
		LogInfo logInfo = new LogInfo();
		String imei = UUIDUtil.getUUID(mContext);
		if (!TextUtils.isEmpty(imei) && imei.startsWith("SOUGOU")) {
			logInfo.setUid(PhoneUtil.getPhoneIMEI(mContext));
			logInfo.setUdid(imei);
		} else {
			logInfo.setUdid(imei);
		}
		logInfo.setClientid(mClientid);
		logInfo.setList(LogUtil.readUploadLog(mContext));
		HttpTransaction action = new HttpTransaction(mContext,
				"http://pull.pushservice.example/report/log.do", HttpRequestConstants.HTTP_POST,
				new HttpRequestCallback() {
					@Override
					public void onResponse(int responseCode, String entity) {
						Message.obtain(mHandler, MSG_SEND_ERROR_INFO,
								responseCode, 0, entity).sendToTarget();
					}
				});
		action.addHeader("user-agent", mUserAgent);
		action.addCommParams("data", logInfo.toJson());

		action.addCommParams("netFlow", NetFlowManager.getInstance(mContext)
				.getNetFlowJson().toString());

		String pushApps = PushSDKUtil
				.getAllPushAppPackagesInWorkerThread(mContext);
		if (!TextUtils.isEmpty(pushApps)) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("encryptVersion", "1.0");
				jo.put("data", pushApps);
			} catch (JSONException e) {
				if (Constants.DEBUG) {
					e.printStackTrace();
				}
			}
			action.addCommParams("pushApps", jo.toString());
		}

		action.execute();

		PreferencesUtil.setErroLogUploadTime(mContext,
				System.currentTimeMillis() + ONE_DAY);
	}

	/**
	 * FIVE_MIN is 300000 ms and THREE_MIN 180000 ms; WEEK equals ONE_WEEK, 604,800,000 ms.
	 */
	private static final int FIVE_MIN = 5 * 60 * 1000;
	private static final int THREE_MIN = 3 * 60 * 1000;
	private static final int WEEK = 7 * 24 * 3600 * 1000;

	/**
	 * Posts the collection counters as JSON; the MSG_SEND_LBS_INFO handler clears them only after
	 * a successful reply.
	 */
	private void sendLbsReportInfo() {

		SharedPreferences sp = PreferencesUtil.getPreferences(mContext,
				"push_service_setting");
		JSONObject jo = new JSONObject();
		try {
			jo.put("UUID", UUIDUtil.getUUID(mContext));
			jo.put("clientId", mClientid);
			jo.put("appId", CommonInfo.getInstance().getAppId());
			jo.put("collect_data_sum", sp.getInt("collect_data_sum", 0));
			jo.put("collect_counter", sp.getInt("collect_counter", 0));
			jo.put("upload_data_sum", sp.getInt("upload_data_sum", 0));
			jo.put("upload_counter", sp.getInt("upload_counter", 0));
			jo.put("exceed_counter", sp.getInt("exceed_counter", 0));
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}

		OkHttpRequest request = new OkHttpRequest(HttpRequestConstants.HTTP_ASYNC, HttpRequestConstants.HTTP_POST, "http://pull.pushservice.example/report/consumption", 
				new HttpRequestCallback() {

					@Override
					public void onResponse(int responseCode, String entity) {
						Message.obtain(mHandler, MSG_SEND_LBS_INFO,
								responseCode, 0, entity).sendToTarget();
					}
		});
		HttpRequestContentParams contentParams = request.getmContentParams();
		HttpRequestHeaderParams headerParams = request.getmHeaderParams();
		headerParams.addHeaderParams("user-agent", mUserAgent);
		contentParams.addTextParams("data", jo.toString());
		request.execute();
		
		// 发送信息后设置一个三分钟定时，防止上传出错时无任何操作情况
		sp.edit()
				.putLong("next_lbs_report_time",
						System.currentTimeMillis() + THREE_MIN)
				.apply();
	}

	/**
	 * The next request time is set an hour ahead before asking, so a failed or unanswered request
	 * is retried after an hour; a good reply overwrites it in getDynamicConfigInfo.
	 */
	private void getDynamicConfig() {
		DynasticConfigPreferences
				.getInstance(mContext).writeRequestCycle(
						System.currentTimeMillis() + ONE_HOUR);
		JSONObject jo = new JSONObject();
		try {
			jo.put("udid", UUIDUtil.getUUID(mContext));
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		
		OkHttpRequest request = new OkHttpRequest(HttpRequestConstants.HTTP_ASYNC, HttpRequestConstants.HTTP_GET,
				"http://config.pushservice.example/config/sdk", new HttpRequestCallback() {
					@Override
					public void onResponse(int responseCode, String entity) {
						Message.obtain(mHandler, MSG_DYNAMIC_CONFIG,
								responseCode, 0, entity).sendToTarget();
					}
				});
		HttpRequestHeaderParams headerParams = request.getmHeaderParams();
		HttpRequestContentParams contentParams = request.getmContentParams();
		headerParams.addHeaderParams("user-agent", mUserAgent);
		contentParams.addTextParams("data", jo.toString());
		request.execute();
	}

	// just for debug
	private void sendBro(String s) {
		if (Constants.DEBUG) {
			Intent intent = new Intent("com.push.log");
			intent.putExtra("log", s);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Times a TCP connect to every stored host in the background and saves the sorted result under
	 * the wifi or mobile flag, where later directConnect calls read it.
	 */
	class CalculateNetSpeedTask extends AsyncTask<Object, Object, Object> {
		private boolean mWifiFlag;

		public CalculateNetSpeedTask(boolean wifi) {
			mWifiFlag = wifi;
		}

		@Override
		protected Object doInBackground(Object... params) {
			ServerPush[] srcList = HostsPreferences.getInstances(mContext)
					.readHosts();
			if (srcList == null || srcList.length == 0) {
				return null;
			}
			// One slot per stored host, filled in stored order before sorting.
			SortedServerPush[] desList = new SortedServerPush[srcList.length];
			for (int i = 0; i < srcList.length; i++) {
				String host = srcList[i].getHost();
				int port = Integer.parseInt(srcList[i].getPort());
				long startTime = 0, stopTime = 0;
				try {
					startTime = System.currentTimeMillis();
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), 10000);
					stopTime = System.currentTimeMillis();
					s.close();
				} catch (Exception e) {
					// A failed or timed-out connect is charged its elapsed time plus 10000 ms, so
					// a refusal after 200 ms scores 10200.
					stopTime = System.currentTimeMillis() + 10000;
				}
				SortedServerPush item = new SortedServerPush();
				item.setHost(srcList[i].getHost());
				item.setPort(srcList[i].getPort());
				item.setResponseTime(stopTime - startTime);
				LogUtil.logNative(mContext,"itemHost:" + item.getHost() + ",itemPort:" + item.getPort() + ",itemTime:" + item.getResponseTime());
				desList[i] = item;
			}
			// Orders by SortedServerPush's natural ordering.
			Arrays.sort(desList);
			HostsPreferences.getInstances(mContext).writeSortedHosts(mWifiFlag,
					desList);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns 0 until the first frame arrives.
	 */
	public long getmLastHeartTime() {
		return mLastHeartTime;
	}
}
