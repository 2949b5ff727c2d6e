/*
 * Loads one listing per request on the IntentService worker thread: it reads the file into an
 * AudioCacheMap, hands that map to AudioCacheService, then broadcasts the outcome locally. An
 * absent file is its own result, not an error.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache listing file named by FILENAME, registers it with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent comes from a restart of the service; nothing is loaded or broadcast then.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass; a missing listing is expected, so no
            // trace is printed.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.musicapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.musicapp.extra.FILENAME", filename);
        // Only passed through, false by default; the loader itself does not act on it.
        broadcast.putExtra("com.example.musicapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
