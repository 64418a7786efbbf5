/*
 * Stand-in for the app's settings module, which uploads statistics events to a server that is
 * not here: it writes each event it is handed to the log.
 */
package com.alvilin.module.proxy;

import android.util.Log;

import java.util.Map;

public class AlvilinSettingProxy {
    private static final String TAG = "AlvilinSettingProxy";

    private static final AlvilinSettingProxy sInstance = new AlvilinSettingProxy();

    public static AlvilinSettingProxy getInstance() {
        return sInstance;
    }

    public void onSessionEvent(Map<String, Object> eventMap) {
        Log.d(TAG, "session event: " + eventMap);
    }
}
