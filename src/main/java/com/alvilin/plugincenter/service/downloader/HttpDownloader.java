/*
 * Downloads a task's url on a thread of its own to the task's HTTP path. It then checks the saved
 * size against Content-Length and the MD5 against the task, and reports 0 or an error code.
 * mDownloadMap links each task name to its running Download: start adds the entry, remove takes it
 * out and cancels the thread, and a finished thread reports only if it can still remove its own
 * entry. So a removed task, or one replaced by a newer start under the same name, never hears from
 * the old thread.
 */
package com.alvilin.plugincenter.service.downloader;

import android.content.Context;
import android.util.Log;

import com.alvilin.plugincenter.service.updater.AbstractUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * HTTP下载器：下载到任务的HTTP下载路径并校验长度和MD5
 */
public class HttpDownloader extends AbstractDownloader {
    private static final String TAG = "HttpDownloader";

    private static final int SUCCESS = 0;
    /**
     * Serves as both the connect and the read timeout; a read that stalls while the body is copied
     * makes copy fail, which gives ERROR_PART_DOWNLOAD rather than ERROR_UNKNOWN.
     */
    private static final int TIMEOUT = 10 * 1000; // 10s

    protected Context mContext;

    // 正在下载的任务，按任务名
    private Map<String, Download> mDownloadMap = new ConcurrentHashMap<String, Download>();

    public HttpDownloader(Context context) {
        mContext = context;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean start(DownloadTask task, DownloadCallback callback) {
        // Returns false without starting a thread when the task has no HTTP path.
        return download(task, task.getUrl(), task.getHttpDownloadPath(mContext), callback);
    }

    @Override
    public void remove(DownloadTask task) {
        Download download = mDownloadMap.remove(task.getName());
        if (download != null) {
            Log.d(TAG, "remove " + task.getName());
            download.cancel();
        }
    }

    /**
     * 在单独的线程中把url下载到path，完成后回调（已移除的任务不回调）
     */
    protected boolean download(DownloadTask task, String url, String path,
            DownloadCallback callback) {
        if (path == null) {
            return false;
        }
        Download download = new Download(task, url, path, callback);
        // Put before start, so the thread's conditional remove in run finds its own entry; a
        // second start under the same name replaces the entry, and the earlier thread then
        // finishes without reporting.
        mDownloadMap.put(task.getName(), download);
        download.start();
        return true;
    }

    /**
     * Called on the download thread, so callbacks arrive off the caller's thread.
     */
    protected void report(DownloadTask task, DownloadCallback callback, int result) {
        Log.d(TAG, "download " + task.getName() + " result = " + result);
        if (result == SUCCESS) {
            callback.onDownloadSuccess(task.getName());
        } else {
            callback.onDownloadFailed(task.getName(), result);
        }
    }

    private class Download extends Thread {
        private final DownloadTask mTask;
        private final String mUrl;
        private final String mPath;
        private final DownloadCallback mCallback;
        /**
         * Volatile so that cancel, running on another thread, sees the connection it must
         * disconnect.
         */
        private volatile HttpURLConnection mConnection;
        private volatile boolean mCancelled = false;

        Download(DownloadTask task, String url, String path, DownloadCallback callback) {
            super("plugin_download_" + task.getName());
            mTask = task;
            mUrl = url;
            mPath = path;
            mCallback = callback;
        }

        void cancel() {
            // The flag is set first: if fetch has not reached its check yet it gives up there, and
            // if it is already reading, disconnect makes the blocked read fail.
            mCancelled = true;
            HttpURLConnection conn = mConnection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            int result = fetch();
            // The two-argument remove succeeds only while the entry still maps to this thread, so
            // a cancelled or replaced download stays silent.
            if (mDownloadMap.remove(mTask.getName(), this)) {
                report(mTask, mCallback, result);
            }
        }

        private int fetch() {
            try {
                mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
                mConnection.setConnectTimeout(TIMEOUT);
                mConnection.setReadTimeout(TIMEOUT);
                if (mCancelled || mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_UNKNOWN;
                }
                // This is −1 when the server sends no length, and the length check below is then
                // skipped.
                long length = mConnection.getContentLengthLong();
                File file = new File(mPath);
                // copy closes both streams on every path, so the file is complete on disk before
                // its size is read.
                if (!AbstractUpdater.copy(mConnection.getInputStream(), new FileOutputStream(file))) {
                    return ERROR_PART_DOWNLOAD;
                }
                // For example, a Content-Length of 12 with only 9 bytes saved returns
                // ERROR_FILE_LENGTH without hashing anything.
                if (length >= 0 && file.length() != length) {
                    return ERROR_FILE_LENGTH;
                }
                String md5 = null;
                try {
                    // For a path ending in "gz", the length check covers the compressed file while
                    // the MD5 is taken over the unpacked bytes, so the task's md5 must be that of
                    // the plain content; a hashing failure leaves md5 null, which fails the
                    // comparison.
                    md5 = mPath.endsWith("gz") ? AbstractUpdater.getMD5StringOfInputStream(
                            new GZIPInputStream(new FileInputStream(file)))
                            : AbstractUpdater.getMD5StringOfFile(file);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The computed digest is lowercase hex, so the comparison ignores case.
                return mTask.getMd5().equalsIgnoreCase(md5) ? SUCCESS : ERROR_MD5_NOT_MATCH;
            } catch (Throwable e) {
                e.printStackTrace();
                return ERROR_UNKNOWN;
            } finally {
                // The connection is disconnected on every path, including after an exception.
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            }
        }
    }
}
