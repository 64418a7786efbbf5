/*
 * Runs HttpDownloader against a TestServer that serves /f.jar and checks the error code for two
 * bad downloads: wrong content, and a body shorter than its Content-Length.
 */
package com.alvilin.plugincenter.service.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.TestServer;
import com.alvilin.plugincenter.service.updater.entity.FileEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The error codes HttpDownloader reports for a download that arrived wrong. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final TestServer mServer;

    public HttpDownloaderTest() throws Exception {
        // JUnit makes a new instance for each test, so every test gets its own server, stopped in
        // tearDown.
        mServer = new TestServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void reportsWrongLengthAndWrongMd5() throws Exception {
        String md5 = "f9ed6e9b9d2d4eac0f87be8dfa3be47d"; // of "plugin bytes"
        mServer.put("/f.jar", "other bytes");
        // The served bytes arrive whole, so the length check passes and only the MD5 differs.
        assertEquals(AbstractDownloader.ERROR_MD5_NOT_MATCH, download(md5));

        mServer.put("/f.jar", "plugin bytes");
        // A 12-byte body with 3 bytes withheld leaves a 9-byte file against a Content-Length of
        // 12, so the length check fails before any MD5 is taken.
        mServer.missingBytes = 3;
        assertEquals(AbstractDownloader.ERROR_FILE_LENGTH, download(md5));
    }

    private int download(String md5) throws Exception {
        // FileEntity serves as the DownloadTask; start returns true only when its HTTP path is not
        // null.
        FileEntity task = new FileEntity();
        task.setName("f.jar");
        task.setUrl(mServer.url("/f.jar"));
        task.setMd5(md5);
        final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        assertTrue(new HttpDownloader(mContext).start(task, new AbstractDownloader.DownloadCallback() {
            @Override
            public void onDownloadSuccess(String downloadId) {
                // Success is queued as 0, so both outcomes share one queue with the error codes.
                results.add(0);
            }

            @Override
            public void onDownloadFailed(String downloadId, int errorCode) {
                results.add(errorCode);
            }
        }));
        // Waits up to 10 s; a null from poll cannot unbox to int and fails the test with an
        // exception.
        return results.poll(10, TimeUnit.SECONDS);
    }
}
