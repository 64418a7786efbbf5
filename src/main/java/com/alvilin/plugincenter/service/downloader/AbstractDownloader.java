/*
 * Sets the contract every plug-in downloader keeps. A DownloadTask supplies the name, url, md5,
 * magnet and a save path for each transport. start queues it and later reports to DownloadCallback
 * under the task name, and remove stops it and silences that callback.
 */
package com.alvilin.plugincenter.service.downloader;

import android.content.Context;

/**
 * 插件文件下载器：HTTP或BT
 */
public abstract class AbstractDownloader {

    // 下载失败的错误码
    public static final int ERROR_FILE_LENGTH = -1;
    public static final int ERROR_MD5_NOT_MATCH = -2;
    public static final int ERROR_PART_DOWNLOAD = -3;
    public static final int ERROR_UNKNOWN = -5;
    /**
     * BT errors are counted down from this base, so BT_ERROR_NO_PROGRESS is −101, apart from the
     * general codes −1 to −5.
     */
    public static final int BT_DOWNLOADER_ERROR_BASE = -100;
    public static final int BT_ERROR_NO_PROGRESS = BT_DOWNLOADER_ERROR_BASE - 1;

    /**
     * 下载任务
     */
    public interface DownloadTask {
        String getName();

        String getUrl();

        String getMd5();

        String getHttpDownloadPath(Context context);

        String getMagnet();

        String getBtDownloadPath(Context context);
    }

    /**
     * 下载结果回调，downloadId为任务名
     */
    public interface DownloadCallback {
        void onDownloadSuccess(String downloadId);

        void onDownloadFailed(String downloadId, int errorCode);
    }

    public abstract boolean isAvailable();

    /**
     * 添加下载任务，结果稍后通过callback通知
     *
     * @return 任务是否已添加
     */
    public abstract boolean start(DownloadTask task, DownloadCallback callback);

    /**
     * 停止下载任务，之后不再回调
     */
    public abstract void remove(DownloadTask task);
}
