/*
 * Wraps the system NotificationManager fetched from the context in the constructor; each from()
 * call makes a new wrapper, and each method forwards to the platform manager, checking the API
 * level where the method is newer.
 */
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Notification manager calls; notifications count as enabled before N.
 */
public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(final Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(final Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Callers reach this only from O.
     */
    public void createNotificationChannel(final NotificationChannel channel) {
        // Unwraps the platform channel held by this package's own channel wrapper.
        manager.createNotificationChannel(channel.channel);
    }

    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return manager.areNotificationsEnabled();
        }
        return true;
    }

    public void notify(final int id, final Notification notification) {
        // Posts the notification, replacing any earlier one with the same id.
        manager.notify(id, notification);
    }
}
