/*
 * Runs one advertising break in the player. Starting from a slot number, it fetches ad XML for
 * that slot and follows VAST wrapper links or multibanner redirects until a playable MP4 turns up,
 * then plays it and reports the outcome through a Manger.runEvent callback. Control goes play →
 * initAdv → XMLTransport.api, whose onLoad/onError answers drive vast or nextAdv; nextAdv moves to
 * the next slot up to slot 4 and then ends the break. While the ad plays, Player events reach
 * onPlayEvent: progress fires tracking pixels kept by percent in aCounters, and clicks skip the
 * ad, open interactive content or offer ad removal. Parsed pixels, flags and extension data live
 * in instance fields shared by all these methods, and play must run first because it sets the
 * callback and aSystem that every later step uses.
 */
package ru.sytario.smartService.controller;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.model.AdvertResult;
import ru.sytario.smartService.model.AdvertSystem;
import ru.sytario.smartService.utils.XMLTransport;
import ru.sytario.smartService.utils.XmlMultibanner;

public class advView implements ResponseObject.LoaderAll, Player.PlayerEvent {

    protected static final String TAG = "advView";
    /**
     * Callback that destroy hands the outcome to; set in play.
     */
    Manger.runEvent result;
    protected AdvertSystem aSystem;
    /**
     * Outcome passed to result: empty is cleared when a media file starts, while error and stop
     * are set by player events.
     */
    protected AdvertResult advertRes;
    /**
     * Slot index passed to aSystem.advUrl. nextAdv raises it by one up to 4, so a break started at
     * slot 2 tries slots 2, 3 and 4 at most.
     */
    protected int pz = 0;
    /**
     * Last values from the "duration" and "progress" player events; the progress percentage and
     * the skip checks are derived from them.
     */
    protected long duration;
    protected long progress;
    /**
     * Campaign id attached to every stat call. Only a multibanner response sets it, and initAdv
     * resets it to 0 for each slot.
     */
    protected int compain_id = 0;
    /**
     * Click-through link from the multibanner item, handed to the interactive view when the ad is
     * clicked.
     */
    protected String sClickUrl = "";
    /**
     * Guard for buttonClick. Only play resets it, so once set it stays set for the rest of the
     * break, even across slots.
     */
    protected boolean IsClick = false;
    protected Manger manger;
    /**
     * Skip delay in seconds from a skipTime extension; 0 means no skip is offered.
     */
    protected int skipTime;

    public advView(Manger manger) {
        this.manger = manger;
    }

    /**
     * Resets every per-break field before initAdv, so the instance can be reused for another
     * break. It also registers as a Player listener so that onPlayEvent receives this ad's events.
     */
    public void play(AdvertSystem aSystem, Integer startPz, Manger.runEvent result) {
        IsClick = false;
        this.advertRes = new AdvertResult();
        Player.self.addOnPlayerEvent(this);
        this.bClick = false;
        this.bShowEnter = false;
        this.useimho = false;
        this.useCloud = false;
        this.skipTime = 0;
        this.invideo = false;
        this.advData = "";
        this.aCounters = new HashMap<>();
        this.aEvents = new HashMap<>();
        this.aClicks = new ArrayList<>();
        this.result = result;
        this.sClickUrl = "";
        this.aSystem = aSystem;
        initAdv(startPz);
    }

    /**
     * Each slot starts with a fresh click flag, campaign id and pixels, so the "request" stat is
     * always sent with compain_id 0 and a slot that played nothing leaves no pixels behind.
     */
    protected void initAdv(int pz) {
        this.pz = pz;
        bClick = false;
        compain_id = 0;
        aCounters = new HashMap<>();
        aEvents = new HashMap<>();
        // The slot's request URL comes from aSystem; the XML answer arrives in onLoad or onError
        // on this object.
        String url = aSystem.advUrl(pz);
        Log.i(TAG, "url:" + url);
        SytarioStat.clickHouseAdvert("request", manger.getBn(), manger.getSec(), compain_id);
        XMLTransport.getInstance().api(url, this);
    }

    /**
     * Request URL for the "cloud" wrap, built from the partner id, with custom value 15 used as
     * video id.
     */
    protected String cloud() {
        return "http://cloud.videoportal.example/api/play/ads/" + aSystem.getPartnerId() + "/?pl_ver=1&video_id=" + aSystem.getCustom(15) + "&pl_type=3";
    }

    /**
     * Request URL for the "imho" wrap: it appends category, user and random parameters to the
     * configured adfox URL.
     */
    protected String imho() {
        String sUrl = aSystem.getAdfoxUrl();
        String pof = GlobalVar.GlobalVars().getPrefStr("adFox");
        // Joins the adfox URL's puid30 parameter, the stored session id and the stored pr with
        // colons; for example "a", "s1" and "p" give "a:s1:p".
        String uid = Uri.parse(sUrl).getQueryParameter("puid30") + ":" + GlobalVar.GlobalVars().getPrefStr("session_id") + ":" + GlobalVar.GlobalVars().getPrefStr("pr");
        sUrl += "&puid10="+aSystem.getAdvCatID();
        sUrl += "&puid11="+aSystem.getAdvCatID();
        sUrl += "&puid20="+999999999;
        sUrl += "&pr="+GlobalVar.GlobalVars().getPrefStr("pr");
        // Math.floor returns a double, so the value is appended with a decimal part, such as
        // 12345.0.
        sUrl += "&random=" + Math.floor((Math.random() * 214748364.0));
        sUrl += "&eid1=" + uid;
        sUrl += "&eid2=" + aSystem.getCustom(15);
        try {
            // A trailing slash is added before encoding. If encoding fails, dl is left out and the
            // URL is still returned.
            sUrl += "&dl=" + URLEncoder.encode(aSystem.getDL() + "/", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sUrl += "&lpdid=" + pof;
    }

    @Override
    public void onError(int error) {
        nextAdv();
    }

    @Override
    public void onLoad(String sRez) {
        // An empty answer is treated like a failed slot.
        if (sRez.equals("")) {
            nextAdv();
            return;
        }
        String stype = XMLTransport.getInstance().rootTag(sRez);
        Log.i(TAG, "xml url:" + stype);
        switch (stype) {
            case "VAST": //обработка VAST файла
                vast(XMLTransport.getInstance().document(sRez));
                break;
            case "multibanner": //обработка баннера
                XmlMultibanner xb = XMLTransport.Multibanner(sRez);
                // ar_adid 0 means no banner. That case falls through into default and skips to the
                // next slot, as does any unknown root tag.
                if (xb.item.ar_adid != 0) {
                    compain_id = xb.item.ar_adid;
                    String rbUrl = xb.item.ar_comppath + xb.item.ar_name;
                    sClickUrl = xb.item.ar_cgihref;
                    Log.i(TAG, "path:" + xb.item.ar_comppath + xb.item.ar_name);
                    // The banner document is fetched with this object as listener, so its answer
                    // comes back through onLoad and is handled by its own root tag.
                    XMLTransport.getInstance().api(rbUrl, this); //получить баннер
                    return;
                }
            default:
                nextAdv();
                break;
        }
    }

    protected void nextAdv() {
        // From slot 0 this tries slots 0 to 4, five requests at most, before the break ends.
        if (pz < 4) { //еще показать другую рекламу
            initAdv(pz + 1);
        } else { //показать основное видео
            destroy();
        }
    }

    @Override
    public void onPlayEvent(String event_name, long value) {
        switch (event_name) {
            case "duration": //продолжительность видео рекламы
                this.duration = value;
                break;
            case "progress": //проигрывается видео рекламы
                this.progress = value;
                progress();
                break;
            case "complete": //проигрывание завершено
                // Every counter key is at most 100, so this fires every pixel not yet fired before
                // the result is handed back.
                doTraks(100);
                destroy();
                break;
            // skipTime is in seconds while duration and progress are in milliseconds.
            case "buttonClick": //клик в области баннера
                if (IsClick) //от двойного клика
                    return;
                IsClick = true;
                // Skipping is offered only when skipTime is shorter than the ad. With skipTime 5 and a 30000
                // ms ad, a click after 5000 ms ends the ad. An earlier click is only counted, and
                // IsClick stays set, so later clicks are ignored.
                if (skipTime > 0 && skipTime < this.duration / 1000) {
                    SytarioStat.clickHouseAdvert("click", manger.getBn(), manger.getSec(), compain_id);
                    if (skipTime * 1000 < progress) {
                        destroy();
                    }
                } else if (bClick && !advData.equals("")) {
                    // The ad is paused while the interactive view shows, and the break ends only
                    // when that view reports back.
                    Player.self.pause();
                    Manger.getInstance(Access.self.adriver).view(WinTools.getActivity(), sClickUrl, advData, new Manger.runEvent() {
                        @Override
                        public void onDestroy(AdvertResult result) {
                            destroy();
                        }
                    });
                } else if (Manger.adBy)
                    Player.self.byAd();
                break;
            case "error": //ошибка
                // The error flag reaches the caller through destroy.
                this.advertRes.error = true;
                destroy();
                break;
            case "advStop": //stop
                this.advertRes.stop = true;
                destroy();
                break;
            default:
                break;
        }
    }

    /**
     * Updates the on-screen countdown and fires the pixels for the percentage reached; it runs on
     * every progress event.
     */
    protected void progress() {
        // For example, duration 30000 and progress 12000 leave 18000 ms, shown as "до конца
        // рекламы 18 секунд".
        long remainingTime = this.duration - this.progress;
        if (this.duration > 0 && this.progress > 0) {
            String stext = "до конца рекламы " + str_correct_endings(remainingTime / 1000);
            if (skipTime > 0 && skipTime < duration / 1000) {
                if (skipTime * 1000 > progress) {
                    // With skipTime 5 and progress 2000 ms the countdown to skipping shows 3 seconds.
                    stext = "пропустить рекламу \n через " + str_correct_endings(skipTime - progress / 1000);
                } else {
                    // Once the skip time has passed, the label switches to the skip prompt; the
                    // buttonClick branch then ends the ad.
                    Player.self.setLabelText("пропустить рекламу");
                }
            }
            Player.self.setTextTime(stext);
        }
        // Long division rounds down: progress 7500 of 30000 gives 750000 / 30000 = 25, which fires
        // keys 0 and 25. A duration of 0 yields 0, so there is no division by zero and only the 0%
        // pixels fire.
        doTraks(duration == 0 ? 0 : Math.round((progress * 100) / duration));
    }

    /**
     * Visits every percent bucket at or below proc. The same buckets come up on every progress
     * event, so doTraker's use flag keeps each pixel to one call. HashMap order is not defined, so
     * buckets may fire in any order.
     */
    protected void doTraks(int proc) {
        Set<Map.Entry<Integer, ArrayList<eventCall>>> set = aCounters.entrySet();// Получаем набор эл-ов Map
        for (Map.Entry<Integer, ArrayList<eventCall>> me : set) {// вызываем счётчики с достигнутым процентом
            Integer timeView = me.getKey();
            if (timeView <= proc)
                doTraker(timeView);
        }
    }

    /**
     * Picks the Russian word form for a count of seconds. 1, 21 and 101 give "секунда"; 2–4 and
     * 22–24 give "секунды"; 0, 5–20 and 25 give "секунд". For example, 112 reduces to 12 and takes
     * the default, while 121 reduces to 21 and then 1. Negative counts take the default.
     */
    protected String str_correct_endings(long ultime) {
        String[] arr = new String[]{"секунда", "секунды", "секунд"};
        String s = ultime + " ";
        while (ultime >= 100)
            ultime = ultime % 100;
        if (ultime > 20)
            ultime = ultime % 10;
        switch ((int) ultime) { // оканчивается ли на 1,2,3и,4,5...
            case 1:
                return s + arr[0];
            case 2:
            case 3:
            case 4:
                return s + arr[1];
            default: //0,5,6,7,8,9
                return s + arr[2];
        }
    }

    /**
     * One tracking pixel: the name is used for stats and use is cleared once the pixel is fired
     * from a percent bucket.
     */
    protected class eventCall {
        public String name;
        public String url;
        public boolean use = true;
    }

    /**
     * Stores a pixel under a percent key in aCounters. Empty node text is skipped, and the
     * emptiness check runs before trimming.
     */
    protected void addEvent(int proc, Node tmpNode, long rnd, String name) {
        String url = tmpNode.getTextContent();
        if (url.length() == 0)
            return;
        url = url.trim();
        if (aCounters.get(proc) == null)
            aCounters.put(proc, new ArrayList<eventCall>());
        eventCall e = new eventCall();
        e.name = name;
        e.url = url;
        aCounters.get(proc).add(e);
        Log.i(TAG, "addEvent:" + proc + " name:" + name + "  url:" + url);
    }

    /**
     * Stores a pixel under an event name in aEvents; these pixels fire only when doEvent is called
     * with that name.
     */
    protected void addEvent(String event, Node tmpNode, long rnd, String name) {
        String url = tmpNode.getTextContent();
        if (url.length() == 0) {
            return;
        }
        url = url.trim();
        if (aEvents.get(event) == null)
            aEvents.put(event, new ArrayList<eventCall>());
        eventCall e = new eventCall();
        e.name = name;
        e.url = url;
        aEvents.get(event).add(e);
        Log.i(TAG, "addEvent:" + event + " name:" + name + "  url:" + url);
    };

    /**
     * Fires each pixel of the event and sends a stat for every one of them, with no merging by
     * name. The list is then removed, so a second call with the same name does nothing.
     */
    protected void doEvent(String event) {
        if (aEvents.get(event) == null)
            return;
        for (eventCall e : aEvents.get(event)) {
            XMLTransport.getInstance().api(e.url, null);
            Log.i(TAG, "call: " + e.name + "  url:" + e.url);
            SytarioStat.clickHouseAdvert(e.name, manger.getBn(), manger.getSec(), compain_id);
        }
        aEvents.remove(event);
    }

    /**
     * Fires each unused pixel of one percent bucket. Entries stay in aCounters but are marked
     * used, which is what stops them from repeating.
     */
    protected void doTraker(Integer timeView) {
        if (aCounters.get(timeView) == null)
            return;
        ArrayList<String> eventRep = new ArrayList<>();
        for (eventCall e : aCounters.get(timeView)) {
            if (e.use) {
                e.use = false;
                XMLTransport.getInstance().api(e.url, null);
                Log.i(TAG, "call: " + e.name + "  url:" + e.url);
                if (eventRep.indexOf(e.name) == -1) { //в статистику каждое имя события только один раз
                    eventRep.add(e.name);
                    SytarioStat.clickHouseAdvert(e.name, manger.getBn(), manger.getSec(), compain_id);
                }
            }
        }
        aEvents.remove(timeView);
    }

    private void Impressions(Document tDoc, long rnd) {
//                      Impressions – в тегах */Impression содержит ссылки на вызов pixel’ей:
//                           • 0% – вызываются, когда начинается воспроизведение ролика
        NodeList tNodeList = tDoc.getElementsByTagName("Impression");

        // Every impression is filed under 0%, so it fires on the first progress event.
        for (int n = 0; n < tNodeList.getLength(); n++)
            addEvent(0, tNodeList.item(n), rnd, "Impression");
    }

    private void Tracking(Document tDoc, long rnd) {
//                      Tracking – в тегах /*/TrackingEvents/Tracking содержит ссылки на вызов pixel’ей:
//                •	0%
//                - start – начало
//                - creativeView – вызывается перед Start
//                •	25% - firstQuartile – первая четверть
//                •	50% - midpoint – середина
//                •	75% - thirdQuartile – 3-я четверть
//                •	100% - complete – вызывается при watch-to-completion
        NodeList tNodeList = tDoc.getElementsByTagName("Tracking");
        for (int n = 0; n < tNodeList.getLength(); n++) {
            Node mNode = tNodeList.item(n);
            // Quartile events map to fixed percent keys, while every other event name goes to
            // aEvents.
            String attr = mNode.getAttributes().getNamedItem("event").getNodeValue();

            switch (attr) {
                case "creativeView":
                case "start":
                    addEvent(0, mNode, rnd, attr);
                    break;
                case "firstQuartile":
                    addEvent(25, mNode, rnd, attr);
                    break;
                case "midpoint":
                    addEvent(50, mNode, rnd, attr);
                    break;
                case "thirdQuartile":
                    addEvent(75, mNode, rnd, attr);
                    break;
                case "complete":
                    addEvent(100, mNode, rnd, attr);
                    break;
                default:
                    // Any other name, for example onVastLoad, is kept by name and fires only
                    // through doEvent.
                    addEvent(attr, mNode, rnd, attr);
                    break;
            }
        }
    }

    /**
     * Click-tracking links gathered from every VAST document of the break; only play clears this
     * list.
     */
    protected ArrayList<String> aClicks = new ArrayList<>();

    private void ClickTracking(Document tDoc) {
        NodeList tNodeList = tDoc.getElementsByTagName("ClickTracking");
        for (int n = 0; n < tNodeList.getLength(); n++) {
            String url = tNodeList.item(n).getTextContent();
            url = url.trim();
            if (url.equals(""))
                continue;
            // Each of the two placeholder spellings gets its own random number from 0 to 1000.
            String clickUrl = url.replace("[!rnd]", String.valueOf(Math.round(Math.random() * 1000))).replace("![rnd]", String.valueOf(Math.round(Math.random() * 1000)));
            aClicks.add(clickUrl);
        }
    }

    /**
     * bClick is set by the isShow or isClickable extensions; together with non-empty advData, it
     * makes a click open interactive content. bShowEnter is set only by isShow "2".
     */
    protected boolean bClick = false;
    protected boolean bShowEnter = false;

    /**
     * Reads the Extension nodes into the skip time, advData and click flags. It returns the next
     * link to follow, and when several wrap nodes exist, the last one wins.
     */
    protected String extension(Document tDoc) {
        String url = "";
        NodeList tNodeList = tDoc.getElementsByTagName("Extension");
        for (int n = 0; n < tNodeList.getLength(); n++) {
            String attr = tNodeList.item(n).getAttributes().getNamedItem("type").getNodeValue();
            String text = tNodeList.item(n).getTextContent();
            Log.i(TAG, n + " type:" + attr + ": " + text);
            String[] parts;
            int time;
            switch (attr) {
                case "skipTime2":
                case "skipTime":
                    // Parses colon-separated time into seconds: "01:30" gives 0*60+1 = 1, then
                    // 1*60+30 = 90. "1:02:03" gives 3723.
                    parts = text.split(":");
                    time = 0;
                    for (int x = 0; x < parts.length; x++)
                        time = time * 60 + Integer.parseInt(parts[x].trim());
                    // Only a positive value replaces skipTime, so an earlier skip time stays when this
                    // one is 0.
                    if (time > 0)
                        skipTime = time;
                    break;
                case "data":
                    this.advData = text;
                    break;
                case "isShow":
                    if (text.equals("1") || text.equals("2")) {
                        if (text.equals("2"))
                            bShowEnter = true;
                        this.bClick = true;
                    }
                    break;
                case "isClickable":
                    if (text.equals("1") || text.equals("3")) {
                        this.bClick = true;
                    }
                    break;
                case "wrap":
                    // Known wrap names are replaced by generated request URLs, and any other text
                    // is used as the URL itself.
                    switch (text) {
                        case "ivi":
                            text = ivi();
                            break;
                        case "yandex":
                            text = yandex();
                            break;
                        case "Invideo":
                            invideo = true;
                            text = Invideo(322);
                            break;
                        case "InvideoGPMD":
                            invideo = true;
                            text = Invideo(339);
                            break;
                        case "InvideoTest":
                            invideo = true;
                            text = Invideo(304);
                            break;
                        case "imho":
                            text = imho();
                            useimho = true;
                            break;
                        case "cloud":
                            text = cloud();
                            useCloud = true;
                            break;
                    }
                    // Fills the random number and category placeholders in whichever URL was
                    // chosen.
                    url = text.replace("[!rnd]", String.valueOf((int) Math.round(Math.random() * 1000))).replace("[!adv_cat_id]", aSystem.getAdvCatID());
                    break;
                case "title":
                    break;
            }
        }
        return url;
    }

    /**
     * useimho and useCloud record which wrap was used and are reset by play. advData holds the
     * text of the data extension.
     */
    protected boolean useimho = false;
    protected boolean useCloud = false;
    protected String advData = "";

    /**
     * Picks the request URL by ad type: 2 post-roll, 4 pause and 5 mid-roll, while any other type
     * uses the pre-roll URL. A random number up to 10000 goes on the end.
     */
    private String yandex() {
        String url = urlPreRall;
        switch (aSystem.getAdType()) {
            case 2:
                url = urlPostRall;
                break;
            case 4:
                url = urlPauseRall;
                break;
            case 5:
                url = urlMidRall;
                break;
        }
        url += Math.round(Math.random() * 10000);
        return url;
    }

    /**
     * The four URLs differ only in imp-id.
     */
    String urlPreRall = "https://an.yandex.ru/meta/249846?imp-id=1&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";
    String urlPostRall = "https://an.yandex.ru/meta/249846?imp-id=3&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";
    String urlMidRall = "https://an.yandex.ru/meta/249846?imp-id=2&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";
    String urlPauseRall = "https://an.yandex.ru/meta/249846?imp-id=4&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";

    /**
     * Builds the "ivi" wrap request. Ad types not listed in the switch get no puid3.
     */
    private String ivi() {
        String sUrl = "http://ad.mail.ru/vast/5959?puid1=872&puid2=1";
        switch (aSystem.getAdType()) {
            case 1:
                sUrl += "&puid3=1"; // preroll
                break;
            case 2:
                sUrl += "&puid3=3"; // postroll
                break;
            case 4:
                sUrl += "&puid3=2"; // pooll
                break;
            case 5:
                sUrl += "&puid3=2"; // midroll
                break;
            case 10:
                sUrl += "&puid3=6"; // bumper
                break;
            case 11:
                sUrl += "&puid3=8"; // post bumper
                break;
            case 40:
                sUrl += "&puid3=7"; // preroll origin
                break;
            case 41:
                sUrl += "&puid3=9"; // postroll origin
                break;
            case 51:
                sUrl += "&puid3=7"; // bumper origin
                break;
            case 52:
                sUrl += "&puid3=9"; // postroll origin
                break;
            case 12:
                sUrl += "&puid3=20"; // preroll burnlimit
                break;
            case 21:
                sUrl += "&puid3=16"; // prebumper burnlimit
                break;
            case 20:
                sUrl += "&puid3=15"; // midroll burnlimit
                break;
            case 22:
                sUrl += "&puid3=24"; // postbumper limit
                break;
            case 42:
                sUrl += "&puid3=23"; // postroll alden
                break;
            case 53:
                sUrl += "&puid3=23"; // bumper alden
                break;
        }
        sUrl += "&puid4=" + 1; //ssp
        sUrl += "&puid6=" + aSystem.getAdvMailID();
        sUrl += "&puid7=" + aSystem.getAdvAgeRestrictions();
        // Duration bucket in puid8: 100 gives 3 (91–120), 2000 gives 10 (1801–3600), and 30 or
        // less gives 0.
        int d = aSystem.getDuration();
        if (d >= 7201)
            sUrl += "&puid8=" + 13;
        else if (d >= 5401 && d < 7201)
            sUrl += "&puid8=" + 12;
        else if (d >= 3601 && d < 5401)
            sUrl += "&puid8=" + 11;
        else if (d >= 1801 && d < 3601)
            sUrl += "&puid8=" + 10;
        else if (d >= 1801 && d < 3601)
            sUrl += "&puid8=" + 9;
        else if (d >= 601 && d < 1801)
            sUrl += "&puid8=" + 8;
        else if (d >= 301 && d < 601)
            sUrl += "&puid8=" + 7;
        else if (d >= 241 && d < 301)
            sUrl += "&puid8=" + 6;
        else if (d >= 181 && d < 241)
            sUrl += "&puid8=" + 5;
        else if (d >= 121 && d < 181)
            sUrl += "&puid8=" + 4;
        else if (d >= 91 && d < 121)
            sUrl += "&puid8=" + 3;
        else if (d >= 61 && d < 91)
            sUrl += "&puid8=" + 2;
        else if (d >= 31 && d < 61)
            sUrl += "&puid8=" + 1;
        else
            sUrl += "&puid8=" + 0;
        sUrl += "&puid12=" + 14; //номер офф

        return sUrl;
    }

    /**
     * Builds an Invideo request, using the caller's id as pid and mapping the ad type to vr;
     * unlisted types get no vr.
     */
    private String Invideo(int id) {
        String sUrl = "http://instreamvideo.ru/core/code.xml?wtag=sytario_other&pid=" + id;

        switch (aSystem.getAdType()) {
            case 1:
                sUrl += "&vr=" + 1; // preroll
                break;
            case 2:
                sUrl += "&vr=" + 4; // prebumper
                break;
            case 4:
                sUrl += "&vr=" + 3; // pool
                break;
            case 5:
                sUrl += "&vr=" + 2; // mid
                break;
            case 10:
                sUrl += "&vr=" + 5; // bumper
                break;
            case 11:
                sUrl += "&vr=" + 9; // post bump
                break;
            case 20:
                sUrl += "&vr=" + 8; // midroll burnlimit
                break;
            case 21:
                sUrl += "&vr=" + 12; // prebumper leon
                break;
            case 41:
                sUrl += "&vr=" + 11; // postroll origin
                break;
            case 40:
                sUrl += "&vr=" + 7; // preroll origin
                break;
            case 50:
                sUrl += "&vr=" + 6; // midroll origin
                break;
            case 51:
                sUrl += "&vr=" + 10; // prebumber origin
                break;
        }

        // rid falls between 10000 and 20000.
        sUrl += "&rid=" + (10000 + Math.round(Math.random() * 10000));
        sUrl += "&duration=" + aSystem.getDuration();
        sUrl += "&puid10=" + 3;
        sUrl += "&puid11=" + 0;
        sUrl += "&puid12=" + 14; //номер офф
        //Возрастные группы
        // 18+ = 5, 16+ = 4, 12+ = 3, 6+ = 2, 0+ = 1 (если значение другое – по умолчанию 0+)
        sUrl += "&puid100=" + aSystem.getAdvCatID();
        // "0+" and any other value fall to the default, 1.
        switch (aSystem.getAdvAgeRestrictions()) {
            case "18+":
                sUrl += "&puid7=5";
                break;
            case "16+":
                sUrl += "&puid7=4";
                break;
            case "12+":
                sUrl += "&puid7=3";
                break;
            case "6+":
                sUrl += "&puid7=2";
                break;
            default:
                sUrl += "&puid7=1";
                break;
        }

        // Same duration buckets as in ivi.
        int d = aSystem.getDuration();
        if (d >= 7201)
            sUrl += "&puid8=" + 13;
        else if (d >= 5401 && d < 7201)
            sUrl += "&puid8=" + 12;
        else if (d >= 3601 && d < 5401)
            sUrl += "&puid8=" + 11;
        else if (d >= 1801 && d < 3601)
            sUrl += "&puid8=" + 10;
        else if (d >= 1801 && d < 3601)
            sUrl += "&puid8=" + 9;
        else if (d >= 601 && d < 1801)
            sUrl += "&puid8=" + 8;
        else if (d >= 301 && d < 601)
            sUrl += "&puid8=" + 7;
        else if (d >= 241 && d < 301)
            sUrl += "&puid8=" + 6;
        else if (d >= 181 && d < 241)
            sUrl += "&puid8=" + 5;
        else if (d >= 121 && d < 181)
            sUrl += "&puid8=" + 4;
        else if (d >= 91 && d < 121)
            sUrl += "&puid8=" + 3;
        else if (d >= 61 && d < 91)
            sUrl += "&puid8=" + 2;
        else if (d >= 31 && d < 61)
            sUrl += "&puid8=" + 1;
        else
            sUrl += "&puid8=" + 0;

        // dl is sent empty. If name encoding fails, vn is left out.
        sUrl += "&dl=";
        try {
            sUrl += "&vn=" + URLEncoder.encode(aSystem.getName(), "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return sUrl;
    }

    /**
     * Keeps the last MediaFile of type video/mp4 or video/x-mp4, with newlines removed and
     * whitespace trimmed; returns empty if there is none.
     */
    private String mediafile(Document tDoc) {
        String url = "";
        NodeList tNodeList = tDoc.getElementsByTagName("MediaFile");
        for (int n = 0; n < tNodeList.getLength(); n++) {
            Node tmpNode = tNodeList.item(n);
            String type = tmpNode.getAttributes().getNamedItem("type").getNodeValue();
            if (type.equals("video/mp4") || type.equals("video/x-mp4")) {
                url = tmpNode.getTextContent();
                url = url.replace("\n", "");
                url = url.trim();
            }
        }
        return url;
    }

    /**
     * Returns the first non-empty wrapper link, or an empty string.
     */
    protected String VASTAdTagURI(Document tDoc) {
        String url;
        NodeList tNodeList = tDoc.getElementsByTagName("VASTAdTagURI");
        for (int n = 0; n < tNodeList.getLength(); n++) {
            url = tNodeList.item(n).getTextContent();
            url = url.trim();
            if (!url.equals("")) {
                return url;
            }
        }
        return "";
    }

    /**
     * Set when an Invideo wrap is chosen and reset only by play, so it applies to every later VAST
     * document of the break.
     */
    private boolean invideo = false;

    protected void vast(Document tDoc) {
        if (invideo) {//убрать не линейный баннер
            NodeList tNodeList = tDoc.getElementsByTagName("Creative");
            // getElementsByTagName returns a live list that shrinks as nodes are removed, so
            // walking backward keeps the indices not yet visited valid. Creatives without an AdID
            // are kept.
            for (int n = tNodeList.getLength() - 1; n >= 0; n--) {
                Node mNode = tNodeList.item(n);
                if (mNode.getAttributes().getNamedItem("AdID") == null)
                    continue;
                String attr = mNode.getAttributes().getNamedItem("AdID").getNodeValue();
                if (attr.equals("InStreamNonLinear"))
                    tNodeList.item(n).getParentNode().removeChild(mNode);
            }
        }
        long rnd = Math.round(Math.random() * 1000);
        String url;
        // Pixels are collected before any wrapper link is followed. The counter maps are not
        // cleared between the documents of one slot, so wrapper and inner pixels add up and all
        // fire during playback.
        Impressions(tDoc, rnd); //обработка */Impression
        Tracking(tDoc, rnd); //обработка /*/TrackingEvents/Tracking
        ClickTracking(tDoc);
        // An extension wrap link takes precedence over the wrapper's VASTAdTagURI.
        url = extension(tDoc); //обработка расширений и определение медиа файла
        if (url.equals("")) {// что проигрывать если медиа нет
            url = VASTAdTagURI(tDoc);//закачивание рекламы из хвоста
        }
        if (!url.equals("")) {//активация загрузки следующей рекламы
            // The answer returns to onLoad with pz unchanged, so a failure further down the chain
            // moves to the next slot.
            XMLTransport.getInstance().api(url, this);
            return;
        }
        // Reached only for a document with no onward link, which is the final ad of the chain.
        SytarioStat.clickHouseAdvert("advert_on_vast_load", manger.getBn(), manger.getSec(), compain_id);
        doEvent("onVastLoad");
        url = mediafile(tDoc); //ссылка на видеофайл
        if (url.equals(""))
            doEvent("onVastEmpty");
        if (url.equals("")) {
            nextAdv();
            return;
        }
        Log.i(TAG, "play url:" + url);
        play(url);
    }

    protected void play(String sUrl) {
        GlobalVar.GlobalVars().action("AspectRation", 1L);
        Log.i(TAG, "play:" + sUrl);
        advertRes.empty = false;
        // The ad label reflects what a click will do: open interactive content, offer ad removal,
        // or nothing.
        if (bClick && !advData.equals("")) {
            Player.self.setRkTime("Интерактивная реклама");
        } else if (Manger.adBy)
            Player.self.setRkTime("Отключить рекламу");
        else
            Player.self.setRkTime("Реклама");
        Player.self.PlayUrl(sUrl);
    }

    /**
     * Ends the break from every exit path: complete, error, advStop, skip, the end of the
     * interactive view, and nextAdv after the last slot.
     */
    protected void destroy() {
        Player.self.stop();
        result.onDestroy(this.advertRes);
    }

    /**
     * aCounters maps a percent key to its pixels; aEvents maps an event name to its pixels.
     */
    private Map<Integer, ArrayList<eventCall>> aCounters = new HashMap<>();
    private Map<String, ArrayList<eventCall>> aEvents = new HashMap<>();
}
