package com.evrovan.udp.os.task;

import java.util.List;

/**
 * The java.util.Arrays operations that the SDK calls.
 */
public class Arrays {

    @SafeVarargs
    public static <T> List<T> asList(T... a) {
        return java.util.Arrays.asList(a);
    }

    /**
     * Truncates or pads with zeros so the copy has exactly newLength bytes.
     */
    public static byte[] copyOf(byte[] original, int newLength) {
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }
}
