package com.valdador.lagurhomaterbaik;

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

/**
 * An ordered list of tracks with its current track, repeat mode and shuffle order.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the playlist moves to another track: a user's request, or the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    /**
     * How the playlist was made: built from the app's track arrays.
     */
    public enum Type {
        AUTOMATIC
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    public String folder;
    public String category;
    public String source;
    public String activityClassName;
    public Type type = Type.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 while there is no current track; setCurrentIndex only ever stores a valid index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that a loaded playlist file holds.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            // The file must have been loaded; its JSON also carries a "timestamp" key that is not
            // a playlist field.
            JSONObject json = file.json;
            id = getString(json, "id");
            name = getString(json, "name");
            title = getString(json, "title");
            description = getString(json, "description");
            subtitle = getString(json, "subtitle");
            artwork = getString(json, "artwork");
            folder = getString(json, "folder");
            category = getString(json, "category");
            source = getString(json, "source");
            activityClassName = getString(json, "activityClassName");
            // valueOf throws IllegalArgumentException for an unknown name, which the catch turns
            // into an IOException just like bad JSON.
            type = Type.valueOf(json.getString("type"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(getString(track, "url"), getString(track, "title"),
                        getString(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                item.album = getString(track, "album");
                item.artist = getString(track, "artist");
                item.year = getString(track, "year");
                items.add(item);
            }
            // Optional: without it shuffleOrder stays null, and getOrder makes one when shuffling.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    private static String getString(JSONObject json, String key) throws JSONException {
        // A missing key and a JSON null both give null; any other value is read as text.
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Null fields are left out, because JSONObject.put with a null value removes the key;
     * getString reads them back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("description", description)
                .put("subtitle", subtitle).put("artwork", artwork).put("folder", folder)
                .put("category", category).put("source", source)
                .put("activityClassName", activityClassName).put("type", type.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("album", item.album).put("artist", item.artist).put("year", item.year));
        }
        json.put("items", tracks);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Returns whether playlists may be expanded: while the device has a connected network.
     */
    public static boolean isExpandable(Context context) {
        return NetworkUtils.isOnline(context);
    }

    /**
     * Makes the playlist fields written by the playlist manager's worker thread visible to the
     * calling thread.
     */
    public static void sync() {
        synchronized (Playlist.class) {
            // The monitor's enter and exit are the memory barrier.
        }
    }

    /**
     * Returns whether the other playlist is this playlist, possibly another instance of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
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

    /**
     * Returns the key under which the audio cache keeps the track: its url.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Holds every index once; the previous order is discarded.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Returns the play order: the shuffle order while shuffling, else the list order.
     */
    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made for another number of tracks, is replaced with a new
            // random one.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new list each call, so changing it leaves the playlist unchanged.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A user's request wraps around at the end; the end of
     * a track follows the repeat mode: the same track again, wrap around, or stop after the last.
     *
     * @return whether there is a track to play next.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The index is kept and true returned, so the same track is played again.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = getOrder();
        // With no current track indexOf gives -1, so the first track in play order follows.
        // Example: with order [2, 0, 1] and current 1, the last position, a user's request wraps
        // to 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // The index stays on the last track when playback stops here.
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping around at the start.
     */
    public void movePrevious() {
        if (!items.isEmpty()) {
            List<Integer> order = getOrder();
            // With no current track the position is -2, so the last track in play order is taken.
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    /**
     * Builds a playlist from the track arrays of the app. Its id is {@link #path}, and its folder,
     * where asset tracks are found, is the folder of that path.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            IDLE,
            LOCAL,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String path;
        public String name;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        public String activityClassName;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.IDLE;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String path, String name) {
            this.path = path;
            this.name = name;
        }

        /**
         * Sets the tracks from parallel arrays of urls, titles, descriptions and type names.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // A cancel stops adding tracks, leaving those added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Titles and descriptions may be shorter than files; missing ones become "". Type
                // names are trimmed, and an unknown one throws IllegalArgumentException.
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.valueOf(types[i].trim())));
            }
        }

        /**
         * Expands the playlist into the given tracks, unless it is cancelled meanwhile.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                // DONE is set only when no cancel arrived during setTracks, so a cancelled
                // expansion stays CANCELLED.
                state = ExpanderState.DONE;
            }
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            // Example: "a/b/list.json" gives folder "a/b"; a path without '/' gives "".
            playlist.folder = path.lastIndexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/')) : "";
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            playlist.activityClassName = activityClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items go into the playlist's own list, so a later setTracks does not change a
            // built playlist.
            playlist.items.addAll(tracks);
            // Starts at the first track, or at -1 when there are none.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            return playlist;
        }

        public Playlist toPlaylist() {
            return build();
        }
    }

    /**
     * A playlist stored as JSON in an app file, with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState {
            IDLE,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so CANCELLED set from another thread is seen by the read loop.
         */
        public volatile FileState state = FileState.IDLE;
        public long timestampMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named app file; the state is FAILED when it holds no playlist JSON.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Checked after each read; the bytes of a read that saw the cancel are not kept.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load keeps state CANCELLED and leaves json and timestampMillis as they
            // were.
            if (isCancelled()) {
                return;
            }
            try {
                // Read as UTF-8, the charset that write uses.
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without "timestamp" also becomes FAILED, since getLong throws
                // JSONException.
                timestampMillis = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                timestampMillis = System.currentTimeMillis();
                // Needs the playlist given to the constructor. The timestamp is stored inside the
                // playlist JSON, and load reads it back into timestampMillis.
                out.write(playlist.toJson().put("timestamp", timestampMillis).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist not writable", e);
            }
        }
    }
}
