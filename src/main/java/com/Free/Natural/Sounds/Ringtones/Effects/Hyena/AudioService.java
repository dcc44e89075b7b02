package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands it, and plays nothing.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
