package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioPlayerActivity$16 implements ItemLoader.LoadListener
{
    AudioPlayerActivity$16(AudioPlayerActivity audioplayer, AudioItem item)
    {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // Passes the result back together with the item it was requested for.
        AudioPlayerActivity.playLoadedTrack(outer, item, result);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the message. Other codes are ignored.
        if(i == -3 || i == -1)
            outer.errorMessage = s;
    }

    final AudioPlayerActivity outer;
    final AudioItem item;
}
