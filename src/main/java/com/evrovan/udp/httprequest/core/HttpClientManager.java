package com.evrovan.udp.httprequest.core;

import android.util.Log;

import com.evrovan.udp.os.task.Arrays;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Holds one shared OkHttpClient and builds extra ones on demand. Every client built here allows
 * HTTP/1.1 and HTTP/2. The shared one reads with a 5000 ms timeout.
 */
public class HttpClientManager {

	/* OkHttp URL连接超时时间 5000 毫秒 */
	private static final int CONN_TIMEOUT = 5000;

	/* OkHttp 读取服务器时间超时 5000 毫秒 */
	private static final int HTTP_TIMEOUT = 5000;

	/**
	 * 两次请求的时间间隔
	 */
	private static final int SLEEP_TIME = 1 * 1000;

	/**
	 * 统一的OkHttpClient
	 */
	private static OkHttpClient sClient = null;

	/**
	 * 
	 * 最大重试次数
	 */
	private static int mMaxRetryCount = 5;

	/**
	 * 自定义 OkHttp 客户端
	 */
	public static OkHttpClient newClient(int connectionTimeout, int socketTimeout) {

		// Each call builds a new client that shares nothing with the one getClient returns.
		OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
				.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
				.protocols(Arrays.asList(new Protocol[]{Protocol.HTTP_1_1, Protocol.HTTP_2}));

		// If setting the verifier throws, the exception is dropped and the client keeps the
		// builder's default hostname verifier.
		try {
			okBuilder.hostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

		} catch (Exception e) {
		}

		return okBuilder.build();
	}

	/**
	 * 获取单例的okhhtpclient
	 */
	public static OkHttpClient getClient() {
		// Built on the first call. Every later caller gets the same instance.
		if (sClient == null) {

			List<Interceptor> interceptors = new ArrayList<Interceptor>();
			interceptors.add(new OkHttpRetryHandler());

			OkHttpClient.Builder okBuilder = new OkHttpClient.Builder().connectTimeout(CONN_TIMEOUT, TimeUnit
					.MILLISECONDS).readTimeout(HTTP_TIMEOUT, TimeUnit.MILLISECONDS).protocols
					(Arrays.asList(new Protocol[]{Protocol.HTTP_1_1, Protocol.HTTP_2}));

			try {
				okBuilder.hostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			} catch (Exception e) {
			}

			okBuilder.interceptors().addAll(interceptors);
			sClient = okBuilder.build();
		}

		return sClient;
	}

	/**
	 * OkHttpClient的拦截器，增加重试功能
	 *
	 */
	private static class OkHttpRetryHandler implements Interceptor {

		// ================================================================================
		// Fields
		// ================================================================================
		private Set<Class> mWhiteList; // 需要重试的异常列表

		private Set<Class> mBlackList; // 不需要重试的异常列表

		// ================================================================================
		// Constructors
		// ================================================================================
		OkHttpRetryHandler() {
			mWhiteList = new HashSet<Class>();
			mBlackList = new HashSet<Class>();

			// 重试的异常
			mWhiteList.add(UnknownHostException.class);
			mWhiteList.add(SocketException.class);

			// 不重试的异常
			mBlackList.add(InterruptedIOException.class);
			mBlackList.add(SSLHandshakeException.class);
		}

		// ================================================================================
		// Methods
		// ================================================================================
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();

			// Starts as true, so an exception found in neither set still leads to a retry.
			boolean retry = true;

			Response response = null;
			IOException lastError = null;

			try {
				response = chain.proceed(request);

			} catch (NullPointerException e) { // 特殊类型的异常

				// The lookup uses the exact class, so a subclass of a listed exception matches
				// neither set.
				if (mBlackList.contains(e.getClass())) {
					// 内部异常，不重试
					retry = false;
				} else if (mWhiteList.contains(e.getClass())) {
					// 网络异常，重试
					retry = true;
				}
			} catch (IOException e) {
				lastError = e;

				if (mBlackList.contains(e.getClass())) {
					// 内部异常，不重试
					retry = false;
				} else if (mWhiteList.contains(e.getClass())) {
					// 网络异常，重试
					retry = true;
				}
			}

			// 不成功，并且是要重试的话
			int retryNum = 0;
			// Retries both thrown attempts and non-2xx responses, up to mMaxRetryCount extra
			// calls. With 5, that is at most 6 calls. The last response is returned, or the last
			// exception is thrown if no attempt answered.
			while (!(response != null && response.isSuccessful()) && retry && (retryNum < mMaxRetryCount)) {
				Log.d("intercept", "Request failed - " + retryNum);
				retryNum++;
				if (response != null) {
					// OkHttp makes no new request while the failed response is still open
					response.close();
					response = null;
				}

				try {
					response = chain.proceed(request);
				} catch (NullPointerException e) { // 特殊类型的异常

					if (mBlackList.contains(e.getClass())) {
						// 内部异常，不重试
						retry = false;
					} else if (mWhiteList.contains(e.getClass())) {
						// 网络异常，重试
						retry = true;
					}
				} catch (IOException e) {
					lastError = e;

					if (mBlackList.contains(e.getClass())) {
						// 内部异常，不重试
						retry = false;
					} else if (mWhiteList.contains(e.getClass())) {
						// 网络异常，重试
						retry = true;
					}
				}

			} // while

			if (response == null && lastError != null) {
				throw lastError;
			}
			return response;
		}

	}

}
