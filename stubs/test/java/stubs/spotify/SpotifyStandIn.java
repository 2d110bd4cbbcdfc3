// Stands in for the Spotify Web API (api.spotify.com/v1) and the Spotify accounts service
// (accounts.spotify.com: /authorize and /api/token), on a free 127.0.0.1 port.
package stubs.spotify;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * A small user library served as the Web API serves it: 57 saved tracks on five albums by four
 * artists (more than one 50-track page), and two playlists, one with a local-file item. The
 * user approves every sign-in: /authorize redirects to the redirect URI with a fresh code, which
 * /api/token exchanges once (with the same redirect URI) for an access token and a refresh token;
 * the refresh token gets new access tokens; anything else gets 400. Every /v1 call needs a current bearer token, else 401. Paging follows limit (1 to 50, default
 * 20) and offset; search matches all query words against word starts with a trailing "*", whole
 * words without.
 */
public class SpotifyStandIn implements HttpHandler {

    static final String USER = "listener";

    static class Artist {
        String id, name;
    }

    static class Album {
        String id, name;
        Artist artist;
        List<Track> tracks = new ArrayList<Track>();
    }

    static class Track {
        String id, name;
        Album album;
        int number, durationMs, popularity;
    }

    static class Playlist {
        String id, name;
        int imageWidth;
        // A null entry is a local file
        List<Track> items = new ArrayList<Track>();
    }

    private final Map<String, Artist> artists = new LinkedHashMap<String, Artist>();
    private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    private final List<Track> tracks = new ArrayList<Track>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();

    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Long> accessTokens = new HashMap<String, Long>();
    private final Set<String> refreshTokens = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static SpotifyStandIn start() throws IOException {
        SpotifyStandIn standIn = new SpotifyStandIn();
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        standIn.server.createContext("/", standIn);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** Like http://127.0.0.1:41234, both the Web API's and the accounts service's address. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's Web API and accounts addresses (its preferences) at this server. */
    public void useIn(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_spotify_api", address())
                .putString("pref_spotify_accounts", address()).commit();
    }

    /** An access token and a refresh token, as a finished sign-in gets them. */
    public synchronized String[] issueTokens() {
        String refresh = token();
        refreshTokens.add(refresh);
        return new String[]{newAccessToken(), refresh};
    }

    /** Makes every access token issued so far invalid, as when they expire. */
    public synchronized void revokeAccessTokens() {
        accessTokens.clear();
    }

    /** Puts this many local files at the start of a playlist. */
    public synchronized void addLocalFiles(String playlistId, int count) {
        playlists.get(playlistId).items.addAll(0, Collections.<Track>nCopies(count, null));
    }

    SpotifyStandIn() {
        String[] artistNames = {"Northern Lights", "The Quiet Harbour", "Mara Velde", "Copper Fields"};
        for (int i = 0; i < artistNames.length; i++) {
            Artist artist = new Artist();
            artist.id = "ar" + (i + 1);
            artist.name = artistNames[i];
            artists.put(artist.id, artist);
        }
        String[][] albumData = {{"Winter Songs", "ar1", "12"}, {"Open Water", "ar2", "11"},
                {"Late Trains", "ar3", "12"}, {"Paper Moons", "ar3", "10"}, {"Rust and Gold", "ar4", "12"}};
        String[] adjectives = {"Silver", "Quiet", "Broken", "Golden", "Distant", "Electric", "Hollow",
                "Midnight", "Lonely", "Wild", "Bright", "Slow"};
        String[] nouns = {"River", "Lights", "Harbour", "Echo", "Garden", "Signal", "Morning",
                "Highway", "Letters", "Shadows", "Fire", "Tide", "Window"};
        for (int a = 0; a < albumData.length; a++) {
            Album album = new Album();
            album.id = "al" + (a + 1);
            album.name = albumData[a][0];
            album.artist = artists.get(albumData[a][1]);
            albums.put(album.id, album);
            for (int n = 1; n <= Integer.parseInt(albumData[a][2]); n++) {
                int i = tracks.size();
                Track track = new Track();
                track.id = "tr" + (i + 1);
                track.name = adjectives[i % adjectives.length] + " " + nouns[i % nouns.length];
                track.album = album;
                track.number = n;
                track.durationMs = 150000 + (i * 7919) % 120000;
                track.popularity = (i * 37) % 100;
                album.tracks.add(track);
                tracks.add(track);
            }
        }
        Playlist roadTrip = new Playlist();
        roadTrip.id = "pl1";
        roadTrip.name = "Road Trip";
        roadTrip.imageWidth = 300;
        for (int i = 0; i < 52; i++) {
            roadTrip.items.add(tracks.get((i * 5) % tracks.size()));
        }
        roadTrip.items.add(5, null);
        playlists.put(roadTrip.id, roadTrip);
        Playlist focus = new Playlist();
        focus.id = "pl2";
        focus.name = "Focus";
        focus.imageWidth = 640;
        focus.items.addAll(albums.get("al4").tracks.subList(0, 8));
        playlists.put(focus.id, focus);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String[] parts = path.substring(1).split("/");
            if (path.equals("/authorize")) {
                authorize(exchange, query);
            } else if (path.equals("/api/token") && exchange.getRequestMethod().equals("POST")) {
                InputStream in = exchange.getRequestBody();
                token(exchange, form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } else if (parts[0].equals("images") && parts.length == 3) {
                image(exchange, parts[1], Integer.parseInt(parts[2].replace(".png", "")));
            } else if (!parts[0].equals("v1")) {
                error(exchange, 404, "Service not found");
            } else if (!authorized(exchange)) {
                error(exchange, 401, "The access token expired");
            } else {
                api(exchange, path, parts, query);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /**
     * Accepts any redirect_uri and never reads client_id, scope or a PKCE code_challenge, whereas
     * Spotify rejects a client id or redirect URI that is not registered for the app.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (redirect == null) {
            send(exchange, 400, "text/plain", "INVALID_CLIENT: Invalid redirect URI".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String location;
        if (!"code".equals(query.get("response_type"))) {
            location = redirect + "?error=unsupported_response_type";
        } else {
            String code = token();
            codes.put(code, redirect);
            location = redirect + "?code=" + code;
        }
        if (query.get("state") != null) {
            location += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * No client authentication is checked here: the Basic header, client_secret and code_verifier
     * are never read, whereas Spotify's token endpoint requires the client's credentials or, for a
     * PKCE code, the matching verifier.
     */
    private void token(HttpExchange exchange, Map<String, String> body) throws IOException, JSONException {
        String grant = body.get("grant_type");
        JSONObject answer = new JSONObject();
        if ("authorization_code".equals(grant) && body.get("code") != null
                && body.get("redirect_uri") != null && body.get("redirect_uri").equals(codes.get(body.get("code")))) {
            codes.remove(body.get("code"));
            String refresh = token();
            refreshTokens.add(refresh);
            answer.put("refresh_token", refresh);
        } else if ("refresh_token".equals(grant) && refreshTokens.contains(body.get("refresh_token"))) {
            // Echoes back the refresh token that was sent, while Spotify may leave refresh_token
            // out of a refresh answer or return a new one.
            answer.put("refresh_token", body.get("refresh_token"));
        } else {
            answer.put("error", "invalid_grant").put("error_description", "Invalid authorization code or refresh token");
            send(exchange, 400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The scope is fixed whatever the sign-in asked for, whereas Spotify reports the scopes
        // the user actually granted.
        answer.put("access_token", newAccessToken()).put("token_type", "Bearer").put("expires_in", 3600)
                .put("scope", "user-library-read playlist-read-private streaming");
        json(exchange, answer);
    }

    private void api(HttpExchange exchange, String path, String[] parts, Map<String, String> query) throws IOException, JSONException {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        if (limit < 1 || limit > 50 || offset < 0) {
            error(exchange, 400, "Invalid limit or offset");
            return;
        }
        if (path.equals("/v1/me")) {
            json(exchange, new JSONObject().put("id", USER).put("display_name", "Listener")
                    .put("product", "free").put("uri", "spotify:user:" + USER));
        } else if (path.equals("/v1/me/tracks")) {
            List<Object> items = new ArrayList<Object>();
            for (Track track : tracks) {
                items.add(new JSONObject().put("added_at", "2015-01-01T00:00:00Z").put("track", track(track, true)));
            }
            json(exchange, page(path, query, items, limit, offset));
        } else if (parts.length == 4 && path.startsWith("/v1/users/") && parts[3].equals("playlists")) {
            // Any user id other than USER gets 404 here, while Spotify answers with that user's
            // public playlists.
            if (!parts[2].equals(USER)) {
                error(exchange, 404, "No such user");
                return;
            }
            List<Object> items = new ArrayList<Object>();
            for (Playlist playlist : playlists.values()) {
                items.add(playlist(playlist));
            }
            json(exchange, page(path, query, items, limit, offset));
        } else if (parts.length == 4 && path.startsWith("/v1/playlists/") && parts[3].equals("tracks")
                && playlists.containsKey(parts[2])) {
            List<Object> items = new ArrayList<Object>();
            for (Track track : playlists.get(parts[2]).items) {
                items.add(new JSONObject().put("added_at", "2015-01-01T00:00:00Z")
                        .put("is_local", track == null).put("track", track != null ? track(track, true) : localFile()));
            }
            json(exchange, page(path, query, items, limit, offset));
        } else if (parts.length == 4 && path.startsWith("/v1/albums/") && parts[3].equals("tracks")
                && albums.containsKey(parts[2])) {
            List<Object> items = new ArrayList<Object>();
            for (Track track : albums.get(parts[2]).tracks) {
                items.add(track(track, false));
            }
            json(exchange, page(path, query, items, limit, offset));
        } else if (parts.length == 4 && path.startsWith("/v1/artists/") && parts[3].equals("top-tracks")
                && artists.containsKey(parts[2])) {
            if (query.get("market") == null) {
                error(exchange, 400, "Missing market parameter");
                return;
            }
            List<Track> top = new ArrayList<Track>();
            for (Track track : tracks) {
                if (track.album.artist.id.equals(parts[2])) {
                    top.add(track);
                }
            }
            top.sort(new Comparator<Track>() {
                @Override
                public int compare(Track a, Track b) {
                    return b.popularity - a.popularity;
                }
            });
            JSONArray array = new JSONArray();
            for (Track track : top.subList(0, Math.min(10, top.size()))) {
                array.put(track(track, true));
            }
            json(exchange, new JSONObject().put("tracks", array));
        } else if (path.equals("/v1/search")) {
            search(exchange, path, query, limit, offset);
        } else {
            error(exchange, 404, "Service not found");
        }
    }

    /**
     * Results come in library order with plain word matching, whereas Spotify's search ranks
     * results by relevance.
     */
    private void search(HttpExchange exchange, String path, Map<String, String> query, int limit, int offset) throws IOException, JSONException {
        String q = query.get("q");
        String types = query.get("type");
        if (q == null || q.trim().isEmpty() || types == null) {
            error(exchange, 400, "No search query");
            return;
        }
        String[] words = q.trim().toLowerCase(Locale.ROOT).split("\\s+");
        JSONObject answer = new JSONObject();
        for (String type : types.split(",")) {
            List<Object> items = new ArrayList<Object>();
            if (type.equals("track")) {
                for (Track track : tracks) {
                    if (matches(words, track.name + " " + track.album.name + " " + track.album.artist.name)) {
                        items.add(track(track, true));
                    }
                }
            } else if (type.equals("album")) {
                for (Album album : albums.values()) {
                    if (matches(words, album.name + " " + album.artist.name)) {
                        items.add(album(album));
                    }
                }
            } else if (type.equals("artist")) {
                for (Artist artist : artists.values()) {
                    if (matches(words, artist.name)) {
                        items.add(artist(artist));
                    }
                }
            } else if (type.equals("playlist")) {
                for (Playlist playlist : playlists.values()) {
                    if (matches(words, playlist.name)) {
                        items.add(playlist(playlist));
                    }
                }
            } else {
                error(exchange, 400, "Bad search type field " + type);
                return;
            }
            answer.put(type + "s", page(path, query, items, limit, offset));
        }
        json(exchange, answer);
    }

    /** Every query word matches a word of the text: its start when it ends in "*", else all of it. */
    private static boolean matches(String[] queryWords, String text) {
        String[] textWords = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        for (String queryWord : queryWords) {
            boolean prefix = queryWord.endsWith("*");
            String word = prefix ? queryWord.substring(0, queryWord.length() - 1) : queryWord;
            boolean found = false;
            for (String textWord : textWords) {
                found |= prefix ? textWord.startsWith(word) : textWord.equals(word);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private JSONObject page(String path, Map<String, String> query, List<Object> items, int limit, int offset) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            array.put(items.get(i));
        }
        return new JSONObject().put("href", pageHref(path, query, limit, offset)).put("items", array)
                .put("limit", limit).put("offset", offset).put("total", items.size())
                .put("next", offset + limit < items.size() ? pageHref(path, query, limit, offset + limit) : JSONObject.NULL)
                .put("previous", offset > 0 ? pageHref(path, query, limit, Math.max(0, offset - limit)) : JSONObject.NULL);
    }

    private String pageHref(String path, Map<String, String> query, int limit, int offset) {
        StringBuilder href = new StringBuilder(address() + path + "?offset=" + offset + "&limit=" + limit);
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!entry.getKey().equals("offset") && !entry.getKey().equals("limit")) {
                href.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        return href.toString();
    }

    /**
     * Lists only the album's artist and leaves out fields Spotify puts on every full track object,
     * such as explicit and external_urls.
     */
    private JSONObject track(Track track, boolean withAlbum) throws JSONException {
        JSONObject object = new JSONObject().put("id", track.id).put("name", track.name)
                .put("uri", "spotify:track:" + track.id).put("href", address() + "/v1/tracks/" + track.id)
                .put("artists", new JSONArray().put(artistRef(track.album.artist)))
                .put("disc_number", 1).put("track_number", track.number)
                .put("duration_ms", track.durationMs).put("is_local", false);
        if (withAlbum) {
            object.put("album", album(track.album)).put("popularity", track.popularity);
        }
        return object;
    }

    private JSONObject localFile() throws JSONException {
        return new JSONObject().put("id", JSONObject.NULL).put("name", "Demo Take")
                .put("uri", "spotify:local:Copper+Fields:Garage:Demo+Take:200")
                .put("artists", new JSONArray().put(new JSONObject().put("name", "Copper Fields").put("id", JSONObject.NULL)))
                .put("album", new JSONObject().put("name", "Garage").put("id", JSONObject.NULL).put("images", new JSONArray()))
                .put("disc_number", 0).put("track_number", 0).put("duration_ms", 200000).put("is_local", true);
    }

    private JSONObject album(Album album) throws JSONException {
        return new JSONObject().put("id", album.id).put("name", album.name).put("album_type", "album")
                .put("uri", "spotify:album:" + album.id).put("images", images(album.id, 640, 300, 64))
                .put("artists", new JSONArray().put(artistRef(album.artist))).put("total_tracks", album.tracks.size());
    }

    private JSONObject artistRef(Artist artist) throws JSONException {
        return new JSONObject().put("id", artist.id).put("name", artist.name).put("uri", "spotify:artist:" + artist.id);
    }

    private JSONObject artist(Artist artist) throws JSONException {
        return artistRef(artist).put("images", images(artist.id, 640, 300, 64));
    }

    private JSONObject playlist(Playlist playlist) throws JSONException {
        return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                .put("uri", "spotify:user:" + USER + ":playlist:" + playlist.id)
                .put("owner", new JSONObject().put("id", USER)).put("public", false)
                .put("images", images(playlist.id, playlist.imageWidth))
                .put("tracks", new JSONObject().put("href", address() + "/v1/playlists/" + playlist.id + "/tracks")
                        .put("total", playlist.items.size()));
    }

    private JSONArray images(String id, int... widths) throws JSONException {
        JSONArray array = new JSONArray();
        for (int width : widths) {
            array.put(new JSONObject().put("url", address() + "/images/" + id + "/" + width + ".png")
                    .put("width", width).put("height", width));
        }
        return array;
    }

    /** A square PNG in a colour of its own for each id. */
    private void image(HttpExchange exchange, String id, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long expiry = accessTokens.get(header.substring(7));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private String newAccessToken() {
        String access = token();
        accessTokens.put(access, System.currentTimeMillis() + 3600 * 1000L);
        return access;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            send(exchange, status, "application/json", new JSONObject().put("error",
                    new JSONObject().put("status", status).put("message", message)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void json(HttpExchange exchange, JSONObject object) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
