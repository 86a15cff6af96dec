/*
 * Drives the app's launch from SplashActivity to MainActivity under Robolectric, against either
 * the content server or a server that answers every request with one error status. splash() builds
 * the splash from a leanback launcher intent, and main() takes the intent the splash then started
 * and builds MainActivity from it, so the tests chain main(splash()). Most tests set Access.self
 * to null first, because that static survives from earlier tests and would otherwise spare the
 * splash its access request. Each server is stopped in a finally block so it does not outlive its
 * test.
 */
package ru.sytario.btv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.sytario.TestHost;
import ru.sytario.btv.atv.MainActivity;
import ru.sytario.common.models.Access;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Shared launcher intent; splash() copies it with new Intent(LAUNCHER) before calling
     * setClass, so the static instance is never changed.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);

    /**
     * Calls TestHost.app() before the activity is built; setup() then runs the splash through
     * create, start and resume.
     */
    private static SplashActivity splash() {
        TestHost.app();
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(LAUNCHER).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup().get();
    }

    /** Waits for the splash to start MainActivity, then opens it as the system would. */
    private static MainActivity main(SplashActivity splash) {
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] started = {null};
        // getNextStartedActivity removes the intent it returns, so the intent is read once here
        // and passed on; a second main() on the same splash would wait for another start.
        TestHost.waitFor(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        // The splash must finish itself once it has handed over, or it would stay on the back
        // stack under the main screen.
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    }

    @Test
    public void startReachesMainWithChannelHeaders() {
        ContentServer server = TestHost.startContent();
        try {
            MainActivity main = main(splash());
            BrowseFragment browse = (BrowseFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
            // The rows arrive after setup() returns, so this waits for a non-empty adapter before
            // reading the headers.
            TestHost.waitFor(() -> browse.getAdapter() != null && browse.getAdapter().size() > 0);
            ObjectAdapter rows = browse.getAdapter();
            StringBuilder headers = new StringBuilder();
            // Each header name is followed by '|', which is why the expected string ends with one.
            for (int i = 0; i < rows.size(); i++) headers.append(((Row) rows.get(i)).getHeaderItem().getName()).append('|');
            assertEquals("Главная|Кино|Сериалы|Детям|Профиль|", headers.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedAccessShowsErrorThenRetries() throws Exception {
        Access.self = null;
        // The list is passed to the failing server and read here while requests may still come in,
        // so it is synchronized.
        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        HttpServer failing = TestHost.startFailing(503, paths);
        try {
            splash();
            TestHost.waitFor(() -> paths.contains("/api/channels"));
            // The access request must come before the channel list, so it is the first recorded
            // path.
            assertEquals("/api/access", paths.get(0));
            assertTrue(ShadowToast.showedToast("не удалось подключитьс кинтернету"));
            // the app data and the channel list both fail in each round, and give one retry
            long end = System.currentTimeMillis() + 4000;
            // Waits four seconds of wall-clock time so that any retries have time to happen.
            TestHost.waitFor(() -> System.currentTimeMillis() > end);
            // No more than five channel requests in those four seconds shows that retries are
            // spaced out rather than repeated at once.
            assertTrue(Collections.frequency(paths, "/api/channels") <= 5);
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void failedAppDataStartsMainOnceAndStopsRetrying() {
        Access.self = null;
        ContentServer server = TestHost.startContent();
        // Removing the "app" entry from the served data makes the app-data request fail while
        // everything else still answers.
        server.data().remove("app");
        try {
            SplashActivity splash = splash();
            main(splash);
            // Toast count taken after main has started, so any later error toast would raise it.
            int toasts = ShadowToast.shownToastCount();
            long end = System.currentTimeMillis() + 3000;
            TestHost.waitFor(() -> System.currentTimeMillis() > end);
            // Null means the splash started nothing more after the first start of MainActivity.
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void newerVersionOffersUpdateAndDecliningReachesMain() {
        Access.self = null;
        ContentServer server = TestHost.startContent();
        // Serving version 2 makes the splash show its update dialog instead of moving on.
        server.data().getAsJsonObject("version").addProperty("v", 2);
        try {
            SplashActivity splash = splash();
            TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.app_update_title), shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("2"));
            // peekNextStartedActivity does not remove the entry, so this only checks that nothing
            // has started while the dialog is open.
            assertEquals(null, shadowOf(splash).peekNextStartedActivity());
            // The negative button declines the update, and the splash must then go on to
            // MainActivity.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            main(splash);
        } finally {
            server.stop();
        }
    }

    @Test
    public void acceptedUpdateBelowApi23StartsTheInstaller() {
        Access.self = null;
        ContentServer server = TestHost.startContent();
        server.data().getAsJsonObject("version").addProperty("v", 2);
        try {
            SplashActivity splash = splash();
            TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // below 23 storage write is granted at install and install-request does not exist
            shadowOf(splash.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            int sdk = Build.VERSION.SDK_INT;
            // SDK_INT is a static final field, so Robolectric's ReflectionHelpers is used to
            // report API 22 while the click runs.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            try {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling the main looper runs the click's posted work while SDK_INT still reads
                // 22.
                shadowOf(Looper.getMainLooper()).idle();
            } finally {
                // Restored in finally so a failing click cannot leave API 22 in place for later
                // tests.
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
            Intent[] install = {null};
            TestHost.waitFor(() -> (install[0] = shadowOf(splash).getNextStartedActivity()) != null);
            // The installer is recognised by the APK MIME type on the started intent, not by a
            // component name.
            assertEquals("application/vnd.android.package-archive", install[0].getType());
        } finally {
            server.stop();
        }
    }
}
