/*
 * Turns app calls into intents for a push service: it reads appid and appkey (and, on initialize,
 * SdkVersion) from manifest meta-data, adds a "method" or "command" extra, and starts PushService
 * in the packages that Utils.getHighestServiceInfo reports. Most senders go through
 * startPushServiceInMainThread, which moves to the main thread, and then through startPushService.
 * That method observes a LiveData of old and new package lists and calls realStartPushService once
 * per package, each time with a rebuilt explicit intent. The static channel written by initialize
 * is read later by the bind step, so initialize should come before binding. Settings such as
 * enablement, ring, vibrate and timestamps live in preferences through PreferencesUtil, and tag
 * calls are handed to LabelManager.
 */
package com.evrovan.udp.push;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.ipc.IPCManager;
import com.evrovan.udp.push.label.LabelManager;
import com.evrovan.udp.push.util.Base64;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.PhoneUtil;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.PushSDKUtil;
import com.evrovan.udp.push.util.Utils;

import java.util.List;

public class PushManager {
    /**
     * Length of the throttle window in milliseconds. active and inActive each store their own
     * deadline, now plus this value, and skip any call that arrives before that deadline.
     */
    private static final int ACTIVE_INTERVAL = 10 * 1000; // 10s

    /**
     * Shared across calls: initialize writes it and bindPushServiceInMainThread reads it. That
     * method replaces an empty value with "channel_null" in this field, so the replacement stays
     * for later binds.
     */
    private static String channel = "";

    /**
     * Returns the same literal that bindPushServiceInMainThread sends as sdk_version and that
     * initialize compares the manifest SdkVersion against.
     */
    public static String getPushSDKVersion() {
        return "4.2";
    }

    @MainThread
    public static LiveData<Boolean> isPushConnected(Context context) {
        return Utils.isPushConnected(context);
    }

    public static void setPushServiceEnabled(Context context, boolean enabled) {
        PreferencesUtil.putPushServiceEnabledStatus(context, enabled);
    }

    /**
     * Manifest meta-data supplies the default, which is passed to PreferencesUtil as the fallback
     * for the stored flag. If there is no meta-data, or the package lookup throws, the result is
     * false whatever was stored. Example: meta-data without PushServiceEnabledDefault passes true
     * as the default.
     */
    public static boolean getPushServiceEnabled(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (appInfo != null && appInfo.metaData != null) {
            boolean metaEnable = appInfo.metaData.getBoolean("PushServiceEnabledDefault", true);
            return PreferencesUtil.getPushServiceEnabledStatus(context, metaEnable);
        }
        return false;
    }

    public static void setNotificationDisplay(Context context, boolean display) {
        PreferencesUtil.putNotificationDisplayStatus(context, display);
    }

    public static boolean getNotificationDisplay(Context context) {
        return PreferencesUtil.getNotificationDisplayStatus(context);
    }

    /**
     * Shorthand for the three-argument overload with target26 set to false.
     */
    public static void initialize(final Context context, String channel) {
        PushManager.initialize(context, channel, false);
    }

    public static void initialize(final Context context, String channel, boolean target26) {
        // Stored before any service start, so the bind triggered below sends this channel.
        PushManager.channel = channel;
        // 初始化label
        LabelManager.getInstance().init(context);
        // outUsed true makes a bind follow the start; isDirect false puts direct_connect false
        // into the start_push intent.
        initializeInMainThread(context, true, false);
    }

    /**
     * Runs initialization inline when already on the main thread and posts it otherwise. An
     * exception while posting is swallowed, and in that case nothing is initialized.
     */
    private static void initializeInMainThread(final Context context, final boolean outUsed,
                                               final boolean isDirect) {
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                initialize(context, outUsed, isDirect);
            }
        };

        if (Utils.isInMainThread()) {
            initTask.run();
        } else {
            try {
                Utils.mainThreadHandler().post(initTask);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public static void directConnect(Context context) {
        // Same path as initialize, but it puts direct_connect true into start_push and neither
        // sets the channel nor initialises LabelManager.
        initializeInMainThread(context, true, true);
    }

    /**
     * Binding always happens on the main thread. From another thread the work is posted, and this
     * method returns before the bind runs.
     */
    public static void bindPushService(final Context context) {
        if (Utils.isInMainThread()) {
            bindPushServiceInMainThread(context);
        } else {
            Utils.mainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    bindPushServiceInMainThread(context);
                }
            });
        }
        return;
    }

    /**
     * Builds the bind_push request from manifest meta-data and stored state. Any exception,
     * including a failed package lookup, is caught and only printed when Constants.DEBUG is set,
     * so the bind is then skipped without notice.
     */
    private static void bindPushServiceInMainThread(Context context) {
        if (context == null) {
            return;
        }

        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // Because getInt defaults to 0, a missing appid is sent as the string "0". The
                // same happens for an appid entry whose value is not an int, since Bundle returns
                // the default on a type mismatch.
                String appId = appInfo.metaData.getInt("appid", 0) + "";
                String appkey = appInfo.metaData.getString("appkey");
                String sdkVersion = "4.2";

                SharedPreferences sharedPreferences = PreferencesUtil
                        .getPreferences(context, "push_service_setting");
                // The appid under push_service_setting is rewritten on each bind, active, inActive
                // and initialize call, replacing the earlier value.
                sharedPreferences.edit().putString("appid", appId).apply();

                Intent intent = createMethodIntent(context);
                intent.putExtra("method", "bind_push");
                intent.putExtra("app_id", appId);
                intent.putExtra("app_key", appkey);
                intent.putExtra("app_version", PhoneUtil.getApplicationVersion(context));
                intent.putExtra("package", packageName);
                intent.putExtra("sdk_version", sdkVersion);
                // The version recorded earlier in preferences travels alongside the literal
                // sdk_version.
                intent.putExtra("record_sdk_version", PreferencesUtil.getSDKVersion(context));
                // The replacement is written to the static field, so later binds keep sending
                // "channel_null" until initialize stores a new channel.
                if(TextUtils.isEmpty(channel)) {
                    channel = "channel_null";
                }
                intent.putExtra("sg_push_channel", channel);
                startPushServiceInMainThread(context, intent);

            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * Sends the activity method, throttled so that at most one request starts per ACTIVE_INTERVAL.
     */
    public static void active(Context context) {
        if (context == null) {
            return;
        }
        // 在10s以内，不发送active包
        long activeTime = PreferencesUtil.getActiveTime(context);
        long curTime = System.currentTimeMillis();
        // Example: a call at 1,000,000 ms stores 1,010,000. A call at 1,004,000 ms returns here
        // without sending, and one at 1,010,000 ms passes. A stored 0 means nothing has been sent
        // yet.
        if (activeTime != 0 && curTime < activeTime) {
            return;
        }
        // The deadline is written before the manifest lookup, so a call that then fails still
        // opens a new 10 s window.
        PreferencesUtil.putActiveTime(context, curTime + ACTIVE_INTERVAL);

        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String appId = appInfo.metaData.getInt("appid", 0) + "";
                String appkey = appInfo.metaData.getString("appkey");

                SharedPreferences sharedPreferences = PreferencesUtil
                        .getPreferences(context, "push_service_setting");
                sharedPreferences.edit().putString("appid", appId).apply();

                Intent intent = createMethodIntent(context);
                // The activity request carries only package, app_id and app_key, with no channel
                // or version extras.
                intent.putExtra("method", "activity");
                intent.putExtra("package", packageName);
                intent.putExtra("app_id", appId);
                intent.putExtra("app_key", appkey);

                startPushServiceInMainThread(context, intent);
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * Mirrors active but keeps a separate stored deadline, so an active call does not block an
     * inActive call in the same window.
     */
    public static void inActive(Context context) {
        if (context == null) {
            return;
        }
        // 在10s以内，不发送inactive包
        long activeTime = PreferencesUtil.getInActiveTime(context);
        long curTime = System.currentTimeMillis();
        if (activeTime != 0 && curTime < activeTime) {
            return;
        }
        PreferencesUtil.putInActiveTime(context, curTime + ACTIVE_INTERVAL);

        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String appId = appInfo.metaData.getInt("appid", 0) + "";
                String appkey = appInfo.metaData.getString("appkey");

                SharedPreferences sharedPreferences = PreferencesUtil.getPreferences(context,
                        "push_service_setting");
                sharedPreferences.edit().putString("appid", appId).apply();

                Intent intent = createMethodIntent(context);
                intent.putExtra("method", "in_activity");
                intent.putExtra("package", packageName);
                intent.putExtra("app_id", appId);
                intent.putExtra("app_key", appkey);
                startPushServiceInMainThread(context, intent);
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

        return;
    }

    // Notification点击以后发送确认消息
    public static void clickPayload(Context context, String appId, String msgId) {
        // Uses the CLICK_ACK action and sets no method extra, so realStartPushService forwards
        // this action with a null method. appId comes from the caller, not from the manifest.
        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent("com.evrovan.pushservice.action.payload.CLICK_ACK");
            intent.putExtra("app_id", appId);
            intent.putExtra("message_id", msgId);
            startPushServiceInMainThread(context, intent);
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

        return;
    }

    static void unBind(Context context, String removePackage) {
        if (context == null) {
            return;
        }

        try {
            String packageName = context.getPackageName();
            // A request naming this app's own package is dropped here. A null removePackage does
            // not throw, because equals(null) returns false.
            if (packageName.equals(removePackage)) {
                return;
            }

            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String appId = appInfo.metaData.getInt("appid", 0) + "";
                String appkey = appInfo.metaData.getString("appkey");

                SharedPreferences sharedPreferences = PreferencesUtil.getPreferences(context,
                        packageName, "push_service_setting");
                sharedPreferences.edit().putString("appid", appId).apply();

                Intent intent = createMethodIntent(context);
                intent.putExtra("method", "unbind_push");
                // Here the package extra names the package being removed. In the other requests it
                // is this app's own package.
                intent.putExtra("package", removePackage);
                intent.putExtra("app_id", appId);
                intent.putExtra("app_key", appkey);
                startPushServiceInMainThread(context, intent);
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        return;
    }

    /**
     * Sends start_push and then, if outUsed is set, binds. It calls startPushService directly, so
     * it must already run on the main thread, which initializeInMainThread ensures. If the
     * meta-data lookup fails, appId, appkey and packageName stay null and are still stored and
     * sent.
     */
    static void initialize(final Context context, final boolean outUsed, final boolean isDirect) {
        if (context == null) {
            return;
        }
        String appId = null;
        String appkey = null;
        String packageName = null;
        // Stays 0 when SdkVersion is absent, and the version check below then fails.
        float sdkVersion = 0;

        try {
            packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                appId = appInfo.metaData.getInt("appid", 0) + "";
                appkey = appInfo.metaData.getString("appkey");
                // 读取manifest中配置的sdk版本
                sdkVersion = appInfo.metaData.getFloat("SdkVersion");

                // 已记录过priority时，用当前sdk的priority更新
                long priority = PreferencesUtil
                        .getPreferences(context, "push_service_setting").getLong("priority", 0L);
                // A stored priority of 0 means none has been recorded yet, so a first run skips
                // this refresh.
                if (priority != 0) {
                    PreferencesUtil.setPriority(context,
                            PushSDKUtil.getPushServicePriority(context));
                }
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

        try {
            // Compares String.valueOf of the float: meta-data 4.2 gives "4.2" and matches, while a
            // missing entry gives "0.0". A mismatch only prints a stack trace under DEBUG, and
            // initialization continues either way.
            if (!"4.2".equals(String.valueOf(sdkVersion))) {
                throw new Exception("sdkVersion_in_manifest_isn't_sdkVersion_in_jar! ");
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

        SharedPreferences sharedPreferences = PreferencesUtil
                .getPreferences(context, "push_service_setting");
        // When the lookup failed, appId is null here, and putString with a null value removes the
        // appid key.
        sharedPreferences.edit().putString("appid", appId).apply();

        Intent intent = createMethodIntent(context);
        intent.putExtra("method", "start_push");
        intent.putExtra("app_id", appId);
        intent.putExtra("app_key", appkey);
        intent.putExtra("package", packageName);
        intent.putExtra("direct_connect", isDirect);
        // The start_push observer is registered before the bind below registers its own, so
        // start_push is requested first.
        startPushService(context, intent);
        // 传递是否需要进行绑定
        if (outUsed) {
            // 此处调用内部会判断是否在主线程中
            bindPushService(context);
        }

        return;
    }

    /**
     * PushService只能跑在监听它的最高版本的app上面
     */
    private static void realStartPushService(Context context, String target, Intent intent) {
        // Rebuilds the request as an explicit intent aimed at PushService in the target package.
        // Only the action and the extras listed below are copied. Flags such as
        // FLAG_INCLUDE_STOPPED_PACKAGES are not carried over, and neither are other extras like
        // command.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String method = bundle.getString("method");
            String appId = bundle.getString("app_id");
            String appkey = bundle.getString("app_key");
            String packageName = bundle.getString("package");
            String appVersion = bundle.getString("app_version");
            String sdkVersion = bundle.getString("sdk_version");
            // getBoolean returns false when the key is absent, so every method except start_push
            // forwards direct_connect as false.
            boolean isDirect = bundle.getBoolean("direct_connect");

            String msgId = bundle.getString("message_id");
            String data = bundle.getString("data");
            String sdkVersionRecord = bundle.getString("record_sdk_version");
            // The channel the intent carried, null when it had none. The static channel set by
            // initialize stays for the next bind.
            String channel = bundle.getString("sg_push_channel");

            // Extras absent from the source are copied as null, so the target always receives the
            // same set of keys.
            Intent copyIntent = new Intent();
            copyIntent.setAction(intent.getAction());
            copyIntent.setComponent(new ComponentName(target, PushService.class.getName()));
            copyIntent.putExtra("method", method);
            copyIntent.putExtra("app_id", appId);
            copyIntent.putExtra("app_key", appkey);
            copyIntent.putExtra("package", packageName);
            copyIntent.putExtra("direct_connect", isDirect);
            copyIntent.putExtra("app_version", appVersion);
            copyIntent.putExtra("sdk_version", sdkVersion);

            copyIntent.putExtra("message_id", msgId);
            copyIntent.putExtra("data", data);
            copyIntent.putExtra("record_sdk_version", sdkVersionRecord);
            copyIntent.putExtra("sg_push_channel", channel);

            // Start failures are caught by type and only printed under DEBUG, so a package that
            // refuses the start does not stop the loop in the caller.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //在8.0上直接startService
                    context.startService(copyIntent);
                } else {
                    context.startService(copyIntent);
                }
            } catch (IllegalStateException e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
            } catch (SecurityException e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same main-thread hop as initializeInMainThread. If posting throws, the exception is
     * swallowed and the request is not sent.
     */
    static void startPushServiceInMainThread(final Context context, final Intent intent) {
        Runnable startPushServiceTask = new Runnable() {
            @Override
            public void run() {
                startPushService(context, intent);
            }
        };

        if (Utils.isInMainThread()) {
            startPushServiceTask.run();
        } else {
            try {
                Utils.mainThreadHandler().post(startPushServiceTask);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * PushService只能跑在监听它的最高版本的app上面
     */
    static void startPushService(final Context context, final Intent intent) {
        LogUtil.log4Console("TAG", "startPushService");
        if (context == null) {
            return;
        }
        // 应用配置校验失败时关闭push服务
        if (!PushSDKUtil.checkAppConfig(context)) {
            PushManager.setPushServiceEnabled(context, false);
        }

        // Gives a pair of package lists, first for old and second for new service hosts, which may
        // arrive over several updates.
        final LiveData<Pair<List<String>, List<String>>> priorityAppListLive
                = Utils.getHighestServiceInfo(context);
        // observeForever must be called on the main thread, which is why the paths into this
        // method move there first.
        priorityAppListLive.observeForever(new HighestAppObserver() {
            @Override
            public void onChanged(@Nullable Pair<List<String>, List<String>> listListPair) {
                super.onChanged(listListPair);
                // The observer detaches only after both lists have been seen non-null, possibly
                // over several updates. Until then, each update starts services again for
                // whichever list it carries. Example: an update with only first set starts the old
                // apps, and a later update with both set starts old and new apps and then
                // detaches.
                if (oldApps != null && newApps != null) {
                    priorityAppListLive.removeObserver(this);
                }
                if (listListPair.first != null) {
                    LogUtil.log4Console("TAG", "old appList size:" + oldApps.size());
                    for (String oldApp : oldApps) {
                        LogUtil.log4Console("TAG", "start service of old app:" + oldApp);
                        realStartPushService(context, oldApp, intent);
                    }
                }

                if (listListPair.second != null) {
                    for (String newApp : newApps) {
                        LogUtil.log4Console("TAG", "start service of new app:" + newApp);
                        realStartPushService(context, newApp, intent);
                    }
                }
            }
        });
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast-style intent match packages in the stopped
     * state. The flag exists only from API 12, hence the version check.
     */
    private static Intent createMethodIntent(Context context) {
        Intent intent = new Intent("com.evrovan.pushservice.action.METHOD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        return intent;
    }

    /**
     * Same as createMethodIntent but with the COMMAND action; it is used for the lbs commands.
     */
    private static Intent createCommondIntent(Context context) {
        Intent intent = new Intent("com.evrovan.pushservice.action.COMMAND");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        return intent;
    }

    /**
     * 发送one to one消息
     */
    public static void sendMsg(Context context, byte[] msg) {
        if (context == null) {
            return;
        }

        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String appId = appInfo.metaData.getInt("appid", 0) + "";
                // The bytes are Base64-encoded into the data extra, which realStartPushService
                // copies across. No app_key or package extra is set.
                String data = Base64.encode(msg);

                Intent intent = createMethodIntent(context);
                intent.putExtra("method", "send_msg_to_server");
                intent.putExtra("app_id", appId);
                intent.putExtra("data", data);
                startPushServiceInMainThread(context, intent);
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

        return;
    }

    public static void setNotificationRing(Context context, boolean status) {
        PreferencesUtil.putNotificationRingStatus(context, status);
    }

    public static boolean getNotificationRing(Context context) {
        return PreferencesUtil.getNotificationRingStatus(context);
    }

    public static void setNotificationVibrate(Context context, boolean status) {
        PreferencesUtil.putNotificationVibrateStatus(context, status);
    }

    public static boolean getNotificationVibrate(Context context) {
        return PreferencesUtil.getNotificationVibrateStatus(context);
    }

    public static String getClientId(Context context) {
        return PreferencesUtil.getClientId(context);
    }

    public static void startLbsCollect(Context context) {
        if (context == null) {
            return;
        }

        try {
            Intent intent = createCommondIntent(context);
            intent.putExtra("command", "lbs_start");
            // Sent through startPushServiceForTest, which keeps this intent and its flags.
            // realStartPushService would drop the command extra.
            startPushServiceForTest(context, intent);
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        return;
    }

    public static boolean getLbsCollectState(Context context) {
        if (context == null) {
            return false;
        }

        // Read only from local preferences; no request goes to the service.
        return PreferencesUtil.getLbsCollectStatus(context);
    }

    public static void stopLbsCollect(Context context) {
        if (context == null) {
            return;
        }

        try {
            Intent intent = createCommondIntent(context);
            intent.putExtra("command", "lbs_stop");
            startPushServiceForTest(context, intent);
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        return;
    }

    public static String getLbsCollectStatistics(Context context) {
        if (context == null) {
            return null;
        }

        return PreferencesUtil.getLbsCollectStatistics(context);
    }


    /**
     * @param context internally call Utils.getHighestServiceInfo
     * @param intent
     */
    static void startPushServiceForTest(final Context context, final Intent intent) {
        // Works like startPushService but without the config check or the main-thread hop, so it
        // must be called on the main thread. It also reuses the caller's intent, retargeting the
        // same object for each package. The outer catch also covers a failure while registering
        // the observer.
        if (context == null || intent == null) {
            return;
        }

        try {
            final LiveData<Pair<List<String>, List<String>>> appList
                    = Utils.getHighestServiceInfo(context);

            if (appList == null) {
                return;
            }

            appList.observeForever(new HighestAppObserver() {
                @Override
                public void onChanged(@Nullable Pair<List<String>, List<String>> listListPair) {
                    super.onChanged(listListPair);
                    // Same detach rule as startPushService: the observer stays registered until
                    // both lists have been non-null.
                    if (oldApps != null && newApps != null) {
                        appList.removeObserver(this);
                    }

                    if (listListPair.first != null) {
                        for (String oldApp : oldApps) {
                            // The component is set right before each start, so each package
                            // receives the intent addressed to its own PushService.
                            intent.setComponent(new ComponentName(oldApp,
                                    PushService.class.getName()));
                            try {
                                context.startService(intent);
                            } catch (Exception e) {
                                if (Constants.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }

                    if (listListPair.second != null) {
                        for (String newApp : newApps) {
                            intent.setComponent(new ComponentName(newApp,
                                    PushService.class.getName()));
                            try {
                                context.startService(intent);
                            } catch (Exception e) {
                                if (Constants.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }

    }

    /**
     * token添加用户标签
     */
    public static void addTag(String[] tags, boolean requestType,
                              HttpRequestCallback callback) {
        // Passes requestType and callback straight to LabelManager. Within this class, only
        // initialize gives LabelManager a context.
        LabelManager.getInstance().addTag(tags, requestType, callback);
    }

    /**
     * token移除用户标签
     */
    public static void removeTag(String[] tags, boolean requestType,
                                 HttpRequestCallback callback) {
        LabelManager.getInstance().removeTag(tags, requestType, callback);
    }

    /**
     * 清除用户标签
     */
    public static void clearTag(boolean requestType,
                                HttpRequestCallback callback) {
        LabelManager.getInstance().clearTag(requestType, callback);
    }

    /**
     * 列出用户标签
     */
    public static void listUserTag(boolean requestType,
                                   HttpRequestCallback callback) {

        LabelManager.getInstance().listUserTag(requestType, callback);
    }

    /**
     * 列出APP标签
     */
    public static void listAppTag(boolean requestType,
                                  HttpRequestCallback callback) {

        LabelManager.getInstance().listAppTag(requestType, callback);
    }

    /**
     * 获取配置信息
     */
    public static String getConfigInfo(Context context) {
        if (context == null) {
            return null;
        }

        return Utils.getConfigInfo(context);
    }

    @MainThread
    public static LiveData<Long> getLastActiveTimeStamp(final Context context) {
        final MutableLiveData<Long> timeStamp = new MutableLiveData<>();
        if (context == null) {
            timeStamp.postValue(0L);
            return timeStamp;
        }

        final LiveData<IConfigRetriever> activeRetrieverLiveData
                = Utils.getActivePushConfigRetriever(context);
        activeRetrieverLiveData.observeForever(new Observer<IConfigRetriever>() {
            @Override
            public void onChanged(@Nullable IConfigRetriever iConfigRetriever) {
                // The observer is removed on the first update, so only the first retriever
                // delivered is used.
                activeRetrieverLiveData.removeObserver(this);
                long lastConn = 0l;
                String pkgName = "";
                if (iConfigRetriever != null) {
                    try {
                        pkgName = iConfigRetriever.getPackageName();
                        lastConn = iConfigRetriever.getConfigLong1(
                                "push_service_setting", "last_connect_time", 0l);
                    } catch (RemoteException e) {
                        // do nothing
                    }
                    timeStamp.postValue(lastConn);
                }
                // The retriever is released whether or not one arrived, with an empty package name
                // when none was read.
                IPCManager.getInstance(context).releaseConfigRetriever(pkgName,
                        iConfigRetriever, true);
            }
        });
        return timeStamp;
    }

    /**
     * Keeps the latest non-null value of each list; a null half in an update leaves the earlier
     * list in place. Both lists start as null, and subclasses read oldApps and newApps after
     * calling super.
     */
    public static class HighestAppObserver implements Observer<Pair<List<String>, List<String>>> {
        protected List<String> oldApps = null;
        protected List<String> newApps = null;

        @Override
        public void onChanged(@Nullable Pair<List<String>, List<String>> listListPair) {
            if (listListPair.first != null) {
                oldApps = listListPair.first;
            }
            if (listListPair.second != null) {
                newApps = listListPair.second;
            }
        }
    }
}
