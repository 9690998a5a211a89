/*
 * Wraps a platform notification channel made through the nested builder, so callers can hold and
 * pass a channel without naming the platform class. The builder creates the platform channel at
 * once and each setter writes straight into it; build() wraps that same object, which
 * NotificationManagerCompat later unwraps to register it with the system.
 */
package notification;

import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Holds a platform channel; only O and later create one.
 */
public class NotificationChannel {
    /**
     * Package-private so NotificationManagerCompat can hand the platform object to the system
     * manager.
     */
    final android.app.NotificationChannel channel;

    NotificationChannel(final android.app.NotificationChannel channel) {
        this.channel = channel;
    }

    /**
     * The channel name starts as the id until setName replaces it.
     */
    public static class NotificationChannelBuilder {
        private final android.app.NotificationChannel channel;

        public NotificationChannelBuilder(final String id, final int importance) {
            channel = new android.app.NotificationChannel(id, id, importance);
        }

        public NotificationChannelBuilder setName(final CharSequence name) {
            channel.setName(name);
            return this;
        }

        public NotificationChannelBuilder setDescription(final String description) {
            channel.setDescription(description);
            return this;
        }

        public NotificationChannelBuilder setShowBadge(final boolean showBadge) {
            channel.setShowBadge(showBadge);
            return this;
        }

        public NotificationChannelBuilder setSound(final Uri sound, final AudioAttributes attributes) {
            channel.setSound(sound, attributes);
            return this;
        }

        public NotificationChannelBuilder setLightsEnabled(final boolean lights) {
            channel.enableLights(lights);
            return this;
        }

        public NotificationChannelBuilder setVibrationEnabled(final boolean vibration) {
            channel.enableVibration(vibration);
            return this;
        }

        public NotificationChannel build() {
            // Wraps the builder's own channel, not a copy, so setters called after build() still
            // change a channel built earlier.
            return new NotificationChannel(channel);
        }
    }
}
