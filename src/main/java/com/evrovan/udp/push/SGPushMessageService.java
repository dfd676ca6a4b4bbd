/*
 * Relays push-service events, which arrive as service-start intents, to the host app and to other
 * push services. onStartCommand hands each intent to dealMessage, which routes it by action. Click
 * intents are handled before the push-enabled check. Show, payload, bind and connection-state
 * intents are handled only when push is enabled; otherwise the service stops itself. Most handlers
 * copy chosen extras into a new intent scoped to this app's package and pass it to sendIntent,
 * which starts the app's PushReceiveService if one is declared and otherwise broadcasts the
 * intent.
 */
package com.evrovan.udp.push;

import android.app.NotificationManager;
import android.app.Service;
import android.arch.lifecycle.LiveData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.db.MessageIdManager;
import com.evrovan.udp.push.notification.SGNotificationManager;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.PushSDKUtil;
import com.evrovan.udp.push.util.Utils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SGPushMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns null, so clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is processed synchronously on the main thread; the super return value keeps
        // the platform's default restart policy.
        dealMessage(this, intent);
        LogUtil.log4Console("TAG", "SGPushMessageService onStartCommand:"+intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void dealMessage(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            String action = intent.getAction();
            // 点击消息，不作限制
            if ("com.evrovan.pushservice.action.notification.CLICK".equals(action)) {
                // The click action is not part of the else-if chain below, so after forwarding it
                // still reaches the push-enabled check; when push is disabled, the service stops
                // after the click was already handled.
                dealCommonMsgClick(context, intent);
            }
            //若该手机不允许使用PUSH，则直接返回，不处理
            if (!Utils.isPushEnable(context)) {
                // stopSelf without a startId stops the service even if later start requests are
                // still queued.
                stopSelf();
                return;
            }

            if ("com.evrovan.pushservice.action.notification.SHOW".equals(action)) {
                dealCommonMsgReceive(context, intent);
            } else if ("com.evrovan.pushservice.action.message.RECEIVE".equals(action)) {
                dealPayloadMsgReceive(context, intent);
            } else if ("com.evrovan.pushservice.action.bind.RECEIVE".equals(action)) {
                dealPushBind(context, intent);
            } else if ("com.evrovan.pushservice.action.pushstate.conn".equals(action)) {
                dealPushConn(context, true);
            } else if ("com.evrovan.pushservice.action.pushstate.unconn".equals(action)) {
                dealPushConn(context, false);
            }

        } catch (Exception e) {
            // Any exception from a handler, such as a null extras bundle or a non-numeric message
            // key, silently ends processing of this intent unless DEBUG is on.
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebroadcasts the connection-state action with no package set, so receivers in any app can
     * get it, not only this one.
     */
    private void dealPushConn(Context context, boolean isConn) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        if (isConn) {
            intent.setAction("com.evrovan.pushservice.action.pushstate.conn");
        } else {
            intent.setAction("com.evrovan.pushservice.action.pushstate.unconn");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // setFlags replaces all flags; including stopped packages lets receivers in apps that
            // were force-stopped or never launched still receive the broadcast.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        context.sendBroadcast(intent);
    }

    private void dealPushBind(Context context, Intent intent) {
        if(context == null || intent == null) {
            return;
        }
        // SDK version, service priority and client id are saved to preferences before forwarding,
        // so they persist even if delivery later fails.
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPushBind()-tag1"));
        //push绑定时，将SDK版本写入到preference中
        PreferencesUtil.setSDKVersion(context, "4.2");
        PreferencesUtil.setPriority(context, PushSDKUtil.getPushServicePriority(context));
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPushBind()-tag2"));
        Bundle bundle = intent.getExtras();
        // If the intent carries no extras, bundle is null and the resulting exception is absorbed
        // by dealMessage's catch; a missing clientid is stored as null.
        String clientId = bundle.getString("clientid");
        PreferencesUtil.putClientId(context, clientId);
        String msg = bundle.getString("msg");
        Intent receiverIntent = new Intent("com.evrovan.pushservice.action.bind.RECEIVE");

        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPushBind()-tag3"));
        // Scoping to this app's package makes sendIntent try this app's PushReceiveService before
        // falling back to a broadcast.
        receiverIntent.setPackage(context.getPackageName());
        receiverIntent.putExtra("clientid", clientId);
        receiverIntent.putExtra("msg", msg);
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPushBind()-tag4"));
        // 3.1以上增加了includeStoppedPackage flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPushBind()-tag5"));
            receiverIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPushBind()-tag6"));
        sendIntent(context, receiverIntent);
    }

    private void dealPayloadMsgReceive(Context context, Intent intent) {
        if(context == null || intent == null) {
            return;
        }
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPayloadMsgReceive()-tag1"));

        Bundle bundle = intent.getExtras();
        String pop = bundle.getString("payload");
        String messageId = bundle.getString("message_id");
        String sendTimesStr = bundle.getString("send_times");
        // Messages rejected by MessageIdManager for this id and send count are dropped; send_times
        // is used only for this check and is not forwarded.
        if (!MessageIdManager.getInstance(this).checkMsg(messageId, sendTimesStr)) {
            return;
        }

        String appId = bundle.getString("app_id");

        // Only the payload, app id and message id are forwarded to the app.
        Intent pushDataIntent = new Intent("com.evrovan.pushservice.action.message.RECEIVE");
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPayloadMsgReceive()-tag2"));
        pushDataIntent.setPackage(context.getPackageName());
        pushDataIntent.putExtra("payload", pop);
        pushDataIntent.putExtra("app_id", appId);
        pushDataIntent.putExtra("message_id", messageId);
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPayloadMsgReceive()-tag3"));
        // 3.1以上增加了includeStoppedPackage flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPayloadMsgReceive()-tag4"));
            pushDataIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPayloadMsgReceive()-tag5"));
        sendIntent(context, pushDataIntent);
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealPayloadMsgReceive()-tag6"));
    }

    private void dealCommonMsgReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // When the display-status preference is off, show requests are dropped silently.
        if (!PreferencesUtil.getNotificationDisplayStatus(context)) {
            return;
        }

        // One manager per message, as images are fetched after a later message may have come in
        SGNotificationManager notificationManager = new SGNotificationManager();
        notificationManager.init(context, intent);
        notificationManager.showNotification();
    }

    /**
     * 处理客户端对通知栏点击的消息
     *
     * @param context
     * @param intent
     */
    private void dealCommonMsgClick(Context context, Intent intent) {
        // Forwards the click details to the app, asks the push services to record a click ack,
        // cancels the notification, then opens the URL or the app, in that order.
        if (context == null || intent == null) {
            return;
        }
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag1"));
        String appid = intent.getStringExtra("app_id");
        String messageId = intent.getStringExtra("message_id");
        // message_key is parsed as the notification id further down, so a missing or non-numeric
        // key throws after the app was notified and the ack observer registered, which skips the
        // URL or app launch.
        String messageKey = intent.getStringExtra("message_key");
        String url = intent.getStringExtra("url");
        String payload = intent.getStringExtra("payload");
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag2"));
        /*
         * 客户端消息
         */
        Intent commonDataIntent = new Intent("com.evrovan.pushservice.action.message.CLICK");
        commonDataIntent.setPackage(context.getPackageName());
        commonDataIntent.putExtra("message_id", messageId);
        commonDataIntent.putExtra("app_id", appid);
        commonDataIntent.putExtra("payload", payload);
        commonDataIntent.putExtra("url", url);
        commonDataIntent.putExtra("title", title);
        commonDataIntent.putExtra("text", text);
        commonDataIntent.putExtra("icon_url", intent.getStringExtra("icon_url"));
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag3"));
        // 3.1以上增加了includeStoppedPackage flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag4"));
            commonDataIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag5"));
        sendIntent(context, commonDataIntent);
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag6"));
        /*
         * PUSH服务器统计
         */
        final Intent ackIntent = new Intent("com.evrovan.pushservice.action.notification.CLICK_ACK");
        ackIntent.putExtra("app_id", appid);
        ackIntent.putExtra("message_id", messageId);
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag7"));
        // observeForever has no lifecycle owner, so the observer stays attached until it removes
        // itself.
        final LiveData<Pair<List<String>, List<String>>> appList = Utils.getHighestServiceInfo(context);
        appList.observeForever(new PushManager.HighestAppObserver() {
            @Override
            public void onChanged(@Nullable Pair<List<String>, List<String>> listListPair) {
                super.onChanged(listListPair);

                LogUtil.logNative(SGPushMessageService.this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag8"));
                // The observer removes itself only once both inherited oldApps and newApps are
                // non-null; until then it keeps receiving updates and can send acks again.
                if (oldApps != null && newApps != null)
                    appList.removeObserver(this);

                if (listListPair.first != null) {
                    LogUtil.logNative(SGPushMessageService.this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag9"));
                    for (int i = 0; i < oldApps.size(); i++) {
                        LogUtil.logNative(SGPushMessageService.this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag10"));
                        // Each target package receives the ack at a service with this SDK's
                        // PushService class name, so that package must declare the service under
                        // the same name.
                        ackIntent.setComponent(new ComponentName(oldApps.get(i), PushService.class.getName()));
                        context.startService(ackIntent);
                    }
                    LogUtil.logNative(SGPushMessageService.this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag11"));
                }
                if (listListPair.second != null) {
                    LogUtil.logNative(SGPushMessageService.this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag9"));
                    for (int i = 0; i < newApps.size(); i++) {
                        LogUtil.logNative(SGPushMessageService.this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag10"));
                        ackIntent.setComponent(new ComponentName(newApps.get(i), PushService.class.getName()));
                        context.startService(ackIntent);
                    }
                    LogUtil.logNative(SGPushMessageService.this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag11"));
                }
            }
        });
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag12"));

        NotificationManager nm = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        // The message key doubles as the notification id, cancelled with no tag.
        nm.cancel(Integer.parseInt(messageKey));
        LogUtil.logNative(this, LogUtil.getLogMsg(2, "SGPushMessageService.dealCommonMsgClick()-tag13"));
        /*
         * 启动活动
         */
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intentVisit = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the activity is started from a Service context rather
            // than an activity.
            intentVisit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The activity is started only if some activity resolves the URL, which avoids an
            // ActivityNotFoundException.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intentVisit, PackageManager.GET_ACTIVITIES);
            if (list != null && list.size() > 0) {
                context.startActivity(intentVisit);
            }
        } else {
            // A null or empty URL falls back to launching the app itself.
            startApp(context);
        }
    }

    private void startApp(Context context) {
        try {
            // If this app declares PushReceiveService, the lookup succeeds and nothing is launched
            // here; that service already received the forwarded CLICK. Only a failed lookup
            // reaches the catch block.
            context.getPackageManager().getServiceInfo(new ComponentName(context.getPackageName(), context.getPackageName() + ".push.PushReceiveService"),
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            final Intent localIntent = new Intent("com.evrovan.pushservice.action.message.CLICK");
            // 启动应用
            final PackageManager packageManager = context.getPackageManager();
            AsyncTask<Void, Void, List<ResolveInfo>> task = new AsyncTask<Void, Void, List<ResolveInfo>>() {
                @Override
                protected List<ResolveInfo> doInBackground(Void... params) {
                    // Runs off the main thread and lists receivers for the CLICK action across all
                    // installed packages.
                    return packageManager.queryBroadcastReceivers(localIntent, 0);
                }

                @Override
                protected void onPostExecute(List<ResolveInfo> result) {
                    // hasOwn becomes true when this app registers its own CLICK receiver, which is
                    // then left to handle the click instead of opening the launcher activity.
                    boolean hasOwn = false;
                    if (result != null && result.size() > 0) {
                        for (ResolveInfo resolveInfo : result) {
                            String pk = resolveInfo.activityInfo.packageName;
                            if (context.getPackageName().equals(pk)) {
                                hasOwn = true;
                                break;
                            }
                        }
                    }
                    if (!hasOwn) {
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        // getLaunchIntentForPackage returns null when the app has no launcher
                        // activity; in that case nothing is opened.
                        if (appIntent != null) {
                            context.startActivity(appIntent);
                        }
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From API 11 on, execute() runs tasks serially, so the thread pool lets this
                // query run alongside other tasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    /**
     * 发送Intent
     *
     * @param context
     * @param intent
     */
    private void sendIntent(Context context, Intent intent) {
        // Without a package the intent is broadcast; with one, the package's PushReceiveService is
        // started if declared, otherwise the intent is broadcast.
        if (null == intent || null == context) {
            return;
        }
        String pkg = intent.getPackage();
        if (pkg == null) {
            LogUtil.logNative(context, "SGPushMessageService.sendIntent.1");
            context.sendBroadcast(intent);
            return;
        }
        try {
            LogUtil.logNative(context, "SGPushMessageService.sendIntent.2");
            // getServiceInfo throws when the service is not declared, which selects the broadcast
            // branch in the catch block.
            context.getPackageManager().getServiceInfo(new ComponentName(intent.getPackage(), intent.getPackage() + ".push.PushReceiveService"),
                    PackageManager.GET_META_DATA);
            LogUtil.logNative(context, "SGPushMessageService.sendIntent.3");
            // setClassName takes its package from the context; every caller here sets the intent's
            // package to context.getPackageName(), so the two match.
            intent.setClassName(context, intent.getPackage() + ".push.PushReceiveService");
            context.startService(intent);
        } catch (Exception e) {
            LogUtil.logNative(context, "SGPushMessageService.sendIntent.4");
            // Any failure, including from startService, falls back to a broadcast of the same
            // intent.
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns the value as a string, or "" for a null object or key, an absent key, or a JSON
     * null; for example, {"a":5} with key "a" gives "5".
     */
    private String parseItem(JSONObject job, String key) {
        if (job == null || key == null) {
            return "";
        }
        if (!job.isNull(key)) {
            try {
                return job.get(key).toString();
            } catch (JSONException e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
