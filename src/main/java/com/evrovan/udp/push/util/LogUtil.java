package com.evrovan.udp.push.util;

import android.content.Context;
import android.util.Log;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.common.Constants4Inner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志工具: 控制台日志, 本地日志文件(file_log.txt)和待上传的错误日志(file_upload.txt)
 */
public class LogUtil {

    /** 是否输出控制台日志 */
    public static boolean ENABLE_LOG = Constants.DEBUG;

    public static void log4Console(String msg) {
        log4Console(Constants.TAG, msg);
    }

    public static void log4Console(String tag, String msg) {
        if (ENABLE_LOG) {
            Log.d(tag, "" + msg);
        }
    }

    /**
     * level: 0 错误, 1 流程, 2 调试
     */
    public static String getLogMsg(int level, String msg) {
        return TimeUtil.getSysNowTime() + " [" + level + "] " + msg;
    }

    public static String getExceptionInfo(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 追加一行到本地日志文件
     */
    public static void logNative(Context context, String msg) {
        appendLine(context, Constants4Inner.FILE_LOG, msg);
    }

    /**
     * 追加一行到待上传的错误日志
     */
    public static void writeUpLoadlog(Context context, String msg) {
        appendLine(context, Constants4Inner.FILE_UPLOAD, msg);
    }

    /**
     * 取出待上传的错误日志, 取出后文件清空
     */
    public static synchronized List<String> readUploadLog(Context context) {
        List<String> lines = new ArrayList<String>();
        if (context == null) {
            return lines;
        }
        File file = new File(context.getFilesDir(), Constants4Inner.FILE_UPLOAD);
        String content = readFile(file);
        for (String line : content.split("\n")) {
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        file.delete();
        return lines;
    }

    public static synchronized String readFileLog(Context context) {
        if (context == null) {
            return "";
        }
        return readFile(new File(context.getFilesDir(), Constants4Inner.FILE_LOG));
    }

    private static synchronized void appendLine(Context context, String fileName, String msg) {
        if (context == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(context.getFilesDir(), fileName), true);
            out.write((msg + "\n").getBytes(Constants4Inner.ENCODING));
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(out);
        }
    }

    private static String readFile(File file) {
        StringBuilder builder = new StringBuilder();
        if (!file.exists()) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Constants4Inner.ENCODING));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(reader);
        }
        return builder.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // nothing more to do with it
        }
    }
}
