/*
 * Splash screen that brings the app to a ready state before opening the real UI. The sequence is:
 * load access rights, check the server version and offer a self-update, then load app data,
 * channels and each channel's sliders. Declining the update, a failed version check, or a failed
 * or refused update all continue to loadData. Load failures pass through loadError, which shows a
 * toast and retries loadData every second. Once the channels arrive, runApp opens either the
 * playback screen, for a global-search intent, or MainActivity, and then finishes the splash.
 */
package ru.sytario.btv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import es.dmoral.toasty.Toasty;

import io.fabric.sdk.android.Fabric;

import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.btv.atv.MainActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsActivity;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.Version;
import ru.sytario.common.tools.WinTools;

/**
 * As a LoaderOne itself, onError sends any failure to loadError. That includes the Access load, so
 * retrying after an access failure skips selfUpdate and goes straight to loadData.
 */
public class SplashActivity extends EventsActivity implements DataSource.LoaderOne {
    public static final String TAG = "SplashActivity";

    Version version;

    /**
     * Start time in milliseconds, read by runApp to log how long the whole load took.
     */
    protected long nStart;

    /** Holds the pending retry of loadData, one for all the failures of a round. */
    protected final Handler retry = new Handler();

    @Override
    public void onLoad(DataObject dataObject) {}

    @Override
    public void onError(int error) {
        loadError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that code run during creation already finds this activity
        // in WinTools.
        WinTools.setActivity(this);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);

        nStart = System.currentTimeMillis();


        // selfUpdate waits for Access.self to be stored, so the version check runs only after
        // access rights are known.
        Access.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject access) {
                Access.self = (Access)access;
                selfUpdate();
            }

            @Override
            public void onError(int error) {
                SplashActivity.this.onError(error);
            }
        });

        showLogo();
        restoreView();
    }

    /**
     * Returns true only when both storage write and install-request are granted; below API 23
     * install-request does not exist and only storage write counts. Otherwise it returns false.
     * On API 23+ it also asks for them, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        int installPermission = ContextCompat.checkSelfPermission(this, "android.permission.REQUEST_INSTALL_PACKAGES");

        if(writePermission == PackageManager.PERMISSION_GRANTED && (installPermission == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
            return true;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request code 11111 is how onRequestPermissionsResult recognises the answer.
            requestPermissions(
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.INSTALL_PACKAGES",
                            "android.permission.REQUEST_INSTALL_PACKAGES"},
                    11111);
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != 11111)
            return;

        // Only the first result, storage write, decides. A grant starts the update; anything else
        // continues without it.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            selfUpdateStart();
        else
            loadData();
    }

    /**
     * Needs version to have been set by selfUpdate's callback first. On success nothing else is
     * started from here; only a failed update falls back to loadData.
     */
    protected void selfUpdateStart() {
        version.update(new Version.AppUpdate() {
            @Override
            public void onComplete(boolean bSuccess) {
                if (!bSuccess)
                    loadData();
            }
        });
    }

    protected void selfUpdate() {
        Version.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject loaded) {
                version = (Version)loaded;
                // Example: a server version of 12 and R.integer.ver of 10 shows the dialog, whose
                // message is built from both numbers. Equal or lower versions, and a null result,
                // go straight to loadData.
                if ( version!=null && version.v > getResources().getInteger(R.integer.ver) ) {
                    String sMsg = getString(R.string.app_update_message, version.v, getResources().getInteger(R.integer.ver));
                    WinTools.confirm(
                            sMsg,
                            getString(R.string.app_update_title),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "Start Update");
                                    // When this returns false on API 23+, the flow continues from
                                    // onRequestPermissionsResult instead.
                                    if ( checkAndRequestPermissions() )
                                        selfUpdateStart();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadData();
                                }
                            });
                } else {
                    loadData();
                }
            }

            @Override
            public void onError(int error) {
                loadData();
            }
        });
    }

    protected void loadError() {
        // Retries loadData after one second; the app data and the channel list failing together
        // give one retry. Repeated failures keep retrying at that pace until the splash has
        // started the next screen.
        if (isFinishing()) return;
        Toasty.error( this.getBaseContext(), "не удалось подключитьс кинтернету").show();
        // Clearing first keeps a single pending retry. If the app data and the channel list both
        // fail, the second call replaces the first call's retry.
        retry.removeCallbacksAndMessages(null);
        retry.postDelayed(new Runnable() {
            @Override
            public void run() { loadData(); }
        }, 1000);
    }

    protected void showLogo() {
        // The fade to full opacity runs for two seconds alongside the loads; it does not hold back
        // runApp.
        View logo = findViewById(R.id.splashLogo);
        logo.animate()
                .alpha(1.0f)
                .setDuration(2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreView();
    }

    /**
     * The two loads run independently. Only the channel list leads to runApp, and the app-data
     * result is used only for its error path. So an ApiApp failure with channel success runs
     * runApp and also schedules a retry that can reach runApp again.
     */
    protected void loadData() {
        ApiApp.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject app) {
            }

            @Override
            public void onError(int error) {
                SplashActivity.this.onError(error);
            }
        });
        ApiChannel.loadAll(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] data) {
                ApiChannel[] channels = (ApiChannel[]) data;
                for( ApiChannel channel : channels ) {
                    // ApiSlider.load is called without waiting for its result, so runApp can start
                    // before the sliders have arrived.
                    ApiSlider.load(channel.getId());
                }
                runApp();
            }

            @Override
            public void onError(int error) {
                loadError();
            }
        });
    }

    protected void runApp() {
        long nMs = System.currentTimeMillis();
        Log.i(TAG, "full load:" + (nMs - nStart));

        Intent inputIntent = getIntent();
        String action = inputIntent.getAction();
        String search = getString(R.string.global_search);

        // The action is compared with the global_search string, ignoring case. The last path
        // segment of the data URI must parse as an integer video id.
        if (search.equalsIgnoreCase(action)) {
            final Intent playIntent = new Intent(SplashActivity.this, LBPlaybackActivity.class);
            playIntent.setAction(search);
            playIntent.setData(inputIntent.getData());
            ApiVideo.load(Integer.parseInt(inputIntent.getData().getLastPathSegment()), new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject loaded) {
                    // A second runApp (a retry after an ApiApp failure) finds the splash done.
                    if (isFinishing()) return;
                    ApiPlay video = (ApiPlay) loaded;
                    video.getCatalog();
                    // The playback screen gets the catalog and video ids as extras, the same pair
                    // that recommendations put in their intents.
                    playIntent.putExtra(LBPlaybackActivity.CATALOG, video.category_id);
                    playIntent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                    SplashActivity.this.startActivity(playIntent);
                    SplashActivity.this.finish();
                }

                @Override
                public void onError(int error) {
                    SplashActivity.this.onError(error);
                }

            });
        } else {
        // The 10 ms post lets pending work on the main thread finish first. The isFinishing check
        // stops a second runApp from opening MainActivity twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }
        }, 10);
        }
    }
}
