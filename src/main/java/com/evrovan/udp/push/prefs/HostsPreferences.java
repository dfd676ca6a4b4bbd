/*
 * Persists the push server host list, one sorted host list per network type, and a next-time
 * string in the "push_hosts" preference file. Each list is stored as one string entry per index
 * under a prefix ("host_0", "host_1", ...). Entries are written from toString and read back with
 * ServerPush.parseToServerPush. Reading walks the indices from 0, stops at the first missing or
 * empty entry, and never reads more than 100 entries. clearAllInfo empties the whole file.
 */
package com.evrovan.udp.push.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.udp.push.packet.ServerPush;
import com.evrovan.udp.push.packet.SortedServerPush;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 推送Hosts信息相关配置<br>
 * 请用单例模式获取该类对象
 * 
 *
 */
public class HostsPreferences {
	private static final String FILE_NAME = "push_hosts";
	private static final String P_NEXT_TIME = "next_time";
	private static final String P_PREX_HOSTS = "host_";
	private static final String P_PREX_SORTED_MOBILE_HOSTED = "mobile_host_sorted_";
	private static final String P_PREX_SORTED_WIFI_HOSTED = "wifi_host_sorted_";

	private static HostsPreferences mInstance;
	private Context mContext;

	private HostsPreferences(Context context) {
		mContext = context;
	}

	public synchronized static HostsPreferences getInstances(Context context) {
		if (mInstance == null) {
			mInstance = new HostsPreferences(context);
		}
		return mInstance;
	}

	private void writeHost(String key, String host) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, key, host);
	}

	private String readHost(String key) {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME, key, "");
	}

	public void writeNextTime(String time) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_NEXT_TIME, time);
	}

	/**
	 * Returns "0" until a time has been written.
	 */
	public String readNextTime() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_NEXT_TIME, "0");
	}

	public ServerPush[] readHosts() {
		ArrayList<ServerPush> list = new ArrayList<ServerPush>();
		// For example, if host_0 and host_1 are set and host_2 is empty, the result is a
		// two-element array. If nothing is set, the result is an empty array, never null.
		for (int i = 0; i < 100; i++) {
			String value = BasePreferences.readStringPrefs(mContext, FILE_NAME,
					P_PREX_HOSTS + i, "");
			if (TextUtils.isEmpty(value)) {
				break;
			}
			ServerPush sp = ServerPush.parseToServerPush(value);
			list.add(sp);
		}
		ServerPush[] array = new ServerPush[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	public void writeHosts(ServerPush[] list) {
		if (list == null) {
			return;
		}
		// Writes only indices 0 to length-1, and an empty array writes nothing.
		for (int i = 0; i < list.length; i++) {
			writeHost(P_PREX_HOSTS + i, list[i].toString());
		}
	}

	/**
	 * The wifi flag picks the key prefix, which keeps the wifi and mobile lists apart in the same
	 * file.
	 */
	public ServerPush[] readSortedHosts(boolean wifi) {
		ArrayList<ServerPush> list = new ArrayList<ServerPush>();
		String pre = null;
		if (wifi) {
			pre = P_PREX_SORTED_WIFI_HOSTED;
		} else {
			pre = P_PREX_SORTED_MOBILE_HOSTED;
		}
		for (int i = 0; i < 100; i++) {
			String value = BasePreferences.readStringPrefs(mContext, FILE_NAME,
					pre + i, "");
			if (TextUtils.isEmpty(value)) {
				break;
			}
			ServerPush sp = ServerPush.parseToServerPush(value);
			list.add(sp);
		}
		ServerPush[] array = new ServerPush[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	public void writeSortedHosts(boolean wifi, SortedServerPush[] list) {
		if (list == null) {
			return;
		}
		// Sorts the caller's array in place by the elements' natural ordering before writing, so
		// index 0 holds the first element in that order.
		Arrays.sort(list);
		String pre = null;
		if (wifi) {
			pre = P_PREX_SORTED_WIFI_HOSTED;
		} else {
			pre = P_PREX_SORTED_MOBILE_HOSTED;
		}
		for (int i = 0; i < list.length; i++) {
			writeHost(pre + i, list[i].toString());
		}
	}

	public void clearAllInfo() {
		BasePreferences.clearPrefs(mContext, FILE_NAME);
	}
}
