/*
 * Holds a screen's tracks, its current track and its shuffle and repeat rules. next() and
 * previous() step through a play order that is the identity under SEQUENTIAL and a drawn
 * permutation under SHUFFLE. PlaylistBuilder turns the screen's resource arrays into a Playlist,
 * fetches remote .pls and .m3u entries and puts their tracks in place of them, and can be
 * cancelled from another thread. PlaylistLoader writes a Playlist to a private JSON file with a
 * timestamp and reads it back as a new Playlist. Both set the playlist's fields directly, and
 * setCurrentIndex turns any index out of range into -1.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, with the current track and the shuffle and repeat modes the
 * player moves through them by. The id is the class name of the screen that owns the playlist;
 * the folder is the assets folder its asset tracks lie in.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Entries of the playlist kind are replaced by the tracks they list when the playlist is built. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * The charset is named explicitly, so fetched playlists and saved JSON decode the same way
     * whatever the device's default charset is.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * One generator is shared by every playlist's shuffle().
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    /** The address of a web page about the playlist. */
    public String link;
    public String category;
    public String subtitle;
    /** Where the current track was left, in milliseconds. */
    public int position;

    /**
     * The list is kept as passed in. order is sized from it once, in the constructor, and next()
     * and previous() index order by items.size().
     */
    private final List<AudioItem> items;
    /** The play order under SHUFFLE: order[n] is the index of the n-th track played. */
    private int[] order;
    /** True once a play order has been drawn; SHUFFLE draws one when it first needs it. */
    private boolean orderDrawn;
    /**
     * -1 means there is no current track. The field is package-private, so write() reads it
     * directly.
     */
    int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        // Starts as the identity order, so 3 tracks give {0,1,2}. SEQUENTIAL and a SHUFFLE that
        // has not drawn yet therefore begin alike.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the screen's track_types array names an entry of the playlist kind, which the
     * playlist manager expands in the background.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Stops at the shorter of the two arrays. A playlist-kind entry whose file name is empty
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The screens call this before they compare playlists; a playlist needs nothing for it. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The track at the index, or null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track's index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps index -1 from ever being reported as current, even though
        // currentIndex holds -1 when there is no track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares the whole uri string exactly, with case, so a null uri argument matches
            // nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the track at the index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the playlist starts again under ALL_TRACKS and stays put otherwise. Returns false
     * when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With no current track under SHUFFLE, playPosition() draws an order if there is none
            // yet and returns -1, because -1 is not in the order. The first track played is
            // therefore order[0].
            currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[playPosition() + 1] : 0;
            return true;
        }
        // Under ONE_TRACK a finished track keeps currentIndex and returns true, so the player
        // restarts it. A MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // For example, under SEQUENTIAL with 4 tracks and current 3, position becomes 4, which
        // equals size. ALL_TRACKS wraps it to order[0]. Any other mode returns false and leaves
        // currentIndex unchanged.
        int position = playPosition() + 1;
        if (position == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track the playlist goes to its
     * last under ALL_TRACKS and stays put otherwise. Returns false when there is no previous track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With no current track, previous acts as a first next(). It picks the first track in
            // play order, not the last.
            return next(AdvanceReason.MANUAL);
        }
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last play position. Under SHUFFLE that is order[size-1], which need not
            // be the last index.
            position = items.size() - 1;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Finds where the current track stands in order. Under SEQUENTIAL that is the index itself.
     * Under SHUFFLE it is a linear search, which gives -1 when currentIndex is -1.
     */
    private int playPosition() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        // Drawing the order lazily means a playlist switched to SHUFFLE gets a random order on its
        // first move, even if nothing called shuffle().
        if (!orderDrawn) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order for SHUFFLE, starting with the current track. */
    public void shuffle() {
        orderDrawn = true;
        // A Fisher–Yates shuffle: each i from the end swaps with a random j in [0, i], so every
        // order is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track into position 0, so playing on from it reaches every other track
        // before the end. For example, {2,0,1} with current 1 becomes {1,0,2}. The loop is skipped
        // when there is no current track.
        for (int i = 0; i < order.length && currentIndex != -1; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** True when the other playlist plays its tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares only the order arrays, not the tracks. Two playlists of the same length that
        // were never shuffled compare equal.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /**
     * The same playlist object, or one with the same tracks in the same order. The screens pass
     * their playlist as an Object.
     */
    public boolean matches(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Checks the tracks pairwise with isSameTrack. Ids, modes, order and metadata are ignored.
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist: both belong to the same screen (the same id). False for null. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id never counts as the same as another.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays (files, titles, descriptions,
     * types). Entries of the playlist kind are fetched and replaced by the tracks they list.
     * cancel() may be called from another thread and stops the build.
     */
    public static class PlaylistBuilder {
        /** The class name of the screen that owns the playlist. */
        public String id;
        /** The assets folder of the playlist's asset tracks. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String subtitle;
        public int position;
        /** The index of the built playlist's current track, or -1 for none. */
        public int currentIndex = -1;

        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        /**
         * These flags are volatile, so a thread polling isPending() or isRunning() sees the
         * changes build() makes on its own thread, and build() sees a cancel().
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Holds the connection expand() has open, so that cancel() on another thread can
         * disconnect it. It is null between fetches.
         */
        private volatile HttpURLConnection connection;

        /** A builder for a screen; the screen sets id and path. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /** Adds the tracks of the screen's four track arrays, which line up by index. */
        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A length mismatch throws before any entry is added, so the builder is left as it
            // was.
            if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
                throw new IllegalArgumentException("The track arrays differ in length");
            }
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * The playlist, or null when the build was cancelled or a listed playlist could not be
         * read.
         */
        public Playlist build() {
            // pending is cleared first, so isPending() turns false even when build() returns null.
            pending = false;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (AudioItem entry : entries) {
                    // Cancellation is checked before each entry. A cancel that arrives during a
                    // fetch is caught at the latest by the check after the loop.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(expand(entry));
                    } else {
                        items.add(entry);
                    }
                }
                if (cancelled) {
                    return null;
                }
                // The builder's path becomes the playlist's folder.
                Playlist playlist = new Playlist(id, path, items);
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.category = category;
                playlist.subtitle = subtitle;
                playlist.position = position;
                // An index out of range for the expanded list, for example one saved against fewer
                // tracks, becomes -1.
                playlist.setCurrentIndex(currentIndex);
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // Shuffling after setCurrentIndex lets the current track lead the drawn order.
                    playlist.shuffle();
                }
                return playlist;
            } catch (IOException e) {
                return null;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
            // Reads the volatile once, so expand() clearing it between the null check and
            // disconnect() cannot turn the call into a call on null.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until build() starts. */
        public boolean isPending() {
            return pending;
        }

        /** True while build() runs. */
        public boolean isRunning() {
            return running;
        }

        /** Reads a remote .pls or .m3u playlist into its tracks; an entry of length -1 is a stream. */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection open = (HttpURLConnection) url.openConnection();
            // Published before getResponseCode() connects, so a cancel can reach the connection
            // while it is still connecting.
            connection = open;
            List<String> lines = new ArrayList<String>();
            try {
                if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + open.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(open.getInputStream(), UTF8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line.trim());
                }
            } finally {
                // The whole body is read before parsing starts. The connection is released and
                // unpublished even when the request or the read fails.
                open.disconnect();
                connection = null;
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // The first line picks the format. "[playlist]" in any case means PLS, and everything
            // else is read as M3U.
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            String trackTitle = null;
            int length = 0;
            // In M3U, trackTitle and length carry an #EXTINF line's values to the next uri line
            // and are reset once that line makes a track.
            for (String line : lines) {
                if (pls) {
                    int equals = line.indexOf('=');
                    if (equals < 0) continue;
                    // Keys are lower-cased, so "File1" and "file1" both match.
                    String key = line.substring(0, equals).toLowerCase(java.util.Locale.US);
                    String value = line.substring(equals + 1);
                    // Each FileN adds a track in the order its line appears, and N itself is
                    // ignored. TitleN and LengthN then find their track at position N-1 in that
                    // list.
                    if (key.matches("file\\d+")) {
                        tracks.add(track(url, value, null, entry));
                    } else if (key.matches("title\\d+")) {
                        // substring(5) strips "title" and leaves the number, so "title2" gives
                        // "2", which is tracks[1].
                        trackAt(tracks, key.substring(5)).title = value;
                    } else if (key.matches("length\\d+")) {
                        AudioItem track = trackAt(tracks, key.substring(6));
                        // A negative length, such as the -1 given for streams, marks the track as
                        // STREAM. Any other number marks it REMOTE.
                        track.type = Integer.parseInt(value.trim()) < 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Takes the first space-separated token between "#EXTINF:" and the first
                    // comma. "#EXTINF:-1 tvg-id=x,Radio" gives "-1" and the title "Radio". "215.7"
                    // truncates to 215, and text that does not parse gives 0, which means REMOTE.
                    String duration = line.substring(8, comma < 0 ? line.length() : comma).trim().split("\\s+")[0];
                    try {
                        length = (int) Double.parseDouble(duration);
                    } catch (NumberFormatException e) {
                        length = 0;
                    }
                    trackTitle = comma < 0 ? null : line.substring(comma + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    AudioItem track = track(url, line, trackTitle, entry);
                    track.type = length < 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
                    tracks.add(track);
                    trackTitle = null;
                    length = 0;
                }
            }
            return tracks;
        }

        private static AudioItem track(URL playlistUrl, String file, String trackTitle, AudioItem entry) throws IOException {
            // The file is resolved against the playlist's own URL, so a relative name points into
            // the playlist's folder on the same host. An absolute URL is kept as it is.
            String uri = new URL(playlistUrl, file.trim()).toString();
            // The title falls back to the entry's own title when the playlist gives none or an
            // empty one. The description is always the entry's.
            return new AudioItem(uri, trackTitle != null && trackTitle.length() > 0 ? trackTitle : entry.title,
                    entry.description, AudioItem.TrackType.REMOTE);
        }

        private static AudioItem trackAt(List<AudioItem> tracks, String number) throws IOException {
            // PLS numbers count from 1. Number 0, or a number whose FileN has not appeared yet,
            // throws, and build() then returns null.
            int index = Integer.parseInt(number) - 1;
            if (index < 0 || index >= tracks.size()) {
                throw new IOException("Playlist entry " + number + " comes before its file");
            }
            return tracks.get(index);
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private storage and loads it back, with the
     * time it was saved. Setting state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that another thread setting CANCELLED is seen by the read loop in load().
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // Resolves the name in the app's private files directory, the same place where save()
            // writes through openFileOutput().
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // The whole file is read into one array sized from its length on disk.
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                // Reads until the array is full, the stream ends or state becomes CANCELLED.
                // Cancellation is only checked between chunks.
                while (read < data.length && state != LoaderState.CANCELLED) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) break;
                    read += count;
                }
            } finally {
                in.close();
            }
            // After a cancel, load() returns with state still CANCELLED and playlist and timestamp
            // unchanged.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(data, UTF8));
                // timestamp is required. A file without it fails as not a playlist, with state
                // FAILED.
                timestamp = json.getLong("timestamp");
                playlist = read(json);
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /** The loaded playlist, or null before a load. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                // The JSON is built completely before the file is opened, so a JSONException
                // leaves an existing file untouched. openFileOutput with MODE_PRIVATE replaces the
                // file's contents.
                byte[] data = write(playlist, System.currentTimeMillis()).toString().getBytes(UTF8);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write the playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** True until a load or a save starts. */
        public boolean isPending() {
            return state == LoaderState.IDLE;
        }

        /** True while a load or a save runs. */
        public boolean isRunning() {
            // LOADED, SAVED, FAILED and CANCELLED count as neither pending nor running.
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        private static JSONObject write(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            // org.json drops a key whose put() value is null, so unset strings are left out of the
            // file. read() restores them as null through optString(name, null).
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("subtitle", playlist.subtitle);
            json.put("position", playlist.position);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The index is saved as it is, with -1 for no current track. The shuffle order is not
            // saved.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Keys read with get... are required, and a missing one raises JSONException, which makes
         * load() fail. Keys read with opt... fall back to null or 0.
         */
        private static Playlist read(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            // The new playlist starts with the identity order, so a restored SHUFFLE playlist
            // draws a fresh order on its first move.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("folder", null),
                    items);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.position = json.optInt("position");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // A saved index that is out of range for the restored tracks becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
