/*
 * Robolectric tests of the Audioplayer_1617203011_6d8aeccf89 activity. They cover the track list
 * built from bundled tracks or the saved playlist file, playing a tapped track, and the info
 * dialog filled from tags read off the main thread. They also cover the timeout and late-result
 * handling of that read, and the grid's column count on wide screens. Playback and tag reads are
 * stubbed through Robolectric's media shadows, and Gate holds a tag read open so it acts like a
 * slow file.
 */
package com.Velmevo.djlosdol.dennycaknan;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1617203011_6d8aeccf89Test {

    static final String WALK = "/sdcard/Music/morning_walk.mp3";
    static final String RAIN = "/sdcard/Music/evening_rain.mp3";
    /**
     * Expected tag lines for a track without tags, with every value blank.
     */
    static final String EMPTY = "Artist: \nAlbum: \nGenre: \n";

    /** Holds a tag read inside the retriever until opened, as a slow file would. */
    static class Gate extends IllegalStateException {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile Thread reader;

        @Override
        public Throwable fillInStackTrace() {
            // The Throwable constructor calls fillInStackTrace before latch is assigned, so the
            // check skips blocking at that point. A later call holds its thread until open runs or
            // five seconds pass.
            if (latch != null) {
                reader = Thread.currentThread();
                try {
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            // super is never called, so no stack trace is recorded.
            return this;
        }

        void open() throws Exception {
            latch.countDown();
            // Waits up to five seconds, 500 rounds of 10 ms, for the released reader to finish,
            // then idles so its posted result is delivered.
            for (int i = 0; i < 500 && (reader == null || reader.isAlive()); i++) {
                Thread.sleep(10);
            }
            idle();
        }
    }

    Audioplayer_1617203011_6d8aeccf89 activity;

    @Before
    public void reset() {
        // The current playlist and the broadcast receivers are static and persist between tests,
        // so both are cleared.
        Audioplayer_1617203011_6d8aeccf89_PlaylistManager.setCurrentPlaylist(null);
        AppHost.dropReceivers();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start() throws Exception {
        activity = Robolectric.setupActivity(Audioplayer_1617203011_6d8aeccf89.class);
        // Runs the services the activity started before the tests look at the list.
        AppHost.runStartedServices();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.tracks);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    static AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is excluded, along with dialogs that are
        // no longer showing.
        return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
    }

    /** Closes the dialog shown, long-presses track i and returns dialog 2 once it shows. */
    ShadowAlertDialog info(int i) throws Exception {
        // Dismissing the old dialog keeps shown() null until the new one appears.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        list().getChildAt(i).performLongClick();
        // Tags are read off the main thread, so the dialog only appears after polling.
        AppHost.await(() -> shown() != null);
        return shadowOf(shown());
    }

    static String fields(String tags, String location) {
        // Expected dialog text: the tag lines, a blank comment, then the location.
        return tags + "Comment: \nLocation: " + location;
    }

    @Test
    public void startListsBundledTracksFirstThenThePlaylistFile() throws Exception {
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(Audioplayer_1617203011_6d8aeccf89.PLAYLIST_FILENAME);
        start();
        assertEquals(List.of("Morning Walk", "Evening Rain"), titles());
        // Starting without a playlist file writes one that holds the bundled tracks.
        assertTrue(Files.readString(file.toPath()).contains("Evening Rain"));

        Files.writeString(file.toPath(), "{\"id\":\"p\",\"tracks\":[{\"title\":\"Night Drive\",\"location\":\"/x\"}]}");
        // Clears the in-memory playlist so the second start reads the edited file.
        reset();
        start();
        assertEquals(List.of("Night Drive"), titles());
    }

    @Test
    public void tapPlaysTrackOrShowsWhyNot() throws Exception {
        // 125000 ms is shown as 2:05, two minutes and five seconds.
        ShadowMediaPlayer.addMediaInfo(toDataSource(WALK), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addException(toDataSource(RAIN), new IOException("gone"));
        start();
        list().getChildAt(0).performClick();
        assertEquals("Morning Walk (2:05)", status());
        // player is private, so it is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertTrue(shadowOf(player).isReallyPlaying());
        list().getChildAt(1).performClick();
        assertEquals("Unable to open " + RAIN, status());
    }

    @Test
    public void onlyErrorsMinusOneAndMinusThreeAreKept() throws Exception {
        start();
        // Only -1 and -3, the codes TrackLoader sends, replace the kept message; -2 leaves it as
        // it was.
        Audioplayer_1617203011_6d8aeccf89.TrackLoadListener listener = new Audioplayer_1617203011_6d8aeccf89.TrackLoadListener(activity, null);
        listener.onError("open", -1);
        assertEquals("open", activity.trackErrorMessage);
        listener.onError("prepare", -3);
        assertEquals("prepare", activity.trackErrorMessage);
        listener.onError("other", -2);
        assertEquals("prepare", activity.trackErrorMessage);
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(WALK, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(WALK, METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(WALK, METADATA_KEY_GENRE, "Folk");
        start();
        ShadowAlertDialog dialog = info(0);
        assertEquals("Morning Walk", dialog.getTitle());
        assertEquals(fields("Artist: Ann\nAlbum: Dawn\nGenre: Folk\n", WALK), dialog.getMessage());
        // Eleven seconds is past the ten after which a stuck read shows a toast, so the absence of
        // a toast shows that a finished read raises none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsEachTracksOwnFields() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(WALK, METADATA_KEY_ARTIST, "Ann");
        start();
        info(0);
        ShadowAlertDialog dialog = info(1);
        assertEquals("Evening Rain", dialog.getTitle());
        assertEquals(fields(EMPTY, RAIN), dialog.getMessage());

        // A retriever that fails also yields blank tags rather than an error.
        ShadowMediaMetadataRetriever.addException(toDataSource(WALK), new IllegalArgumentException());
        dialog = info(0);
        assertEquals("Morning Walk", dialog.getTitle());
        assertEquals(fields(EMPTY, WALK), dialog.getMessage());
    }

    @Test
    public void tagReadTimesOutWithToast() throws Exception {
        Gate gate = new Gate();
        // Blocks WALK's tag read so it is still running when the timeout passes.
        ShadowMediaMetadataRetriever.addException(toDataSource(WALK), gate);
        start();
        list().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Releases the stuck reader so it ends within the test.
        gate.open();
    }

    @Test
    public void lateTagResultIsIgnored() throws Exception {
        Gate gate = new Gate();
        ShadowMediaMetadataRetriever.addException(toDataSource(WALK), gate);
        start();
        list().getChildAt(0).performLongClick();
        // Opening track 1's info while track 0's read is stuck makes that read's result late.
        assertEquals("Evening Rain", info(1).getTitle());
        gate.open();
        // The late result replaces neither the kept title nor the dialog.
        assertEquals("Evening Rain", activity.infoTitle);
        assertEquals("Evening Rain", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1200dp-h800dp")
    public void wideScreenHasMoreColumns() throws Exception {
        start();
        int wide = ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
        RecyclerView view = list();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        // Removing the list and adding it back must leave its column count unchanged.
        parent.addView(view);
        assertEquals(wide, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
        // A 360dp phone screen must get fewer columns than the 720dp one.
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp");
        start();
        int phone = ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
        assertTrue(wide + " > " + phone, wide > phone);
    }
}
