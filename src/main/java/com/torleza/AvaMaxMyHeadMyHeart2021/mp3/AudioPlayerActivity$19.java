package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.widget.Toast;

final class AudioPlayerActivity$19
    implements Runnable
{
    AudioPlayerActivity$19(AudioPlayerActivity audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 before the toast so it does not stay open.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioPlayerActivity outer;
}
