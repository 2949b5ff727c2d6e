/*
 * Marks one download as finished in a listing and persists it at once, whether or not the listing
 * is loaded in memory, then reports the outcome locally. Requests run one at a time on the worker
 * thread, in the foreground like AudioCacheSaver.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Velmevo.djlosdol.dennycaknan.CacheItem.DownloadStatus;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the listing AUDIO_CACHE_FILENAME, which is no longer
 * the current one: in its registered map, else in the file read from the app's files directory,
 * and writes the file. Answers SAVED with the request's extras, or ERROR with KEY. It is started
 * with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int FOREGROUND_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(FOREGROUND_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED requests are handled; any other action, or a null restart intent, is
        // dropped without a broadcast.
        if (intent == null || !"com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.musicapp.extra.KEY");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file throws FileNotFoundException, an IOException, so it ends as
                // ERROR; a map read here is not registered and has no status listener.
                map = AudioCacheMap.read(this, filename);
            }
            // Path and flag are set before the status, so a status listener sees a complete cached
            // item; an untracked key is added here.
            map.setPath(key, intent.getStringExtra("com.example.musicapp.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, DownloadStatus.DOWNLOADED);
            map.write(this, filename);
            broadcast = new Intent("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
            // putExtras copies every extra of the request, so receivers get KEY, PATH and
            // AUDIO_CACHE_FILENAME back.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.example.musicapp.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
