package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

/**
 * Used when no track info is available: only the name and location come from the item.
 */
final class Audioplayer_1614601245_252b1b5a26$18 implements Runnable {
   final Audioplayer_1614601245_252b1b5a26 activity;
   final AudioItem item;

   Audioplayer_1614601245_252b1b5a26$18(Audioplayer_1614601245_252b1b5a26 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1614601245_252b1b5a26.access$5300(this.activity);
      // Here access$5500 runs before the fields are assigned, whereas the info callback calls it
      // after them.
      Audioplayer_1614601245_252b1b5a26.access$5500(this.activity);
      this.activity.trackName = this.item.name;
      this.activity.trackTitle = "";
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1614601245_252b1b5a26.access$5100(this.activity);
      this.activity.trackInfoLoaded = true;
      this.activity.showDialog(2);
   }
}
