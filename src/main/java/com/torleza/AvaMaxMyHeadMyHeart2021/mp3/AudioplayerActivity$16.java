/*
 * Load listener that hands the activity, the item and the load result to
 * AudioPlayerActivity.playLoadedTrack once the item has loaded, and stores the message of a failed
 * or not-started status in the activity's errorMessage field.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioplayerActivity$16 implements ItemLoader.LoadListener {
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioPlayerActivity activity;

    @Override
    public final void onLoaded(LoadResult loadResult) {
        AudioPlayerActivity.playLoadedTrack(activity, audioItem, loadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the failed and not-started codes record the message; every other status is ignored.
        if (code == ItemLoader.STATUS_FAILED || code == ItemLoader.STATUS_NOT_STARTED) {
            activity.errorMessage = message;
        }
    }
}
