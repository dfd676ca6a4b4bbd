/*
 * Re-initializes the push SDK on boot, screen unlock and connectivity changes, and unbinds a
 * package when it is removed. Any exception is logged natively and written to the upload log
 * instead of crashing the receiver.
 */
package com.evrovan.udp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evrovan.udp.push.util.LogUtil;

public class SystemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                PushManager.initialize(context, false, false);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                PushManager.initialize(context, false, false);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                PushManager.initialize(context, false, false);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Package-removal data looks like "package:com.x"; the scheme-specific part yields
                // "com.x".
                String packagename = intent.getData().getSchemeSpecificPart();
                PushManager.unBind(context, packagename);
            }
        } catch (Exception e) {
            LogUtil.logNative(context, LogUtil.getLogMsg(0, LogUtil.getExceptionInfo(e)));
            LogUtil.writeUpLoadlog(context, LogUtil.getLogMsg(0, LogUtil.getExceptionInfo(e)));
        }
    }
}
