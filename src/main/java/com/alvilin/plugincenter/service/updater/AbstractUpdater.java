/*
 * Holds what the concrete updaters share. It fetches a config over HTTP and hands the text to
 * onResponse, checks installed plug-in files against the records in the "plugin_info" preferences,
 * and broadcasts ACTION_PLUGIN_UPDATE. It also has static helpers for device checks, MD5 and
 * stream copying. The server url and client version are static, so every updater sees the same
 * values, and setServerUrl must be called before any request with a relative url. Subclasses
 * supply start, pause, resume and destory, and they receive each config through onResponse, tagged
 * with the index they gave requestConfig.
 */
package com.alvilin.plugincenter.service.updater;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.plugincenter.service.updater.entity.FileEntity;
import com.alvilin.plugincenter.service.updater.entity.PluginItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 更新器基类：配置请求、本地文件检查及公共工具方法
 */
public abstract class AbstractUpdater {
    private static final String TAG = "AbstractUpdater";

    // 插件更新广播
    public static final String ACTION_PLUGIN_UPDATE = "com.alvilin.plugincenter.action.PLUGIN_UPDATE";
    public static final String EXTRA_PLUGIN_NAME = "plugin_name";

    private static final String PLUGIN_INFO = "plugin_info";
    private static final int TIMEOUT = 5 * 1000; // 5s

    // 两次检查更新的间隔
    protected static long sDurationCheckUpdateLoop = 4 * 60 * 60 * 1000; // 4hours

    // 配置服务器地址，配置文件名拼在其后
    private static String sServerUrl;

    /**
     * Rewritten by every constructor from the package's versionCode; if that lookup throws, it
     * keeps its previous value, which starts at 0.
     */
    private static int sClientVersionCode;

    protected Context mContext;
    protected AbstractDownloader mHttpDownloader;
    protected AbstractDownloader mBtDownloader;

    // 不需要请求的配置文件名
    protected List<String> mConfigFileIgnoreList;

    public AbstractUpdater(Context context, AbstractDownloader httpDownloader,
            AbstractDownloader btDownloader) {
        mContext = context;
        mHttpDownloader = httpDownloader;
        mBtDownloader = btDownloader;
        try {
            sClientVersionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    public static int getClientVersionCode() {
        return sClientVersionCode;
    }

    public void setConfigFileIgnoreList(List<String> ignoreList) {
        mConfigFileIgnoreList = ignoreList;
    }

    public abstract void onResponse(int index, String json);

    public abstract void start(String downloadId) throws Throwable;

    public abstract void pause() throws Throwable;

    public abstract void resume() throws Throwable;

    public abstract void destory() throws Throwable;

    /**
     * 请求配置文件，结果通过onResponse返回，请求失败时json为null
     *
     * @return 没有网络时返回false
     */
    protected boolean requestConfig(final int index, String url, boolean async) {
        // With no connected network this returns false and never calls onResponse, so callers must
        // handle both outcomes.
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Log.d(TAG, "no network, can not request " + url);
            return false;
        }

        final String fullUrl = url.startsWith("http") ? url : sServerUrl + url;
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // Stays null unless the answer is 200 and the whole body was read, so a 404, a
                // timeout and a cut copy all look alike to onResponse.
                String json = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        if (copy(conn.getInputStream(), out)) {
                            json = out.toString("UTF-8");
                        }
                    }
                    conn.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "response of " + fullUrl + (json == null ? " failed" : " received"));
                // Called on the request thread when async, otherwise on the caller's thread before
                // requestConfig returns.
                onResponse(index, json);
            }
        };
        if (async) {
            new Thread(request, "plugin_config_request").start();
        } else {
            request.run();
        }
        return true;
    }

    /**
     * 把待替换的.back文件换到目标路径，并删除本地文件已损坏的插件记录
     */
    protected void checkLocalFile() {
        try {
            // Each entry holds the JSON of one PluginItem; values are cast to String, so a
            // non-string value throws and ends the scan.
            SharedPreferences sp = mContext.getSharedPreferences(PLUGIN_INFO,
                    Context.MODE_MULTI_PROCESS);
            Gson gson = new Gson();
            for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                PluginItem item = gson.fromJson((String) entry.getValue(), PluginItem.class);
                if (item == null || item.getFileList() == null) {
                    continue;
                }
                for (FileEntity fe : item.getFileList()) {
                    if (fe == null || isEmptyString(fe.getDestPath())) {
                        continue;
                    }
                    File dest = new File(fe.getDestPath());
                    File back = new File(fe.getDestPath() + ".back");
                    // A .back file is a staged replacement: the current file is deleted and the
                    // back file renamed into its place, so a staged update lands on the next call.
                    if (back.exists()) {
                        dest.delete();
                        Log.d(TAG, "replace " + dest + " by its back file: " + back.renameTo(dest));
                    }
                    // A missing file or an MD5 mismatch drops the plugin's whole record and skips
                    // its remaining files; an unreadable file yields a null MD5 and counts as a
                    // mismatch.
                    if (!dest.exists() || !fe.getMd5().equalsIgnoreCase(getMD5StringOfFile(dest))) {
                        Log.d(TAG, fe.getName() + " of " + entry.getKey() + " is missing or changed");
                        // commit writes synchronously, so the removal is stored before the scan
                        // goes on.
                        sp.edit().remove(entry.getKey()).commit();
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void onPluginUpdate(String name) {
        Log.d(TAG, "plugin updated: " + name);
        Intent intent = new Intent(ACTION_PLUGIN_UPDATE);
        intent.putExtra(EXTRA_PLUGIN_NAME, name);
        mContext.sendBroadcast(intent);
    }

    /**
     * 内置在raw资源中的插件的资源名
     */
    protected String getDefaultPluginResName(String pluginName) {
        if (isEmptyString(pluginName)) {
            return null;
        }
        // Lowercases the name and turns each character outside a–z, 0–9 and _ into _; for example
        // "Player-HD 2" becomes "player_hd_2".
        return pluginName.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
    }

    public static boolean isArmPlatform() {
        return hasAbi("arm");
    }

    public static boolean isX86Platform() {
        return hasAbi("x86");
    }

    /**
     * Matches by prefix: "arm" accepts both "armeabi-v7a" and "arm64-v8a", and "x86" also accepts
     * "x86_64".
     */
    private static boolean hasAbi(String prefix) {
        if (Build.SUPPORTED_ABIS != null) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi != null && abi.toLowerCase(Locale.US).startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasNEON() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Matches the "Features" lines of /proc/cpuinfo, then compares each feature name
                // exactly: "neon" on 32-bit ARM, "asimd" on 64-bit. A read failure returns false.
                if (line.toLowerCase(Locale.US).startsWith("features")) {
                    for (String feature : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) {
                        if ("neon".equals(feature) || "asimd".equals(feature)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }
        return false;
    }

    public static boolean isSDCardAvailable(long bytes) {
        try {
            // Needs a mounted state and at least the given usable space; a byte count of 0 checks
            // only the mount.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.getExternalStorageDirectory().getUsableSpace() >= bytes;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getMD5StringOfFile(File file) {
        try {
            // Returns null when the file cannot be opened or read.
            return getMD5StringOfInputStream(new FileInputStream(file));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 流的MD5（小写十六进制），读完后关闭流
     */
    public static String getMD5StringOfInputStream(InputStream is) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The & 0xff keeps a negative byte such as −1 from widening with its sign, so it
                // prints as "ff"; 16 digest bytes give 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            close(is);
        }
        return null;
    }

    /**
     * 复制流，完成后关闭两个流
     */
    public static boolean copy(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Returns true only after every byte is written and flushed; errors while closing in
            // finally are swallowed and do not change the result.
            out.flush();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmptyString(String str) {
        // A string of only whitespace counts as empty.
        return str == null || str.trim().isEmpty();
    }
}
