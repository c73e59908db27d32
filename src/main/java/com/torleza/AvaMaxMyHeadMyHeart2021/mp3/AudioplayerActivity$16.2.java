package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioplayerActivity$16 implements ItemLoader.LoadListener {
    final AudioItem val$audioItem;

    AudioplayerActivity$16(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$audioItem = audioItem;
    }

    final AudioPlayerActivity activity;

    /**
     * Forwards the result with the item captured when the listener was created.
     */
    @Override
    public final void onLoaded(LoadResult loadResult) {
        AudioPlayerActivity.playLoadedTrack(activity, val$audioItem, loadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message; every other status is ignored.
        if (code == -3 || code == -1) {
            activity.errorMessage = message;
        }
    }
}
