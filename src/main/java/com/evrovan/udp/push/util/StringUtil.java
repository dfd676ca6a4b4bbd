/*
 * Tests whether a string is a whole decimal integer, with an optional leading minus, using one
 * precompiled pattern.
 */
package com.evrovan.udp.push.util;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern NUMERIC = Pattern.compile("-?[0-9]+");

    /**
     * 是否为整数, 可带负号
     */
    public static boolean isNumeric1(String str) {
        // matches() needs the whole string to fit the pattern, so "12a", "-" and "" all give
        // false, and null gives false before a matcher is built.
        return str != null && NUMERIC.matcher(str).matches();
    }
}
