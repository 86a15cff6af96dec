package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Stand-in for androidx.recommendation's ContentRecommendation (that artifact is not served here):
 * the Builder members the app calls; getNotificationObject builds a real recommendation Notification.
 */
public class ContentRecommendation {

    public static final int CONTENT_INTENT_TYPE_ACTIVITY = 1;

    private final Builder b;

    private ContentRecommendation(Builder builder) {
        b = builder;
    }

    public Notification getNotificationObject(Context context) {
        Notification.Builder builder = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(b.title)
                .setContentText(b.text)
                .setSmallIcon(b.badgeIcon)
                .setLargeIcon(b.contentImage)
                .setContentIntent(b.contentIntent == null ? null : PendingIntent.getActivity(context,
                        b.requestCode, b.contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(b.autoDismiss)
                .setGroup(b.idTag);
        Bundle extras = new Bundle();
        if (b.backgroundImageUri != null) extras.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, b.backgroundImageUri);
        builder.addExtras(extras);
        return builder.build();
    }

    public static final class Builder {
        private int badgeIcon;
        private String idTag;
        private String title;
        private String text;
        private String backgroundImageUri;
        private Bitmap contentImage;
        private Intent contentIntent;
        private int requestCode;
        private boolean autoDismiss;

        public Builder setBadgeIcon(int iconResourceId) {
            badgeIcon = iconResourceId;
            return this;
        }

        public Builder setIdTag(String tag) {
            idTag = tag;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setBackgroundImageUri(String uri) {
            backgroundImageUri = uri;
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            contentImage = image;
            return this;
        }

        /**
         * This stub ignores intentType and options and always builds an activity PendingIntent.
         * The library instead uses the type to choose an activity, broadcast or service
         * PendingIntent.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            contentIntent = intent;
            this.requestCode = requestCode;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
