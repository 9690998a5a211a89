/*
 * Toggles whether a view group splits touches among its children, and copies text to the clipboard
 * as an unlabeled plain-text clip.
 */
package app.compat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;

abstract class ViewClipboardCompat {

    static void setSplittingEnabled(final ViewGroup view, final boolean enabled) {
        view.setMotionEventSplittingEnabled(enabled);
    }

    static void copyToClipboard(final Context context, CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without the clipboard service the copy is skipped silently.
        if (null != clipboardManager) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
