/*
 * Wraps SharedPreferences access for the push service. Four factory methods open a file named
 * "<package>.<sub>" or "<parent>.<sub>", either private or world-readable, always with
 * MODE_MULTI_PROCESS. Every other method reads or writes one key in the own-package file
 * "push_service_setting", opened through getPreferences. A key written by one method is therefore
 * seen by every other method using the same key string, such as client_id, written by both
 * setClientId and putClientId. Writes use apply(), which updates the in-memory values at once and
 * saves to disk in the background. With a null context, setters do nothing and getters return a
 * fixed fallback, which sometimes differs from the stored default.
 */
package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 获取偏好设置
 *
 */
public class PreferencesUtil {

    /**
     * 可向其他程序共享数据的偏好设置
     *
     * @param context {@link Context}
     * @param subName String
     * @return {@link SharedPreferences}
     */
    public static SharedPreferences tryGetPublicPreferences(Context context, String subName) {
        // A null context or an empty subName gives null instead of a default file, so callers must
        // null-check before use.
        if (context == null || TextUtils.isEmpty(subName))
            return null;

        // With package "com.example.app" and subName "cfg", the file name is
        // "com.example.app.cfg". The same name in getPreferences gives the private variant of that
        // file name.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "." + subName,
                Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences;
    }

    /**
     * 可向其他程序共享数据的偏好设置
     *
     * @param context {@link Context}
     * @param parentName String
     * @param subName String
     * @return {@link SharedPreferences}
     */
    public static SharedPreferences tryGetPublicPreferences(Context context, String parentName, String subName) {
        if (context == null || TextUtils.isEmpty(parentName) || TextUtils.isEmpty(subName))
            return null;

        // parentName replaces the own package name, so parentName "com.other" with subName "cfg"
        // opens "com.other.cfg", still inside this app's own data directory.
        SharedPreferences sharedPreferences = context.getSharedPreferences(parentName + "." + subName,
                Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences;
    }

    /**
     * 仅程序自身偏好设置
     *
     * @param context 应用上下文
     * @param subName String
     * @return {@link SharedPreferences}
     */
    public static SharedPreferences getPreferences(Context context, String subName) {
        if (context == null || TextUtils.isEmpty(subName))
            return null;

        // MODE_MULTI_PROCESS makes getSharedPreferences re-check the file for changes even when
        // already loaded. Values written by another process are picked up only on a later call to
        // this method, not through an instance already held.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "." + subName,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences;
    }

    /**
     * 仅程序自身偏好设置
     *
     * @param context 应用上下文
     * @param parentName String
     * @param subName String
     * @return {@link SharedPreferences}
     */
    public static SharedPreferences getPreferences(Context context, String parentName, String subName) {
        if (context == null || TextUtils.isEmpty(parentName) || TextUtils.isEmpty(subName))
            return null;

        // Same naming rule as the public two-name variant, but with MODE_PRIVATE; with null
        // arguments it returns null just like the other factories.
        SharedPreferences sharedPreferences = context.getSharedPreferences(parentName + "." + subName,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences;
    }

    // ----------------------------------------------------------------------
    //  地图SDK收集相关SharedPreferences操作
    // ----------------------------------------------------------------------
    /**
     * 设置地图SDK开启状态
     *
     * @param context 应用上下文
     * @param state 状态
     */
    public static void putLbsCollectStatus(Context context, boolean state) {
        if (context == null)
            return;

        // map_sdk_state is read back by both getLbsCollectStatus and getLbsCollectState, each with
        // default false.
        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("map_sdk_state", state);
        editor.apply();
    }

    /**
     * 获取地图SDK开启状态
     *
     * @param context 应用上下文
     * @return 是否开启
     */
    public static boolean getLbsCollectStatus(Context context) {
        // The null-context fallback false matches the stored default, so a missing context and an
        // unset key read the same.
        if (context == null)
            return false;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        return sp.getBoolean("map_sdk_state", false);
    }

    /**
     * Joins five counters, in this fixed order: collect sum, collect count, upload sum, upload
     * count, exceed count. Unlike the other getters here, a null context returns null rather than
     * a default.
     */
    public static String getLbsCollectStatistics(Context context) {
        if (context == null)
            return null;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        int collectDataSum = sp.getInt("collect_data_sum", 0);
        int collectCounter = sp.getInt("collect_counter", 0);
        int uploadDataSum = sp.getInt("upload_data_sum", 0);
        int uploadCounter = sp.getInt("upload_counter", 0);
        int exceedCounter = sp.getInt("exceed_counter", 0);

        // Counters 120, 3, 100, 2 and 1 give "120:3:100:2:1". A store with none of these keys
        // gives "0:0:0:0:0", because each getInt falls back to 0.
        return collectDataSum + ":" + collectCounter + ":" + uploadDataSum + ":" + uploadCounter + ":" + exceedCounter;
    }

    // ----------------------------------------------------------------------
    //  推送服务相关SharedPreferences操作
    // ----------------------------------------------------------------------
    /**
     * 设置推送服务是否可用
     *
     * @param context 应用上下文
     * @param enabled 是否可用
     */
    public static void putPushServiceEnabledStatus(Context context, boolean enabled) {
        // Stored under push_service_enabled, the key getPushServiceEnabledStatus reads.
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("push_service_enabled", enabled);
        editor.apply();
    }

    /**
     * 获取推送服务是否可用
     *
     * @param context 应用上下文
     * @param defValue 默认值
     * @return 是否可用
     */
    public static boolean getPushServiceEnabledStatus(Context context, boolean defValue) {
        // A null context returns false regardless of defValue. With a context, defValue only
        // applies when the key has never been written.
        if (context == null)
            return false;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        return sp.getBoolean("push_service_enabled", defValue);
    }

    /**
     * 设置消息是否显示在通知栏的状态
     *
     * @param context 应用上下文
     * @param enabled 状态
     */
    public static void putNotificationDisplayStatus(Context context, boolean enabled) {
        // noti_display is the only key getNotificationDisplayStatus reads.
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("noti_display", enabled);
        editor.apply();
    }

    /**
     * 获取消息是否显示在通知栏的状态
     *
     * @param context 应用上下文
     * @return 状态
     */
    public static boolean getNotificationDisplayStatus(Context context) {
        // A null context reads as false even though an unset key reads as true, so the two cases
        // give opposite results.
        if (context == null)
            return false;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        // 默认为开启状态
        return sp.getBoolean("noti_display", true);
    }

    /**
     * 设置通知响铃的状态
     *
     * @param context 应用上下文
     * @param enabled 状态
     */
    public static void putNotificationRingStatus(Context context, boolean enabled) {
        // Overwrites noti_ring; nothing here compares the new value with the old one.
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("noti_ring", enabled);
        editor.apply();
    }

    /**
     * 获取通知响铃的状态
     *
     * @param context 应用上下文
     * @return 状态
     */
    public static boolean getNotificationRingStatus(Context context) {
        // As with the display flag, a null context gives false while an unset key gives true.
        if (context == null)
            return false;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        // 默认为开启状态
        return sp.getBoolean("noti_ring", true);
    }

    /**
     * 设置通知是否震动的状态
     *
     * @param context 应用上下文
     * @param enabled 状态
     */
    public static void putNotificationVibrateStatus(Context context, boolean enabled) {
        // Written under noti_vibrate, the key getNotificationVibrateStatus reads.
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("noti_vibrate", enabled);
        editor.apply();
    }

    /**
     * 获取是否震动通知的状态
     *
     * @param context 应用上下文
     * @return 状态
     */
    public static boolean getNotificationVibrateStatus(Context context) {
        // The same split as the ring and display getters: false for a null context, true for an
        // unset key.
        if (context == null)
            return false;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        // 默认为开启状态
        return sp.getBoolean("noti_vibrate", true);
    }
    /**
     * 异常日志上传时间
     *
     * @param context 应用上下文
     * @return 下次上传日志的时间
     */
    public static long getErroLogUploadTime(Context context) {
        // next_log_time is written by both setErroLogUploadTime and setErroLogUploadEnable, and
        // reads 0 when never set.
        if (context == null)
            return 0L;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        return setting.getLong("next_log_time",0L);
    }

    /**
     * 设置上次网络类型
     *
     * @param context 应用上下文
     * @param netWorkType 传入网络类型
     */
    public static void setLastNetType(Context context, String netWorkType) {
        if (context == null)
            return;

        // The string is stored as given. Passing null to putString removes the key, following the
        // SharedPreferences editor contract.
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        setting.edit().putString("last_net_type", netWorkType).apply();
    }

    /**
     * 通用日志上传时间
     *
     * @param context 应用上下文
     * @return 下次上传日志的时间
     */
    public static long getCommLogUploadTime(Context context) {
        if (context == null)
            return 0L;

        // commlog_upload_next_time is shared with setCommLogUploadTime and setCommLogUploadEnable,
        // and reads 0 when never set.
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        return setting.getLong("commlog_upload_next_time", 0L);
    }

    /**
     * 获取地图的开启状态
     *
     * @param context 应用上下文
     * @return 地图收集的是否开启状态
     */
    public static boolean getLbsCollectState(Context context) {
        // Reads the same key with the same default as getLbsCollectStatus, so the two always
        // return the same value.
        if (context == null)
            return false;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        return sp.getBoolean("map_sdk_state", false);
    }

    /**
     * 设置下次连接时间
     *
     * @param context 应用上下文
     * @param nextConnectTime 传入时间
     */
    public static void setNextConnectTime(Context context, long nextConnectTime) {
        if (context == null)
            return;

        // The key is spelled "next_connext_time", and putNextConnectTime and getNextConnectTime
        // use that same spelling. Changing the string in only one place would split the value
        // across two keys.
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        setting.edit().putLong("next_connext_time", nextConnectTime).apply();
    }

    /**
     * 设置当前是否连接
     *
     * @param context 应用上下文
     * @param isConncet 是否连接状态
     */
    public static void setIsConnected(Context context, boolean isConncet) {
        if (context == null)
            return;

        // Stored under is_connected as a plain boolean.
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        setting.edit().putBoolean("is_connected", isConncet).apply();
    }

    /**
     * 设置Client ID
     *
     * @param context 应用上下文
     * @param clientId ClientId
     */
    public static void setClientId(Context context, String clientId) {
        if (context == null)
            return;

        // Writes the same client_id key as putClientId, so a later call to either one replaces the
        // value the other stored.
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        setting.edit().putString("client_id", clientId).apply();
    }

    /**
     * 设置异常日志上传时间
     *
     * @param context 应用上下文
     * @param uploadTime 上传时间
     */
    public static void setErroLogUploadTime(Context context, long uploadTime) {
        if (context == null)
            return;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        setting.edit().putLong("next_log_time", uploadTime).apply();
    }

    /**
     * 通用日志上传时间
     *
     * @param context 应用上下文
     * @param uploadTime 上传时间
     */
    public static void setCommLogUploadTime(Context context, long uploadTime) {
        if (context == null)
            return;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        setting.edit().putLong("commlog_upload_next_time", uploadTime).apply();
    }

    /**
     * 获取异常日志上传开关状态
     *
     * @param context 应用上下文
     * @return 异常日志上传开关状态
     */
    public static boolean getErroLogUploadEnable(Context context) {
        // Both the null-context fallback and the unset default are true, so error-log upload is on
        // unless it has been explicitly turned off.
        if (context == null)
            return true;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        return setting.getBoolean("errolog_upload_flag", true);
    }

    /**
     * 设置异常日志上传开关状态
     *
     * @param context 应用上下文
     * @param enable 是否可上传
     */
    public static void setErroLogUploadEnable(Context context, boolean enable) {
        if (context == null)
            return;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        // Turning the flag on or off also resets next_log_time to the current time in the same
        // edit, so both values are applied together.
        setting.edit().putBoolean("errolog_upload_flag", enable)
                .putLong("next_log_time", System.currentTimeMillis()).apply();
    }

    /**
     * 获取通用日志上传开关状态
     *
     * @param context 应用上下文
     * @return 通用日志上传开关状态
     */
    public static boolean getCommLogUploadEnable(Context context) {
        if (context == null)
            return false;

        // Unlike the error-log flag, common-log upload defaults to false, both for a null context
        // and for an unset key.
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        return setting.getBoolean("commlog_upload_flag", false);
    }

    /**
     * 设置通用日志上传开关状态
     *
     * @param context 应用上下文
     * @param enable 是否可上传
     */
    public static void setCommLogUploadEnable(Context context, boolean enable) {
        if (context == null)
            return;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        // Like setErroLogUploadEnable, this changes the flag and resets commlog_upload_next_time
        // to the current time in one edit.
        setting.edit().putBoolean("commlog_upload_flag", enable)
                .putLong("commlog_upload_next_time", System.currentTimeMillis()).apply();
    }

    /**
     * 获取激活开关状态
     *
     * @param context 应用上下文
     * @return 激活开关状态
     */
    public static boolean getActiveEnable(Context context) {
        if (context == null)
            return false;

        // active_enable reads false until setActiveEnable stores true.
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        return setting.getBoolean("active_enable", false);
    }

    /**
     * 设置激活开关
     *
     * @param context 应用上下文
     * @param enable 激活开关
     */
    public static void setActiveEnable(Context context, boolean enable) {
        if (context == null)
            return;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        // Overwrites active_enable, the key getActiveEnable reads.
        setting.edit().putBoolean("active_enable", enable).apply();
    }

    /**
     * 获取当前SDK的版本
     *
     * @param context 应用上下文
     * @return 当前版本
     */
    public static String getSDKVersion(Context context) {
        if (context == null)
            return "";

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        // Returns "" both when sdk_version was never saved and when the context is null.
        return setting.getString("sdk_version", "");
    }

    /**
     * 保存当前SDK的版本
     *
     * @param context 应用上下文
     * @param version 传入的版本
     */
    public static void setSDKVersion(Context context, String version) {
        if (context == null)
            return;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        // A null version removes sdk_version, so getSDKVersion then returns "".
        setting.edit().putString("sdk_version", version).apply();
    }

    /**
     * 保存优先级
     *
     * @param context 应用上下文
     * @param priority 优先级
     */
    public static void setPriority(Context context, long priority) {
        if (context == null)
            return;

        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        // Stored under priority as a long.
        setting.edit().putLong("priority", priority).apply();
    }

    /**
     * 保存Client ID
     *
     * @param context 应用上下文
     * @param clientId 传入的ClientId
     */
    public static void putClientId(Context context, String clientId) {
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        // Same key as setClientId. Both write with apply, so a later call overwrites an earlier
        // one.
        editor.putString("client_id", clientId);
        editor.apply();
    }

    /**
     * 获取Client ID
     *
     * @param context 应用上下文
     * @return 当前ClientId
     */
    public static String getClientId(Context context) {
        if (context == null)
            return "";

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        // "" means no client ID has been stored yet, and is also the null-context result.
        return sp.getString("client_id", "");
    }

    /**
     * 保存下次活跃时间
     *
     * @param context 应用上下文
     * @param t 下次活跃时间
     */
    public static void putActiveTime(Context context, long t) {
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        // next_active_time holds whatever value the caller passes; nothing here checks or adjusts
        // it.
        editor.putLong("next_active_time", t);
        editor.apply();
    }

    /**
     * 获取下次活跃时间
     *
     * @param context 应用上下文
     * @return 下次活跃的时间
     */
    public static long getActiveTime(Context context) {
        // A null context gives -1, which is kept apart from the stored default of 0 for an unset
        // key.
        if (context == null)
            return -1;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        return sp.getLong("next_active_time", 0);
    }

    /**
     * 保存下次非活跃时间
     *
     * @param context 应用上下文
     * @param t 下次非活跃时间
     */
    public static void putInActiveTime(Context context, long t) {
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        // Stored under next_inactive_time, the key getInActiveTime reads.
        editor.putLong("next_inactive_time", t);
        editor.apply();
    }

    /**
     * 获取下次非活跃时间
     *
     * @param context 应用上下文
     * @return 下次非活跃时间
     */
    public static long getInActiveTime(Context context) {
        // Like getActiveTime, -1 means no context and 0 means the key was never written.
        if (context == null)
            return -1;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        return sp.getLong("next_inactive_time", 0);
    }

    /**
     * 保存 上次连接时间
     *
     * @param context 应用上下文
     * @param t 上次连接时间
     */
    public static void putLastConnectTime(Context context, long t) {
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        // last_connect_time is overwritten with each call.
        editor.putLong("last_connect_time", t);
        editor.apply();
    }

    /**
     * 获取上次连接时间
     *
     * @param context 应用上下文
     * @return 上次连接时间
     */
    public static long getLastConnectTime(Context context) {
        // Unlike the active-time getters, a null context and an unset key both give 0 here.
        if (context == null)
            return 0;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        return sp.getLong("last_connect_time", 0);
    }

    /**
     * 保存下次连接时间
     *
     * @param context 应用上下文
     * @param t 下次连接时间
     */
    public static void putNextConnectTime(Context context, long t) {
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        // Same key as setNextConnectTime, so the two setters are interchangeable.
        editor.putLong("next_connext_time", t);
        editor.apply();
    }

    /**
     * 获取下次连接时间
     *
     * @param context 应用上下文
     * @return 下次连接时间
     */
    public static long getNextConnectTime(Context context) {
        // Reads the "next_connext_time" key written by both next-connect setters, giving 0 when
        // unset.
        if (context == null)
            return 0;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        return sp.getLong("next_connext_time", 0);
    }

    /**
     * 保存连接网络状态Wifi连接次数
     *
     * @param context 应用上下文
     * @param nums Wifi连接次数
     */
    public static void putWifiConnectNum(Context context, int nums) {
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        // Stores the given total and overwrites the old one. Counting a new connection means
        // reading getWifiConnectNum first and writing back the sum.
        editor.putInt("wifi_nums", nums);
        editor.apply();
    }

    /**
     * 获取连接网络状态Wifi连接次数
     *
     * @param context 应用上下文
     * @return 连接网络状态Wifi连接次数
     */
    public static int getWifiConnectNum(Context context) {
        if (context == null)
            return 0;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        // Returns 0 both for an unset key and for a null context.
        return sp.getInt("wifi_nums", 0);
    }

    /**
     * 保存连接网络状态Mobile连接次数
     *
     * @param context 应用上下文
     * @param nums Mobile连接次数
     */
    public static void putMobileConnectNum(Context context, int nums) {
        if (context == null)
            return;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        SharedPreferences.Editor editor = sp.edit();
        // Like the Wi-Fi count, this replaces mobile_nums with the given total rather than adding
        // to it.
        editor.putInt("mobile_nums", nums);
        editor.apply();
    }

    /**
     * 获取连接网络状态Mobile连接次数
     *
     * @param context 应用上下文
     * @return 连接网络状态Mobile连接次数
     */
    public static int getMobileConnectNum(Context context) {
        if (context == null)
            return 0;

        SharedPreferences sp = getPreferences(context, "push_service_setting");
        // Reads mobile_nums, with 0 when nothing has been stored.
        return sp.getInt("mobile_nums", 0);
    }

    /**
     * 保存最近一次被激活的时间
     *
     * @param context 应用上下文
     * @param ts 最近一次被激活的时间时间戳
     */
    public static void setLastActiveTimeStamp(Context context, long ts) {
        if (context == null)
            return;

        // Opens the file, edits and applies in one chained expression; no intermediate reference
        // is kept.
        PreferencesUtil.getPreferences(context, "push_service_setting").edit().putLong("last_active_ts", ts)
                .apply();
    }

    /**
     * 获取最近一次被激活的时间
     *
     * @param context 应用上下文
     * @return 最近一次被激活的时间时间戳
     */
    public static long getLastActiveTimeStamp(Context context) {
        if (context == null)
            return 0;

        // last_active_ts reads 0 when never stored, the same as the null-context result.
        return PreferencesUtil.getPreferences(context, "push_service_setting").getLong("last_active_ts", 0);
    }

}
