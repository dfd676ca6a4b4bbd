/*
 * Shows a bare TextView as the whole screen, then builds one asynchronous GET request to the first
 * list URL through OkHttpRequest. The callback logs the response code and body to the console
 * under the tag "TAG". The request is kept in a field and started with execute at the end of
 * onCreate.
 */
package com.evrovan.udp.httprequest.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.httprequest.core.HttpRequestConstants;
import com.evrovan.udp.httprequest.core.OkHttpRequest;
import com.evrovan.udp.push.util.LogUtil;

public class HttpRequestDemo extends Activity {
	private ImageView iv;
	private TextView tv;
	
	private static final String getUrl1 = "http://api.test.vendor.example/list/essential?from=1&end=30";
	private static final String getUrl2 = "http://www.vendor.example/";
	private static final String postUrl = "http://www.douban.com/";
	private static final String downloadUrl = "http://imgstore.cdn.vendor.example/app/a/12140005/s0140405";
	private static final String getUrlWithParams= "http://www.baidu.com/s";
	
	private OkHttpRequest mRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iv = new ImageView(this);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		tv = new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The text view is the only view attached, so it fills the content area.
		setContentView(tv);
		
		// The mode and method are picked by the HttpRequestConstants values, and the callback
		// receives the status code together with the body as a string.
		mRequest = new OkHttpRequest(HttpRequestConstants.HTTP_ASYNC, HttpRequestConstants.HTTP_GET, getUrl1, new HttpRequestCallback() {
			@Override
			public void onResponse(int responseCode, String entity) {
				LogUtil.log4Console("TAG", "code-" + responseCode + "-entity-" + entity);
			}
		});
		mRequest.execute();
	}
	
}
