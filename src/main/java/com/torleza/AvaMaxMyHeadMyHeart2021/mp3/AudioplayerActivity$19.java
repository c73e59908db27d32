/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text; it needs only
 * the activity.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    AudioplayerActivity$19(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    final AudioPlayerActivity activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
