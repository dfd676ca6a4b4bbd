package com.evrovan.udp.push.util;

import com.evrovan.udp.push.common.Constants;
import com.evrovan.udp.push.common.Constants4Inner;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 请求签名: 字段按key升序拼接为key=value, 末尾接appkey, 取MD5的小写十六进制
 */
public class SigUtil {

    public static String calculateSig(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        }
        List<String> keys = new ArrayList<String>();
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (String name : keys) {
            builder.append(name).append("=").append(obj.opt(name));
        }
        if (key != null) {
            builder.append(key);
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest(builder.toString().getBytes(Constants4Inner.ENCODING))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
