package com.evrovan.udp.push.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按文件名读写私有偏好设置, context为null时读返回默认值, 写不做任何事
 */
public class BasePreferences {

	private static SharedPreferences getPrefs(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static void writeBoolPrefs(Context context, String fileName, String key, boolean value) {
		if (context != null) {
			getPrefs(context, fileName).edit().putBoolean(key, value).commit();
		}
	}

	public static boolean readBoolPrefs(Context context, String fileName, String key, boolean defValue) {
		return context == null ? defValue : getPrefs(context, fileName).getBoolean(key, defValue);
	}

	public static void writeStringPrefs(Context context, String fileName, String key, String value) {
		if (context != null) {
			getPrefs(context, fileName).edit().putString(key, value).commit();
		}
	}

	public static String readStringPrefs(Context context, String fileName, String key, String defValue) {
		return context == null ? defValue : getPrefs(context, fileName).getString(key, defValue);
	}

	public static void writeIntPrefs(Context context, String fileName, String key, int value) {
		if (context != null) {
			getPrefs(context, fileName).edit().putInt(key, value).commit();
		}
	}

	public static int readIntPrefs(Context context, String fileName, String key, int defValue) {
		return context == null ? defValue : getPrefs(context, fileName).getInt(key, defValue);
	}

	public static void writeLongPrefs(Context context, String fileName, String key, long value) {
		if (context != null) {
			getPrefs(context, fileName).edit().putLong(key, value).commit();
		}
	}

	public static long readLongPrefs(Context context, String fileName, String key, long defValue) {
		return context == null ? defValue : getPrefs(context, fileName).getLong(key, defValue);
	}

	public static void clearPrefs(Context context, String fileName) {
		if (context != null) {
			getPrefs(context, fileName).edit().clear().commit();
		}
	}
}
