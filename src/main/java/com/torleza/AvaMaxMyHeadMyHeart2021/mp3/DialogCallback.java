/*
 * Callback that receives the TrackInfo read for a track.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

interface DialogCallback {
    void onTrackInfo(TrackInfo trackinfo);
}
