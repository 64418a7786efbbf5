/*
 * Checks, under Robolectric, the rules of the updater's entity classes: whether a file's cpu tag
 * fits the device's ABIs, where match puts a plugin's files, how checkUpdate compares an item with
 * its local copy, and how copyToDest puts a gzip download in place. Items come from JSON through
 * Gson, so the keys used here, such as file_list and downloadPath, must be the ones those classes
 * read. The small helpers at the end build bare entities and turn results into strings, so one
 * assert covers a whole list.
 */
package com.alvilin.plugincenter.service.updater.entity;

import static com.alvilin.plugincenter.TestServer.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.plugincenter.service.updater.AbstractUpdater;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/** The rules the updater rests on: which files fit, which are updates, and how they are put in place. */
@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {
    /**
     * Robolectric's application context; match and the expected path in the match test both get
     * the save directory from it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void cpuDecidesWhichFilesAreSupported() {
        // ShadowBuild sets the ABI list, so each result is fixed by the list given here and not by
        // the machine running the test.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
        // A null or blank cpu tag counts as fitting every device.
        assertTrue(supported(null));
        assertTrue(supported(" "));
        assertTrue(supported("all"));
        assertTrue(supported("x86"));
        assertFalse(supported("arm"));

        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        // The upper-case tag still fits an arm64-v8a list, so the match ignores case.
        assertTrue(supported("ARM"));
        assertFalse(supported("x86"));
        // exactly one of the two fits, whatever this machine's NEON
        assertNotEquals(supported("arm_neon"), supported("arm_noneon"));
    }

    @Test
    public void matchPutsFilesUnderTheSaveDirOnly() {
        // The second entry climbs out of the directory with ../ and is expected to be dropped.
        PluginItem item = new Gson().fromJson("{\"name\":\"p\",\"file_list\":["
                + "{\"name\":\"a.jar\"},{\"name\":\"../escape.so\"}]}", PluginItem.class);
        item.match(mContext, "plugins");

        // Only a.jar is left, since ../escape.so would land outside the plugins directory.
        assertEquals(1, item.getFileList().size());
        FileEntity entity = item.getFileList().get(0);
        assertEquals(new File(mContext.getDir("plugins", Context.MODE_PRIVATE), "a.jar").getPath(),
                entity.getDestPath());
        // match also links each kept entity back to the item that holds it.
        assertEquals(item, entity.getPluginItem());
    }

    @Test
    public void checkUpdateMarksRaisedOrNewFilesAndDeletesDroppedDownloads() throws Exception {
        // A real file stands in for an earlier download of an entry that the new item no longer
        // lists.
        File dropped = File.createTempFile("dropped", ".so");
        PluginItem local = new Gson().fromJson("{\"name\":\"p\",\"file_list\":["
                + "{\"name\":\"same\",\"version\":2},{\"name\":\"lower\",\"version\":3},"
                + "{\"name\":\"raised\",\"version\":1},"
                + "{\"name\":\"dropped\",\"version\":1,\"downloadPath\":\"" + dropped + "\"}]}",
                PluginItem.class);
        PluginItem item = new Gson().fromJson("{\"name\":\"p\",\"file_list\":["
                + "{\"name\":\"same\",\"version\":2},{\"name\":\"lower\",\"version\":2},"
                + "{\"name\":\"raised\",\"version\":2},{\"name\":\"new\",\"version\":1}]}",
                PluginItem.class);
        item.checkUpdate(local);

        // Flags follow the item's file order: same is 2 against 2 and lower is 2 against 3, so
        // both are false; raised is 2 against 1 and new has no local entry, so both are true.
        assertEquals("[false, false, true, true]", updateFlags(item));
        // The local entry named dropped has no match in the new item, so its download file is
        // deleted.
        assertFalse(dropped.exists());
    }

    @Test
    public void copyToDestUnpacksAndKeepsTheFileInPlace() throws Exception {
        File dir = Files.createTempDirectory("dest").toFile();
        File gz = new File(dir, "lib.so.gz");
        AbstractUpdater.copy(new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)),
                new GZIPOutputStream(new FileOutputStream(gz)));

        // The md5 of "other" does not match the unpacked content "new", so nothing may be written
        // to the destination.
        FileEntity wrongMd5 = entity(gz, new File(dir, "wrong.so"), md5("other"));
        wrongMd5.copyToDest();
        assertFalse(new File(dir, "wrong.so").exists());

        File dest = new File(dir, "lib.so");
        // With no file at the destination yet, the unpacked content is written there.
        entity(gz, dest, md5("new")).copyToDest();
        assertEquals("new", read(dest));

        // When the destination already exists, the old file stays and the new content goes to the
        // same path plus .back.
        Files.write(dest.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        entity(gz, dest, md5("new")).copyToDest();
        assertEquals("old", read(dest));
        assertEquals("new", read(new File(dir, "lib.so.back")));
    }

    /**
     * Only cpu is set, so isSupported sees nothing but the tag under test.
     */
    private static boolean supported(String cpu) {
        FileEntity entity = new FileEntity();
        entity.setCpu(cpu);
        return entity.isSupported();
    }

    private static String updateFlags(PluginItem item) {
        StringBuilder flags = new StringBuilder();
        for (FileEntity entity : item.getFileList()) {
            // The first flag opens with a bracket and later ones with a comma, giving the same
            // form as List.toString, for example [false, true].
            flags.append(flags.length() == 0 ? "[" : ", ").append(entity.hasUpdate());
        }
        return flags.append("]").toString();
    }

    /**
     * Sets only the download path, destination and md5, the fields the copyToDest test varies.
     */
    private static FileEntity entity(File download, File dest, String md5) {
        FileEntity entity = new FileEntity();
        entity.setDownloadPath(download.getPath());
        entity.setDestPath(dest.getPath());
        entity.setMd5(md5);
        return entity;
    }

    private static String read(File file) throws Exception {
        // Asserting that the file exists first makes a missing file fail as an assertion rather
        // than as an IOException from readAllBytes.
        assertTrue(file.exists());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
