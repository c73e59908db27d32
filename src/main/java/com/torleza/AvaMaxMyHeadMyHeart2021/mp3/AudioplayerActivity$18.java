package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioplayerActivity$18 implements Runnable {
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioPlayerActivity activity;

    /**
     * Fallback that fills only the title and path and leaves the other detail fields empty. Unlike
     * onTrackInfo, it calls clearErrorMessage before the fields are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioPlayerActivity.removeInfoDialog(activity);
        AudioPlayerActivity.clearErrorMessage(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoFile = audioItem.file;
        AudioPlayerActivity.blankMissingTags(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
