/*
 * Robolectric tests for AudioCacheService, driven through start intents and its bound
 * AudioCacheApi, and for AudioCacheMap directly. A local receiver records every broadcast the
 * service sends as its short action name and file. The helpers run whatever services a command
 * starts, so each test can change item statuses and switch, save, load, merge or delete cache
 * files. It then checks both the listing and the broadcasts those steps produced.
 */
package com.Velmevo.djlosdol.dennycaknan;

import static com.Velmevo.djlosdol.dennycaknan.CacheItem.DownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.example.musicapp.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts heard so far, each stored as the last action segment, a space and the file it
     * names, e.g. "SAVED a".
     */
    private final List<String> got = new ArrayList<>();
    private AudioCacheService s;
    private AudioCacheApi api;

    @After
    public void tearDown() {
        AppHost.dropReceivers();
    }

    @Before
    public void setUp() {
        tearDown();
        for (String f : new String[] {"a", "b", "m", "gone", "bad"}) {
            // Cache maps are static and outlive a test, so null is registered for every file name
            // the tests use.
            AudioCacheService.registerCacheMap(f, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"SAVED", "LOADED", "DELETED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A filter without the default category would reject broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String n = i.getStringExtra(P + "extra.FILENAME");
                // Broadcasts name their file under FILENAME or FILE, so FROM_URI is tried only as
                // the last fallback.
                n = n != null ? n : i.getStringExtra(P + "extra.FILE");
                // P.length() + 21 skips the prefix and the 21 characters of
                // "AudioCache.broadcast.", leaving e.g. "SAVED".
                got.add(i.getAction().substring(P.length() + 21) + " "
                        + (n != null ? n : i.getStringExtra(P + "extra.FROM_URI")));
            }
        }, filter);
        s = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any intent binds; the LocalBinder returns the service object itself, cast to the API the
        // tests call.
        api = (AudioCacheApi) ((LocalBinder<?>) s.onBind(new Intent())).getService();
    }

    private void cmd(String action, String file, boolean onlyIfChanged) throws Exception {
        // The file goes in as both FILENAME and FROM_URI, so each action finds it under whichever
        // extra it reads.
        s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FILENAME", file)
                .putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged).putExtra(P + "extra.FROM_URI", file), 0, 1);
        AppHost.runStartedServices();
    }

    private void select(String file) throws Exception {
        api.selectCacheFile(file);
        AppHost.runStartedServices();
    }

    private File cachedFile(String key) throws Exception {
        File f = new File(api.getCacheDirectory(), key + ".mp3");
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        // The path is recorded in map "a" but the flag goes through the API, so callers must
        // select "a" first.
        AudioCacheService.getCacheMap("a").setPath(key, f.getPath());
        api.setItemFlag(key, true);
        return f;
    }

    @Test
    public void saveThenLoadKeepsTheListing() throws Exception {
        select("a");
        s.setItemStatus("u1", DOWNLOADED);
        api.setItemFlag("u1", true);
        cmd("SAVE_CACHE", "", false);
        // Clearing the flag after the save means only the load can make isItemCached true again.
        api.setItemFlag("u1", false);
        cmd("LOAD_CACHE", "", false);
        assertTrue(got.contains("SAVED a") && got.contains("LOADED a"));
        assertTrue(api.isItemCached("u1"));
        assertEquals(DOWNLOADED, api.getItem("u1").status);
    }

    @Test
    public void selectCacheFileKeepsTheOldAndLoadsTheNew() throws Exception {
        select("b");
        s.setItemStatus("u2", QUEUED);
        select("a");
        s.setItemStatus("u1", DOWNLOADED);
        assertFalse(api.isItemTracked("u2"));
        // Dropping b's in-memory map makes the next select read b from the listing saved when a
        // was selected.
        AudioCacheService.registerCacheMap("b", null);
        select("b");
        assertTrue(got.contains("SAVED a") && got.contains("LOADED b"));
        assertTrue(AudioCacheService.getCacheMap("a").isTracked("u1"));
        assertTrue(api.isItemTracked("u2") && !api.isItemTracked("u1"));
        assertEquals(QUEUED, api.getItem("u2").status);
    }

    @Test
    public void mergeAndDeleteFileJoinsItemsDeletesAndMarksTheFile() throws Exception {
        select("m");
        s.setItemStatus("u2", DOWNLOADED);
        select("a");
        s.setItemStatus("u1", QUEUED);
        // Joins m's items into the selected cache a and deletes m's file.
        api.mergeAndDeleteFile("m");
        AppHost.runStartedServices();
        // The file may disappear only after the services run, so the test polls for it.
        AppHost.await(() -> !app.getFileStreamPath("m").exists());
        assertTrue(api.isItemTracked("u1") && api.isItemTracked("u2"));
        assertTrue(AudioCacheService.getCacheMap("a").isTracked("u2"));
        assertNull(AudioCacheService.getCacheMap("m"));
        api.mergeAndDeleteFile("gone");
        // A file with no map still starts service work the first time it is merged.
        assertNotNull(shadowOf(app).peekNextStartedService());
        AppHost.runStartedServices();
        // Repeating either merge now starts nothing, so each file is merged at most once.
        api.mergeAndDeleteFile("m");
        api.mergeAndDeleteFile("gone");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void deleteFileRemovesACachedItemOnly() throws Exception {
        select("a");
        File f = cachedFile("u1");
        // DELETE removes the cached file and broadcasts DELETED with the key.
        cmd("DELETE", "u1", false);
        AppHost.await(() -> got.contains("DELETED u1"));
        assertFalse(f.exists() || api.isItemCached("u1"));
        // Returns false once the item is no longer cached, and also for a key never seen.
        assertFalse(api.deleteFile("u1"));
        assertFalse(api.deleteFile("none"));
        // When its file is already gone, a cached item still gets true and loses its cached flag,
        // and no DELETED broadcast is sent.
        assertTrue(cachedFile("u3").delete());
        assertTrue(api.deleteFile("u3"));
        assertFalse(api.isItemCached("u3") || got.contains("DELETED u3"));
    }

    @Test
    public void queriesAnswerFromTheCurrentCacheAndStatusChangesAreTold() throws Exception {
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));
        select("a");
        File f = cachedFile("u1");
        s.setItemStatus("u1", DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("u1 DOWNLOADED"), heard);
        assertTrue(got.contains("STATUS_CHANGE u1"));
        CacheItem item = api.getItem("u1");
        assertTrue(item.flag && item.status == DOWNLOADED && api.isItemTracked("u1") && api.isItemCached("u1"));
        assertEquals(f.getPath(), api.getItemPath("u1"));
        assertEquals("u1.mp3", api.getItemFileName("u1"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(),
                api.getCacheDirectory());
        assertFalse(api.isItemTracked("x") || api.isItemCached("x"));
        assertEquals(READY, api.getItem("x").status);
    }

    @Test
    public void cachePastItsSizeDropsTheEldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Limits the map to 2 entries, with a callback that records the key, the path and the
        // third argument of each eviction it reports.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        File f = File.createTempFile("u1_", ".mp3");
        map.setPath("u1", f.getPath());
        map.setFlag("u1", true);
        map.setStatus("u2", READY);
        map.setStatus("u3", QUEUED);
        // A fourth key exceeds the limit of 2, so the two eldest, u1 and u2, are dropped. Only u1
        // had a path, so only it reaches the callback and has its file deleted.
        map.setStatus("u4", QUEUED);
        assertEquals(List.of("u1 " + f.getPath() + " true"), deleted);
        assertFalse(f.exists() || map.isTracked("u1") || map.isTracked("u2"));
        assertTrue(map.isTracked("u3") && map.isTracked("u4"));
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setStatus("u4", ERROR);
        other.setStatus("u5", ERROR);
        // Merging keeps this map's status for the shared key u4 and adds u5, and because the map
        // is still limited to 2, u3 is dropped.
        map.mergeFrom(other);
        assertEquals(QUEUED, map.getStatus("u4"));
        assertTrue(map.isTracked("u5") && !map.isTracked("u3"));
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterAStatusChange() throws Exception {
        // With ONLY_IF_CHANGED and no status change yet, nothing is saved.
        cmd("SAVE_CACHE", "b", true);
        assertFalse(got.contains("SAVED b"));
        s.setItemStatus("u1", QUEUED);
        cmd("SAVE_CACHE", "b", true);
        assertTrue(got.remove("SAVED b"));
        // Without a newer change, the second save is skipped too.
        cmd("SAVE_CACHE", "b", true);
        assertFalse(got.contains("SAVED b"));
        Thread.sleep(5);
        s.setItemStatus("u1", DOWNLOADED);
        cmd("SAVE_CACHE", "b", true);
        assertTrue(got.contains("SAVED b"));
    }

    @Test
    public void corruptListingIsALoaderErrorAndIsMergedAgainLater() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not a listing\n".getBytes("UTF-8"));
        }
        select("a");
        api.mergeAndDeleteFile("bad");
        AppHost.runStartedServices();
        // A merge does not delete a file that fails to load as a listing.
        assertTrue(app.getFileStreamPath("bad").exists());
        api.mergeAndDeleteFile("bad");
        // Unlike a merged file, it can be merged again.
        assertNotNull(shadowOf(app).peekNextStartedService());
        AppHost.runStartedServices();
        got.clear();
        select("bad");
        // Switching to it saves the current cache a, then broadcasts ERROR with an empty name, and
        // no LOADED follows.
        assertEquals(List.of("SAVED a", "ERROR "), got);
        assertFalse(api.isItemTracked("not a listing"));
    }
}
