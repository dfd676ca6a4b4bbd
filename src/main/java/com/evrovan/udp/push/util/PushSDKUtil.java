/*
 * Decides which of the installed apps answering one push-service broadcast action should keep its
 * PushService running, and offers helpers built on the same app list. The app list comes from a
 * broadcast-receiver query, either run on the calling thread or in an AsyncTask whose result
 * arrives as LiveData; the packages can be joined and RSA-encrypted, or searched for an appid.
 * shouldStopSelf reads or computes this app's cached priority and checks its enable switch, then
 * compareWithAllApps asks each new peer over IPC for its switch and priority. It posts true as
 * soon as an enabled peer outranks this app, and false once every peer has answered without doing
 * so.
 */
package com.evrovan.udp.push.util;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.evrovan.udp.push.IConfigRetriever;
import com.evrovan.udp.push.PushSDK;
import com.evrovan.udp.push.PushService;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.ipc.IPCManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PushSDKUtil {

	/**
	 * Every entry must appear among the app's requested permissions for checkAppPermission to
	 * pass.
	 */
	private static final String[] permissions = new String[]{Manifest.permission.INTERNET,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.VIBRATE, Manifest.permission.WRITE_SETTINGS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.GET_TASKS };

	/**
	 * 用于查询当前接入PushSDK的所有app的接口
	 * 每次都是IPC查询，存在一定的负载
	 * 注意只能在非主线程中进行
	 *
	 * @param context
	 *            上下文
	 * @return 当前活跃的接入PushSDK的所有app的ResolveInfo
	 */
	public static List<ResolveInfo> getAllPushAppsInWorkerThread(Context context) {
		// A null context gives null rather than an empty list, and getAllPushAppPackages passes
		// that null on.
		if (context == null) {
			return null;
		}
		Intent intent = new Intent("com.evrovan.pushservice.action.METHOD");
		PackageManager packageManager = context.getPackageManager();
		// Every app with a receiver for this action counts, this app included; the query blocks
		// the calling thread.
		return packageManager.queryBroadcastReceivers(intent, 0);
	}

	/**
	 * 用于查询当前接入PushSDK的所有app的接口
	 * 每次都是IPC查询，存在一定的负载
	 *
	 * @param context
	 *            上下文
	 * @return 当前活跃的接入PushSDK的所有app的ResolveInfo
	 */
	public static LiveData<List<ResolveInfo>> getAllPushApps(Context context) {
		final MutableLiveData<List<ResolveInfo>> result = new MutableLiveData<>();
		if (context == null) {
			// postValue delivers later, so an observer added after this method returns still
			// receives the null.
			result.postValue(null);
		} else {
			AsyncTask<Void, Void, List<ResolveInfo>> queryPushApps = new AsyncTask<Void, Void, List<ResolveInfo>>() {
				// Runs on a pool thread so the package query does not block the caller.
				@Override
				protected List<ResolveInfo> doInBackground(Void... params) {
					Intent intent = new Intent("com.evrovan.pushservice.action.METHOD");
					PackageManager packageManager = context.getPackageManager();
					return packageManager.queryBroadcastReceivers(intent, 0);
				}

				@Override
				protected void onPostExecute(List<ResolveInfo> resolveInfos) {
					// onPostExecute already runs on the main thread; postValue still defers
					// delivery to a later pass of the main loop.
					result.postValue(resolveInfos);
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// A task instance can only be executed once.
				queryPushApps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				queryPushApps.execute();
			}
		}
		return result;
	}

	/**
	 * 通过所有接入PushSDK的app的ResolveInfo来返回所有包名
	 * 会进行RSA加密
	 *
	 * @param list
	 *            调用getAllPushApps()返回的结果
	 * @return 包名拼接而成的字符串，用逗号分隔
	 */
	public static String getAllPushAppPackages(List<ResolveInfo> list) {
		if (list == null) {
			return null;
		}
		// Starts empty, so a list with no non-null entries returns the empty string, unencrypted,
		// rather than null.
		String result = "";
		for (ResolveInfo resolveInfo : list) {
			if (resolveInfo != null) {
				// Each package gets a trailing comma, e.g. packages a.b and c.d build "a.b,c.d,".
				result += resolveInfo.activityInfo.packageName + ",";
			}
		}
		// A length above one means at least one package was appended; the trailing comma is cut to
		// give "a.b,c.d" before the whole string is encrypted with the fixed public key.
		if (result != null && result.length() > 1) {
			result = result.substring(0, result.length() - 1);
			result = RSACoder.encryptByPublicKey(result.getBytes(), RSACoder.PUBLIC_KEY);
		}
		return result;
	}

	/**
	 * 获取所有接入PushSDK的app的包名
	 *
	 * @param context
	 *            上下文
	 * @return 包名拼接而成的字符串，用逗号分隔
	 */
	public static LiveData<String> getAllPushAppPackagesInMainThread(Context context) {
		final MutableLiveData<String> result = new MutableLiveData<>();
		// The query starts before the null check; with a null context getAllPushApps posts null
		// itself and nothing here observes it.
		final LiveData<List<ResolveInfo>> allPushApp = getAllPushApps(context);
		if (context == null) {
			result.postValue(null);
		} else {
			allPushApp.observeForever(new Observer<List<ResolveInfo>>() {
				@Override
				public void onChanged(@Nullable List<ResolveInfo> resolveInfos) {
					// Removing the observer on the first value makes this a one-shot bridge, so
					// the forever observer does not stay registered.
					allPushApp.removeObserver(this);
					result.postValue(getAllPushAppPackages(resolveInfos));
				}
			});
		}
		return result;
	}

	/**
	 * 获取所有接入PushSDK的app的包名
	 *
	 * 注意只能在非主线程中进行
	 * @param context
	 *            上下文
	 * @return 包名拼接而成的字符串，用逗号分隔
	 */
	public static String getAllPushAppPackagesInWorkerThread(Context context) {
		if (context == null) {
			return null;
		}
		List<ResolveInfo> list = getAllPushAppsInWorkerThread(context);
		return getAllPushAppPackages(list);
	}

	/**
	 * Removes all entries of this app's bind preferences file; apply writes the change to disk
	 * asynchronously.
	 */
	public static void clearAllAppBindStatus(Context context){
		SharedPreferences sharedPreferences = PreferencesUtil.getPreferences(context,
				"push_service_setting_bind");
		sharedPreferences.edit().clear().apply();
	}

	/**
	 * Walks the push apps, takes each one's appid from its own push_service_setting preferences or
	 * else from its manifest meta-data, and returns the package whose appid equals the given one.
	 * It keeps scanning after a match so that it can fill PushSDK's shared app map. An exception
	 * ends the scan and returns whatever match was found so far.
	 */
	private static String findPackageByAppid(String appid, Context context, List<ResolveInfo> appList) {
		String packageName = null;
		if (appList == null || context == null) {
			return null;
		}
		Iterator<ResolveInfo> iterator = appList.iterator();
		HashMap<String, String> appMap = PushSDK.getInstantce(context).getAppMap();
		try {
			while (iterator.hasNext()) {
				ResolveInfo resolveInfo = iterator.next();
				if (resolveInfo == null) {
					continue;
				}
				String appPackageName = resolveInfo.activityInfo.packageName;
				// CONTEXT_IGNORE_SECURITY lets this process open a context for the other package
				// so its preferences and package manager can be read.
				Context otherContext = context.createPackageContext(appPackageName, Context.CONTEXT_IGNORE_SECURITY);
				if (otherContext == null) {
					continue;
				}
				SharedPreferences preferences = PreferencesUtil.getPreferences(otherContext, appPackageName,
						"push_service_setting");
				String appId = preferences.getString("appid", null);
				if (TextUtils.isEmpty(appId)) {
					ApplicationInfo appInfo = otherContext.getPackageManager().getApplicationInfo(appPackageName,
							PackageManager.GET_META_DATA);
					// A missing meta-data "appid", or no meta-data, reads as 0, so such apps are
					// recorded under "0".
					appId = (appInfo.metaData == null ? 0 : appInfo.metaData.getInt("appid", 0)) + "";
				}
				if (!TextUtils.isEmpty(appId)) {
					// If several apps share the appid, the last one in list order becomes the
					// result.
					if (appId.equals(appid)) {
						packageName = appPackageName;
					}
					// The first package seen for an appid keeps its map entry; later ones never
					// replace it.
					if (!appMap.containsKey(appId)) {
						appMap.put(appId, appPackageName);
					}
				}
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		return packageName;
	}

	/**
	 * 通过一个appid反查询获取app的package name
	 * 调用者需处于主线程，onChanged()返回结果在主线程
	 *
	 * @param appid
	 *            appid
	 * @param context
	 *            上下文
	 * @return appid对应的package name
	 */
	@MainThread
	public static LiveData<String> findPackageByAppidInMainThread(final String appid, final Context context) {
		final MutableLiveData<String> packageName = new MutableLiveData<>();
		// setValue delivers at once, which is allowed because this method must be called on the
		// main thread.
		if (TextUtils.isEmpty(appid) || context == null) {
			packageName.setValue(null);
			return packageName;
		}
		final LiveData<List<ResolveInfo>> appList = getAllPushApps(context);
		appList.observeForever(new Observer<List<ResolveInfo>>() {
			@Override
			public void onChanged(@Nullable List<ResolveInfo> resolveInfos) {
				appList.removeObserver(this);
				// onChanged runs on the main thread, so the scan of other apps' preferences and
				// package info runs there too.
				packageName.setValue(findPackageByAppid(appid, context, resolveInfos));
			}
		});
		return packageName;
	}

	/**
	 * 判断此PushService是否需要stopSelf
	 *
	 * @param context
	 *            上下文
	 * @return true为需要stopSelf, false为不需要stopSelf
	 */
	public static LiveData<Boolean> shouldStopSelf(final Context context, Handler mainThreadHandler) {
		// true means stop; a null context, a disabled switch and an exception in the setup all
		// resolve to true.
		final MutableLiveData<Boolean> result = new MutableLiveData<>();
		if (context == null) {
			result.postValue(true);
			return result;
		}
		try {
			SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
			// 0 marks a priority not yet computed; the first call computes and caches it. A failed
			// config check caches -1, which is non-zero and is reused as is.
			long priority = setting.getLong("priority", 0L);
			if (priority == 0L) {
				priority = getPushServicePriority(context);
				setting.edit().putLong("priority", priority).apply();
			}
			final long selfPriority = priority;
			final boolean metaEnable;
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Without any meta-data the switch is not read at all and the app goes straight to
			// comparing.
			if (appInfo != null && appInfo.metaData != null) {
				metaEnable = appInfo.metaData.getBoolean("PushServiceEnabledDefault", true);
				// The meta-data flag only supplies the default used when no switch value is
				// stored.
				final boolean fileEnable = PreferencesUtil.getPushServiceEnabledStatus(context, metaEnable);
				if (!fileEnable) {
					result.postValue(true);
					return result;
				}
			}
            // The package query runs on the calling thread; the comparison result arrives later
            // through the LiveData.
            final List<ResolveInfo> allPushApps = PushSDKUtil.getAllPushAppsInWorkerThread(context);
            compareWithAllApps(context, allPushApps, result, selfPriority);
		} catch (Exception e) {
			result.postValue(true);
		}
		return result;
	}

	/**
	 * Posts true if an enabled peer among the newly split apps outranks this app, and false once
	 * all of them have been checked without one doing so. The shared needBind set holds peers
	 * still pending, and clearing it tells later callbacks that the decision is already made, so
	 * they only release their connections.
	 */
	private static void compareWithAllApps(final Context context, List<ResolveInfo> allPushApps,
			final MutableLiveData<Boolean> result, final long selfPriority_) {
		try {
			final Pair<List<ResolveInfo>, List<ResolveInfo>> pushAppList = Utils.splitOldAndNew(context, allPushApps);
			// A null split is handled like an error and stops the service.
			if (pushAppList == null) {
				result.postValue(true);
				return;
			}
			// One app or none in total means this app is alone, so it keeps running.
			if (pushAppList != null && pushAppList.first.size() + pushAppList.second.size() <= 1) {
				result.postValue(false);
				return;
			}
			final Set<String> needBind = new HashSet<>();
			List<Pair<Context, ApplicationInfo>> otherContextList = new ArrayList<>();

            // 新装的app中找存活的app
            for (ResolveInfo resolveInfo : pushAppList.second) {
                String otherPackage = resolveInfo.activityInfo.packageName;
                // 过滤掉本包名
                if (context.getPackageName().equals(otherPackage)) {
                    continue;
                }
                Context otherContext = context.createPackageContext(otherPackage, Context.CONTEXT_IGNORE_SECURITY);
                if (otherContext == null) {
                    continue;
                }
                final ApplicationInfo otherAppInfo = context.getPackageManager().getApplicationInfo(
                        otherContext.getPackageName(), PackageManager.GET_META_DATA);
                if (otherAppInfo == null) {
                    continue;
                }
                // needBind is filled completely before any callback is posted, so an empty set
                // inside a callback means every peer has answered or the decision is already made.
                needBind.add(otherPackage);
                otherContextList.add(new Pair<>(otherContext, otherAppInfo));
            }

            // With no reachable peer the answer is false, and the loop below has nothing to do.
            if (otherContextList.isEmpty()) {
                result.postValue(false);
            }

            for (Pair<Context, ApplicationInfo> newapps : otherContextList) {
                final Context otherContext = newapps.first;
                final ApplicationInfo otherAppInfo = newapps.second;
                final String otherPackage = otherContext.getPackageName();

				// observeForever must be called on the main thread, hence the posted Runnable,
				// since this method may run on another thread.
				final LiveData<IConfigRetriever> configRetrieverLiveData = IPCManager.getInstance(context).getConfigRetriever(otherContext);
				Utils.mainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						configRetrieverLiveData.observeForever(new Observer<IConfigRetriever>() {
							@Override
							public void onChanged(@Nullable IConfigRetriever iConfigRetriever) {
								configRetrieverLiveData.removeObserver(this);
								// needBind中如果已经没有包名，说明已经找到了应该活跃的app，只释放连接
								if (needBind.isEmpty()) {
									IPCManager.getInstance(context).releaseConfigRetriever(otherPackage, iConfigRetriever, true);
									return;
								}
								// Removing the package before the checks lets the last peer to
								// answer see an empty set and settle the result.
								needBind.remove(otherPackage);

								// 根据apk的meta-data中PushServiceEnabledDefault决定读取开关时的默认值
								if (otherAppInfo.metaData != null) {
									boolean pushServiceEnabled = otherAppInfo.metaData.getBoolean(
											"PushServiceEnabledDefault", true);
									if (!pushServiceEnabled) {
										boolean enabled = false;
										try {
											enabled = iConfigRetriever != null && iConfigRetriever.getConfigBoolean1("push_service_setting",
													"push_service_enabled", false);
										} catch (RemoteException ignored) {
										}
										// A disabled peer cannot outrank this app; if it was the
										// last one pending, this app wins, holds its own
										// connection and posts false.
										if (!enabled) {
											if (needBind.isEmpty()) {
												IPCManager.getInstance(context).holdConfigRetriver(context.getPackageName());
												result.postValue(false);
											}
											IPCManager.getInstance(context).releaseConfigRetriever(otherPackage,
													iConfigRetriever, true);
											return;
										}
									} else {
										// Same check as above, except the stored switch defaults
										// to on.
										boolean enabled = false;
										try {
											enabled = iConfigRetriever != null && iConfigRetriever.getConfigBoolean1("push_service_setting",
													"push_service_enabled", true);
										} catch (RemoteException ignored) {
										}
										if (!enabled) {
											if (needBind.isEmpty()) {
												IPCManager.getInstance(context).holdConfigRetriver(context.getPackageName());
												result.postValue(false);
											}
											IPCManager.getInstance(context).releaseConfigRetriever(otherPackage,
													iConfigRetriever, true);
											return;
										}
									}
								}

								// A failed IPC call or a null retriever leaves 0, which falls back
								// to computing the peer's priority from its own context.
								long otherPriority = 0L;
								try {
									otherPriority = iConfigRetriever == null ? 0L : iConfigRetriever.getConfigLong1("push_service_setting",
											"priority", 0L);
								} catch (RemoteException ignored) {
								}
								if (otherPriority == 0L) {
									otherPriority = getPushServicePriority(otherContext);
								}
								// E.g. self 21 against peer 31: the peer wins, this app posts
								// true, drops its hold and clears needBind.
								if (otherPriority > selfPriority_) {
									LogUtil.logNative(context, LogUtil.getLogMsg(1, "localPriority=" + selfPriority_
											+ ";otherPackageName=" + otherPackage + ",otherPriority=" + otherPriority));
									result.postValue(true);
									IPCManager.getInstance(context).unHoldConfigRetriver(context.getPackageName());
									needBind.clear();
									IPCManager.getInstance(context).releaseConfigRetriever(otherPackage, iConfigRetriever, true);
									return;
								} else if (otherPriority == selfPriority_
										&& Utils.decideByPackageName(context.getPackageName(), otherPackage) == 2) {
									// On equal priorities, a result of 2 from decideByPackageName
									// makes this app stop, just as a higher peer priority would.
									result.postValue(true);
									IPCManager.getInstance(context).unHoldConfigRetriver(context.getPackageName());
									needBind.clear();
									IPCManager.getInstance(context).releaseConfigRetriever(otherPackage, iConfigRetriever, true);
									return;
								}

								// Reached when this peer did not win; if it was the last one
								// pending, no peer outranked this app.
								if (needBind.isEmpty()) {
									result.postValue(false);
									// 将最后一个的连接挂起
									IPCManager.getInstance(context).holdConfigRetriver(context.getPackageName());
								}
								// Each return path of this callback releases the peer's retriever,
								// whatever the outcome.
								IPCManager.getInstance(context).releaseConfigRetriever(otherPackage, iConfigRetriever, true);
							}
						});
					}
				});
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
			// Exceptions thrown before the callbacks are posted end in stopping.
			result.postValue(true);
		}
	}

	/**
	 * 获取PushService的等级算法
	 *
	 * @param context
	 * @return 返回当前App的优先级, 包括系统优先级(本包名为系统应用则升级一级)、集成SdkVersion越高可能优先级越高
	 */
	public static long getPushServicePriority(Context context) {
		// A null context gives 0, which shouldStopSelf reads as not yet computed; a failed config
		// check gives -1, below calculatePriority's base of 1.
		long priority = 0L;
		if (context == null) {
			return priority;
		}
		if (checkAppConfig(context) == false) {
			priority = -1;
		} else {
			priority = calculatePriority(context);
		}
		return priority;
	}

	/**
	 * Priority is 1, plus ten times the SdkVersion meta-data truncated, plus 1 for a system app;
	 * e.g. SdkVersion 2.5 on a non-system app gives 1 + 25 = 26. A missing SdkVersion reads as 0,
	 * leaving 1, or 2 for a system app.
	 */
	private static long calculatePriority(Context context) {
		long versionCode = 1;
		if (context == null) {
			return versionCode;
		}
		try {
			String packageName = context.getPackageName();
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				float sdkVersion = info.metaData.getFloat("SdkVersion");
				versionCode += (long) (sdkVersion * 10);
			}
			// 系统app优先级最高
			if (isSystemApp(context, packageName)) {
				versionCode += 1;
			}
		} catch (Exception e) {
			// Only the lookup of this package can throw here, so an error leaves the base value of
			// 1.
			LogUtil.logNative(context, LogUtil.getLogMsg(0,
					"PushSDKUtil.calculatePriority()_is_error!!!"));
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	private static boolean isSystemApp(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			// Only FLAG_SYSTEM is tested; a failed lookup counts as not a system app.
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 检查配置，用于判断调用
	 *
	 * @param context
	 * @return true配置没有问题，否则为有问题或异常
	 */
	public static boolean checkAppConfig(Context context) {
		// Checks run in order and stop at the first failure, which is logged; checkAppAction
		// passes for any non-null context.
		LogUtil.log4Console("TAG", "checkAppConfig");
		if (context == null) {
			return false;
		}
		// 权限
		if (checkAppPermission(context) == false) {
			LogUtil.log4Console("TAG", "checkAppPermission fail!!!");
			return false;
		}
		if (checkAppAction(context) == false) {
			LogUtil.log4Console("TAG", "checkAppAction fail!!!");
			return false;
		}
		// PushService exported enabled
		if (checkAppService(context) == false) {
			LogUtil.log4Console("TAG", "checkAppService fail!!!");
			return false;
		}
		return true;
	}

	private static boolean checkAppPermission(Context context) {
		if (context == null) {
			return false;
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			// GET_PERMISSIONS is needed for requestedPermissions to be filled; an app that
			// requests nothing yields null and fails.
			PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);

			String[] arrayPermission = pi.requestedPermissions;
			if (arrayPermission == null) {
				return false;
			}
			// Only the manifest request is checked, not whether the permission was granted.
			for (int i = 0; i < permissions.length; ++i) {
				LogUtil.log4Console("TAG", "permission:" + permissions[i] + " check");
				if (isPermissionInArr(permissions[i], arrayPermission) == false) {
					LogUtil.log4Console("TAG", "permission:" + permissions[i] + " check fail!!!");
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static boolean checkAppAction(Context context) {
		if (context == null) {
			return false;
		}
		return true;
	}

	private static boolean checkAppService(Context context) {
		if (context == null) {
			return false;
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SERVICES);

			// pi.services is filled because of GET_SERVICES; null means the manifest declares no
			// service.
			ServiceInfo[] services = pi.services;
			if (services == null) {
				return false;
			}
			for (int i = 0; i < services.length; ++i) {
				// Only the entry named exactly like PushService counts, and it must be both
				// exported and enabled; if no entry matches, the result is false.
				if (PushService.class.getName().equals(services[i].name)) {
					return services[i].exported && services[i].enabled;
				}
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private static boolean isPermissionInArr(String permission, String[] arr) {
		if (arr == null || TextUtils.isEmpty(permission)) {
			return false;
		}
		for (int i = 0; i < arr.length; ++i) {
			// Names match ignoring case.
			if (permission.equalsIgnoreCase(arr[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 比较2个字符串的hashCode大小
	 *
	 * @return 1表示hashCode大，0为一样, -1为一小
	 */
	private static int compareHashCode(String packageName, String string) {
		// A null first argument loses, a null second one wins, and two nulls give -1. Different
		// strings with equal hash codes give 0.
		if (packageName == null) {
			return -1;
		}
		if (string == null) {
			return 1;
		}
		int hashCode_1 = packageName.hashCode();
		int hashCode_2 = string.hashCode();
		if (hashCode_1 > hashCode_2) {
			return 1;
		} else if (hashCode_1 == hashCode_2) {
			return 0;
		} else {
			return -1;
		}
	}

    /**
     * @param otherContext
     * @return 推送配置文件的最后修改时间, 文件都不存在时为-1
     */
    public static long guessAppLastActiveTime( Context otherContext) {
        File preferencesDir = null;
		// On N and later the data directory is used directly; before N, or if getDataDir fails,
		// shared_prefs is reached as a sibling of the files directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				preferencesDir = new File(otherContext.getDataDir(), "shared_prefs");
			} catch (NoSuchMethodError e) {
				preferencesDir = new File(otherContext.getFilesDir(), "../shared_prefs");
			} catch (Exception e) {
				preferencesDir = new File(otherContext.getFilesDir(), "../shared_prefs");
			}
		} else {
			preferencesDir = new File(otherContext.getFilesDir(), "../shared_prefs");
		}
        // These paths assume preferences are stored as package.name.xml inside that directory.
        File settingSharedPrefFile     = new File(preferencesDir, otherContext.getPackageName() +  "." + "push_service_setting"      + ".xml");
        File bindingSharedPrefFile     = new File(preferencesDir, otherContext.getPackageName() +  "." + "push_service_setting_bind" + ".xml");
        // The later of the two modification times wins; with neither file present, -1 is kept.
        long lastMod = -1;
        if(settingSharedPrefFile.exists()){
            lastMod = settingSharedPrefFile.lastModified();
        }
        if(bindingSharedPrefFile.exists()){
            long bindingLastMod = bindingSharedPrefFile.lastModified();
            if(lastMod < bindingLastMod){
                lastMod = bindingLastMod;
            }
        }
        if(LogUtil.ENABLE_LOG) {
            // With -1 the calendar shows one millisecond before the epoch.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastMod);
            LogUtil.log4Console("Connection_Process", "Last Active At: " + cal.toString());
        }
        return lastMod;
    }

}
