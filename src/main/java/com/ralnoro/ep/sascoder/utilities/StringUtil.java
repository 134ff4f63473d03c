/*
 * Treats null and the empty string alike; a string of spaces counts as not empty.
 */
package com.ralnoro.ep.sascoder.utilities;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return null == value || value.isEmpty();
    }
}
