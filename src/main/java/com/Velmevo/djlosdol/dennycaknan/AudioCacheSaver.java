/*
 * Persists an in-memory listing on request: it looks up the map registered for the file name,
 * writes it through AudioCacheMap.write on the worker thread and broadcasts the outcome locally.
 * Its foreground notification is shared with AudioCacheUpdater.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and answers SAVED or ERROR with
 * FILENAME. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from the updater's id 2, so each service owns its own foreground notification.
     */
    private static final int FOREGROUND_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The silent notification the saver and the updater show while they write a listing.
     */
    static Notification foregroundNotification(Context context) {
        // No title or text is set; the small icon and service category are all it carries, on
        // AudioCacheService's channel.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start on the main thread, before the request is queued. A service started
        // with startForegroundService must call startForeground soon, or the system stops it.
        startForeground(FOREGROUND_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name, and the file is then left
        // untouched.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.musicapp.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.musicapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
