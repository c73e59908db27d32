package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file does not hold is null.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;

    /**
     * Read the tags of an audio file. This can take a while: call it off the main thread.
     * @param path Path of the file
     * @return Returns the file's tags.
     * @throws RuntimeException if the file can't be read
     */
    static TrackInfo read(final String path) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            retriever.release();
        }
    }
}
