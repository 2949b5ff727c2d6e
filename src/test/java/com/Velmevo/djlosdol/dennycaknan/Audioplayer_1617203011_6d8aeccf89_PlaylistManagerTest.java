package com.Velmevo.djlosdol.dennycaknan;

import static com.Velmevo.djlosdol.dennycaknan.Audioplayer_1617203011_6d8aeccf89_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1617203011_6d8aeccf89_PlaylistManagerTest {
    static final long H = 3600_000;
    static final String BUNDLED = "a|/m/a|a!|ogg;Morning Walk|/sdcard/Music/morning_walk.mp3|Acoustic guitar|audio/mpeg;"
            + "Evening Rain|/sdcard/Music/evening_rain.mp3|Piano and rain|audio/mpeg;";
    static final List<Intent> got = new ArrayList<>();
    static Class<? extends Service> pm;
    static String x;
    static ContextWrapper app;

    /** b prefixes the manager's broadcasts, e its extras. */
    static void setUpHost(Class<? extends Service> c, String b, String e) {
        app = RuntimeEnvironment.getApplication();
        pm = c;
        x = e;
        AppHost.dropReceivers();
        IntentFilter f = new IntentFilter();
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
            f.addAction(b + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    /** All intents go to one instance, queued before its worker runs. */
    static String host(Intent... in) {
        got.clear();
        ServiceController<? extends Service> c = Robolectric.buildService(pm, in[0]).create();
        Looper w = ReflectionHelpers.getField(c.get(), "mServiceLooper");
        shadowOf(w).pause();
        for (int i = 0; i < in.length; i++)
            c.withIntent(in[i]).startCommand(0, i + 1);
        shadowOf(w).unPause();
        AppHost.finishWork(c.get());
        c.destroy();
        String s = "";
        for (Intent i : got)
            s += i.getAction().split("broadcast.")[1] + ":" + i.getStringExtra(x + "STATUS") + " ";
        return s;
    }

    static Intent job(String action, String file) {
        return new Intent(action, null, app, pm).putExtra(x + "FILENAME", file);
    }

    static Intent expand(String action, String file) {
        return job(action, file).putExtra(x + "SAVE_AFTER_EXPANDING", file != null)
                .putExtra(x + "FILES_RES_ID", R.array.playlist_files).putExtra(x + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    static String sent(int i, String extra) {
        return got.get(i).getStringExtra(x + extra);
    }

    static Playlist playlist(String id, String... titles) {
        Playlist p = new Playlist();
        p.id = id;
        for (String t : titles)
            p.tracks.add(new AudioItem(t, "/m/" + t, t + "!", "ogg"));
        return p;
    }

    static String tracks(Playlist p) {
        String s = "";
        for (AudioItem t : p.tracks)
            s += String.join("|", t.title, t.location, t.description, t.type) + ";";
        return s;
    }

    static void save(Playlist p, String name, long age) throws Exception {
        new Playlist.PlaylistLoader(p).write(app, name);
        assertTrue(app.getFileStreamPath(name).setLastModified(System.currentTimeMillis() - age));
    }

    @Before
    public void setUp() {
        setCurrentPlaylist(null);
        setUpHost(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.class, BROADCAST_PREFIX, EXTRA_PREFIX);
    }

    String run(Intent... in) {
        return host(in) + getStatus(app);
    }

    Intent load(String file, long maxAge) {
        return job(ACTION_LOAD, file).putExtra(x + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadReadsFreshFile() throws Exception {
        Playlist p = playlist("p1", "a", "b");
        save(p, "l", H / 2);
        assertEquals("PLAYLIST_LOADED:null FRESH", run(load("l", H)));
        assertEquals("l p1", sent(0, "FILENAME") + " " + sent(0, "PLAYLIST_ID"));
        assertEquals(tracks(p), tracks(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void loadChecksFileAndAge() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND NOT_FOUND", run(load("none", 0)));
        assertEquals("ERROR:ERROR_LOADING ERROR_LOADING", run(load("", 0)));
        java.nio.file.Files.write(app.getFileStreamPath("bad").toPath(), "not json".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING ERROR_LOADING", run(load("bad", 0)));
        save(playlist("old", "a"), "old", 25 * H);
        save(playlist("new", "a"), "new", -H);
        String stale = "PLAYLIST_NOT_LOADED:STALE STALE";
        assertEquals(stale, run(load("old", H)));
        assertEquals(stale, run(job(ACTION_LOAD, "old")));
        assertEquals(stale, run(load("new", 2 * H)));
        assertNull(getCurrentPlaylist());
        assertEquals("PLAYLIST_LOADED:null FRESH", run(createLoadIntent(app, "old")));
        assertEquals("PLAYLIST_LOADED:null FRESH", run(load("new", 0)));
    }

    @Test
    public void expandAppendsBundledTracksAndSaves() throws Exception {
        assertEquals("ERROR:ERROR_EXPANDING ERROR_EXPANDING", run(expand(ACTION_EXPAND, null)));
        setCurrentPlaylist(playlist("p1", "a"));
        assertEquals("PLAYLIST_EXPANDED:null PLAYLIST_SAVED:null SAVED", run(expand(ACTION_EXPAND, "e")));
        assertEquals("p1", sent(0, "PLAYLIST_ID"));
        assertEquals(BUNDLED, tracks(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
        run(createLoadIntent(app, "e"));
        assertEquals(BUNDLED, tracks(getCurrentPlaylist()));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        assertEquals("ERROR:ERROR_SAVING ERROR_SAVING", run(job(ACTION_SAVE, "x")));
        Playlist p = playlist("s", "a", "b");
        setCurrentPlaylist(p);
        assertEquals("ERROR:ERROR_SAVING ERROR_SAVING", run(job(ACTION_SAVE, "")));
        assertEquals("PLAYLIST_SAVED:null SAVED", run(job(ACTION_SAVE, "s")));
        assertEquals("s", sent(0, "FILENAME"));
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "s"));
        assertEquals(tracks(p), tracks(getCurrentPlaylist()));
    }

    @Test
    public void cancelStopsQueuedLoadAndExpansion() throws Exception {
        save(playlist("c", "a"), "c", 0);
        setCurrentPlaylist(playlist("p", "a"));
        assertTrue(run(load("c", 0), expand(ACTION_EXPAND, null), job(ACTION_CANCEL, null))
                .startsWith("ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING "));
        assertEquals("p", getCurrentPlaylist().id);
    }

    @Test
    public void statusQueriesReadStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        for (String w : "LOADING:truefalsefalse EXPANDING:truetruetrue SAVING:falsefalsetrue".split(" ")) {
            app.getSharedPreferences(PREF_KEY, 0).edit().putString(PREF_STATUS, w.split(":")[0]).commit();
            assertEquals(w, getStatus(app) + ":" + isLoading(app) + isExpanding(app) + isSaving(app));
        }
    }
}
