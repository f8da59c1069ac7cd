package com.cyrevik.saad_ghamidi;

/**
 * The player's side of the playlist. The app has no player yet, so it only keeps the playlist
 * that the playlist manager hands it.
 */
final class AudioService {
    /**
     * Both callbacks replace it; whichever runs last wins.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
