/*
 * Ties the playlist manager's broadcasts, the track list and two asynchronous reads together on
 * the main thread. A load request is sent at creation; a LOADED or EXPANDED reply fills the list
 * from the manager's current playlist, and NOT_FOUND triggers building the playlist from
 * resources. A tap hands the item to TrackLoader, whose listener swaps in the prepared
 * MediaPlayer. A long press reads tags on a background thread under a progress dialog and a
 * time-out, and the result fills the info fields that managed dialog 2 shows.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: lists the tracks of the app's playlist file, plays a tapped track and shows the
 * info of a long-pressed one. On a first start it builds the playlist from the bundled arrays.
 */
public class Audioplayer_1617203011_6d8aeccf89 extends Activity {

    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Ten seconds before the progress dialog gives way to a toast.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set by TrackLoadListener.onError and read by playTrack right after TrackLoader.load returns.
     */
    String trackErrorMessage;
    /**
     * Filled by TagLoadListener or TagReadFailure, then read by buildTrackInfoText; infoTitle goes
     * straight into the dialog's title.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean showingTrackInfo;

    private final Handler handler = new Handler();
    private final List<AudioItem> tracks = new ArrayList<>();
    private TextView statusView;
    private RecyclerView trackList;
    private MediaPlayer player;
    private String trackInfoText;
    /**
     * Kept so the pending time-out can be removed by reference when a result arrives or a new read
     * starts.
     */
    private Runnable trackInfoTimeout;
    /**
     * The listener of the tag read whose result is awaited; a result for any other is dropped.
     */
    private LoadListener pendingTagRead;

    /**
     * Other NOT_LOADED statuses leave the list as it is. LOADED and EXPANDED both show the
     * manager's current playlist, not anything carried in the broadcast.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1617203011_6d8aeccf89_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.EXTRA_STATUS))) {
                    expandBundledPlaylist();
                }
            } else {
                showTracks(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        statusView = findViewById(R.id.status);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        // The receiver is registered before the load is started, so its reply cannot arrive
        // unheard.
        IntentFilter filter = new IntentFilter(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        filter.addAction(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        filter.addAction(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removes the pending time-out and any tag result already posted, so no dialog or toast
        // follows for a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * A first start: the playlist is built from the bundled arrays and saved for the next start.
     */
    private void expandBundledPlaylist() {
        // The intent carries resource ids rather than the arrays themselves, together with the
        // file name and the save flag.
        Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_FILENAME;
        Audioplayer_1617203011_6d8aeccf89_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1617203011_6d8aeccf89_PlaylistManager.class);
        intent.putExtra(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1617203011_6d8aeccf89_PlaylistManager.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // tracks backs TrackAdapter, so it is refilled in place and the adapter is told; a null
        // playlist leaves the list empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    private void playTrack(AudioItem item) {
        // Cleared first so an earlier failure's message is not shown again; only an error reported
        // during the load call itself reaches statusView.
        trackErrorMessage = null;
        TrackLoader.load(this, item, new TrackLoadListener(this, item));
        if (trackErrorMessage != null) {
            statusView.setText(trackErrorMessage);
        }
    }

    /**
     * Reads the track's tags off the main thread; TagLoadListener or TagReadFailure shows them, or
     * TrackInfoTimeout gives up.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // A previous read's time-out is removed before the new one is posted, so only one is ever
        // pending.
        cancelTrackInfoTimeout(this);
        trackInfoTimeout = new TrackInfoTimeout(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        final LoadListener listener = new TagLoadListener(this, item);
        final Runnable failure = new TagReadFailure(this, item);
        // A newer long press replaces this, and the check below runs on the main thread, so only
        // the latest read's result is delivered.
        pendingTagRead = listener;
        new Thread(() -> {
            Runnable result;
            try {
                TrackTags tags = TrackTags.read(item.location);
                result = () -> listener.onTagsLoaded(tags);
            } catch (RuntimeException e) {
                // Only RuntimeException becomes a failure; if the thread dies of anything else,
                // nothing is posted and the time-out fires after ten seconds.
                result = failure;
            }
            final Runnable deliver = result;
            // Results are handed back to the main thread, where every UI change and every
            // pendingTagRead access happens.
            handler.post(() -> {
                if (pendingTagRead == listener) {
                    deliver.run();
                }
            });
        }).start();
    }

    /**
     * Plays the track that TrackLoader prepared, in place of the one before.
     */
    static void playLoadedTrack(Audioplayer_1617203011_6d8aeccf89 activity, AudioItem item, TrackInfo info) {
        // Only one MediaPlayer is held: the old one is released before the new one is kept and
        // started.
        if (activity.player != null) {
            activity.player.release();
        }
        activity.player = info.player;
        activity.player.start();
        // The duration is in milliseconds: 185000 gives 3 minutes and 5 seconds, as 185000 / 60000
        // = 3 and 185 % 60 = 5.
        activity.statusView.setText(activity.getString(R.string.track_playing, item.title,
                info.duration / 60000, info.duration / 1000 % 60));
    }

    /**
     * Puts the info fields into the text that dialog 2 shows; it is built anew at its next show.
     */
    static void buildTrackInfoText(Audioplayer_1617203011_6d8aeccf89 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoLocation);
        // Managed dialogs are cached by id, so without this showDialog(2) would show the previous
        // track's text.
        activity.removeDialog(2);
    }

    /**
     * Cancels the pending time-out of the tag read.
     */
    static void cancelTrackInfoTimeout(Audioplayer_1617203011_6d8aeccf89 activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /**
     * Drops the pending tag read, so a result that still comes for it is ignored.
     */
    static void dropPendingTagRead(Audioplayer_1617203011_6d8aeccf89 activity) {
        activity.pendingTagRead = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Other ids go to Activity's default, which creates no dialog.
        return super.onCreateDialog(id);
    }

    /**
     * Each listener holds its own activity and item, so a late callback plays exactly the item
     * that was tapped for it, even after a newer tap.
     */
    static final class TrackLoadListener implements TrackLoader.TrackLoaderListener {
        final Audioplayer_1617203011_6d8aeccf89 activity;
        final AudioItem item;
        TrackLoadListener(Audioplayer_1617203011_6d8aeccf89 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info) {
            Audioplayer_1617203011_6d8aeccf89.playLoadedTrack(this.activity, this.item, info);
        }

        @Override
        public final void onError(String message, int result) {
            // The message is kept only for results -3 and -1; all other codes are dropped without a
            // trace.
            if (result == -3 || result == -1) {
                this.activity.trackErrorMessage = message;
            }
        }
    }

    static final class TagLoadListener implements LoadListener {
        final Audioplayer_1617203011_6d8aeccf89 activity;
        final AudioItem item;
        TagLoadListener(Audioplayer_1617203011_6d8aeccf89 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(TrackTags tags) {
            // The progress dialog is removed and the time-out cancelled first, so no toast follows
            // a delivered result.
            this.activity.removeDialog(3);
            Audioplayer_1617203011_6d8aeccf89.cancelTrackInfoTimeout(this.activity);
            this.activity.infoTitle = this.item.title;
            // Null tags leave artist, album and genre as empty strings rather than null. The title and
            // location always come from the item.
            if (tags != null) {
                this.activity.infoArtist = tags.artist;
                this.activity.infoAlbum = tags.album;
                this.activity.infoGenre = tags.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.location;
            Audioplayer_1617203011_6d8aeccf89.buildTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            Audioplayer_1617203011_6d8aeccf89.dropPendingTagRead(this.activity);
            // All info fields are filled before showDialog(2).
            this.activity.showDialog(2);
        }
    }

    static final class TagReadFailure implements Runnable {
        final Audioplayer_1617203011_6d8aeccf89 activity;
        final AudioItem item;
        TagReadFailure(Audioplayer_1617203011_6d8aeccf89 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Takes the same path as TagLoadListener with no tags: blank artist, album, genre and
            // comment, with title and location from the item.
            this.activity.removeDialog(3);
            Audioplayer_1617203011_6d8aeccf89.cancelTrackInfoTimeout(this.activity);
            Audioplayer_1617203011_6d8aeccf89.dropPendingTagRead(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.location;
            Audioplayer_1617203011_6d8aeccf89.buildTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1617203011_6d8aeccf89 activity;
        TrackInfoTimeout(Audioplayer_1617203011_6d8aeccf89 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // pendingTagRead is left set, so a result that arrives after the time-out still opens
            // dialog 2.
            this.activity.removeDialog(3);

            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty subclass; the root of
            // track_item must be a TextView for the cast in onBindViewHolder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind because holders are recycled and must act on the
            // item now at this position.
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
