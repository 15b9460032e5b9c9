package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes. Built from the
 * resource arrays by Builder, or read back from its saved JSON copy by FileHandler.
 */
public class Playlist {
    /**
     * The saved copy Audio254884_PlaylistManager reads and writes in the app's files directory.
     */
    private static final String SAVED_FILENAME = Audio254884.class.getSimpleName() + "_playlist.json";

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why advance is called: a skip by the user, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public String id, title, creator, artwork, description, annotation, folder, ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.LoadMode loadMode;
    public List<AudioItem> tracks = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over the playlist that loaded read. The context is not needed: the saved copy holds
     * everything, so it is accepted only as the manager passes it.
     *
     * @throws IllegalStateException when loaded has read nothing
     */
    public Playlist(FileHandler loaded, Context context) {
        Playlist saved = loaded.playlist;
        if (saved == null || loaded.state != FileHandler.State.DONE) {
            throw new IllegalStateException("The file handler has not loaded a playlist");
        }
        id = saved.id;
        title = saved.title;
        creator = saved.creator;
        artwork = saved.artwork;
        description = saved.description;
        annotation = saved.annotation;
        folder = saved.folder;
        ownerClassName = saved.ownerClassName;
        this.source = saved.source;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        loadMode = saved.loadMode;
        tracks = saved.tracks;
        shuffleOrder = saved.shuffleOrder;
        currentIndex = saved.currentIndex;
    }

    public int size() {
        return (tracks == null) ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The track at index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * The URI of the track at index, or null for an index outside the list.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * The current index, or -1 when it does not point into the list (as when the list is empty).
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * Moves one track back, in shuffle order in SHUFFLE mode. Before the first track it wraps to
     * the last with ALL_TRACKS and stays on the first otherwise. Without a current track it
     * starts at the first. Returns the new current index, -1 for an empty list.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int position = positionOf(getCurrentIndex());
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the next track, in shuffle order in SHUFFLE mode. A track that ended under
     * ONE_TRACK repeats; a manual skip moves on. After the last track playback stops with OFF
     * (returns -1 and keeps the index), and wraps to the first otherwise. Without a current track
     * it starts at the first. Returns the new current index, or -1 when playback should stop.
     */
    public int advance(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int current = getCurrentIndex();
        if (current != -1 && repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return current;
        }
        int position = positionOf(current);
        if (position == -1) {
            position = 0;
        } else if (position + 1 < count) {
            position++;
        } else if (repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Puts a fresh random order of all indexes into shuffleOrder.
     */
    public void shuffle() {
        int count = size();
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Whether other is the same playlist, judged by id. False for null.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Called by Audio254884.syncPlaylistWithService right before it compares two playlists field
     * by field. That comparison reads only public fields, which every writer keeps current, and
     * compares tracks with AudioItem.equals, which needs nothing set up; so there is nothing to
     * prepare, and this deliberately does nothing.
     */
    public static void prepare() {
    }

    /**
     * Whether the saved copy "Audio254884_playlist.json" exists.
     */
    public static boolean hasSaved(Context context) {
        return context.getFileStreamPath(SAVED_FILENAME).exists();
    }

    /**
     * The position in play order of index: the index itself, or its place in shuffleOrder in
     * SHUFFLE mode. -1 for -1.
     */
    private int positionOf(int index) {
        if (index == -1) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        ensureShuffleOrder();
        return shuffleOrder.indexOf(index);
    }

    /**
     * The index at a position in play order; see positionOf.
     */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        ensureShuffleOrder();
        return shuffleOrder.get(position);
    }

    /**
     * Replaces a missing shuffleOrder, or one that is not an order of exactly this list's
     * indexes (as after tracks changed), with a fresh one.
     */
    private void ensureShuffleOrder() {
        int count = size();
        boolean valid = shuffleOrder != null && shuffleOrder.size() == count;
        if (valid) {
            boolean[] seen = new boolean[count];
            for (Integer index : shuffleOrder) {
                if (index == null || index < 0 || index >= count || seen[index]) {
                    valid = false;
                    break;
                }
                seen[index] = true;
            }
        }
        if (!valid) {
            shuffle();
        }
    }

    /**
     * Collects the fields and tracks of a new playlist. addTracks may run on a worker thread, and
     * cancel stops it from another.
     */
    public static class Builder {
        public enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Where the tracks came from: the resource arrays or the saved file.
         */
        public enum LoadMode {
            RESOURCES, FILE
        }

        public String id, title, creator, artwork, description, annotation, folder, ownerClassName;
        public Playlist.PlaylistSource source;
        public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        public LoadMode loadMode;
        public volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * A builder owned by context: ownerClassName starts as its class name.
         */
        public Builder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files (the URIs), with the title, description and type
         * ("asset", "file" or "live") at the same index of the other arrays; a shorter or null
         * array leaves those values unset (type FILE). Stops early once cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            if (files != null) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            AudioItem.Type.fromString(entry(types, i))));
                }
            }
            return this;
        }

        /**
         * The playlist with this builder's fields and tracks, its first track current. State
         * becomes DONE unless the builder was cancelled, in which case the playlist holds the
         * tracks added until then.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.creator = creator;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.annotation = annotation;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loadMode = loadMode;
            playlist.tracks = new ArrayList<>(tracks);
            playlist.currentIndex = playlist.tracks.isEmpty() ? -1 : 0;
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            }
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        private static String entry(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }
    }

    /**
     * Reads and writes a playlist as JSON: its fields, modes, current index and shuffle order,
     * every track, and "timestamp", the time of saving in ms. The playback state is not saved;
     * it belongs to the running AudioService.
     */
    public static class FileHandler {
        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * When the copy was saved (ms since the epoch): set by write, read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A handler for load.
         */
        public FileHandler() {
        }

        /**
         * A handler that writes playlist.
         */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the private file filename into this handler, for Playlist(FileHandler, Context).
         * State goes RUNNING, then DONE, or FAILED on any error; a cancel leaves it CANCELLED and
         * ends the load early.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException when it cannot be read or holds no valid playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                long savedAt = json.getLong("timestamp");
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                timestamp = savedAt;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON stamped with the current time. The caller closes the
         * stream and sets the state.
         */
        public void write(DataOutputStream output) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            long now = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot encode the playlist", e);
            }
            timestamp = now;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("creator", p.creator);
            json.put("artwork", p.artwork);
            json.put("description", p.description);
            json.put("annotation", p.annotation);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("source", name(p.source));
            json.put("shuffleMode", name(p.shuffleMode));
            json.put("repeatMode", name(p.repeatMode));
            json.put("loadMode", name(p.loadMode));
            json.put("currentIndex", p.getCurrentIndex());
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : p.shuffleOrder) {
                    order.put(index.intValue());
                }
                json.put("shuffleOrder", order);
            }
            JSONArray tracks = new JSONArray();
            int count = p.size();
            for (int i = 0; i < count; i++) {
                AudioItem item = p.tracks.get(i);
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", (item.type != null) ? item.type.name().toLowerCase(Locale.ROOT) : null);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.creator = string(json, "creator");
            p.artwork = string(json, "artwork");
            p.description = string(json, "description");
            p.annotation = string(json, "annotation");
            p.folder = string(json, "folder");
            p.ownerClassName = string(json, "ownerClassName");
            String value = string(json, "source");
            p.source = (value != null) ? PlaylistSource.valueOf(value) : null;
            value = string(json, "shuffleMode");
            p.shuffleMode = (value != null) ? ShuffleMode.valueOf(value) : ShuffleMode.SEQUENTIAL;
            value = string(json, "repeatMode");
            p.repeatMode = (value != null) ? RepeatMode.valueOf(value) : RepeatMode.OFF;
            value = string(json, "loadMode");
            p.loadMode = (value != null) ? Builder.LoadMode.valueOf(value) : null;
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.Type.fromString(string(track, "type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                p.tracks.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        /**
         * A string value, null when absent or JSON null (put drops null values on writing).
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String name(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }
    }
}
