/*
 * Stand-in for the music service's REST API server that the app reaches through RestAdapter (the /v2/*.json calls),
 * with the pages and files around it: the sign-in page that a 10003 answer sends the app's WebView to, the album,
 * playlist and artist art at the URLs ImageUtils builds, and the audio at the location download.json gives.
 * Written from the app's callers; JDK only (com.sun.net.httpserver) plus Gson for JSON.
 * Serves http on localhost:80 and https on localhost:443 with the self-signed certificate for CN=localhost in
 * stubs/server/localhost.p12 (password "changeit"; the app's JVM trusts it as its trust store). Users and catalogue
 * come from stubs/server/data.json; tokens, bookmarks and stream holders live in memory while it runs.
 * Tests: StubServer.start() / StubServer.stop(); the play reports it received are in PINGS and OFFLINE_PLAYS.
 * Alone: java -cp <test-classes>:<gson.jar> stubserver.StubServer (from the project folder, as root).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request on both ports through the one handle method. It merges the query and any
 * form body into a single parameter map, then sends /v2/...json paths to api, which matches the
 * slash-split path against patterns with is. Each ApiError becomes a 200 reply holding a
 * mog_api_error object, not an HTTP error status. The constructor flattens data.json once into
 * catalogue maps keyed by id, and out adds image URLs built from each request's Host header.
 * Because the http and https servers share one instance, sessions, stream holders and bookmarks
 * are the same on both, and start must run before any request is served.
 */
public final class StubServer implements HttpHandler {

    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    static final long DAY = 24L * 60 * 60 * 1000;
    static final long TOKEN_LIFETIME = 7 * DAY;
    static final long STREAM_HOLD = 10 * 60 * 1000;

    /** One POST /v2/playback/ping.json the server accepted. */
    public record Ping(String login, String trackId, String context) {
    }

    /** One POST /v2/playback/offline.json the server accepted: the plays as the client formatted them. */
    public record OfflinePlays(String login, List<String> plays) {
    }

    public static final List<Ping> PINGS = new CopyOnWriteArrayList<>();
    public static final List<OfflinePlays> OFFLINE_PLAYS = new CopyOnWriteArrayList<>();

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static StubServer instance;

    private static final class Session {
        final String token;
        final String login;
        volatile long expires;

        Session(String token, String login, long expires) {
            this.token = token;
            this.login = login;
            this.expires = expires;
        }
    }

    private record Stream(String token, long at) {
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String name;
        final String url;

        ApiError(int code, String name, String message, String url) {
            super(message);
            this.code = code;
            this.name = name;
            this.url = url;
        }
    }

    private static final Pattern IMAGE = Pattern.compile("/v2/(albums|playlists|artists)/([0-9]+)/image\\.jpeg");
    private static final Pattern MEDIA = Pattern.compile("/media/([0-9]+)\\.mp3");

    private final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong sequence = new AtomicLong();
    private final String countryCode;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** "artists", "albums", "tracks", "playlists": id to the object as sent, less the URLs that name the host. */
    private final Map<String, Map<String, JsonObject>> catalog = new HashMap<>();
    private final Map<String, List<String>> albumTracks = new HashMap<>();
    private final Map<String, List<String>> playlistTracks = new HashMap<>();
    private final Map<String, String> playlistOwner = new HashMap<>();
    private final Map<String, List<String>> similars = new HashMap<>();
    private final JsonObject charts;
    private final JsonObject data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    /** login to kind to bookmarked id to the sequence number of its adding; guarded by itself. */
    private final Map<String, Map<String, Map<String, Long>>> bookmarks = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    StubServer(JsonObject data) {
        this.data = data;
        countryCode = str(data, "country_code");
        charts = data.getAsJsonObject("charts");
        for (String kind : new String[] { "artists", "albums", "tracks", "playlists" }) {
            catalog.put(kind, new LinkedHashMap<>());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            users.put(str(e.getAsJsonObject(), "login"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("artists")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject artist = new JsonObject();
            artist.addProperty("artist_id", str(a, "artist_id"));
            artist.addProperty("artist_name", str(a, "artist_name"));
            catalog.get("artists").put(str(a, "artist_id"), artist);
            similars.put(str(a, "artist_id"), ids(a.get("similars")));
        }
        for (JsonElement e : data.getAsJsonArray("albums")) {
            JsonObject a = e.getAsJsonObject();
            String albumId = str(a, "album_id");
            JsonObject artist = catalog.get("artists").get(str(a, "artist_id"));
            JsonObject album = new JsonObject();
            album.addProperty("album_id", albumId);
            album.addProperty("album_name", str(a, "album_name"));
            album.addProperty("artist_id", str(artist, "artist_id"));
            album.addProperty("artist_name", str(artist, "artist_name"));
            album.addProperty("year", a.get("year").getAsInt());
            album.addProperty("genre", str(a, "genre"));
            List<String> trackIds = new ArrayList<>();
            for (JsonElement te : a.getAsJsonArray("tracks")) {
                JsonObject t = te.getAsJsonObject();
                JsonObject track = new JsonObject();
                track.addProperty("track_id", str(t, "track_id"));
                track.addProperty("track_name", str(t, "track_name"));
                track.addProperty("artist_id", str(album, "artist_id"));
                track.addProperty("artist_name", str(album, "artist_name"));
                track.addProperty("album_id", albumId);
                track.addProperty("album_name", str(album, "album_name"));
                track.addProperty("genre", str(album, "genre"));
                track.addProperty("seconds", t.get("seconds").getAsInt());
                track.addProperty("disc_number", t.has("disc_number") ? t.get("disc_number").getAsInt() : 1);
                track.addProperty("item_number", t.has("item_number") ? t.get("item_number").getAsInt()
                        : trackIds.size() + 1);
                catalog.get("tracks").put(str(t, "track_id"), track);
                trackIds.add(str(t, "track_id"));
            }
            album.addProperty("track_count", trackIds.size());
            albumTracks.put(albumId, trackIds);
            catalog.get("albums").put(albumId, album);
        }
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject();
            String playlistId = str(p, "playlist_id");
            JsonObject playlist = new JsonObject();
            playlist.addProperty("playlist_id", playlistId);
            playlist.addProperty("name", str(p, "name"));
            playlist.addProperty("description", str(p, "description"));
            List<String> trackIds = ids(p.get("tracks"));
            playlist.addProperty("track_count", trackIds.size());
            playlistTracks.put(playlistId, trackIds);
            playlistOwner.put(playlistId, str(p, "owner"));
            catalog.get("playlists").put(playlistId, playlist);
        }
    }

    // ---------------------------------------------------------------------------------------------- start / stop

    /** Starts http on localhost:80 and https on localhost:443 with fresh state; does nothing when already running. */
    public static synchronized void start() {
        if (instance != null) {
            return;
        }
        try {
            File dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
            StubServer server;
            try (InputStream in = new FileInputStream(new File(dir, "data.json"))) {
                server = new StubServer(
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "localhost.p12"))) {
                keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
            // the first TLS provider: under Robolectric that is Conscrypt, beside which SunJSSE does not work
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            pool = Executors.newCachedThreadPool();
            InetAddress loopback = InetAddress.getLoopbackAddress();
            http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
            https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[] { http, https }) {
                s.createContext("/", server);
                s.setExecutor(pool);
                s.start();
            }
            PINGS.clear();
            OFFLINE_PLAYS.clear();
            instance = server;
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        http = null;
        https = null;
        pool = null;
        instance = null;
    }

    /** Lets every token issued so far run out, so the next call carrying one gets 10013 (renew still works). */
    public static synchronized void expireTokens() {
        if (instance != null) {
            for (Session s : instance.sessions.values()) {
                s.expires = System.currentTimeMillis() - 1;
            }
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stub server: http://localhost:" + HTTP_PORT + "/ and https://localhost:" + HTTPS_PORT
                + "/");
        for (JsonObject u : instance.users.values()) {
            System.out.println("  user " + str(u, "login") + " / " + str(u, "password") + " ("
                    + str(u, "subscription_status")
                    + (u.has("facebook_token") ? ", Facebook token " + str(u, "facebook_token") : "") + ")");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }

    // ---------------------------------------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host") == null ? "localhost"
                    : ex.getRequestHeaders().getFirst("Host");
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                int cs = type.indexOf("charset=");
                Charset charset = cs >= 0 ? Charset.forName(type.substring(cs + 8).trim())
                        : path.startsWith("/v2/") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
                parse(new String(body, StandardCharsets.ISO_8859_1), charset, p);
            }
            Matcher m;
            if (path.startsWith("/v2/") && path.endsWith(".json")) {
                JsonObject answer;
                try {
                    answer = api(method, path.substring(4, path.length() - 5), p, host);
                } catch (ApiError e) {
                    JsonObject error = new JsonObject();
                    error.addProperty("code", e.code);
                    error.addProperty("message", e.getMessage());
                    error.addProperty("name", e.name);
                    error.addProperty("debug", method + " " + path + ": " + e.name);
                    if (e.url != null) {
                        error.addProperty("url", e.url);
                    }
                    answer = new JsonObject();
                    answer.add("mog_api_error", error);
                }
                if (answer == null) {
                    send(ex, 404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8",
                            answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if ((m = IMAGE.matcher(path)).matches() && catalog.get(m.group(1)).containsKey(m.group(2))) {
                send(ex, 200, "image/png", image(m.group(1), p.get("size")));
            } else if ((m = MEDIA.matcher(path)).matches() && catalog.get("tracks").containsKey(m.group(1))) {
                send(ex, 200, "audio/mpeg", audio(m.group(1), p.get("bitrate")));
            } else if (path.equals("/signin")) {
                send(ex, 200, "text/html; charset=utf-8", signIn(method, p).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/account")) {
                send(ex, 200, "text/html; charset=utf-8", page("Account",
                        "<p>The subscription of " + esc(p.getOrDefault("login", "")) + " is past due.</p>"
                                + "<p>Update the payment details of this account to keep listening.</p>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static boolean is(String method, String[] s, String want, String... pattern) {
        if (!method.equals(want) || s.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < s.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) {
                return false;
            }
        }
        return true;
    }

    /** Answers one /v2/{path}.json call; null when there is no such resource. */
    private JsonObject api(String m, String path, Map<String, String> p, String host) {
        String[] s = path.split("/");
        // Any call with a non-empty api_token has it checked before dispatch, including calls that
        // never use the session, with the one exception of renew. After expireTokens, every such
        // call answers 10013 until the client renews; a call that sends no token at all skips this
        // check.
        if (!p.getOrDefault("api_token", "").isEmpty() && !path.equals("auth/tokens/renew")) {
            session(p);
        }
        // tokens
        if (is(m, s, "POST", "auth", "tokens")) {
            return token(createSession(p, host));
        }
        if (is(m, s, "GET", "auth", "tokens")) {
            return token(session(p));
        }
        if (is(m, s, "POST", "auth", "tokens", "renew")) {
            return token(renew(p));
        }
        if (is(m, s, "POST", "auth", "tokens", "steal")) {
            Session session = session(p);
            streams.put(session.login, new Stream(session.token, System.currentTimeMillis()));
            return success();
        }
        // catalogue and search
        if (is(m, s, "GET", "*", "search") && catalog.containsKey(s[0])) {
            return search(s[0], p, host);
        }
        if (is(m, s, "GET", "artists", "*")) {
            return out("artists", need("artists", s[1]), host, null);
        }
        if (is(m, s, "GET", "albums", "*")) {
            JsonObject album = out("albums", need("albums", s[1]), host, null);
            album.add("tracks", array(albumTracks.get(s[1]), "tracks", host, "album:" + s[1]));
            return album;
        }
        if (is(m, s, "GET", "artists", "*", "albums", "*")) {
            return page("albums", artistAlbums(need("artists", s[1]), s[3]), "albums", host, null, p);
        }
        if (is(m, s, "GET", "artists", "*", "tracks", "*")) {
            return page("tracks", artistTracks(need("artists", s[1]), s[3]), "tracks", host, "artist:" + s[1], p);
        }
        if (is(m, s, "GET", "artists", "*", "similars")) {
            return page("similars", similars.get(need("artists", s[1])), "artists", host, null, p);
        }
        if (is(m, s, "GET", "artists", "*", "radio")) {
            JsonObject radio = new JsonObject();
            radio.add("solos", array(artistTracks(need("artists", s[1]), "alpha"), "tracks", host, "radio:" + s[1]));
            List<String> tracks = new ArrayList<>();
            for (String similar : similars.get(s[1])) {
                tracks.addAll(artistTracks(similar, "top"));
            }
            radio.add("similars", array(tracks, "tracks", host, "radio:" + s[1]));
            return radio;
        }
        // playlists
        if (is(m, s, "GET", "playlists", "user")) {
            String login = session(p).login;
            List<String> own = new ArrayList<>();
            for (String id : catalog.get("playlists").keySet()) {
                if (login.equals(playlistOwner.get(id))) {
                    own.add(id);
                }
            }
            return page("playlists", own, "playlists", host, null, p);
        }
        if (is(m, s, "GET", "playlists", "featuring", "*")) {
            String artistId = need("artists", s[2]);
            List<String> featuring = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : playlistTracks.entrySet()) {
                for (String t : e.getValue()) {
                    if (artistId.equals(str(catalog.get("tracks").get(t), "artist_id"))) {
                        featuring.add(e.getKey());
                        break;
                    }
                }
            }
            featuring.sort(null);
            return page("playlists", featuring, "playlists", host, null, p);
        }
        if (is(m, s, "GET", "playlists", "*")) {
            JsonObject playlist = out("playlists", need("playlists", s[1]), host, null);
            playlist.add("tracks", array(playlistTracks.get(s[1]), "tracks", host, "playlist:" + s[1]));
            return playlist;
        }
        // charts, browse, suggestions
        if (is(m, s, "GET", "charts", "radio", "all")) {
            JsonArray all = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("radio")) {
                JsonObject category = new JsonObject();
                category.addProperty("category", str(e.getAsJsonObject(), "category"));
                category.add("artists", array(ids(e.getAsJsonObject().get("artists")), "artists", host, null));
                all.add(category);
            }
            JsonObject radio = new JsonObject();
            radio.add("all", all);
            return radio;
        }
        if (is(m, s, "GET", "charts", "*")) {
            switch (s[1]) {
            case "tracks":
            case "artists":
            case "albums":
                return page(s[1], ids(charts.get(s[1])), s[1], host, "chart:" + s[1], p);
            case "playlists":
                return page("playlists", ids(charts.get("playlists")), "playlists", host, null, p);
            case "new_releases":
            case "editors_picks":
                return page("albums", ids(data.get(s[1])), "albums", host, null, p);
            default:
                return null;
            }
        }
        if (is(m, s, "GET", "suggest", "user")) {
            return page("albums", ids(users.get(session(p).login).get("just_for_you")), "albums", host, null, p);
        }
        // bookmarks
        if (is(m, s, "GET", "bookmarks", "*") && catalog.containsKey(s[1])) {
            return bookmarks(s[1], null, p, host);
        }
        if (is(m, s, "GET", "bookmarks", "artists", "*", "*") && (s[3].equals("albums") || s[3].equals("tracks"))) {
            return bookmarks(s[3], need("artists", s[2]), p, host);
        }
        if ((is(m, s, "POST", "bookmarks", "*", "*") || is(m, s, "DELETE", "bookmarks", "*", "*"))
                && catalog.containsKey(s[1])) {
            return bookmark(m.equals("POST"), s[1], need(s[1], s[2]), p);
        }
        // streaming, play reports, geolocation
        if (is(m, s, "GET", "tracks", "*", "download")) {
            return download(s[1], p, host);
        }
        if (is(m, s, "POST", "playback", "ping")) {
            Session session = session(p);
            PINGS.add(new Ping(session.login, need("tracks", p.get("track_id")), p.get("context")));
            return success();
        }
        if (is(m, s, "POST", "playback", "offline")) {
            Session session = session(p);
            List<String> plays = new ArrayList<>();
            for (String play : p.getOrDefault("tracks", "").split(",")) {
                if (!play.isEmpty()) {
                    plays.add(play);
                }
            }
            OFFLINE_PLAYS.add(new OfflinePlays(session.login, plays));
            return success();
        }
        if (is(m, s, "GET", "geolocate")) {
            JsonObject geo = new JsonObject();
            geo.addProperty("country_code", countryCode);
            JsonObject answer = new JsonObject();
            answer.add("geo", geo);
            return answer;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------- tokens

    private Session createSession(Map<String, String> p, String host) {
        String facebook = p.getOrDefault("fb_access_token", "");
        if (!facebook.isEmpty() && !facebook.equals("none")) {
            for (JsonObject u : users.values()) {
                if (facebook.equals(str(u, "facebook_token"))) {
                    return issue(str(u, "login"));
                }
            }
            throw new ApiError(10107, "AUTHENTICATION_FAILED", "This Facebook account is not linked to a user.", null);
        }
        String login = p.getOrDefault("login", "");
        String password = p.getOrDefault("password", "");
        if (password.isEmpty()) {
            throw new ApiError(10003, "SIGN_IN_REQUIRED", "Please sign in.",
                    "https://" + host + "/signin?login=" + enc(login));
        }
        return issue(checkPassword(login, password));
    }

    private String checkPassword(String login, String password) {
        JsonObject user = users.get(login);
        if (user == null || !password.equals(str(user, "password"))) {
            throw new ApiError(10107, "AUTHENTICATION_FAILED", "Wrong login or password.", null);
        }
        return login;
    }

    private Session issue(String login) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        Session session = new Session(token.toString(), login, System.currentTimeMillis() + TOKEN_LIFETIME);
        sessions.put(session.token, session);
        return session;
    }

    /** The valid session of the call's api_token: 10004 without one, 10005 when unknown, 10013 when run out. */
    private Session session(Map<String, String> p) {
        Session session = known(p);
        if (session.expires < System.currentTimeMillis()) {
            throw new ApiError(10013, "TOKEN_EXPIRED", "Your session has expired.", null);
        }
        return session;
    }

    private Session known(Map<String, String> p) {
        String token = p.getOrDefault("api_token", "");
        if (token.isEmpty()) {
            throw new ApiError(10004, "NO_TOKEN", "Please sign in.", null);
        }
        Session session = sessions.get(token);
        if (session == null) {
            throw new ApiError(10005, "TOKEN_INVALID", "Your session is no longer valid.", null);
        }
        return session;
    }

    /** Gives a known token, run out or not, a new lifetime. */
    private Session renew(Map<String, String> p) {
        Session session = known(p);
        session.expires = System.currentTimeMillis() + TOKEN_LIFETIME;
        return session;
    }

    private JsonObject token(Session session) {
        JsonObject user = users.get(session.login);
        String status = str(user, "subscription_status");
        JsonObject token = new JsonObject();
        token.addProperty("api_token", session.token);
        token.addProperty("login", session.login);
        token.addProperty("expiration_date", session.expires);
        token.addProperty("subscription_status", status);
        // Subscription end dates are fixed offsets from the time this server started, not stored
        // per user. Trial gives start plus 14 days and past_due gives start minus one day. Every
        // other status gives start plus 365 days, so all users of one status share the same date.
        long days = status.equals("trial") ? 14 : status.equals("past_due") ? -1 : 365;
        token.addProperty("subscription_expiration_date", started + days * DAY);
        return token;
    }

    private String signIn(String method, Map<String, String> p) {
        String login = p.getOrDefault("login", "");
        String form = "<form method=\"post\" action=\"/signin\">"
                + "<p><label>Login <input name=\"login\" value=\"" + esc(login) + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>";
        if (!method.equals("POST")) {
            return page("Sign in", form);
        }
        try {
            Session session = issue(checkPassword(login, p.getOrDefault("password", "")));
            String link = "mog://login?api_token=" + enc(session.token) + "&login=" + enc(login);
            return page("Signed in", "<p>Signed in as " + esc(login) + ".</p><p><a id=\"continue\" href=\""
                    + esc(link) + "\">Continue</a></p><script>window.location.href = \"" + link + "\";</script>");
        } catch (ApiError e) {
            return page("Sign in", "<p class=\"error\">" + esc(e.getMessage()) + "</p>" + form);
        }
    }

    // ---------------------------------------------------------------------------------------------- catalogue

    private String need(String kind, String id) {
        if (id == null || !catalog.get(kind).containsKey(id)) {
            throw new ApiError(10000, "NOT_FOUND", "No such " + kind.substring(0, kind.length() - 1) + ": " + id, null);
        }
        return id;
    }

    private List<String> artistAlbums(String artistId, String order) {
        List<String> list = new ArrayList<>();
        for (JsonObject album : catalog.get("albums").values()) {
            if (artistId.equals(str(album, "artist_id"))) {
                list.add(str(album, "album_id"));
            }
        }
        Comparator<String> byYear = Comparator.comparing(id -> -catalog.get("albums").get(id).get("year").getAsInt());
        switch (order) {
        case "alpha":
            list.sort(byName("albums"));
            break;
        case "release":
            list.sort(byYear.thenComparing(byName("albums")));
            break;
        case "top":
            list.sort(byRank(ids(charts.get("albums"))).thenComparing(byYear));
            break;
        default:
            throw badInput("order must be alpha, top or release");
        }
        return list;
    }

    private List<String> artistTracks(String artistId, String order) {
        List<String> list = new ArrayList<>();
        for (JsonObject track : catalog.get("tracks").values()) {
            if (artistId.equals(str(track, "artist_id"))) {
                list.add(str(track, "track_id"));
            }
        }
        if (order.equals("alpha")) {
            list.sort(byName("tracks"));
        } else if (order.equals("top")) {
            list.sort(byRank(ids(charts.get("tracks"))));
        } else {
            throw badInput("order must be alpha or top");
        }
        return list;
    }

    private JsonObject search(String kind, Map<String, String> p, String host) {
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            throw badInput("q is required");
        }
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : catalog.get(kind).entrySet()) {
            JsonObject o = e.getValue();
            String text = String.join(" ", String.valueOf(str(o, "artist_name")), String.valueOf(str(o, "album_name")),
                    String.valueOf(str(o, "track_name")), String.valueOf(str(o, "name")),
                    String.valueOf(str(o, "description"))).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String term : q.split("\\s+")) {
                all &= text.contains(term);
            }
            if (all) {
                found.add(e.getKey());
            }
        }
        return page(kind, found, kind, host, "search", p);
    }

    // ---------------------------------------------------------------------------------------------- bookmarks

    private Map<String, Long> marks(String login, String kind) {
        return bookmarks.computeIfAbsent(login, k -> new HashMap<>()).computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private JsonObject bookmark(boolean add, String kind, String id, Map<String, String> p) {
        String login = session(p).login;
        synchronized (bookmarks) {
            if (add) {
                marks(login, kind).put(id, sequence.incrementAndGet());
                if (kind.equals("albums")) {
                    for (String t : albumTracks.get(id)) {
                        marks(login, "tracks").putIfAbsent(t, sequence.incrementAndGet());
                    }
                }
            } else {
                marks(login, kind).remove(id);
                if ("1".equals(p.get("recursive")) && !kind.equals("playlists")) {
                    String key = kind.equals("artists") ? "artist_id" : "album_id";
                    for (String child : new String[] { "albums", "tracks" }) {
                        marks(login, child).keySet().removeIf(c -> id.equals(str(catalog.get(child).get(c), key)));
                    }
                }
            }
        }
        return success();
    }

    /** A user's library list; the artists are those bookmarked and those of bookmarked albums and tracks. */
    private JsonObject bookmarks(String kind, String artistId, Map<String, String> p, String host) {
        String login = session(p).login;
        Map<String, Long> when = new HashMap<>();
        synchronized (bookmarks) {
            when.putAll(marks(login, kind));
            if (kind.equals("artists")) {
                for (String child : new String[] { "albums", "tracks" }) {
                    for (Map.Entry<String, Long> e : marks(login, child).entrySet()) {
                        when.merge(str(catalog.get(child).get(e.getKey()), "artist_id"), e.getValue(), Math::max);
                    }
                }
            }
        }
        List<String> list = new ArrayList<>(when.keySet());
        if (artistId != null) {
            list.removeIf(id -> !artistId.equals(str(catalog.get(kind).get(id), "artist_id")));
        }
        list.sort("recent".equals(p.get("sort")) ? Comparator.<String, Long>comparing(id -> -when.get(id))
                : byName(kind));
        return page(kind, list, kind, host, "library", p);
    }

    // ---------------------------------------------------------------------------------------------- streaming

    private JsonObject download(String trackId, Map<String, String> p, String host) {
        Session session = session(p);
        if (!catalog.get("tracks").containsKey(trackId)) {
            throw new ApiError(10001, "TRACK_UNAVAILABLE", "This song is not available.", null);
        }
        if (str(users.get(session.login), "subscription_status").equals("past_due")) {
            throw new ApiError(10103, "SUBSCRIPTION_PAST_DUE", "Your subscription is past due.",
                    "https://" + host + "/account?login=" + enc(session.login));
        }
        if (!"download".equals(p.get("intent"))) {
            long now = System.currentTimeMillis();
            Stream held = streams.get(session.login);
            if (held != null && !held.token().equals(session.token) && now - held.at() < STREAM_HOLD
                    && !"1".equals(p.get("autosteal"))) {
                throw new ApiError(10200, "STREAM_CONTENTION", "Your account is playing music on another device.",
                        null);
            }
            streams.put(session.login, new Stream(session.token, now));
        }
        int bitrate;
        if (p.containsKey("quality")) {
            bitrate = "320".equals(p.get("quality")) ? 320 : 128;
        } else {
            bitrate = "1".equals(p.get("high_bw")) ? 320 : 128;
        }
        JsonObject asset = new JsonObject();
        asset.addProperty("location", "http://" + host + "/media/" + trackId + ".mp3?bitrate=" + bitrate);
        asset.addProperty("codec", "mp3");
        asset.addProperty("bitrate", bitrate);
        return asset;
    }

    /** The track's audio stand-in: a byte pattern of the track, 32 bytes per kbit/s of its bitrate. */
    private static byte[] audio(String trackId, String bitrate) {
        // The body carries no MP3 frames, despite the audio/mpeg type and the .mp3 path. Each byte
        // is the previous one plus 31, so a 0xFF byte is always followed by 0x1E, never by the
        // 0xE0-or-higher byte a frame sync needs. The content only differs by track and bitrate:
        // track 7 at 320 gives 10240 bytes starting 7, 38, 69, and at 128 it gives 4096 bytes. The
        // parseInt cannot fail here, because MEDIA admits only digits.
        byte[] bytes = new byte[("320".equals(bitrate) ? 320 : 128) * 32];
        int seed = Integer.parseInt(trackId);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    /** Album, playlist and artist art: one solid square, a colour for each kind, size from ?size= (at most 800). */
    private byte[] image(String kind, String size) {
        // These bytes are a real PNG, sent as image/png, although imageUrl names the resource
        // image.jpeg. A size of 0 becomes 1 and 5000 becomes 800, while a missing, non-numeric or
        // five-digit size falls back to 200. Each kind and side pair is drawn once and cached in
        // images, so repeated requests get the same array.
        int side = size != null && size.matches("[0-9]{1,4}") ? Math.max(1, Math.min(800, Integer.parseInt(size)))
                : 200;
        int rgb = kind.equals("albums") ? 0x3B6E8F : kind.equals("playlists") ? 0x7A4E9C : 0xA4622A;
        return images.computeIfAbsent(kind + side, k -> png(side, rgb));
    }

    private static byte[] png(int side, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + side * 3];
                for (int x = 0; x < side; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < side; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put(new byte[] { 8, 2, 0, 0, 0 })
                    .array());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------------------------------------- JSON helpers

    /** The object as sent: album and playlist art URLs on this host, and a track's play context. */
    private JsonObject out(String kind, String id, String host, String context) {
        JsonObject o = catalog.get(kind).get(id).deepCopy();
        if (kind.equals("tracks")) {
            o.addProperty("album_image_url", imageUrl(host, "albums", str(o, "album_id")));
            o.addProperty("context", context);
        } else if (kind.equals("albums")) {
            o.addProperty("album_image_url", imageUrl(host, "albums", id));
        } else if (kind.equals("playlists")) {
            o.addProperty("image_url", imageUrl(host, "playlists", id));
        }
        return o;
    }

    private static String imageUrl(String host, String kind, String id) {
        return "http://" + host + "/v2/" + kind + "/" + id + "/image.jpeg?size=200";
    }

    private JsonArray array(List<String> ids, String kind, String host, String context) {
        JsonArray array = new JsonArray();
        for (String id : ids) {
            array.add(out(kind, id, host, context));
        }
        return array;
    }

    /** The list under key with index, count and total beside it, cut to the call's index and count. */
    private JsonObject page(String key, List<String> ids, String kind, String host, String context,
            Map<String, String> p) {
        int total = ids.size();
        int index;
        int count;
        try {
            index = Math.min(total, Math.max(0, Integer.parseInt(p.getOrDefault("index", "0"))));
            count = p.containsKey("count") ? Math.max(0, Integer.parseInt(p.get("count"))) : total;
        } catch (NumberFormatException e) {
            throw badInput("index and count must be numbers");
        }
        List<String> cut = ids.subList(index, Math.min(total, index + Math.min(count, total)));
        JsonObject answer = new JsonObject();
        answer.add(key, array(cut, kind, host, context));
        answer.addProperty("index", index);
        answer.addProperty("count", cut.size());
        answer.addProperty("total", total);
        return answer;
    }

    private Comparator<String> byName(String kind) {
        String key = kind.equals("playlists") ? "name" : kind.substring(0, kind.length() - 1) + "_name";
        return Comparator.comparing(id -> str(catalog.get(kind).get(id), key).toLowerCase(Locale.ROOT));
    }

    private static Comparator<String> byRank(List<String> chart) {
        return Comparator.comparing(id -> chart.contains(id) ? chart.indexOf(id) : Integer.MAX_VALUE);
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static ApiError badInput(String message) {
        return new ApiError(10080, "BAD_INPUT", message, null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> ids(JsonElement array) {
        List<String> ids = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array.getAsJsonArray()) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------------------------------------- HTTP helpers

    private static void parse(String encoded, Charset charset, Map<String, String> into) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
