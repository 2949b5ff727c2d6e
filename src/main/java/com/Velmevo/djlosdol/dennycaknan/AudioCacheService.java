/*
 * Keeps an in-memory map of audio items keyed by source URI, starts worker services through
 * intents to download, save and load that map, and reacts to their local broadcasts by updating
 * item status and rebroadcasting events to the app. The string fields currentFile, savingFile,
 * loadingFile and queuedFile record which cache file is active, which is being saved, which is
 * being loaded and which waits to load. The fields activeDownloads and pendingDownloads track
 * downloads this instance is following; when the count reaches zero the service saves any changes
 * and leaves the foreground. A static registry maps cache file names to maps so that a loaded map
 * can be switched in later. onCreate must run first, because it sets broadcastManager and
 * registers the four receivers that every callback here depends on; onDestroy unregisters them,
 * saves if changed and drops the map.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Velmevo.djlosdol.dennycaknan.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by forwarding item queries and updates to the current map in cache, or
 * returning empty defaults once cache has been set to null in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles results from the saver service. Each branch acts only when the FILENAME extra equals
     * savingFile, so results for any other save name are ignored. Each branch then clears
     * savingFile and loads any non-empty queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A successful save is the only place lastSaveTime advances, so only this branch makes
            // hasUnsavedChanges return false.
            if ("com.example.musicapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Example: a status change at 1000 ms and this save at 1500 ms make
                    // lastChangeTime > lastSaveTime false, so saveIfChanged skips writing until
                    // the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.example.musicapp.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.example.musicapp.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(saved);
                    // startSaving refuses a name equal to savingFile, so clearing it here lets the
                    // same file be saved again.
                    savingFile = "";
                    // The queued name is loaded only after the save result arrives, and is then
                    // cleared so it loads once.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Cancellation leaves lastSaveTime unchanged, so the changes still count as
                    // unsaved and the next saveIfChanged writes them again.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.example.musicapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // An error sends the generic ERROR broadcast with an empty FILE extra and, as
                    // with cancel, leaves the changes marked unsaved.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            }
        }
    }

    /**
     * Static, so it outlives any one service instance; created lazily in registerCacheMap as a
     * ConcurrentHashMap, and null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file whose map is in cache; empty means none selected. startDownload
     * stamps it on each download so the downloader receiver can tell current downloads from
     * others.
     */
    private String currentFile = "";
    /**
     * Null until onCreate sets it to empty when the saver receiver is registered.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Any non-empty value is loaded after the next save result; loadFile also clears it when it
     * starts loading the same name.
     */
    private String queuedFile = "";
    /**
     * Passed to every map this class creates or adopts; relays a map's delete result as DELETED,
     * or as ERROR carrying a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialisation; onCreate replaces it if it is null or AudioCacheMap.EMPTY and
     * always attaches statusListener to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Millisecond timestamps compared by hasUnsavedChanges: statusListener, the LOADED branch and
     * a successful merge advance lastChangeTime, and only a SAVED result advances lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalListener;
    /**
     * Incremented by showForegroundNotification, decremented when a followed download ends, and
     * clamped at zero; reaching zero saves changes and removes the foreground notification.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    /**
     * URIs this instance is following; set to null whenever it becomes empty, which is why every
     * use checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to the current map; each status change advances lastChangeTime so a later
     * saveIfChanged writes the map, then it rebroadcasts STATUS_CHANGE with the enum name and
     * forwards the change to any listener set through setStatusListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.musicapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.musicapp.extra.STATUS", status.name());
            intent.putExtra("com.example.musicapp.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles downloader broadcasts. The actions are tested with separate ifs, but an intent has
     * one action, so at most one block runs. A missing or empty FROM_URI returns early in every
     * branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
            // A download counts as current when its tag equals currentFile now; after
            // selectCacheFile switches files, downloads started under the old name no longer
            // match.
            boolean isCurrent = (file != null && file.equals(currentFile));

            if ("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Only items the current map tracks, or downloads tagged with currentFile, update
                // status here; anything else is ignored.
                String uri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // handle only if tracked by the cache or from the current cache listing
                if ( isCurrent || cache.isTracked(uri)) { // item is tracked or file is current

                    // After the item is set to DOWNLOADING, its URI is added to pendingDownloads,
                    // so the later DOWNLOADED, CANCELLED or ERROR branch treats it as followed and
                    // decrements activeDownloads.
                    String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");

                    // Update the status of the download in cache
                    cache.setStatus(uri, DownloadStatus.DOWNLOADING);

                    // Add to pending downloads
                    addPendingDownload(uri);

                    // Notify UI about the change
                    Intent downloading = new Intent();
                    // Relays the start to the app with the source URI and target path.
                    downloading.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.example.musicapp.extra.FROM_URI", uri);
                    downloading.putExtra("com.example.musicapp.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloading);

                }

            }



            // Completion is handled in two parts: status and counters when tracked or current, and
            // forwarding to the updater whenever the tag is not current. A tracked item from
            // another cache file therefore goes through both parts.
            if ("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                if (isCurrent || cache.isTracked(uri)) { // item is tracked or file is current

                    String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");

                    // Update the status of the download in cache
                    cache.setFlag(uri, true);
                    // The flag is set to true before the DOWNLOADED status; deleteFile sets the
                    // same flag back to false after it removes the file.
                    cache.setStatus(uri, DownloadStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false);
                    // The caller's PendingIntent is fired when the download requested autoplay; a
                    // cancelled one is ignored so the bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore a cancelled autoplay intent
                            }
                        }
                    }

                    // Check if this file was one that was initiated by local sender
                    boolean decrement = isCurrent || isPendingDownload(uri);

                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        // decrement was worked out before this removal because isPendingDownload
                        // reads this set; dropping an empty set restores the null-means-none rule.
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Notify UI about the change
                    broadcastDownloaded(uri, toPath);

                    // Decrement the download count and remove notification if appropriate
                    if (decrement) {
                        activeDownloads--;
                        // Clamping covers more endings than starts, since DOWNLOADING adds URIs to
                        // the set without incrementing. At zero, pending changes are saved and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

                // downloads for another cache file are recorded by the updater
                if (!isCurrent) {

                    // Forwards downloads tagged with another cache file to AudioCacheUpdater, but
                    // only when the file name, URI and path are all non-empty.
                    String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");

                    if (file != null && file.length() > 0 &&
                        uri != null && uri.length() > 0 &&
                        toPath != null && toPath.length() > 0) {

                        Intent update = new Intent("com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, // Uri
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // The original extras are copied first, so the three puts below override
                        // any extras with the same keys and pass the file, URI and path as
                        // AUDIO_CACHE_FILENAME, KEY and PATH.
                        if (intent != null) {
                            update.putExtras(intent.getExtras());
                        }
                        update.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", file);
                        update.putExtra("com.example.musicapp.extra.KEY", uri);
                        update.putExtra("com.example.musicapp.extra.PATH", toPath);
                        // Started as a foreground service through ContextCompat, which picks the
                        // platform call that matches the API level.
                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }

                }

            }



            // Progress updates only the shared notification; the item's status in the map is left
            // unchanged.
            if ("com.example.musicapp.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // handle only if tracked by the cache or from the current cache listing
                if (isCurrent || cache.isTracked(uri)) { // item is tracked or file is current

                    // Handle progress

                    long current = intent.getLongExtra("com.example.musicapp.extra.PROGRESS_BYTES", 0);
                    // Missing byte counts default to 0; both values are cast to int for
                    // setProgress.
                    long total = intent.getLongExtra("com.example.musicapp.extra.TOTAL_BYTES", 0);

                    // Set the progress indicator
                    String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
                    // Shows just the last path segment, for example "/data/app/files/song.mp3"
                    // becomes "song.mp3".
                    String filename = toPath != null ? fileNameOf(toPath) : "";

                    // Update the progress on the main notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) current, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(FOREGROUND_SERVICE_ID, notification);

                }

            }



            if ("com.example.musicapp.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // Cancel follows the completion path, but sends no broadcast to the app: status
                // becomes CANCELLED, the URI leaves the set and the counter drops if followed.
                if (isCurrent || cache.isTracked(uri)) { // item is tracked or file is current

                    // Update the status of the download in cache
                    cache.setStatus(uri, DownloadStatus.CANCELLED);

                    // Handle cancel
                    boolean decrement = isCurrent || isPendingDownload(uri);  // Check if this file was one that was initiated by the local client

                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        // As in the DOWNLOADED branch, decrement was taken before this removal,
                        // because the removal changes what isPendingDownload returns.
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the download count and remove notification if appropriate
                    if (decrement) {
                        // Reaching zero here also saves and leaves the foreground, so a cancelled
                        // last download still persists earlier changes.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            }



            if ("com.example.musicapp.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // Errors set ERROR status and always notify the app, whether or not this instance
                // was following the download.
                if (isCurrent || cache.isTracked(uri)) { // item is tracked or file is current

                    cache.setStatus(uri, DownloadStatus.ERROR);

                    // Notify caller about the error
                    String errorMessage = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");
                    // The downloader's message is sent in the FILE extra; with no message,
                    // broadcastError sends an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.example.musicapp.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }

                    // Check if this file was one that was initiated by local sender
                    if (isCurrent || isPendingDownload(uri)) {

                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            // Here the set is cleared and the counter decremented only for
                            // followed downloads; untracked errors leave activeDownloads
                            // unchanged.
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the download count and remove notification if appropriate
                        activeDownloads--;
                        // Same clamp-then-save-then-stop order as the other endings, so the last
                        // failing download still ends the foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }

                }

            }

        }
    }

    /**
     * Null-safe membership test: false when the set is null, which stands for no followed
     * downloads, or when uri is null.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Handles results from AudioCacheUpdater, keyed by KEY and PATH extras. Only SAVED notifies
     * the app; CANCELLED and ERROR just end the bookkeeping for followed URIs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String uri = intent.getStringExtra("com.example.musicapp.extra.KEY");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.example.musicapp.extra.PATH");

                // Autoplay is fired here from this broadcast's own extras before the pending
                // check, so it runs for followed and other URIs alike.
                boolean autoplay = intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore a cancelled autoplay intent
                        }
                    }
                }

                // If the file was one that was initiated by this local instance...
                if (isPendingDownload(uri)) {

                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        // A followed URI is removed, announced as downloaded and counted down,
                        // with the same clamp, save and stop sequence used in the downloader
                        // receiver.
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, toPath);

                    // Decrement the download count and remove notification if appropriate
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                } else { // the file came from another instance of audiocache

                    // URIs not followed here are still announced, so listeners learn about files
                    // recorded for another cache file.
                    broadcastDownloaded(uri, toPath);

                }

            }

            else if ("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.example.musicapp.extra.KEY");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // An updater cancel changes no item status and sends nothing to the app; it only
                // releases a followed URI and its share of activeDownloads.
                if (isPendingDownload(uri)) {

                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the download count and remove notification if appropriate
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }

            }

            else if ("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.example.musicapp.extra.KEY");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // An updater error likewise only releases the followed URI; no ERROR broadcast is
                // sent from this branch.
                if (isPendingDownload(uri)) {

                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the download count and remove notification if appropriate
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }

            }

        }
    }

    /**
     * Creates the set on first use; a URI that is already present is not added twice, because it
     * is a set.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }



    /**
     * Handles loader results. Results tagged MERGE_AND_DELETE come from mergeAndDeleteFile and go
     * through switchAndMergeFile; the rest apply only to currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.musicapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // A merge result makes the map registered under this file the current map,
                    // merged with the old items; on success lastChangeTime advances so the merged
                    // map is saved later.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (switchAndMergeFile(AudioCacheService.this, file)) {
                            // Update last change time
                            lastChangeTime = System.currentTimeMillis();
                            // Notify caller that the file has been loaded
                            broadcastLoaded(file);
                        }
                        // Returns whether or not the merge succeeded, so a merge never changes
                        // loadingFile.
                        return;
                    } else {
                        // A load is applied only if the file is still currentFile; a load that
                        // finishes after the user has moved to another file just clears
                        // loadingFile.
                        if (file.equals(currentFile)) {
                            // keepCurrent true merges items already in cache into the registered
                            // map when the two are different maps. If no map is registered,
                            // switchToFile builds an empty one and starts another load.
                            switchToFile(file, true);
                            if (file.equals(queuedFile)) queuedFile = "";
                            // Update last change time
                            lastChangeTime = System.currentTimeMillis();
                            // Notify caller that the file has been loaded
                            broadcastLoaded(file);
                            // Cleared last, after switchToFile, because switchToFile may call
                            // loadFile, which skips a name that still equals loadingFile.
                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            // Loaded and registered for a later switch; the file may be loaded again.
                            loadingFile = "";
                        }
                    }
                }
            }

            else if ("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                // Cancel and error are reported only for the load this instance is waiting on;
                // results for other names are dropped.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }

            } else if ("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false);
                // For a merge, the missing file is recorded in preferences so mergeAndDeleteFile
                // won't request it again; nothing is broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, file);
                    return;
                }

                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.example.musicapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

                // A merge error records nothing, so a later mergeAndDeleteFile call for the same
                // file will try again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    return;
                }

                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

            }
        }
    }

    /**
     * Static and works on the given service. Example: with currentFile "a" and file "b" registered
     * as map M, M takes the service's listeners, merges the old map, becomes service.cache and is
     * registered under "a". The stored "b" file is then deleted in the background, "b" is marked
     * not found and removed from the registry, and true is returned. It returns false for an empty
     * or current name, or when nothing is registered.
     */
    static boolean switchAndMergeFile(AudioCacheService service, String file) {
        if (file != null && file.length() > 0 && !file.equals(service.currentFile)) {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                return false;
            }
            if (map != null) {
                //Swap deleteListener and statusListener on the items
                map.deleteListener = service.deleteListener;
                // Both listeners are moved onto the adopted map so its deletes and status changes
                // reach this service's broadcasts.
                map.statusListener = service.statusListener;
                if (map != service.cache) {
                    if (service.cache != null) {
                        map.mergeFrom(service.cache);
                    }
                }
                service.cache = map;
                // Registered under currentFile rather than file, because the merged map now
                // belongs to the active cache file.
                registerCacheMap(service.currentFile, service.cache);
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            final File fromFile = service.getFileStreamPath(file);
            final String fromPath = fromFile.getAbsolutePath();
            if (fromFile.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The result of the delete is not used
                    }
                });
                deleteTask.execute(fromPath);
            }
            // Marked even if no file existed on disk, so later merge requests for this name stop
            // early.
            markFileNotFound(service, file);
            if (file != null && file.length() > 0 && cacheRegistry != null) {
                cacheRegistry.remove(file);
            }
            return true;
        }
        return false;
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The last '/' wins; backslash is searched only when no '/' exists. For example "a\\b.mp3"
     * gives "b.mp3", "x/y\\z" gives "y\\z", and null gives an empty string.
     */
    static String fileNameOf(String pathname) {
        if (pathname == null) return "";
        int index = pathname.lastIndexOf('/');
        if (index < 0) {
            index = pathname.lastIndexOf('\\');
        }
        if (index >= 0) return pathname.substring(index + 1);
        else return pathname;
    }

    /**
     * Ignores a null or empty name; a null map removes that name's entry instead of storing null.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(file, map);
                } else {
                    cacheRegistry.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for an unregistered
     * name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(file);
            }
        }
        return null;
    }

    /**
     * Mark a file as not existing, so that it is not merged again.
     * @param file
     */
    private static void markFileNotFound(Context ctx, String file) {
        // Written under the "notfound_" prefix in the "AudioCacheService" preferences that
        // mergeAndDeleteFile reads; apply() commits in memory at once and writes to disk in the
        // background.
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered before the saver starts, and savingFile is set so the saver receiver can match
     * the result.
     */
    private void startSaving(String filename, AudioCacheMap itemsMap) {
        if (filename != null && filename.length() > 0 && itemsMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, itemsMap);
            intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes file current. A registered map is adopted with this service's listeners, and also
     * merged with the old items when keepCurrent is true. With no registered map, an empty one is
     * registered and filled by an asynchronous load.
     */
    private void switchToFile(String file, boolean keepCurrent) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(file);
        if (newMap == null) {
            // Until LOADED arrives the current map is empty, so item queries in that gap return
            // defaults from the new map.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;  // Notify listener of changes
            registerCacheMap(file, cache);
            loadFile(file);
        } else {
            newMap.deleteListener = deleteListener; // Notify caller of deletes
            newMap.statusListener = statusListener;   // Notify listener of changes
            if (keepCurrent) {
                if (cache != null && newMap != cache) {
                    newMap.mergeFrom(cache);
                }
            }
            cache = newMap;
        }
        // Set after the map switch so the LOADED result for this file matches currentFile in the
        // loader receiver.
        currentFile = file;
    }

    /**
     * Saves under currentFile; with no current file startSaving ignores the empty name, so the
     * changes stay marked unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Shared by startForeground and the progress updates so a single notification is shown and
     * replaced.
     */
    private static final int FOREGROUND_SERVICE_ID = R.id.audio_download_notification;

    /**
     * Each call raises activeDownloads, one for each startDownload that gets past its early
     * returns; the download endings lower it again.
     */
    private void showForegroundNotification(Notification notification) {
        // Bump up the notification counter every time it is shown
        activeDownloads++;
        startForeground(FOREGROUND_SERVICE_ID, notification);


    }

    /**
     * Built once and reused, so settings such as the content text stay from the last call until
     * changed; startDownload resets the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // load a file from disk
    final void loadFile(String filename) {
        // Skips a name already being loaded; loadingFile is set before the service starts so the
        // loader receiver can match its result.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // clear the queue if the same file was queued
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration needs it set first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * These item setters are no-ops once onDestroy has set cache to null.
     */
    public final void setItemProgress (String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    public final void setItemStatusWithProgress(String filename, int progress, DownloadStatus status) {
        if (cache != null) {
            cache.setStatusWithProgress(filename, progress, status);
        }
    }

    public final void setItemStatus(String filename, DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    // If download is not in progress, this will start it
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // An already-followed URI returns true without a second request; a null uri gets past this
        // check and is rejected by the one below.
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }

        // Don't start download if it is already cached
        if (!overwrite && cache.isCached(uri)) {
            // Skips the download when the item is cached and its file exists: status becomes READY
            // and ALREADY_IN_CACHE is sent. If the file is gone, a new download starts.
            final String toPath = cache.getPath(uri);
            if (new File(toPath).exists()) {
                cache.setStatus(uri, DownloadStatus.READY);
                broadcastAlreadyInCache(uri, toPath);
                return true;
            }
        }

        // Network is checked before the notification, so a refused start doesn't raise
        // activeDownloads.
        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        // Enters the foreground before the downloader starts, raising activeDownloads.
        showForegroundNotification(getNotificationBuilder()
                .setContentText( "")
                .build());

        cache.setStatus(uri, DownloadStatus.QUEUED);

        File mediaStorageDir = new File(cache.getDirectory());
        mediaStorageDir.mkdirs();

        // The path is generated and stored first, so TO_PATH is read back from the map and matches
        // what the map records.
        final String basePath = cache.generatePath(uri);
        cache.setPath(uri, basePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", cache.getPath(uri));

        intent.putExtra("com.example.musicapp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.musicapp.extra.AUTOPLAY", autoplay);
        // The downloader receiver compares this tag with currentFile to decide whether the
        // download is current.
        intent.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.example.musicapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.example.musicapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Always false here; the overwrite parameter only bypasses the cached-file check above.
        intent.putExtra("com.example.musicapp.extra.OVERWRITE", false);

        // Lists text/html as an unacceptable MIME type for the downloader.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Recorded as followed only after the downloader has been started.
        addPendingDownload(uri);

        return true;

    }

    /**
     * Returns an empty string once cache is null.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) return cache.getDirectory();
        else return "";
    }

    /**
     * file must not be null; an empty name or the current name changes nothing.
     */
    @Override
    public final void selectCacheFile(String file) {
        if (file.length() <= 0) return;
        if (cache != null) {
            if (file.equals(currentFile)) return; // No changes
            // With a current file, the old map stays registered and is saved before the switch,
            // and the new file's map is not merged with it. With no current file, the unnamed
            // items are merged into the new map.
            if (currentFile != null && currentFile.length() > 0) {
                // Keep current list in the registry
                registerCacheMap(currentFile, cache);
                // Save current list to file
                saveCache(currentFile);
                switchToFile(file, false);
            } else {
                switchToFile(file, true);
            }
        } else {
            // After onDestroy cache is null, so there is nothing to merge.
            switchToFile(file, false);
        }
    }

    /**
     * Requests a merge load of another cache file; the loader receiver finishes it through
     * switchAndMergeFile. file must not be null.
     */
    @Override
    public final void mergeAndDeleteFile(String file) {
        if (file.length() <= 0) return;

        // we have previously checked and failed to find this, don't try again.
        boolean isNotFound = false;
        if (file.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + file, false);
            }
        }
        // A file already recorded as not found by markFileNotFound is never requested again.
        if (isNotFound) {
            return;
        }

        // do not load file if it is currently being used
        if (!file.equals(currentFile)) {
            // load merge and delete file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            // Skipped for the current file; the MERGE_AND_DELETE flag is echoed back so the loader
            // receiver chooses the merge path.
            intent.putExtra("com.example.musicapp.extra.FILENAME", file);
            intent.putExtra("com.example.musicapp.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public final void setItemFlag(String filename, boolean flag) {
        if (cache != null) {
            cache.setFlag(filename, flag);
        }
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String filename) {
        return startDownload(filename, false, false, null);
    }

    /**
     * A cancel is sent only for items that are QUEUED or DOWNLOADING; the outcome comes back as a
     * CANCELLED broadcast from the downloader.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }

        DownloadStatus status = cache.getStatus(uri);
        if (status == DownloadStatus.QUEUED || status == DownloadStatus.DOWNLOADING) {
            Intent intent = new Intent("com.example.musicapp.FileDownloader.action.CANCEL", null, // Uri
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.musicapp.extra.FROM_URI", uri);
            intent.putExtra("com.example.musicapp.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns true for any cached item, even while its deletion is still running, and false for
     * items that are not cached or for bad input. An empty stored path returns true and changes
     * nothing.
     */
    @Override
    public final boolean deleteFile(final String filename) {
        if (cache == null || filename == null || filename.length() <= 0) {
            return false;
        }
        if (cache.isCached(filename)) {
            final String filePath = cache.getPath(filename);
            if (filePath == null || filePath.length() <= 0) {
                return true;
            }
            if (new File(filePath).exists()) {
                // On success the callback clears the flag, sets READY and sends DELETED; on
                // failure it sends an ERROR with a message and leaves the status unchanged.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cache.setFlag(filename, false);
                            cache.setStatus(filename, DownloadStatus.READY);
                            broadcastDeleted(filename, filePath);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                deleteTask.execute(filePath);
            } else {
                // A file that is already gone is reset straight away, with no DELETED broadcast.
                cache.setFlag(filename, false);
                cache.setStatus(filename, DownloadStatus.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        externalListener = listener;
    }

    /**
     * With no map, the empty item from CacheItem.empty() is returned instead of null.
     */
    @Override
    public final CacheItem getItem(String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean isItemTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        return (cache != null ? cache.getPath(key) : "");
    }

    @Override
    public final String getItemFileName(String key) {
        return (cache != null ? cache.getFileName(key) : "");
    }

    /**
     * Each broadcast below carries CATEGORY_DEFAULT, the same category that every filter in
     * onCreate adds.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, so receivers get a failure with no file name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message and the file name in separate extras, unlike the downloader error branch.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.musicapp.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache( final String uri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted( String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A strict comparison: a change and a save in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients this service instance through LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Must match the channel passed to the notification builder, or the foreground notification
     * has no channel on API 26 and later.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any receiver is registered, because registration and every broadcast helper
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Register the notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on API 26 and later. It has low importance, is hidden on
            // the lock screen, and shows no badge, lights or vibration.
            NotificationChannel backgroundNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            backgroundNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            backgroundNotificationChannel.setShowBadge(false);
            backgroundNotificationChannel.enableLights(false);
            backgroundNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(backgroundNotificationChannel);
        }


        // Replaces the initial map if it is missing or is the shared EMPTY map, then attaches
        // statusListener so changes are broadcast and counted.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Listen for downloader updates
        if (downloaderReceiver == null) {
            // Each receiver is registered only if it doesn't already exist, with a filter listing
            // every action its onReceive handles.
            IntentFilter downloaderFilter = new IntentFilter("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.musicapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.musicapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.musicapp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty savingFile and loadingFile, rather than null, lets the
                // first save or load for any name go ahead.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Registers the receiver for results from AudioCacheUpdater.
        if (updaterReceiver == null) {
            // Listen for cache file save notifications and errors from AudioCacheUpdater
            IntentFilter updaterFilter = new IntentFilter("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Receivers are unregistered first so no broadcast can arrive while the map is being saved and
     * dropped.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps the final saveIfChanged below from being blocked by a
            // save still in flight.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it changed since the last save
        saveIfChanged();

        // Listeners are detached after the save, so stray status changes on the old map no longer
        // broadcast; a later API call sees a null cache and returns defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent and its action must not be null; an unknown action falls through and
        // the service just returns.
        String action = intent.getAction();

        if (action.equals("com.example.musicapp.AudioCache.action.START")) {

            // Nothing to do for this action

        } else if (action.equals("com.example.musicapp.AudioCache.action.SAVE_CACHE")) {

            // With no FILENAME, the current file is used; if neither exists, startSaving or
            // loadFile ignores the empty name.
            String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, nothing is written unless a change happened after the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.musicapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(file);
            }

        } else if (action.equals("com.example.musicapp.AudioCache.action.LOAD_CACHE")) {

            String file = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadFile(file);

        } else if (action.equals("com.example.musicapp.AudioCache.action.SET_ITEM")) {

            // Nothing to do for this action

        } else if (action.equals("com.example.musicapp.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.musicapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false);
            // Download requests from intents go through startDownload, with the same cache,
            // network and followed checks as the API call.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.musicapp.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
            deleteFile(uri);
        }
        // Not sticky: if the system kills the service, it is not restarted until the next intent
        // arrives.
        return START_NOT_STICKY;
    }

    private void saveCache(String file) {
        startSaving(file, cache);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
