/*
 * Stand-in for StatisticUtils of the app's data center module, which this project does not
 * hold: adds the device's basic facts to a statistics event.
 */
package com.alvilin.datacenter.statistic;

import android.os.Build;

import java.util.Map;

public class StatisticUtils {

    public static void appendBasicInfo(Map<String, Object> eventMap) {
        eventMap.put("model", Build.MODEL);
        eventMap.put("sdk", Build.VERSION.SDK_INT);
    }
}
