/*
 * Wraps Notification.Builder in a fluent builder whose setters each return this and check the API
 * level where the platform method is newer, so callers chain the same calls on every version;
 * build() hands back the platform notification.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Notification builder over the platform one; calls a version lacks are skipped.
 */
public abstract class NotificationCompat {

    /**
     * Stands for the platform style, which exists from JELLY_BEAN only.
     */
    public static class BigTextStyle {
    }

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * The channel id is used from O only.
         */
        public Builder(final Context context, final String channelId) {
            // Only O and later have the two-argument constructor; earlier builders are made from
            // the context alone.
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setStyle(final BigTextStyle style) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The marker class carries no settings, so a fresh platform BigTextStyle with no
                // text of its own is attached and the style argument is never read.
                builder.setStyle(new Notification.BigTextStyle());
            }
            return this;
        }

        public Builder setContentTitle(final CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(final CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(final int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setCategory(final String category) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Categories exist from LOLLIPOP; earlier the call returns the builder unchanged.
                builder.setCategory(category);
            }
            return this;
        }

        public Builder setContentIntent(final PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /**
         * Before N the view replaces the whole content.
         */
        public Builder setCustomContentView(final RemoteViews view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setCustomContentView exists from N; setContent is its older counterpart.
                builder.setCustomContentView(view);
            } else {
                builder.setContent(view);
            }
            return this;
        }

        public Notification build() {
            // Every setter wrote into this one platform builder, so the notification reflects all
            // calls made so far.
            return builder.build();
        }
    }
}
