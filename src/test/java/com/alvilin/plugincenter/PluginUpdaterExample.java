/*
 * Runs a PluginUpdater under Robolectric against the server named by the "server" system property.
 * It prints each plug-in update broadcast, then the saved plugin records, and then destroys the
 * updater.
 */
package com.alvilin.plugincenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alvilin.plugincenter.service.downloader.BtDownloader;
import com.alvilin.plugincenter.service.downloader.HttpDownloader;
import com.alvilin.plugincenter.service.updater.AbstractUpdater;
import com.alvilin.plugincenter.service.updater.PluginUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's part: starts the plug-in updater against the config server named by -Dserver.
 * Robolectric is the Android host; `mvn test` leaves this class out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdaterExample {

    @Test
    public void run() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // The default applies when -Dserver is absent; relative config names are appended to this
        // url as they stand, so the trailing slash matters.
        AbstractUpdater.setServerUrl(System.getProperty("server", "http://localhost:8000/"));
        // Registered before start so no update broadcast is missed; broadcasts are delivered as
        // the main looper runs.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                System.out.println("plug-in updated: "
                        + intent.getStringExtra(AbstractUpdater.EXTRA_PLUGIN_NAME));
            }
        }, new IntentFilter(AbstractUpdater.ACTION_PLUGIN_UPDATE), Context.RECEIVER_NOT_EXPORTED);

        PluginUpdater updater = new PluginUpdater(context, new HttpDownloader(context),
                new BtDownloader(context));
        updater.start();
        // a minute of the updater's clock, a second at a time, with real time for its threads
        for (int i = 0; i < 60; i++) {
            // Each step gives download threads 100 ms of real time, then moves the looper clock by
            // 1 s and runs any delayed work now due: 60 steps make 60 s of clock in about 6 s of
            // real time.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("plugin_info: " + context.getSharedPreferences("plugin_info",
                Context.MODE_MULTI_PROCESS).getAll());
        updater.destory();
    }
}
