/*
 * Stand-in for StringUtil of the app's base module, which this project does not hold:
 * only the member the plug-in updater calls.
 */
package com.alvilin.base.util;

public class StringUtil {

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
}
