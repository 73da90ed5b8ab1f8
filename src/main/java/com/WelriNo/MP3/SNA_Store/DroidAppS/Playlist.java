/*
 * Holds an ordered list of audio items with a current index and a play order, and moves through
 * them with next() and previous() under the shuffle and repeat modes. Builder fills a list from
 * resource arrays or saved entries, expanding M3U entries read from the assets or fetched over
 * HTTP, and build() copies its items into a new Playlist whose constructor sets an identity order
 * and shuffles it when asked. PlaylistLoader writes a Playlist to a private app file as JSON with
 * a timestamp and rebuilds it later through a Builder. Builder and PlaylistLoader share the
 * LoaderState enum, whose volatile state lets another thread cancel a running build or load
 * between steps.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order and the shuffle and repeat modes that move
 * through it. The screens and AudioService share one instance, on the main thread.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays the items in list order; SHUFFLE plays them in the order held by the order
     * array.
     */
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Stored on the playlist and saved with it; nothing in this class acts on it.
     */
    enum RefreshPolicy {
        MANUAL,
        AUTOMATIC
    }

    /** Why the player moves on: a press of next, or the end of a track. */
    enum AdvanceReason {
        MANUAL,
        TRACK_END
    }

    final String id;
    final String title;
    final String description;
    /** The assets folder of the asset tracks; empty when they lie at the top of the assets. */
    final String folder;
    final String icons;
    final String iconUrl;
    final String sourceUrl;
    final String artwork;
    final String author;
    final String category;
    final String activityClassName;
    final RefreshPolicy refreshPolicy;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    /**
     * Kept on the playlist so every screen sharing it sees the player's state; it starts Stopped
     * and is not written to JSON.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction from the builder's copy; its size never changes, which keeps order the
     * same length.
     */
    private final List<AudioItem> items;
    /** The play order while shuffled: positions in items. */
    private int[] order;
    /**
     * -1 means no current track; every setter keeps it at either -1 or a valid position.
     */
    private int currentIndex = -1;
    /**
     * One generator per playlist, reused by every shuffle.
     */
    private final Random random = new Random();

    private Playlist(final Builder builder, final List<AudioItem> items) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        folder = builder.folder;
        icons = builder.icons;
        iconUrl = builder.iconUrl;
        sourceUrl = builder.sourceUrl;
        artwork = builder.artwork;
        author = builder.author;
        category = builder.category;
        activityClassName = builder.activityClassName;
        refreshPolicy = builder.refreshPolicy;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        this.items = items;
        // Starts as the identity order 0, 1, 2 and so on; currentIndex is still -1 here, so a
        // shuffle at construction reorders every track.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Playlists are shared between the screens and the player without locks, so they may only be
     * handed over on the main thread.
     */
    static void checkState() {
        // A thread without a looper gets null here, which also differs from the main looper and
        // throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread only");
        }
    }

    /**
     * True when one of the tracks in the arrays is a playlist file, so the list must be expanded
     * by a playlist manager before it can be shown.
     */
    static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // types may be shorter than files; a missing type is passed as null so Type.of decides
        // from the file alone.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(i < types.length ? types[i] : null, files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    /** Makes the track current; an index outside the list leaves no current track. */
    void setCurrentIndex(final int index) {
        // Example: in a list of 3, both 3 and -5 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Compares with isSameAs rather than equals and returns the first match, so duplicates report
     * the lowest index.
     */
    int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first item that has
     * none.
     */
    int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, by id, whatever version of its tracks either holds. */
    boolean isSame(final Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    boolean matches(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSame((Playlist) other)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        // Lengths are compared first, so the loop below never reads past the other's list.
        if (playlist.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Matches the other and plays its tracks in the same order. */
    boolean isEquivalent(final Playlist other) {
        return matches(other) && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order that starts with the current track, so the rest of the
     * tracks follow it.
     */
    void shuffle() {
        // Example with 4 tracks and current track 2: the others 0, 1, 3 are shuffled, say to 3, 0,
        // 1, and 2 is put in front, giving the order 2, 3, 0, 1. With no current track all four
        // are shuffled.
        final List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, random);
        if (isValidIndex(currentIndex)) {
            positions.add(0, currentIndex);
        }
        // positions now holds every index exactly once, so it fills order to its full length.
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /** The place of a track in the play order. */
    private int placeOf(final int index) {
        // In SEQUENTIAL mode a track's place is its own index.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int place = 0; place < order.length; place++) {
            if (order[place] == index) {
                return place;
            }
        }
        // Not reached for a valid index, since order holds every index; next() would then start
        // from place 0.
        return -1;
    }

    private int atPlace(final int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[place] : place;
    }

    /**
     * Moves to the next track in the play order and returns it. At the end of a track, ONE_TRACK
     * stays on it; after the last track ALL_TRACKS starts again from the first, and OFF leaves no
     * current track and returns -1. A press of next always moves, from the last track to the
     * first. With no current track the first in the play order is next.
     */
    int next(final AdvanceReason reason) {
        // An empty list has no track to move to, and its order array is empty too.
        if (items.isEmpty()) {
            return -1;
        }
        // Only the end of a track repeats it; a press of next under ONE_TRACK still moves on.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example with shuffled order 2, 0, 1 and current track 0: its place is 1, so place 2
        // gives track 1; from track 1 the place becomes 3, past the end.
        int place = isValidIndex(currentIndex) ? placeOf(currentIndex) + 1 : 0;
        if (place >= items.size()) {
            if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return -1;
            }
            place = 0;
        }
        currentIndex = atPlace(place);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in the play order and returns it; from the first
     * track, or with no current track, it moves to the last.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Example with 3 tracks in SEQUENTIAL mode: from track 0 the place is -1 and becomes 2,
        // which is also where a list with no current track starts.
        int place = isValidIndex(currentIndex) ? placeOf(currentIndex) - 1 : -1;
        if (place < 0) {
            place = items.size() - 1;
        }
        currentIndex = atPlace(place);
        return currentIndex;
    }

    /**
     * Builds playlists, from resource arrays or from a saved playlist. An entry of the playlist
     * kind is expanded into the tracks its file lists, from the assets or over HTTP; a cancel from
     * another thread stops the expansion.
     */
    static final class Builder {

        /**
         * Assets are read through the application; the managers make builders without a context,
         * after a screen has made one with it.
         */
        private static Context appContext;

        /**
         * Used by fetch: up to 15 s to connect and 30 s waiting for data before an IOException.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        String id;
        String title;
        String description;
        /**
         * Empty by default, so readAsset opens paths at the top of the assets.
         */
        String folder = "";
        String icons;
        String iconUrl;
        String sourceUrl;
        String artwork;
        String author;
        String category;
        String activityClassName;
        /**
         * These defaults stay for a build from resource arrays; fromJson overwrites them from the
         * saved file.
         */
        RefreshPolicy refreshPolicy = RefreshPolicy.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collected until build(), which copies them, so later additions do not change a playlist
         * already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so a cancel() on another thread is seen by the loops of addTracks and expand
         * at their next check.
         */
        private volatile Playlist.PlaylistLoader.LoaderState state = Playlist.PlaylistLoader.LoaderState.STARTED;

        Builder(final Context context) {
            // Only the application context is kept, so the static field holds no screen; every
            // later builder reads assets through it.
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves appContext as it is, so asset playlists open only if some builder was made with a
         * context before.
         */
        Builder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four resource arrays. */
        Builder addTracks(final Context context, final int filesResId, final int titlesResId,
                          final int descriptionsResId, final int typesResId) {
            // The four arrays are read separately and matched by index.
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds a track for each file; a missing title or description is empty. A playlist file is
         * replaced by the tracks it lists; one that cannot be read adds nothing.
         */
        Builder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                          final String[] types) {
            // A builder cancelled before this call adds nothing and stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = Playlist.PlaylistLoader.LoaderState.RUNNING;
            // Cancel is checked before each file; an expansion under way stops at its next line.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final String title = i < titles.length ? titles[i] : "";
                final String description = i < descriptions.length ? descriptions[i] : "";
                // Example: with 3 files and 2 types, the third file is given a null type.
                final AudioItem.Type type = AudioItem.Type.of(i < types.length ? types[i] : null, files[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        expand(files[i], title);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            // A build cancelled during the loop stays CANCELLED rather than FINISHED.
            if (!isCancelled()) {
                state = Playlist.PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        Builder addItem(final AudioItem item) {
            items.add(item);
            return this;
        }

        Playlist build() {
            // The copy keeps the new playlist's list fixed even if this builder is used again.
            return new Playlist(this, new ArrayList<AudioItem>(items));
        }

        /** Stops the build: no entry is added after this, from another thread too. */
        void cancel() {
            // No lock is taken; the volatile write is what makes it visible to the thread running
            // addTracks.
            state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Made for a build that has not begun adding tracks yet. */
        boolean isStarted() {
            return state == Playlist.PlaylistLoader.LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == Playlist.PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Adds the tracks an M3U file lists. "#EXTINF:seconds,Artist - Title" names the entry
         * below it, and a length of -1 marks a live stream. Entries are resolved against the
         * file's own place: its web address, or its folder in the assets.
         */
        private void expand(final String uri, final String listTitle) throws IOException {
            // Web addresses are fetched; anything else is read as an asset path below folder.
            final String text = AudioItem.isWebUri(uri) ? fetch(uri) : readAsset(uri);
            final BufferedReader reader = new BufferedReader(new StringReader(text));
            int seconds = 0;
            String name = null;
            String line;
            // Cancel is checked once per line, so a cancelled expansion keeps the entries it has
            // added so far.
            while ((line = reader.readLine()) != null && !isCancelled()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // The prefix is 8 characters long, hence substring(8). Example: "#EXTINF:-1,A
                    // - B" gives seconds -1 and name "A - B"; with no comma the whole rest is the
                    // length and name is null.
                    final int comma = line.indexOf(',');
                    final String length = comma > 0 ? line.substring(8, comma) : line.substring(8);
                    try {
                        // A length that is not a number counts as 0, so its entry is not taken as
                        // live.
                        seconds = Integer.parseInt(length.trim());
                    } catch (NumberFormatException e) {
                        seconds = 0;
                    }
                    name = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    final String entry = resolve(uri, line);
                    // Only a web entry with a negative length becomes STREAM; otherwise Type.of
                    // decides from the entry alone.
                    final AudioItem.Type type = seconds < 0 && AudioItem.isWebUri(entry)
                            ? AudioItem.Type.STREAM : AudioItem.Type.of(null, entry);
                    String artist = null;
                    String title = name;
                    if (title == null || title.length() == 0) {
                        // With no name the title is the part after the last slash, so
                        // "lists/song.mp3" gives "song.mp3".
                        title = entry.substring(entry.lastIndexOf('/') + 1);
                    } else if (title.contains(" - ")) {
                        artist = title.substring(0, title.indexOf(" - ")).trim();
                        title = title.substring(title.indexOf(" - ") + 3).trim();
                    }
                    // The list's own title becomes each entry's description.
                    final AudioItem item = new AudioItem(entry, title, listTitle, type);
                    item.artist = artist;
                    items.add(item);
                    // Reset so an #EXTINF line names only the one entry that follows it.
                    seconds = 0;
                    name = null;
                }
            }
        }

        /**
         * Example: list "lists/a.m3u" and entry "b.mp3" give "lists/b.mp3", and a list with no
         * slash gives the entry unchanged. A web list is resolved by java.net.URL, which also
         * handles ".." and throws MalformedURLException, an IOException, on a bad address.
         */
        private static String resolve(final String listUri, final String entry) throws IOException {
            if (AudioItem.isWebUri(entry)) {
                return entry;
            }
            if (AudioItem.isWebUri(listUri)) {
                return new URL(new URL(listUri), entry).toString();
            }
            final int slash = listUri.lastIndexOf('/');
            return slash >= 0 ? listUri.substring(0, slash + 1) + entry : entry;
        }

        private String readAsset(final String path) throws IOException {
            if (appContext == null) {
                // With no application context yet the asset cannot be opened; this is reported as
                // a missing file, which addTracks logs and skips.
                throw new FileNotFoundException(path);
            }
            // Example: folder "music" and path "lists/a.m3u" open "music/lists/a.m3u".
            final String assetPath = folder != null && folder.length() > 0 ? folder + "/" + path : path;
            return read(appContext.getAssets().open(assetPath));
        }

        private static String fetch(final String uri) throws IOException {
            final HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            try {
                http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                http.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Any status other than 200 is an IOException naming the code.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + uri);
                }
                return read(http.getInputStream());
            } finally {
                // disconnect runs on success and on failure, after the body has been read.
                http.disconnect();
            }
        }

        private static String read(final InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two reads still decodes whole.
                return out.toString("UTF-8");
            } finally {
                // The stream is closed here even when reading fails, so callers hand it over and
                // do not close it themselves.
                in.close();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     * A load or save may be cancelled from another thread through its state.
     */
    static final class PlaylistLoader {

        enum LoaderState {
            /** Made, not yet loading or saving. */
            STARTED,
            RUNNING,
            FINISHED,
            CANCELLED,
            ERROR
        }

        /**
         * volatile, so a CANCELLED written by another thread is seen by load at its next check.
         */
        volatile LoaderState state = LoaderState.STARTED;
        /** When the loaded playlist was saved, in wall-clock milliseconds. */
        long timestampMillis;

        /**
         * Either the playlist handed in to save or, once getPlaylist has run, the one rebuilt from
         * loaded.
         */
        private Playlist playlist;
        /**
         * The saved playlist's JSON, turned into a Playlist only when getPlaylist asks for it.
         */
        private JSONObject loaded;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a failed read
         * IOException; a file that is not a saved playlist leaves the loader in ERROR.
         */
        void load(final Context context, final String filename) throws IOException {
            // A loader cancelled before the call reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // Builder.read closes the file stream; a cancel does not stop the read itself and is
            // checked only once it ends.
            final String text = Builder.read(context.openFileInput(filename));
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                // getLong throws JSONException when timestamp is missing or not a number, which
                // leaves the loader in ERROR.
                timestampMillis = json.getLong("timestamp");
                loaded = json.getJSONObject("playlist");
                // Cleared so getPlaylist rebuilds from the newly loaded JSON.
                playlist = null;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        void save(final Context context, final String filename) throws IOException {
            // There is no cancel check, so a save runs in full once called.
            state = LoaderState.RUNNING;
            final String text;
            try {
                text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", toJson(playlist)).toString();
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                // Wrapped so callers of save handle a single exception type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name, and the file is readable by
            // this app only.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        /** The playlist given or loaded; null when none is. */
        Playlist getPlaylist(final Context context) {
            // The conversion runs once; later calls return the same Playlist.
            if (playlist == null && loaded != null) {
                try {
                    playlist = fromJson(loaded);
                } catch (JSONException e) {
                    // A malformed entry leaves playlist null, so the caller gets null and
                    // hasError() is true.
                    state = LoaderState.ERROR;
                }
            }
            return playlist;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONArray items = new JSONArray();
            // Each item's uri, title, description and type name are written; putOpt leaves out
            // artist, album and year when they are null.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .putOpt("artist", item.artist)
                        .putOpt("album", item.album)
                        .putOpt("year", item.year));
            }
            // putOpt drops null fields, which fromJson reads back as null through optString. Only
            // currentIndex is written, not the play order.
            return new JSONObject()
                    .putOpt("id", playlist.id)
                    .putOpt("title", playlist.title)
                    .putOpt("description", playlist.description)
                    .putOpt("folder", playlist.folder)
                    .putOpt("icons", playlist.icons)
                    .putOpt("iconUrl", playlist.iconUrl)
                    .putOpt("sourceUrl", playlist.sourceUrl)
                    .putOpt("artwork", playlist.artwork)
                    .putOpt("author", playlist.author)
                    .putOpt("category", playlist.category)
                    .putOpt("activityClassName", playlist.activityClassName)
                    .put("refreshPolicy", playlist.refreshPolicy.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            // The two-argument constructor leaves appContext alone; items are added directly
            // through addItem, so nothing is expanded or fetched again.
            final Builder builder = new Builder(json.optString("id", null), json.optString("title", null));
            builder.description = json.optString("description", null);
            builder.folder = json.optString("folder", "");
            builder.icons = json.optString("icons", null);
            builder.iconUrl = json.optString("iconUrl", null);
            builder.sourceUrl = json.optString("sourceUrl", null);
            builder.artwork = json.optString("artwork", null);
            builder.author = json.optString("author", null);
            builder.category = json.optString("category", null);
            builder.activityClassName = json.optString("activityClassName", null);
            // getString throws JSONException when a mode is missing.
            builder.refreshPolicy = RefreshPolicy.valueOf(json.getString("refreshPolicy"));
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject entry = items.getJSONObject(i);
                // A missing uri or type throws; a missing title or description becomes empty.
                final AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", ""),
                        entry.optString("description", ""), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                builder.addItem(item);
            }
            // build() reshuffles a SHUFFLE playlist before the current index is set below, so the
            // restored play order is a new one.
            final Playlist playlist = builder.build();
            // setCurrentIndex turns a saved index outside the rebuilt list into -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
