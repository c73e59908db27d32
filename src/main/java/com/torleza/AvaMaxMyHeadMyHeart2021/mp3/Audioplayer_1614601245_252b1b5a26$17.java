/*
 * Callback that receives track info for one audio item. It fills the activity's info fields from
 * the item and the info, then shows dialog 2 after removing dialog 3 and the info dialog.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class Audioplayer_1614601245_252b1b5a26$17 implements DialogCallback {
   final AudioPlayerActivity activity;
   final AudioItem item;

   Audioplayer_1614601245_252b1b5a26$17(AudioPlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      AudioPlayerActivity.removeInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      // When info is null, genre, artist and album are blanked rather than left from the previous
      // track.
      if(info != null) {
         this.activity.infoGenre = info.genre;
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
      } else {
         this.activity.infoGenre = "";
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
      }

      // The comment is blank for every track.
      this.activity.infoComment = "";
      this.activity.infoFile = this.item.file;
      // Runs after all info fields are assigned, so it sees their final values.
      AudioPlayerActivity.blankMissingTags(this.activity);
      this.activity.showingTrackInfo = true;
      AudioPlayerActivity.clearErrorMessage(this.activity);
      this.activity.showDialog(2);
   }
}
