package ru.sytario.common.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;

/**
 * The latest app version on the server: v is its version number and url the absolute URL of its
 * APK.
 */
public class Version extends DataObject {
    private static final String TAG = Version.class.getSimpleName();

    @SerializedName("v")
    public int v;
    @SerializedName("url")
    public String url;

    public interface AppUpdate {
        void onComplete(boolean bSuccess);
    }

    /**
     * Malformed JSON is reported to loader as error code 0.
     */
    public static void load(final DataSource.LoaderOne loader) {
        DataSource.call(new String[]{"version"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    loader.onLoad(new Gson().fromJson(response, Version.class));
                } catch (JsonSyntaxException e) {
                    loader.onError(0);
                }
            }

            @Override
            public void onError(int code) {
                loader.onError(code);
            }
        }, null);
    }

    /**
     * Downloads the APK on the HTTP client's worker thread into the app's external files dir (the
     * cache dir without external storage), then opens the system installer with it. onComplete
     * comes on the calling thread's looper: true once the installer is started, false on any
     * failure.
     */
    public void update(final AppUpdate listener) {
        try {
            final Context context = GlobalVar.GlobalVars().app();
            File dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getCacheDir();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setEnableRedirects(true);
            client.setTimeout(60000);
            client.get(url, new FileAsyncHttpResponseHandler(new File(dir, "update.apk")) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    try {
                        install(context, file);
                        listener.onComplete(true);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "install: " + e);
                        listener.onComplete(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                    Log.e(TAG, "FAIL:" + url + " status:" + statusCode);
                    listener.onComplete(false);
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "update: " + e);
            listener.onComplete(false);
        }
    }

    /**
     * From API 24 a file:// Uri may not leave the app, so the APK goes through the app's
     * FileProvider (authority: package name + ".fileprovider"); older installers only read
     * file:// Uris.
     */
    protected static void install(Context context, File apk) {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk)
                : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
