package com.selririx.lagunatal2018;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks in play order, with a cursor (the current index) and the play modes. Built by
 * PlaylistExpander from the screen's four track arrays, kept in a JSON file by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaybackMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        /** The current track played to its end: repeating one track stays on it. */
        COMPLETED
    }

    /**
     * Track type of an entry whose address is a podcast (RSS) feed: expanding it fetches the feed
     * and adds the enclosure of each of its items as a track.
     */
    static final String TYPE_PODCAST = "podcast";

    /** The expander's key, e.g. "Audio447745/playlist_873250_495624_447745". */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String coverImage;
    public String link;
    public String directory;
    public String basePath;
    /** Assets sub-folder of the asset tracks: the key's part before its first '/'. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were built; saving keeps it, so a list read back and saved again still ages. */
    long timestamp;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** True when an entry of the arrays is a feed that only a manager's EXPAND can turn into tracks. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && URLUtil.isNetworkUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook of the screens; does nothing. */
    public static void logDebugInfo() {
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

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same playlist (same id), possibly another copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isSameContent(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves the cursor back one track; from the first, to the last when repeating all tracks. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves the cursor on one track; past the last only when repeating all tracks (back to the
     * first). A COMPLETED track stays current when repeating one track. Returns false when the
     * cursor has nowhere to go.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a Playlist from a screen's track arrays (files, titles, descriptions, types; one entry
     * each). An entry of type TYPE_PODCAST is read from the network in build(), so the managers
     * build on their worker thread; a screen builds its list in place when none is expandable.
     */
    public static class PlaylistExpander {
        /** Becomes the playlist's id; its part before '/' is the assets folder. */
        public String key;
        public String ownerClass;
        public String description;
        public String author;
        public String category;
        public String language;
        public String coverImage;
        public String link;
        public String directory;
        public String basePath;
        /** Assets folder; when null, the key's folder. */
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String title;
        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** Null when cancelled or when a feed cannot be read. */
        public Playlist build() {
            started = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = key;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.language = language;
                playlist.coverImage = coverImage;
                playlist.link = link;
                playlist.directory = directory;
                playlist.basePath = basePath;
                int slash = key != null ? key.indexOf('/') : -1;
                playlist.folder = folder == null && slash > 0 ? key.substring(0, slash) : folder;
                playlist.repeatMode = repeatMode;
                playlist.playbackMode = playbackMode;
                playlist.timestamp = System.currentTimeMillis();
                for (String[] entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    if (TYPE_PODCAST.equals(entry[3])) {
                        readFeed(entry[0], playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2],
                                AudioItem.StreamInfo.valueOf(entry[3].toUpperCase(Locale.US))));
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } catch (RuntimeException e) {
                // HttpURLConnection is not thread-safe: disconnected by cancel(), a read under way
                // may fail with any exception (e.g. a NullPointerException in getInputStream).
                if (!cancelled) {
                    throw e;
                }
                return null;
            } finally {
                finished = true;
            }
        }

        /** Adds each feed item that has an enclosure, with the item's title and description. */
        private void readFeed(String address, List<AudioItem> items) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.StreamInfo.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** May be called from another thread while build() runs: a feed being read is cut off. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not built yet. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads or writes one playlist as a JSON file in the app's private files. The state may be set
     * to CANCELLED from another thread; a load then stops.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist's tracks were built (ms), as stored in the file. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist throws IOException. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                playlist = fromJson(new JSONObject(text.toString()));
                timestamp = playlist.timestamp;
                if (state == LoaderState.LOADING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.LOADING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.SAVING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** The playlist read by load(). */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("language", p.language);
            json.put("coverImage", p.coverImage);
            json.put("link", p.link);
            json.put("directory", p.directory);
            json.put("basePath", p.basePath);
            json.put("folder", p.folder);
            json.put("repeatMode", p.repeatMode.name());
            json.put("playbackMode", p.playbackMode.name());
            json.put("currentIndex", p.currentIndex);
            json.put("timestamp", p.timestamp);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("streamInfo", item.streamInfo.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.author = string(json, "author");
            p.category = string(json, "category");
            p.language = string(json, "language");
            p.coverImage = string(json, "coverImage");
            p.link = string(json, "link");
            p.directory = string(json, "directory");
            p.basePath = string(json, "basePath");
            p.folder = string(json, "folder");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
            p.timestamp = json.getLong("timestamp");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), string(track, "title"), string(track, "description"),
                        AudioItem.StreamInfo.valueOf(track.getString("streamInfo")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                p.items.add(item);
            }
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        /** Null for a missing value (JSONObject.put drops null ones). */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
