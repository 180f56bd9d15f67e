/*
 * Holds tracks in the order they were given and moves through them by play position: in SEQUENTIAL
 * mode a position is the track index, and in SHUFFLE mode it is looked up in order.
 * PlaylistExpander gathers tracks from resource arrays or fetched .m3u files, and its build()
 * turns them into a Playlist. PlaylistLoader writes a Playlist to a private JSON file, and after
 * load its createPlaylist rebuilds one. Both nested classes read Playlist's private currentIndex,
 * order and items directly. Their cancel flags are checked between steps, so a cancel takes effect
 * at the next track, line or buffer, not at once.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order (shuffled or not) and the repeat and shuffle
 * modes. The screens, the playlist managers and AudioService share instances of it.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous follow order instead of the list index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL for user taps, COMPLETION when the player finished a track.
     */
    public enum TriggerSource { MANUAL, COMPLETION }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String sourceType;
    public String ordering;
    public String sourceUrl;
    public String category;
    /**
     * Assets sub-folder of the "asset" tracks; null or "" means the assets root.
     */
    public String assetFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept on the list so the rows can show play or pause for the current track; nothing in this
     * class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the list it is given without copying it, which is why build and
     * createPlaylist each pass a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * Play order used in SHUFFLE mode: order[n] is the index of the n-th track to play.
     */
    private int[] order;
    /**
     * Starts at -1, so a new list has no current track until setCurrentIndex or next sets one.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        // Starts as the identity order, so a list switched to SHUFFLE without calling shuffle
        // still plays in list order.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when any track type is "playlist": such a list is loaded or expanded by the playlist
     * manager instead of being built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // Stops at the first "playlist" entry; an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook; release builds check nothing.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null for a bad index.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 means no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an out-of-range value behaves as no current track, because getCurrent,
        // isCurrentIndex, next and previous all test isValidIndex.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Always false for -1, so no row is marked current when nothing is playing.
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    /**
     * Moves back one track in play order. At the first track ALL_TRACKS wraps to the last one;
     * otherwise the first track stays current.
     */
    public void previous() {
        // An empty list is a no-op, so getTrackAt never reads an empty order.
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -1, which falls to the last branch and selects the
        // first track in play order.
        int position = getPlayPosition();
        // Example in SHUFFLE with order [2,0,1] and current track 0: the position is 1, it becomes
        // 0, and track 2 becomes current.
        if (position > 0) {
            position--;
        } else if ((position == 0) && (repeatMode == RepeatMode.ALL_TRACKS)) {
            position = items.size() - 1;
        } else {
            position = 0;
        }
        currentIndex = getTrackAt(position);
    }

    /**
     * Moves forward one track in play order. ONE_TRACK keeps the current track when the trigger is
     * not MANUAL (the track completed); a MANUAL next moves on as with OFF. At the last track
     * ALL_TRACKS wraps to the first; OFF (and a manual ONE_TRACK) clears the current index to -1,
     * so the player stops. From no current track, the first track in play order becomes current.
     */
    public void next(TriggerSource trigger) {
        if (items.isEmpty()) {
            return;
        }
        // The isValidIndex check means ONE_TRACK with no current track still advances to the first
        // track.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (trigger != TriggerSource.MANUAL)
                && isValidIndex(currentIndex)) {
            return;
        }
        // Example with 3 tracks in SEQUENTIAL mode and current track 2: the position becomes 3, so
        // ALL_TRACKS wraps to track 0 and OFF sets -1; from -1 the position becomes 0.
        int position = getPlayPosition() + 1;
        if (position < items.size()) {
            currentIndex = getTrackAt(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = getTrackAt(0);
        } else {
            currentIndex = -1;
        }
    }

    /**
     * A new random play order. The current track, if any, comes first, so it stays current and
     * every other track plays after it.
     */
    public void shuffle() {
        // Starts from every index 0..size-1 so the new order is a permutation of the tracks.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Removes by value through Integer.valueOf; a plain int would remove by position
            // instead.
            indexes.remove(Integer.valueOf(currentIndex));
            // Example with 4 tracks and current track 2: [3,2,0,1] becomes [3,0,1] and then
            // [2,3,0,1].
            indexes.add(0, currentIndex);
        }
        // indexes has exactly order.length entries, so every slot is overwritten.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * True when the other list already has this play order, so it need not be reshuffled.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares contents, so two unshuffled lists of equal size also count as the same order.
        return (other != null) && Arrays.equals(order, other.order);
    }

    /**
     * The same logical playlist (same id), even as a different instance.
     */
    public boolean isSame(Playlist other) {
        // A null id never matches, even against another null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * The very same instance: the service already holds this list, so its current track stays.
     */
    public boolean matches(Object object) {
        return object == this;
    }

    /**
     * -1 when absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching track wins when a track appears more than once.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when absent.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching URI wins; a null uri argument matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the current track in play order, -1 when there is none.
     */
    private int getPlayPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In SHUFFLE mode this is a linear search of order for the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
        }
        // In SEQUENTIAL mode, and when the track is missing from order, the track index itself
        // serves as the position.
        return currentIndex;
    }

    private int getTrackAt(int position) {
        // position must lie in 0..size-1; next and previous only pass values they have already
        // bounded.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Builds playlists. The screens fill it from their resource arrays (fromResources, build). The
     * playlist managers expand with addTracks, which fetches each "playlist" entry (a remote .m3u)
     * and adds one "file" track per URL in it; cancel() may be called from another thread.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until addTracks starts, RUNNING during it, then DONE or FAILED; CANCELLED is
         * never replaced.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The playlist id.
         */
        public String path;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String sourceType;
        public String ordering;
        public String sourceUrl;
        public String category;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loop checks in addTracks and
         * addEntries.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * One track per row of the four equal-length string arrays.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are read together: titles, descriptions and types need at least as
            // many entries as files.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the tracks; a "playlist" entry is fetched over HTTP and replaced by its entries.
         * A failed fetch makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            setState(State.RUNNING);
            try {
                // The cancel check runs before each row; a cancelled run keeps the tracks added so
                // far, and build still returns them because it rejects only FAILED.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromString(trackTypes[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        // The playlist row's own title is not used; its description is given to
                        // every track fetched from it.
                        addEntries(files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Has no effect after a cancel, so isCancelled keeps reporting true.
                setState(State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // Tracks added from earlier rows stay in the list, but build returns null for this
                // expander.
                setState(State.FAILED);
            }
            return this;
        }

        /**
         * Non-comment lines of the .m3u are track URLs; an #EXTINF line gives the next title,
         * else the URL's file name is used.
         */
        private void addEntries(String url, String description) throws IOException {
            // The fetch is blocking network I/O on the calling thread, so Android requires this to
            // run off the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String entryTitle = null;
                while (!isCancelled() && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    // Example: "#EXTINF:120,Song A" sets the title "Song A" for the next URL line;
                    // an #EXTINF line without a comma is skipped like any other comment.
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') >= 0)) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        if ((entryTitle == null) || (entryTitle.length() == 0)) {
                            // Without a title, a line ending in /dir/b.mp3 is titled b.mp3.
                            entryTitle = line.substring(line.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(line, entryTitle, description, AudioItem.Type.FILE));
                        // Cleared after each track, so one #EXTINF title applies to a single URL
                        // only.
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                // The connection is released even when reading throws.
                connection.disconnect();
            }
        }

        /**
         * Null after a failed addTracks.
         */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            // A copy, so the built playlist does not share the expander's list.
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = path;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.sourceType = sourceType;
            playlist.ordering = ordering;
            playlist.sourceUrl = sourceUrl;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so shuffle puts no track first.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        /**
         * A cancel is never overwritten.
         */
        private synchronized void setState(State newState) {
            // The check and the write happen under the same lock as cancel, so a cancel racing
            // with a state change is never lost.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Saves a playlist as JSON into an app-private file, with the save time, and loads it back.
     * The managers may set state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        /**
         * IDLE before any call, READING or WRITING during one, then DONE or FAILED; CANCELLED is
         * never replaced.
         */
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Save time in epoch milliseconds: set by save, read back by load.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by load and read by createPlaylist; null until a load has parsed a file.
         */
        private JSONObject json;

        public PlaylistLoader() {
            // A loader without a playlist is for load and createPlaylist only, because save
            // dereferences playlist.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing; unreadable JSON leaves the loader
         * failed.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.READING);
            // Opened before the try, so a missing file throws without reaching the finally and
            // there is nothing to close.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each 8 KB read.
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    // Returns without parsing, so json keeps its earlier value (null on a fresh
                    // loader); the finally still closes the stream.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp key is required: getLong throws JSONException when it is missing,
                // which ends in FAILED.
                timestamp = json.getLong("timestamp");
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.WRITING);
            try {
                JSONObject json = new JSONObject();
                // A null field is left out of the object, and getString reads a missing key back
                // as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("sourceType", playlist.sourceType);
                json.put("ordering", playlist.ordering);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("category", playlist.category);
                json.put("assetFolder", playlist.assetFolder);
                // Enum names are stored and valueOf reads them back, so renaming a constant makes
                // older files fail to load.
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Taken just before the write, so the timestamp field and the file content match.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                // The state is set to FAILED before the exception is rethrown as an IOException,
                // so callers handle a single failure type.
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * The playlist read by load, or null when nothing was read.
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks array gives an empty playlist instead of null.
            for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(getString(track, "uri"), getString(track, "title"),
                        getString(track, "description"),
                        AudioItem.Type.valueOf(track.optString("type", AudioItem.Type.FILE.name())));
                item.album = getString(track, "album");
                item.artist = getString(track, "artist");
                item.year = getString(track, "year");
                items.add(item);
            }
            Playlist result = new Playlist(items);
            result.id = getString(json, "id");
            result.title = getString(json, "title");
            result.description = getString(json, "description");
            result.imageUrl = getString(json, "imageUrl");
            result.author = getString(json, "author");
            result.link = getString(json, "link");
            result.sourceType = getString(json, "sourceType");
            result.ordering = getString(json, "ordering");
            result.sourceUrl = getString(json, "sourceUrl");
            result.category = getString(json, "category");
            result.assetFolder = getString(json, "assetFolder");
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // Restored as saved without a range check; a missing key gives -1.
            result.currentIndex = json.optInt("currentIndex", -1);
            JSONArray order = json.optJSONArray("order");
            // A length mismatch keeps the identity order from the constructor; for example, 5
            // tracks with 4 stored entries play as 0..4.
            if ((order != null) && (order.length() == items.size())) {
                for (int i = 0; i < order.length(); i++) {
                    result.order[i] = order.optInt(i);
                }
            }
            return result;
        }

        public boolean isPending() {
            return state == LoaderState.IDLE;
        }

        public boolean isRunning() {
            return (state == LoaderState.READING) || (state == LoaderState.WRITING);
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A cancel is never overwritten.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Null for a missing or null value.
         */
        private static String getString(JSONObject object, String key) {
            // isNull is true both for a missing key and for JSON null.
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
