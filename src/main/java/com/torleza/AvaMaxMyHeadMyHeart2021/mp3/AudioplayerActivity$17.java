/*
 * Callback that removes dialog 3 and the info dialog, fills the activity's info fields and shows
 * dialog 2. Title and file come from the item, while artist, album and genre come from the track
 * info, or are empty when it is null. The comment field is emptied, and blankMissingTags runs
 * before the dialog appears.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioplayerActivity$17 implements DialogCallback {
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioPlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioPlayerActivity activity;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioPlayerActivity.removeInfoDialog(activity);
        activity.infoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoFile = audioItem.file;
        AudioPlayerActivity.blankMissingTags(activity);
        activity.showingTrackInfo = true;
        AudioPlayerActivity.clearErrorMessage(activity);
        activity.showDialog(2);
    }
}
