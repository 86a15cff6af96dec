/*
 * Turns server sliders into Android TV home-screen recommendations, and is started by the
 * repeating alarm that RecommendationReceiver sets at boot. On the IntentService worker thread,
 * onHandleIntent loads all sliders synchronously. It skips type 2 and every slider already
 * recommended, and hands at most three new ones per run to createNotification. The ids already
 * shown persist in the "recIds" preference between runs. Each recommendation opens the playback
 * screen for its video and catalog, and shows a card image fetched with a blocking Glide call.
 */
package ru.sytario.atvlib.recommendation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import androidx.recommendation.app.ContentRecommendation;
import androidx.preference.PreferenceManager;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.Video;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = "RecommendationService";

    /**
     * Cap on new notifications posted by a single onHandleIntent run; ids already in "recIds" do
     * not count toward it.
     */
    private static final int MAX_RECOMMENDATIONS = 3;
    /**
     * Set once in onCreate and reused by createNotification for every notify call.
     */
    private NotificationManager mNotifManager;

    public UpdateRecommendationsService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // WinTools holds one shared activity or context; this service fills it only when nothing
        // has set it yet, so a running activity is not replaced.
        if ( WinTools.getActivity() == null )
            WinTools.setActivity(this);

        if (mNotifManager == null) {
            mNotifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        Log.i(TAG, "UpdateRecommendationsService onHandleIntent");
        // The shared GlobalVar needs the application before ApiSlider.loadSync and the preference
        // reads can run.
        GlobalVar.GlobalVars().setApp(getApplication());
        ApiSlider[] recommendations = ApiSlider.loadSync();
        Log.i(TAG, "UpdateRecommendationsService ApiSlider");
        // ids of already recommended sliders, stored as "|id|" entries
        String ids = GlobalVar.GlobalVars().getPrefStr("recIds");
        int i = 0;
        // Example: ids "|5|" and sliders with ids 5, 7, 8, 9, none of type 2. Slider 5 is skipped,
        // and 7, 8 and 9 are posted. ids becomes "|5||7||8||9|" and the loop breaks after the
        // third.
        for (ApiSlider recommendation : recommendations) {
            if ( recommendation.tp == 2 )
                continue;
            // The bars around the id keep one id from matching inside another: "|1|" is not found
            // in "|12|".
            if (!ids.contains("|" + recommendation.id + "|")) {
                createNotification(recommendation);
                ids = ids + "|" + recommendation.id + "|";
                // Saved after each post, so if a later slider fails, the ones already shown are
                // not shown again on the next run.
                GlobalVar.GlobalVars().setPrefStr("recIds", ids);
                if (++i >= MAX_RECOMMENDATIONS) break;
            }
        }

        Log.i(TAG, "UpdateRecommendationsService!!");
    }

    /**
     * The action is set to the slider id so that Intents for different sliders do not compare
     * equal. All of them pass request code 0 to setContentIntentData, and without distinct actions
     * their PendingIntents would be merged.
     */
    private Intent buildPendingIntent(ApiSlider recommendation) {
        Intent detailsIntent = new Intent(this, LBPlaybackActivity.class);

        detailsIntent.putExtra(LBPlaybackActivity.VIDEO, recommendation.videos_id);
        detailsIntent.putExtra(LBPlaybackActivity.CATALOG, recommendation.category_id);
        detailsIntent.setAction(Long.toString(recommendation.getId()));

        return detailsIntent;
    }

    protected void createNotification(ApiSlider recommendation) {

        Resources res = getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.main_slider_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.main_slider_height);

        ContentRecommendation.Builder builder = new ContentRecommendation.Builder()
                .setBadgeIcon(R.drawable.reocmende_icon);

        // The id tag comes from the category, so sliders in one category share a tag. The
        // notification id passed to notify below is the slider's own id.
        builder.setIdTag("ApiVideo" + recommendation.category_id)
                .setTitle(recommendation.name)
                .setBackgroundImageUri(recommendation.getCardImageUrl())
                .setText(recommendation.shortdescription)
                .setContentIntentData(ContentRecommendation.CONTENT_INTENT_TYPE_ACTIVITY, buildPendingIntent(recommendation),
                        0, null);


        Bitmap bitmap = null;
        try {
                // get() blocks until Glide has the bitmap, which is acceptable only because this
                // runs on the IntentService worker thread.
                bitmap = Glide.with(getApplication())
                        .load(recommendation.getCardImageUrl())
                        .asBitmap()
                        .override(640,360)
                        .into(cardWidth, cardHeight).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

            // On an interrupt or a load failure the bitmap stays null, and the recommendation is
            // posted without a content image.
            if (bitmap != null) {
                builder.setContentImage(bitmap);
            }

        builder.setAutoDismiss(true);


        try {
            // Posting under the slider id replaces any earlier notification with the same id. If
            // the build throws NoClassDefFoundError, no notification is posted and the error is
            // dropped.
            Notification notification = builder.build().getNotificationObject(getApplicationContext());
            Log.i(TAG, "Recommending video " + recommendation.name);
            mNotifManager.notify(recommendation.getId(), notification);
        } catch (java.lang.NoClassDefFoundError e) {

        }
    }

    protected void CreateRecommendation(ApiSlider recommendation, ContentRecommendation.Builder builder) {

    }

    private Intent buildPendingIntent(Video recommendation, int notificationId) {
        Intent detailsIntent = new Intent(this, DetailActivity.class);
        detailsIntent.putExtra("ApiVideo", recommendation);
        detailsIntent.putExtra("NotificationId", notificationId);
        detailsIntent.setAction(Long.toString(recommendation.id));
        return detailsIntent;
    }
}
