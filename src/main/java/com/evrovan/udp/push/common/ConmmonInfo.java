/*
 * Loads the app's identity once from its manifest (package name, plus app id, key and SDK version
 * from meta-data) and finds the default home-screen package. getInstance lazily creates one shared
 * object. init must run before the public fields hold values, and each init call overwrites them
 * and the stored context.
 */
package com.evrovan.udp.push.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class ConmmonInfo {
	private static Context mContext;

	private static ConmmonInfo mAppInfo;

	public String mAppPackageName;
	public long mAppId;
	public	String mAppKey;
	public float mPushSDKVersion;
	public String mLauncherPackageName;
	
	private ConmmonInfo() {
		
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized ConmmonInfo getInstance() {
		if (mAppInfo == null) 
			mAppInfo = new ConmmonInfo() ;
		return mAppInfo;
	}

	public void init(Context context) {
		mContext = context;
		mAppPackageName = mContext.getApplicationContext().getPackageName();
		ApplicationInfo appInfo = null;
		try {
			appInfo = mContext.getPackageManager().getApplicationInfo(
					mAppPackageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Without meta-data the fields keep their defaults: the app id stays 0 and the key stays
		// null.
		if (appInfo.metaData != null) {
			mAppId = appInfo.metaData.getInt(Constants4Inner.META_APP_ID, 0);
			mPushSDKVersion = appInfo.metaData
					.getFloat(Constants4Inner.META_SDK_VERSION);
			mAppKey = appInfo.metaData.getString("app_key");
		}
		mLauncherPackageName=getLauncherPackageName(mContext);
	}

	/**
	 * 获得属于桌面的应用的应用包名称
	 */
	private String getLauncherPackageName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = context.getPackageManager().resolveActivity(intent,
				0);
		if (res.activityInfo == null) 
			return "";// should not happen. A home is always installed, isn't it?
		else if (res.activityInfo.packageName.equals("android")) 
			return "";// No
		else 
			return res.activityInfo.packageName;// we found it
	}
}
