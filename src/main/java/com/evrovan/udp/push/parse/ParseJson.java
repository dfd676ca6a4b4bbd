package com.evrovan.udp.push.parse;

import android.content.Context;

import com.evrovan.udp.push.common.CommonInfo;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.common.Constants.ICtrCommand;
import com.evrovan.udp.push.packet.BasicHttpMessage;
import com.evrovan.udp.push.packet.HostEntity;
import com.evrovan.udp.push.packet.Message;
import com.evrovan.udp.push.packet.ServerPacket;
import com.evrovan.udp.push.packet.ServerPush;
import com.evrovan.udp.push.statistics.ActiveManager;
import com.evrovan.udp.push.statistics.LbsManager;
import com.evrovan.udp.push.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析服务器返回的JSON, 解析失败时返回null
 */
public class ParseJson {

	public static BasicHttpMessage parseBasicHttp(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			BasicHttpMessage message = new BasicHttpMessage();
			message.setCode(jo.getString("code"));
			message.setData(jo.optString("data", null));
			return message;
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * 例如 {"time_interval":"3600000","array":[{"host":"push.example","port":"8000"}]}
	 */
	public static HostEntity parseHostEntity(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			JSONArray array = jo.getJSONArray(HostEntity.ARRAY);
			ServerPush[] hosts = new ServerPush[array.length()];
			for (int i = 0; i < array.length(); i++) {
				hosts[i] = ServerPush.parseToServerPush(array.getJSONObject(i).toString());
			}
			HostEntity entity = new HostEntity();
			entity.setTimeInterval(jo.getString(HostEntity.TIME_INTERVAL));
			entity.setArray(hosts);
			return entity;
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	public static Message parseMessage(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			Message message = new Message();
			message.setId(jo.optString("id", null));
			message.setAppid(jo.optString("appid", null));
			message.setMessage_type(jo.optString("message_type", null));
			message.setPayload(jo.optString("payload", null));
			message.setData(jo.optString("data", null));
			message.setMsg_key(jo.optString("msg_key", null));
			message.setSend_times(jo.optString("send_times", null));
			return message;
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	public static ServerPacket parseServerBack(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			ServerPacket packet = new ServerPacket();
			packet.setOp(jo.optString("op"));
			packet.setCode(jo.optInt("code"));
			packet.setMsg(jo.optString("msg", null));
			packet.setClientid(jo.optString("clientid", null));
			packet.setAppid(jo.optLong("appid"));
			packet.setHeartbeat_time(jo.optString("heartbeat_time"));
			packet.setSleep_time(jo.optString("sleep_time"));
			return packet;
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * 服务器指令(appid为1的透传消息), 例如 {"model":"collect_map_lbs","command":"start"}
	 * 或 {"command":"lbs_start"}
	 */
	public static void parseCommand(String payload) {
		try {
			JSONObject jo = new JSONObject(payload);
			String command = jo.optString(ICtrCommand.COMMAND);
			if (ICtrCommand.Lbs.MODE_VALUE.equals(jo.optString(ICtrCommand.MODEL))) {
				command = ICtrCommand.Lbs.COMMAND_START.equals(command) ? Constants.COMMAND_LBS_START
						: ICtrCommand.Lbs.COMMAND_STOP.equals(command) ? Constants.COMMAND_LBS_STOP : command;
			}
			runCommand(command);
		} catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * 执行一条指令; 也用于COMMAND intent中的command
	 */
	public static void runCommand(String command) {
		Context context = CommonInfo.getInstance().getContext();
		if (Constants.COMMAND_LBS_START.equals(command)) {
			LbsManager.getInstance().start();
		} else if (Constants.COMMAND_LBS_STOP.equals(command)) {
			LbsManager.getInstance().stop(true);
		} else if (ICtrCommand.CORE.COMMAND_COMMLOG_START.equals(command)
				|| ICtrCommand.CORE.COMMAND_COMMLOG_STOP.equals(command)) {
			PreferencesUtil.setCommLogUploadEnable(context, ICtrCommand.CORE.COMMAND_COMMLOG_START.equals(command));
		} else if (ICtrCommand.CORE.COMMAND_ERROLOG_START.equals(command)
				|| ICtrCommand.CORE.COMMAND_ERROLOG_STOP.equals(command)) {
			PreferencesUtil.setErroLogUploadEnable(context, ICtrCommand.CORE.COMMAND_ERROLOG_START.equals(command));
		} else if (ICtrCommand.CORE.COMMAND_ACTIVE_START.equals(command)) {
			PreferencesUtil.setActiveEnable(context, true);
			ActiveManager.getInstance(context).onStart();
		} else if (ICtrCommand.CORE.COMMAND_ACTIVE_STOP.equals(command)) {
			PreferencesUtil.setActiveEnable(context, false);
			ActiveManager.getInstance(context).onStop(true);
		}
	}
}
