/*
 * Drives MainActivity under Robolectric the way a user would: it launches the activity, taps rows,
 * clicks buttons, sends keys and fills in the search dialog, then checks the shown flipper page,
 * the row texts, the icons and the preferences the activity writes. Every helper that acts ends
 * with idle(), so assertions run only after queued main-looper work and the background
 * TaskExecutor have settled. Preferences live in the application's default store, so a second
 * launch in the same test reads flags and bookmarks written by the first. The tests after the job
 * tests check lower-level rules directly: the flag bit layout, adapter row reuse, view searching,
 * outline span metrics and back-key stepping.
 */
package com.nortetra.dhammapada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import spans.OutlineSpan;
import task.BackgroundTask;
import task.TaskExecutor;
import util.ViewSearcher;

/** Jobs 1-5 and 16 of MainActivity, driven as a user does, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns the default preferences that the tests seed before a launch and read after an
     * action, so one store carries settings between activity instances.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MainActivity start(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // lets any background loading it queued finish before the caller looks at views.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static MainActivity launch() throws Exception {
        // Uses only the launcher action and category, so the activity gets no extras; job16 passes
        // extras through start instead.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Waits for the background worker, then runs what it posted (and the layout) on the main looper. */
    static void idle() throws Exception {
        // The first drain runs work already posted on the main thread, which may queue more
        // background tasks.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch latch = new CountDownLatch(1);
        // A no-op marker task is queued so that the wait below ends only once the worker has
        // reached it.
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            protected Object doInBackground() {
                latch.countDown();
                return null;
            }

            // Does nothing, because the marker exists only for its countdown.
            protected void onPostExecute(Object result) {
            }
        });
        // Fails the test instead of hanging if the worker does not reach the marker within 20
        // seconds.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        // The second drain runs the results and layout that the finished background work posted
        // back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes the shown row as the view and the position as both position and id, as a real tap
     * would, so only rows that are laid out can be tapped.
     */
    static void tap(Activity a, int listId, int position) throws Exception {
        ((ListView) a.findViewById(listId)).performItemClick(row(a, listId, position), position, position);
        idle();
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        idle();
    }

    /** The shown row of a list position. */
    static View row(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // getChildAt counts only laid-out children, so the list position is shifted by the first
        // visible one; with position 5 and first visible 3 it returns child 2, and an off-screen
        // position gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void clickRowIcon(Activity a, int listId, int position) throws Exception {
        // R.id.action is the per-row icon that toggles a flag in the verse and flagged lists.
        row(a, listId, position).findViewById(R.id.action).performClick();
        idle();
    }

    static void key(Activity a, int code) throws Exception {
        // Sends both halves of the key press, since Android acts on the back key at its up event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Opens the search dialog, enters the query and confirms it. */
    static void search(Activity a, String query) throws Exception {
        click(a, R.id.search_button);
        // The dialog opened by the search button is taken as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The tests read the displayed child as 0 for search results, 1 for the flagged list, 2 for
     * chapters, 3 for verses and 4 for one verse.
     */
    static int page(Activity a) {
        return ((ViewFlipper) a.findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    static int icon(View image) {
        // Robolectric records the resource a drawable was created from, so icons are compared by
        // their R.drawable id.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static int rowIcon(Activity a, int listId, int position) {
        return icon(row(a, listId, position).findViewById(R.id.action));
    }

    @Test
    public void job1_chapterListOpensVerseList() throws Exception {
        MainActivity a = launch();
        ListView chapters = a.findViewById(R.id.chapter_list_view);
        // The chapter list is the start page, and tapping position 1 opens a 12-row verse list
        // whose first body starts with "1." and a no-break space.
        assertEquals(2, page(a));
        assertEquals(26, chapters.getAdapter().getCount());
        assertTrue(text(row(a, R.id.chapter_list_view, 1), R.id.label).startsWith("2. Rivers"));
        tap(a, R.id.chapter_list_view, 1);
        ListView verses = a.findViewById(R.id.verse_list_view);
        assertEquals(3, page(a));
        assertEquals(12, verses.getAdapter().getCount());
        assertEquals("28", text(verses.getChildAt(0), R.id.subtitle));
        assertEquals("1.\u00a0A kind voice carries a bright lamp.", text(verses.getChildAt(0), R.id.body));
    }

    @Test
    public void job2_versePageStepsAcrossChaptersAndBack() throws Exception {
        // Diacritics are switched off before launch, so the index label is plain; job16 keeps the
        // default and expects the marked form.
        prefs().edit().putBoolean("verse_diacritics", false).commit();
        MainActivity a = launch();
        tap(a, R.id.chapter_list_view, 1);
        tap(a, R.id.verse_list_view, 0);
        assertEquals(4, page(a));
        assertEquals("28", text(a, R.id.verse_label));
        assertEquals("A kind voice carries a bright lamp.", text(a, R.id.body_label));
        assertEquals("rina lurina mulu", text(a, R.id.index_label));
        assertEquals("1", text(a, R.id.chapter_label));
        // Up from the first verse of the second chapter crosses back to 27 in the first chapter,
        // and down returns to 28.
        click(a, R.id.up_button);
        assertEquals("27", text(a, R.id.verse_label));
        assertEquals("The quiet walker follows the morning light.", text(a, R.id.body_label));
        click(a, R.id.down_button);
        assertEquals("28", text(a, R.id.verse_label));
        // Back unwinds one page at a time: single verse to verse list to chapter list.
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(3, page(a));
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(2, page(a));
    }

    @Test
    public void job3_searchShowsBoldMatchesAndOpensVerse() throws Exception {
        MainActivity a = launch();
        click(a, R.id.search_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        input.setText("la");
        // The OK button stays disabled at two characters and enables at three.
        assertFalse(ok.isEnabled());
        input.setText("lam");
        assertTrue(ok.isEnabled());
        input.setText("lamp");
        ok.performClick();
        idle();
        assertEquals(0, page(a));
        assertEquals("Search: lamp", text(a, R.id.query_label));
        View row = ((ListView) a.findViewById(R.id.search_result_list_view)).getChildAt(0);
        Spanned body = (Spanned) ((TextView) row.findViewById(R.id.body)).getText();
        int bold = 0;
        // Every bold span must cover exactly the query, and the count below requires at least one.
        for (StyleSpan span : body.getSpans(0, body.length(), StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD) {
                assertEquals("lamp", body.subSequence(body.getSpanStart(span), body.getSpanEnd(span)).toString());
                bold++;
            }
        }
        assertTrue(bold > 0);
        // The row subtitle holds the verse range, which must match the verse label once the row is
        // opened.
        String range = text(row, R.id.subtitle);
        tap(a, R.id.search_result_list_view, 0);
        assertEquals(4, page(a));
        assertEquals(range, text(a, R.id.verse_label));

        // From the verse page the search button returns to page 0 with the earlier results still
        // there.
        click(a, R.id.search_button); // back to the results
        assertEquals(0, page(a));
        search(a, "zzzz"); // a new search
        // A query with no matches leaves an empty list and shows the empty view text.
        assertEquals(0, ((ListView) a.findViewById(R.id.search_result_list_view)).getAdapter().getCount());
        assertEquals("No results", text(a, R.id.empty_search_view));

        search(a, "cañon"); // an accented word matches the accented text
        // Exactly one verse matches the accented word, and its subtitle is 72.
        assertEquals(1, ((ListView) a.findViewById(R.id.search_result_list_view)).getAdapter().getCount());
        assertEquals("72", text(row(a, R.id.search_result_list_view, 0), R.id.subtitle));
    }

    @Test
    public void job4_flagsPersistAndAreListedAndRemoved() throws Exception {
        MainActivity a = launch();
        tap(a, R.id.chapter_list_view, 0);
        tap(a, R.id.verse_list_view, 2);
        click(a, R.id.flag_button);
        assertEquals(R.drawable.ic_full_bookmark, icon(a.findViewById(R.id.flag_button)));
        // Position 2 of chapter 1 sets bit 2 of "fav1", so the stored long is 1 << 2 = 4.
        assertEquals(4L, prefs().getLong("fav1", 0));
        key(a, KeyEvent.KEYCODE_BACK);
        // The verse list row icons follow the flags, filled for position 2 and empty for position
        // 3.
        assertEquals(R.drawable.ic_full_bookmark, rowIcon(a, R.id.verse_list_view, 2));
        assertEquals(R.drawable.ic_full_bookmark_empty, rowIcon(a, R.id.verse_list_view, 3));
        clickRowIcon(a, R.id.verse_list_view, 3);
        assertEquals(R.drawable.ic_full_bookmark, rowIcon(a, R.id.verse_list_view, 3));
        // Flagging position 3 from its row icon adds bit 3, which gives 4 | 8 = 12.
        assertEquals(12L, prefs().getLong("fav1", 0));

        // A fresh activity reads the same preferences, so both flags carry over.
        MainActivity b = launch();
        click(b, R.id.menu_button);
        tap(b, R.id.drawer_list, 2); // find
        ListView flagged = b.findViewById(R.id.note_list_view);
        assertEquals(1, page(b));
        // The flagged list holds both verses in order, with subtitles 7 and 8.
        assertEquals(2, flagged.getAdapter().getCount());
        assertEquals("7", text(flagged.getChildAt(0), R.id.subtitle));
        assertEquals("8", text(flagged.getChildAt(1), R.id.subtitle));
        clickRowIcon(b, R.id.note_list_view, 1);
        // Unflagging the second row clears bit 3, which leaves 4, and drops that row from the list
        // at once.
        assertEquals(4L, prefs().getLong("fav1", 0));
        assertEquals(1, flagged.getAdapter().getCount());
    }

    @Test
    public void job5_bookmarkThenReturn() throws Exception {
        MainActivity a = launch();
        tap(a, R.id.chapter_list_view, 2);
        tap(a, R.id.verse_list_view, 4);
        click(a, R.id.flag_icon_button);
        // The heart button stores one bookmark as an int under "bookmark", here 304 for the fifth
        // verse of the third chapter.
        assertEquals(304, prefs().getInt("bookmark", 0));
        click(a, R.id.down_button);
        // After moving to the next verse the heart shows as an outline, because the bookmark
        // belongs to another verse.
        assertEquals(R.drawable.ic_heart_outline, icon(a.findViewById(R.id.flag_icon_button)));

        MainActivity b = launch();
        // The menu key opens the drawer, as the menu button does in job4.
        key(b, KeyEvent.KEYCODE_MENU);
        tap(b, R.id.drawer_list, 0); // return
        // Returning to the bookmark opens the verse page on 46 with a filled heart.
        assertEquals(4, page(b));
        assertEquals("46", text(b, R.id.verse_label));
        assertEquals(R.drawable.ic_heart, icon(b.findViewById(R.id.flag_icon_button)));
    }

    @Test
    public void job16_extrasRestoreChapterVersePageAndSearch() throws Exception {
        // Chapter, verse, page and query extras are all restored by one start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("CHAPTER", 3).putExtra("VERSE", 1).putExtra("VIEW", 4).putExtra("SEARCH", "gift");
        MainActivity a = start(intent);
        assertEquals(4, page(a));
        assertEquals("43", text(a, R.id.verse_label));
        // With the default diacritics setting, the index label keeps its marks, unlike job2.
        assertEquals("riṇa luriṇa mūlu", text(a, R.id.index_label));
        assertEquals("2", text(a, R.id.chapter_label));
        assertEquals("Search: gift", text(a, R.id.query_label));
        assertTrue(((ListView) a.findViewById(R.id.search_result_list_view)).getAdapter().getCount() > 0);
    }

    @Test
    public void flagBitsArePerChapterAndReachVerse40() throws Exception {
        MainActivity a = launch();
        // Flags are stored as a long per chapter, so verse 40 is bit 40 of "fav26", and verse 0 of
        // chapter 1 is bit 0.
        a.setVerseFlag(26, 40, true);
        a.setVerseFlag(1, 0, true);
        assertEquals(1L << 40, prefs().getLong("fav26", 0));
        assertEquals(1L, prefs().getLong("fav1", 0));
        assertTrue(a.isFlagged(26, 40));
        assertFalse(a.isFlagged(26, 8));
        // Chapters do not share bits: chapter 2 has nothing set, although chapter 1 has bit 0.
        assertFalse(a.isFlagged(2, 0));
        a.setVerseFlag(26, 40, false);
        // Clearing the last bit stores 0 rather than removing the key, which the default of -1
        // would reveal.
        assertEquals(0L, prefs().getLong("fav26", -1));
        assertTrue(a.isFlagged(1, 0));
    }

    @Test
    public void rowsHiddenForANullEntryShowAgainWhenReused() throws Exception {
        MainActivity a = launch();
        tap(a, R.id.chapter_list_view, 0);
        ListView verses = a.findViewById(R.id.verse_list_view);
        Object verse = verses.getAdapter().getItem(0);
        // Each list adapter is tried in turn, and an empty one first gets a real verse so that
        // position 1 exists once null is inserted at 0.
        for (int id : new int[] {R.id.chapter_list_view, R.id.verse_list_view, R.id.note_list_view, R.id.search_result_list_view}) {
            ListView list = a.findViewById(id);
            ArrayAdapter adapter = (ArrayAdapter) list.getAdapter();
            if (adapter.isEmpty()) adapter.add(verse);
            adapter.insert(null, 0);
            View hidden = adapter.getView(0, null, list);
            // The row for a null entry is hidden rather than left out.
            assertEquals(View.INVISIBLE, hidden.getVisibility());
            // Reusing that hidden view as convertView for a real entry must make it visible again.
            assertEquals(View.VISIBLE, adapter.getView(1, hidden, list).getVisibility());
        }
    }

    @Test
    public void viewSearcherReturnsTheFirstMatchingView() throws Exception {
        MainActivity a = launch();
        View verses = a.findViewById(R.id.verse_list_view);
        ViewGroup root = a.findViewById(android.R.id.content);
        // The search over the content root must return the verse list instance itself.
        assertSame(verses, ViewSearcher.create(v -> v.getId() == R.id.verse_list_view).findMatchingView(root));
    }

    @Test
    public void outlinedTitleKeepsTheLineAscent() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        // getSize fills fm for the outlined text, and the ascent must stay the paint's own, which
        // is negative because it lies above the baseline.
        new OutlineSpan(Color.BLACK, 5).getSize(paint, "Title", 0, 5, fm);
        assertEquals(paint.getFontMetricsInt().ascent, fm.ascent);
        assertTrue(fm.ascent < 0);
    }

    @Test
    public void backStepsFromFindDrawerAndChapterList() throws Exception {
        MainActivity a = launch();
        click(a, R.id.menu_button);
        tap(a, R.id.drawer_list, 2); // find
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(2, page(a));
        click(a, R.id.menu_button);
        key(a, KeyEvent.KEYCODE_BACK); // closes only the drawer
        // With the drawer open, back only hides the drawer pane and keeps the chapter list page.
        assertEquals(View.GONE, a.findViewById(R.id.drawer_pane).getVisibility());
        assertEquals(2, page(a));
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK); // exits from the chapter list
        // The finish comes after a delay, so the clock is moved on 600 ms before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(a.isFinishing());
    }
}
