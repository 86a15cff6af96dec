package ru.sytario.atvlib.recommendation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecommendationReceiver extends BroadcastReceiver {
    private static final long INITIAL_DELAY = 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only boot completion schedules the alarm; any other action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Boot has completed. This is a good time to schedule recommendations.
            scheduleRecommendationUpdate(context);
        }
    }

    /**
     * Inexact elapsed-realtime wakeup alarm: the first run is about one second after boot, then
     * roughly every thirty minutes. The system may batch and shift these runs.
     */
    private void scheduleRecommendationUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Schedule a repeating alarm to start the UpdateRecommendationsService every half hour.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                INITIAL_DELAY, AlarmManager.INTERVAL_HALF_HOUR,
                PendingIntent.getService(context, 0,
                        new Intent(context, UpdateRecommendationsService.class), 0));
    }
}
