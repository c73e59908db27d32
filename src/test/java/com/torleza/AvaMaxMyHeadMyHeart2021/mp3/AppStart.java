package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and prints what the launcher screen shows. This is the README's start
 * command, not a test: the test run leaves it out, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.run();
        System.out.println("== " + activity.getTitle() + " ==");
        final RecyclerView grid = activity.findViewById(R.id.tracks);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("[ " + ((TextView) grid.getChildAt(i)).getText() + " ]");
        }
        host.stop();
    }
}
