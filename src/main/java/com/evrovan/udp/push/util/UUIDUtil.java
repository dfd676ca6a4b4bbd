/*
 * Keeps one device identifier in the push settings preferences and creates it the first time it is
 * asked for. getUUID reads the stored value and falls back to changeUUID when the value is empty.
 * changeUUID writes a fresh value that replaces the old one. Both methods are static synchronized
 * and share the class lock, so two threads can't both find the value empty and each store a
 * different one.
 */
package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.udp.push.common.Constants4Inner;

import java.util.UUID;

/**
 * 设备唯一标识, 首次使用时生成并保存在push_service_setting中
 */
public class UUIDUtil {

    public static synchronized String getUUID(Context context) {
        SharedPreferences setting = PreferencesUtil.getPreferences(context,
                Constants4Inner.PREFERENCE_PUSH_SETTING);
        // If the preferences can't be opened, the caller gets an empty string and nothing is
        // stored.
        if (setting == null) {
            return "";
        }
        String uuid = setting.getString(Constants4Inner.PARAM_UUID, "");
        if (uuid.length() == 0) {
            uuid = changeUUID(context);
        }
        return uuid;
    }

    /**
     * 生成新的UUID并保存, 旧的作废
     */
    public static synchronized String changeUUID(Context context) {
        SharedPreferences setting = PreferencesUtil.getPreferences(context,
                Constants4Inner.PREFERENCE_PUSH_SETTING);
        if (setting == null) {
            return "";
        }
        // The random UUID drops its four hyphens, leaving 32 hex digits after the prefix.
        String uuid = Constants4Inner.UUID_PREFIX + UUID.randomUUID().toString().replace("-", "");
        // commit() writes synchronously, so a getUUID call made straight after this returns the
        // same value.
        setting.edit().putString(Constants4Inner.PARAM_UUID, uuid).commit();
        return uuid;
    }
}
