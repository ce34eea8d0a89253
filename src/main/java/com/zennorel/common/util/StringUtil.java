/*
 * Returns true for null and for "", and false for whitespace-only strings.
 */
package com.zennorel.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
