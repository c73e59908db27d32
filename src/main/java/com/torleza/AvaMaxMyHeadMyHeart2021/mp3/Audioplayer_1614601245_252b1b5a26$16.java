/*
 * Load listener for one audio item: a finished load is handed with that item to the activity's
 * playLoadedTrack, and status reports only update the activity's errorMessage.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

final class Audioplayer_1614601245_252b1b5a26$16 implements ItemLoader.LoadListener {
   final AudioPlayerActivity activity;
   final AudioItem item;

   Audioplayer_1614601245_252b1b5a26$16(AudioPlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      // The activity and item captured at construction decide which track is played.
      AudioPlayerActivity.playLoadedTrack(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only the failed and not-started codes store the message; all other codes are ignored.
      if(code == ItemLoader.STATUS_FAILED || code == ItemLoader.STATUS_NOT_STARTED) {
         this.activity.errorMessage = message;
      }

   }
}
