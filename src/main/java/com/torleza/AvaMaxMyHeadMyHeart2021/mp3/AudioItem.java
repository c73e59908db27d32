package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

/**
 * A track of a playlist.
 */
final class AudioItem {
    final String title;
    final String file; // Internet address of the audio file
    final String description;
    final String trackType;

    AudioItem(final String title, final String file, final String description, final String trackType) {
        this.title = title;
        this.file = file;
        this.description = description;
        this.trackType = trackType;
    }
}
