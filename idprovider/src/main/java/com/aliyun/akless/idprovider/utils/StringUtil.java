package com.aliyun.akless.idprovider.utils;

public class StringUtil {
    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String value) {
        // A whitespace-only string is not empty.
        return value == null || value.isEmpty();
    }
}
