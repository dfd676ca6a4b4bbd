/*
 * Wraps an asynchronous OkHttpRequest: callers add text parameters, files and headers, then call
 * execute(), which sends the request only while NetFlowManager allows HTTP traffic. When traffic
 * is blocked, the request is never sent and the callback receives status 500 with a null body, so
 * callers must treat that result as a failure.
 */
package com.evrovan.udp.push.http;

import android.content.Context;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.httprequest.core.HttpRequestConstants;
import com.evrovan.udp.httprequest.core.OkHttpRequest;
import com.evrovan.udp.push.prefs.NetFlowManager;
import com.evrovan.udp.push.util.LogUtil;

import java.io.File;

public class HttpTransaction {
    private static final String TAG = HttpTransaction.class.getSimpleName();

    private Context mContext;
    private OkHttpRequest mRequest;
    private HttpRequestCallback mCallBack;

    public HttpTransaction(Context context, String url, int requestMethod, HttpRequestCallback callBack) {
        mContext = context;
        mCallBack = callBack;
        mRequest = new OkHttpRequest(
                HttpRequestConstants.HTTP_ASYNC, requestMethod, url, callBack);
        // The NetFlowManager result is not kept; execute() fetches it again when it checks
        // traffic.
        NetFlowManager.getInstance(mContext);
    }

    public void addCommParams(String name, String value) {
        mRequest.addParamsText(name, value);
    }

    public void addFileParams(String key, File file) {
        mRequest.addParamsFile(key, file);

    }

    public void addHeader(String key, String value) {
        mRequest.addHeader(key, value);
    }

    public void execute() {
        // When HTTP traffic is disabled, report an error response instead of sending the request
        if (!NetFlowManager.getInstance(mContext).checkEnableHttpNetFlow()) {
            LogUtil.logNative(mContext,
                    LogUtil.getLogMsg(1, TAG + ".execute().httpNetFlowDisable!"));
            // With a null callback, a blocked request ends with only the log line.
            if (mCallBack != null) {
                mCallBack.onResponse(500, null);
            }
            return;
        }
        mRequest.execute();
    }
}
