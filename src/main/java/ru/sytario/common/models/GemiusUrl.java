/*
 * Sends an HTTP GET to the URL held in val, which Gson fills, and logs the status and elapsed
 * time; the response body is ignored.
 */
package ru.sytario.common.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;

import ru.sytario.common.tools.GlobalVar;

public class GemiusUrl {
    private static final String TAG = GemiusUrl.class.getSimpleName();
    /**
     * Shared by all instances and created once from the application context, so cookies set by one
     * request go out with later ones, and PersistentCookieStore keeps them across restarts.
     */
    protected static CookieStore cookieStore;
    @SerializedName("val")
    public String val;

    public void call() {
        http(val);
    }

    protected void http(final String sUrl) {
        Log.i(TAG, "url:" + sUrl);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        if (GemiusUrl.cookieStore == null)
            GemiusUrl.cookieStore = new PersistentCookieStore(GlobalVar.GlobalVars().app());
        client.setCookieStore(GemiusUrl.cookieStore);

        // 60000 ms, a 60-second timeout.
        client.setTimeout(60000);
        final long tmStart = new Date().getTime();
        // "http:" is prepended, so val is expected to begin with "//".
        client.get("http:" + sUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                long tmFinal=new Date().getTime();
                Log.i(TAG,"FINISH:"+sUrl+" status:"+statusCode+" loadTime:"+(tmFinal-tmStart));
                Log.i(TAG, "cookie:" + GemiusUrl.cookieStore.getCookies().toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.i(TAG,"ERROR:"+sUrl+" status:"+statusCode);
            }
        });
    }
}
