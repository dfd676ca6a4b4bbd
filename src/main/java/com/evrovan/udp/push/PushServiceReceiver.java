/*
 * Receives push broadcasts while push is enabled and routes them by action. A METHOD broadcast is
 * forwarded unchanged to this app's PushService. Every other action first waits for the package of
 * the connected push service, then is handled in dealReceivedBroadcastWithConnectedPushService.
 * There, click acknowledgements go to that package's PushService or to the local one, and SHOW
 * broadcasts become system notifications built by showNotification from fields parsed with
 * parseItem. Notification clicks are relayed back to this receiver, rebroadcast to the app, and
 * followed by opening a URL or the app.
 */
package com.evrovan.udp.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.notification.NotificationCompat;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			if (null == context || null == intent)
				return;
			// Broadcasts are ignored outright while push is disabled for this context.
			if (!Utils.isPushEnable(context)) {
				return;
			}

			final String action = intent.getAction();
			if ("com.evrovan.pushservice.action.METHOD".equals(action)) {
				// The same intent, with its action and extras, is reused and only retargeted to
				// the local service class.
				intent.setClass(context, PushService.class);
				context.startService(intent);
				return;
			}
			// if no connected service, send to itself(getConnectedPushService return null)
			LiveData<String> connectedPushServiceLiveData = Utils.getConnectedPushService(context);
			connectedPushServiceLiveData.observeForever(new Observer<String>() {
				@Override
				public void onChanged(@Nullable String s) {
					dealReceivedBroadcastWithConnectedPushService(context,intent,s);
				}
			});
		} catch (Exception e) {
			// Exceptions are logged both natively and to the upload log rather than rethrown.
			LogUtil.logNative(context,
					LogUtil.getLogMsg(0, LogUtil.getExceptionInfo(e)));
			LogUtil.writeUpLoadlog(context,
					LogUtil.getLogMsg(0, LogUtil.getExceptionInfo(e)));
		}

	}

	@SuppressWarnings("deprecation")
	private void showNotification(Context context, String msg,
			String appId, String messageId, String payload,String msgKey) {
		if (null == context)
			return;
		try{
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent();
			// The click intent targets this receiver explicitly, so a tap comes back as a CLICK
			// action carrying the message fields set below.
			intent.setAction("com.evrovan.pushservice.action.notification.CLICK");
			// 点击事件交回本receiver处理
			intent.setClassName(context.getPackageName(),
					PushServiceReceiver.class.getName());
			// On API 12 and above, broadcasts skip stopped packages by default; this flag lets the
			// click reach the app even then.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}

			/**
			 * json msg fields: title, text, url, logo, ring, vibrate, clearable, display, sound
			 * ring/vibrate/clearable/display 为 "0" 时分别表示：不响铃、不震动、不可清除、不显示
			 */
			JSONObject mssage = new JSONObject(msg);
			// Missing or null JSON fields come back as empty strings, so each check below treats
			// an absent field like any value other than "0".
			String title = parseItem(mssage, "title");
			String text = parseItem(mssage, "text");
			String url = parseItem(mssage, "url");
			String logo = parseItem(mssage, "logo");
			String ring = parseItem(mssage, "ring");
			String vibrate = parseItem(mssage, "vibrate");
			String clearable = parseItem(mssage, "clearable");
			String display = parseItem(mssage, "display");
			String sound = parseItem(mssage,"sound");

			intent.putExtra("url", url);
			intent.putExtra("app_id", appId);
			intent.putExtra("message_id", messageId);
			intent.putExtra("clearable", clearable);
			intent.putExtra("payload", payload);
			intent.putExtra("title", title);
			intent.putExtra("text", text);

			String nTag = context.getPackageName();
			
			
			int id = -1;
			if (!TextUtils.isEmpty(msgKey)) {
				// msgKey must be a decimal int; any other text throws NumberFormatException, which
				// is caught below, so no notification is shown.
				id = Integer.parseInt(msgKey);
			}
			
			if (id == -1) {
				// Without a key the id is random in the range 0 to 2147483646, so keyless messages
				// rarely replace each other.
				id = (int) (Math.random() * 2147483647);
			}
			
			//默认4 -- 0100: 表示 新消息时到达时， 手机会闪光灯
			int pre = 4; 
			//清理同一个id号的通知栏，
			nm.cancel(nTag, id);

			// The id doubles as the request code, so each notification id gets its own
			// PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when an id is reused;
			// the cancel above has already removed any notification with this tag and id.
			PendingIntent contentIntent = PendingIntent.getBroadcast(context,
					id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String resPackageName = context.getPackageName();
			// Default icon; it stays in place if logo is empty, begins with a digit, or names no
			// drawable.
			int appSmallIconResId = context.getResources().getIdentifier(
					"sg_push_default_big_icon", "drawable", resPackageName);
			
			//设置icon
			Pattern pattern = Pattern.compile("^(\\d+)(.*)");  //icon不以数字开头
			// The pattern matches any string starting with a digit, so such logo or sound names
			// are never looked up as resources: "icon2" is looked up, "2icon" is not.
			if(!TextUtils.isEmpty(logo)){
				Matcher matcher = pattern.matcher(logo);
				if(!matcher.matches()){
					Context packageContext = context.getApplicationContext();
					resPackageName = packageContext.getPackageName();
					int id2 = context.getResources().getIdentifier(
							logo, "drawable", resPackageName);
					if (id2 > 0) {
						appSmallIconResId = id2;
					}
				}
			}
			
			//这里开始开始初始化notification
			Notification n = null;
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(appSmallIconResId)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(contentIntent)
					.setTicker(title)
					.setWhen(System.currentTimeMillis());

			// pre holds Notification default bits, with 4 for lights, 1 for sound and 2 for
			// vibrate. With ring and vibrate absent, pre is 4|1|2 = 7, while ring "0" and vibrate
			// "1" give 4|2 = 6. A custom sound that resolves is used instead of the default sound
			// bit.
			if(!"0".equals(ring)){  //设置声音
				if(!TextUtils.isEmpty(sound)){
					Matcher matcher = pattern.matcher(sound);
					if(!matcher.matches()){
						Uri uri = Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + context.getResources().getIdentifier(
								sound, "raw", context.getApplicationContext()
										.getPackageName()));
						// Resource id 0: the app has no such raw sound.
						if(uri != null && !uri.toString().endsWith("/0")){
							nBuilder.setSound(uri);
						}else{
							pre |= 1;
						}
					}else{
						pre |= 1;
					}
				}else{
					pre |= 1;
				}
			}
			if (!"0".equals(vibrate)){  //设置震动
				pre |= 2;
			}
			nBuilder.setDefaults(pre );
			
			int flag = 0;
			//设置是否可以清理
			if ("0".equals(clearable)) {
				// FLAG_NO_CLEAR is OR'd into the built notification; auto-cancel is still set, so
				// a tap removes the notification even when it cannot be swiped away.
				flag = Notification.FLAG_NO_CLEAR;
			}
			nBuilder.setAutoCancel(true);
			
			//设置是否可以通知栏显示
			if ("0".equals(display)) {
				// Returning here shows nothing, but only after any notification with the same id
				// was cancelled above.
				return ;
			}
			n = nBuilder.build();
			n.flags |= flag;
			nm.notify(nTag, id, n);

		}catch (Exception e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
	}
	
	/**
	 * Returns the value's string form, so numbers work too: {"ring":0} yields "0", while a missing
	 * key, JSON null or a null argument yields "".
	 */
	private String parseItem(JSONObject json, String key) {
		if(json == null || key == null)
			return "";
		if (!json.isNull(key))
			try {
				return json.get(key).toString();
			} catch (JSONException e) {
				if(Constants.DEBUG)
					e.printStackTrace();
				return "";
			}
		else
			return "";
	}

	// if no connected service, send to itself
	private void dealReceivedBroadcastWithConnectedPushService(final Context context, final Intent intent, final String connectedPushServicePackage){
		String action = intent.getAction();
		// Payload clicks only acknowledge: the app and message ids go to PushService in the
		// connected package, or in this app when none is known.
		if("com.evrovan.pushservice.action.payload.CLICK".equals(action)){
			Intent intentClick = new Intent("com.evrovan.pushservice.action.payload.CLICK_ACK");
			String appId = intent.getStringExtra("app_id");
			String messageId = intent.getStringExtra("message_id");
			intentClick.putExtra("app_id", appId);
			intentClick.putExtra("message_id", messageId);
			if (!TextUtils.isEmpty(connectedPushServicePackage)) {
				intentClick.setClassName(connectedPushServicePackage, PushService.class.getName());
			} else {
				intentClick.setClass(context,PushService.class);
			}
			context.startService(intentClick);
		}else if ("com.evrovan.pushservice.action.notification.SHOW".equals(action)) {
			boolean notificationDisplayStatus = PreferencesUtil.getNotificationDisplayStatus(context);
			// Notifications are skipped entirely when the stored display status is off.
			if(!notificationDisplayStatus){
				return;
			}
			String messageId = intent.getStringExtra("message_id");
			String msgKey = intent.getStringExtra("message_key");
			String appId = intent.getStringExtra("app_id");
			String msg = intent.getStringExtra("data");
			String payload = intent.getStringExtra("payload");
			showNotification(context, msg, appId, messageId, payload,msgKey);
		}else if ("com.evrovan.pushservice.action.notification.CLICK".equals(action)) {
			String appid = intent.getStringExtra("app_id");
			String messageid = intent.getStringExtra("message_id");
			String url = intent.getStringExtra("url");
			String payload = intent.getStringExtra("payload");
			String title = intent.getStringExtra("title");
			String text = intent.getStringExtra("text");
			
			Intent messageClick = new Intent("com.evrovan.pushservice.action.message.CLICK");
			// Scoped to this app's package so only its receivers get the click payload.
			messageClick.setPackage(context.getPackageName());
			messageClick.putExtra("payload", payload);
			messageClick.putExtra("url", url);
			messageClick.putExtra("title", title);
			messageClick.putExtra("text", text);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				messageClick.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			context.sendBroadcast(messageClick);
			Intent intentClick = new Intent("com.evrovan.pushservice.action.notification.CLICK_ACK");
			intentClick.putExtra("app_id", appid);
			intentClick.putExtra("message_id", messageid);
			if (!TextUtils.isEmpty(connectedPushServicePackage)) {
				intentClick.setClassName(connectedPushServicePackage, PushService.class.getName());
			} else {
				intentClick.setClass(context,PushService.class);
			}
			context.startService(intentClick);
			if (!TextUtils.isEmpty(url)) {
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(url));
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PackageManager pm = context.getPackageManager();
				final List<ResolveInfo> apps = pm.queryIntentActivities(
						viewIntent, PackageManager.GET_ACTIVITIES);
				if (apps != null && apps.size() > 0) {
					context.startActivity(viewIntent);
				}
			} else {
				// With no URL, the app is opened through its launch intent only when none of its
				// own receivers handles message.CLICK; otherwise the broadcast above is left to
				// handle the click.
				boolean hasBroadCast = false;
				Intent intentCallback = new Intent(
						"com.evrovan.pushservice.action.message.CLICK");
				PackageManager pm = context.getPackageManager();
				List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
						intentCallback, 0);
				if (receivers != null && receivers.size() > 0) {
					for (ResolveInfo info : receivers) {
						String strPackageName = info.activityInfo.packageName;
						if (context.getPackageName().equals(strPackageName)) {
							hasBroadCast = true;
							break;
						}
					}
				}
				if (!hasBroadCast) {
					String packageName = context.getApplicationContext()
							.getPackageName();
					Intent intent2 = context.getPackageManager()
							.getLaunchIntentForPackage(packageName);
					if (intent2 != null)
						context.startActivity(intent2);
				}
			}
		}

	}

}
