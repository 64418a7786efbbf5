/*
 * Runs a repeating plugin update cycle on one background HandlerThread. It fetches a top-level
 * config that lists per-plugin config files, fetches each of those, turns them into plugin tasks,
 * and gets every file of every task either from a local copy with the right MD5 or through a BT or
 * HTTP downloader. Work moves through handler messages: check, request the super config, request
 * plugin configs every 5 s, then download tasks one at a time. Config responses and downloader
 * results arrive through onResponse, onDownloadSuccess and onDownloadFailed. These share queues
 * and maps guarded by the object's monitor, and a cycle ends only when all of them are empty; a
 * ten-minute restart message stops and reruns a cycle that has not finished.
 */
package com.alvilin.plugincenter.service.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.StatisticUtils;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.plugincenter.service.updater.entity.FileEntity;
import com.alvilin.plugincenter.service.updater.entity.PluginConfig;
import com.alvilin.plugincenter.service.updater.entity.PluginItem;
import com.alvilin.plugincenter.service.updater.entity.UpdateItem;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 插件更新器
 */
public class PluginUpdater extends AbstractUpdater implements AbstractDownloader.DownloadCallback {
    private static final String TAG = "PluginUpdater";

    // 记录参数
    private static final String STAT_ID = "YOUR_STAT_ID";
    /**
     * Keys of the statistics event built in onSessionDownloadEvent; the error-type values below
     * are also used as keys themselves, each set to 1 when that error is reported.
     */
    private static final String KEY_RESULT_FINISH = "if_ok";
    private static final String KEY_RESULT_ERROR = "if_error";
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_ERROR_TYPE = "error_type";
    private static final String KEY_ERROR_TYPE_NO_PROGRESS = "error_no_progress";
    private static final String KEY_ERROR_TYPE_FILE_LENGTH = "error_wrong_file_length";
    private static final String KEY_ERROR_TYPE_PART_DOWNLOAD = "error_part_download_fail";
    private static final String KEY_ERROR_TYPE_MD5 = "error_md5_not_match";
    private static final String KEY_ERROR_TYPE_UNKNOWN = "error_unknow";
    private static final String KEY_CLIENT_VERSION = "client_version";
    private static final String KEY_PLUGIN_VERSION = "plugin_version";
    private static final String KEY_NAME = "name";
    private static final String KEY_LENGTH = "length";
    /**
     * The value stored under KEY_DOWNLOAD_TYPE tells which downloader produced the event; a BT
     * failure that is retried over HTTP yields one event of each type.
     */
    private static final String KEY_DOWNLOAD_TYPE = "type";
    private static final String KEY_DOWNLOAD_TYPE_BT = "BT";
    private static final String KEY_DOWNLOAD_TYPE_HTTP = "HTTP";

    // 配置文件
    private static final String SUPER_CONFIG_FILE_NAME = "plugin_super_config.json";

    // 下载类型
    private static final int DOWNLOAD_TYPE_BT = 1;
    /**
     * With DOWNLOAD_TYPE_BT these tell onDownloadSuccess which map the finished id came from; COPY
     * means the file was found locally, so no copy to the destination, download-file cleanup or
     * statistics event is done for it.
     */
    private static final int DOWNLOAD_TYPE_HTTP = 2;
    private static final int DOWNLOAD_TYPE_COPY = 3;

    // 请求时间
    private static final int DURATION_BETWEEN_REQUESTS = 5 * 1000; // 5s
    /**
     * The request interval spaces plugin config requests; the restart interval is the watchdog
     * delay armed by checkUpdate; the two retry loops apply when requestConfig for the super
     * config returns false (1 min) or when its response is null or cannot be parsed (5 min).
     */
    private static final int DURATION_BETWEEN_CHECK_RESTART = 10 * 60 * 1000; // 10mins
    private static final int DURATION_NETWORK_ERROR_RETRY_LOOP = 60 * 1000; // 1mins
    private static final int DURATION_BAD_RESPONSE_RETRY_LOOP = 5 * 60 * 1000; // 5mins

    // 下载结果
    private static final int DOWNLOADER_STATE_SUCCESS = 1;
    /**
     * BT failures arrive as codes below -100 and are reported with -100 removed, e.g. -103 is
     * recorded as -3. A value of -6 marks an HTTP fallback that could not be started. A value of
     * -200 marks a file no downloader accepted, which onDownloadFailed skips apart from
     * re-checking completion.
     */
    private static final int HTTP_ADD_FAILED_ERROR = -6;
    private static final int BT_DOWNLOADER_ERROR_BASE = -100;
    private static final int UNKNOWN_DOWNLOADER_ERROR = -200;

    // 消息定义
    private static final int MESSAGE_REQUEST_SUPER_CONFIG = 1;
    /**
     * Each id maps to one step of the cycle in handleMessage; senders remove pending copies of an
     * id before posting it wherever duplicates must not pile up.
     */
    private static final int MESSAGE_REQUEST_PLUGIN_CONFIG = 2;
    private static final int MESSAGE_CHECK_UPDATE = 3;
    private static final int MESSAGE_DOWNLOAD_UPDATE = 4;
    private static final int MESSAGE_RESTART_CHECK_UPDATE = 5;
    private static final int MESSAGE_UPLOAD_DOWNLOAD_RECORDS = 6;

    // 请求类型
    private static final int TYPE_GET_SUPER_CONFIG = 0;

    // 下一个请求使用的request id
    private static int sRequestIndex = 1;

    // 工作线程Handler
    private Handler mHandler;

    // 是否在更新中
    private boolean mIsUpdating = false;

    // 当前是否正在请求配置
    private boolean mRequesting = false;

    // 是否已经明确停止了
    private boolean mStopped = false;

    /**
     * Queue of config files from the super config, kept sorted by UpdateItem's ordering;
     * requestPluginConfig consumes it from the head, one entry per message.
     */
    private List<UpdateItem> mConfigFileList = new Vector<UpdateItem>();
    /**
     * Queue of plugins with pending work, filled from parsed plugin configs, kept sorted and
     * consumed one item per MESSAGE_DOWNLOAD_UPDATE.
     */
    private List<PluginItem> mTaskList = new Vector<PluginItem>();

    /**
     * 正在更新的插件列表
     * 数据由两处维护：1、添加任务时；2、某个更新任务完成或失败时
     */
    private Map<String, PluginItem> mUpdatingPluginMap = new ConcurrentHashMap<String, PluginItem>();

    /**
     * These three maps are keyed by file name, which is also the download id the downloaders pass
     * back. Each value lists every FileEntity with that name, so when several plugins ship the
     * same file one download serves all of them. BT failures move their list into the HTTP map.
     */
    private Map<String, List<FileEntity>> mCopyFileMap = new ConcurrentHashMap<String, List<FileEntity>>();
    private Map<String, List<FileEntity>> mHttpFileMap = new ConcurrentHashMap<String, List<FileEntity>>();
    private Map<String, List<FileEntity>> mBtFileMap = new ConcurrentHashMap<String, List<FileEntity>>();
    /**
     * Maps each request id to its config file for plugin config requests still awaiting
     * onResponse; the cycle cannot finish while this map is non-empty.
     */
    private Map<Integer, UpdateItem> mRequestingMap = new ConcurrentHashMap<Integer, UpdateItem>();

    /**
     * The worker thread is built right away, so mHandler is set before any public method posts a
     * message.
     */
    public PluginUpdater(Context context, AbstractDownloader httpDownloader,
            AbstractDownloader btDownloader) {
        super(context, httpDownloader, btDownloader);
        createHandler();
    }

    /**
     * Starts a new HandlerThread; every step of the cycle runs serially on its looper, so
     * handleMessage never runs two steps at once.
     */
    private void createHandler() {
        HandlerThread thread = new HandlerThread("plugin_updater_thread");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                logMessage(msg.what);

                switch (msg.what) {
                    case MESSAGE_REQUEST_SUPER_CONFIG:
                        requestSuperConfig();
                        break;
                    case MESSAGE_REQUEST_PLUGIN_CONFIG:
                        requestPluginConfig();
                        break;
                    case MESSAGE_CHECK_UPDATE:
                        checkUpdate();
                        break;
                    case MESSAGE_DOWNLOAD_UPDATE:
                        downloadUpdate();
                        break;
                    // The restart runs only while a cycle is still marked as updating. It drops
                    // all queued work and cancels in-flight downloads through stop(), then starts
                    // a fresh cycle directly on this thread instead of posting
                    // MESSAGE_CHECK_UPDATE.
                    case MESSAGE_RESTART_CHECK_UPDATE:
                        if (mIsUpdating) {
                            stop();
                            mIsUpdating = false;
                            checkUpdate();
                        }
                        break;
                }
            }

            // Only feeds the debug log; an id without a name is logged as MESSAGE_UNKNOWN.
            private void logMessage(int message) {
                String msg = null;
                switch (message) {
                    case MESSAGE_REQUEST_SUPER_CONFIG:
                        msg = "MESSAGE_REQUEST_SUPER_CONFIG";
                        break;
                    case MESSAGE_REQUEST_PLUGIN_CONFIG:
                        msg = "MESSAGE_REQUEST_PLUGIN_CONFIG";
                        break;
                    case MESSAGE_CHECK_UPDATE:
                        msg = "MESSAGE_CHECK_UPDATE";
                        break;
                    case MESSAGE_DOWNLOAD_UPDATE:
                        msg = "MESSAGE_DOWNLOAD_UPDATE";
                        break;
                    case MESSAGE_RESTART_CHECK_UPDATE:
                        msg = "MESSAGE_RESTART_CHECK_UPDATE";
                        break;
                    case MESSAGE_UPLOAD_DOWNLOAD_RECORDS:
                        msg = "MESSAGE_UPLOAD_DOWNLOAD_RECORDS";
                        break;
                    default:
                        msg = "MESSAGE_UNKNOWN";
                        break;
                }
                Log.d(TAG, "handling message " + msg);
            }
        };
    }

    /**
     * Type 0 marks the super config request, so its response is recognised in onResponse by index
     * 0. When requestConfig returns false, another attempt is posted for one minute later.
     */
    private void requestSuperConfig() {
        if (!requestConfig(TYPE_GET_SUPER_CONFIG, SUPER_CONFIG_FILE_NAME, true)) {
            getHandler().sendEmptyMessageDelayed(MESSAGE_REQUEST_SUPER_CONFIG,
                    DURATION_NETWORK_ERROR_RETRY_LOOP);
        }
    }

    /**
     * Handles one config file per call. The head of the queue is dropped if its name is in the
     * ignore list; otherwise it is requested under the next request id. If the request fails, the
     * entry stays at the head and is tried again 5 s later, so later entries wait until it goes
     * out.
     */
    public synchronized void requestPluginConfig() {
        if (mConfigFileList != null && !mConfigFileList.isEmpty()) {
            UpdateItem file = mConfigFileList.get(0);

            if (file != null) {
                if (mConfigFileIgnoreList != null && mConfigFileIgnoreList.contains(file.getName())) {
                    mConfigFileList.remove(file);
                } else {
                    Log.d(TAG, "try to request --> " + file.getUrl());
                    // Ids start at 1, so they never collide with TYPE_GET_SUPER_CONFIG (0). An id
                    // is consumed and recorded only after requestConfig succeeds, which keeps
                    // mRequestingMap free of ids for requests that were never issued.
                    if (requestConfig(sRequestIndex, file.getUrl(), true)) {
                        mRequestingMap.put(sRequestIndex, file);
                        sRequestIndex++;
                        mConfigFileList.remove(file);
                    }
                }
            }
        }

        // Keeps polling every 5 s while entries remain, whether this call requested, skipped or
        // failed; an ignored entry therefore also costs one 5 s step.
        if (mConfigFileList != null && !mConfigFileList.isEmpty()) {
            getHandler().sendEmptyMessageDelayed(MESSAGE_REQUEST_PLUGIN_CONFIG,
                    DURATION_BETWEEN_REQUESTS);
        }
    }

    /**
     * Receives the id given to requestConfig and the response body; a null json is treated as a
     * bad response. Index 0 carries the super config, a JSON array of UpdateItem; any other index
     * is looked up in mRequestingMap to find which plugin config it answers.
     */
    @Override
    public synchronized void onResponse(int index, String json) {
        Log.d(TAG, "on response --> type = " + index);

        // After stop() or destory() a late response is discarded, so a stopped cycle does not
        // enqueue new work; checkUpdate clears the flag again.
        if (mStopped) {
            // 已经停止了，丢弃回调
            return;
        }

        if (index == TYPE_GET_SUPER_CONFIG) {
            try {
                if (json == null) {
                    Log.d(TAG, "bad response for " + SUPER_CONFIG_FILE_NAME + ", retry after 5 mins");
                    // Removing pending copies first keeps at most one super config retry
                    // scheduled.
                    getHandler().removeMessages(MESSAGE_REQUEST_SUPER_CONFIG);
                    getHandler().sendEmptyMessageDelayed(MESSAGE_REQUEST_SUPER_CONFIG,
                            DURATION_BAD_RESPONSE_RETRY_LOOP);
                } else {
                    Type type = new TypeToken<List<UpdateItem>>() {
                    }.getType();
                    List<UpdateItem> items = new Gson().fromJson(json, type);
                    if (items != null && !items.isEmpty()) {
                        mConfigFileList.addAll(items);
                        // Sorting after addAll keeps the whole queue in UpdateItem order even when
                        // entries are appended to a non-empty queue.
                        Collections.sort(mConfigFileList);
                        getHandler().sendEmptyMessage(MESSAGE_REQUEST_PLUGIN_CONFIG);
                    }
                    // This is the only place mRequesting is cleared. Until a super config has been
                    // parsed, onFinishUpdate cannot end the cycle and start() will not force a
                    // restart. An empty list still clears the flag but starts no plugin config
                    // requests.
                    mRequesting = false;
                }
            } catch (Throwable e) {
                // A parse failure leaves mRequesting set and, like a null body, schedules another
                // super config request in 5 minutes.
                Log.d(TAG, "Exception occured while parsing " + SUPER_CONFIG_FILE_NAME);
                getHandler().removeMessages(MESSAGE_REQUEST_SUPER_CONFIG);
                getHandler().sendEmptyMessageDelayed(MESSAGE_REQUEST_SUPER_CONFIG,
                        DURATION_BAD_RESPONSE_RETRY_LOOP);
            }
        } else {
            // Removing the entry means each request id is answered once; a response with an
            // unknown id or a blank body is dropped without calling onFinishUpdate.
            UpdateItem item = mRequestingMap.remove(index);
            if (item != null && json != null && !json.trim().isEmpty()) {
                // The config text and the file's save directory produce the PluginItems that
                // become download tasks; they are appended and the queue is re-sorted.
                PluginConfig pluginConfig = new PluginConfig(mContext, json, item.getFileSaveDir());
                List<PluginItem> uis = pluginConfig.getUpdateItems(mContext);
                if (uis != null && !uis.isEmpty()) {
                    mTaskList.addAll(uis);
                    Collections.sort(mTaskList);
                    getHandler().sendEmptyMessage(MESSAGE_DOWNLOAD_UPDATE);
                } else {
                    // This config produced no tasks, so completion is re-checked here; nothing
                    // else would trigger it for this response.
                    onFinishUpdate();
                }
            }
        }
    }

    /**
     * Starts a cycle if none is running. During a running cycle, a call made after the super
     * config has been parsed forces an immediate restart, while a call made while it is still
     * awaited does nothing.
     */
    public synchronized void start() throws Throwable {
        if (!mIsUpdating) {
            mIsUpdating = true;
            getHandler().removeMessages(MESSAGE_CHECK_UPDATE);
            getHandler().sendEmptyMessage(MESSAGE_CHECK_UPDATE);
        } else if (!mRequesting) {
            getHandler().removeMessages(MESSAGE_RESTART_CHECK_UPDATE);
            getHandler().sendEmptyMessage(MESSAGE_RESTART_CHECK_UPDATE);
        }
    }

    /**
     * Runs on the worker thread via MESSAGE_CHECK_UPDATE or a restart. It resets the cycle flags,
     * runs checkLocalFile, then asks for the super config and arms the restart watchdog, which
     * onFinishUpdate disarms when the cycle completes.
     */
    public synchronized void checkUpdate() {
        Log.d(TAG, "update started.");

        mIsUpdating = true;
        // Clearing mStopped lets responses and download callbacks for the new cycle be processed
        // again.
        mStopped = false;
        mRequesting = true;

        checkLocalFile();

        getHandler().removeMessages(MESSAGE_REQUEST_SUPER_CONFIG);
        getHandler().sendEmptyMessage(MESSAGE_REQUEST_SUPER_CONFIG);

        // check if need restart checking update
        getHandler().removeMessages(MESSAGE_RESTART_CHECK_UPDATE);
        // Re-armed at every check; if the cycle has not reached onFinishUpdate within ten minutes,
        // the restart handler stops it and runs it again.
        getHandler().sendEmptyMessageDelayed(MESSAGE_RESTART_CHECK_UPDATE,
                DURATION_BETWEEN_CHECK_RESTART);
    }

    /**
     * Takes one plugin per message and dispatches each of its files. A local copy with the right
     * MD5 is recorded in the copy map and completed at once; otherwise BT is tried when the file
     * and the BT downloader support it, then HTTP. A map entry is added only after start() accepts
     * the file, so a callback for a name found in no map changes nothing.
     */
    private synchronized void downloadUpdate() {
        if (!mTaskList.isEmpty()) {
            PluginItem item = mTaskList.remove(0);

            if (item != null && item.hasUpdate()) {
                List<FileEntity> flist = item.getUpdateFileList();
                if (flist != null && !flist.isEmpty()) {
                    // The plugin stays in this map until all its files succeed or one of them
                    // fails, which keeps onFinishUpdate from ending the cycle in the meantime.
                    mUpdatingPluginMap.put(item.getName(), item);

                    for (FileEntity fe : flist) {
                        if (fe != null) {
                            try {
                                if (exists(fe)) {
                                    if (mCopyFileMap.containsKey(fe.getName())) {
                                        List<FileEntity> fentityList = mCopyFileMap.get(fe
                                                .getName());
                                        if (fentityList != null) {
                                            fentityList.add(fe);
                                        }
                                    } else {
                                        List<FileEntity> fentityList = new ArrayList<FileEntity>();
                                        fentityList.add(fe);
                                        mCopyFileMap.put(fe.getName(), fentityList);
                                    }
                                    // Success is reported synchronously on this thread. The
                                    // monitor is reentrant, so the nested synchronized call
                                    // proceeds and removes the entry just added. Example: a file
                                    // found in the app lib directory is copied to its destination
                                    // by exists(), added to mCopyFileMap, then immediately removed
                                    // again by onDownloadSuccess.
                                    onDownloadSuccess(fe.getName());
                                    continue;
                                }
                            } catch (Throwable e) {
                                // An exception while looking for a local copy falls through to
                                // downloading instead of skipping the file.
                                e.printStackTrace();
                            }
                            boolean btAdded = false;
                            try {
                                // btAdded ends up meaning that any downloader accepted the file;
                                // both the BT and the HTTP branch set it.
                                if (fe.supportBt() && mBtDownloader != null
                                        && mBtDownloader.isAvailable()) {
                                    if (mBtDownloader.start(fe, this)) {
                                        if (mBtFileMap.containsKey(fe.getName())) {
                                            List<FileEntity> fentityList = mBtFileMap.get(fe
                                                    .getName());
                                            if (fentityList != null) {
                                                fentityList.add(fe);
                                            }
                                        } else {
                                            List<FileEntity> fentityList = new ArrayList<FileEntity>();
                                            fentityList.add(fe);
                                            mBtFileMap.put(fe.getName(), fentityList);
                                        }
                                        btAdded = true;
                                    }
                                }

                                if (!btAdded) {
                                    if (mHttpDownloader.start(fe, this)) {
                                        if (mHttpFileMap.containsKey(fe.getName())) {
                                            List<FileEntity> fentityList = mHttpFileMap.get(fe
                                                    .getName());
                                            if (fentityList != null) {
                                                fentityList.add(fe);
                                            }
                                        } else {
                                            List<FileEntity> fentityList = new ArrayList<FileEntity>();
                                            fentityList.add(fe);
                                            mHttpFileMap.put(fe.getName(), fentityList);
                                        }
                                        btAdded = true;
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // When neither downloader accepted the file, the plugin leaves the
                            // updating set and the failure is reported with -200, which
                            // onDownloadFailed treats only as a reason to re-check completion.
                            // Remaining files of the same plugin are still dispatched.
                            if (!btAdded) {
                                mUpdatingPluginMap.remove(item.getName());
                                onDownloadFailed(fe.getName(), UNKNOWN_DOWNLOADER_ERROR);
                            }
                        }
                    }
                }
            }
        }

        // Posts itself again until the task queue drains. onFinishUpdate can post the same
        // message, and an extra one that finds an empty queue does nothing.
        if (!mTaskList.isEmpty()) {
            getHandler().sendEmptyMessage(MESSAGE_DOWNLOAD_UPDATE);
        }
    }

    /**
     * Looks the id up in the BT, HTTP and copy maps in that order, and the first hit decides the
     * download type. For real downloads each entity is moved to its destination and one success
     * event is recorded per id, not per entity. Each entity is then marked as not needing an
     * update, and a plugin that no longer reports an update leaves the updating set, is saved and
     * is announced through onPluginUpdate.
     */
    @Override
    public synchronized void onDownloadSuccess(String downloadId) {
        Log.d(TAG, "onDownloadSuccess --> name = " + downloadId);

        try {
            if (downloadId != null) {
                // type is set before each lookup, so it keeps the value of the map that returned a
                // list; if none did, flist stays null and nothing below runs.
                int type = DOWNLOAD_TYPE_BT;
                List<FileEntity> flist = mBtFileMap.remove(downloadId);
                if (flist == null) {
                    flist = mHttpFileMap.remove(downloadId);
                    type = DOWNLOAD_TYPE_HTTP;
                }
                if (flist == null) {
                    flist = mCopyFileMap.remove(downloadId);
                    type = DOWNLOAD_TYPE_COPY;
                }

                if (flist != null) {
                    boolean eventRecorded = false;
                    for (FileEntity f : flist) {
                        if (f != null) {
                            try {
                                if (type != DOWNLOAD_TYPE_COPY) {
                                    f.copyToDest();

                                    if (type == DOWNLOAD_TYPE_HTTP) {
                                        f.copyToDest();
                                        f.deleteDownloadFile();
                                        if (!eventRecorded) {
                                            onSessionDownloadEvent(f, KEY_DOWNLOAD_TYPE_HTTP,
                                                    DOWNLOADER_STATE_SUCCESS);
                                            eventRecorded = true;
                                        }
                                    } else if (!eventRecorded) {
                                        onSessionDownloadEvent(f, KEY_DOWNLOAD_TYPE_BT,
                                                DOWNLOADER_STATE_SUCCESS);
                                        eventRecorded = true;
                                    }
                                }
                                f.setUpdate(false);

                                PluginItem item = f.getPluginItem();
                                if (item != null && !item.hasUpdate()) {
                                    mUpdatingPluginMap.remove(item.getName());
                                    item.save(mContext);
                                    onPluginUpdate(item.getName());
                                }

                            } catch (Throwable e) {
                                // A failure on one entity is logged and the loop continues with
                                // the others that share this id.
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.d(TAG, "Task: " + downloadId + " download success by " + type
                            + ".\nTaskList num = " + mTaskList.size() + "\nUpdating item num = "
                            + mUpdatingPluginMap.size() + ", bt task num = " + mBtFileMap.size()
                            + ", http task num = " + mHttpFileMap.size());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Skipped after stop(), so a late callback does not schedule a new check or clean
        // directories for a cancelled cycle.
        if (!mStopped) {
            onFinishUpdate();
        }
    }

    /**
     * Routes failures by code. Codes below -100 come from BT: the list moves to the HTTP map and
     * the first entity is retried over HTTP, returning early if that starts. Other codes end the
     * file's HTTP attempt: a statistics event is recorded and every plugin owning the file leaves
     * the updating set, so the cycle can finish without them. A code of -200 skips all of this.
     */
    @Override
    public synchronized void onDownloadFailed(String downloadId, int errorCode) {
        Log.d(TAG, "onDownloadFailed --> name = " + downloadId + ", errorCode = " + errorCode);

        try {
            if (downloadId != null && errorCode != UNKNOWN_DOWNLOADER_ERROR) {
                if (errorCode < BT_DOWNLOADER_ERROR_BASE) {
                    List<FileEntity> flist = mBtFileMap.remove(downloadId);
                    if (flist != null && !flist.isEmpty()) {
                        try {
                            FileEntity f = flist.get(0);
                            // The BT offset is removed before reporting, e.g. -104 becomes -4, so
                            // the code is compared against the same AbstractDownloader constants
                            // as HTTP codes; the result is always negative here, never 0.
                            onSessionDownloadEvent(f, KEY_DOWNLOAD_TYPE_BT, errorCode
                                    - BT_DOWNLOADER_ERROR_BASE);

                            Log.d(TAG, "Task: " + downloadId
                                    + " download failed by bt, try to download by http.");
                            // The list goes into the HTTP map before start is called, so any later
                            // HTTP callback for this id finds it.
                            mHttpFileMap.put(downloadId, flist);
                            if (mHttpDownloader.start(f, this)) {
                                return;
                            } else {
                                Log.d(TAG, "failed to add task " + downloadId + "by http.");
                                // The nested call with -6 takes the non-BT branch. It removes the
                                // list just put into the HTTP map, records an HTTP failure and
                                // drops the owning plugins; afterwards both calls run the
                                // completion check.
                                onDownloadFailed(downloadId, HTTP_ADD_FAILED_ERROR);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    List<FileEntity> flist;
                    // When the host versionCode is below 75, a code in the non-BT range is still
                    // looked up in the BT map first. If found there, the file is retried over HTTP
                    // and the raw code is recorded as a BT event.
                    if (getVersionCode(mContext) < 75) {
                        flist = mBtFileMap.remove(downloadId);
                        if (flist != null && !flist.isEmpty()) {
                            try {
                                FileEntity f = flist.get(0);
                                onSessionDownloadEvent(f, KEY_DOWNLOAD_TYPE_BT, errorCode);

                                Log.d(TAG, "Task: " + downloadId
                                        + " download failed by bt, try to download by http.");
                                mHttpFileMap.put(downloadId, flist);
                                if (mHttpDownloader.start(f, this)) {
                                    return;
                                } else {
                                    Log.d(TAG, "failed to add task " + downloadId + "by http.");
                                    onDownloadFailed(downloadId, HTTP_ADD_FAILED_ERROR);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reached for HTTP failures, and for the below-75 path when its HTTP retry
                    // could not start; a successful retry returns before this point.
                    flist = mHttpFileMap.remove(downloadId);
                    if (flist != null && !flist.isEmpty()) {
                        onSessionDownloadEvent(flist.get(0), KEY_DOWNLOAD_TYPE_HTTP, errorCode);

                        for (FileEntity f : flist) {
                            if (f != null) {
                                PluginItem item = f.getPluginItem();
                                if (item != null) {
                                    mUpdatingPluginMap.remove(item.getName());
                                }
                            }
                        }
                        Log.d(TAG, "Task: " + downloadId + " download failed by http."
                                + "\nTaskList num = " + mTaskList.size() + "\nUpdating item num = "
                                + mUpdatingPluginMap.size() + ", bt task num = " + mBtFileMap.size()
                                + ", http task num = " + mHttpFileMap.size());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!mStopped) {
            onFinishUpdate();
        }
    }

    /**
     * The cycle is complete only when the super config has been parsed, mIsUpdating is still set,
     * and every queue and map is empty. In that case the next check is scheduled after
     * sDurationCheckUpdateLoop, the watchdog is cancelled and the external storage http directory
     * is deleted. Because mIsUpdating is cleared here, later callbacks cannot schedule a second
     * check. Otherwise pending tasks are kept moving.
     */
    private synchronized void onFinishUpdate() {
        if (!mRequesting && mIsUpdating && mUpdatingPluginMap.isEmpty() && mTaskList.isEmpty()
                && mRequestingMap.isEmpty() && mConfigFileList.isEmpty()
                && mCopyFileMap.isEmpty() && mHttpFileMap.isEmpty() && mBtFileMap.isEmpty()) {
            mIsUpdating = false;
            Log.d(TAG, "check update finish.");

            getHandler().sendEmptyMessageDelayed(MESSAGE_CHECK_UPDATE, sDurationCheckUpdateLoop);
            getHandler().removeMessages(MESSAGE_RESTART_CHECK_UPDATE);

            cleanHttpDir();

        } else {
            if (!mTaskList.isEmpty()) {
                getHandler().sendEmptyMessage(MESSAGE_DOWNLOAD_UPDATE);
            }
        }
    }

    /**
     * Stops the cycle, drops every pending message and quits the worker looper. mHandler keeps
     * pointing at the quit handler, so getHandler does not build a new thread afterwards.
     */
    @Override
    public void destory() throws Throwable {
        stop();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            Looper looper = mHandler.getLooper();
            // The main looper is never quit; on Android, quitting it throws.
            if (looper != null && !looper.equals(Looper.getMainLooper())) {
                looper.quit();
            }
        }
        mStopped = true;
    }

    /**
     * Clears all queues and maps and cancels every in-flight download through its downloader,
     * using the first entity of each list as the handle. Setting mStopped makes later responses be
     * dropped and makes callbacks skip the completion check. It leaves mIsUpdating and mRequesting
     * alone; the restart handler resets mIsUpdating itself. Any exception stops the remaining
     * steps and is only logged.
     */
    private void stop() {
        try {
            mConfigFileList.clear();
            mTaskList.clear();
            mUpdatingPluginMap.clear();
            mCopyFileMap.clear();

            for (List<FileEntity> flist : mHttpFileMap.values()) {
                if (flist != null && !flist.isEmpty()) {
                    mHttpDownloader.remove(flist.get(0));
                }
            }
            mHttpFileMap.clear();

            for (List<FileEntity> flist : mBtFileMap.values()) {
                if (flist != null && !flist.isEmpty()) {
                    mBtDownloader.remove(flist.get(0));
                }
            }
            mBtFileMap.clear();

            // Only the restart watchdog is removed; an already pending check or config request
            // message still runs later.
            getHandler().removeMessages(MESSAGE_RESTART_CHECK_UPDATE);

            mStopped = true;
            Log.d(TAG, "update stopped.");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-download start has no effect here; the cycle is started through the no-argument start().
     */
    @Override
    public void start(String downloadId) throws Throwable {

    }

    /**
     * pause and resume only log; they do not suspend the cycle or the downloaders.
     */
    @Override
    public void pause() throws Throwable {
        Log.d(TAG, "pause");
    }

    @Override
    public void resume() throws Throwable {
        Log.d(TAG, "resume");
    }

    /**
     * Rebuilds the worker thread only if mHandler is null; the constructor always sets it, so this
     * is a fallback.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            createHandler();
        }
        return mHandler;
    }

    /**
     * Checks, in order, whether a correct copy of the file is already available and, if it is
     * somewhere other than the destination, copies it there. The order is: destination,
     * destination.back, download path, external storage, private data directories, lib directory,
     * raw resources. Any exception ends the search with false, which sends the file to a
     * downloader.
     */
    private boolean exists(FileEntity e) {
        try {
            // 插件文件在目标路径中存在且MD5正确
            if (e == null || isEmptyString(e.getDestPath())) {
                return false;
            }

            File f = new File(e.getDestPath());
            if (f != null && f.exists() && getMD5StringOfFile(f).equalsIgnoreCase(e.getMd5())) {
                Log.d(TAG, e.getName() + " exists in dest path");
                return true;
            } else {
                // copy() writes a .back file when the destination already exists, so a matching
                // .back also counts as present.
                String destPath = e.getDestPath() + ".back";
                File backfile = new File(destPath);
                if (backfile != null && backfile.exists()
                        && md5Match(destPath, e.getMd5())) {
                    Log.d(TAG, e.getName() + " exists back file");
                    return true;
                }
            }

            // 插件文件在下载目录中存在且MD5正确
            if (md5Match(e.getDownloadPath(), e.getMd5())
                    && copy(e.getDownloadPath(), e.getDestPath())) {
                Log.d(TAG, e.getName() + " exists in download path, copy that.");
                return true;
            }

            // 插件文件在sd卡目录中存在且MD5正确
            if (existsInSdcard(e)) {
                return true;
            }

            // 插件文件在应用私有目录中存在且MD5正确
            if (existsInData(e)) {
                return true;
            }

            // 插件文件在应用lib中存在且MD5正确
            if (existsInLib(e)) {
                return true;
            }

            // 插件文件内置在资源文件中且MD5正确
            if (existsInRes(e)) {
                return true;
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        return false;
    }

    private boolean existsInSdcard(FileEntity e) {
        try {
            // 插件文件在sd卡http目录中存在且MD5正确
            String httpPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + mContext.getPackageName() + File.separator
                    + "http" + File.separator + e.getMd5() + File.separator + e.getName();

            
            		// The http copy is expected gzipped unless the path ends with "jar": e.g.
            		// libx.so is looked up as .../libx.so.gz, while plugin.jar is used as is;
            		// md5Match and copy decompress .gz files.
            		if (!httpPath.endsWith("jar")) {
                		httpPath += ".gz";
             		}
            		
            if (md5Match(httpPath, e.getMd5()) && copy(httpPath, e.getDestPath())) {
                Log.d(TAG, e.getName() + " exists in sdcard http dir, copy that.");
                return true;
            }

            // 插件文件在sd卡bts目录中存在且MD5正确
            String btsPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + mContext.getPackageName() + File.separator
                    + "bts" + File.separator + e.getMd5();
            // File names inside the bts directory are not checked; the MD5 alone picks the right
            // file.
            File btsDirectory = new File(btsPath);
            if (btsDirectory != null) {
                File[] soFiles = btsDirectory.listFiles();
                if (soFiles != null && soFiles.length > 0) {
                    for (File soFile : soFiles) {
                        if (soFile != null && soFile.exists() && !soFile.isDirectory()) {
                            if (md5Match(soFile.getAbsolutePath(), e.getMd5())
                                    && copy(soFile.getAbsolutePath(), e.getDestPath())) {
                                Log.d(TAG, e.getName() + " exists in sdcard bts dir, copy that.");
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        return false;
    }

    /**
     * Performs the same two lookups as existsInSdcard, but under the app's private http and bts
     * directories obtained from getDir.
     */
    private boolean existsInData(FileEntity e) {
        try {
            if (mContext != null && e != null) {
            	
             	String httpPath = mContext.getDir("http", Context.MODE_PRIVATE)
                      .getAbsolutePath() + File.separator + e.getMd5() + File.separator + e.getName();
             	
             		if (!httpPath.endsWith("jar")) { 
             			httpPath += ".gz";
             		}
                
                if (md5Match(httpPath, e.getMd5()) && copy(httpPath, e.getDestPath())) {
                    Log.d(TAG, e.getName() + " exists in data dir, copy that.");
                    return true;
                }

                String btsPath = mContext.getDir("bts", Context.MODE_PRIVATE).getAbsolutePath()
                        + File.separator + e.getMd5();
                File btsDirectory = new File(btsPath);
                if (btsDirectory != null) {
                    File[] soFiles = btsDirectory.listFiles();
                    if (soFiles != null && soFiles.length > 0) {
                        for (File soFile : soFiles) {
                            if (soFile != null && soFile.exists() && !soFile.isDirectory()) {
                                if (md5Match(soFile.getAbsolutePath(), e.getMd5())
                                        && copy(soFile.getAbsolutePath(), e.getDestPath())) {
                                    Log.d(TAG, e.getName() + " exists in sdcard, copy that.");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        return false;
    }

    /**
     * Looks for the file by name in the lib directory beside the app's files directory, e.g. <data
     * dir>/lib/libx.so, with no gzip handling unless the name ends in gz.
     */
    private boolean existsInLib(FileEntity e) {
        try {
            if (mContext != null && e != null) {
                // 插件文件在私有目录lib目录中存在且MD5正确
                String destPath = mContext.getFilesDir().getParent() + File.separator + "lib"
                        + File.separator + e.getName();

                if (md5Match(destPath, e.getMd5()) && copy(destPath, e.getDestPath())) {
                    Log.d(TAG, e.getName() + " exists in lib, copy that.");
                    return true;
                }
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        return false;
    }

    /**
     * Looks up a raw resource whose name getDefaultPluginResName derives from the plugin name;
     * getIdentifier returns 0 when no such resource exists. The resource is opened twice, once to
     * hash it and once to copy it. It is written straight to the destination path, replacing any
     * existing file instead of going to .back. A null plugin item throws, and the catch turns that
     * into false.
     */
    private boolean existsInRes(FileEntity e) {
        try {
            if (mContext != null && e != null) {
                int resId = 0;
                String resName = getDefaultPluginResName(e.getPluginItem().getName());
                if (!isEmptyString(resName)) {
                    resId = mContext.getResources().getIdentifier(resName, "raw",
                            mContext.getPackageName());
                }

                if (resId != 0) {
                    String resMd5 = getMD5StringOfInputStream(mContext.getResources()
                            .openRawResource(resId));
                    if (!isEmptyString(resMd5) && resMd5.equalsIgnoreCase(e.getMd5())) {
                        File backfile = new File(e.getDestPath());
                        Log.d(TAG, e.getName() + " exists in res, copy that");
                        return copy(mContext.getResources().openRawResource(resId),
                                new FileOutputStream(backfile));
                    }
                }

            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        return false;
    }

    /**
     * Copies a file to destPath, or to destPath + ".back" when destPath already exists, so an
     * existing destination is never overwritten here. Sources ending in "gz" are decompressed
     * while copying. Empty paths, a missing source or any exception return false.
     */
    private boolean copy(String srcPath, String destPath) {
        if (isEmptyString(srcPath) || isEmptyString(destPath)) {
            return false;
        }

        try {
            File inFile = new File(srcPath);
            if (!inFile.exists()) {
                return false;
            }

            File outFile = new File(destPath);
            if (outFile != null && outFile.exists()) {
                destPath += ".back";
            }

            OutputStream out = new FileOutputStream(destPath);
            InputStream fis = null;
            if (srcPath != null && srcPath.endsWith("gz")) {
            	 fis = new GZIPInputStream(new FileInputStream(srcPath));
            } else {
                fis = new FileInputStream(srcPath);
            }
            return copy(fis, out);

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Compares the given MD5 case-insensitively with the file's own. For a path ending in "gz" the
     * hash is taken over the decompressed bytes, so the expected MD5 describes the uncompressed
     * file. Empty arguments, a missing file or any exception return false.
     */
    private boolean md5Match(String srcPath, String md5) {
        if (isEmptyString(srcPath) || isEmptyString(md5)) {
            return false;
        }

        try {
            File file = new File(srcPath);
            if (file == null || !file.exists()) {
                return false;
            }

            String md5_of_file;
            if (!file.getAbsolutePath().endsWith("gz")) {
                md5_of_file = getMD5StringOfFile(file);
            } else {
                md5_of_file = getMD5StringOfInputStream(new GZIPInputStream(new FileInputStream(
                        file)));
            }

            if (!isEmptyString(md5_of_file) && md5_of_file.equalsIgnoreCase(md5)) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        return false;
    }

    /**
     * Sends one statistics event for a download. Code 0 sends nothing and 1 marks success. A
     * negative code sets the error flag and code and, for known AbstractDownloader errors, the
     * error type, with a BT length error reported as no progress. The event also carries the
     * names, versions, host version code and remote file length, which getFileLength fetches with
     * a blocking HTTP request on the calling thread.
     */
    private void onSessionDownloadEvent(FileEntity entity, String downloadType, int errorCode) {
        if (errorCode == 0) {
            return;
        }

        try {
            HashMap<String, Object> eventMap = new HashMap<String, Object>();
            String errorType = null;
            switch (errorCode) {
                case DOWNLOADER_STATE_SUCCESS:
                    eventMap.put(KEY_RESULT_FINISH, 1);
                    break;
                case AbstractDownloader.ERROR_FILE_LENGTH:
                    if (KEY_DOWNLOAD_TYPE_BT.equals(downloadType)) {
                        errorType = KEY_ERROR_TYPE_NO_PROGRESS;
                    } else {
                        errorType = KEY_ERROR_TYPE_FILE_LENGTH;
                    }
                    break;
                case AbstractDownloader.ERROR_MD5_NOT_MATCH:
                    errorType = KEY_ERROR_TYPE_MD5;
                    break;
                case AbstractDownloader.ERROR_PART_DOWNLOAD:
                    errorType = KEY_ERROR_TYPE_PART_DOWNLOAD;
                    break;
                case AbstractDownloader.ERROR_UNKNOWN:
                    errorType = KEY_ERROR_TYPE_UNKNOWN;
                    break;
            }

            if (errorCode < 0) {
                eventMap.put(KEY_ERROR_CODE, errorCode);
                eventMap.put(KEY_RESULT_ERROR, 1);

                if (errorType != null) {
                    eventMap.put(KEY_ERROR_TYPE, errorType);
                    eventMap.put(errorType, 1);
                }
            }

            // The session id joins the file name and the current time, e.g. Download_libx.so_
            // followed by milliseconds, so repeated events for one file stay distinct.
            eventMap.put("session_id",
                    "Download_" + entity.getName() + "_" + SystemUtil.currentTimeMillis());
            eventMap.put("stat_id", STAT_ID);
            eventMap.put(KEY_DOWNLOAD_TYPE, downloadType);
            eventMap.put(KEY_NAME, entity.getName());
            eventMap.put(KEY_PLUGIN_VERSION, entity.getVersion());
            eventMap.put(KEY_CLIENT_VERSION, getVersionCode(mContext));
            eventMap.put(KEY_LENGTH, getFileLength(entity.getUrl()));
            StatisticUtils.appendBasicInfo(eventMap);
            Log.d(TAG, "update download record:" + eventMap);
            AlvilinSettingProxy.getInstance().onSessionEvent(eventMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the Content-Length of a 200 response, or 0 when the request fails; HttpEntity
     * reports a negative length when the server sends none.
     */
    private long getFileLength(String url) {
        try {
            HttpEntity httpEntity = getFileEntityFromNetwork(mContext, url);
            if (httpEntity != null) {
                return httpEntity.getContentLength();

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return 0L;
    }

    /**
     * Creates a new client per call and always shuts its connection manager down before returning;
     * callers read only the entity's length, never its body. A non-200 response has its content
     * consumed and yields null.
     */
    private HttpEntity getFileEntityFromNetwork(Context context, String url) {
        HttpDnsClient httpClient = createHttpClient();
        HttpDnsGet httpGet = new HttpDnsGet(url);

        try {
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    return response.getEntity();
                default:
                    response.getEntity().consumeContent();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Registers only the plain http scheme on port 80, so an https URL fails inside execute and
     * getFileLength reports 0. Redirects are followed, and the client is wrapped in HttpDnsClient.
     */
    private HttpDnsClient createHttpClient() {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));

        HttpParams params = createHttpParams();
        HttpClientParams.setRedirecting(params, true);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
        return new HttpDnsClient(new DefaultHttpClient(ccm, params));
    }

    /**
     * Connect and read timeouts are both 5 seconds, so a stalled length lookup holds the caller
     * for roughly that long per phase; stale-connection checking is off and the socket buffer is 8
     * KB.
     */
    private static HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
        HttpConnectionParams.setSoTimeout(params, 5 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
    }

    /**
     * Deletes the external storage http directory at the end of a cycle; it is the same directory
     * existsInSdcard searches for reusable copies.
     */
    private void cleanHttpDir() {
        try {
            File httpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + mContext.getPackageName() + File.separator + "http");
            deleteDirsAndFiles(httpDir);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, files first and each directory after its contents. The result of delete
     * is ignored, so a directory that still holds an undeletable file simply stays.
     */
    private static void deleteDirsAndFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (File f : files) {
                    deleteDirsAndFiles(f);
                }

                file.delete();
            }
        }
    }

    /**
     * Returns the host app's versionCode, or 0 if it cannot be read, in which case
     * onDownloadFailed takes the below-75 path.
     */
    private static int getVersionCode(Context context) {
        int versionCode = 0;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            versionCode = pi.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return versionCode;
    }
}
