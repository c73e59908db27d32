package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class AudioPlayerActivity$18
    implements Runnable
{
    AudioPlayerActivity$18(AudioPlayerActivity audioplayer, AudioItem item)
    {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog using only the item's title and file.
        outer.removeDialog(3);
        AudioPlayerActivity.removeInfoDialog(outer);
        AudioPlayerActivity.clearErrorMessage(outer);
        outer.infoTitle = item.title;
        // Fields are blanked so values from an earlier track do not show.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoFile = item.file;
        AudioPlayerActivity.blankMissingTags(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioPlayerActivity outer;
    final AudioItem item;
}
