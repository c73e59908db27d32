/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the captured
 * activity.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.widget.Toast;

final class Audioplayer_1614601245_252b1b5a26$19 implements Runnable {
   final AudioPlayerActivity activity;

   Audioplayer_1614601245_252b1b5a26$19(AudioPlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
