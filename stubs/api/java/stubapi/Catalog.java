/*
 * Stand-in for the database behind the app's music server (newapi.php): the catalogue read from
 * stubs/api/data.json plus what the app changes while it runs (users, favourites, ratings). Every
 * answer is computed here from that data and the request's parameters, in the JSON shapes the
 * app's models read (their @SerializedName keys).
 */
package stubapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class Catalog {
    /** Items per page of every paged list. */
    static final int PAGE_SIZE = 10;

    private final JsonObject app;
    private final List<JsonObject> categories = new ArrayList<>();
    private final List<JsonObject> artists = new ArrayList<>();
    private final List<JsonObject> albums = new ArrayList<>();
    private final List<JsonObject> playlists = new ArrayList<>();
    private final List<JsonObject> banners = new ArrayList<>();
    private final List<JsonObject> songs = new ArrayList<>();
    private final Map<String, JsonObject> songsById = new HashMap<>();

    // Changed by requests; guarded by this.
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();   // song id -> device -> rate
    private final Map<String, LinkedHashSet<String>> favourites = new HashMap<>(); // user id -> song ids
    private final Map<String, JsonObject> usersByEmail = new LinkedHashMap<>();
    private int nextUserId = 1;

    Catalog(Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        app = data.getAsJsonObject("app");
        addAll(categories, data.getAsJsonArray("categories"));
        addAll(artists, data.getAsJsonArray("artists"));
        addAll(albums, data.getAsJsonArray("albums"));
        addAll(playlists, data.getAsJsonArray("playlists"));
        addAll(banners, data.getAsJsonArray("banners"));
        addAll(songs, data.getAsJsonArray("songs"));
        for (JsonObject song : songs) {
            songsById.put(str(song, "id"), song);
            Map<String, Integer> rates = new LinkedHashMap<>();
            JsonObject seeded = song.getAsJsonObject("ratings");
            if (seeded != null) {
                for (Map.Entry<String, JsonElement> e : seeded.entrySet()) {
                    rates.put(e.getKey(), e.getValue().getAsInt());
                }
            }
            ratings.put(str(song, "id"), rates);
        }
    }

    private static void addAll(List<JsonObject> into, JsonArray array) {
        if (array != null) {
            for (JsonElement e : array) {
                into.add(e.getAsJsonObject());
            }
        }
    }

    /** Whether a picture or audio file of this name is one the data lists. */
    boolean listsImage(String name) {
        if (name.equals(str(app, "app_logo"))) {
            return true;
        }
        for (List<JsonObject> group : List.of(categories, artists, albums, playlists, banners, songs)) {
            for (JsonObject item : group) {
                if (name.equals(str(item, "image"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The song whose audio file has this name, or null. */
    JsonObject songByAudio(String name) {
        for (JsonObject song : songs) {
            if (name.equals(str(song, "audio"))) {
                return song;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- methods (method_name=...)

    /** app_detail: {"ONLINE_MP3":[AppConfig]}. */
    JsonObject appDetail() {
        return wrap("ONLINE_MP3", one(app.deepCopy()));
    }

    /** home: every section present, each computed from the catalogue. */
    synchronized JsonObject home(String base) {
        JsonObject home = new JsonObject();
        List<JsonObject> latest = newestFirst(songs);
        home.add("Latest", songArray(first(latest), base, latest.size(), null));
        List<JsonObject> trending = byViews();
        home.add("trending_songs", songArray(first(trending), base, trending.size(), null));
        List<JsonObject> dj = newestFirst(filter(songs, s -> "2".equals(str(s, "cid"))));
        home.add("Djsong", songArray(first(dj), base, dj.size(), null));
        JsonArray playlistArray = new JsonArray();
        for (JsonObject p : playlists) {
            playlistArray.add(playlistJson(p, base));
        }
        home.add("playlist", playlistArray);
        JsonArray bannerArray = new JsonArray();
        for (JsonObject b : banners) {
            bannerArray.add(bannerJson(b, base));
        }
        home.add("home_banner", bannerArray);
        JsonArray albumArray = new JsonArray();
        for (JsonObject a : first(newestFirstBy(albums, "aid"))) {
            albumArray.add(albumJson(a, base));
        }
        home.add("latest_album", albumArray);
        JsonArray artistArray = new JsonArray();
        for (JsonObject a : first(newestFirstBy(artists, "id"))) {
            artistArray.add(artistJson(a, base));
        }
        home.add("latest_artist", artistArray);
        return wrap("Home", home);
    }

    /** all_songs: catalogue order; an empty page ends. */
    synchronized JsonObject allSongs(int page, String base) {
        return wrap("All_songs", songArray(page(songs, page), base, songs.size(), null));
    }

    /** trading_song: most viewed first; past the last page the key is left out, which ends. */
    synchronized JsonObject tradingSongs(int page, String base) {
        List<JsonObject> trending = byViews();
        List<JsonObject> slice = page(trending, page);
        JsonObject out = new JsonObject();
        if (!slice.isEmpty()) {
            out.add("trading_songs", songArray(slice, base, trending.size(), null));
        }
        return out;
    }

    /** latest: newest first; an empty page ends. */
    synchronized JsonObject latest(int page, String base) {
        List<JsonObject> latest = newestFirst(songs);
        return wrap("Latest", songArray(page(latest, page), base, latest.size(), null));
    }

    /** favourite_songs: the user's favourites, last added first; an empty page ends. */
    synchronized JsonObject favouriteSongs(String userId, int page, String base) {
        List<JsonObject> list = new ArrayList<>();
        LinkedHashSet<String> ids = favourites.get(userId);
        if (ids != null) {
            for (String id : ids) {
                list.add(0, songsById.get(id));
            }
        }
        return wrap("favourite_songs", songArray(page(list, page), base, list.size(), null));
    }

    /** cat_list: categories in data order; an empty page ends. */
    JsonObject catList(int page, String base) {
        JsonArray array = new JsonArray();
        for (JsonObject c : page(categories, page)) {
            array.add(categoryJson(c, base));
        }
        return wrap("Cat_list", array);
    }

    /** cat_songs: songs of category cat_id; an empty page ends. */
    synchronized JsonObject catSongs(String catId, int page, String base) {
        List<JsonObject> list = filter(songs, s -> str(s, "cid").equals(catId));
        return wrap("Cat_songs", songArray(page(list, page), base, list.size(), null));
    }

    /** artist_list: artists in data order; an empty page ends. */
    JsonObject artistList(int page, String base) {
        JsonArray array = new JsonArray();
        for (JsonObject a : page(artists, page)) {
            array.add(artistJson(a, base));
        }
        return wrap("Artist_list", array);
    }

    /** artist_name_songs: songs whose artist holds the name (any case); an empty page ends. */
    synchronized JsonObject artistNameSongs(String artistName, int page, String base) {
        List<JsonObject> list = songsOfArtist(artistName);
        return wrap("Artist_name_songs", songArray(page(list, page), base, list.size(), null));
    }

    /** album_list: albums in data order; an empty page ends. */
    JsonObject albumList(int page, String base) {
        JsonArray array = new JsonArray();
        for (JsonObject a : page(albums, page)) {
            array.add(albumJson(a, base));
        }
        return wrap("Album_list", array);
    }

    /** album_songs: songs of album album_id; an empty page ends. */
    synchronized JsonObject albumSongs(String albumId, int page, String base) {
        List<JsonObject> list = filter(songs, s -> str(s, "album").equals(albumId));
        return wrap("Album_songs", songArray(page(list, page), base, list.size(), null));
    }

    /**
     * playlist_songs: always one playlist entry; its "songs_list" is left out past the last page
     * (and for an unknown playlist), which ends.
     */
    synchronized JsonObject playlistSongs(String playlistId, int page, String base) {
        JsonObject entry = new JsonObject();
        entry.addProperty("pid", playlistId);
        JsonObject playlist = find(playlists, "pid", playlistId);
        if (playlist != null) {
            String image = str(playlist, "image");
            entry.addProperty("playlist_name", str(playlist, "playlist_name"));
            entry.addProperty("playlist_image", imageUrl(base, image));
            entry.addProperty("playlist_image_thumb", thumbUrl(base, image));
            List<JsonObject> list = songsOf(playlist);
            List<JsonObject> slice = page(list, page);
            if (!slice.isEmpty()) {
                entry.add("songs_list", songArray(slice, base, list.size(), null));
            }
        }
        return wrap("Playlist_songs", one(entry));
    }

    /**
     * song_search: without search_type, one page each of songs (by title), albums and artists
     * (by name) under "ONLINE_MP3"; search_type=artist gives {"Artist":[...]}, album gives
     * {"Album":[...]}, any other type gives songs as {"Songs":[...]}. Empty pages end.
     */
    synchronized JsonObject songSearch(String text, String type, int page, String base) {
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> foundSongs = needle.isEmpty() ? List.of()
                : filter(songs, s -> lower(str(s, "title")).contains(needle));
        List<JsonObject> foundAlbums = needle.isEmpty() ? List.of()
                : filter(albums, a -> lower(str(a, "album_name")).contains(needle));
        List<JsonObject> foundArtists = needle.isEmpty() ? List.of()
                : filter(artists, a -> lower(str(a, "artist_name")).contains(needle));
        JsonArray albumArray = new JsonArray();
        for (JsonObject a : page(foundAlbums, page)) {
            albumArray.add(albumJson(a, base));
        }
        JsonArray artistArray = new JsonArray();
        for (JsonObject a : page(foundArtists, page)) {
            artistArray.add(artistJson(a, base));
        }
        JsonArray songArray = songArray(page(foundSongs, page), base, foundSongs.size(), null);
        if (type == null || type.isEmpty()) {
            JsonObject result = new JsonObject();
            result.add("search_songs", songArray);
            result.add("search_album", albumArray);
            result.add("search_artist", artistArray);
            return wrap("ONLINE_MP3", result);
        }
        if (type.equalsIgnoreCase("artist")) {
            return wrap("Artist", artistArray);
        }
        if (type.equalsIgnoreCase("album")) {
            return wrap("Album", albumArray);
        }
        return wrap("Songs", songArray);
    }

    /** single_song: {"Single_song":[song]} with this device's rate as user_rate; [] if unknown. */
    synchronized JsonObject singleSong(String songId, String deviceId, String base) {
        JsonObject song = songsById.get(songId);
        List<JsonObject> list = song == null ? List.of() : List.of(song);
        return wrap("Single_song", songArray(list, base, list.size(), deviceId));
    }

    /** song_rating: stores the device's rate (a later one replaces it) and answers the new average. */
    synchronized JsonObject songRating(String songId, String deviceId, String rate) {
        JsonObject result = new JsonObject();
        int value;
        try {
            value = Integer.parseInt(rate.trim());
        } catch (RuntimeException e) {
            value = 0;
        }
        if (!songsById.containsKey(songId)) {
            result.addProperty("MSG", "Song not found");
        } else if (value < 1 || value > 5) {
            result.addProperty("MSG", "Rate must be 1 to 5");
        } else {
            ratings.get(songId).put(deviceId == null ? "" : deviceId, value);
            result.addProperty("MSG", "Thanks for rating");
            result.addProperty("rate_avg", rateAvg(songId));
        }
        return wrap("ONLINE_MP3", one(result));
    }

    /** user_favourite_songs: toggles each of song_ids for the user; "fav" tells the last one's state. */
    synchronized JsonObject toggleFavourite(String userId, String songIds) {
        JsonObject result = new JsonObject();
        LinkedHashSet<String> set = favourites.computeIfAbsent(userId == null ? "" : userId, k -> new LinkedHashSet<>());
        String msg = "Song not found";
        String fav = "0";
        for (String id : (songIds == null ? "" : songIds).split(",")) {
            id = id.trim();
            if (!songsById.containsKey(id)) {
                continue;
            }
            if (set.remove(id)) {
                msg = "Removed from favourite";
                fav = "0";
            } else {
                set.add(id);
                msg = "Added to favourite";
                fav = "1";
            }
        }
        result.addProperty("msg", msg);
        result.addProperty("fav", fav);
        return wrap("ONLINE_MP3", one(result));
    }

    /** user_register: finds the user by email or adds one; answers the user's id. */
    synchronized JsonObject userRegister(Map<String, String> params) {
        String email = params.getOrDefault("email", "");
        JsonObject user = usersByEmail.get(email);
        String msg;
        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_id", nextUserId++);
            usersByEmail.put(email, user);
            msg = "Registered successfully";
        } else {
            msg = "Login successfully";
        }
        for (String key : new String[]{"email", "name", "image", "model", "osversion"}) {
            user.addProperty(key, params.getOrDefault(key, ""));
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", "1");
        result.addProperty("msg", msg);
        result.addProperty("user_id", user.get("user_id").getAsInt());
        return wrap("ONLINE_MP3", one(result));
    }

    /** song_report, song_suggest, ad_error: the request is recorded by the server; this answers it. */
    static JsonObject message(String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("msg", msg);
        return wrap("ONLINE_MP3", one(result));
    }

    // ---------------------------------------------------------------- JSON of each item

    private JsonArray songArray(List<JsonObject> list, String base, int totalRecords, String deviceId) {
        JsonArray array = new JsonArray();
        for (JsonObject s : list) {
            array.add(songJson(s, base, totalRecords, deviceId));
        }
        return array;
    }

    private JsonObject songJson(JsonObject s, String base, int totalRecords, String deviceId) {
        String id = str(s, "id");
        JsonObject category = find(categories, "cid", str(s, "cid"));
        String categoryImage = category == null ? str(s, "image") : str(category, "image");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("cid", str(s, "cid"));
        o.addProperty("cat_id", str(s, "cid"));
        o.addProperty("category_name", category == null ? "" : str(category, "category_name"));
        o.addProperty("category_image", imageUrl(base, categoryImage));
        o.addProperty("category_image_thumb", thumbUrl(base, categoryImage));
        o.addProperty("mp3_title", str(s, "title"));
        o.addProperty("mp3_url", base + "/audio/" + str(s, "audio"));
        o.addProperty("mp3_thumbnail_b", imageUrl(base, str(s, "image")));
        o.addProperty("mp3_thumbnail_s", thumbUrl(base, str(s, "image")));
        o.addProperty("mp3_duration", str(s, "duration"));
        o.addProperty("mp3_artist", str(s, "artist"));
        o.addProperty("mp3_description", str(s, "description"));
        o.addProperty("mp3_type", "server_url");
        o.addProperty("total_rate", String.valueOf(ratings.get(id).size()));
        o.addProperty("rate_avg", rateAvg(id));
        o.addProperty("total_views", String.valueOf(s.get("views").getAsInt()));
        o.addProperty("total_download", String.valueOf(s.get("downloads").getAsInt()));
        o.addProperty("total_records", String.valueOf(totalRecords));
        Integer userRate = deviceId == null ? null : ratings.get(id).get(deviceId);
        o.addProperty("user_rate", String.valueOf(userRate == null ? 0 : userRate));
        return o;
    }

    private JsonObject categoryJson(JsonObject c, String base) {
        String cid = str(c, "cid");
        JsonObject o = new JsonObject();
        o.addProperty("cid", cid);
        o.addProperty("category_name", str(c, "category_name"));
        o.addProperty("category_image", imageUrl(base, str(c, "image")));
        o.addProperty("category_image_thumb", thumbUrl(base, str(c, "image")));
        o.addProperty("total_records", String.valueOf(filter(songs, s -> str(s, "cid").equals(cid)).size()));
        return o;
    }

    private JsonObject artistJson(JsonObject a, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(a, "id"));
        o.addProperty("artist_name", str(a, "artist_name"));
        o.addProperty("artist_image", imageUrl(base, str(a, "image")));
        o.addProperty("artist_image_thumb", thumbUrl(base, str(a, "image")));
        o.addProperty("total_records", String.valueOf(songsOfArtist(str(a, "artist_name")).size()));
        return o;
    }

    private JsonObject albumJson(JsonObject a, String base) {
        String aid = str(a, "aid");
        JsonObject o = new JsonObject();
        o.addProperty("aid", aid);
        o.addProperty("album_name", str(a, "album_name"));
        o.addProperty("album_image", imageUrl(base, str(a, "image")));
        o.addProperty("album_image_thumb", thumbUrl(base, str(a, "image")));
        o.addProperty("albumArtist", str(a, "albumArtist"));
        o.addProperty("total_records", String.valueOf(filter(songs, s -> str(s, "album").equals(aid)).size()));
        return o;
    }

    private JsonObject playlistJson(JsonObject p, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("pid", str(p, "pid"));
        o.addProperty("playlist_name", str(p, "playlist_name"));
        o.addProperty("playlist_image", imageUrl(base, str(p, "image")));
        o.addProperty("playlist_image_thumb", thumbUrl(base, str(p, "image")));
        o.addProperty("total_records", String.valueOf(songsOf(p).size()));
        return o;
    }

    private JsonObject bannerJson(JsonObject b, String base) {
        List<JsonObject> list = songsOf(b);
        JsonObject o = new JsonObject();
        o.addProperty("bid", str(b, "bid"));
        o.addProperty("banner_title", str(b, "banner_title"));
        o.addProperty("banner_image", imageUrl(base, str(b, "image")));
        o.addProperty("banner_image_thumb", thumbUrl(base, str(b, "image")));
        o.addProperty("banner_sort_info", str(b, "banner_sort_info"));
        o.addProperty("total_songs", list.size());
        o.add("songs_list", songArray(list, base, list.size(), null));
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** Average of the song's rates, rounded to a whole number (the app parses it as an int). */
    private String rateAvg(String songId) {
        Map<String, Integer> rates = ratings.get(songId);
        if (rates.isEmpty()) {
            return "0";
        }
        int sum = 0;
        for (int r : rates.values()) {
            sum += r;
        }
        return String.valueOf(Math.round((float) sum / rates.size()));
    }

    private List<JsonObject> songsOf(JsonObject group) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : group.getAsJsonArray("songs")) {
            JsonObject song = songsById.get(id.getAsString());
            if (song != null) {
                list.add(song);
            }
        }
        return list;
    }

    private List<JsonObject> songsOfArtist(String name) {
        String needle = lower(name).trim();
        if (needle.isEmpty()) {
            return List.of();
        }
        return filter(songs, s -> lower(str(s, "artist")).contains(needle));
    }

    private List<JsonObject> byViews() {
        List<JsonObject> list = new ArrayList<>(songs);
        list.sort(Comparator.comparingInt((JsonObject s) -> s.get("views").getAsInt()).reversed());
        return list;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> list) {
        return newestFirstBy(list, "id");
    }

    private static List<JsonObject> newestFirstBy(List<JsonObject> list, String idKey) {
        List<JsonObject> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingInt((JsonObject o) -> Integer.parseInt(str(o, idKey))).reversed());
        return sorted;
    }

    static <T> List<T> page(List<T> list, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        if (from >= list.size()) {
            return List.of();
        }
        return list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
    }

    private static <T> List<T> first(List<T> list) {
        return page(list, 1);
    }

    private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (test.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (str(o, key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static String imageUrl(String base, String name) {
        return base + "/images/" + name;
    }

    private static String thumbUrl(String base, String name) {
        return base + "/images/thumb/" + name;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static JsonArray one(JsonObject o) {
        JsonArray array = new JsonArray();
        array.add(o);
        return array;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
