package com.Velmevo.djlosdol.dennycaknan;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app under Robolectric, its host here: mvn -B test -Dtest=StartApp
 * [-Dplaylist=PATH]. The playlist file at PATH is first put where the player loads it from, as a
 * user pushes it to a device. It prints each track title the list shows and the status line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String playlist = System.getProperty("playlist");
        if (playlist != null && !playlist.isEmpty()) {
            Files.copy(Paths.get(playlist), app.getFileStreamPath(Audioplayer_1617203011_6d8aeccf89.PLAYLIST_FILENAME).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Audioplayer_1617203011_6d8aeccf89 activity = Robolectric.setupActivity(Audioplayer_1617203011_6d8aeccf89.class);
        AppHost.runStartedServices();
        RecyclerView list = activity.findViewById(R.id.tracks);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());
    }
}
