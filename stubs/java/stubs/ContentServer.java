/*
 * Stand-in replacement of the app's content API, for local runs and tests. The real API cannot be
 * reached from here. This is a small HTTP server (the JDK's com.sun.net.httpserver) that answers
 * every path the app calls (under /api/), computed from one data file, stubs/content.json on the
 * class path. It also serves the media the data points at: HLS master and variant playlists with
 * tiny MPEG-TS segments, small mp4 files, an APK for the version check, and a plain one-colour PNG
 * for every image URL. Statistics requests get 200 {}. Every request is recorded (requests()), and
 * an unknown path is logged and answered 404.
 *
 * Alone: java -cp <class path of the build> stubs.ContentServer [port]   (default port 18080)
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ContentServer extends StubServer {
    public static final int DEFAULT_PORT = 18080;
    private static final int SEGMENT_MS = 10000;
    /** Keys whose string values (and nested values) are URLs: a value starting with "/" is a server path. */
    private static final Set<String> URL_KEYS = new HashSet<>(Arrays.asList(
            "img", "bg", "icon", "thumbnail", "image", "images", "link", "counter", "click",
            "hls", "mp4", "mpg", "val", "adfox", "dl", "url"));
    /** The app prefixes these with "http:", so they are sent scheme-less ("//localhost:PORT/..."). */
    private static final Set<String> SCHEMELESS_KEYS = new HashSet<>(Arrays.asList("hls", "val"));
    private static final Set<String> IMAGE_KEYS = new HashSet<>(Arrays.asList(
            "img", "bg", "icon", "thumbnail", "image", "images"));
    /** ApiPlay fields that the list shape (ApiVideo) does not carry. */
    private static final List<String> PLAY_ONLY = Arrays.asList("links", "svod", "isGeoAccess", "aspect_ratio");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final Set<String> images = new HashSet<>();
    private final Set<String> media = new HashSet<>();

    private ContentServer(int port) throws IOException {
        try (InputStream in = ContentServer.class.getResourceAsStream("content.json")) {
            if (in == null) throw new IOException("stubs/content.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        collect(data, null);
        listen(port, "ContentServer");
    }

    /** Starts the server on port (0 = any free port). */
    public static ContentServer start(int port) {
        try {
            return new ContentServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://localhost:PORT/"; the API is at base() + "api/". */
    public String base() {
        return "http://localhost:" + port() + "/";
    }

    /** The data it answers from; a test may change it (e.g. the version) while the server runs. */
    public JsonObject data() {
        return data;
    }

    public static void main(String[] args) throws InterruptedException {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("ContentServer: API at " + s.base() + "api/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static List<String> segments(String path) {
        List<String> res = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) res.add(s);
        return res;
    }

    private static Integer num(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected Reply route(HttpExchange ex, String path, Map<String, String> args) {
        List<String> s = segments(path);
        if (!s.isEmpty() && s.get(0).equals("api")) return api(s.subList(1, s.size()), args);
        if (!s.isEmpty() && (s.get(0).startsWith("stat") || s.get(0).startsWith("gemius"))) return json(new JsonObject());
        if (path.endsWith(".m3u8") || path.endsWith(".ts")) return hls(path);
        if (images.contains(path)) return new Reply(200, "image/png", png(path));
        if (media.contains(path)) return new Reply(200, "video/mp4", mp4());
        if (path.equals(pathOf(data.getAsJsonObject("version").get("url")))) {
            return new Reply(200, "application/vnd.android.package-archive", apk());
        }
        return null;
    }

    // ---------------------------------------------------------------- API

    private Reply api(List<String> s, Map<String, String> args) {
        int n = s.size();
        String first = n > 0 ? s.get(0) : "";
        if (n == 0) return json(data.get("app"));
        if (first.startsWith("stat")) return json(new JsonObject());
        if (n == 1) {
            switch (first) {
                case "access": return json(data.get("access"));
                case "version": return json(data.get("version"));
                case "channels": return json(data.get("channels"));
                case "slidersinteractive": return json(sliders(null, true));
                case "sliders": return json(sliders(null, false));
                case "video": return json(searchVideos(args.get("q")));
                case "product": return json(searchProducts(args.get("q"), "1".equals(args.get("show"))));
                default: return null;
            }
        }
        if (first.equals("video") && n == 2) {
            JsonObject v = find("videos", num(s.get(1)));
            return v == null ? null : json(v);
        }
        if (first.equals("channels") && n >= 3) {
            Integer cid = num(s.get(1));
            if (find("channels", cid) == null) return null;
            String what = s.get(2);
            if (n == 3 && what.equals("catalog")) return json(catalogs(cid));
            if (n == 3 && what.equals("slidersinteractive")) return json(sliders(cid, true));
            if (n == 3 && what.equals("product")) return json(products(cid));
            if (n == 3 && what.equals("guide")) {
                JsonElement g = data.getAsJsonObject("guide").get(String.valueOf(cid));
                return json(g == null ? new JsonArray() : g);
            }
            if (n == 5 && what.equals("catalog") && s.get(4).equals("video")) {
                JsonObject cat = find("catalogs", num(s.get(3)));
                if (cat == null || cat.get("channel_id").getAsInt() != cid) return null;
                return json(videosOf(cat.get("id").getAsInt()));
            }
            return null;
        }
        if (first.equals("app") && n == 5 && s.get(2).equals("pay") && s.get(3).equals("history")) {
            JsonObject h = data.getAsJsonObject("history");
            String unik = args.get("unik");
            JsonElement res = unik != null && h.has(unik) ? h.get(unik) : h.get("default");
            return json(res == null ? new JsonObject() : res);
        }
        return null;
    }

    private JsonObject find(String list, Integer id) {
        if (id == null) return null;
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static List<JsonObject> where(JsonArray list, String key, int value) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsInt() == value) res.add(o);
        }
        return res;
    }

    /** The catalog with cnt (its videos) and cntCat (its children) counted when the data leaves them out. */
    private JsonObject catalog(JsonObject cat) {
        JsonObject c = cat.deepCopy();
        int id = c.get("id").getAsInt();
        if (!c.has("cnt")) c.addProperty("cnt", where(data.getAsJsonArray("videos"), "category_id", id).size());
        if (!c.has("cntCat")) c.addProperty("cntCat", where(data.getAsJsonArray("catalogs"), "parent_id", id).size());
        return c;
    }

    private JsonArray catalogs(int cid) {
        JsonArray res = new JsonArray();
        for (JsonObject c : where(data.getAsJsonArray("catalogs"), "channel_id", cid)) res.add(catalog(c));
        return res;
    }

    /** The list shape (ApiVideo): a video without its playback-only fields. */
    private static JsonObject listItem(JsonObject video) {
        JsonObject v = video.deepCopy();
        for (String k : PLAY_ONLY) v.remove(k);
        return v;
    }

    private JsonArray videosOf(int catId) {
        JsonArray res = new JsonArray();
        for (JsonObject v : where(data.getAsJsonArray("videos"), "category_id", catId)) res.add(listItem(v));
        return res;
    }

    /**
     * Sliders of a channel (cid not null), or of the home screen (those marked _home). The
     * recommendation list ("sliders", withInteractive false) leaves out tp 2, the interactive ads.
     */
    private JsonArray sliders(Integer cid, boolean withInteractive) {
        JsonArray res = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("sliders")) {
            JsonObject o = e.getAsJsonObject();
            boolean mine = cid == null ? o.has("_home") && o.get("_home").getAsBoolean()
                    : o.get("channel_id").getAsInt() == cid;
            boolean interactive = o.has("tp") && o.get("tp").getAsInt() == 2;
            if (mine && (withInteractive || !interactive)) res.add(o);
        }
        return res;
    }

    private static boolean matches(JsonObject o, String q) {
        return o.has("name") && o.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q);
    }

    /** video?q=: videos whose name contains q, case-insensitively; [] for an empty q. */
    private JsonArray searchVideos(String q) {
        JsonArray res = new JsonArray();
        if (q == null || q.trim().isEmpty()) return res;
        String needle = q.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : data.getAsJsonArray("videos")) {
            if (matches(e.getAsJsonObject(), needle)) res.add(listItem(e.getAsJsonObject()));
        }
        return res;
    }

    /** product?q=: the uids of matching catalogs, or (show=1) the catalogs themselves. */
    private JsonArray searchProducts(String q, boolean show) {
        JsonArray res = new JsonArray();
        if (q == null || q.trim().isEmpty()) return res;
        String needle = q.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : data.getAsJsonArray("catalogs")) {
            JsonObject c = e.getAsJsonObject();
            if (!matches(c, needle)) continue;
            if (show) res.add(catalog(c));
            else res.add(c.get("uid"));
        }
        return res;
    }

    /** channels/{cid}/product: the channel's catalogs marked _top, with their first video and category id. */
    private JsonArray products(int cid) {
        JsonArray res = new JsonArray();
        for (JsonObject c : where(data.getAsJsonArray("catalogs"), "channel_id", cid)) {
            if (!c.has("_top") || !c.get("_top").getAsBoolean()) continue;
            JsonObject p = catalog(c);
            int id = c.get("id").getAsInt();
            List<JsonObject> videos = where(data.getAsJsonArray("videos"), "category_id", id);
            p.addProperty("video_id", videos.isEmpty() ? 0 : videos.get(0).get("id").getAsInt());
            p.addProperty("category_id", id);
            res.add(p);
        }
        return res;
    }

    // ---------------------------------------------------------------- JSON out, URLs

    private Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8",
                gson.toJson(export(e, false, false)).getBytes(StandardCharsets.UTF_8));
    }

    /** A copy without the internal "_" keys, where the server paths under URL keys are made absolute. */
    private JsonElement export(JsonElement e, boolean url, boolean schemeless) {
        if (e.isJsonObject()) {
            JsonObject res = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                String k = m.getKey();
                if (k.startsWith("_")) continue;
                res.add(k, export(m.getValue(), url || URL_KEYS.contains(k), schemeless || SCHEMELESS_KEYS.contains(k)));
            }
            return res;
        }
        if (e.isJsonArray()) {
            JsonArray res = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) res.add(export(x, url, schemeless));
            return res;
        }
        if (url && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String v = e.getAsString();
            if (v.startsWith("/") && !v.startsWith("//")) {
                return new JsonPrimitive((schemeless ? "//" : "http://") + "localhost:" + port() + v);
            }
        }
        return e;
    }

    /** The path part of a server path in the data ("/x?y" gives "/x"); null when it is not one. */
    private static String pathOf(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        String v = e.getAsString();
        if (!v.startsWith("/") || v.startsWith("//")) return null;
        int q = v.indexOf('?');
        return q < 0 ? v : v.substring(0, q);
    }

    /** Gathers the image and mp4 paths of the data, which are then the only ones served. */
    private void collect(JsonElement e, String key) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                collect(m.getValue(), key != null && (key.equals("mp4") || key.equals("mpg")) ? key : m.getKey());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) collect(x, key);
        } else if (key != null && pathOf(e) != null) {
            if (IMAGE_KEYS.contains(key)) images.add(pathOf(e));
            if (key.equals("mp4") || key.equals("mpg")) media.add(pathOf(e));
        }
    }

    // ---------------------------------------------------------------- HLS and files

    /**
     * A video's links.hls path is its master playlist. Next to it, "<quality>.m3u8" is a variant
     * (media) playlist of 10 s segments over duration_in_ms, and "<quality>/<n>.ts" a segment.
     */
    private Reply hls(String path) {
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            JsonObject links = v.getAsJsonObject("links");
            String master = links == null ? null : pathOf(links.get("hls"));
            if (master == null) continue;
            String dir = master.substring(0, master.lastIndexOf('/') + 1);
            String abs = "http://localhost:" + port() + dir;
            int segs = Math.max(1, (v.get("duration_in_ms").getAsInt() + SEGMENT_MS - 1) / SEGMENT_MS);
            if (path.equals(master)) {
                StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
                for (JsonElement q : data.getAsJsonArray("qualities")) {
                    JsonObject o = q.getAsJsonObject();
                    b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(o.get("bandwidth").getAsInt())
                            .append(",RESOLUTION=").append(o.get("width").getAsInt()).append('x').append(o.get("height").getAsInt())
                            .append('\n').append(abs).append(o.get("name").getAsString()).append(".m3u8\n");
                }
                return playlist(b);
            }
            if (!path.startsWith(dir)) continue;
            String rest = path.substring(dir.length());
            for (JsonElement q : data.getAsJsonArray("qualities")) {
                String name = q.getAsJsonObject().get("name").getAsString();
                if (rest.equals(name + ".m3u8")) {
                    int ms = v.get("duration_in_ms").getAsInt();
                    StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                            .append(SEGMENT_MS / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                    for (int i = 0; i < segs; i++) {
                        int len = Math.min(SEGMENT_MS, Math.max(1, ms - i * SEGMENT_MS));
                        b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", len / 1000.0))
                                .append(abs).append(name).append('/').append(i).append(".ts\n");
                    }
                    return playlist(b.append("#EXT-X-ENDLIST\n"));
                }
                if (rest.startsWith(name + "/") && rest.endsWith(".ts")) {
                    Integer i = num(rest.substring(name.length() + 1, rest.length() - 3));
                    if (i != null && i >= 0 && i < segs) return new Reply(200, "video/mp2t", ts());
                }
            }
        }
        return null;
    }

    private static Reply playlist(StringBuilder b) {
        return new Reply(200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An MPEG-TS segment of null packets (PID 0x1FFF). */
    private static byte[] ts() {
        byte[] b = new byte[188 * 20];
        Arrays.fill(b, (byte) 0xFF);
        for (int i = 0; i < b.length; i += 188) {
            b[i] = 0x47;
            b[i + 1] = 0x1F;
            b[i + 2] = (byte) 0xFF;
            b[i + 3] = 0x10;
        }
        return b;
    }

    /** A zip with one text entry, standing in for the update APK. */
    private static byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Stand-in APK served by stubs.ContentServer\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private final Map<String, byte[]> pngs = Collections.synchronizedMap(new HashMap<>());

    /** A 320x180 PNG in one colour, chosen from the path, so that different images look different. */
    private byte[] png(String path) {
        return pngs.computeIfAbsent(path, p -> {
            int w = 320, h = 180, hash = p.hashCode();
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, (64 + (hash & 0x7F)) << 16 | (64 + ((hash >> 8) & 0x7F)) << 8 | (64 + ((hash >> 16) & 0x7F)));
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
