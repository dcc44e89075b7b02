package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. PlaylistFile loads and saves one in the app's private files, and
 * PlaylistExpander builds one from lists of tracks.
 */
public class Playlist {

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public int flags;
    public int options;
    public String metadata;
    public String extras;
    public final List<Track> tracks = new ArrayList<Track>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes a playlist from a loaded file.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name);
        flags = file.playlist.flags;
        options = file.playlist.options;
        metadata = file.playlist.metadata;
        extras = file.playlist.extras;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist file as java.util.Properties: timestamp, the playlist's fields, the track count
     * under "tracks" and each track under "track.N.".
     */
    public static final class PlaylistFile {
        public enum FileState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        public volatile FileState state = FileState.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException when it can't be read.
         * Content that is not a playlist leaves the state FAILED. Setting the state to CANCELLED
         * from another thread stops the load.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            Properties properties = new Properties();
            InputStream in = context.openFileInput(filename);
            try {
                properties.load(in);
            } catch (IllegalArgumentException exception) {
                state = FileState.FAILED;
                return;
            } finally {
                in.close();
            }
            try {
                Playlist loaded = new Playlist(properties.getProperty("id"), properties.getProperty("name"));
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                loaded.flags = Integer.parseInt(properties.getProperty("flags", "0"));
                loaded.options = Integer.parseInt(properties.getProperty("options", "0"));
                loaded.metadata = properties.getProperty("metadata");
                loaded.extras = properties.getProperty("extras");
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    String prefix = "track." + i + ".";
                    loaded.tracks.add(new Track(properties.getProperty(prefix + "file"),
                            properties.getProperty(prefix + "title"),
                            properties.getProperty(prefix + "description"),
                            properties.getProperty(prefix + "type")));
                }
                playlist = loaded;
                state = FileState.FINISHED;
            } catch (NumberFormatException exception) {
                state = FileState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            put(properties, "timestamp", String.valueOf(timestamp));
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "flags", String.valueOf(playlist.flags));
            put(properties, "options", String.valueOf(playlist.options));
            put(properties, "metadata", playlist.metadata);
            put(properties, "extras", playlist.extras);
            put(properties, "tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                String prefix = "track." + i + ".";
                put(properties, prefix + "file", track.file);
                put(properties, prefix + "title", track.title);
                put(properties, prefix + "description", track.description);
                put(properties, prefix + "type", track.trackType);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                properties.store(out, null);
            } catch (IOException exception) {
                state = FileState.FAILED;
                throw exception;
            } finally {
                out.close();
            }
            state = FileState.FINISHED;
        }

        // A null value is left out, and reads back as null.
        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a playlist from lists of tracks. cancel() from another thread stops addTracks.
     */
    public static final class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public int flags;
        public int options;
        public String metadata;
        public String extras;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            playlist.flags = flags;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.extras = extras;
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
