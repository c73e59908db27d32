package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioplayerActivity$17 implements DialogCallback {
    final AudioItem val$audioItem;

    AudioplayerActivity$17(com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$audioItem = audioItem;
    }

    final com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioplayerActivity activity;

    /**
     * Removes dialog 3, fills the detail fields and shows dialog 2. With no track info, artist,
     * album and genre become "" rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        activity.detailTitle = val$audioItem.title;
        if (trackInfo != null) {
            activity.detailArtist = trackInfo.artist;
            activity.detailAlbum = trackInfo.album;
            activity.detailGenre = trackInfo.genre;
        } else {
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailGenre = "";
        }
        // Notes are always cleared, whatever the track info holds.
        activity.detailNotes = "";
        activity.detailPath = val$audioItem.path;
        AudioplayerActivity.access$5100(activity);
        // Set only after every detail field is filled and before showDialog(2).
        activity.detailsReady = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}
