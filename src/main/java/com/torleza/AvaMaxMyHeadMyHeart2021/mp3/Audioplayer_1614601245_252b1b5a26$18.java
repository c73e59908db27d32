package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

/**
 * Used when no track info is available: only the title and file come from the item.
 */
final class Audioplayer_1614601245_252b1b5a26$18 implements Runnable {
   final AudioPlayerActivity activity;
   final AudioItem item;

   Audioplayer_1614601245_252b1b5a26$18(AudioPlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      AudioPlayerActivity.removeInfoDialog(this.activity);
      // Here clearErrorMessage runs before the fields are assigned, whereas the info callback calls
      // it after them.
      AudioPlayerActivity.clearErrorMessage(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoGenre = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoFile = this.item.file;
      AudioPlayerActivity.blankMissingTags(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
