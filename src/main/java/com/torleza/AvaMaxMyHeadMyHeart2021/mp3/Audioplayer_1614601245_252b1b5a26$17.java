package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

/**
 * Handles the track info result: closes dialog 3, fills the track fields, then shows dialog 2.
 */
final class Audioplayer_1614601245_252b1b5a26$17 implements DialogCallback {
   final Audioplayer_1614601245_252b1b5a26 activity;
   final AudioItem item;

   Audioplayer_1614601245_252b1b5a26$17(Audioplayer_1614601245_252b1b5a26 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer_1614601245_252b1b5a26.access$5300(this.activity);
      this.activity.trackName = this.item.name;
      // When info is null, title, artist and album are blanked rather than left from the previous
      // track.
      if(info != null) {
         this.activity.trackTitle = info.title;
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
      } else {
         this.activity.trackTitle = "";
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
      }

      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1614601245_252b1b5a26.access$5100(this.activity);
      // Set after all the fields, just before dialog 2 is shown.
      this.activity.trackInfoLoaded = true;
      Audioplayer_1614601245_252b1b5a26.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
