/*
 * Keeps the tracks in a list and a separate play order of their indexes. next and previous step
 * through positions, which map to track indexes through that order only in shuffle mode, so
 * switching modes needs no rebuild. PlaylistExpander collects the resource arrays, fetches any
 * .m3u or .pls playlist over HTTP and copies its settings into a new Playlist. PlaylistStore
 * writes the tracks and modes as JSON with a timestamp and reads them back. It tracks its progress
 * in a state field that a cancel freezes.
 */
package com.ixlerel.dev6716.app121229;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks, with its current track, its shuffle and repeat modes and the order that
 * shuffle gives. Built by a {@link PlaylistExpander} and kept on disk by a {@link PlaylistStore}.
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

    /** Where the playlist comes from: built by the app from the screen's resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the player moves on: the user asked, or the track ended. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String language;
    public String link;
    public String album;
    public String version;
    public String options;
    public String fileExtension;
    public String trackType;
    public int sourceCount;
    /** The assets sub-folder that holds the playlist's bundled tracks. */
    public String folder;
    public PlaylistSource source;
    public String ownerClassName;
    /** The resource entries the playlist was built from, before remote playlists were expanded. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Stored as given, with no copy, and never resized here, so order stays a permutation of its
     * indexes.
     */
    private final List<AudioItem> items;
    /** The play order in shuffle mode: indexes into items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; next then lands on position 0 of the play order, since
     * positionOf(-1) + 1 is 0 in both modes.
     */
    private int currentIndex = -1;

    /**
     * The order starts as 0, 1, ..., n-1, so shuffle mode plays in list order until shuffle is
     * called.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made; getCurrentItem answers null for an index outside the list.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the answer is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that follows the current one in the play order. When a track ends, repeat
     * ONE_TRACK stays on it; after the last track, ALL_TRACKS wraps round to the first and OFF stays
     * put and answers false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track repeats under ONE_TRACK: the index stays and true is returned. A
        // MANUAL skip moves on as under OFF.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: three tracks in shuffle order [2, 0, 1] with track 0 current give position 1 +
        // 1 = 2, so track 1 comes next. In sequential mode the position is the index itself.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // At the last track, OFF (or ONE_TRACK after a manual skip) leaves currentIndex
                // where it is.
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the play order; before the first, ALL_TRACKS
     * wraps round to the last and otherwise the first track stays current.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // Also reached from -1, which gives -2 here, so the first track of the play order
                // becomes current.
                currentIndex = indexAt(0);
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Draws a new play order for shuffle mode.
     */
    public void shuffle() {
        // Only the order list is permuted; currentIndex still names the same track, and its place
        // in the new order decides what plays next. In sequential mode the new order has no effect
        // until shuffle mode is set.
        Collections.shuffle(order);
    }

    private int positionOf(int index) {
        // order.indexOf is a linear search, and an index not in the order gives -1, which next and
        // previous treat as before the first position.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks, in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Each side walks its own play order under its own shuffle mode, so the sequences of
        // tracks played are compared, not the underlying lists.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(getItem(indexAt(i)), other.getItem(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the screens before they compare playlists. Playlists share no state that would
     * have to be brought up to date first, so there is nothing to do.
     */
    public static void sync() {
    }

    /**
     * Whether the screen's arrays name a remote playlist, which has to be fetched and expanded into
     * its tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // A types array shorter than files leaves the later entries typed null, so only their
        // address decides.
        for (int i = 0; i < files.length; i++) {
            if (isRemotePlaylist(files[i], i < types.length ? types[i] : null)) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemotePlaylist(String file, String type) {
        String path = file.toLowerCase(Locale.US);
        return AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST
                || path.startsWith("http") && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    /**
     * Builds a playlist from the arrays of files, titles, descriptions and track types; a remote
     * playlist among the files is fetched and replaced by the tracks it lists.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String language;
        public String link;
        public String album;
        public String version;
        public String options;
        public String fileExtension;
        public String trackType;
        public int sourceCount;
        public String folder;
        public PlaylistSource source;
        public String ownerClassName;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * running is set during build, done after build ends however it ended, and cancelled by
         * cancel. volatile lets another thread watch all three.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean done;

        /**
         * Nothing is kept from the context; every field stays unset until filled.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds the entries to those the expander already holds.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are concatenated separately, so they stay aligned only when each
            // call passes arrays of equal length.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, types);
            return this;
        }

        private static String[] concat(String[] a, String[] b) {
            // An empty first array yields the second array itself, even null; a null second array
            // yields the first. No copy is made in either case.
            if (a == null || a.length == 0) {
                return b;
            }
            if (b == null) {
                return a;
            }
            String[] both = new String[a.length + b.length];
            System.arraycopy(a, 0, both, 0, a.length);
            System.arraycopy(b, 0, both, a.length, b.length);
            return both;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before build has ever run and before cancel; done stays true after any
            // build, failed or cancelled.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Makes the playlist, fetching each remote playlist it names; null when cancelled or when
         * a remote playlist can't be fetched.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                int count = files == null ? 0 : files.length;
                // Cancel is checked between entries; a fetch in progress notices it only between
                // lines.
                for (int i = 0; i < count && !cancelled; i++) {
                    String type = entry(trackTypes, i);
                    if (isRemotePlaylist(files[i], type)) {
                        // A remote playlist is replaced by every track it lists, so the result can
                        // hold more items than files has entries.
                        items.addAll(fetchPlaylist(files[i], entry(titles, i), entry(descriptions, i)));
                    } else {
                        // Each plain entry gets the expander's album and author and a null year.
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], album, author, null,
                                AudioItem.TrackType.parse(type)));
                    }
                }
                // A cancel during the last entry is caught here, so a partly built list is never
                // returned.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.language = language;
                playlist.link = link;
                playlist.album = album;
                playlist.version = version;
                playlist.options = options;
                playlist.fileExtension = fileExtension;
                playlist.trackType = trackType;
                playlist.sourceCount = sourceCount;
                playlist.folder = folder;
                playlist.source = source;
                playlist.ownerClassName = ownerClassName;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // currentIndex is left at -1, so the new playlist starts with no current track.
                return playlist;
            } catch (IOException e) {
                // A remote playlist that can't be fetched fails the whole build rather than being
                // skipped.
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every exit, so isRunning turns false and isPending stays false even
                // after a cancel or error.
                running = false;
                done = true;
            }
        }

        private static String entry(String[] array, int i) {
            // A missing or short array gives null for that entry rather than throwing.
            return array != null && i < array.length ? array[i] : null;
        }

        /**
         * Reads an .m3u or .pls playlist. An entry of unknown length (-1) is a live stream.
         */
        private List<AudioItem> fetchPlaylist(String address, String title, String description) throws IOException {
            List<String> lines = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are trimmed as they are read. A cancel stops the reading, but the lines so
                // far are still parsed, and build then discards the result.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    lines.add(line.trim());
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> items = new ArrayList<>();
            // Only the address's ending picks the format: .pls, or else M3U.
            if (address.toLowerCase(Locale.US).endsWith(".pls")) {
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
                        String n = line.substring(4, eq);
                        String entryTitle = plsValue(lines, "Title" + n);
                        String length = plsValue(lines, "Length" + n);
                        // A missing Title falls back to the title from the resource array; a
                        // missing or "-1" length marks a live stream.
                        items.add(new AudioItem(entryTitle != null ? entryTitle : title, description,
                                line.substring(eq + 1), album, author, null,
                                length == null || length.equals("-1") ? AudioItem.TrackType.STREAM
                                        : AudioItem.TrackType.FILE));
                    }
                }
            } else {
                String entryTitle = null;
                boolean live = false;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives "-1" before the comma, so the next address is
                        // live and titled "Radio". Without a comma the whole rest is read as the
                        // length and no title is set.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(entryTitle != null ? entryTitle : title, description, line, album,
                                author, null, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        // Reset so an #EXTINF line applies only to the address right after it.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            return items;
        }

        private static String plsValue(List<String> lines, String key) {
            for (String line : lines) {
                // The key match ignores case, the value is everything after the key's '=', and the
                // first matching line wins.
                if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                    return line.substring(key.length() + 1);
                }
            }
            return null;
        }
    }

    /**
     * Reads and writes one playlist as a JSON file in the app's private files.
     */
    public static class PlaylistStore {
        public enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * begin refuses to start from CANCELLED, and end and fail move on only from RUNNING, so a
         * cancel set by another thread during work is kept.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set only by a successful load and read by readPlaylist.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        /**
         * Reads the file and its saved time; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled store returns at once without error and leaves json unset, so
            // readPlaylist then gives null.
            if (!begin()) {
                return;
            }
            try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                // The buffer is sized from the file's length when it is opened.
                byte[] data = new byte[(int) in.getChannel().size()];
                int read = 0;
                // A cancel stops reading early, and the bytes read so far are still parsed.
                while (read < data.length && state != StoreState.CANCELLED) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                // A file without a numeric timestamp fails the load in the same way as bad JSON.
                timestamp = json.getLong("timestamp");
                end();
            } catch (FileNotFoundException e) {
                // FileNotFoundException is itself an IOException, so this clause must come first
                // to rethrow it unwrapped and let callers tell a missing file from a broken one.
                fail();
                throw e;
            } catch (JSONException | IOException e) {
                fail();
                // The state becomes FAILED unless it was already CANCELLED.
                throw new IOException(e);
            }
        }

        /**
         * Makes the playlist that the loaded file holds; null when nothing was loaded.
         */
        public Playlist readPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                JSONObject p = json.getJSONObject("playlist");
                JSONArray array = p.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // The argument order is title, description, uri, album, artist, year, type,
                    // the same keys save writes.
                    items.add(new AudioItem(text(o, "title"), text(o, "description"), text(o, "uri"),
                            text(o, "album"), text(o, "artist"), text(o, "year"),
                            AudioItem.TrackType.valueOf(o.getString("type"))));
                }
                Playlist playlist = new Playlist(items);
                playlist.id = text(p, "id");
                playlist.title = text(p, "title");
                playlist.description = text(p, "description");
                playlist.folder = text(p, "folder");
                playlist.ownerClassName = text(p, "ownerClassName");
                // The key is optional because org.json drops a key put with a null value, which is
                // how save writes a null source.
                playlist.source = p.has("source") ? PlaylistSource.valueOf(p.getString("source")) : null;
                // A missing mode key throws JSONException and an unknown name
                // IllegalArgumentException; both end in null with state FAILED.
                playlist.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                // The saved current index is restored as is, with no range check.
                playlist.currentIndex = p.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // Set directly rather than through fail, so this replaces DONE and even CANCELLED.
                state = StoreState.FAILED;
                return null;
            }
        }

        private static String text(JSONObject o, String key) {
            // isNull is true for a missing key as well as for JSON null, so both give null instead
            // of optString's "".
            return o.isNull(key) ? null : o.optString(key);
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONArray array = new JSONArray();
                // Needs the store to have been made with a playlist; its items are read straight
                // from its private list.
                for (AudioItem item : playlist.items) {
                    // A null text field is left out of its object by put, and readPlaylist's text
                    // turns the missing key back into null.
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                            .put("year", item.year).put("type", item.type.name()));
                }
                JSONObject p = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("source", playlist.source == null ? null : playlist.source.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // The save time goes in as timestamp, which load later reads into the timestamp
                // field.
                String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", p).toString();
                try (Writer out = new OutputStreamWriter(
                        new FileOutputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8)) {
                    out.write(text);
                }
                end();
            } catch (JSONException | IOException e) {
                fail();
                // IO errors pass through unchanged; JSON errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private synchronized boolean begin() {
            // Once CANCELLED is set, load and save do nothing.
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = StoreState.RUNNING;
            return true;
        }

        private synchronized void end() {
            // Only RUNNING becomes DONE, so a cancel or failure recorded meanwhile is kept.
            if (state == StoreState.RUNNING) {
                state = StoreState.DONE;
            }
        }

        private synchronized void fail() {
            if (state == StoreState.RUNNING) {
                state = StoreState.FAILED;
            }
        }
    }
}
