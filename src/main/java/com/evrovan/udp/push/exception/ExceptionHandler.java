/*
 * Keeps one instance that, after init() has run, turns each uncaught throwable into text, writes
 * it to LogUtil's native and upload logs, and then forwards it.
 */
package com.evrovan.udp.push.exception;

import android.content.Context;

import com.evrovan.udp.push.util.LogUtil;

/**
 * Installed as the process-wide default handler by init(), it records uncaught exceptions through
 * LogUtil, then hands them on to the default handler it replaced.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static ExceptionHandler mHandler;
    private Context mContext;
    private boolean mInited = false;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private ExceptionHandler(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance whatever
     * context they pass.
     */
    public static ExceptionHandler getInstance(Context context) {
        if (mHandler == null) {
            mHandler = new ExceptionHandler(context);
        }

        return mHandler;
    }

    public void init() {
        mInited = true;
        // The previous default is read before this handler is installed, so uncaughtException can
        // forward to it afterwards.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public boolean isInited() {
        return mInited;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String info = LogUtil.getExceptionInfo(ex);
        // A null context skips the logging, but the exception is still forwarded.
        if (mContext != null) {
            LogUtil.logNative(mContext, "UncaughtException---" + info);
            LogUtil.writeUpLoadlog(mContext, "UncaughtException---" + info);

        }
        // With no previous default handler, the exception ends here after logging.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

}
