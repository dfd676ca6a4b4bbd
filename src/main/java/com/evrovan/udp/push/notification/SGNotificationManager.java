/*
 * Turns one push message, delivered as an Intent, into an Android notification. init copies the
 * Intent extras and the fields of its JSON "data" string into instance fields and loads the
 * default icons; showNotification then drops hidden, duplicate or 2G cases and picks a
 * big-picture, big-text, custom or normal style. Styles that need pictures ask a server for image
 * URLs (getResourceUrl), download them on an AsyncTask (loadPic), and chain through callbacks into
 * createSpecialNotification, falling back to a simpler style at each failure. Posting takes its id
 * from createNotificationPendingIntent and then acknowledges to the app through notifyApp, so init
 * must run before showNotification on the same instance.
 */
package com.evrovan.udp.push.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.evrovan.udp.httprequest.core.HttpClientManager;
import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.httprequest.core.HttpRequestConstants;
import com.evrovan.udp.httprequest.core.OkHttpRequest;
import com.evrovan.udp.push.SGPushMessageService;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.db.MessageIdManager;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.NetworkUtil;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.ResourceUtil;
import com.evrovan.udp.push.util.StringUtil;
import com.evrovan.udp.push.util.Utils;
import com.evrovan.udp.push.util.WebpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one push message into a system notification, one instance per message. init stores the
 * message, then showNotification picks a style, fetches any images and posts.
 */
public class SGNotificationManager {

	/**
	 * 图片格式
	 */
	private static final int IMAGE_TYPE_PNG = 0;
	/**
	 * Codes returned by getImageType from a URL's file extension; loadPic decodes only these
	 * three, and the -1 that getImageType returns for anything else ends in the failure callback.
	 */
	private static final int IMAGE_TYPE_JPEG = 1;
	private static final int IMAGE_TYPE_WEBP = 2;

	/**
	 * service请求小图等资源的成功code
	 */
	private static final String SUCCEED_CODE = "200";

	/**
	 * pushservice的请求实体
	 */
	private String messageId;
	/**
	 * Turned into the notification id by createNid; when present it must be decimal integer text,
	 * because Integer.parseInt throws NumberFormatException on anything else.
	 */
	private String msgKey;
	private String appId;
	private String payload;
	/**
	 * Passed with messageId to MessageIdManager.checkMsg, whose false result makes
	 * showNotification post nothing.
	 */
	private String sendTimes;

	/**
	 * 解析后的
	 */
	private String title;
	private String content;
	private String tickerText;
	/**
	 * Forwarded unchanged as the "url" extra of the click intent.
	 */
	private String noti_url;
	/**
	 * ring, vibrate, clearable and display change behavior only when they equal the text "0"; any
	 * other value, a missing key included, keeps sound, vibration, swipe-to-clear and display on.
	 */
	private String ring;
	private String vibrate;
	private String clearable;
	private String display;

	private String sound;
	/**
	 * iconId and bigPicId are sent to the server in the "picids" parameter, and loadResource uses
	 * the same strings as keys into the server's JSON reply.
	 */
	private String iconId;
	private String bigPicId;
	private String bigText;
	/**
	 * One entry per comma in "custom_layout", each of the form model_version, which
	 * isNeedCustomLayout matches against this device; null when the key is absent.
	 */
	private String[] customRom;
	/**
	 * Passed to setPriority on both builder types.
	 */
	private int priority = 0;

	/**
	 * 小图资源URL
	 */
	private String iconUrl;
	/**
	 * 大图资源URL
	 */
	private String bigPicUrl;

	/**
	 * Set only by init; while it is null, showNotification returns without doing anything.
	 */
	private Context context;

	/**
	 * notification相关
	 */
	private int defaultBigIconId;

	/**
	 * 0 when the app ships no sg_push_default_small_icon drawable; showNormalNotification then
	 * takes the plain builder path, and the special builders use defaultBigIconId as the small
	 * icon.
	 */
	private int defaultSmallIconId;

	private NotificationManager notificationManager;

	/**
	 * Decoded from sg_push_default_big_icon, or taken from the app icon when that drawable is
	 * missing; it can stay null, or keep a value from an earlier init, when neither source yields
	 * a bitmap.
	 */
	private Bitmap defaultBigIcon;

	/**
	 * Holds the downloaded big picture while the icon is still downloading, so that loadIcon's
	 * callback or loadIconFail can pass it on to createSpecialNotification.
	 */
	private Bitmap bigPicBitmap;

	/**
	 * 通知的类型
	 */
	private enum NotificationType {
		NOTIFICATION_BIG_PIC,
		NOTIFICATION_BIG_TEXT,
		NOTIFICATION_CUSTOM,
		NOTIFICATION_NORMAL;
	}

	/**
	 * Set by showBigPicNotification, showBigTextNotification or showCustomNotification before the
	 * server request, and read later by loadResource, loadIcon and loadIconFail to decide which
	 * notification to build; init never resets it.
	 */
	private NotificationType notificationType = NotificationType.NOTIFICATION_NORMAL;

	private static SGNotificationManager sgNotificationManager;

	/**
	 * Lazily creates one shared instance under the class lock; because init overwrites every
	 * message field, the shared instance only ever holds the most recent message.
	 */
	public static synchronized SGNotificationManager getInstance() {
		if (sgNotificationManager == null) {
			sgNotificationManager = new SGNotificationManager();
		}
		return sgNotificationManager;
	}

	public SGNotificationManager() {
	}

	/**
	 * Reads only from the intent, so the intent must be non-null; a null context returns early and
	 * leaves every field as it was.
	 */
	public void init(Context context, Intent intent) {

		if (context == null) {
			return;
		}

		this.context = context;

		// Fills androidSdk, the screen size and the launcher name before anything else, because
		// the show paths and isNeedCustomLayout read them later.
		initCommonInfo(context);

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Runs after notificationManager is assigned, because initNotificationChannel registers
		// the channel only when that manager is non-null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			initNotificationChannel(context);
		}

		// Cleared so that a big picture from an earlier message on this instance is not attached
		// to this one.
		bigPicBitmap = null;
		// An id of 0 is treated here as no such drawable in the app.
		defaultBigIconId = ResourceUtil.getDrawableId(context,
				"sg_push_default_big_icon");
		if (defaultBigIconId == 0) {
			// 如果没有默认的大图标，使用应用的icon作为大图标
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(
						context.getPackageName(), 0);
				Drawable defaultIconDrawable = pm.getApplicationIcon(info);
				// Only a BitmapDrawable exposes a bitmap this way; any other Drawable subclass
				// leaves defaultBigIcon unchanged.
				if (defaultIconDrawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) defaultIconDrawable)
							.getBitmap();
					if (bitmap != null) {
						defaultBigIcon = bitmap;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
			}
		} else {
			defaultBigIcon = BitmapFactory.decodeResource(
					context.getResources(), defaultBigIconId);
		}

		defaultSmallIconId = ResourceUtil.getDrawableId(context,
				"sg_push_default_small_icon");

		/**
		 * 保存pushservice发来的信息
		 */
		messageId = intent.getStringExtra("message_id");
		// msgKey, appId, payload and sendTimes are null when the extra is missing; a null msgKey
		// later gives a random notification id.
		msgKey = intent.getStringExtra("message_key");
		appId = intent.getStringExtra("app_id");
		payload = intent.getStringExtra("payload");
		sendTimes = intent.getStringExtra("send_times");
		// When data is missing or is not valid JSON, the parse fails, json stays null, and every
		// parseItem below returns an empty string, so the message still posts but with an empty
		// title and text.
		String data = intent.getStringExtra("data");

		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
		}

		// -------------data解析为json格式，并存入本地相关属性--------------
		title = parseItem(json, "title");
		content = parseItem(json, "text");
		tickerText = parseItem(json, "tickerText");
		noti_url = parseItem(json, "url");
		ring = parseItem(json, "ring");
		vibrate = parseItem(json, "vibrate");
		clearable = parseItem(json, "clearable");
		display = parseItem(json, "display");

		sound = parseItem(json, "sound");
		iconId = parseItem(json, "iconId");
		bigPicId = parseItem(json, "bigPicId");
		bigText = parseItem(json, "bigText");

		// Example: "abc_23, all_all" splits into "abc_23" and " all_all"; isNeedCustomLayout trims
		// each entry before matching it.
		String roms = parseItem(json, "custom_layout");
		if (!TextUtils.isEmpty(roms)) {
			customRom = roms.split(",");
		} else {
			customRom = null;
		}

		// priority is replaced only by a numeric value. Otherwise it keeps its start value of 0.
		String prio = parseItem(json, "priority");
		// Example: {"priority":2} reaches here as the text "2", because parseItem goes through
		// getString, and gives priority 2.
		if (!TextUtils.isEmpty(prio) && StringUtil.isNumeric1(prio)) {
			priority = new Integer(prio);
		}
		LogUtil.logNative(context,
				LogUtil.getLogMsg(0, "SGNotificationManager.init_succ "));
	}

	/**
	 * 初始化一些公共的参数
	 * 
	 * @param context
	 */
	private void initCommonInfo(Context context) {

		// Cached so that the level checks throughout this class all compare against one value.
		androidSdk = Integer.valueOf(Build.VERSION.SDK_INT);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Both are sent to the image server as the "width" and "height" parameters.
		widthPixel = dm.widthPixels;
		heigthPixel = dm.heightPixels;

		// Lowercased so that isNeedCustomLayout can compare it with lowercased entries; it stays
		// empty when no launcher name is found.
		String str = Utils.getLauncherPackageName(context);
		if (!TextUtils.isEmpty(str)) {
			launcherPackageName = str.toLowerCase();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void initNotificationChannel(Context context) {
		// The channel id and its user-visible name are the same string; the notifications built
		// for API 26 and above are posted to this channel.
		NotificationChannel mChannel = new NotificationChannel(PUSH_CHANNLE,
				PUSH_CHANNLE, NotificationManager.IMPORTANCE_DEFAULT);
		mChannel.setDescription("Notification from upush.");
		mChannel.enableLights(true);
		// Sets the notification light color for notifications posted to this
		// channel, if the device supports this feature.
		mChannel.setLightColor(Color.RED);
		mChannel.enableVibration(true);
		// Android reads this pattern as alternating milliseconds of waiting and vibrating,
		// starting with a 100 ms wait.
		mChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400,
				300, 200, 400 });
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Static and independent of init: the null check means the silent channel is registered once
	 * per process and its name is returned on every call; the check takes no lock, which matches
	 * the main-thread annotation.
	 */
	@MainThread
	public static String getSilentChannel(Context context) {
		if (PUSH_CHANNLE_SILENT == null) {
			PUSH_CHANNLE_SILENT = "SilentPush";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(
						PUSH_CHANNLE_SILENT, PUSH_CHANNLE_SILENT,
						NotificationManager.IMPORTANCE_MIN);
				mChannel.setDescription("Notification");
				mChannel.enableLights(false);
				mChannel.enableVibration(false);
				mChannel.setBypassDnd(false);
				mChannel.setShowBadge(false);
				NotificationManager notifyManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notifyManager != null) {
					notifyManager.createNotificationChannel(mChannel);
				}
			}
		}
		return PUSH_CHANNLE_SILENT;
	}

	/**
	 * 显示通知
	 */
	public void showNotification() {

		if (context == null) {
			return;
		}

		// The display check runs before the duplicate check, so a hidden message is never passed
		// to checkMsg.
		if ("0".equals(display)) {
			// 不显示通知
			LogUtil.logNative(context, LogUtil.getLogMsg(0, "SGNotificationManager.showNotification_no display"));
			return;
		}
		if (!MessageIdManager.getInstance(context).checkMsg(messageId, sendTimes)) {
			// 不显示重复的通知
			return;
		}
		// On 2G no image request is made, whatever picture ids the message carries.
		if (NetworkUtil.is2GNet(context)) {
			// 在2G网络下，显示普通通知
			LogUtil.logNative(context, LogUtil.getLogMsg(0, "SGNotificationManager.showNotification_2G"));
			showNormalNotification();
			return;
		}

		/**
		 * 显示通知的逻辑
		 */
		if (!TextUtils.isEmpty(bigPicId)) {
			// The order of these checks sets precedence: a message with both bigPicId and bigText
			// gets the big-picture style, and its bigText is never shown because that path passes
			// isBigText as false.
			showBigPicNotification();
		} else if (!TextUtils.isEmpty(bigText)) {
			showBigTextNotification();
		} else if (!TextUtils.isEmpty(iconId)) {
			showCustomNotification();
		} else {
			showNormalNotification();
		}
	}

	/**
	 * 显示大图通知
	 */
	private void showBigPicNotification() {

		// Expanded styles need API 16, so older systems fall back to the custom style when an icon
		// exists and to the normal one otherwise.
		if (androidSdk < Build.VERSION_CODES.JELLY_BEAN) {
			if (TextUtils.isEmpty(iconId)) {
				showNormalNotification();
			} else {
				showCustomNotification();
			}
		} else {

			// Set before the asynchronous request so that loadResource knows, when the reply
			// arrives, which downloads to start.
			notificationType = NotificationType.NOTIFICATION_BIG_PIC;

			String url = "http://pull.push.example/pull/img/real-url";
			getResourceUrl(url);
		}
	}

	/**
	 * 显示大文本通知
	 */
	private void showBigTextNotification() {

		if (androidSdk < Build.VERSION_CODES.JELLY_BEAN) {
			if (TextUtils.isEmpty(iconId)) {
				showNormalNotification();
			} else {
				showCustomNotification();
			}
		} else {
			if (TextUtils.isEmpty(iconId)) {
				// No picture is needed, so this posts at once with the big text and the default
				// big icon, without any network request.
				createSpecialNotification(null, true, null);
			} else {

				notificationType = NotificationType.NOTIFICATION_BIG_TEXT;

				String url = "http://pull.push.example/pull/img/real-url";
				getResourceUrl(url);
			}
		}
	}

	/**
	 * 显示自定义通知
	 */
	private void showCustomNotification() {

		// Reached both from showNotification and from the pre-API-16 branches; in every case only
		// the icon is downloaded.
		notificationType = NotificationType.NOTIFICATION_CUSTOM;

		String url = "http://pull.push.example/pull/img/real-url";
		getResourceUrl(url);
	}

	/**
	 * 显示普通通知
	 */
	private void showNormalNotification() {
		// With no small-icon drawable, createNormalNotification uses sg_push_default_big_icon as
		// the small icon; otherwise the special builder posts without any downloaded picture.
		if (defaultSmallIconId == 0) {
			createNormalNotification();
		} else {
			createSpecialNotification(null, false, null);
		}
	}

	/**
	 * 请求通知需要的资源url
	 * 
	 * @param url
	 */
	private void getResourceUrl(String url) {
		// Asynchronous GET: the callback parses the reply and either starts the downloads through
		// loadResource or falls back to a normal notification on a transport error, an empty body,
		// a JSONException or any status other than "200".
		OkHttpRequest request = new OkHttpRequest(HttpRequestConstants.HTTP_ASYNC, HttpRequestConstants.HTTP_GET, url, new HttpRequestCallback() {

					@Override
					public void onResponse(int errCode, String content) {
						if (errCode == HttpRequestConstants.HTTP_SUCC_OK) {
							JSONObject jo = null;
							String status = "";
							try {
								// A JSONException leaves status as the empty string, which fails
								// the SUCCEED_CODE check below and so leads to the normal
								// notification.
								if (content != null && !TextUtils.isEmpty(content)) {
									jo = new JSONObject(content);
									if (jo != null && jo.has("status")) {
										status = jo.getString("status");
									}
								} else {
									LogUtil.logNative(context, LogUtil.getLogMsg(0, "pic url is null"));
									showNormalNotification();
									return;
								}
							} catch (JSONException e) {
                                if (Constants.DEBUG) {
                                    e.printStackTrace();
                                }
							}

							// Only reached with a non-null jo, because a status of "200" can only
							// be read from a parsed object.
							if (SUCCEED_CODE.equals(status)) {
								loadResource(jo);
								LogUtil.logNative(context,
										LogUtil.getLogMsg(0, "SGNotificationManager.getResourceUrl_succ"));
							} else {
								LogUtil.logNative(context,
										LogUtil.getLogMsg(0, "pic url status err = " + status));
								showNormalNotification();
							}
						} else {
							LogUtil.logNative(context,
									LogUtil.getLogMsg(0, "request pic url fail, errCode= " + errCode));
							showNormalNotification();
						}
					}
				});

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", "" + appId);
		String picids = "";
		// Example: bigPicId "11" and iconId "22" give picids "11-22"; iconId alone gives "22", and
		// an empty picids is still sent when neither is set.
		if (!TextUtils.isEmpty(bigPicId)) {
			picids = bigPicId;
		}
		if (!TextUtils.isEmpty(iconId)) {
			if (TextUtils.isEmpty(picids)) {
				picids = iconId;
			} else {
				picids = picids + PIC_ID_DIVIDER + iconId;
			}
		}
		params.put("picids", picids);
		params.put("width", "" + widthPixel);
		params.put("height", "" + heigthPixel);
		// String concatenation turns a null client id into the text "null".
		params.put("clientid", "" + PreferencesUtil.getClientId(context));
		request.setParams(params);
		request.execute();
	}

	/**
	 * 根据picId下载小图/大图
	 * 
	 * @param jo
	 */
	private void loadResource(JSONObject jo) {

		try {
			// The reply is expected to map each picture id to its URL, e.g.
			// {"status":"200","11":"<url>","22":"<url>"}; ids absent from the reply leave the URL
			// fields as they were.
			if (jo.has(bigPicId)) {
				bigPicUrl = jo.getString(bigPicId);
			}
			if (jo.has(iconId)) {
				iconUrl = jo.getString(iconId);
			}
		} catch (JSONException e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
		}

		// BIG_PIC downloads the big picture first and the icon after it; BIG_TEXT and CUSTOM
		// download only the icon.
		if (notificationType == NotificationType.NOTIFICATION_BIG_PIC) {
			loadBigPic(bigPicUrl);
		} else if (notificationType == NotificationType.NOTIFICATION_BIG_TEXT) {
			loadIcon(iconUrl);
		} else if (notificationType == NotificationType.NOTIFICATION_CUSTOM) {
			loadIcon(iconUrl);
		}
	}

	/**
	 * A missing URL or a failed download falls back to the normal notification rather than to a
	 * big-picture notification without its picture.
	 */
	private void loadBigPic(String url) {
		if (TextUtils.isEmpty(url)) {
			LogUtil.logNative(context, LogUtil.getLogMsg(0, "big pic url = null"));
			showNormalNotification();
			return;
		}

		LogUtil.logNative(context, LogUtil.getLogMsg(0, "big pic url = " + url));
		Runnable failed = new Runnable() {
			@Override
			public void run() {
				// 加载大图失败则尝试显示通知
				showNormalNotification();
			}
		};
        SGNotificationManager.OnBitmapDownloaded succ = new OnBitmapDownloaded() {
            @Override
            public void onBitmap(Bitmap bmp) {
                // With no icon to fetch, this posts at once; otherwise the bitmap is kept in
                // bigPicBitmap and the icon download is chained, so the two downloads never run at
                // the same time.
                if (TextUtils.isEmpty(iconId)) {
                    createSpecialNotification(bmp, false, null);
                }else {
                    bigPicBitmap = bmp;
                    loadIcon(iconUrl);
                }
            }
        };
		loadPic(url, failed, succ, "big pic");
	}

	/**
	 * A missing URL or a failed download goes to loadIconFail, which still posts the chosen style
	 * but with the default icon.
	 */
	private void loadIcon(String url) {
		if (TextUtils.isEmpty(url)) {
			LogUtil.logNative(context, LogUtil.getLogMsg(0, "icon url = null"));
			loadIconFail();
			return;
		}

		LogUtil.logNative(context, LogUtil.getLogMsg(0, "icon url = " + url));
		Runnable failed = new Runnable() {
			@Override
			public void run() {
				loadIconFail();
			}
		};
        SGNotificationManager.OnBitmapDownloaded succ = new OnBitmapDownloaded() {
            @Override
            public void onBitmap(Bitmap bmp) {
                // onPostExecute calls succ only with a non-null bitmap, so this check always
                // passes when loadPic is the caller.
                if (bmp != null) {
                    LogUtil.logNative(context, LogUtil.getLogMsg(0, "SGNotificationManager.loadIcon_succ"));

                    if (notificationType == NotificationType.NOTIFICATION_BIG_PIC) {
                        createSpecialNotification(bigPicBitmap, false, bmp);
                    } else if (notificationType == NotificationType.NOTIFICATION_BIG_TEXT) {
                        createSpecialNotification(null, true, bmp);
                    } else if (notificationType == NotificationType.NOTIFICATION_CUSTOM) {
                        createSpecialNotification(null, false, bmp);
                    }
                }
            }
        };
		loadPic(url, failed, succ, "icon");
	}

	/**
	 * 加载小图失败后显示通知
	 */
	private void loadIconFail() {
		// Keeps the chosen style: BIG_PIC still shows any big picture already downloaded, and only
		// the icon falls back to defaultBigIcon.
		if (notificationType == NotificationType.NOTIFICATION_BIG_PIC) {
			createSpecialNotification(bigPicBitmap, false, null);
		} else if (notificationType == NotificationType.NOTIFICATION_BIG_TEXT) {
			createSpecialNotification(null, true, null);
		} else if (notificationType == NotificationType.NOTIFICATION_CUSTOM) {
			createSpecialNotification(null, false, null);
		} else {
			showNormalNotification();
		}
	}

	/**
	 * 创建自定义通知，并在通知中显示图片
	 */
	private void createSpecialNotification(Bitmap bigPic, boolean isBigText,
			Bitmap bigIcon) {
		// API 26 and above need a builder tied to a channel; the two variants otherwise follow the
		// same steps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createSpecialNotification26AndAbove(bigPic, isBigText, bigIcon);
		} else {
			createSpecialNotificationBelow26(bigPic, isBigText, bigIcon);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createSpecialNotification26AndAbove(Bitmap bigPic,
			boolean isBigText, Bitmap bigIcon) {
		RemoteViews customView = null;
		boolean isSettingContentView = false;

		Notification.Builder builder = new Notification.Builder(context,
				PUSH_CHANNLE);
		// Must run before notify: it assigns the nid that notify and notifyApp use.
		PendingIntent pendingIntent = createNotificationPendingIntent();
		if (defaultSmallIconId == 0) {
			builder.setSmallIcon(defaultBigIconId);
		} else {
			builder.setSmallIcon(defaultSmallIconId);
		}

		// setNotificationOtherParams later calls setDefaults again, which replaces these defaults
		// with only the sound and vibration bits it chooses.
		builder.setContentIntent(pendingIntent).setContentTitle(title)
				.setContentText(content).setTicker(tickerText)
				.setPriority(priority).setDefaults(Notification.DEFAULT_ALL);

		// The custom layout is used only when an entry in customRom matches this device; otherwise
		// the standard layout gets the large icon.
		if (isNeedCustomLayout()) {
			customView = new RemoteViews(context.getPackageName(),
					ResourceUtil.getLayoutId(context,
							"sg_push_custom_notifition"));
			if (bigIcon != null) {
				customView.setImageViewBitmap(
						ResourceUtil.getId(context, "sg_push_big_icon"),
						bigIcon);
			} else {
				customView.setImageViewBitmap(
						ResourceUtil.getId(context, "sg_push_big_icon"),
						defaultBigIcon);
			}
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_title"), "setText",
					title);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_content"), "setText",
					content);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_time"), "setText",
					getNowTime());
			if (defaultSmallIconId != 0) {
				Bitmap defaultSmallIcon = BitmapFactory.decodeResource(
						context.getResources(), defaultSmallIconId);
				customView.setImageViewBitmap(
						ResourceUtil.getId(context, "sg_push_small_icon"),
						defaultSmallIcon);
			}

			builder.setContent(customView);
			if (androidSdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Android4.0以下系统需要手动设置setContent
				isSettingContentView = true;
			}
		} else {
			// bigIcon is the downloaded icon, when one was downloaded; otherwise the default big
			// icon is used.
			if (bigIcon != null) {
				builder.setLargeIcon(bigIcon);
			} else {
				builder.setLargeIcon(defaultBigIcon).setWhen(
						System.currentTimeMillis());
			}
			builder.setWhen(System.currentTimeMillis());
		}

		// For big text the downloaded icon is set as the large icon again, in both layout
		// branches.
		if (androidSdk >= Build.VERSION_CODES.JELLY_BEAN && isBigText) {
			if (bigIcon != null) {
				builder.setLargeIcon(bigIcon);
			}
			// Android4.1及以上系统可以显示扩展大文本
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
			bigTextStyle.setBigContentTitle(title).bigText(bigText);
			builder.setStyle(bigTextStyle);
		}

		if (isSettingContentView && customView != null) {
			// Android4.0以下系统需要手动设置setContent
			builder.setContent(customView);
		}

		// Returns FLAG_NO_CLEAR or 0; it is OR'd into the built Notification because the flag is
		// applied after build rather than through the builder.
		int flags = setNotificationOtherParams(builder);

		Notification notification = builder.build();
		notification.flags |= flags;

		// The expanded picture view is attached to the built notification, after build.
		if (androidSdk >= Build.VERSION_CODES.JELLY_BEAN && bigPic != null) {
			// Android4.1及以上系统可以显示扩展大图
			RemoteViews bigView = new RemoteViews(context.getPackageName(),
					ResourceUtil.getLayoutId(context,
							"sg_push_bigpic_notification"));
			bigView.setImageViewBitmap(
					ResourceUtil.getId(context, "sg_push_big_pic"), bigPic);
			notification.bigContentView = bigView;
		}

		// The id comes from msgKey, so a later message with the same key replaces this
		// notification instead of adding a second one.
		notificationManager.notify(nid, notification);
		LogUtil.logNative(context, LogUtil.getLogMsg(0,
				"SGNotificationManager.createSpecialNotification_succ "));
		notifyApp();
	}

	/**
	 * Mirrors the API 26 variant, using the compat builder without a channel; its initial
	 * setDefaults is likewise replaced by setNotificationOtherParams.
	 */
	private void createSpecialNotificationBelow26(Bitmap bigPic,
			boolean isBigText, Bitmap bigIcon) {
		RemoteViews customView = null;
		boolean isSettingContentView = false;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		PendingIntent pendingIntent = createNotificationPendingIntent();
		if (defaultSmallIconId == 0) {
			builder.setSmallIcon(defaultBigIconId);
		} else {
			builder.setSmallIcon(defaultSmallIconId);
		}

		builder.setContentIntent(pendingIntent).setContentTitle(title)
				.setContentText(content).setTicker(tickerText)
				.setPriority(priority).setDefaults(Notification.DEFAULT_LIGHTS);

		if (isNeedCustomLayout()) {
			customView = new RemoteViews(context.getPackageName(),
					ResourceUtil.getLayoutId(context,
							"sg_push_custom_notifition"));
			if (bigIcon != null) {
				customView.setImageViewBitmap(
						ResourceUtil.getId(context, "sg_push_big_icon"),
						bigIcon);
			} else {
				customView.setImageViewBitmap(
						ResourceUtil.getId(context, "sg_push_big_icon"),
						defaultBigIcon);
			}
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_title"), "setText",
					title);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_content"), "setText",
					content);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_time"), "setText",
					getNowTime());
			if (defaultSmallIconId != 0) {
				Bitmap defaultSmallIcon = BitmapFactory.decodeResource(
						context.getResources(), defaultSmallIconId);
				customView.setImageViewBitmap(
						ResourceUtil.getId(context, "sg_push_small_icon"),
						defaultSmallIcon);
			}

			builder.setContent(customView);
			if (androidSdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Android4.0以下系统需要手动设置setContent
				isSettingContentView = true;
			}
		} else {
			// Here setWhen is applied in both branches of the standard layout.
			if (bigIcon != null) {
				builder.setLargeIcon(bigIcon).setWhen(
						System.currentTimeMillis());
			} else {
				builder.setLargeIcon(defaultBigIcon).setWhen(
						System.currentTimeMillis());
			}
		}

		if (androidSdk >= Build.VERSION_CODES.JELLY_BEAN && isBigText) {
			if (bigIcon != null) {
				builder.setLargeIcon(bigIcon);
			}
			// Android4.1及以上系统可以显示扩展大文本
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(title).bigText(bigText);
			builder.setStyle(bigTextStyle);
		}

		if (isSettingContentView && customView != null) {
			// Android4.0以下系统需要手动设置setContent
			builder.setContent(customView);
		}

		int flags = setNotificationOtherParams(builder);

		Notification notification = builder.build();
		notification.flags |= flags;

		if (androidSdk >= Build.VERSION_CODES.JELLY_BEAN && bigPic != null) {
			// Android4.1及以上系统可以显示扩展大图
			RemoteViews bigView = new RemoteViews(context.getPackageName(),
					ResourceUtil.getLayoutId(context,
							"sg_push_bigpic_notification"));
			bigView.setImageViewBitmap(
					ResourceUtil.getId(context, "sg_push_big_pic"), bigPic);
			notification.bigContentView = bigView;
		}

		notificationManager.notify(nid, notification);
		LogUtil.logNative(context, LogUtil.getLogMsg(0,
				"SGNotificationManager.createSpecialNotification_succ "));
		notifyApp();
	}

	/**
	 * 创建普通通知
	 */
	private void createNormalNotification() {
		// Chooses the builder by API level, in the same way as createSpecialNotification.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			createNormalNotificationBelow26();
		} else {
			createNormalNotification26AndAbove();
		}
	}

	/**
	 * Posts title and text with no downloaded pictures; the custom layout, when it matches, shows
	 * defaultBigIcon but has no small-icon image.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNormalNotification26AndAbove() {
		PendingIntent pendingIntent = createNotificationPendingIntent();
		Notification.Builder builder = new Notification.Builder(context,
				PUSH_CHANNLE)
				.setSmallIcon(
						ResourceUtil.getDrawableId(context,
								"sg_push_default_big_icon"))
				.setWhen(System.currentTimeMillis()).setContentTitle(title)
				.setContentText(content).setContentIntent(pendingIntent)
				.setTicker(tickerText);

		// Flags are computed before build and OR'd into the built notification after it.
		int flags = setNotificationOtherParams(builder);

		if (isNeedCustomLayout()) {
			RemoteViews customView = new RemoteViews(context.getPackageName(),
					ResourceUtil.getLayoutId(context,
							"sg_push_custom_notifition"));
			customView.setImageViewBitmap(
					ResourceUtil.getId(context, "sg_push_big_icon"),
					defaultBigIcon);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_title"), "setText",
					title);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_content"), "setText",
					content);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_time"), "setText",
					getNowTime());
			builder.setContent(customView);
		}

		Notification notification = builder.build();
		notification.flags |= flags;
		notificationManager.notify(nid, notification);
		LogUtil.logNative(context, LogUtil.getLogMsg(0,
				"SGNotificationManager.createNormalNotification_succ "));
		notifyApp();
	}

	private void createNormalNotificationBelow26() {
		PendingIntent pendingIntent = createNotificationPendingIntent();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(
						ResourceUtil.getDrawableId(context,
								"sg_push_default_big_icon"))
				.setWhen(System.currentTimeMillis()).setContentTitle(title)
				.setContentText(content).setContentIntent(pendingIntent)
				.setTicker(tickerText);

		int flags = setNotificationOtherParams(builder);

		if (isNeedCustomLayout()) {
			RemoteViews customView = new RemoteViews(context.getPackageName(),
					ResourceUtil.getLayoutId(context,
							"sg_push_custom_notifition"));
			customView.setImageViewBitmap(
					ResourceUtil.getId(context, "sg_push_big_icon"),
					defaultBigIcon);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_title"), "setText",
					title);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_content"), "setText",
					content);
			customView.setCharSequence(
					ResourceUtil.getId(context, "sg_push_time"), "setText",
					getNowTime());
			builder.setContent(customView);
		}

		Notification notification = builder.build();
		notification.flags |= flags;
		notificationManager.notify(nid, notification);
		LogUtil.logNative(context, LogUtil.getLogMsg(0,
				"SGNotificationManager.createNormalNotification_succ "));
		notifyApp();
	}

	/** 通知到app service已显示通知 */
	private void notifyApp() {
		// Guards the getPackageName call below; the log call receives the null context.
		if (context == null) {
			LogUtil.logNative(context,
					"SGNotificationManager.notifyApp_context==null");
			return;
		}
		try {
			// The acknowledgement carries nid as an int extra under "message_key", while the click
			// intent carries it as text.
			Intent notifyIntent = new Intent(
					"com.evrovan.pushservice.action.notification.SHOW_ACK");
			String appPackageName = context.getPackageName();
			notifyIntent.putExtra("message_key", nid);
			LogUtil.logNative(context, "SGNotificationManager.notifyApp.1");
			// Throws NameNotFoundException when the app declares no service named
			// <package>.push.PushReceiveService; the catch below then skips the acknowledgement,
			// so it is sent only to apps that declare that service.
			context.getPackageManager().getServiceInfo(new ComponentName(
							appPackageName, appPackageName + ".push.PushReceiveService"),
					PackageManager.GET_META_DATA);
			LogUtil.logNative(context, "SGNotificationManager.notifyApp.2");
			notifyIntent.setClassName(context, appPackageName + ".push.PushReceiveService");
			context.startService(notifyIntent);
		} catch (Exception e) {
			LogUtil.logNative(context,
					"SGNotificationManager.notifyApp_exception");
		}
	}

	private void sendIntent(Context context, Intent i) {
		if (i != null && context != null) {
			return;
		}
	}

	/**
	 * Notification的其它设置
	 * 
	 * @param notification
	 * @return
	 */
	private int setNotificationOtherParams(NotificationCompat.Builder notification) {

		// Chooses the sound and vibration defaults from the user's preferences and the message. A
		// sound name that begins with a digit, e.g. "1ding", matches the pattern and falls back to
		// the default sound. A name such as "ding" is looked up as a raw resource of the app.
		// Returns FLAG_NO_CLEAR only when clearable is "0".
		Pattern p = Pattern.compile("^(\\d+)(.*)");
		int defaults = 0;
		if (PreferencesUtil.getNotificationRingStatus(context)
				&& !"0".equals(ring)) {
			// 开启铃声选项并且铃声不为0
			if (!TextUtils.isEmpty(sound)) {
				// 自定义铃声
				Matcher m = p.matcher(sound);
				if (!m.matches()) {
					// getIdentifier returns 0 when the resource is missing, which builds a URI
					// ending in "/0"; the check below turns that case into the default sound.
					Uri alert = Uri.parse("android.resource://"
							+ context.getApplicationContext().getPackageName()
							+ "/"
							+ context.getResources().getIdentifier(sound,
									"raw",
									context.getApplicationContext()
											.getPackageName()));

					// Resource id 0: the app has no such raw sound.
					if (alert != null && !alert.toString().endsWith("/0")) {
						notification.setSound(alert);
					} else {
						// 播放系统默认铃声
						defaults |= Notification.DEFAULT_SOUND;
					}
				} else {
					// 播放系统默认铃声
					defaults |= Notification.DEFAULT_SOUND;
				}
			} else {
				// 播放系统默认铃声
				defaults |= Notification.DEFAULT_SOUND;
			}
		}
		if (PreferencesUtil.getNotificationVibrateStatus(context)
				&& !"0".equals(vibrate)) {
			// 开启震动选项并且震动不为0
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		// Replaces any defaults the caller set earlier on this builder, so only the sound and
		// vibration bits chosen here remain.
		notification.setDefaults(defaults);
		// Auto-cancel removes the notification when it is tapped, even when FLAG_NO_CLEAR keeps it
		// from being swiped away.
		notification.setAutoCancel(true);
		return "0".equals(clearable) ? Notification.FLAG_NO_CLEAR : 0;
	}

	/**
	 * Notification的其它设置
	 * 
	 * @param notification
	 * @return
	 */
	private int setNotificationOtherParams(Notification.Builder notification) {

		// Same rules as the compat overload above, applied to the platform builder used on API 26
		// and above.
		Pattern p = Pattern.compile("^(\\d+)(.*)");
		int defaults = 0;
		if (PreferencesUtil.getNotificationRingStatus(context)
				&& !"0".equals(ring)) {
			// 开启铃声选项并且铃声不为0
			if (!TextUtils.isEmpty(sound)) {
				// 自定义铃声
				Matcher m = p.matcher(sound);
				if (!m.matches()) {
					Uri alert = Uri.parse("android.resource://"
							+ context.getApplicationContext().getPackageName()
							+ "/"
							+ context.getResources().getIdentifier(sound,
									"raw",
									context.getApplicationContext()
											.getPackageName()));

					// Resource id 0: the app has no such raw sound.
					if (alert != null && !alert.toString().endsWith("/0")) {
						notification.setSound(alert);
					} else {
						// 播放系统默认铃声
						defaults |= Notification.DEFAULT_SOUND;
					}
				} else {
					// 播放系统默认铃声
					defaults |= Notification.DEFAULT_SOUND;
				}
			} else {
				// 播放系统默认铃声
				defaults |= Notification.DEFAULT_SOUND;
			}
		}
		if (PreferencesUtil.getNotificationVibrateStatus(context)
				&& !"0".equals(vibrate)) {
			// 开启震动选项并且震动不为0
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.setDefaults(defaults);
		notification.setAutoCancel(true);
		return "0".equals(clearable) ? Notification.FLAG_NO_CLEAR : 0;
	}

	/**
	 * -1 until createNotificationPendingIntent runs; it is used both as the notify id and as the
	 * PendingIntent request code.
	 */
	private int nid = -1;

	/**
	 * 创建Nid，NotificationId
	 * 
	 * @return
	 */
	private int createNid() {
		// Example: msgKey "42" gives 42; an empty msgKey, or "-1", gives a random value from 0 to
		// Integer.MAX_VALUE - 1.
		int nid = -1;
		if (!TextUtils.isEmpty(msgKey)) {
			nid = Integer.parseInt(msgKey);
		}
		if (nid == -1) {
			nid = (int) (Math.random() * Integer.MAX_VALUE);
		}
		return nid;
	}

	/**
	 * The request code is nid, so each message gets its own PendingIntent; FLAG_UPDATE_CURRENT
	 * replaces the extras of an earlier intent that has the same id. A tap delivers the CLICK
	 * action to SGPushMessageService with the message fields as extras.
	 */
	private PendingIntent createNotificationPendingIntent() {
		nid = createNid();

		Intent intent = new Intent("com.evrovan.pushservice.action.notification.CLICK");
		intent.setClassName(context.getPackageName(),
				SGPushMessageService.class.getName());
		// The stopped-packages flag exists from API 12 on, which is why it is guarded here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		intent.putExtra("url", noti_url);
		intent.putExtra("app_id", appId);
		intent.putExtra("message_id", messageId);
		intent.putExtra("message_key", "" + nid);
		intent.putExtra("payload", payload);
		intent.putExtra("title", title);
		intent.putExtra("text", content);
		intent.putExtra("icon_url", iconUrl);
		PendingIntent pendingIntent = PendingIntent.getService(context, nid,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	/**
	 * 解析json
	 * 
	 * @param json
	 * @param item
	 * @return
	 */
	private String parseItem(JSONObject json, String item) {
		// Never returns null: a null object, a missing key or a read error all yield an empty
		// string, and getString turns numbers and booleans into text.
		if (json == null || item == null) {
			return "";
		}
		if (json.has(item)) {
			try {
				return json.getString(item);
			} catch (JSONException e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * 根据URL字符串获取图片格式
	 * 
	 * @param path
	 * @return
	 */
	private int getImageType(String path) {
		// Example: ".../img/b.webp" keeps the last path segment "b.webp", then the part after its
		// last dot, "webp", and returns IMAGE_TYPE_WEBP; "b" has no dot and returns -1. The match
		// is exact and case-sensitive.
		if (TextUtils.isEmpty(path)) {
			return -1;
		}
		String[] paths = path.split("/");
		// Needed because a path made only of slashes, such as "/", splits into an empty array.
		if (paths.length <= 0) {
			return -1;
		}
		path = paths[paths.length-1];
		paths = path.split("\\.");
		if (paths.length < 2) {
			return -1;
		}
		path = paths[paths.length-1];
		int imageType = -1;
		if ("png".equals(path))
			imageType = IMAGE_TYPE_PNG;
		if ("jpeg".equals(path))
			imageType = IMAGE_TYPE_JPEG;
		if ("webp".equals(path)) 
			imageType = IMAGE_TYPE_WEBP;
		return imageType;
	}

	/**
	 * 24-hour hour and minute in the default time zone, e.g. "09:05"; it is null only if
	 * formatting throws.
	 */
	private String getNowTime() {
		String date = null;
		try {
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			date = sdf.format(d);
		} catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
		}
		return date;
	}

	/**
	 * Starts empty so that the contains calls in isNeedCustomLayout work when no launcher name was
	 * found.
	 */
	private String launcherPackageName = "";

	private int widthPixel;
	private int heigthPixel;

	private int androidSdk;

	/**
	 * Entries are lowercased and must contain exactly one underscore; others are skipped. The
	 * first half matches the device model or the launcher package as a substring, and the second
	 * half the SDK level. "all" in either half matches anything in that half. Example: "box_23"
	 * matches when the model or launcher contains "box" and the SDK is 23; "all_all" always
	 * matches; "box" is ignored.
	 */
	private boolean isNeedCustomLayout() {

		String curAndroidVersion = String.valueOf(androidSdk);

		// Starts a getprop process on each call; a null or empty result becomes "", which only
		// matches an empty model half.
		String tvModel = getSystemProperty("ro.product.model");
		if(TextUtils.isEmpty(tvModel)) {
			tvModel = "";
		}
		tvModel = tvModel.toLowerCase();

		if (customRom != null && customRom.length > 0) {
			for (int i = 0; i < customRom.length; i++) {
				String str = customRom[i].trim().toLowerCase();
				String[] item = str.split("_");
				if (item.length == 2) {
					if ("all".equals(item[0]) && "all".equals(item[1])) {
						return true;
					}
					if ("all".equals(item[0])) {
						if (curAndroidVersion.equals(item[1])) {
							return true;
						}
                    } else if ("all".equals(item[1])) {
                        if (tvModel.contains(item[0])
                                || launcherPackageName.contains(item[0])) {
                            return true;
                        }
                    } else if (tvModel.contains(item[0])
                                || launcherPackageName.contains(item[0])) {
                            if (curAndroidVersion.equals(item[1])) {
                                return true;
                            }
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first line the command prints, null when it prints nothing, or null when exec or
	 * reading throws IOException.
	 */
	private String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			java.lang.Process p = Runtime.getRuntime().exec(
					"getprop " + propName);
			input = new BufferedReader(new InputStreamReader(
					p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return line;
	}

	/**
	 * Joins the two picture ids in the "picids" parameter built by getResourceUrl.
	 */
	private static final String PIC_ID_DIVIDER = "-";

    /**
     * 8.0以上普通通知的channel
     */
    private static final String PUSH_CHANNLE = "SogouUPush";
    /**
     * Null until the first getSilentChannel call, which sets the name and, on API 26 and above,
     * registers the channel.
     */
    private static String PUSH_CHANNLE_SILENT = null;

    interface OnBitmapDownloaded {
        void onBitmap(Bitmap bmp);
    }

	/**
	 * doInBackground runs on a worker thread and calls failed right there on any error, so failure
	 * fallbacks post from that thread; succ runs in onPostExecute on the main thread. A download
	 * triggers failed or succ but never both.
	 */
	private void loadPic(final String url, final Runnable failed, final OnBitmapDownloaded succ, final String event) {
		new AsyncTask<Void,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				OkHttpClient httpClient = HttpClientManager.newClient(5000, 5000);
				Request httpGet = new Request.Builder().get().url(url).build();
                Bitmap bitmap = null;

                try {
                    Response response = httpClient.newCall(httpGet).execute();
                    if (response == null) {
                        LogUtil.logNative(context, LogUtil.getLogMsg(0, "load" + event + " response = null"));
                        failed.run();
                        return null;
                    }

                    // Only HTTP 200 is decoded; any other status code runs failed.
                    if (response.code() == HttpRequestConstants.HTTP_SUCC_OK) {
                        int imageType = getImageType(url);
                        InputStream inputStream = response.body().byteStream();
                        if (inputStream != null) {
                            // The format comes from the URL extension, not from the response
                            // headers.
                            if (imageType == IMAGE_TYPE_PNG
                                    || imageType == IMAGE_TYPE_JPEG) {
                                // 解析成普通图片
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            } else if (imageType == IMAGE_TYPE_WEBP) {
                                byte[] bytes = WebpUtils.streamToBytes(inputStream);
                                // An empty body leaves bitmap null, which then runs failed below.
                                if (bytes.length > 0) {
                                    bitmap = WebpUtils.webpToBitmap(bytes);
                                }
                            }
                            // Covers a decoder that returns null as well as the -1 type, for which
                            // no decoder runs at all.
                            if (bitmap == null) {
                                LogUtil.logNative(context, LogUtil.getLogMsg(0, event + " data could not be decoded"));
                                failed.run();
                            }
                        } else {
                            LogUtil.logNative(context, LogUtil.getLogMsg(0, "load " + event + " inputStream = null"));
                            failed.run();
                        }
                    } else {
                        LogUtil.logNative(context, LogUtil.getLogMsg(0, "load " + event + " statusCode err = " + response.code()));
                        failed.run();
                    }
                    response.close();
                } catch (IOException e) {
                    LogUtil.logNative(context, LogUtil.getLogMsg(0, "load " + event + " " + e.getMessage()));
                    failed.run();
                }

                return bitmap;
            }

			@Override
			protected void onPostExecute(Bitmap bm) {
				// A null result means failed has already run, so nothing more is done here.
				if (bm != null) {
					LogUtil.logNative(context, LogUtil.getLogMsg(0, "SGNotificationManager.load" + event + "_succ"));
					succ.onBitmap(bm);
				}
			}
		}.execute();
	}


}
