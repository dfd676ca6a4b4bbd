/*
 * Formats the current time, or a given epoch-millisecond value, as text in the device's default
 * time zone; each method returns null if formatting throws.
 */
package com.evrovan.udp.push.util;

import android.text.format.Time;

import com.evrovan.udp.push.common.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    public static String getSysNowTime() {
        String nowTime = null;
        try {
            Time time = new Time();
            time.setToNow();
            // Time.format takes strftime-style patterns, so %H gives 24-hour hours and %M gives
            // minutes.
            nowTime = time.format("%Y-%m-%d %H:%M:%S");
        } catch (Exception e) {
            if(Constants.DEBUG) e.printStackTrace();
        }
        return nowTime;
    }

    public static String getDayNowTime() {
        String nowTime = null;
        try {
            Date date = new Date();
            // A new formatter is created on each call, so no SimpleDateFormat instance, which is
            // not thread-safe, is shared between threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            nowTime = dateFormat.format(date);
        } catch (Exception e) {
            if(Constants.DEBUG) e.printStackTrace();
        }
        return nowTime;
    }

    public static String getTime(long time) {
        String result = null;
        try {
            // The argument is read as milliseconds since the Unix epoch.
            Date date = new Date(time);
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result = simpledateformat.format(date);
        } catch (Exception e) {
            if(Constants.DEBUG) e.printStackTrace();
        }
        return result;
    }
}
