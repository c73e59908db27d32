package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

/**
 * A track ready to play: the path of its cached file.
 */
final class LoadResult {
    final String path;

    LoadResult(final String path) {
        this.path = path;
    }
}
