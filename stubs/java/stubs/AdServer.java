/*
 * Plain stand-in of the ad networks the app's ad code (ru.sytario.smartService) calls, for local
 * runs and tests. The networks themselves cannot be reached and are not rebuilt: this small HTTP
 * server (the JDK's com.sun.net.httpserver) only answers the requests that code sends, each
 * computed from the request's host, path and parameters:
 *  - AdRiver  GET /cgi-bin/erle.cgi?bn=&pz=&keyword=...  (ad.adriver.ru)
 *      bn 99 (the main-screen promo): a multibanner pointing at the interactive document;
 *      keyword holding "norkm" (the app's 5-minute frequency cap), or a bn whose base code
 *      (10/11 -> 1, 40 -> 4 ...) is not 1, 2, 4 or 5: the "no ad" multibanner (ar_adid 0);
 *      otherwise one plain VAST ad (skipTime 5 s) whose MediaFile is HOST/media/ad.mp4
 *      (keywords noskip, imho and nomedia give the variants the ad tests need).
 *  - AdFox id GET /{n}/getid?t=json&pr=  (ads.adfox.ru): {"lpd_id": "..."}.
 *  - VAST wrapper targets (ad.mail.ru, instreamvideo.ru, cloud.videoportal.example and any other
 *    ads.adfox.ru path): the same VAST ad.
 *  - /interactive/NAME.xml: the one interactive document (a window with a background image and a
 *    focused close button; a second window reached by "more"). Point slider links of tp 2 here.
 *  - /media/ad.mp4: a few KB shaped as an mp4;  /img/NAME: a 1x1 GIF;  /pixel/...: 200 (a GIF),
 *    for Impression, Tracking and click URLs.
 * Every URL it hands out is built on the request's Host header, so it stays on the host that was
 * asked. Unknown paths are logged and answered 404; every request is recorded (requests()).
 *
 * The app keeps its host names. Runs and tests point them at this machine through the JVM's
 * hosts file, -Djdk.net.hosts.file=stubs/resources/stubs/ad-hosts, and start the stand-in on the
 * port the URLs use (80). an.yandex.ru is https and is not served (it is only named by a VAST
 * wrap extension this stand-in never sends); it is in the hosts file so nothing leaves the machine.
 *
 * Alone: java -cp <class path of the build> stubs.AdServer [port]   (default port 80)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AdServer extends StubServer {
    public static final int DEFAULT_PORT = 80;
    /** Path of the ad video; the VAST MediaFile is "http://" + host + MEDIA_PATH. */
    public static final String MEDIA_PATH = "/media/ad.mp4";
    /** The place of the main-screen promo (BaseActivity.startPromo). */
    public static final int PROMO_BN = 99;

    private static final String XML = "text/xml; charset=utf-8";
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, '!', (byte) 0xF9, 4, 1, 0, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};


    private AdServer(int port) throws IOException {
        listen(port, "AdServer");
    }

    /** Starts the stand-in on port (0 = any free port; the app's URLs need 80). */
    public static AdServer start(int port) {
        try {
            return new AdServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        AdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("AdServer: listening on port " + s.port());
        Thread.currentThread().join();
    }

    /** Requests are recorded as host + path?query (host without the port). */
    @Override
    protected String recordPrefix(HttpExchange ex) {
        return host(ex).replaceFirst(":\\d+$", "");
    }

    private String host(HttpExchange ex) {
        String hostPort = ex.getRequestHeaders().getFirst("Host");
        return hostPort == null ? "localhost:" + port() : hostPort;
    }

    @Override
    protected Reply route(HttpExchange ex, String path, Map<String, String> args) {
        String base = "http://" + host(ex);
        String host = recordPrefix(ex);
        if (path.equals("/cgi-bin/erle.cgi")) return ok(XML, adriver(base, args));
        if (path.endsWith("/getid")) {
            return ok("application/json", "{\"lpd_id\":\"lpd" + args.getOrDefault("pr", "0") + "\"}");
        }
        if (path.startsWith("/interactive/") && path.endsWith(".xml")) return ok(XML, interactive(base));
        if (path.equals(MEDIA_PATH)) return ok("video/mp4", mp4());
        if (path.startsWith("/img/") || path.startsWith("/pixel/")) return ok("image/gif", GIF);
        switch (host) {
            case "ad.mail.ru":
            case "instreamvideo.ru":
            case "cloud.videoportal.example":
            case "ads.adfox.ru":
                return ok(XML, vast(base, "host=" + host));
            default:
                return null;
        }
    }

    private static Reply ok(String type, String body) {
        return ok(type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(String type, byte[] body) {
        return new Reply(200, type, body);
    }

    private static String adriver(String base, Map<String, String> args) {
        int bn = num(args.get("bn"));
        if (bn == PROMO_BN) {
            return multibanner(bn, base + "/interactive/", "promo" + bn + ".xml", base + "/pixel/click?bn=" + bn);
        }
        // The two-digit place codes fold to their base the way Manger.play does: 10/11 -> 1, 40 -> 4.
        int type = bn >= 10 && bn < 100 ? bn / 10 : bn;
        String keyword = args.getOrDefault("keyword", "");
        if (keyword.contains("norkm") || (type != 1 && type != 2 && type != 4 && type != 5)) {
            return multibanner(0, null, null, null);
        }
        // Keywords of the ad tests: noskip drops the skip time, imho makes the ad an AdFox
        // wrapper, nomedia drops the first slot's MediaFile (its pixels carry "nomedia").
        String pz = args.getOrDefault("pz", "");
        if (keyword.equals("nomedia") && pz.equals("1")) return vast(base, "nomedia").replaceAll("<MediaFiles>.*</MediaFiles>", "");
        String ad = vast(base, "bn=" + bn + "&pz=" + pz);
        String skip = "<Extension type=\"skipTime\">00:05</Extension>";
        if (keyword.equals("noskip")) return ad.replace(skip, "");
        return keyword.equals("imho") ? ad.replace(skip, "<Extension type=\"wrap\">imho</Extension>") : ad;
    }

    private static String multibanner(int adId, String path, String name, String click) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<multibanner><item>");
        b.append("<ar_adid>").append(adId).append("</ar_adid>");
        if (adId != 0) {
            b.append("<ar_comppath>").append(path).append("</ar_comppath><ar_name>").append(name)
                    .append("</ar_name><ar_cgihref>").append(esc(click)).append("</ar_cgihref>");
        }
        return b.append("</item></multibanner>\n").toString();
    }

    /** One linear ad; its pixel URLs carry the query "from" (the request's place or host). */
    private static String vast(String base, String from) {
        String px = base + "/pixel/";
        String q = "?" + esc(from);
        StringBuilder t = new StringBuilder();
        for (String e : new String[]{"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            t.append("<Tracking event=\"").append(e).append("\">").append(px).append(e).append(q).append("</Tracking>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\"><Ad id=\"1\"><InLine>\n"
                + "<AdSystem>AdServer stand-in</AdSystem><AdTitle>Реклама</AdTitle>\n"
                + "<Impression>" + px + "impression" + q + "</Impression>\n"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration>\n<TrackingEvents>\n" + t
                + "</TrackingEvents>\n<VideoClicks><ClickThrough>" + px + "clickthrough" + q + "</ClickThrough>"
                + "<ClickTracking>" + px + "click" + q + "</ClickTracking></VideoClicks>\n"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + base + MEDIA_PATH + "</MediaFile></MediaFiles>\n"
                + "</Linear></Creative></Creatives>\n"
                + "<Extensions><Extension type=\"skipTime\">00:05</Extension></Extensions>\n"
                + "</InLine></Ad></VAST>\n";
    }

    private static String interactive(String base) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<interactive>\n"
                + "<windows id=\"main\">\n"
                + "<view><![CDATA[<img src=\"" + base + "/img/promo.gif\"/>]]></view>\n"
                + "<controls><button id=\"close\" active=\"active\" width=\"200px\" height=\"60px\" left=\"40px\" top=\"40px\"/>\n"
                + "<button id=\"more\" width=\"200px\" height=\"60px\" left=\"280px\" top=\"40px\"/></controls>\n"
                + "<actions><action id=\"close\" type=\"close\"/><action id=\"more\" type=\"open\" data=\"second\"/></actions>\n"
                + "</windows>\n"
                + "<windows id=\"second\">\n"
                + "<view><![CDATA[<img src=\"" + base + "/img/second.gif\"/>]]></view>\n"
                + "<controls><button id=\"close\" active=\"active\" width=\"200px\" height=\"60px\" left=\"40px\" top=\"40px\"/></controls>\n"
                + "<actions><action id=\"close\" type=\"close\"/></actions>\n"
                + "</windows>\n</interactive>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
