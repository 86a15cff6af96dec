/*
 * Singleton that starts advert playback and interactive advert screens. getInstance builds one
 * Manger for the first sid it is given, and the constructor requests a counter id stored in the
 * adFox preference, retrying on bad replies. play turns a banner code into a base code and a
 * section number, decides whether ads may be shown, and refreshes a page id kept in the pr
 * preference. It then passes an AdRiver description to advView, whose end callback is forwarded to
 * the caller. viewAdriver fetches an advert description and, for a multibanner with an ad, opens
 * interactiveActivity through view, which also stores the result callback in resultMain for
 * Interactive to call on detach.
 */
package ru.sytario.smartService;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Date;

import ru.sytario.common.data.HTTPTransport;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.controller.advView;
import ru.sytario.smartService.controller.interactiveActivity;
import ru.sytario.smartService.model.AdFoxCounter;
import ru.sytario.smartService.model.AdRiver;
import ru.sytario.smartService.model.AdvertData;
import ru.sytario.smartService.model.AdvertInteractiveData;
import ru.sytario.smartService.model.AdvertResult;
import ru.sytario.smartService.utils.XMLTransport;
import ru.sytario.smartService.utils.XmlMultibanner;

public class Manger {
    private static final String TAG = Manger.class.getName();
    protected static Manger mManager;

    /**
     * Later calls return the first instance and ignore their sid, so sid is fixed by the first
     * call.
     */
    public static Manger getInstance(Integer sid) {
        if(mManager == null) {
            mManager = new Manger(sid);
        }
        return mManager;
    }

    public Manger(Integer sid) {
        this.sid = sid;
        view = new advView(this);
        // The stored value is cleared before it is read back, so the check below starts an id
        // request whenever getPrefStr returns null or the empty string for it.
        GlobalVar.GlobalVars().setPrefStr("adFox", "");

        String adFox = GlobalVar.GlobalVars().getPrefStr("adFox");

        if(adFox == null || adFox.equals("")){
            initAdFox(0);
        }
    }

    /**
     * Stores lpd_id from the reply. An unparseable reply retries 100 ms later, for attempt 0 to 100, so
     * at most 101 attempts. The Handler uses the looper of the thread running onLoad.
     */
    protected void initAdFox(final int attempt){
        // A random number from 0 to 10000 is added to the query, so each request URL differs.
        String ajax_url = "http://ads.adfox.ru/226279/getid?t=json&pr=";
        ajax_url += Math.round(Math.random() * 10000);


        XMLTransport.getInstance().api(ajax_url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                try {
                    AdFoxCounter counter = gson.fromJson(data, AdFoxCounter.class);
                    // An empty reply parses to null; it is retried like an unparseable one.
                    if (counter == null) throw new JsonSyntaxException("empty reply");
                    GlobalVar.GlobalVars().setPrefStr("adFox", counter.lpd_id);
                } catch (JsonSyntaxException e) {
                    if (attempt < 100) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initAdFox(attempt + 1);
                            }
                        }, 100);
                    }
                }
            }

            @Override
            public void onError(int code) { }
        });
    }


    /**
     * Page id sent with adverts; kept across play calls while the base banner code stays the same.
     */
    protected String pr = "";
    protected Integer adBn = 0;
    /**
     * Time in ms when ads were last allowed for base code 1, 2, 4 or 5; it starts at 0, so the
     * first such call allows them.
     */
    protected long lastTime = 0;
    protected Long startPlay = 0L;
    protected Integer sid;
    protected advView view;
    private Fragment interactiveView;

    public static boolean adBy = false;
    public static runEvent resultMain;
    public interface runEvent {
        void onDestroy(AdvertResult result);
    }

    /**
     * Values from the latest play call: sec is the section number and bn the base code.
     */
    public int getSec() { return sec; }
    public int getBn() { return bn; }

    /**
     * Keeps its last value for codes other than 1, 2, 4 and 5.
     */
    boolean showAd = true;

    int sec = 0;
    int bn = 0;
    public void play(Integer bnr, final AdvertData advertData, ApiVideo video, final runEvent totalResult) {



        Log.i(TAG, "adType:"+bnr);


        // Each call stores a new session_id: the current time in ms followed by a random whole
        // number formatted as a double, such as "1234567.0".
        String uniq = String.valueOf((new Date()).getTime()) + String.valueOf(Math.floor(Math.random()*2147483647));
        GlobalVar.GlobalVars().setPrefStr("session_id",  uniq);

        GlobalVar.GlobalVars().getPrefStr("pr");

        // Base codes 1, 2, 4 and 5 give section 0, codes 10, 20, 40 and 50 give 1, and codes 11,
        // 21, 41 and 51 give 2; any other code leaves sec unchanged.
        switch (bnr){
            case 1:
            case 2:
            case 4:
            case 5:
                sec = 0;
                break;
            case 10:
            case 20:
            case 40:
            case 50:
                sec = 1;
                break;
            case 11:
            case 21:
            case 41:
            case 51:
                sec = 2;
                break;
        }



        bn = bnr;

        // Derived codes map back to their base, so 41 gives bn 4. Base codes allow ads only when
        // more than 300000 ms (five minutes) have passed since the last allowed one, and only an
        // allowed call moves lastTime. An unknown code keeps bn as given and clears pr.
        switch ( bnr ) {
            case 1:
            case 2:
            case 4:
            case 5:
                long newTime = (new Date()).getTime();
                if(newTime - lastTime > 300000){
                    showAd = true;
                    lastTime = newTime;
                }else{
                    showAd = false;
                }
                break;
            case 10:
            case 11:
                bn = 1;
                break;
            case 20:
            case 21:
                bn = 2;
                break;
            case 40:
            case 41:
                bn = 4;
                break;
            case 50:
            case 51:
                bn = 5;
                break;
            default:
                pr = "";

        }

        // A new pr is made when pr was cleared or the base code differs from the previous call:
        // play(1) then play(10) keep one pr, and a following play(2) creates another.
        if(pr.equals("") || adBn != bn) {
            pr = String.valueOf((new Date()).getTime()) + String.valueOf(Math.floor(Math.random()*2147483647));
            adBn = bn;

            GlobalVar.GlobalVars().setPrefStr("pr", pr);
        }


        String keywords = "";



        // keywords is "norkm" when ads are held back, joined by ';' with advertData.keyword, as in
        // "norkm;sport"; advertData.keyword must not be null.
        if(!showAd){
            keywords = "norkm";
        }

        if (!advertData.keyword.isEmpty()){
            keywords += keywords.isEmpty() ? "" : ";";
            keywords += advertData.keyword;
        }

        AdRiver ad = new AdRiver(bnr, sid, advertData, keywords, video);
        Log.i(TAG, "play:"+bnr);

        // advView gets the description with 1 as its second argument, and its end result is passed
        // unchanged to the caller.
        this.view.play(ad, 1, new runEvent() {
            @Override
            public void onDestroy(AdvertResult result) {
                totalResult.onDestroy(result);
            }
        });
    }

    /**
     * Returns an Interactive fragment whose window document is fetched once it is attached; the
     * callback is kept on the fragment, not in resultMain.
     */
    public Interactive view(String xmlUrl, String viewUrl, runEvent resultCallback) {
        Interactive interactive = new Interactive();
        interactive.view(xmlUrl, viewUrl, resultCallback);

        return interactive;
    }


    public void viewAdriver(AdvertInteractiveData advert, Activity activity){
        AdRiver adr = new AdRiver(advert.bn, sid, advert.advertData, "", null);
        // advUrl(0) supplies the address that HTTPTransport fetches the advert description from.
        String url = adr.advUrl(0);

        HTTPTransport http = new HTTPTransport();

        Log.i(TAG, "view url:" + url);

        http.call(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {

                String xType = XMLTransport.getInstance().rootTag(data);
                // Only a multibanner root with a nonzero ar_adid opens a screen; other replies and
                // errors are ignored. The window document is comppath plus name, the XML URL is
                // cgihref, and the callback passed on does nothing.
                if( xType.equals("multibanner") ) {
                    XmlMultibanner multibanner = XMLTransport.Multibanner(data);
                    if(multibanner.item.ar_adid != 0){
                        String viewUrl = multibanner.item.ar_comppath + multibanner.item.ar_name;
                        String xmlUrl = multibanner.item.ar_cgihref;
                        Log.i(TAG, "path:"+multibanner.item.ar_comppath + multibanner.item.ar_name);
                        view(activity, xmlUrl, viewUrl, new runEvent() {
                            @Override
                            public void onDestroy(AdvertResult result) {

                            }
                        });
                    }
                }

            }

            @Override
            public void onError(int code) {

            }
        });
    }

    public void view(Activity activity, String xmlUrl, String viewUrl, runEvent resultCallback) {
        // resultMain is static, so each launch replaces the callback that Interactive.onDetach
        // will call.
        resultMain = resultCallback;

        Intent intent = new Intent(activity, interactiveActivity.class);
        Bundle b = new Bundle();
        b.putString("url", xmlUrl);
        b.putString("viewUrl", viewUrl);
        intent.putExtras(b);
        // The URLs travel as extras named url and viewUrl, and the activity's result returns under
        // request code 1.
        activity.startActivityForResult(intent, 1);


    }

}
