/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through LocalBroadcastManager broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader, accepts it only if it is young enough, and stores it as the static
 * currentPlaylist. EXPAND and SAVE then work on that stored playlist, so they need an earlier load
 * or expansion. Each step records a PlaylistStatus both in the status field and in
 * SharedPreferences, where static helpers can read it from other components. A CANCEL intent is
 * handled early, on the main thread in onStartCommand, by flagging the running loader or expander
 * before the queued work reaches it.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617203011_6d8aeccf89_PlaylistManager extends IntentService {

    // Constants
    private static final String PREFIX = "com.example.musicplayer";
    /**
     * Every action name, broadcast name and the preference file name is built from this string, so
     * changing it changes each name that senders and receivers must match.
     */
    private static final String AUDIO_SERVICE_PACKAGE = PREFIX + ".Audioplayer_1617203011_6d8aeccf89";

    private static final String ACTION_PREFIX = AUDIO_SERVICE_PACKAGE + ".PlaylistManager.action.";
    public static final String BROADCAST_PREFIX = AUDIO_SERVICE_PACKAGE + ".PlaylistManager.broadcast.";

    public static final String EXTRA_PREFIX = PREFIX + ".PlaylistManager.extra.";
    public static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String PREF_STATUS = "STATUS";

    static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, and the product fits in an int before it
     * widens to long. It is used only when a LOAD intent carries no MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * Names the SharedPreferences file that holds the persisted status under PREF_STATUS.
     * getStatus reads the same file, so both sides must keep using this name.
     */
    public static final String PREF_KEY = AUDIO_SERVICE_PACKAGE + "." + "PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    // Local variables
    private static Playlist currentPlaylist;
    /**
     * These fields are shared between the worker thread (onHandleIntent) and the main thread
     * (onStartCommand, onDestroy), and volatile makes each write visible to the other thread. The
     * currentPlaylist field above is static, so it is kept across service instances and is what
     * EXPAND and SAVE read.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL, and nothing in this class clears it. For the rest of this instance,
     * later LOAD requests end as CANCELLED_LOADING and EXPAND requests skip expansion.
     */
    private volatile boolean cancelled;

    /**
     * Creates an Intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617203011_6d8aeccf89_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        // Zero turns off the age check in loadPlaylist (maxAgeMillisecs <= 0), so a load started
        // through this helper accepts a file of any age instead of using the one-day default.
        serviceIntent.putExtra(MAX_AGE_MILLISECS, 0l);
        return serviceIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent joins the worker queue, so a cancel
            // reaches a load or expansion that is already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loader that is still reading or writing is marked
        // cancelled, and an expander that is running or started is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Get the playlist file
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME);
                // When the extra is absent, the one-day default applies. createLoadIntent always
                // passes 0, which disables the check.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // A result counts only if no cancel flag is set on the service, the loader or
                    // the expander; otherwise even a playlist that was read is dropped and
                    // CANCELLED_LOADING is reported. AudioService has already received that
                    // playlist inside loadPlaylist by this point.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // Broadcast the playlist if we have one
                        if (playlist != null) {
                            // This also makes the playlist currentPlaylist for later EXPAND and
                            // SAVE requests. A null playlist means stale, missing or unreadable,
                            // and the status sent with the not-loaded broadcast (STALE, NOT_FOUND
                            // or ERROR_LOADING) tells which.
                            broadcastPlaylistLoaded(playlistFilename, playlist);
                        } else {
                            // Broadcast the event that we didn't get a playlist
                            broadcastPlaylistNotLoaded(playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    // A null or empty filename ends here. The filename extra is added to the error
                    // only when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Prepare the variables
                boolean saveAfterExpanding = false;
                String playlistFilename = null;
                // The playlist is read once into a local, so a setCurrentPlaylist call from
                // another thread during expansion does not change the playlist being expanded or
                // its id.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Missing ids default to 0. All four must name string-array resources, because
                    // getStringArray throws Resources.NotFoundException for an unknown id and
                    // nothing here catches it.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME);
                    // Saving needs both the SAVE_AFTER_EXPANDING extra and a non-empty filename. A
                    // null filename passes this test and is then rejected by savePlaylist, which
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // Expand the playlist
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(
                                sourcePlaylist,
                                filesResId,
                                titlesResId,
                                descriptionsResId,
                                trackTypesResId);
                    }
                    // This check runs after expandPlaylist returns. A cancel that arrives
                    // mid-expansion therefore reports CANCELLED_EXPANDING and discards any
                    // playlist the expander still produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Flag that the playlist has been expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast below then
                        // makes it currentPlaylist too.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast the playlist
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs only after the expanded playlist is broadcast and stored
                        // as currentPlaylist, so SAVED or ERROR_SAVING follows EXPANDED.
                        if (saveAfterExpanding) {
                            // Now save the playlist to a file
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so neither the filename nor the id is known
                    // and the error carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // Prepare the variables
                String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME);
                // Save the playlist
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // We've already cancelled the requests, so do nothing here
            }
        }
    }

    /**
     * Each call builds a new expander and stores it in playlistExpander, so onStartCommand and
     * onDestroy can cancel it. The four resource arrays and the source title, author, description
     * and comment go to expand. The method returns null when resources or the source playlist is
     * null.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources res = getResources();
        if (res == null || playlist == null)
            return null;
        // Expand the tracks in the playlist
        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
        if (playlistExpander == null)
            return null;
        // Get the resources
        final String[] files = res.getStringArray(filesResId);
        final String[] titles = res.getStringArray(titlesResId);
        final String[] descriptions = res.getStringArray(descriptionsResId);
        final String[] trackTypes = res.getStringArray(trackTypesResId);
        Playlist.PlaylistExpander expander = playlistExpander;
        expander.title = playlist.title;
        expander.author = playlist.author;
        expander.description = playlist.description;
        expander.comment = playlist.comment;
        return expander.expand(files, titles, descriptions, trackTypes)
                .build();
    }

    /**
     * Every failure path uses this one action, and receivers tell the stages apart by
     * EXTRA_STATUS. That value comes from the status field, so setStatus must run before this
     * call.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // Broadcast the event that we didn't get a playlist
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before sending, so a receiver that reacts to the broadcast
            // can already read it through getCurrentPlaylist. broadcastPlaylistLoaded keeps the
            // same order.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
        if (playlist != null) {
            // Broadcast the playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Set the status for the service
     *
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first and then the persisted copy. Broadcasts built on this thread and
        // readers of getStatus in other components therefore see the same value.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Saves a status to the shared preferences
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs; apply would return before the write finished.
                editor.commit();
            }
        }
    }

    /**
     * Loads the playlist from a file
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Load the playlist from the file
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            Playlist playlist = null;
            try {
                // The time is taken before reading, so time spent reading is not counted in the
                // file's age.
                final long nowTime = System.currentTimeMillis();
                playlistLoader.read(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long lastModified = playlistLoader.timestamp;
                    final long age = nowTime - lastModified;
                    // Example with the one-day limit of 86,400,000: a timestamp 90,000,000 ms
                    // before nowTime gives an age of 90,000,000, which fails the test, so the
                    // result is STALE with a null playlist. A timestamp later than nowTime gives a
                    // negative age, which is also STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // swapping the two catches would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Saves the playlist to a file
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Success returns early. A null playlist, a null or empty filename, or an IOException from
        // write all fall through to ERROR_SAVING and an error broadcast.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistLoader. Because the status is SAVING, onDestroy does
            // not cancel this write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Static, so other classes in this package can install or read the shared playlist that EXPAND
     * and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is converted
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below also counts it, so both return true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the part that ACTION_PREFIX and BROADCAST_PREFIX share, without ".action." or
     * ".broadcast.".
     */
    public static String getActionPrefix() {
        return AUDIO_SERVICE_PACKAGE + ".PlaylistManager.";
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audioplayer_1617203011_6d8aeccf89_PlaylistManager() {
        super("Audioplayer_1617203011_6d8aeccf89_PlaylistManager");
    }

}
