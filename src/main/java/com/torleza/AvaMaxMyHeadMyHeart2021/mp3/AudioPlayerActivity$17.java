package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioPlayerActivity$17 implements DialogCallback
{
    AudioPlayerActivity$17(AudioPlayerActivity audioplayer, AudioItem item)
    {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        AudioPlayerActivity.removeInfoDialog(outer);
        // Title and file always come from the item. Only artist, album and genre come from
        // trackinfo.
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            // Without track info, these fields are blanked so values from an earlier track do not
            // show.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoFile = item.file;
        AudioPlayerActivity.blankMissingTags(outer);
        outer.showingTrackInfo = true;
        AudioPlayerActivity.clearErrorMessage(outer);
        outer.showDialog(2);
    }

    final AudioPlayerActivity outer;
    final AudioItem item;
}
