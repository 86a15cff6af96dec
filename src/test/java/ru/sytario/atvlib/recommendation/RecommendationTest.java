/*
 * Checks the recommendation pipeline. A boot broadcast schedules a repeating alarm that starts
 * UpdateRecommendationsService, and a run of the service posts notifications for home sliders
 * whose content intents open playback. run executes onHandleIntent on a worker thread and rethrows
 * anything it threw, and notifications reads the notification manager's shadow. recIds accumulates
 * the posted slider ids, and in the second test later runs add only sliders not yet listed.
 * clearSliderCache empties ApiSlider's static cache before and after each test, so a home list
 * cached by one test does not leak into another.
 */
package ru.sytario.atvlib.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Map;

import ru.sytario.TestHost;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.tools.GlobalVar;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendationTest {

    @Test
    public void bootSchedulesTheServiceWhoseCardsOpenPlayback() throws Throwable {
        TestHost.app();
        clearSliderCache();
        ContentServer server = TestHost.startContent();
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Lets the boot receiver run before the alarm is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            // The alarm repeats every half hour, and its PendingIntent starts the service.
            assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
            Intent start = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(UpdateRecommendationsService.class.getName(), start.getComponent().getClassName());

            run(start);
            // today's home list has two sliders besides the interactive one
            ShadowNotificationManager posted = notifications();
            assertEquals(2, posted.size());
            // The notification with id 2 opens playback of video 201 in catalog 21.
            Intent open = shadowOf(posted.getNotification(2).contentIntent).getSavedIntent();
            assertEquals(LBPlaybackActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(201, open.getIntExtra(LBPlaybackActivity.VIDEO, 0));
            assertEquals(21, open.getIntExtra(LBPlaybackActivity.CATALOG, 0));
            assertEquals("|1||2|", GlobalVar.GlobalVars().getPrefStr("recIds"));
        } finally {
            server.stop();
            clearSliderCache();
        }
    }

    /** As after the main screen: the cached home list also holds the interactive slider 3. */
    @Test
    public void eachRunPostsAtMostThreeNewSlidersAndNeverAnInteractiveOne() throws Throwable {
        TestHost.app();
        clearSliderCache();
        ContentServer server = TestHost.startContent();
        try {
            // Marking every stub slider with _home makes all of them part of the home list loaded
            // next.
            for (JsonElement slider : server.data().getAsJsonArray("sliders")) {
                slider.getAsJsonObject().add("_home", new JsonPrimitive(true));
            }
            boolean[] loaded = {false};
            // Loads the home list into ApiSlider's cache as the main screen would. The flag is set
            // only when the load returns five sliders.
            ApiSlider.load(0, new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] objects) {
                    loaded[0] = objects.length == 5;
                }

                @Override
                public void onError(int code) {
                }
            });
            TestHost.waitFor(() -> loaded[0]);

            Intent start = new Intent(RuntimeEnvironment.getApplication(), UpdateRecommendationsService.class);
            run(start);
            // The first run posts three notifications with ids 1, 2 and 4, and none for the
            // interactive slider 3.
            assertEquals(3, notifications().size());
            assertNull(notifications().getNotification(3));
            assertEquals("|1||2||4|", GlobalVar.GlobalVars().getPrefStr("recIds"));
            // The second run adds only slider 5, and the third finds nothing new and posts
            // nothing.
            run(start);
            assertEquals(4, notifications().size());
            assertEquals("|1||2||4||5|", GlobalVar.GlobalVars().getPrefStr("recIds"));
            run(start);
            assertEquals(4, notifications().size());
        } finally {
            server.stop();
            clearSliderCache();
        }
    }

    /** onHandleIntent off the main thread, as the IntentService runs it (Glide waits on the main looper). */
    static void run(Intent intent) throws Throwable {
        UpdateRecommendationsService service =
                Robolectric.buildIntentService(UpdateRecommendationsService.class, intent).create().get();
        // A one-slot array lets the lambda hand its Throwable back to the test thread.
        Throwable[] failure = {null};
        Thread worker = new Thread(() -> {
            try {
                service.onHandleIntent(intent);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        // Waits for the worker to end, then rethrows any failure so the test fails with it.
        TestHost.waitFor(() -> !worker.isAlive());
        if (failure[0] != null) throw failure[0];
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @SuppressWarnings("unchecked")
    static void clearSliderCache() throws Exception {
        // allList is private and static, hence the reflection and the null receiver.
        Field cache = ApiSlider.class.getDeclaredField("allList");
        cache.setAccessible(true);
        ((Map<Integer, ApiSlider[]>) cache.get(null)).clear();
    }
}
