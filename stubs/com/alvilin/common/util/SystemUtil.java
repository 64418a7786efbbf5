/*
 * Stand-in for SystemUtil of the app's common module, which this project does not hold:
 * only the member the plug-in updater calls.
 */
package com.alvilin.common.util;

public class SystemUtil {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
