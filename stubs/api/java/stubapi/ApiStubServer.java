/*
 * Stand-in for the music app's web server: its JSON API (GET, or POST, of any path ending in
 * newapi.php with ?method_name=NAME&...), the song audio (/audio/NAME) and the pictures
 * (/images/NAME, /images/thumb/NAME) that the API's answers link to. Answers are computed by
 * Catalog from stubs/api/data.json (or the file the system property "stubapi.data" names) and the
 * request; links in them name this server as the request's Host header gives it. State (users,
 * favourites, ratings, and every API request received) lives in memory and starts fresh with each
 * start(). The app reaches it through com.obmetra.utils.ApiClient and the system property
 * "santali.api", e.g. http://127.0.0.1:8089/.
 *
 * Standalone: java -cp <gson jar>:<classes> stubapi.ApiStubServer [port [data file]]
 */
package stubapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStubServer {
    /** System property naming the data file; default stubs/api/data.json under the working directory. */
    public static final String DATA_PROPERTY = "stubapi.data";
    public static final int DEFAULT_PORT = 8089;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile Catalog catalog;

    private ApiStubServer() {
    }

    /**
     * Starts a fresh server on the loopback address (port 0 = any free port), stopping one already
     * running; data is read again and the received requests are cleared. Returns the bound port.
     */
    public static synchronized int start(int port) {
        stop();
        try {
            Path data = Paths.get(System.getProperty(DATA_PROPERTY, "stubs/api/data.json"));
            catalog = new Catalog(data);
            RECEIVED.clear();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubapi");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", ApiStubServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the server if it runs. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * The query parameters of every API request received with this method_name since start(), in
     * order of arrival (unmodifiable snapshot; empty if none). Each image served is listed under
     * its path, with no parameters.
     */
    public static List<Map<String, String>> received(String method) {
        List<Map<String, String>> list = RECEIVED.get(method);
        return list == null ? List.of() : List.copyOf(list);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (args.length > 1) {
            System.setProperty(DATA_PROPERTY, args[1]);
        }
        int bound = start(port);
        System.out.println("stub API server on http://127.0.0.1:" + bound + "/ (Ctrl-C stops it)");
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("newapi.php")) {
                api(exchange);
            } else if (path.startsWith("/audio/")) {
                audio(exchange, path.substring("/audio/".length()));
            } else if (path.startsWith("/images/thumb/")) {
                image(exchange, path.substring("/images/thumb/".length()), 96);
            } else if (path.startsWith("/images/")) {
                image(exchange, path.substring("/images/".length()), 320);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
        }
        String method = params.getOrDefault("method_name", "");
        RECEIVED.computeIfAbsent(method, k -> new CopyOnWriteArrayList<>())
                .add(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        JsonObject answer = answer(method, params, baseUrl(exchange));
        if (answer == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "unknown method_name: " + method);
            send(exchange, 404, "application/json; charset=utf-8", GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject answer(String method, Map<String, String> p, String base) {
        Catalog c = catalog;
        int page = page(p.get("page"));
        switch (method) {
            case "app_detail":
                return c.appDetail();
            case "home":
                return c.home(base);
            case "all_songs":
                return c.allSongs(page, base);
            case "trading_song":
                return c.tradingSongs(page, base);
            case "latest":
                return c.latest(page, base);
            case "favourite_songs":
                return c.favouriteSongs(p.getOrDefault("user_id", ""), page, base);
            case "cat_list":
                return c.catList(page, base);
            case "cat_songs":
                return c.catSongs(p.getOrDefault("cat_id", ""), page, base);
            case "artist_list":
                return c.artistList(page, base);
            case "artist_name_songs":
                return c.artistNameSongs(p.getOrDefault("artist_name", ""), page, base);
            case "album_list":
                return c.albumList(page, base);
            case "album_songs":
                return c.albumSongs(p.getOrDefault("album_id", ""), page, base);
            case "playlist_songs":
                return c.playlistSongs(p.getOrDefault("playlist_id", ""), page, base);
            case "song_search":
                return c.songSearch(p.get("search_text"), p.get("search_type"), page, base);
            case "single_song":
                return c.singleSong(p.getOrDefault("song_id", ""), p.get("device_id"), base);
            case "song_rating":
                return c.songRating(p.getOrDefault("post_id", ""), p.get("device_id"), p.getOrDefault("rate", ""));
            case "user_favourite_songs":
                return c.toggleFavourite(p.get("user_id"), p.get("song_ids"));
            case "user_register":
                return c.userRegister(p);
            case "song_report":
                return Catalog.message("Report submitted");
            case "song_suggest":
                return Catalog.message("Thanks for your suggestion");
            case "ad_error":
                return Catalog.message("Error recorded");
            default:
                return null;
        }
    }

    private static void audio(HttpExchange exchange, String name) throws IOException {
        JsonObject song = catalog.songByAudio(name);
        if (song == null) {
            send(exchange, 404, "text/plain", "no such audio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int index = Integer.parseInt(Catalog.str(song, "id"));
        byte[] wav = Media.wav(Media.seconds(Catalog.str(song, "duration")), 220 + 20 * (index % 20));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            long start = bounds[0].isEmpty() ? wav.length - Long.parseLong(bounds[1]) : Long.parseLong(bounds[0]);
            long end = bounds[0].isEmpty() || bounds[1].isEmpty() ? wav.length - 1 : Math.min(Long.parseLong(bounds[1]), wav.length - 1);
            if (start < 0 || start >= wav.length || end < start) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + wav.length);
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(wav, (int) start, part, 0, part.length);
            send(exchange, 206, "audio/wav", part);
            return;
        }
        send(exchange, 200, "audio/wav", wav);
    }

    private static void image(HttpExchange exchange, String name, int size) throws IOException {
        if (!catalog.listsImage(name)) {
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        RECEIVED.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new CopyOnWriteArrayList<>()).add(Map.of());
        send(exchange, 200, "image/png", Media.png(name, size));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** http://host:port as the client named this server, so links lead back here. */
    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static int page(String value) {
        try {
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
