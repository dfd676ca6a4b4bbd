/*
 * Static helpers that find the other installed apps carrying this push SDK and decide which of
 * them holds, or should hold, the push connection. Package lists come from PushSDKUtil.
 * splitOldAndNew then divides them into apps read through public SharedPreferences and apps
 * queried over IPC through IPCManager config retrievers. The asynchronous paths chain LiveData
 * observers, most of which remove themselves after the first value. Several methods share one
 * pattern: a set of packages whose answers are still awaited plus a flag, so that the first
 * positive answer is posted once and every retriever handed out is released or held. Smaller
 * helpers check enable flags from manifest meta-data and preferences, the launcher, the foreground
 * task and a main-thread Handler.
 */
package com.evrovan.udp.push.util;

import android.app.ActivityManager;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.evrovan.udp.push.IConfigRetriever;
import com.evrovan.udp.push.common.CommonInfo;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.ipc.IPCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static; the LiveData-based methods register observers with observeForever, which
 * the LiveData library allows only on the main thread.
 */
public class Utils {

    /**
     * Null, empty and whitespace-only strings count alike as empty, so "  " returns true.
     */
    public static boolean isEmpty(String s) {
        if (null == s || s.trim().equals("")) {
            return true;
        }
        return false;
    }

    // 检测SDK版本号是否符合规定格式
    public static boolean checkSdkVersionFormat(String version) {
        // Only the exact text "4.2" passes: "4.20" has two dot parts yet fails the equality, and
        // "4" or "4.2.1" already fail the part count.
        if (version == null) {
            return false;
        }
        if (version.split("\\.").length != 2) {
            return false;
        }

        // 虽然是浮点类型，逻辑上先写为等效判断。
        return "4.2".equals(version);
    }


    /**
     * Mutable flag holder, needed because the anonymous observers below can capture only final
     * locals; it records that a connected package has already been reported.
     */
    static class BoolWrapper {
        boolean val = false;
    }
    //get 'is_connected' value in SP of active push
    public static LiveData<IConfigRetriever> getActivePushConfigRetriever(final Context context) {
        // Emits the config retriever of the first package that reports is_connected. It emits null
        // when the context is null, when no package qualifies or when every package reports not
        // connected. The winning retriever is not released here, so it stays with whoever observes
        // the result.
        final MutableLiveData<IConfigRetriever> connected = new MutableLiveData<>();
        // first holds the packages whose retriever answer is still outstanding; second turns true
        // once a connected package has been posted.
        final Pair<Set<String>, BoolWrapper> observed = new Pair<>(new HashSet<String>(), new BoolWrapper());
        if (context == null) {
            connected.postValue(null);
            return connected;
        }
        try {
            // The package list arrives asynchronously, and all further work happens in its
            // callback.
            final LiveData<List<String>> serviceInfoLiveData = getServiceInfo(context);
            serviceInfoLiveData.observeForever(new Observer<List<String>>() {
                @Override
                public void onChanged(@Nullable List<String> serviceInfo) {
                    // Removing the observer on the first value makes this a one-shot lookup.
                    serviceInfoLiveData.removeObserver(this);
                    if (serviceInfo == null || serviceInfo.size() == 0) {
                        connected.postValue(null);
                        return;
                    }
                    //open supported interface
                    Set<Context> avail = new HashSet<>();
                    for (int i = 0; i < serviceInfo.size(); i++) {
                        Context pushAppContext = null;
                        try {
                            // Packages whose context cannot be created are skipped and never
                            // counted as outstanding.
                            pushAppContext = context.createPackageContext(serviceInfo.get(i), Context.CONTEXT_IGNORE_SECURITY);
                            if (pushAppContext != null) {
                                String pkgName = serviceInfo.get(i);
                                observed.first.add(pkgName);
                                avail.add(pushAppContext);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                    }
                    // Posts null when nothing is left to query; the loop below then runs zero
                    // times.
                    if (avail.isEmpty()) {
                        connected.postValue(null);
                    }
                    for (final Context pushAppContext : avail) {
                        // Each package gets its own retriever request; answers may arrive in any
                        // order, and each is handled on its own in its callback.
                        final LiveData<IConfigRetriever> retrieverLiveData = IPCManager.getInstance(context).getConfigRetriever(pushAppContext);
                        final String pkgName = pushAppContext.getPackageName();
                        retrieverLiveData.observeForever(new Observer<IConfigRetriever>() {
                            @Override
                            public void onChanged(@Nullable IConfigRetriever iConfigRetriever) {
                                retrieverLiveData.removeObserver(this);
                                // Removing the package before any check keeps first equal to the
                                // set of answers not yet seen, which the empty test below depends
                                // on.
                                observed.first.remove(pkgName);
                                // Once a winner has been posted, any later retriever is only
                                // released.
                                if (observed.second.val) {
                                    IPCManager.getInstance(context).releaseConfigRetriever(pkgName,iConfigRetriever,true);
                                    return;
                                }
                                boolean isconncted = false;
                                try {
                                    // A null retriever or a failed remote call counts as not
                                    // connected.
                                    isconncted = iConfigRetriever == null ? false:iConfigRetriever.getConfigBoolean1("push_service_setting","is_connected",false);
                                }catch(RemoteException re){};
                                if (isconncted) {
                                    observed.second.val = true;
                                    // The retriever is posted unreleased, and only the first
                                    // positive answer gets here because the flag is set just
                                    // before.
                                    connected.postValue(iConfigRetriever);
                                }else{
                                    IPCManager.getInstance(context).releaseConfigRetriever(pkgName,iConfigRetriever,true);
                                    // Null is posted only when this was the last outstanding
                                    // answer and none was connected. For example, when packages A
                                    // and B both answer false, the second callback empties the set
                                    // and posts null.
                                    if (observed.first.isEmpty()) {
                                        connected.postValue(null);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            if (Constants.DEBUG)
                e.printStackTrace();
            connected.postValue(null);
        }
        return connected;
    }

    /**
     * Manifest meta-data PushServiceEnabledDefault supplies the default for the
     * push_service_enabled preference. With meta false and no stored preference the result is
     * false. With meta true it is true unless the preference is stored as false.
     */
    public static boolean isPushEnable(Context context) {
        boolean enable = true;
        SharedPreferences setting = PreferencesUtil.getPreferences(context, "push_service_setting");
        String pkgName = context.getApplicationContext().getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
        // Without readable application info or meta-data the preference is never consulted, and
        // push counts as enabled.
        if (appInfo == null || appInfo.metaData == null) {
            return true;
        } else {
            boolean metaEnable = appInfo.metaData.getBoolean(
                    "PushServiceEnabledDefault", true);
            if (!metaEnable) {
                enable = setting.getBoolean(
                        "push_service_enabled", false);
                if (!enable) {
                    return false;
                }
            } else {
                enable = setting.getBoolean(
                        "push_service_enabled", true);
                if (!enable) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resolves the handler of the home intent; returns "" for a null context, for an unresolved
     * intent or for a result in the "android" package.
     */
    public static String getLauncherPackageName(Context context) {
        if (context == null) {
            return "";
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res != null && res.activityInfo != null) {
            if ("android".equals(res.activityInfo.packageName)) {
                return "";
            } else {
                return res.activityInfo.packageName;
            }
        }
        return "";
    }

    /**
     * Emits true if any queried package reports is_connected and false otherwise; the private
     * overload does the work once the package list arrives.
     */
    public static LiveData<Boolean> isPushConnected(final Context context) {
        final MutableLiveData<Boolean> isConnected = new MutableLiveData<>();
        if (context == null) {
            isConnected.postValue(false);
            return isConnected;
        }
        try {
            final LiveData<List<String>> serviceInfo = getServiceInfo(context);
            serviceInfo.observeForever(new Observer<List<String>>() {
                @Override
                public void onChanged(@Nullable List<String> strings) {
                    isPushConnected(context, strings, isConnected);
                }
            });
        } catch (Exception e) {
            if (Constants.DEBUG) e.printStackTrace();
            isConnected.postValue(false);
        }
        return isConnected;
    }

    /**
     * Queries each listed package's retriever, posting true on the first connected answer or false
     * once every answer is negative. Unlike getActivePushConfigRetriever, it releases every
     * retriever it receives, the connected one included.
     */
    private static void isPushConnected(final Context context, List<String> serviceInfo,
                                        final MutableLiveData<Boolean> isConnected) {
        try {
            if (serviceInfo == null || serviceInfo.size() == 0) {
                isConnected.postValue(false);
                return;
            }
            // tobeTested tracks packages whose answer is outstanding; allNeedTest holds their
            // contexts for querying.
            final Set<String> tobeTested = new HashSet<>();
            final Set<Context> allNeedTest = new HashSet<>();
            for (int i = 0; i < serviceInfo.size(); i++) {
                Context pushAppContext = null;
                // A missing package throws NameNotFoundException here, and the outer catch turns
                // that into a false result for the whole check.
                pushAppContext = context.createPackageContext(serviceInfo.get(i),
                        Context.CONTEXT_IGNORE_SECURITY);
                if (pushAppContext != null) {
                    String pkgName = serviceInfo.get(i);
                    tobeTested.add(pkgName);
                    allNeedTest.add(pushAppContext);
                }
            }
            // Posts false when no context was created; the loop below then has nothing to query.
            if (tobeTested.isEmpty()) {
                isConnected.postValue(false);
            }
            for (final Context pushAppContext : allNeedTest) {
                final String pkgName = pushAppContext.getPackageName();
                final LiveData<IConfigRetriever> configLiveData=IPCManager.getInstance(context).getConfigRetriever(pushAppContext);
                configLiveData.observeForever(new Observer<IConfigRetriever>() {
                    @Override
                    public void onChanged(@Nullable IConfigRetriever iConfigRetriever) {
                        configLiveData.removeObserver(this);
                        // The set is emptied once a result is posted, so answers arriving later
                        // only release their retriever.
                        if(tobeTested.isEmpty()){
                            IPCManager.getInstance(context).releaseConfigRetriever(pkgName,iConfigRetriever,true);
                            return;
                        }
                        boolean isConn = false;
                        try {
                            // A null retriever and a RemoteException both leave isConn false.
                            isConn = iConfigRetriever != null && iConfigRetriever.getConfigBoolean1("push_service_setting",
                                    "is_connected", false);
                        }catch (RemoteException re){
                            if(Constants.DEBUG)re.printStackTrace();
                        }
                        if (isConn) {
                            isConnected.postValue(true);
                            tobeTested.clear();
                        }else{
                            // A negative answer removes only its own package, so false is posted
                            // only by the last pending answer; with three packages all answering
                            // false, the third answer posts it.
                            tobeTested.remove(pkgName);
                            if (tobeTested.isEmpty()) {
                                isConnected.postValue(false);
                            }
                        }
                        // Reached on both outcomes, so no retriever is kept once this check ends.
                        IPCManager.getInstance(context).releaseConfigRetriever(pkgName,iConfigRetriever,true);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while building the sets is reported as not connected.
            isConnected.postValue(false);
        }
    }

    //returns 2 if context2 ranks above primaryPackageName by hash code comparison, otherwise 1
    public static int decideByPackageName(String primaryPackageName, String context2) {
        // Whole-string hash codes are compared first: a larger hash for context2 returns 2 and a
        // smaller one returns 1. On equal hashes, the dot-separated segments are compared from the
        // last one backwards with compareHashCode. For x.a.b against y.c.b, segments b and b tie,
        // then the larger hash of a or c decides; a smaller segment or a full tie gives 1.
        if (context2.hashCode() > primaryPackageName.hashCode()) {
            return 2;
        } else if (context2.hashCode() == primaryPackageName.hashCode()) {
            String[] arr1 = context2.split("\\.");
            String[] arr2 = primaryPackageName.split("\\.");
            int length1 = arr1.length;
            int length2 = arr2.length;
            int longLength = length1 >= length2 ? length1 : length2;
            for (int m = 0; m < longLength; m++) {
                int q = compareHashCode(arr1[length1 - m - 1], arr2[length2 - m - 1]);
                if (q == 1) {
                    return 2;
                } else if (q == 0) {

                } else {
                    break;
                }
            }
        }
        return 1;
    }

    /**
     * @return < oldPushApp, newPushApp >
     */
    //if context is in pushApps, always put it into lastOne.
    public static Pair<List<ResolveInfo>, List<ResolveInfo>> splitOldAndNew(Context context, final List<ResolveInfo> pushApps) {
        // Returns null rather than an empty pair for a null or empty list.
        if (pushApps == null || pushApps.isEmpty()) return null;
        final List<ResolveInfo> oldSdkList = new ArrayList<>();
        final List<ResolveInfo> newSdkList = new ArrayList<>();
        for (int i = 0; i < pushApps.size(); i++) {
            // Packages whose context or application info cannot be loaded are dropped from both
            // lists.
            final String packetName = pushApps.get(i).activityInfo.packageName;
            Context tempContext = null;
            ApplicationInfo applicationInfo = null;
            try {
                tempContext = context.createPackageContext(packetName, Context.CONTEXT_IGNORE_SECURITY);
                applicationInfo = context.getPackageManager().getApplicationInfo(packetName, PackageManager.GET_META_DATA);
            }
            catch(PackageManager.NameNotFoundException ne){
                continue;
            }

            if (tempContext == null) {
                continue;
            }
            boolean isNew = false;
            // The caller's own package goes to the new list without any probing.
            if(TextUtils.equals(packetName, context.getPackageName())){
                newSdkList.add(pushApps.get(i));
            }else{
                try {
                    // The returned preferences are not used; the call serves as a probe, since a
                    // SecurityException from it sends the package to the new list below.
                    PreferencesUtil.tryGetPublicPreferences(tempContext,
                            packetName,
                            "push_service_setting");
                    // With readable public preferences, meta-data SdkVersion above 4.19999 still
                    // marks the package as new. For example, 4.2 goes to the new list, while 4.1
                    // or a missing key, which Bundle.getFloat reads as 0, goes to the old list.
                    if (applicationInfo.metaData != null && (applicationInfo.metaData.getFloat("SdkVersion") > 4.19999F)) {
                        isNew = true;
                        newSdkList.add(pushApps.get(i));
                    } else {
                        isNew = false;
                        oldSdkList.add(pushApps.get(i));
                    }

                } catch (SecurityException se) {
                    isNew = true;
                    newSdkList.add(pushApps.get(i));
                }
            }
            // Logs which channel the package will be read through: Binder for the new list, public
            // SharedPreferences for the old.
            LogUtil.log4Console("TAG", packetName + " is using " + (isNew ? "Binder." : "public Shared Preference."));
        }
        return new Pair<>(oldSdkList, newSdkList);
    }


    //if context is in pushApps, always put it into lastOne.
    public static LiveData<Pair<List<String>,List<String>>> getHighestServiceInfo(final Context context) {
        // Returns null for a null context; otherwise the LiveData gets up to two values. The first
        // is the old-SDK winners paired with an empty list when no new-SDK app exists, or with
        // null while new-SDK answers are pending. Once every new-SDK package has answered, a
        // second value pairs null with the new-SDK winners.
        if (context == null) {
            return null;
        }
        final MutableLiveData<Pair<List<String>,List<String>>> highestServicesLiveData=new MutableLiveData<>();
        final LiveData<List<ResolveInfo>> listLiveData=PushSDKUtil.getAllPushApps(context);
        // setValue is used throughout, which LiveData allows only on the main thread, where these
        // observer callbacks are delivered.
        listLiveData.observeForever(new Observer<List<ResolveInfo>>() {
            @Override
            public void onChanged(@Nullable List<ResolveInfo> list) {
                listLiveData.removeObserver(this);
                // No push apps yields a pair of two empty lists.
                if(list==null||list.isEmpty()){
                    highestServicesLiveData.setValue(new Pair<List<String>, List<String>>(new ArrayList<String>(),new ArrayList<String>()));
                    return;
                }
                // highPriority starts at -2, so any non-zero stored priority from an old-SDK app,
                // even -1, can become the leader.
                String highName = "";
                long highPriority = -2;
                ArrayList<String> appList = new ArrayList<>();
                // Old-SDK apps are read synchronously from public preferences; new-SDK apps need
                // IPC and are handled after the interim value.
                Pair<List<ResolveInfo>, List<ResolveInfo>> split=splitOldAndNew(context,list);
                List<ResolveInfo> oldSdkList=split.first;
                List<ResolveInfo> newSdkList=split.second;
                for (ResolveInfo appInfo : oldSdkList) {
                    final String packetName = appInfo.activityInfo.packageName;
                    LogUtil.log4Console("TAG", "packetName:" + packetName);
                    Context tempContext = null;
                    try {
                        tempContext = context.createPackageContext(packetName, Context.CONTEXT_IGNORE_SECURITY);
                    }
                    catch(PackageManager.NameNotFoundException ne){
                        continue;
                    }

                    if (tempContext == null) {
                        continue;
                    }
                    try {
                        SharedPreferences otherSetting = PreferencesUtil.tryGetPublicPreferences(tempContext,
                                packetName,
                                "push_service_setting");
                        // Priority 0, also the default when unset, puts the package straight into
                        // the result and skips the enable check; only non-zero priorities take
                        // part in the election.
                        long otherPriority = otherSetting.getLong("priority", 0);
                        if (otherPriority == 0) {
                            appList.add(packetName);
                            continue;
                        }
                        LogUtil.log4Console("TAG", "otherPriority:" + otherPriority);
                        // Disabled packages are left out of the election.
                        if (pushIsDisable(tempContext, otherSetting)) {
                            continue;
                        }
                        // The higher priority wins. A tie goes through decideByPackageName, so of
                        // two packages at priority 5 the one whose name hash is larger is kept.
                        if (otherPriority > highPriority) {
                            highName = packetName;
                            highPriority = otherPriority;
                        } else if (otherPriority == highPriority && decideByPackageName(highName, packetName) == 2) {
                            highName = packetName;
                            highPriority = otherPriority;
                        }
                    } catch (SecurityException se) {

                    } catch (Exception e) {

                    }
                }
                {
                    // Adds the elected old-SDK package unless it is already listed through
                    // priority 0 or none was elected.
                    boolean alreadyPut = false;
                    for (int i = 0; i < appList.size(); i++) {
                        if (highName.equals(appList.get(i))) {
                            alreadyPut = true;
                            break;
                        }
                    }
                    if (!alreadyPut && !TextUtils.isEmpty(highName)) {
                        appList.add(highName);
                    }
                }
                if(newSdkList.isEmpty()){
                    highestServicesLiveData.setValue(new Pair<List<String>, List<String>>(appList,new ArrayList<String>()));
                    return;
                }
                // Interim value: null in the second slot tells observers the new-SDK election is
                // still running.
                highestServicesLiveData.setValue(new Pair<List<String>, List<String>>(appList,null));
                final Map<String, Long> collected = new HashMap<>();
                for (ResolveInfo appInfo : newSdkList) {
                    // -2 marks a package whose answer is pending, and the completion check below
                    // waits until none remain.
                    collected.put(appInfo.activityInfo.packageName, -2L);
                }
                // The retrievers of every package, so the last answer holds the winners and
                // releases the losers.
                final Map<String, IConfigRetriever> bindedRetriever = new HashMap<>();
                //begin decide remote highest.
                for (ResolveInfo appInfo : newSdkList) {
                    final String packetName = appInfo.activityInfo.packageName;
                    LogUtil.log4Console("TAG", "packetName:" + packetName);
                    Context tempContext = null;
                    ApplicationInfo applicationInfo = null;
                    try {
                        tempContext = context.createPackageContext(packetName, Context.CONTEXT_IGNORE_SECURITY);
                        applicationInfo = context.getPackageManager().getApplicationInfo(packetName, PackageManager.GET_META_DATA);
                    }catch(PackageManager.NameNotFoundException ne){

                    }
                    if (tempContext == null) {
                        // Removing the package keeps it from holding the election open.
                        collected.remove(packetName);
                        continue;
                    }
                    // applicationInfo stays null if only getApplicationInfo failed; the callback
                    // then takes the default of PushServiceEnabledDefault, as for missing meta-data.
                    final ApplicationInfo appInfoCopy = applicationInfo;
                    // Each new-SDK package is queried separately; its callback records a priority
                    // and re-evaluates the whole map, so whichever answer arrives last completes
                    // the election.
                    final LiveData<IConfigRetriever> configRetrieverLiveData = IPCManager.getInstance(context).getConfigRetriever(tempContext);
                    configRetrieverLiveData.observeForever(new Observer<IConfigRetriever>() {
                        @Override
                        public void onChanged(@Nullable IConfigRetriever iConfigRetriever) {
                            boolean enablePush = true;
                            // The default for push_service_enabled is PushServiceEnabledDefault
                            // from the package's meta-data, or true when the info or meta-data is
                            // unavailable.
                            boolean defaultEnablePush = appInfoCopy == null || appInfoCopy.metaData == null
                                    || appInfoCopy.metaData.getBoolean("PushServiceEnabledDefault", true);
                            // A non-null retriever is stored so it can later be held or released,
                            // and the observer is removed.
                            if (iConfigRetriever != null) {
                                bindedRetriever.put(packetName,iConfigRetriever);
                                configRetrieverLiveData.removeObserver(this);
                                try {
                                    enablePush = iConfigRetriever.getConfigBoolean1("push_service_setting",
                                            "push_service_enabled", defaultEnablePush);

                                    long priority = iConfigRetriever.getConfigLong1("push_service_setting",
                                            "priority", 0);
                                    if (LogUtil.ENABLE_LOG) {
                                        LogUtil.log4Console("Connection_Process", "Electing Connection App: " + packetName + ", enable: " + enablePush + ", priority: " + priority);
                                    }
                                    // A disabled package gets -1, which can never beat the
                                    // starting best of 0 below.
                                    priority = enablePush ? priority : -1;
                                    collected.put(packetName, priority);
                                }catch(RemoteException re){
                                    // A failed remote read counts like a disabled package.
                                    collected.put(packetName, -1L);
                                    if (LogUtil.ENABLE_LOG) {
                                        LogUtil.log4Console("Connection_Process", "Electing Connection App: " + packetName + ", ");
                                    }
                                }

                            }
                            else {
                                // A null retriever also records -1, so it is settled and no longer
                                // pending.
                                collected.put(packetName, -1L);
                            }
                            // The winner list is rebuilt from scratch on every callback from the
                            // current map contents.
                            List<String> highestNewSDK=new ArrayList<>();
                            boolean finishedCollecting = true;
                            String highestNewPacketName = null;
                            long highestNewPriority = 0;
                            // With A=5, B=0 and C=3, B joins through the zero branch and A becomes
                            // the highest, giving [B, A]. If any entry is still -2, the scan stops
                            // and nothing is posted yet.
                            for (Map.Entry<String, Long> entry : collected.entrySet()) {
                                if (entry.getValue() == -2) {
                                    finishedCollecting = false;
                                    break;
                                } else if (entry.getValue() == 0) {
                                    highestNewSDK.add(entry.getKey());
                                } else if (entry.getValue() > highestNewPriority && !TextUtils.equals(highestNewPacketName, entry.getKey())) {
                                    highestNewPacketName = entry.getKey();
                                    highestNewPriority = entry.getValue();
                                } else if (entry.getValue() == highestNewPriority && decideByPackageName(highestNewPacketName, entry.getKey()) == 2) {
                                    highestNewPacketName = entry.getKey();
                                    highestNewPriority = entry.getValue();
                                }
                            }
                            // Runs only when no entry is still -2.
                            if (finishedCollecting) {
                                //GET remote highest
                                if (!TextUtils.isEmpty(highestNewPacketName)) {
                                    boolean alreadyAdd=false;
                                    for(String packageName:highestNewSDK){
                                        if (TextUtils.equals(packageName, highestNewPacketName)) {
                                            alreadyAdd = true;
                                            break;
                                        }
                                    }
                                    if (!alreadyAdd) {
                                        highestNewSDK.add(highestNewPacketName);
                                    }
                                }
                                if (LogUtil.ENABLE_LOG)
                                    LogUtil.log4Console("Connection_Process", "Decided Highest: " + highestNewPacketName);
                                // Winners are held by IPCManager and released with false, then
                                // removed from the map so the loop below does not release them
                                // again with true.
                                for(String highest:highestNewSDK){
                                    IPCManager.getInstance(context).holdConfigRetriver(highest);
                                    IPCManager.getInstance(context).releaseConfigRetriever(highest,bindedRetriever.get(highest),false);
                                    bindedRetriever.remove(highest);
                                }
                                //alright, high priority ones have been choosed, now one by one.
                                highestServicesLiveData.setValue(new Pair<List<String>, List<String>>(null,highestNewSDK));
                                // close unused ones
                                for(Map.Entry<String,IConfigRetriever> needToRelease:bindedRetriever.entrySet()) {
                                    // Each remaining retriever belongs to a package that lost the
                                    // election and is released with true.
                                    IPCManager.getInstance(context).releaseConfigRetriever(needToRelease.getKey(), needToRelease.getValue(), true);
                                }
                                // Clearing the map means a later completed pass finds no stale
                                // retrievers to release.
                                bindedRetriever.clear();
                            }
                        }
                    });
                }
            }
        });
        return highestServicesLiveData;
    }

    /**
     * Returns true, meaning disabled, for a null context or preferences and for missing
     * application info or meta-data. It also returns true when push_service_enabled, defaulting to
     * PushServiceEnabledDefault, is false. It returns false when enabled or when reading the
     * package info throws. The meta-data comes from the context's own package, so another app's
     * package context checks that app.
     */
    public static boolean pushIsDisable(Context context, SharedPreferences setting) {
        boolean enable = true;
        if (context != null && setting != null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo == null) {
                    return true;
                }
                Bundle metaData = appInfo.metaData;
                if (metaData == null) {
                    return true;
                } else {
                    boolean metaEnable = metaData.getBoolean(
                            "PushServiceEnabledDefault", true);
                    if (!metaEnable) {
                        enable = setting.getBoolean(
                                "push_service_enabled", false);
                        if (!enable) {
                            return true;
                        }
                    } else {
                        enable = setting.getBoolean(
                                "push_service_enabled", true);
                        if (!enable) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                if (Constants.DEBUG) e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Null ranks lowest: a null first argument gives -1 before the second is checked, and a null
     * second gives 1; otherwise the String hash codes are compared.
     */
    private static int compareHashCode(String str1, String str2) {
        if (str1 == null) {
            return -1;
        }
        if (str2 == null) {
            return 1;
        }
        int hashCode1 = str1.hashCode();
        int hashCode2 = str2.hashCode();
        if (hashCode1 > hashCode2)
            return 1;
        else if (hashCode1 == hashCode2)
            return 0;
        else
            return -1;
    }

    /**
     * Asynchronous form of the package list. It takes the first value of
     * PushSDKUtil.getAllPushApps, stops observing and posts the filtered names. A null context or
     * a synchronous failure posts an empty list.
     */
    private static LiveData<List<String>> getServiceInfo(final Context context) {
        final MutableLiveData<List<String>> result = new MutableLiveData<>();
        if (context == null) {
            result.postValue(new ArrayList<String>());
            return result;
        }
        try {
            final LiveData<List<ResolveInfo>> allPushApps=PushSDKUtil.getAllPushApps(context);
            allPushApps.observeForever(new Observer<List<ResolveInfo>>() {
                @Override
                public void onChanged(@Nullable List<ResolveInfo> resolveInfos) {
                    allPushApps.removeObserver(this);
                    result.postValue(convertSerivceInfo(context, resolveInfos));
                }
            });
        } catch (Exception e) {
            result.postValue(new ArrayList<String>());
        }
        return result;
    }

    private static List<String> getServiceInfoInWorkerThread(
            final Context context) {
        if (context == null) {
            return new ArrayList<String>();
        }
        try {
            final List<ResolveInfo> allPushApps = PushSDKUtil.getAllPushAppsInWorkerThread(context);
            return convertSerivceInfo(context, allPushApps);
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }

    /**
     * Keeps only the new-SDK packages from splitOldAndNew whose meta-data has all three keys
     * appid, appkey and SdkVersion; a package missing any of them is logged and left out. For a
     * null or empty input splitOldAndNew returns null, and the outer catch then yields the empty
     * list.
     */
    private static List<String> convertSerivceInfo(final Context context, final List<ResolveInfo> pushApps) {
        List<String> list = new ArrayList<>();
        try {
            Pair<List<ResolveInfo>,List<ResolveInfo>> allPushApps=splitOldAndNew(context,pushApps);
            List<ResolveInfo> newSdkApps = allPushApps.second;
            if (newSdkApps == null || newSdkApps.isEmpty())
                return list;
            for (int i = 0; i < newSdkApps.size(); i++) {
                String packageName = newSdkApps.get(i).activityInfo.packageName;
                try {
                    ApplicationInfo info = context.getPackageManager()
                            .getApplicationInfo(packageName,
                                    PackageManager.GET_META_DATA);
                    if (info.metaData != null) {
                        boolean isWithPush = info.metaData
                                .containsKey("appid")
                                && info.metaData
                                .containsKey("appkey")
                                && info.metaData
                                .containsKey("SdkVersion");
                        if (isWithPush) {
                            LogUtil.logNative(context, LogUtil.getLogMsg(2,
                                    "Utils.getServiceInfo()_sogouApp_has_push!" + packageName));
                            list.add(packageName);
                        } else {
                            LogUtil.logNative(context, LogUtil.getLogMsg(2,
                                    "Utils.getServiceInfo()_thirdApp_has_push!"));
                        }
                    }
                } catch (Exception e1) {
                    LogUtil.logNative(context,
                            LogUtil.getLogMsg(0,
                                    "Utils.getServiceInfo()_is_error!!!"));
                    if (Constants.DEBUG)
                        e1.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Returns true, counting the app as the launcher, for a null context, an empty name, a name
     * without a dot, or a name equal to the launcher package cached in CommonInfo.
     */
    public static boolean isLauncherApp(Context mContext, String appPackageName) {
        if (mContext == null || TextUtils.isEmpty(appPackageName)) {
            return true;
        }
        if (appPackageName.split("\\.").length < 2) {
            return true;
        }
        String mLauncherPackageName = CommonInfo.getInstance().getLauncherPackageName();
        if (!TextUtils.isEmpty(mLauncherPackageName)) {
            if (mLauncherPackageName.equals(appPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronous membership test against PushSDKUtil's worker-thread list of push apps; gives
     * false for a null context, an empty name or a null list.
     */
    public static boolean isInstallPush(Context mContext, String othersPackageName) {
        if (mContext == null || TextUtils.isEmpty(othersPackageName)) {
            return false;
        }
        List<ResolveInfo> list = PushSDKUtil.getAllPushAppsInWorkerThread(mContext);
        String pages = "";
        if (list == null) {
            return false;
        }
        for (ResolveInfo resolveInfo : list) {
            if (othersPackageName.equals(resolveInfo.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the top activity of the most recent task; a missing task info, a missing top activity
     * or an exception gives null.
     */
    public static String getRunningAppPackage(Context c) {
        if (c == null) return null;
        try {
            ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
            if (runningTasks == null) return null;
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
            ComponentName topActivity = runningTaskInfo.topActivity;
            if (topActivity == null) return null;
            return topActivity.getPackageName();
        } catch (Exception ex) {
            if (Constants.DEBUG) ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a text dump of the push_service_setting values of each app that receives the METHOD
     * broadcast action. Since the list is returned through List.toString, the text is wrapped in
     * brackets with ", " between entries, e.g. "[--------pkg--------\n, IP = host:port\n, ...]".
     * Any exception returns null.
     */
    public static String getConfigInfo(Context c) {
        if (c == null) return null;
        try {
            List<String> configList = new ArrayList<String>();
            Intent intent = new Intent("com.evrovan.pushservice.action.METHOD");
            PackageManager packageManager = c.getPackageManager();
            List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
            if (list == null) return null;
            for (int i = 0; i < list.size(); i++) {
                String packetName = list.get(i).activityInfo.packageName;
                Context tempContext = null;
                try {
                    tempContext = c.createPackageContext(packetName, Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    if (Constants.DEBUG)
                        e.printStackTrace();
                }
                SharedPreferences otherSetting = PreferencesUtil.getPreferences(tempContext, packetName,
                        "push_service_setting");
                // Each package contributes a header line followed by one line per setting, all
                // collected into configList.
                configList.add("--------" + packetName + "--------\n");
                configList
                        .add("IP = "
                                + otherSetting
                                .getString(
                                        "push_server_ip",
                                        "") + ":"
                                + otherSetting
                                .getString(
                                        "push_server_port",
                                        "") + "\n");
                configList.add("is_connected = "
                        + otherSetting.getBoolean("is_connected", false) + "\n");
                configList.add("active_enable = "
                        + otherSetting.getBoolean(
                        "active_enable",
                        false) + "\n");
                configList.add("map_sdk_state = "
                        + otherSetting.getBoolean(
                        "map_sdk_state",
                        false) + "\n");
                configList.add("noti_ring = "
                        + otherSetting.getBoolean(
                        "noti_ring",
                        true) + "\n");
                configList.add("noti_vibrate = "
                        + otherSetting.getBoolean(
                        "noti_vibrate",
                        true) + "\n");
                configList.add("commlog_upload_flag = "
                        + otherSetting.getBoolean(
                        "commlog_upload_flag",
                        false) + "\n");
                // Times stored as 0 are printed as 0, and others are formatted by TimeUtil; the
                // next time is read from the key next_connext_time as it stands.
                long last_connect_time = otherSetting.getLong("last_connect_time", 0);
                configList.add("last_connect_time = "
                        + (last_connect_time == 0 ? last_connect_time : TimeUtil
                        .getTime(last_connect_time)) + "\n");
                long next_connect_time = otherSetting.getLong("next_connext_time", 0);
                configList.add("next_connext_time = "
                        + (next_connect_time == 0 ? next_connect_time : TimeUtil
                        .getTime(next_connect_time)) + "\n");
                configList.add("wifi_nums = "
                        + otherSetting.getInt(
                        "wifi_nums",
                        0) + "\n");
                configList.add("mobile_nums = "
                        + otherSetting.getInt(
                        "mobile_nums",
                        0) + "\n");
                configList.add("priority = "
                        + otherSetting.getLong(
                        "priority",
                        0) + "\n");
                long next_lbs_report_time = otherSetting.getLong(
                        "next_lbs_report_time",
                        0);
                configList.add("next_lbs_report_time = "
                        + (next_lbs_report_time == 0 ? next_lbs_report_time : TimeUtil
                        .getTime(next_lbs_report_time)) + "\n");
            }
            return configList.toString();
        } catch (Exception ex) {
            if (Constants.DEBUG) ex.printStackTrace();
            return null;
        }
    }

    /**
     * Get some app's information that is connected this SDK.
     *
     * @return LiveData with the connected app's package name, or "" if no app is connected.
     */
    @MainThread
    public static LiveData<String> getConnectedPushService(final Context context) {
        // Posts "" at once for a null context; otherwise the answer arrives after the package list
        // and the per-package checks.
        final MutableLiveData<String> connected=new MutableLiveData<>();
        if (context==null) {
            connected.postValue("");
            return connected;
        }
        try {
            final LiveData<List<String>> serviceInfo = getServiceInfo(context);
            serviceInfo.observeForever(new Observer<List<String>>() {
                @Override
                public void onChanged(@Nullable List<String> strings) {
                    // One-shot: the observer is removed on the first list, and any exception in
                    // the lookup becomes "".
                    serviceInfo.removeObserver(this);
                    try {
                        getConnectedPushService(context,connected,strings);
                    }catch (Exception e){
                        connected.postValue("");
                    }
                }
            });
        }catch (Exception e){
            if(Constants.DEBUG)e.printStackTrace();
            connected.postValue("");
        }
        return connected;
    }

    /**
     * Checks packages in two stages. It first reads each package's public preferences and posts
     * its name at once if is_connected is true. Packages whose public preferences throw
     * SecurityException are then queried through IPC retrievers, and the first connected one is
     * posted; "" means none qualified.
     */
    private static void getConnectedPushService(final Context context,final MutableLiveData<String> connected,List<String> serviceInfo){
        if(serviceInfo==null||serviceInfo.size()==0) {
            connected.postValue("");
            return;
        }else {
            final Pair<Set<String>,BoolWrapper> observed=new Pair<>(new HashSet<String>(),new BoolWrapper());
            //open supported interface
            Set<Context> avail = new HashSet<>();
            for (int i = 0; i < serviceInfo.size(); i++) {
                Context pushAppContext = null;
                try{
                    pushAppContext = context.createPackageContext(serviceInfo.get(i),
                            Context.CONTEXT_IGNORE_SECURITY);
                }catch(PackageManager.NameNotFoundException ne){
                    continue;
                }

                if (pushAppContext != null) {
                    //using public sharedPreference
                    try {
                        SharedPreferences setting = PreferencesUtil.tryGetPublicPreferences(pushAppContext, serviceInfo.get(i), "push_service_setting");
                        boolean isConnected = setting.getBoolean("is_connected", false);
                        LogUtil.logNative(context, LogUtil.getLogMsg(2, "isPushConnected()---exist---" + serviceInfo.get(i) + "--isCon--" + isConnected));
                        if (isConnected) {
                            // Returning here skips the IPC stage entirely, even for packages
                            // already collected in avail.
                            connected.postValue(serviceInfo.get(i));
                            return;
                        }
                    } catch (SecurityException se) {
                        // Only packages that refuse public access are collected for the IPC stage.
                        String pkgName = serviceInfo.get(i);
                        observed.first.add(pkgName);
                        avail.add(pushAppContext);
                    }
                }
            }
            // Also reached when every package answered false through its preferences, which gives
            // "".
            if(avail.isEmpty()){
                connected.postValue("");
            }
            for(final Context pushAppContext:avail){
                final LiveData<IConfigRetriever> retrieverLiveData = IPCManager.getInstance(context).getConfigRetriever(pushAppContext);
                final String pkgName=pushAppContext.getPackageName();
                retrieverLiveData.observeForever(new Observer<IConfigRetriever>() {
                    @Override
                    public void onChanged(@Nullable IConfigRetriever iConfigRetriever) {
                        retrieverLiveData.removeObserver(this);
                        observed.first.remove(pkgName);
                        if(observed.second.val){
                            IPCManager.getInstance(context).releaseConfigRetriever(pkgName,iConfigRetriever,true);
                            return;
                        }
                        boolean isconncted=false;
                        try{
                            isconncted=iConfigRetriever==null?false:iConfigRetriever.getConfigBoolean1("push_service_setting","is_connected",false);
                        }catch(RemoteException re){};
                        // The retriever is released before its answer is used, since only the
                        // package name is posted.
                        IPCManager.getInstance(context).releaseConfigRetriever(pkgName,iConfigRetriever,true);
                        if(isconncted){
                            observed.second.val=true;
                            connected.postValue(pkgName);
                        }else if(observed.first.isEmpty()) {
                            connected.postValue("");
                        }
                    }
                });
            }
        }
    }

    /**
     * Compares the id of the current thread with that of the main looper's thread; any null or
     * exception gives false.
     */
    public static boolean isInMainThread(){
        try{
            Thread currentThread = Thread.currentThread();
            Looper mainLooper = Looper.getMainLooper();
            if(currentThread==null||mainLooper==null)return false;
            Thread mainThread = mainLooper.getThread();
            if(mainThread==null)return false;
            return currentThread.getId() == mainThread.getId();
        }catch(Exception e){

        }
        return false;
    }

    /**
     * Shared Handler on the main looper, created lazily by mainThreadHandler.
     */
    private static Handler sMainThreadHandler=null;

    /**
     * Creates the Handler on the first call, checking the field again inside the lock on
     * Utils.class before creating it.
     */
    public static Handler mainThreadHandler(){
        if(sMainThreadHandler==null){
            synchronized (Utils.class){
                if(sMainThreadHandler==null){
                    sMainThreadHandler=new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainThreadHandler;
    }
}
