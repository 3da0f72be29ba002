package com.valterio.laguindia.fulloffline;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist that the playlist managers hand it.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
