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
    public final void onStatus(String message, int code)
    {
        // Only the failed and not-started codes record the message. Other codes are ignored.
        if(code == ItemLoader.STATUS_FAILED || code == ItemLoader.STATUS_NOT_STARTED)
            outer.errorMessage = message;
    }

    final AudioPlayerActivity outer;
    final AudioItem item;
}
