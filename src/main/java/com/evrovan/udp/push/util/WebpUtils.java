/*
 * Reads a stream fully into a byte array and decodes image bytes into a Bitmap with the platform
 * decoder.
 */
package com.evrovan.udp.push.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebpUtils {

    /**
     * Copies in chunks of up to 4096 bytes until read() returns -1. The stream is not closed here,
     * so the caller still owns it.
     */
    public static byte[] streamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * 解码失败时为null
     */
    public static Bitmap webpToBitmap(byte[] data) {
        // The whole array is decoded. A null array throws NullPointerException at data.length.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
