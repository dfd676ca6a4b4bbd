package com.evrovan.udp.httprequest.core;

import com.evrovan.udp.httprequest.params.HttpRequestContentParams;
import com.evrovan.udp.httprequest.params.HttpRequestHeaderParams;
import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.prefs.NetFlowManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 使用okhttp发送Http请求
 * 
 * 
 */
public class OkHttpRequest {

	// ====================================================================================================
	// Fields
	// ====================================================================================================

	/** 请求url */
	private String mUrl;

	/** 同步请求 or 异步请求 */
	private int mRequestMode;

	/** GET or POST */
	private int mRequestMethod;

	/** 请求Header参数 */
	private HttpRequestHeaderParams mHeaderParams;

	/** 请求文本参数，如果有文件参数，将被转为MultipartEntity */
	private HttpRequestContentParams mContentParams;

	/** 请求的一般参数，在POST请求中拼接到url上 */
	private HttpRequestContentParams mOtherParams;

	/** 请求响应回调 */
	private HttpRequestCallback mCallback;

	/** OkHttpClient */
	private OkHttpClient mHttpClient;

	// ====================================================================================================
	// Constructors
	// ====================================================================================================
	/**
	 * 
	 * @param requestMode
	 *            {@link com.evrovan.udp.httprequest.core.HttpRequestConstants#HTTP_ASYNC}
	 *            or {@link com.evrovan.udp.httprequest.core.HttpRequestConstants#HTTP_SYNC}
	 * @param requestMethod
	 *            {@link com.evrovan.udp.httprequest.core.HttpRequestConstants#HTTP_GET}
	 *            or {@link com.evrovan.udp.httprequest.core.HttpRequestConstants#HTTP_POST}
	 */
	public OkHttpRequest(int requestMode, int requestMethod, String url, HttpRequestCallback callback) {
		mRequestMethod = requestMethod;
		mRequestMode = requestMode;
		mUrl = url;
		if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
			mUrl = "http://" + mUrl;
		}

		// A no-op default means the callbacks below never need a null check.
		if (callback == null) {// 如果没传设置回调，则使用默认的回调
			mCallback = new HttpRequestCallbackImpl();
		} else {
			mCallback = callback;
		}

		// Must run before any add* or setParams call, because those use the params objects created
		// here.
		inits();
	}

	// ====================================================================================================
	// Methods
	// ====================================================================================================
	/**
	 * @return the mHeaderParams
	 */
	public HttpRequestHeaderParams getmHeaderParams() {
		return mHeaderParams;
	}

	/**
	 * @return the mContentParams
	 */
	public HttpRequestContentParams getmContentParams() {
		return mContentParams;
	}

	/**
	 * @return the otherParams
	 */
	public HttpRequestContentParams getOtherParams() {
		return mOtherParams;
	}

	public void addParamsText(String key, String value) {
		mContentParams.addTextParams(key, value);
	}

	public void addParamsFile(String key, File file) {
		mContentParams.addFileParams(key, file);
	}

	public void addHeader(String key, String value) {
		mHeaderParams.addHeaderParams(key, value);
	}

	/**
	 * The params objects are new for each request, but the OkHttpClient is the shared one from
	 * HttpClientManager.
	 */
	private void inits() {
		mHeaderParams = new HttpRequestHeaderParams();
		mContentParams = new HttpRequestContentParams();
		mOtherParams = new HttpRequestContentParams();

		mHttpClient = HttpClientManager.getClient();

		// 默认header
		addDefaultHeaders();
	}

	/**
	 * 添加默认Header
	 */
	private void addDefaultHeaders() {
		mHeaderParams.addHeaderParams("accept-charset", "utf-8");
		mHeaderParams.addHeaderParams("user-agent", "com.evrovan.upd.sdk");
	}

	/**
	 * 添加Header参数
	 * 
	 * @param reqBuilder
	 */
	private void addHeaders(Request.Builder reqBuilder) {
		// Entries with a null or empty value are skipped, so they never reach the request.
		Iterator<String> it = mHeaderParams.getmParams().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = mHeaderParams.getmParams().get(key);
			// OkHttp 不支持空值加入请求头
			if (value != null && !value.equals("")) {
				reqBuilder.addHeader(key, value);
			}
		}
	}

	/**
	 * set the request text params.
	 * 
	 * @param map
	 */
	public void setParams(HashMap<String, String> map) {
		mContentParams.setMap(map);
	}

	/**
	 * 创建 Request（okhttp） 并 发送请求
	 */
	public void execute() {
		// mUrl is overwritten with the packed url, so a second execute starts from the
		// already-packed url. Any other method value does nothing and never calls the callback.
		switch (mRequestMethod) {
		case HttpRequestConstants.HTTP_GET:

			// For GET and DOWNLOAD the content params go onto the url. For POST, mOtherParams go
			// onto the url and mContentParams go into the body.
			mUrl = mContentParams.packTextParams(mUrl);
			Request.Builder reqBuilder = new Request.Builder().get().url(mUrl);

			// add headers
			addHeaders(reqBuilder);

			Request req = reqBuilder.build();

			if (mRequestMode == HttpRequestConstants.HTTP_ASYNC) {
				mHttpClient.newCall(req).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e) {
						// -1 with null content means the call failed before an HTTP status
						// arrived. In async mode the callback runs on an OkHttp dispatcher thread,
						// not on the caller's thread.
						mCallback.onResponse(-1, null);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {

						// string() reads the whole body into memory and closes it.
						mCallback.onResponse(response.code(), response.body().string());
					}
				});
			} else {
				try {
					// Sync mode blocks the calling thread until the response body has been read.
					Response response = mHttpClient.newCall(req).execute();
					mCallback.onResponse(response.code(), response.body().string());
				} catch (IOException e) {
					mCallback.onResponse(-1, null);
				}
			}

			break;
		case HttpRequestConstants.HTTP_POST:

			mUrl = mOtherParams.packTextParams(mUrl);

			RequestBody reqBodyEntity = makeRequestBody(mContentParams);

			reqBuilder = new Request.Builder().post(reqBodyEntity).url(mUrl);

			// add headers
			addHeaders(reqBuilder);

			// build request
			req = reqBuilder.build();

			if (mRequestMode == HttpRequestConstants.HTTP_ASYNC) {

				try {
					// Traffic is counted only for async POST. The count is the length of the
					// Request's string form, not the body size. Any exception is dropped so
					// accounting never stops the send.
					NetFlowManager.getInstance(null).addHttpUp(req.toString().length());
				} catch (Exception e) {
					if (Constants.DEBUG) {
						e.printStackTrace();
					}
				}

				mHttpClient.newCall(req).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e) {
						mCallback.onResponse(-1, null);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						mCallback.onResponse(response.code(), response.body().string());
					}
				});
			} else {
				try {
					Response response = mHttpClient.newCall(req).execute();
					mCallback.onResponse(response.code(), response.body().string());
				} catch (IOException e) {
					mCallback.onResponse(-1, null);
				}
			}

			break;
		case HttpRequestConstants.HTTP_DOWNLOAD:
			mUrl = mContentParams.packTextParams(mUrl);

			reqBuilder = new Request.Builder().get().url(mUrl);

			// add headers
			addHeaders(reqBuilder);

			if (mRequestMode == HttpRequestConstants.HTTP_ASYNC) {
				mHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e) {
						mCallback.onResponse(-1, null);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						mCallback.onResponse(response.code(), response.body().string());
					}
				});
			} else {
				try {
					Response response = mHttpClient.newCall(reqBuilder.build()).execute();
					mCallback.onResponse(response.code(), response.body().string());
				} catch (IOException e) {
					mCallback.onResponse(-1, null);
				}
			}
			break;
		default:
			break;
		}

	}

	// 构造请求体
	private RequestBody makeRequestBody(HttpRequestContentParams contentParams) {
		RequestBody reqBody;
		HashMap<String, String> params;

		// With files, the multipart builder from the params is used. Otherwise every text pair
		// goes into a form body.
		if (contentParams.hasFile()) {// 包含文件的MultipartBody
			reqBody = contentParams.getMultipartEntity().build();
		} else {
			FormBody.Builder bodyBuilder = new FormBody.Builder();

			params = contentParams.getMap();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// addEncoded takes keys and values as already percent-encoded and adds them
				// unchanged. An empty map gives an empty form body.
				bodyBuilder.addEncoded(entry.getKey(), entry.getValue());
			}
			reqBody = bodyBuilder.build();

		}
		return reqBody;

	}

	// 请求线程池的线程数
	private static final int threadCount = 3;

	/**
	 * Threads are named "HttpRequest #1", "HttpRequest #2" and so on. Each runs one step below
	 * normal priority.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread newThread = new Thread(r, "HttpRequest #" + mCount.getAndIncrement());
			newThread.setPriority(Thread.NORM_PRIORITY - 1);
			return newThread;
		}
	};

	private static final Executor executor = Executors.newFixedThreadPool(threadCount, sThreadFactory);

}
