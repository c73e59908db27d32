package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioplayerActivity$18 implements Runnable {
    final AudioItem val$audioItem;

    AudioplayerActivity$18(com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$audioItem = audioItem;
    }

    final com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioplayerActivity activity;

    /**
     * Fallback that fills only the title and path and leaves the other detail fields empty. Unlike
     * onTrackInfo, it calls access$5500 before the fields are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.detailTitle = val$audioItem.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre = "";
        activity.detailNotes = "";
        activity.detailPath = val$audioItem.path;
        AudioplayerActivity.access$5100(activity);
        activity.detailsReady = true;
        activity.showDialog(2);
    }
}
