package ru.sytario.common.data;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import ru.sytario.common.R;
import ru.sytario.common.tools.GlobalVar;

public class DataSource {

    private static final String TAG = DataSource.class.getSimpleName();
    private static HTTPTransport transport;

    public interface LoaderOne {
        void onLoad(DataObject object);

        void onError(int code);
    }

    public interface LoaderAll {
        void onLoad(DataObject[] objects);

        void onError(int code);
    }

    public static HTTPTransport getTransport() {
        if (transport == null) transport = new HTTPTransport();
        return transport;
    }

    /**
     * The API base (the setting api_url) + the segments joined by "/" + the URL-encoded args; null segments mean the base.
     */
    static String url(String[] path, Map<String, String> args) {
        Uri.Builder builder = Uri.parse(GlobalVar.GlobalVars().app().getString(R.string.api_url)).buildUpon();
        if (path != null) {
            for (String segment : path) builder.appendPath(segment);
        }
        if (args != null) {
            for (Map.Entry<String, String> arg : args.entrySet()) builder.appendQueryParameter(arg.getKey(), arg.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Async GET; loader gets the body or the HTTP status (0 when no answer came) on the main thread.
     */
    public static void call(String[] path, ResponseObject.LoaderAll loader, Map<String, String> args) {
        getTransport().call(url(path, args), loader);
    }

    /**
     * Blocks the calling thread until the response arrives; a failed request gives "[]", never null.
     */
    public static String callSync(String[] path, Map<String, String> args) {
        final String url = url(path, args);
        final String[] body = {"[]"};
        new SyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (binaryData != null) body[0] = new String(binaryData, StandardCharsets.UTF_8);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Log.e(TAG, "FAIL:" + url + " status:" + statusCode);
            }
        });
        return body[0];
    }
}
