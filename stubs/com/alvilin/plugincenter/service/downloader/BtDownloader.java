/*
 * Stand-in for the app's BT downloader: no BitTorrent engine is rebuilt here. It fetches the
 * magnet link's web seed (its ws= parameter) into the task's BT download folder, under the
 * task's name; with no web seed, or when the fetch fails, it reports no progress.
 */
package com.alvilin.plugincenter.service.downloader;

import android.content.Context;

import java.io.File;
import java.net.URLDecoder;

public class BtDownloader extends HttpDownloader {

    public BtDownloader(Context context) {
        super(context);
    }

    @Override
    public boolean start(DownloadTask task, DownloadCallback callback) {
        String dir = task.getBtDownloadPath(mContext);
        return download(task, getWebSeed(task.getMagnet()),
                dir == null ? null : dir + File.separator + task.getName(), callback);
    }

    @Override
    protected void report(DownloadTask task, DownloadCallback callback, int result) {
        super.report(task, callback, result == 0 ? 0 : BT_ERROR_NO_PROGRESS);
    }

    private static String getWebSeed(String magnet) {
        try {
            String query = magnet.substring(magnet.indexOf('?') + 1);
            for (String param : query.split("&")) {
                if (param.startsWith("ws=")) {
                    return URLDecoder.decode(param.substring(3), "UTF-8");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
