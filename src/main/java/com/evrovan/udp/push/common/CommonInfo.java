/*
 * Keeps one shared record of settings for the running app: the Android SDK level, the screen size
 * in pixels, the package names, and manifest meta-data values such as app id, key, channel and
 * three on/off switches. getInstance creates the single instance on first use, and init must then
 * be called with a non-null Context. Until then every getter returns the field initializers, for
 * example appId -1 and channel "-1". The values are a snapshot taken when init runs and change
 * only if init runs again.
 */
package com.evrovan.udp.push.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evrovan.udp.push.util.Utils;

/**
 * 静态程序信息类，主要代表着程序运行中不会变化的一些常量
 */
public class CommonInfo {
    /** 屏幕宽度数置 */
    private int widthPixel;
    /** 屏幕高度设置 */
    private int heigthPixel;
    /** 是否输出log日志 */
    private boolean debugLog = false;
    /** 客户端app的launcherPackageName */
    private String launcherPackageName = "";
    /** 客户端app的packageName */
    private String appPackageName = "";
    /** 客户端app的appId */
    private int appId = -1;
    /** 客户端app的SDK版本 */
    private float pushSDKVersion = -1;
    /** 客户端appkey */
    private String appKey = "";
    /** 是否启动推送 */
    private boolean isPushEnable = true;
    /** 推送通道信息 */
    private String channel = "-1";
    /** 是否上报激活信息 */
    private boolean isActive = true;
    /** 是否上报设备信息 */
    private boolean isDeviceInfoEnable = true;

    /** Android系统的SDKVersion */
    private int androidSDK;

    /**
     * Set only by init, and null until init receives a non-null Context; it is stored as passed
     * in, not converted to the application context.
     */
    private Context context;

    public int getAndroidSDK() {
        return androidSDK;
    }

    public int getWidthPixel() {
        return widthPixel;
    }

    public int getHeigthPixel() {
        return heigthPixel;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public String getLauncherPackageName() {
        return launcherPackageName;
    }

    public int getAppId() {
        return appId;
    }

    public float getPushSDKVersion() {
        return pushSDKVersion;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isPushEnable() {
        return isPushEnable;
    }

    public boolean isDeviceInfoEnable() {
        return isDeviceInfoEnable;
    }

    public Context getContext() {
        return context;
    }

    private static CommonInfo sAppInfo = null;

    private CommonInfo() {

    }

    /**
     * A static synchronized method locks on the class, so two threads that call this for the first
     * time cannot each create an instance.
     */
    public synchronized static CommonInfo getInstance() {
        if (sAppInfo == null) {
            sAppInfo = new CommonInfo();
        }
        return sAppInfo;
    }

    /**
     * 初始化，读取屏幕信息和manifest中的meta-data配置
     */
    public void init(Context c) {
        // A null Context returns before any field changes, so the getters keep reporting their
        // previous values.
        if (c == null) {
            return;
        }
        context = c;
        androidSDK = Integer.valueOf(Build.VERSION.SDK_INT);
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        widthPixel = displayMetrics.widthPixels;
        heigthPixel = displayMetrics.heightPixels;

        // Any exception, such as the one getApplicationInfo throws for an unknown package, ends
        // init here. Fields assigned before the failure keep their new values, and the rest keep
        // their old ones.
        try {
            appPackageName = context.getApplicationContext().getPackageName();
            launcherPackageName = Utils.getLauncherPackageName(context);
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(this.appPackageName,
                            PackageManager.GET_META_DATA);
            if (appInfo == null) {
                return;
            }

            if (appInfo.metaData != null) {
                // With a default of 0, an absent key yields 0, so -1 remains only when this line
                // was never reached.
                appId = appInfo.metaData.getInt(Constants4Inner.META_APP_ID, 0);
                // getFloat without a default gives 0.0f when the key is absent.
                pushSDKVersion = appInfo.metaData
                        .getFloat(Constants4Inner.META_SDK_VERSION);
                // getString gives null for an absent key, so appKey and channel can become null
                // instead of their initial "" and "-1".
                appKey = appInfo.metaData
                        .getString(Constants4Inner.META_APP_KEY);
                channel = appInfo.metaData
                        .getString(Constants4Inner.META_CHANNEL);
                isActive = appInfo.metaData
                        .getBoolean(Constants4Inner.META_ACTIVE_ENABLE, true);
                isPushEnable = appInfo.metaData.getBoolean(
                        Constants4Inner.META_ENABLE, true);
                isDeviceInfoEnable = appInfo.metaData.getBoolean(
                        Constants4Inner.META_DEVICE_INFO, true);
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

}
