/*
 * Sends custom push-tag requests for this app to an HTTP config service: adding, removing or
 * clearing this device's tags, fetching its tags, and fetching the app's tag list. One shared
 * instance comes from getInstance. init must be called first, because it stores the application
 * context and reads the appid and appkey meta-data that every request uses. Each public method
 * checks its arguments and, except listAppTag, that a client id is stored, then passes control to
 * a private builder. Each builder fills form parameters, signs a JSON copy of the same values with
 * the appkey through SigUtil, adds the sig parameter and executes the request, which reports back
 * through the caller's callback.
 */
package com.evrovan.udp.push.label;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.httprequest.core.HttpRequestConstants;
import com.evrovan.udp.httprequest.core.OkHttpRequest;
import com.evrovan.udp.httprequest.params.HttpRequestContentParams;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.SigUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @description 标签个性化推送管理类
 * @Brief 1.初始化SDK相关信息
 * 2.添加自定义标签
 * 3.删除自定义标签
 * 4.清空自定义标签
 * 5.获取用户标签信息
 * 6.获取应用标签信息
  */
public class LabelManager {
	/**
	 * Read from the manifest meta-data by init; it stays 0 when there is no appid entry, and that
	 * 0 is then sent and signed.
	 */
	private int appId;
	/**
	 * Signing key passed to SigUtil.calculateSig; null until init finds an appkey meta-data entry.
	 */
	private String appKey;
	/**
	 * Null until init runs, so PreferencesUtil receives null if a request comes first.
	 */
	private Context context;
	
	/**
	 * Form parameter names; the signed JSON copies use the same key strings.
	 */
	private static final String PARAM_APPID = "appid";
	private static final String PARAM_CLIENTID = "clientid";
	private static final String PARAM_TAG = "tag";
	private static final String PARAM_SIG = "sig";
	
	private static final int ERR_CODE_APP_INEXISTENCE = 1000;
	private static final int ERR_CODE_APP_NOT_APPLICABLE = 1001;
	private static final int ERR_CODE_SIG = 1010;
	/**
	 * Reported through callback.onResponse, with the message below, when PreferencesUtil has no
	 * client id for this device.
	 */
	private static final int ERR_CODE_CLIENTID_NULL = 1012;
	
	private static final String ERR_MSG_APP_INEXISTENCE = "应用不存在";
	private static final String ERR_MSG_APP_NOT_APPLICABLE = "应用状态不可用";
	private static final String ERR_MSG_SIG = "sig计算错误";
	private static final String ERR_MSG_CLIENTID_NULL = "客户端clientid为空";
	
	/**
	 * Created lazily in getInstance, which is synchronized so concurrent first calls share one
	 * instance.
	 */
	private static LabelManager sLabelManager;
	
	/**
	 * 获取LabelManager
	 */
	public static synchronized LabelManager getInstance() {
		if (sLabelManager == null) {
			sLabelManager = new LabelManager();
		}
		return sLabelManager;
	}
	
	/**
	 * 初始化参数
	 * @param c 上下文
	 */
	public void init(Context c) {
		// Kept as the application context, so the long-lived singleton holds no reference to the
		// caller's Activity or Service.
		context = c.getApplicationContext();
		String appPackageName = context.getApplicationContext().getPackageName();
		ApplicationInfo appInfo = null;;
		try {
			appInfo = context.getPackageManager()
					.getApplicationInfo(appPackageName,
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves appInfo null, so appId and appKey keep whatever values they
			// held before.
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		// metaData is null when the manifest declares no meta-data, and then both values are left
		// unchanged.
		if (appInfo != null && appInfo.metaData != null) {
			// Bundle.getInt returns the default 0 when the appid key is absent or not an integer.
			appId = appInfo.metaData.getInt("appid", 0);
			appKey = appInfo.metaData.getString("appkey");
		}
	}
	
	/**
	 * 添加标签
	 * @param tags 所需添加的标签数组
	 * @param requestType 请求类型
	 * @param callback 回调处理器
	 */
	public synchronized void addTag(String[] tags, boolean requestType, HttpRequestCallback callback) {
		// Null or empty tags, or a null callback, return without calling the callback;
		// combinationTag relies on this check for at least one tag.
		if (tags == null || tags.length == 0 || callback == null) {
			return;
		}
		// No request is sent without a stored client id; the callback receives code 1012 and its
		// message instead.
		if(TextUtils.isEmpty(PreferencesUtil.getClientId(context))) {
			callback.onResponse(ERR_CODE_CLIENTID_NULL, ERR_MSG_CLIENTID_NULL);
			return;
		}
		// The tags are sent as one comma-joined string, e.g. {"news","sport"} becomes
		// "news,sport".
		requestAddOrRemoveTag("http://config.push.example/internal/tag/custom/add", combinationTag(tags), requestType, callback);
		
	}

	/**
	 * 删除标签
	 * @param tags 所需删除的标签数组
	 * @param requestType 请求类型
	 * @param callback 回调处理器
	 */
	public synchronized void removeTag(String[] tags, boolean requestType, HttpRequestCallback callback) {
		// Same checks as addTag; only the endpoint differs.
		if (tags == null || tags.length == 0 || callback == null) {
			return;
		}
		if(TextUtils.isEmpty(PreferencesUtil.getClientId(context))) {
			callback.onResponse(ERR_CODE_CLIENTID_NULL, ERR_MSG_CLIENTID_NULL);
			return;
		}
		requestAddOrRemoveTag("http://config.push.example/internal/tag/custom/remove", combinationTag(tags), requestType, callback);
	}
	
	/**
	 * 清空标签
	 * @param requestType 请求类型
	 * @param callback 回调处理器
	 */
	public synchronized void clearTag( boolean requestType, HttpRequestCallback callback) {
		// Clear takes no tags, so only the callback and the client id are checked.
		if (callback == null) {
			return;
		}
		if(TextUtils.isEmpty(PreferencesUtil.getClientId(context))) {
			callback.onResponse(ERR_CODE_CLIENTID_NULL, ERR_MSG_CLIENTID_NULL);
			return;
		}
		// The shared client-scoped builder sends this endpoint as POST.
		requestClearOrListUserTag("http://config.push.example/internal/tag/custom/clear", requestType, callback);
	}

	/**
	 * 获取用户标签列表
	 * @param requestType 请求类型
	 * @param callback 回调处理器
	 */
	public synchronized void listUserTag(boolean requestType, HttpRequestCallback callback){
		if (callback == null) {
			return;
		}
		if(TextUtils.isEmpty(PreferencesUtil.getClientId(context))) {
			callback.onResponse(ERR_CODE_CLIENTID_NULL, ERR_MSG_CLIENTID_NULL);
			return;
		}
		// Same builder as clear, but this endpoint is sent as GET.
		requestClearOrListUserTag("http://config.push.example/internal/tag/custom/get", requestType, callback);
	}
	
	/**
	 * 获取应用标签列表
	 * @param requestType 请求类型
	 * @param callback 回调处理器
	 */
	public synchronized void listAppTag(boolean requestType, HttpRequestCallback callback) {
		if (callback == null) {
			return;
		}
		// App tags are keyed by appid alone, so no client id is required here.
		requestAppTag(requestType, callback);
	}
	
	/**
	 * Builds a POST carrying appid, clientid and the joined tag string, then signs the same three
	 * values. A requestType of true selects HTTP_ASYNC and false selects HTTP_SYNC.
	 */
	private void requestAddOrRemoveTag(String url,String tags,boolean requestType, HttpRequestCallback callback) {
		int type = requestType ? HttpRequestConstants.HTTP_ASYNC : HttpRequestConstants.HTTP_SYNC;
		OkHttpRequest request = new OkHttpRequest(type,
				HttpRequestConstants.HTTP_POST, url, callback);
		String clienId = PreferencesUtil.getClientId(context);
		HttpRequestContentParams contentParams = request.getmContentParams();
					
		// appid goes out as text here, while the signed JSON below holds it as a number.
		contentParams.addTextParams(PARAM_APPID, appId + "");
		contentParams.addTextParams(PARAM_CLIENTID,clienId);
		contentParams.addTextParams(PARAM_TAG,tags);
		
		// Used only to compute sig, so it mirrors the form parameters; keep the two in step when
		// changing either.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("appid", appId);
			jsonObject.put("clientid", clienId);
			jsonObject.put("tag", tags);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		String sig = SigUtil.calculateSig(jsonObject, appKey);
		// sig is added after the values it covers, so it is the last form parameter.
		contentParams.addTextParams(PARAM_SIG, sig);
		request.execute();	
	}
	
	/**
	 * Shared by clear and get: sends appid and clientid, picks the HTTP method by comparing url
	 * with the clear endpoint, and signs the two values.
	 */
	private void requestClearOrListUserTag(String url,boolean requestType, HttpRequestCallback callback){
		String clienId = PreferencesUtil.getClientId(context);
		int requestMethod;
		// clear posts, like add and remove. get uses GET, like the app tag list.
		if("http://config.push.example/internal/tag/custom/clear".equals(url)) {
			requestMethod = HttpRequestConstants.HTTP_POST;
		}else {
			requestMethod = HttpRequestConstants.HTTP_GET;
		}
		int type = requestType ? HttpRequestConstants.HTTP_ASYNC : HttpRequestConstants.HTTP_SYNC;
		OkHttpRequest request = new OkHttpRequest(type,
				requestMethod, url, callback);
		HttpRequestContentParams contentParams = request.getmContentParams();
		contentParams.addTextParams(PARAM_APPID, appId + "");
		contentParams.addTextParams(PARAM_CLIENTID,clienId);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("appid", appId);
			jsonObject.put("clientid", clienId);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		String sig = SigUtil.calculateSig(jsonObject, appKey);
		contentParams.addTextParams(PARAM_SIG, sig);
		request.execute();	
	}
	
	/**
	 * Requests the app-wide tag list with GET; only appid is sent and signed.
	 */
	private void requestAppTag(boolean requestType, HttpRequestCallback callback) {
		int type = requestType ? HttpRequestConstants.HTTP_ASYNC : HttpRequestConstants.HTTP_SYNC;
		OkHttpRequest request = new OkHttpRequest(type,
				HttpRequestConstants.HTTP_GET, "http://config.push.example/internal/tag/custom/list", callback);
		HttpRequestContentParams contentParams = request.getmContentParams();
		contentParams.addTextParams(PARAM_APPID, appId + "");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("appid", appId);
		} catch (JSONException e) {
			if (Constants.DEBUG)
				e.printStackTrace();
		}
		String sig = SigUtil.calculateSig(jsonObject, appKey);
		contentParams.addTextParams(PARAM_SIG, sig);
		request.execute();
	}

	/**
	 * Joins tags by appending "," after each one and then cutting the last character: {"a","b"}
	 * gives "a,b," and then "a,b". It needs at least one element, because an empty array would
	 * make the substring end -1; addTag and removeTag reject empty arrays before calling it.
	 */
	private String combinationTag(String[] tags) {
		String tag = "";
		for (int i = 0; i < tags.length; i++) {
			tag += tags[i] + ",";
		}
		tag = tag.substring(0, tag.length() - 1);
		return tag;
	}

}
