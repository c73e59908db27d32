package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in it.
 */
final class Playlist {
    final String id;
    final String name;
    final List<AudioItem> tracks = new ArrayList<>();
    int currentIndex;
    boolean shuffle;
    int currentPosition; // Milliseconds into the current track
    boolean repeat;

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, an app file. The file's first line holds id, name,
     * current index, shuffle, current position and repeat; each further line holds a track's
     * title, file, description and type. Fields are separated by tabs.
     */
    static final class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long lastModified; // Millis since epoch when the loaded file was last written
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Read the playlist from the app's file of the given name.
         * @throws java.io.FileNotFoundException if there is no such file
         */
        void load(final Context context, final String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                lastModified = context.getFileStreamPath(fileName).lastModified();
                final String[] head = in.readLine().split("\t", -1);
                final Playlist loaded = new Playlist(head[0], head[1]);
                loaded.currentIndex = Integer.parseInt(head[2]);
                loaded.shuffle = Boolean.parseBoolean(head[3]);
                loaded.currentPosition = Integer.parseInt(head[4]);
                loaded.repeat = Boolean.parseBoolean(head[5]);
                for (String line = in.readLine(); line != null && !isCancelled(); line = in.readLine()) {
                    final String[] fields = line.split("\t", -1);
                    loaded.tracks.add(new AudioItem(fields[0], fields[1], fields[2], fields[3]));
                }
                playlist = loaded;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (RuntimeException e) {
                // An empty or malformed file
                state = LoaderState.FAILED;
            }
            if (isRunning()) {
                state = LoaderState.DONE;
            }
        }

        Playlist getPlaylist(final Context context) {
            return playlist;
        }

        /**
         * Write the playlist to the app's file of the given name.
         */
        void save(final Context context, final String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                out.write(playlist.id + '\t' + playlist.name + '\t' + playlist.currentIndex + '\t' + playlist.shuffle
                        + '\t' + playlist.currentPosition + '\t' + playlist.repeat + '\n');
                for (AudioItem track : playlist.tracks) {
                    out.write(track.title + '\t' + track.file + '\t' + track.description + '\t' + track.trackType + '\n');
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist's tracks from the string arrays of the app's resources.
     */
    static final class PlaylistExpander {
        int currentIndex;
        boolean shuffle;
        int currentPosition;
        boolean repeat;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(final String id, final String name) {
            playlist = new Playlist(id, name);
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Add a track for each file, with the title, description and type at the same index.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (isRunning()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        Playlist toPlaylist() {
            playlist.currentIndex = currentIndex;
            playlist.shuffle = shuffle;
            playlist.currentPosition = currentPosition;
            playlist.repeat = repeat;
            return playlist;
        }
    }
}
