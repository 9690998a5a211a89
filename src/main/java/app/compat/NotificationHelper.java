package app.compat;

import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.widget.PopupWindow;

/**
 * Public entry to the package-private helpers, choosing each call by API level.
 */
public abstract class NotificationHelper {

    /**
     * The option flags only apply from N; older versions parse the text without them.
     */
    public static Spanned fromHtml(final String text, final int options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return HtmlCompat.fromHtml(text, options);
        }
        return Html.fromHtml(text);
    }

    /**
     * From LOLLIPOP the drawable is loaded with the context theme; older versions read it straight
     * from the resources without one.
     */
    public static Drawable getDrawable(final Context context, final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PopupDrawableCompat.getDrawable(context, id);
        }
        return context.getResources().getDrawable(id);
    }

    /**
     * Popups have no elevation before LOLLIPOP, so the call does nothing there.
     */
    public static void setElevation(final PopupWindow popup, final float elevation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PopupDrawableCompat.setElevation(popup, elevation);
        }
    }

    /**
     * From M the color is read through the context; before that the resources return it without a
     * theme.
     */
    public static int getColor(final Context context, final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextColorCompat.getColor(context, id);
        }
        return context.getResources().getColor(id);
    }

    public static void copyToClipboard(final Context context, final CharSequence text) {
        ViewClipboardCompat.copyToClipboard(context, text);
    }

    /**
     * manager is untyped here and passed on as it is, so this class needs no widget manager type.
     */
    public static Bundle getAppWidgetOptions(final Object manager, final int id) {
        return AppWidgetCompat.getWidgetOptions(manager, id);
    }

    /**
     * Reads a color attribute from the context theme; a color state list gives its default color.
     */
    public static int resolveColor(final Context context, final int attr) {
        // An unset attribute gives 0, so callers cannot tell a missing attribute from a
        // transparent color.
        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        final int color = a.getColor(0, 0);
        // The array is recycled only after the color has been read from it.
        a.recycle();
        return color;
    }

    /**
     * Before ICS dialogs ignore the app theme, so the window gets the theme's background color.
     */
    public static void applyDialogTheme(final Dialog dialog, final Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        // The color is read before recycle, while the array is still valid; an unset background
        // gives 0, a transparent window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(a.getColor(0, 0)));
        a.recycle();
    }

    /**
     * Television UIs have no notification settings and no TTS installer.
     */
    public static boolean isTelevision(final Context context) {
        final UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Opens the settings of the service's channel from O, and the app's notification settings
     * before.
     */
    public static void openChannelSettings(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            // The fixed id names the channel whose settings screen opens; it has to match the id
            // the channel was created with.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.nortetra.dhammapada.es");
            context.startActivity(intent);
        } else {
            openNotificationSettings(context);
        }
    }

    /**
     * Before O the settings app reads the package and uid extras; before LOLLIPOP there is no
     * such screen, so the app details screen opens instead.
     */
    public static void openNotificationSettings(final Context context) {
        final Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            // Both the public extra and these plain keys are sent, so one intent serves every
            // version from LOLLIPOP.
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent);
    }

    /**
     * Puts the notification up as the service's foreground notification.
     */
    public static void notify(final Service service, final int id, final Notification notification) {
        // startForeground both shows the notification and keeps the service in the foreground;
        // reusing the id replaces the notification.
        service.startForeground(id, notification);
    }

    /**
     * The export flags exist from TIRAMISU; before that they are dropped.
     */
    public static void registerReceiverCompat(final Context context, final BroadcastReceiver receiver, final IntentFilter filter, final int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            // Before TIRAMISU the flags are dropped and the receiver gets the platform's default
            // export behavior.
            context.registerReceiver(receiver, filter);
        }
    }

    public static boolean isInteractive(final Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        }
        // isScreenOn is the older form of the same check, used before KITKAT_WATCH.
        return pm.isScreenOn();
    }
}
