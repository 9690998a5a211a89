/*
 * Drives MainActivity through Robolectric as a user would: start() launches it and waits for
 * background loading, open() taps a chapter and verse, popupClick() picks a row from the latest
 * ActionSheet, and the tests check the clipboard, chooser intents, preferences and displayed
 * pages. The main looper is idled after each action, since posted main-thread work otherwise stays
 * queued.
 */
package com.nortetra.dhammapada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nortetra.widget.JustifyTextView;
import com.nortetra.widget.drawerlayout.DrawerLayout;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import task.BackgroundTask;
import task.TaskExecutor;

/** Jobs 6-9 and 11: verse menu, copy/share dialog, text size, word notes, drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Uses the launcher intent, like LaunchTest, then settles so data loaded on the worker is on
     * screen before any test taps a view.
     */
    private static MainActivity start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return a;
    }

    /** Waits for the background worker, then runs what it posted to the main thread. */
    private static void settle() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        // The worker runs tasks in order on one thread, so when this task's doInBackground counts
        // down, every earlier task's doInBackground has finished and posted its onPostExecute;
        // idle() then runs those posts.
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            @Override protected Object doInBackground() { latch.countDown(); return null; }
            @Override protected void onPostExecute(Object result) { }
        });
        // Fails rather than hanging if the worker stays busy for more than ten seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps chapter, then (if verse >= 0) the verse row; returns the verse list. */
    private static ListView open(MainActivity a, int chapter, int verse) {
        ListView chapters = a.findViewById(R.id.chapter_list_view);
        // Chapters are 1-based and list positions 0-based, so chapter 1 is position 0; the looper
        // is idled so the verse list is filled before it is read.
        chapters.performItemClick(null, chapter - 1, chapter - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView verses = a.findViewById(R.id.verse_list_view);
        // Here verse is a row index, not a verse number: row 1 of chapter 1 has the heading 4-6 in
        // the later assertions.
        if (verse >= 0) verses.performItemClick(verses.getChildAt(verse), verse, verse);
        shadowOf(Looper.getMainLooper()).idle();
        return verses;
    }

    /** Clicks the row of the latest popup (ActionSheet) whose label is text. */
    private static void popupClick(String text) {
        // ActionSheet sets a LinearLayout as content, so its children are the rows in item order.
        ViewGroup sheet = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View row = sheet.getChildAt(i);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(text)) {
                row.performClick();
                return;
            }
        }
        // No match fails the test, naming the label it wanted.
        throw new AssertionError("no popup row " + text);
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String clip(Context c) {
        // Reads the text of the primary clip's first item, which the copy actions write.
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    private static String sharedText(MainActivity a) {
        // Sharing goes through a chooser whose wrapped EXTRA_INTENT carries the text in
        // EXTRA_TEXT; getNextStartedActivity also consumes the intent, so later calls see newer
        // starts.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static long flags(Context c, int chapter) {
        // Per-chapter flags form a bit mask over verse rows: flagging row 1 gives 2 and row 2
        // gives 4, as the tests assert; 0 when unset.
        return PreferenceManager.getDefaultSharedPreferences(c).getLong("fav" + chapter, 0);
    }

    private static int page(MainActivity a) {
        // Flipper child indices seen in these tests: 1 for find, 2 for the chapter list, 4 for a
        // verse.
        return ((ViewFlipper) a.findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    @Test
    public void job6_longPressMenuActsOnThatVerse() throws Exception {
        MainActivity a = start();
        ListView verses = open(a, 1, -1);
        // A long press opens the verse menu for that row; the sheet closes after each pick, so
        // every action needs a fresh press.
        verses.getChildAt(1).performLongClick();
        popupClick("Copy");
        assertTrue(clip(a), clip(a).startsWith("Dhammapada (4-6)"));
        assertTrue(clip(a).contains("The calm mind finds still water."));
        verses.getChildAt(1).performLongClick();
        popupClick("Share");
        assertTrue(sharedText(a).contains("still water"));
        verses.getChildAt(1).performLongClick();
        popupClick("Flag");
        // Flag sets bit 1 for row 1, giving 2; Remove flag clears it back to 0.
        assertEquals(2L, flags(a, 1));
        verses.getChildAt(1).performLongClick();
        popupClick("Remove flag");
        assertEquals(0L, flags(a, 1));
    }

    @Test
    public void job7_copyShareDialogSendsChosenPartsAndRemembersThem() throws Exception {
        MainActivity a = start();
        open(a, 1, 1);
        click(a, R.id.copy_button);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Accepting the default choice copies both text blocks after the heading, each block
        // ending with a blank CRLF line.
        ok(d);
        assertEquals("Dhammapada (4-6)\r\n\r\nvaṃñu tovaṃñu sāto\r\nvaṃñumū tovaṃ\r\n\r\n"
                + "The calm mind finds still water.\r\nSo the day grows light.\r\n\r\n", clip(a));

        click(a, R.id.share_button);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Unchecking item 0 drops the first block, so only the second block is shared and the
        // stored choice becomes 2, bit 1 alone.
        d.getListView().performItemClick(null, 0, 0);
        ok(d);
        assertEquals("Dhammapada (4-6)\r\n\r\nThe calm mind finds still water.\r\nSo the day grows light.\r\n\r\n",
                sharedText(a));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("verse_copy", 0));

        // the stored choice is shown next time; with nothing chosen OK is off
        click(a, R.id.copy_button);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The stored 2 comes back as item 0 unchecked and item 1 checked.
        assertFalse(d.getListView().isItemChecked(0));
        assertTrue(d.getListView().isItemChecked(1));
        d.getListView().performItemClick(null, 1, 1);
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    private static SeekBar seekBar(View v) {
        // Depth-first search for the first SeekBar in the dialog's view tree; null when there is
        // none.
        if (v instanceof SeekBar) return (SeekBar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SeekBar s = seekBar(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    @Test
    public void job8_textSizeDialogStoresAndAppliesSize() throws Exception {
        MainActivity a = start();
        open(a, 1, 1);
        click(a, R.id.bookmark_button);
        popupClick("Text size");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SeekBar bar = seekBar(d.getWindow().getDecorView());
        // Starts at size 18; one DPAD_RIGHT press moves the bar by its key increment to 20.
        assertEquals(18, bar.getProgress());
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(20, bar.getProgress());
        ok(d);
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(a).getInt("verse_text_size", 0));
        // The stored size is in sp, so the expected pixel size comes from the display metrics,
        // compared with a small float tolerance.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, a.getResources().getDisplayMetrics());
        assertEquals(px, ((TextView) a.findViewById(R.id.body_label)).getTextSize(), 0.01f);
    }

    @Test
    public void job9_noteWordIsLinkedAndOpensItsNote() throws Exception {
        MainActivity a = start();
        open(a, 1, 1);
        Spanned text = (Spanned) ((TextView) a.findViewById(R.id.body_label)).getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // Only the noted word carries a URLSpan, and its range must cover exactly water.
        assertEquals(1, links.length);
        assertEquals("water", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Clicking the span directly, with the body view as widget, shows the note dialog once the
        // looper idles.
        links[0].onClick(a.findViewById(R.id.body_label));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("water: Still water shows the sky.",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        // the same word in a verse its note does not list (3_3) is not linked
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // open() taps the chapter list, so the two BACK presses above must bring it back on
        // screen.
        open(a, 3, 3);
        text = (Spanned) ((TextView) a.findViewById(R.id.body_label)).getText();
        assertTrue(text.toString().contains("water"));
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void tapPastTheEndOfAShortJustifiedLineOpensNoLink() {
        JustifyTextView view = new JustifyTextView(RuntimeEnvironment.getApplication());
        view.setClickable(true);
        view.setJustified(true);
        final int[] clicks = {0};
        // The span covers offsets 3 to 7, the whole second line cdef, while the first line ab is
        // shorter.
        SpannableString text = new SpannableString("ab\ncdef");
        text.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) { clicks[0]++; }
        }, 3, 7, 0);
        view.setText(text, TextView.BufferType.SPANNABLE);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 400, view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(400, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
        Paint paint = view.getPaint();
        float x = paint.measureText("a") + paint.measureText("b") + paint.measureText("\n") + paint.measureText("c") / 2;
        float y = view.getLayout().getLineBaseline(0) - 1;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 1, y, 0));
        // A tap beyond a short line's text must not fall through to the link on the next line.
        assertEquals(0, clicks[0]);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 1, view.getLayout().getLineBaseline(1) - 1, 0));
        assertEquals(1, clicks[0]);
    }

    @Test
    public void job11_drawerItems() throws Exception {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        ListView items = a.findViewById(R.id.drawer_list);
        click(a, R.id.menu_button);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The bookmark is written before the return item is tapped, so that item reads 205 and
        // shows the verse page headed 33-34.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("bookmark", 205).commit();
        items.performItemClick(null, 0, 0); // return
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(4, page(a));
        assertEquals("33-34", ((TextView) a.findViewById(R.id.verse_label)).getText().toString());
        items.performItemClick(null, 1, 1); // home
        assertEquals(2, page(a));
        items.performItemClick(null, 2, 2); // find
        assertEquals(1, page(a));
        items.performItemClick(null, 3, 3); // rate
        Intent store = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate opens a store page for the package, checked only by the end of its URL.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.nortetra.dhammapada"));
        items.performItemClick(null, 4, 4); // share app
        assertTrue(sharedText(a).endsWith("details?id=com.nortetra.dhammapada"));
        // A full MENU key press, down then up, reopens the drawer.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        click(a, R.id.settings_button);
        // Settings is started for a result, so it is read from the for-result queue.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(a, R.id.about_button);
        View about = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Version 2.1.0", ((TextView) about.findViewById(R.id.revision_label)).getText().toString());
        click(a, R.id.exit_button);
        // Exit first shows a toast and keeps the activity alive; finishing comes after a delay of
        // at most 500 ms, run by idling the looper for that span.
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.isFinishing());
    }

    @Test
    public void verseMenuActsOnSearchAndFindRows() throws Exception {
        // Starts from extras instead of the launcher intent, with chapter 1, view 0 and search
        // text honest, so the search results list is filled.
        Intent intent = new Intent().putExtra("CHAPTER", 1).putExtra("VIEW", 0).putExtra("SEARCH", "honest");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        ((ListView) a.findViewById(R.id.search_result_list_view)).getChildAt(0).performLongClick();
        popupClick("Flag"); // search page: toggles the result's own verse (1_2)
        // The first result is verse 1_2, row 2 of chapter 1, so its flag is bit 2, value 4.
        assertEquals(4L, flags(a, 1));
        ((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2); // find
        // Settles so any work the find page queued on the worker has posted its result.
        settle();
        ListView found = a.findViewById(R.id.note_list_view);
        found.getChildAt(0).performLongClick();
        popupClick("Copy");
        assertTrue(clip(a), clip(a).startsWith("Dhammapada (7)"));
        found.getChildAt(0).performLongClick();
        popupClick("Remove flag");
        assertEquals(0L, flags(a, 1));
        // Removing the only flag empties the find list at once, so its adapter count drops to 0.
        assertEquals(0, found.getAdapter().getCount());
    }

    @Test
    public void shareDialogIgnoresStoredBitsItDoesNotShow() throws Exception {
        MainActivity a = start();
        // 5 sets bits 0 and 2; the dialog shows only two items, so bit 2 is dropped.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("verse_copy", 5).commit();
        open(a, 1, 2);
        click(a, R.id.copy_button);
        ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Dhammapada (7)\r\n\r\nvaṃñumū tovaṃ sātovaṃ\r\n\r\n", clip(a));
        // Saving the choice writes back only the shown bits, giving 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("verse_copy", 0));
    }
}
