/*
 * Drives a real PluginUpdater against a local TestServer. Each test writes the super config, the
 * plugin configs and the file contents on the server as JSON, then reads the results from the
 * plugins dir, the "plugin_info" preferences, the server's request log and Robolectric's captured
 * logs. Worker threads run in real time while the main looper's clock stands still until advance,
 * await or advanceUntil moves it, so scheduled retries and loops fire only when a test asks.
 * updater() creates each test's updater, and tearDown destroys it.
 */
package com.alvilin.plugincenter.service.updater;

import static com.alvilin.plugincenter.TestServer.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.alvilin.plugincenter.TestServer;
import com.alvilin.plugincenter.service.downloader.BtDownloader;
import com.alvilin.plugincenter.service.downloader.HttpDownloader;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** One test for each thing the updater does, through PluginUpdater joined as the example joins it. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdaterTest {
    /**
     * The server path of the top-level config: a JSON list of entries shaped like UpdateItem, each
     * naming one plugin config.
     */
    private static final String SUPER_CONFIG = "/plugin_super_config.json";

    private final Gson mGson = new Gson();
    /**
     * Collects the plugin name of every update broadcast, in arrival order.
     */
    private final List<String> mUpdated = new CopyOnWriteArrayList<>();
    private TestServer mServer;
    private Context mContext;
    private PluginUpdater mUpdater;

    @Before
    public void setUp() throws Exception {
        mServer = new TestServer();
        // The trailing slash lets relative config names resolve under the server root.
        AbstractUpdater.setServerUrl(mServer.url("/"));
        mContext = RuntimeEnvironment.getApplication();
        // Registered before any updater starts, so every update broadcast is recorded once the
        // main looper is idled.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUpdated.add(intent.getStringExtra(AbstractUpdater.EXTRA_PLUGIN_NAME));
            }
        }, new IntentFilter(AbstractUpdater.ACTION_PLUGIN_UPDATE), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() throws Throwable {
        if (mUpdater != null) {
            // Destroyed before the server stops, so no download outlives it.
            mUpdater.destory();
        }
        mServer.stop();
    }

    @Test
    public void updatesPluginsFromTwoConfigFiles() throws Throwable {
        // base.json gets priority 0 and extra.json priority 1, following argument order.
        superConfig("base.json", "extra.json");
        config("base.json", plugin("reader", file("reader.jar", 1, "reader v1")),
                plugin("codec", gzFile("libcodec.so", 1, "codec v1")));
        config("extra.json", plugin("player", file("libplayer.so", 1, "player v1"),
                file("player.jar", 1, "player jar v1")));
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);

        assertEquals("reader v1", installed("reader.jar"));
        assertEquals("codec v1", installed("libcodec.so"));
        assertEquals("player v1", installed("libplayer.so"));
        assertEquals("player jar v1", installed("player.jar"));
        assertEquals(new HashSet<>(Arrays.asList("reader", "codec", "player")), saved().keySet());
        // Runs the looper so that pending update broadcasts reach the receiver before mUpdated is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> updated = new ArrayList<>(mUpdated);
        // Sorted because the plugins finish on separate threads in no fixed order.
        Collections.sort(updated);
        assertEquals(Arrays.asList("codec", "player", "reader"), updated);
    }

    @Test
    public void fetchesOnlyRaisedVersionsAndDropsUnusedDownloads() throws Throwable {
        superConfig("a.json");
        config("a.json", plugin("a", file("a1.jar", 1, "a1 v1"), seeded("a2.so", 1, "a2 v1")));
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);
        // A BT download is expected under the "bts" app dir, in a folder named by the content's
        // MD5.
        File a2Download = new File(mContext.getDir("bts", Context.MODE_PRIVATE), md5("a2 v1"));
        assertTrue(new File(a2Download, "a2.so").exists());

        int before = mServer.requests().size();
        nextCheck(2);
        // With no version raised, a full loop is expected to fetch nothing from /files/ or /seed/.
        assertEquals(Collections.emptySet(), fetchedSince(before));

        // a1 moves to version 2 and a2 is dropped; only a1 should be fetched, and a2's BT folder
        // should be deleted.
        config("a.json", plugin("a", file("a1.jar", 2, "a1 v2")));
        before = mServer.requests().size();
        nextCheck(3);
        assertEquals(Collections.singleton("a1.jar"), fetchedSince(before));
        assertFalse(a2Download.exists());
    }

    @Test
    public void skipsFilesThisClientCannotUse() throws Throwable {
        PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        // The client now reports version 10 and supports only x86 ABIs.
        info.versionCode = 10;
        shadowOf(mContext.getPackageManager()).installPackage(info);
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
        superConfig("c.json");
        config("c.json", plugin("c",
                with(file("dup.jar", 1, "for client 5"), "min_client_version", 5),
                with(file("dup.jar", 1, "for client 2"), "min_client_version", 2),
                with(file("new.so", 1, "for client 11"), "min_client_version", 11),
                with(file("arm.so", 1, "arm"), "cpu", "arm"),
                with(file("x86.so", 1, "x86"), "cpu", "x86"),
                with(file("out.jar", 1, "out"), "destPath", mContext.getFilesDir() + "/out.jar")),
                plugin("own", with(file("own.jar", 1, "own"), "destPath", plugins() + "/own.jar")));
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);

        assertEquals("for client 5", installed("dup.jar"));
        assertEquals("x86", installed("x86.so"));
        assertEquals("own", installed("own.jar"));
        assertTrue(saved().containsKey("own"));
        // Exactly the three usable files are expected to be fetched.
        assertEquals(new HashSet<>(Arrays.asList("dup.jar", "x86.so", "own.jar")), fetchedSince(0));
        assertFalse(new File(mContext.getFilesDir(), "out.jar").exists());
    }

    @Test
    public void reusesLocalCopiesWithoutDownloading() throws Throwable {
        // External storage is marked mounted so that copies on the card are considered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        superConfig("l.json");
        config("l.json", plugin("local", file("data.jar", 1, "in data"), file("lib.so", 1, "in lib"),
                file("card.so", 1, "in sdcard"), file("back.jar", 1, "as back file")));
        // Four local copies are placed: in the "http" app dir under the content MD5, in the lib
        // dir beside the files dir, under the package's bts folder on external storage, and as a
        // .back file in the plugins dir.
        write(new File(mContext.getDir("http", Context.MODE_PRIVATE), md5("in data") + "/data.jar"),
                "in data");
        write(new File(mContext.getFilesDir().getParent(), "lib/lib.so"), "in lib");
        write(new File(Environment.getExternalStorageDirectory(), mContext.getPackageName() + "/bts/"
                + md5("in sdcard") + "/card.so"), "in sdcard");
        write(new File(plugins(), "back.jar.back"), "as back file");
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);

        assertEquals("in data", installed("data.jar"));
        assertEquals("in lib", installed("lib.so"));
        assertEquals("in sdcard", installed("card.so"));
        assertTrue(saved().containsKey("local"));
        // Every file should come from a local copy, so the server must see no file requests.
        assertEquals(Collections.emptySet(), fetchedSince(0));
    }

    @Test
    public void downloadsByBtAndFallsBackToHttp() throws Throwable {
        superConfig("p.json");
        // seeded.so has a web seed and should arrive by BT; unseeded.so has a magnet but nothing
        // serves it, so BT should report no progress and HTTP should take over.
        config("p.json", plugin("p", seeded("seeded.so", 1, "by bt"),
                with(file("unseeded.so", 1, "by http"), "magnet", "magnet:?xt=urn:btih:0")));
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);

        assertEquals("by bt", installed("seeded.so"));
        assertEquals("by http", installed("unseeded.so"));
        // Statistics events are read from the log, so each check looks for a single message
        // holding all the listed key=value parts.
        assertTrue(event("name=seeded.so", "type=BT", "if_ok=1"));
        assertTrue(event("name=unseeded.so", "type=BT", "error_code=-1", "error_no_progress=1"));
        assertTrue(event("name=unseeded.so", "type=HTTP", "if_ok=1"));
    }

    @Test
    public void badDownloadIsReportedNotInstalledAndTriedAgain() throws Throwable {
        superConfig("b.json");
        config("b.json", plugin("b", file("b.jar", 1, "good bytes")));
        // The file's url now serves other bytes, so the MD5 check fails, code −2 is reported, and
        // nothing is installed or saved.
        mServer.put("/files/" + md5("good bytes") + "/b.jar", "bad bytes");
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);

        assertNull(installed("b.jar"));
        assertTrue(saved().isEmpty());
        assertTrue(event("name=b.jar", "type=HTTP", "error_code=-2", "error_type=error_md5_not_match"));

        // Once the right bytes are served, the next loop should install the file.
        mServer.put("/files/" + md5("good bytes") + "/b.jar", "good bytes");
        nextCheck(2);
        assertEquals("good bytes", installed("b.jar"));
    }

    @Test
    public void recordsEachDownloadAsAStatisticsEvent() throws Throwable {
        superConfig("s.json");
        config("s.json", plugin("s", file("s.jar", 3, "twelve bytes")));
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);

        // "twelve bytes" is 12 bytes long, which gives length=12; client_version is expected to be
        // the package's default of 0, and empty or prefix parts such as "stat_id=" accept any
        // value.
        assertTrue(event("type=HTTP", "if_ok=1", "name=s.jar", "plugin_version=3",
                "client_version=0", "length=12", "stat_id=", "session_id=Download_s.jar_"));
    }

    @Test
    public void retriesOnTheClock() throws Throwable {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, requestConfig logs "no network" and requests nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        updater().start();
        await(() -> logged("AbstractUpdater", "no network") == 1);
        advance(59_000);
        // The clock is moved to one second before each expected request, the count is checked as
        // unchanged, and then one more second should trigger the request.
        assertEquals(0, mServer.requests(SUPER_CONFIG));

        // no network: asked again after a minute, and a bad answer after five more
        shadowOf(cm).setActiveNetworkInfo(online);
        advance(1_000);
        // No super config is served yet, so the server answers 404 and the updater logs a bad
        // response.
        await(() -> logged("PluginUpdater", "bad response") == 1);
        advance(299_000);
        assertEquals(1, mServer.requests(SUPER_CONFIG));
        advance(1_000);
        await(() -> logged("PluginUpdater", "bad response") == 2);

        // a check stuck on a missing config restarts 10 minutes after it began
        superConfig("stuck.json");
        advance(239_000);
        assertEquals(2, mServer.requests(SUPER_CONFIG));
        advance(1_000);
        // requestConfig logs "response of" plus the url even when the answer failed, so this
        // counts the first, failing request for stuck.json.
        await(() -> logged("AbstractUpdater", "response of " + mServer.url("/stuck.json")) == 1);
        // stuck.json becomes available now, but the test expects no new request for it until the
        // check restarts.
        config("stuck.json", plugin("s", file("s.jar", 1, "s")));
        advance(599_000);
        assertEquals(1, mServer.requests("/stuck.json"));
        advance(1_000);
        await(() -> finishedChecks() == 1);

        // a finished check runs again after the loop delay
        advance(AbstractUpdater.sDurationCheckUpdateLoop - 1_000);
        // By now the super config has been asked four times: two bad answers, the stuck check and
        // its restart.
        assertEquals(4, mServer.requests(SUPER_CONFIG));
        advance(1_000);
        await(() -> finishedChecks() == 2);
    }

    @Test
    public void updateOfAFileInPlaceLandsOnTheNextCheck() throws Throwable {
        superConfig("u.json");
        config("u.json", plugin("u", file("u.jar", 1, "u v1")));
        updater().start();
        advanceUntil(() -> finishedChecks() == 1);

        config("u.json", plugin("u", file("u.jar", 2, "u v2")));
        nextCheck(2);
        // The new version is staged as a .back file while the old file stays in place.
        assertEquals("u v1", installed("u.jar"));
        assertEquals("u v2", installed("u.jar.back"));

        nextCheck(3);
        // The next check's local file scan swaps the back file into place.
        assertEquals("u v2", installed("u.jar"));
        assertNull(installed("u.jar.back"));
    }

    @Test
    public void destroyEndsDownloadsAndDropsLateAnswers() throws Throwable {
        superConfig("d.json");
        config("d.json", plugin("d", file("d.jar", 1, "d")));
        // Holds /files/ answers so the download is still in flight when the updater is destroyed.
        mServer.hold = new CountDownLatch(1);
        updater().start();
        // TestServer records the path before it waits, so the held request shows up here.
        await(() -> fetchedSince(0).contains("d.jar"));
        mUpdater.destory();
        int requests = mServer.requests().size();
        mServer.hold.countDown();
        // After release and a full loop, the test expects nothing installed, saved or broadcast,
        // and no further requests.
        advance(AbstractUpdater.sDurationCheckUpdateLoop);

        assertNull(installed("d.jar"));
        assertTrue(saved().isEmpty());
        assertTrue(mUpdated.isEmpty());
        assertEquals(requests, mServer.requests().size());
    }

    @Test
    public void skipsIgnoredConfigFiles() throws Throwable {
        superConfig("ignored.json", "kept.json");
        config("ignored.json", plugin("i", file("i.jar", 1, "i")));
        config("kept.json", plugin("k", file("k.jar", 1, "k")));
        // The ignore list is set before start so the first check already skips ignored.json.
        updater().setConfigFileIgnoreList(Collections.singletonList("ignored.json"));
        mUpdater.start();
        advanceUntil(() -> finishedChecks() == 1);

        assertEquals(0, mServer.requests("/ignored.json"));
        assertEquals("k", installed("k.jar"));
    }

    private PluginUpdater updater() {
        // Builds the updater with both downloaders, the way the example does, and keeps it for
        // tearDown.
        mUpdater = new PluginUpdater(mContext, new HttpDownloader(mContext),
                new BtDownloader(mContext));
        return mUpdater;
    }

    // --- the config server's files

    private void superConfig(String... configs) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < configs.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("name", configs[i]);
            item.put("url", mServer.url("/" + configs[i]));
            item.put("file_save_dir", "plugins");
            // Priority follows argument order, starting at 0.
            item.put("priority", i);
            items.add(item);
        }
        mServer.put(SUPER_CONFIG, mGson.toJson(items));
    }

    /**
     * Each config is a JSON list of plugin maps.
     */
    @SafeVarargs
    private void config(String name, Map<String, Object>... plugins) {
        mServer.put("/" + name, mGson.toJson(Arrays.asList(plugins)));
    }

    @SafeVarargs
    private static Map<String, Object> plugin(String name, Map<String, Object>... files) {
        // A plugin entry: its name plus its file entries under "file_list".
        return with(with(new HashMap<>(), "name", name), "file_list", Arrays.asList(files));
    }

    /** A file entry, served at /files/MD5/NAME. */
    private Map<String, Object> file(String name, int version, String content) {
        // The path contains the content's MD5, so each version of a file has a url of its own.
        String path = "/files/" + md5(content) + "/" + name;
        mServer.put(path, content);
        Map<String, Object> entry = with(with(new HashMap<>(), "name", name), "version", version);
        // The entry carries name, version, the MD5 of the plain content and its url.
        return with(with(entry, "md5", md5(content)), "url", mServer.url(path));
    }

    /** A file entry whose url is a gzipped copy. */
    private Map<String, Object> gzFile(String name, int version, String content) throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // copy closes the GZIPOutputStream, which writes the gzip trailer before toByteArray reads
        // the bytes.
        AbstractUpdater.copy(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
                new GZIPOutputStream(gz));
        String path = "/files/" + md5(content) + "/" + name + ".gz";
        mServer.put(path, gz.toByteArray());
        // The md5 stays that of the plain content while the url points to the .gz copy, matching
        // how HttpDownloader hashes a path ending in "gz".
        return with(file(name, version, content), "url", mServer.url(path));
    }

    /** A file entry with a magnet link whose web seed serves the same bytes at /seed/. */
    private Map<String, Object> seeded(String name, int version, String content) throws Exception {
        String seed = "/seed/" + md5(content) + "/" + name;
        mServer.put(seed, content);
        // The web seed url is URL-encoded so it fits as the ws parameter of the magnet link.
        return with(file(name, version, content), "magnet", "magnet:?xt=urn:btih:" + md5(content)
                + "&dn=" + name + "&ws=" + URLEncoder.encode(mServer.url(seed), "UTF-8"));
    }

    /**
     * Changes the map in place and returns it, so entries can be built in one chained expression.
     */
    private static Map<String, Object> with(Map<String, Object> map, String key, Object value) {
        map.put(key, value);
        return map;
    }

    // --- what the updater did

    private File plugins() {
        return mContext.getDir("plugins", Context.MODE_PRIVATE);
    }

    /**
     * Returns the file's text, or null when the plugins dir has no such file.
     */
    private String installed(String name) throws Exception {
        File file = new File(plugins(), name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                : null;
    }

    private Map<String, ?> saved() {
        return mContext.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS).getAll();
    }

    /** Names of the plug-in files requested since the server's request number `since`. */
    private Set<String> fetchedSince(int since) {
        Set<String> names = new HashSet<>();
        List<String> requests = mServer.requests();
        for (String path : requests.subList(since, requests.size())) {
            if (path.startsWith("/files/") || path.startsWith("/seed/")) {
                // Only plug-in file requests count; ".gz" is stripped so a gzipped file counts
                // under its plain name, and the set merges repeats.
                names.add(path.substring(path.lastIndexOf('/') + 1).replace(".gz", ""));
            }
        }
        return names;
    }

    /**
     * Counts the messages under a tag that start with the given text.
     */
    private int logged(String tag, String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    private int finishedChecks() {
        return logged("PluginUpdater", "check update finish.");
    }

    /** Whether a statistics event handed to the settings module holds all the parts. */
    private boolean event(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlvilinSettingProxy")) {
            // Turning "{" and "," into spaces puts a space before each key, so "{name=s.jar,
            // type=HTTP}" contains " name=s.jar" and " type=HTTP"; a part is matched as a prefix,
            // so "stat_id=" accepts any value.
            String event = item.msg.replace("{", " ").replace(",", " ");
            boolean all = true;
            for (String part : parts) {
                all &= event.contains(" " + part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static void write(File file, String content) throws Exception {
        // Creates missing parent dirs first, since the local copies live in nested folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    // --- the updater's clock

    /** Lets the worker threads run in real time, with the clock stopped. */
    private static void settle() throws InterruptedException {
        // Gives worker threads real time to run, then runs looper work that is already due,
        // without moving the clock.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Settles before moving the clock, so threads finish posting their work, and again after, so
     * threads started by that work can run.
     */
    private static void advance(long millis) throws InterruptedException {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Polls without moving the clock: up to 500 × 20 ms, about 10 s of real time.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Runs the clock a second at a time, as the example does, until the condition holds. */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 steps, each 20 ms of real time and 1 s of clock, so 300 s of clock in about
        // 6 s of real time; success also settles.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                settle();
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        fail("condition not reached");
    }

    /**
     * Moves the clock one full loop, then runs it second by second until the given number of
     * checks has finished.
     */
    private void nextCheck(int checks) throws InterruptedException {
        advance(AbstractUpdater.sDurationCheckUpdateLoop);
        advanceUntil(() -> finishedChecks() == checks);
    }
}
