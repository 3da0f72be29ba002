package com.valterio.laguindia.fulloffline;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, the folder of their files (path) and what the guide shows with them.
 */
final class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    final String id;
    final String title;
    final String path;
    final String artist;
    final String artwork;
    final int options;
    final List<AudioItem> tracks;

    Playlist(String id, String title, String path, String artist, String artwork, int options,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.artist = artist;
        this.artwork = artwork;
        this.options = options;
        this.tracks = tracks;
    }

    /**
     * Reads and writes a playlist file among the app's private files. The managers set state to
     * CANCELLED from the main thread while load or save runs on their worker thread.
     */
    static final class PlaylistStore {
        enum PlaylistStoreState { IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED }

        volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that can't be read leaves the store
         * failed, and a cancel leaves it cancelled, without a playlist.
         */
        void load(Context context, String filename) throws IOException {
            state = PlaylistStoreState.LOADING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                final Playlist loaded = (Playlist) in.readObject();
                if (state == PlaylistStoreState.CANCELLED)
                    return;
                playlist = loaded;
                state = PlaylistStoreState.DONE;
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                if (state != PlaylistStoreState.CANCELLED)
                    state = PlaylistStoreState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.SAVING;
            try (ObjectOutputStream out =
                         new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                if (state == PlaylistStoreState.CANCELLED)
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                out.writeObject(playlist);
                timestamp = System.currentTimeMillis();
                state = PlaylistStoreState.DONE;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == PlaylistStoreState.LOADING;
        }

        boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }

        boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }
    }

    /**
     * Builds a playlist with its tracks from four parallel arrays, one AudioItem per file.
     * cancel() may come from the main thread while build() runs on a worker thread.
     */
    static final class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        final String id;
        final String title;
        String path;
        String artist;
        String artwork;
        int options;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile State state = State.PENDING;

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Gives null once cancelled. */
        Playlist build() {
            synchronized (this) {
                if (state == State.CANCELLED)
                    return null;
                state = State.RUNNING;
            }
            final List<AudioItem> tracks = new ArrayList<>(files.length);
            for (int i = 0; i < files.length && state != State.CANCELLED; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            synchronized (this) {
                if (state == State.CANCELLED)
                    return null;
                state = State.DONE;
            }
            return new Playlist(id, title, path, artist, artwork, options, tracks);
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
