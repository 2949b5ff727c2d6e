/*
 * Robolectric test of the Audioplayer_1617202933_956abc9233 playlist manager, run through the host
 * helpers of the 6d8aeccf89 manager test but with this manager's own action and broadcast names. A
 * single test steps through a save, a load, an expand, a malformed file, a file that is too old,
 * an expand with no playlist and a cancelled load. After each step it checks the broadcast and the
 * status stored in the app.
 */
package com.Velmevo.djlosdol.dennycaknan;

import static com.Velmevo.djlosdol.dennycaknan.Audioplayer_1617202933_956abc9233_PlaylistManager.*;
import static com.Velmevo.djlosdol.dennycaknan.Audioplayer_1617203011_6d8aeccf89_PlaylistManagerTest.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own names; the shared Playlist code is covered through the 6d8aeccf89 manager. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1617202933_956abc9233_PlaylistManagerTest {
    /**
     * Actions and broadcasts carry this manager's own prefix, while extras keep the shared
     * PlaylistManager prefix.
     */
    static final String D = "com.exampledev.djlosdol.dennycaknan.", P = D + "Audioplayer_1617202933_956abc9233.PlaylistManager.", A = P + "action.";

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before each test.
        setCurrentPlaylist(null);
        setUpHost(Audioplayer_1617202933_956abc9233_PlaylistManager.class, P + "broadcast.", D + "PlaylistManager.extra.");
    }

    String run(Intent... in) {
        // Joins the broadcasts the host saw with the stored status, giving e.g.
        // "PLAYLIST_SAVED:null SAVED".
        return host(in) + readStatus(app);
    }

    @Test
    public void roundTripUsesItsNames() throws Exception {
        Playlist p = playlist("q", "a");
        setCurrentPlaylist(p);
        assertEquals("PLAYLIST_SAVED:null SAVED", run(job(A + "SAVE", "r")));
        assertEquals("r", sent(0, "FILENAME"));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED:null FRESH", run(createLoadIntent(app, "r")));
        assertEquals("q", sent(0, "PLAYLIST_ID"));
        assertEquals(tracks(p), tracks(getCurrentPlaylist()));
        // Expand appends the bundled tracks and then saves, which is why two broadcasts arrive.
        assertEquals("PLAYLIST_EXPANDED:null PLAYLIST_SAVED:null SAVED", run(expand(A + "EXPAND", "r")));
        assertEquals(BUNDLED, tracks(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
        java.nio.file.Files.write(app.getFileStreamPath("bad").toPath(), "not json".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING ERROR_LOADING", run(job(A + "LOAD", "bad")));
        assertTrue(app.getFileStreamPath("r").setLastModified(System.currentTimeMillis() - 2 * H));
        // Once backdated past the given maximum age, the file is reported STALE and is not loaded.
        assertEquals("PLAYLIST_NOT_LOADED:STALE STALE", run(job(A + "LOAD", "r").putExtra(x + "MAX_AGE_MILLISECS", H)));
        setCurrentPlaylist(null);
        assertEquals("ERROR:ERROR_EXPANDING ERROR_EXPANDING", run(expand(A + "EXPAND", null)));
        assertEquals("ERROR:CANCELLED_LOADING CANCELLED_LOADING", run(job(A + "LOAD", "r"), job(A + "CANCEL", null)));
        assertNull(getCurrentPlaylist());
    }
}
