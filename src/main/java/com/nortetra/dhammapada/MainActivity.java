/*
 * Runs a single-activity reader for a text split into chapters 1 to 26. A ViewFlipper holds five
 * pages: 0 search results, 1 flagged verses, 2 chapter list, 3 the verses of one chapter, and 4
 * one verse in full. showPage switches between them, and back navigation steps down the page
 * numbers. chapterIndex and verseIndex form the shared cursor that navigation, flags, bookmark and
 * speech all read. Speech goes through DhammapadaService with tagged utterances (CT, VT, CV<n>,
 * VC, VS), and the utterance callbacks use the tag to highlight the spoken part and chain the next
 * one. Flags, bookmark, share choices and display options are stored through SettingsActivity.
 */
package com.nortetra.dhammapada;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nortetra.widget.JustifyTextView;
import com.nortetra.widget.drawerlayout.DrawerLayout;

import app.ui.adapters.MenuEntryAdapter;
import app.ui.adapters.HtmlEntryAdapter;
import app.ui.adapters.JustifiedEntryAdapter;
import app.ui.adapters.MenuEntry;
import app.ui.adapters.PlainEntry;
import app.ui.adapters.SearchResultAdapter;
import app.ui.adapters.SelectionRule;
import app.ui.adapters.VerseEntry;
import app.ui.adapters.VerseEntryAdapter;

import compat.ListCompat;
import app.compat.NotificationHelper;
import app.compat.TextToSpeechCompat;
import app.compat.VoiceInfo;

import app.collections.LongObjectMap;

import app.resources.SpeechCallbacks;

import sheet.ActionSheet;

import spans.OutlineSpan;
import spans.ShadowStyle;

import task.BackgroundTask;
import task.TaskExecutor;

import text.TextPager;

import util.BitmapUtils;
import util.PlayStoreOpener;

import view.compat.ViewCompatBase;

import widget.TextSizePreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the flag predicate, the flag toggle listener, the speech callbacks and the row action
 * of the flagged list. This lets the adapters, VerseEntry and DhammapadaService all call back into
 * this one activity instance.
 */
public class MainActivity extends Activity implements VerseEntry.PositionPredicate, SpeechCallbacks, VerseEntry.PositionListener, JustifiedEntryAdapter.OnRowActionListener {

    /**
     * Static fields live as long as the process, not the activity. That covers the chapter index
     * list, the drawer entries, Pali visibility, text size and the last query, so they survive the
     * settings restart. showNoteDialog reads textSizeSp through the class.
     */
    private static ArrayList chapterList;
    private static ArrayList drawerItems;
    private static boolean showSecondaryText;
    private static int textSizeSp;
    /**
     * Kept non-null: restoreState turns a missing saved query into the empty string. runSearch is
     * started only for a non-empty query.
     */
    private static String searchQuery = "";
    private View.OnClickListener searchClickListener;
    private TextView titleView;
    private JustifyTextView primaryTextView;
    private String longTitleFormat;
    private JustifyTextView secondaryTextView;
    private String shortTitleFormat;
    private LinearLayout secondaryContainer;
    private LinearLayout primaryContainer;
    private TextPager speechController;
    private TextView secondaryLabel;
    private boolean speechStarted;
    private TextView referenceView;
    private boolean speechPaused;
    private TextView verseLabel;
    /**
     * Both colors are picked by theme in onCreate. onUtteranceStarted paints the spoken view with
     * highlightColor, and resetTextColor paints it back with normalTextColor.
     */
    private int highlightColor;
    private Button previousChapterButton;
    private int normalTextColor;
    private Button chapterTitleButton;
    private String currentUtterance;
    private ImageButton nextVerseButton;
    /**
     * Row index of the last long press, relative to whichever list was pressed. handleVerseMenu
     * hands it to the adapter of the page currently shown.
     */
    private int longPressedPosition;
    private ImageButton previousVerseButton;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private ImageButton nextChapterNavButton;
    /**
     * Backing list of flaggedAdapter. loadFlaggedVerses refills it after its background pass.
     */
    private ArrayList flaggedItems;
    private ImageButton previousChapterNavButton;
    private ArrayList searchResults;
    /**
     * The verse the long-press menu acts on. It is taken from the verse, flagged or search list,
     * depending on which one was pressed.
     */
    private VerseEntry selectedVerse;
    private int selectedThemeIndex;
    private int typefaceIndex;
    private boolean showDiacritics;
    private boolean justifyText;
    private boolean keepScreenOn;
    private boolean showBackgroundImage;
    private int backgroundIndex;
    private boolean autoAdvance;
    /**
     * One span object serves every sentence highlight. Setting an attached span again moves it, so
     * at most one range is highlighted, and clearHighlight removes it with one call.
     */
    private ForegroundColorSpan highlightSpan;
    private String chapterTitleFormat;
    /**
     * Maps chapter number (1 to 26) to a Long whose bit n marks verse n as flagged. It is loaded
     * in onCreate and written back one chapter at a time by saveFlagMap.
     */
    private LongObjectMap flagMap;
    private String verseTitleFormat;
    ListView flaggedList;
    private ImageButton searchButton;
    ListView searchResultList;
    private ImageButton flagButton;
    ListView chapterListView;
    private ImageButton flagIconButton;
    ListView verseListView;
    private ImageButton speakButton;
    float density;
    private ImageButton bookmarkButton;
    float screenWidthDp;
    private TextView emptySearchView;
    float screenHeightDp;
    private DrawerLayout drawerLayout;
    float screenWidthPx;
    private ListView drawerListView;
    ImageButton menuButton;
    private ScrollView contentScrollView;
    /**
     * mainPopupMenu holds search and text size. verseActionMenu is rebuilt on every long press
     * with the actions for the pressed verse.
     */
    ActionSheet mainPopupMenu;
    private String languageCode;
    ActionSheet verseActionMenu;
    /**
     * Set only when settings ask for a restart. While it is non-null, onPause keeps speech going
     * and onDestroy leaves the service running.
     */
    private Intent restartIntent;
    private ViewFlipper viewFlipper;
    private String separatorText;
    private JustifiedEntryAdapter flaggedAdapter;
    private SearchResultAdapter searchAdapter;
    private String chapterName;
    private HtmlEntryAdapter chapterListAdapter;
    private String chapterSubtitle;
    private VerseEntryAdapter verseAdapter;
    private String verseTitle;
    /**
     * Filled by the background task started in onCreate. Rules valid for the current verse supply
     * the linked note words (noteEntries) and the spoken substitutions (replacementRules).
     */
    private ArrayList noteEntries;
    /**
     * Plain text of the shown verse body, stored by showVerse so speakTranslation can speak
     * exactly what is on screen.
     */
    private String primaryPlainText;
    private ArrayList replacementRules;
    private String referenceText;
    private ArrayList verseItems;
    /**
     * chapterIndex is 1-based once a chapter is loaded and starts at 0. updateChapterTitles skips
     * 0, and restoreState therefore reloads any saved chapter. verseIndex is a 0-based row in
     * verseItems.
     */
    private int chapterIndex;
    private VoiceInfo ttsVoice;
    private int verseIndex;
    private Linkify.TransformFilter transformFilter;
    private int noteChapter;
    private Linkify.MatchFilter urlMatchFilter;
    /**
     * A blank line placed between the parts joined in the share dialog.
     */
    private final String paragraphBreak = "\r\n\r\n";
    /**
     * Cached chapter label spoken as CT or VT. loadChapter empties it, so the next start rebuilds
     * it for the new chapter.
     */
    private String lastSpokenText = "";
    private Locale currentLocale = null;
    /**
     * Least input length that enables the search dialog's OK button. onCreate lowers it to 1 when
     * the language code is zh.
     */
    private int minSearchLength = 3;
    /**
     * True while playback is not wanted. onUtteranceDone stops chaining when it is set, and
     * showVerse, nextChapter and previousChapter only restart speech when it is false.
     */
    private boolean paused = true;
    /**
     * Delay in milliseconds that scheduleAutoAdvance waits before moving to the next verse or
     * chapter.
     */
    private int autoAdvanceDelay = 1000;
    private String chapterLabelText = "";
    private String verseLabelText = "";
    /**
     * Tag of the last utterance started from speakVerse or speakVerseText.
     */
    private String lastSpeechTag = "";
    /**
     * Set only by initTts. Until it is true the speak button stays hidden, togglePlayback does
     * nothing and the speak menu entry is not offered.
     */
    private boolean ttsReady = false;
    /**
     * Read by onPause and set by onResume from the screen state.
     */
    private boolean keepPlaying = true;
    /**
     * Turns the exit action into a one-shot, so a second exit request while the farewell toast
     * shows does nothing.
     */
    private boolean toastShown = false;
    private final TextSizePreview.PreviewListener textSizeListener = new TextSizePreview.PreviewListener() {
    };

    /**
     * Registered in onCreate for both speech actions and unregistered in onDestroy. Either action
     * simply toggles playback.
     */
    BroadcastReceiver speechReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && (action.equals("com.nortetra.dhammapada.es.action.STOP_SPEAK")
                    || action.equals("com.nortetra.dhammapada.es.action.SPEAK"))) {
                togglePlayback();
            }
        }
    };

    /**
     * Runs the chosen long-press menu item against selectedVerse and longPressedPosition. Any
     * exception is printed and dropped, so a bad row never ends the activity.
     */
    private void handleVerseMenu(int id) {
        try {
            if (id == R.id.action_copy || id == R.id.action_share) {
                // Example: the app name followed by the verse range in parentheses, such as Name
                // (5-6).
                String title = String.format("%s (%s)", getString(R.string.app_name), selectedVerse.range);
                // We must replace the Zero-width space character in the text
                String text = NotificationHelper.fromHtml(selectedVerse.body.toString().replace("\n", "<br/>").replace("\u200b", ""), 0)
                        + "\r\n\r\n";
                if (id == R.id.action_copy) {
                    NotificationHelper.copyToClipboard(this, title + "\r\n\r\n" + text);
                    showToastOnUi(getString(R.string.copied_to_clipboard));
                } else {
                    Intent textIntent = new Intent(Intent.ACTION_SEND);
                    textIntent.setType("text/plain");
                    textIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    textIntent.putExtra(Intent.EXTRA_TEXT, title + "\r\n\r\n" + text);
                    startActivity(Intent.createChooser(textIntent, getResources().getString(R.string.action_share)));
                }
            } else if (id == R.id.action_flag_add) {
                // Flag changes go to the adapter of the displayed page: 0 is search results and 3
                // is the chapter's verse list. Page 1 lists only flagged verses, so it has no add
                // case.
                switch (viewFlipper.getDisplayedChild()) {
                    case 0:
                        searchAdapter.toggleFlag(longPressedPosition);
                        break;
                    case 3:
                        verseAdapter.toggleFlag(longPressedPosition);
                        break;
                }
            } else if (id == R.id.action_flag_remove) {
                // Removal also covers page 1, where flaggedAdapter removes the row itself.
                switch (viewFlipper.getDisplayedChild()) {
                    case 0:
                        searchAdapter.toggleFlag(longPressedPosition);
                        break;
                    case 1:
                        flaggedAdapter.removeFlag(longPressedPosition);
                        break;
                    case 3:
                        verseAdapter.toggleFlag(longPressedPosition);
                        break;
                }
            } else if (id == R.id.action_speak) {
                // Any running speech is stopped first, with the notification text kept, so the
                // pressed row starts a fresh chain.
                if (DhammapadaService.isSpeaking()) {
                    paused = true;
                    speakButton.setImageResource(R.drawable.ic_full_play);
                    updateNotification(currentUtterance, 0);
                    stopSpeechService(false);
                }
                // verseIndex is set to the pressed row before speakVerse speaks the chapter label.
                // onUtteranceDone then reads verses from that row onward.
                speakVerse(verseIndex = longPressedPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background thread of the task started in onCreate, not on the UI thread.
     */
    private void loadWordLists() {
        noteEntries = TextLoader.loadEntries(this, "n.txt");
        replacementRules = TextLoader.loadEntries(this, "pn.txt");
    }

    /**
     * Builds the drawer: five list entries whose MenuEntry ids go to onMenuItemSelected, and three
     * footer buttons whose tag holds the action id. Clicking the pane closes the drawer.
     */
    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.drawer_pane).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
        drawerListView = (ListView) findViewById(R.id.drawer_list);
        drawerItems = new ArrayList<>(6);
        drawerItems.add(new MenuEntry(R.id.action_return, getString(R.string.action_return), R.drawable.ic_reply));
        drawerItems.add(new MenuEntry(R.id.action_home, getString(R.string.action_dhammapada), R.drawable.ic_home));
        drawerItems.add(new MenuEntry(R.id.action_find, getString(R.string.action_find), R.drawable.ic_find));
        drawerItems.add(new MenuEntry(R.id.action_rate_app, getString(R.string.action_rate_app), R.drawable.ic_menu_star, true));
        drawerItems.add(new MenuEntry(R.id.action_share_app, getString(R.string.action_share), R.drawable.ic_menu_share));
        MenuEntryAdapter drawerAdapter = new MenuEntryAdapter(this, R.layout.item_menu, drawerItems);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemId = ((MenuEntry) drawerItems.get(position)).getId();
                closeDrawer();
                onMenuItemSelected(itemId);
            }
        });

        // Shared by the exit, settings and about buttons. The action id comes from the view tag
        // set just below, so every button using this listener needs an Integer tag.
        View.OnClickListener drawerButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (Integer) v.getTag();
                closeDrawer();
                onMenuItemSelected(id);
            }
        };
        Button button = (Button) findViewById(R.id.exit_button);
        button.setTag(R.id.action_exit);
        button.setOnClickListener(drawerButtonListener);

        button = (Button) findViewById(R.id.settings_button);
        button.setTag(R.id.action_settings);
        button.setOnClickListener(drawerButtonListener);

        button = (Button) findViewById(R.id.about_button);
        button.setTag(R.id.action_about);
        button.setOnClickListener(drawerButtonListener);
    }

    /**
     * Compares against the language code loaded in onCreate, so it must not be called before
     * onCreate sets languageCode.
     */
    private boolean isChineseLocale() {
        return languageCode.equals("zh");
    }

    /**
     * Refills verseItems in place so the adapter bound to that same list sees the new chapter. It
     * then refreshes the header titles and the chapter arrow buttons.
     */
    private void loadChapter(int index) {
        boolean hasNext, hasPrevious;

        verseItems.clear();
        ArrayList chapterItems = TextLoader.loadItems(this, index);
        verseItems.addAll(chapterItems);
        // addAll has already copied the references into verseItems, so clearing the loaded list
        // leaves the shown verses intact.
        chapterItems.clear();
        verseAdapter.notifyDataSetChanged();
        updateChapterTitles();
        // Chapters run 1 to 26: next is enabled up to chapter 25 and previous from chapter 2. For
        // example, chapter 26 disables next and chapter 1 disables previous.
        hasNext = index <= 25;
        nextChapterNavButton.setEnabled(hasNext);
        nextChapterNavButton.setFocusable(hasNext);
        hasPrevious = index > 1;
        previousChapterNavButton.setEnabled(hasPrevious);
        previousChapterNavButton.setFocusable(hasPrevious);

        // Forces the next CT or VT utterance to rebuild the label for the newly loaded chapter.
        lastSpokenText = "";
    }

    /**
     * Clears any stale list selection and moves focus into the list, so key navigation starts
     * inside the drawer.
     */
    private void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
        drawerListView.setSelection(ListView.INVALID_POSITION);
        drawerListView.requestFocus();
    }

    /**
     * After autoAdvanceDelay ms, page 4 moves to the next verse and page 3 to the next chapter,
     * closing the verse menu first. On other pages the runnable does nothing. The page is checked
     * when the runnable runs, not when it is posted.
     */
    private void scheduleAutoAdvance() {
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewFlipper.getDisplayedChild() == 4)
                    nextVerse();
                else if (viewFlipper.getDisplayedChild() == 3) {
                    verseActionMenu.dismiss();
                    nextChapter();
                }
            }
        }, autoAdvanceDelay);
    }

    private void updateBookmarkIcon() {
        // The bookmark packs chapter and verse into one number
        boolean selected = SettingsActivity.getBookmark(this) == (chapterIndex * 100 + verseIndex);
        if (selected)
            flagIconButton.setImageResource(R.drawable.ic_heart);
        else
            flagIconButton.setImageResource(R.drawable.ic_heart_outline);
    }

    private void updateFlagIcon() {
        // Reads the bit for the current verse from flagMap. It must run after every flag change on
        // page 4, as the flag button's listener does.
        boolean selected = isFlagged(chapterIndex, verseIndex);
        if (selected) {
            flagButton.setImageResource(R.drawable.ic_full_bookmark);
        } else {
            flagButton.setImageResource(R.drawable.ic_full_bookmark_empty);
        }
    }

    /**
     * Turns words of the current verse that have notes into links. The titles of all noteEntries
     * rules valid for this chapter and verse are joined into one case-insensitive alternation.
     * Example: titles A and B* give (?i)A|B\* as the pattern.
     */
    private void applyLinkify() {
        if (noteEntries != null) {
            StringBuilder regex = new StringBuilder(), secondaryRegex = new StringBuilder();
            for (SelectionRule selection : (ArrayList<SelectionRule>) noteEntries) {
                if (selection.containsCode(chapterIndex, verseIndex)) {
                    if (regex.length() > 0) {
                        regex.append('|');
                    }
                    // Escapes the asterisk so a title containing it matches literally instead of
                    // acting as a quantifier.
                    regex.append(selection.title.replace("*", "\\*"));
                }
            }

            Pattern pattern;
            if (regex.length() > 0) {
                regex.insert(0, "(?i)");
                pattern = Pattern.compile(regex.toString());
                // Linkify builds each URL from the scheme and transformFilter and asks
                // urlMatchFilter whether each match counts. replaceUrlSpans then swaps the
                // resulting URLSpans for NoteLinkSpan, so clicks stay in this activity.
                Linkify.addLinks(primaryTextView, pattern, "content://", urlMatchFilter, transformFilter);
                replaceUrlSpans(primaryTextView);
            }
            if (secondaryRegex.length() > 0) {
                secondaryRegex.insert(0, "(?i)");
                pattern = Pattern.compile(secondaryRegex.toString());
                Linkify.addLinks(secondaryTextView, pattern, "content://", urlMatchFilter, transformFilter);
                replaceUrlSpans(secondaryTextView);
            }
        }
    }

    /**
     * Posted to the UI thread because the speech callbacks call it too. The button shows only when
     * TTS is ready and page 3 or 4 is displayed, with a pause icon while speaking and play
     * otherwise.
     */
    private void updateSpeakButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean visible = false;
                if (ttsReady) {
                    switch (viewFlipper.getDisplayedChild()) {
                        case 4:
                        case 3:
                            speakButton.setImageResource(DhammapadaService.isSpeaking() ? R.drawable.ic_full_pause : R.drawable.ic_full_play);
                            visible = true;
                            break;
                    }
                }
                speakButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Fills page 4 from verseItems[verseIndex]. An out-of-range index skips the content and only
     * refreshes the arrow buttons below.
     */
    private void showVerse() {
        if (verseIndex >= 0 && verseIndex < verseItems.size()) {
            updateFlagIcon();
            updateBookmarkIcon();
            updateSpeakButton();

            VerseEntry entry = (VerseEntry) verseItems.get(verseIndex);
            String title = entry.range;
            // Split the title into two lines on narrow screens
            if (screenWidthDp < 300.0F) {
                title = title.replace("-", "-\n");
            }
            verseLabel.setText(title);
            // Visibility is changed only when it differs from the wanted state.
            if (showSecondaryText) {
                if (secondaryContainer.getVisibility() != View.VISIBLE)
                    secondaryContainer.setVisibility(View.VISIBLE);
            } else {
                if (secondaryContainer.getVisibility() != View.GONE)
                    secondaryContainer.setVisibility(View.GONE);
            }
            // With diacritics off, TextLoader strips them before display. The same stripping is
            // used when searching.
            secondaryLabel.setText(showDiacritics ? entry.paliText : TextLoader.removeDiacritics(entry.paliText));

            // Newlines become <br/> before HTML parsing, which would otherwise fold them into
            // spaces. BufferType.SPANNABLE keeps a SpannableString that Linkify and
            // replaceUrlSpans change in place.
            SpannableString body = new SpannableString(NotificationHelper.fromHtml(entry.body.toString().replace("\n", "<br/>"), 0));
            primaryTextView.setText(body, TextView.BufferType.SPANNABLE);
            primaryPlainText = primaryTextView.getText().toString();
            referenceText = entry.reference;
            referenceView.setText(referenceText);

            // Each verse starts scrolled to the top, since the scroll view keeps its offset across
            // setText calls.
            contentScrollView.scrollTo(0, 0);

            // Must follow setText, because Linkify works on the text already in the view.
            applyLinkify();

            // Refreshes the notification title with the new verse label and reference.
            updateNotificationText();
            // Automatically speak when the speak button is on
            if (ttsReady && !paused)
                togglePlayback();
        }
        // Enable next and previous buttons, if needed
        boolean enabled = verseIndex < verseItems.size() - 1 || chapterIndex < 26;
        nextVerseButton.setEnabled(enabled);
        nextVerseButton.setFocusable(enabled);

        // Example: verse 0 of chapter 1 disables previous, while verse 0 of chapter 2 keeps it,
        // because previousVerse then moves to chapter 1's last verse.
        enabled = verseIndex > 0 || chapterIndex > 1;
        previousVerseButton.setEnabled(enabled);
        previousVerseButton.setFocusable(enabled);
    }

    /**
     * Restores chapter, page, verse and query from a bundle with the keys written by
     * onActivityResult. Bundles without CHAPTER are ignored.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.keySet()
                .contains("CHAPTER")) {
            return;
        }
        int index, view;

        index = savedInstanceState.getInt("CHAPTER", 0);
        // Reloads only when the saved chapter differs. chapterIndex starts at 0, so the first
        // restore in a new instance always loads.
        if (index != chapterIndex) {
            chapterIndex = index;
            loadChapter(index);
        }
        // A missing VIEW falls back to page 2, the chapter list.
        view = savedInstanceState.getInt("VIEW", 2);
        searchQuery = savedInstanceState.getString("SEARCH");
        if (searchQuery == null)
            searchQuery = "";
        // Switched without animation, which also stops any speech and updates the notification.
        if (viewFlipper.getDisplayedChild() != view) {
            showPage(view, 0, 0);
        }
        // Page 3 only restores the list position. Page 4 also reads VERSE, selects that row and
        // shows the verse.
        switch (view) {
            case 3:
                verseListView.setSelection(verseIndex);
                break;
            case 4:
                index = savedInstanceState.getInt("VERSE", 0);
                verseIndex = index;
                verseListView.setSelection(index);
                showVerse();
                break;
        }
        // Flagged verses are reloaded every time, and a saved query reruns the search so page 0 is
        // filled again.
        loadFlaggedVerses();
        if (searchQuery.length() > 0) {
            runSearch();
        }
        // SETTINGS set to 1 reopens the settings screen that asked for the restart, with request
        // code 4.
        if (savedInstanceState.getInt("SETTINGS", 0) != 0)
            startActivityForResult(new Intent(this, SettingsActivity.class), 4);
    }

    /**
     * Lets the user choose which parts of the shown verse go to the clipboard or a share chooser.
     * The choice is stored as bits, 1 for the secondary label and 2 for the body, and preselected
     * next time.
     */
    private void showShareDialog(final boolean isClipboard) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[2];
        boolean[] selected = new boolean[2];
        items[0] = getString(R.string.title_chinese);
        items[1] = getString(R.string.verse_label);

        // A one-element array lets the listener closures update the bits. Example: a stored 3
        // checks both items, and masking with 3 keeps only those two bits.
        final int[] flags = {SettingsActivity.getVerseCopy(this)};
        selected[0] = (flags[0] & 1) > 0;
        selected[1] = (flags[0] & 2) > 0;
        flags[0] &= 3;

        alert.setTitle(isClipboard ? R.string.copy_text : R.string.action_share);
        alert.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // Example: from 3, unchecking item 0 gives 3 - 1 = 2, and checking it again
                    // ORs 1 back to make 3. OK is disabled while no bit is set.
                    flags[0] = (flags[0] | (1 << which));
                } else {
                    flags[0] = (flags[0] - (1 << which));
                }
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(flags[0] > 0);
            }
        });
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Save the copy options (for next time)
                SettingsActivity.setVerseCopy(MainActivity.this, flags[0]);
                // Uses the range shown in verseLabel, which may contain the line break added on
                // narrow screens.
                String title = String.format("%s (%s)", getString(R.string.app_name),
                        verseLabel.getText());
                String verseText = "";
                // Parts are joined in a fixed order (secondary label, then body), each with CRLF
                // line ends and a blank line after it.
                if ((flags[0] & 1) > 0)
                    verseText += secondaryLabel.getText().toString().replace("\n", "\r\n") + paragraphBreak;
                // We must replace the Zero-width space character in the text
                if ((flags[0] & 2) > 0)
                    verseText += primaryTextView.getText().toString().replace("\n", "\r\n").replace("\u200b", "") + paragraphBreak;
                if ((flags[0] & 4) > 0)
                    verseText += secondaryTextView.getText().toString().replace("\n", "\r\n") + paragraphBreak;
                if (isClipboard) {
                    NotificationHelper.copyToClipboard(MainActivity.this, title + "\r\n\r\n" + verseText);
                    showToastOnUi(getString(R.string.copied_to_clipboard));
                } else {
                    Intent textIntent = new Intent(Intent.ACTION_SEND);
                    textIntent.setType("text/plain");
                    textIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    textIntent.putExtra(Intent.EXTRA_TEXT, title + "\r\n\r\n" + verseText);
                    startActivity(Intent.createChooser(textIntent, getResources().getString(R.string.action_share)));
                }
            }
        });
        alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing
            }
        });
        alert.show();
    }

    /**
     * Stores message as currentUtterance even without a service instance, so later calls can
     * resend it. The status becomes -1 while TTS is not ready; callers pass 1 when speech starts
     * and 0 when it stops or is idle.
     */
    private void updateNotification(String message, int status) {
        currentUtterance = message;
        if (DhammapadaService.getInstance() != null) {
            PendingIntent pendingIntent = DhammapadaService.createContentIntent(0, this);
            DhammapadaService.getInstance().updateNotification(message, !ttsReady ? -1 : status, pendingIntent);
        }
    }

    /**
     * The preview starts at the current size and typeface. OK applies and saves the preview's
     * size, and Close keeps the old one.
     */
    private void showTextSizeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        final TextSizePreview preview = new TextSizePreview(this);
        preview.setTypeface(SettingsActivity.getTypeface(this));
        preview.setTextSize(textSizeSp);
        dialog.setView(preview);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                textSizeSp = preview.getTextSize();
                applyTextSize();
                SettingsActivity.setVerseTextSize(MainActivity.this, textSizeSp);
            }
        });
        dialog.show();
        // Below ICE_CREAM_SANDWICH the dialog theme is applied by NotificationHelper after show().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NotificationHelper.applyDialogTheme(dialog, getTheme());
        }
    }

    /**
     * Shows the chosen background bitmap, passed through BitmapUtils.applyAlpha with 64 and
     * centered, behind the flipper pages. With the option off it clears the background.
     */
    private void applyBackground() {
        BitmapDrawable drawable;
        if (showBackgroundImage) {
            int resId = SettingsActivity.getBackgroundResource(this);
            Bitmap bitmap = BitmapUtils.applyAlpha(BitmapFactory.decodeResource(getResources(), resId), 64);
            drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setGravity(Gravity.CENTER);
        } else {
            drawable = null;
        }
        ViewCompatBase.setBackground(viewFlipper, drawable);
    }

    /**
     * Starts the chapter-reading chain by speaking the chapter label tagged CT. On success the
     * tag, the play state and verseIndex are set, and onUtteranceDone continues with
     * speakVerseText. A nonzero result shows a toast and leaves the state unchanged.
     */
    private void speakVerse(int index) {
        if (lastSpokenText.length() <= 0) {
            lastSpokenText = currentVerseLabel();
        }
        if (DhammapadaService.speak(lastSpokenText, 0, "CT") == 0) {
            updateNotification(currentUtterance, 1);
            speakButton.setImageResource(R.drawable.ic_full_pause);
            lastSpeechTag = "CT";
            paused = false;
            verseIndex = index;
        } else
            showToastOnUi(getString(R.string.voice_error));
    }

    /**
     * Example: 16sp on a display scaling sp by 2 is 32px, giving 12px top and 24px bottom padding.
     * Left and right padding are taken from primaryTextView and copied to all three text views.
     */
    private void applyTextSize() {
        int paddingLeft = primaryTextView.getPaddingLeft();
        int paddingRight = primaryTextView.getPaddingRight();
        float pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics());
        int paddingTop = (int) (0.375 * pxSize);
        int paddingBottom = (int) (0.75 * pxSize);

        secondaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        secondaryLabel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        primaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        primaryTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        secondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        secondaryTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Reads verseItems[verseIndex]. The body is parsed from HTML, each replacement rule valid for
     * this verse is applied as a case-insensitive regex, and the verse label and reference are put
     * in front.
     */
    private void speakVerseText() {
        VerseEntry entry = (VerseEntry) verseItems.get(verseIndex);
        String title = entry.reference;
        String body = NotificationHelper.fromHtml(entry.body.toString().replace("\n", "<br/>"), 0).toString();
        for (SelectionRule rule : (ArrayList<SelectionRule>) replacementRules) {
            if (rule.containsCode(chapterIndex, verseIndex)) {
                body = body.replaceAll("(?i)" + rule.title, rule.note);
            }
        }
        // Example: a reference 5-6 is spoken as 5, then separatorText (which has a space on each
        // side), then 6.
        String speechText = String.format("%s %s. %s", verseLabelText, title.replace("-", separatorText), body);
        // The tag "CV" + index lets onUtteranceStarted and resetTextColor parse the list position back
        // out with substring(2). For example, "CV7" is row 7.
        if (DhammapadaService.speak(speechText, 1, lastSpeechTag = ("CV" + verseIndex)) != 0) {
            showToastOnUi(getString(R.string.voice_error));
        }
    }

    /**
     * Pushes the settings typeface into the four adapters and the fixed text views and chooses the
     * title formats by measured width. updateDisplayMetrics calls it, so it reruns on every
     * configuration change.
     */
    private void applyTypeface() {
        Typeface typeface = SettingsActivity.getTypeface(this);

        chapterListAdapter.setTypeface(typeface);
        verseAdapter.setTypeface(typeface);
        searchAdapter.setTypeface(typeface);
        flaggedAdapter.setTypeface(typeface);

        titleView.setTypeface(typeface, Typeface.BOLD);
        previousChapterButton.setTypeface(typeface, Typeface.BOLD);
        chapterTitleButton.setTypeface(typeface, Typeface.BOLD);

        // Use the long title format only if 50 digits fit on the screen
        char[] chars = new char[50];
        Arrays.fill(chars, '0');
        String sampleText = new String(chars);
        // Chapter and verse title sizes are measured separately, so they can pick different
        // formats. The chapter list template uses the chapter one.
        chapterTitleFormat = TextLoader.measureTextWidth(sampleText, getResources().getDimensionPixelSize(R.dimen.chapter_size), typeface, Typeface.BOLD) < screenWidthPx
                ? longTitleFormat : shortTitleFormat;
        verseTitleFormat = TextLoader.measureTextWidth(sampleText, getResources().getDimensionPixelSize(R.dimen.verse_size), typeface, Typeface.BOLD) < screenWidthPx
                ? longTitleFormat : shortTitleFormat;

        HtmlEntryAdapter.setTemplate(chapterTitleFormat);

        verseLabel.setTypeface(typeface);
        // Example: 360dp at density 2 leaves (360 - 200) * 2 = 320px for the label. The minimum
        // width fits a 000-000 range but is capped at that maximum.
        int maxWidth = Math.round((screenWidthDp - 200.0F) * density);
        verseLabel.setMaxWidth(maxWidth);
        int textWidth = TextLoader.measureTextWidth(" 000-000 ", getResources().getDimensionPixelSize(R.dimen.verse_size), typeface, Typeface.NORMAL);
        if (textWidth > maxWidth) {
            textWidth = maxWidth;
        }
        verseLabel.setMinWidth(textWidth);
        primaryTextView.setTypeface(typeface);
        secondaryLabel.setTypeface(typeface, Typeface.ITALIC);
        referenceView.setTypeface(typeface);
        secondaryTextView.setTypeface(typeface);

        // Adapters are refreshed so list rows already drawn pick up the new typeface and title
        // template.
        if (chapterListAdapter != null)
            chapterListAdapter.notifyDataSetChanged();
        verseAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        flaggedAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the justify flag to both text views and both entry adapters, then refreshes all three
     * lists so visible rows redraw.
     */
    private void applyJustify() {
        primaryTextView.setJustified(justifyText);
        secondaryTextView.setJustified(justifyText);

        verseAdapter.setJustified(justifyText);
        verseAdapter.notifyDataSetChanged();
        flaggedAdapter.setJustified(justifyText);
        flaggedAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Speaks the shown body (primaryPlainText) with the valid replacement rules applied, tagged
     * VC. Only a successful start updates the notification and clears paused.
     */
    private void speakTranslation() {
        String speechText = primaryPlainText;
        for (SelectionRule rule : ((ArrayList<SelectionRule>) replacementRules)) {
            if (rule.containsCode(chapterIndex, verseIndex)) {
                speechText = speechText.replaceAll("(?i)" + rule.title, rule.note);
            }
        }
        speechText = String.format("%s %s. %s.", verseLabelText, referenceText.replace("-", separatorText), speechText);
        if (DhammapadaService.speak(speechText, 1, "VC") == 0) {
            updateNotification(currentUtterance, 1);
            paused = false;
        }
    }

    /**
     * Rereads the settings and applies only the values that differ from the cached fields. Right
     * after onCreate has loaded the same values, it changes nothing visible.
     */
    private void applySettings() {
        int result = SettingsActivity.getTypefaceSetting(this);
        if (result != typefaceIndex) {
            typefaceIndex = result;
            applyTypeface();
        }

        result = SettingsActivity.getVerseTextSize(this);
        if (textSizeSp != result) {
            textSizeSp = result;
            applyTextSize();
        }

        boolean screenOn = SettingsActivity.isKeepScreenOn(this);
        if (screenOn != keepScreenOn) {
            keepScreenOn = screenOn;
            if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        boolean showBackground = SettingsActivity.isShowBackground(this);
        int background = SettingsActivity.getAppBackground(this);
        if (showBackground != showBackgroundImage || background != backgroundIndex) {
            backgroundIndex = background;
            showBackgroundImage = showBackground;
            applyBackground();
        }

        // Copied every time, since only scheduleAutoAdvance's callers read it.
        autoAdvance = SettingsActivity.isTtsContinuous(this);

        boolean showPaliText = SettingsActivity.isVerseShowPali(this);
        boolean diacritics = SettingsActivity.isVerseDiacritics(this);
        boolean justified = SettingsActivity.isVerseJustified(this);
        boolean refresh = false;
        // Pali visibility, diacritics and justification change what showVerse renders and what
        // runSearch matches. A change to any of them reshows the verse and reruns an active
        // search.
        if (showPaliText != showSecondaryText) {
            showSecondaryText = showPaliText;
            refresh = true;
        }
        if (diacritics != showDiacritics) {
            showDiacritics = diacritics;
            searchAdapter.setShowDiacritics(diacritics);
            refresh = true;
        }
        if (justified != justifyText) {
            justifyText = justified;
            applyJustify();
            refresh = true;
        }
        if (refresh) {
            showVerse();
            if (searchQuery.length() > 0) {
                runSearch();
            }
        }
    }

    /**
     * Starts the page-4 chain by speaking the chapter label tagged VT, after which onUtteranceDone
     * speaks the translation as VC. It leaves paused untouched, because togglePlayback has already
     * cleared it.
     */
    private void speakChapterTitle() {
        if (lastSpokenText.length() <= 0) {
            lastSpokenText = currentVerseLabel();
        }
        if (DhammapadaService.speak(lastSpokenText, 0, "VT") == 0) {
            updateNotification(currentUtterance, 1);
            speakButton.setImageResource(R.drawable.ic_full_pause);
        } else {
            showToastOnUi(getString(R.string.voice_error));
        }
    }

    /**
     * Starts DhammapadaService only when no instance exists. Any failure to start is ignored,
     * leaving speech unavailable.
     */
    private void startPlaybackService() {
        try {
            if (DhammapadaService.getInstance() == null) {
                startService(new Intent(getApplicationContext(), DhammapadaService.class));
            }
        } catch (Exception e) {
        }
    }

    /**
     * When speaking, it pauses (keeping the notification text). Otherwise it starts the chain for
     * the current page: page 3 reads the chapter from its first verse, and page 4 reads the shown
     * verse. It does nothing until TTS is ready.
     */
    private void togglePlayback() {
        if (ttsReady) {
            if (DhammapadaService.isSpeaking()) {
                paused = true;
                speakButton.setImageResource(R.drawable.ic_full_play);
                updateNotification(currentUtterance, 0);
                stopSpeechService(false);
            } else {
                paused = false;
                switch (viewFlipper.getDisplayedChild()) {
                    case 3:
                        speakVerse(0);
                        break;
                    case 4:
                        speakChapterTitle();
                        break;
                }
            }
        }
    }

    /**
     * Blanks the notification text with status -1, without touching the engine.
     */
    private void stopPlayback() {
        if (DhammapadaService.getInstance() != null) {
            PendingIntent pendingIntent = DhammapadaService.createContentIntent(0, this);
            DhammapadaService.getInstance().updateNotification("", -1, pendingIntent);
        }
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * chapterList is 0-based, so chapter n reads entry n-1. Both header buttons get the same text,
     * built from name, subtitle and verse title with verseTitleFormat.
     */
    private void updateChapterTitles() {
        if (chapterIndex > 0) {
            PlainEntry entry = (PlainEntry) chapterList.get(chapterIndex - 1);
            chapterName = entry.label;
            chapterSubtitle = entry.body;
            verseTitle = entry.note;
            previousChapterButton.setText(String.format(verseTitleFormat, chapterName, chapterSubtitle, verseTitle));
            chapterTitleButton.setText(String.format(verseTitleFormat, chapterName, chapterSubtitle, verseTitle));
        }
    }

    /**
     * Only links carrying the note prefix are replaced, and other URLSpans stay. Each span's range
     * is read before removal, so the NoteLinkSpan covers exactly the same text.
     */
    private void replaceUrlSpans(TextView footer) {
        // Replace the note links by spans that open the note in this activity
        SpannableString text = (SpannableString) footer.getText();
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan urlSpan : spans) {
            if (urlSpan.getURL().startsWith("content://com.nortetra.dhammapada.es")) {
                int start = text.getSpanStart(urlSpan);
                int end = text.getSpanEnd(urlSpan);
                text.removeSpan(urlSpan);
                text.setSpan(new NoteLinkSpan(urlSpan.getURL()), start, end, 0);
            }
        }
    }

    /**
     * Maps the negative codes -1 to -9 returned by speech setup calls to their messages. Any other
     * value gives the generic voice error.
     */
    private String errorMessageFor(int code) {
        int messageId;
        switch (code) {
            case -9:
                messageId = R.string.ttos_wrong_rate;
                break;
            case -8:
                messageId = R.string.ttos_wrong_pitch;
                break;
            case -7:
                messageId = R.string.ttos_wrong_lang;
                break;
            case -6:
                messageId = R.string.ttos_missing_both;
                break;
            case -5:
                messageId = R.string.ttos_missing_variant;
                break;
            case -4:
                messageId = R.string.ttos_missing_country;
                break;
            case -3:
                messageId = R.string.ttos_missing_language;
                break;
            case -2:
                messageId = R.string.ttos_no_test_data;
                break;
            case -1:
                messageId = R.string.ttis_no_engine;
                break;
            default:
                messageId = R.string.voice_error;
                break;
        }
        return getString(messageId);
    }

    /**
     * Example: chapter 3 gives the chapter label, then 3 and a period, then the chapter's verse
     * title.
     */
    private String currentVerseLabel() {
        return String.format("%s %d. %s", chapterLabelText, Integer.valueOf(chapterIndex), verseTitle);
    }

    /**
     * Dispatches the ids from the drawer, the popup menu and the options menu. It always returns
     * true, so onOptionsItemSelected never falls back to the superclass.
     */
    public boolean onMenuItemSelected(int id) {
        if (id == R.id.action_search) {
            searchClickListener.onClick(searchButton);
        } else if (id == R.id.action_preferences) {
            showTextSizeDialog();
        } else if (id == R.id.action_return) {
            // Example: 312 unpacks to chapter 3 and verse 12 and opens page 4. A stored 0 means no
            // bookmark and leaves the page unchanged.
            int bookmark = SettingsActivity.getBookmark(this);
            if (bookmark != 0) {
                int chapter = bookmark / 100;
                chapterIndex = chapter;
                verseIndex = bookmark % 100;
                if (chapter != 0) {
                    loadChapter(chapter);
                    verseListView.setSelection(verseIndex);
                }
                showPage(4, 0, 0);
                showVerse();
            }
        } else if (id == R.id.action_home) {
            showPage(2, 0, 0);
        } else if (id == R.id.action_find) {
            // Page 1 lists flagged verses and is refilled on every visit.
            showPage(1, R.anim.push_in, R.anim.push_out);
            loadFlaggedVerses();
        } else if (id == R.id.action_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 4);
        } else if (id == R.id.action_about) {
            showAboutDialog();
        } else if (id == R.id.action_rate_app) {
            PlayStoreOpener.openPlayStore(getApplicationContext(), getPackageName());
        } else if (id == R.id.action_share_app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT,
                    "http://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
        } else if (id == R.id.action_exit && !toastShown) {
            toastShown = true;
            try {
                View layout = getLayoutInflater().inflate(R.layout.item_toast,
                        (ViewGroup) findViewById(R.id.toast_layout_root));
                TextView text = (TextView) layout.findViewById(R.id.toast_text_view);
                text.setTypeface(SettingsActivity.getTypeface(this), Typeface.BOLD);
                SpannableStringBuilder toastText = new SpannableStringBuilder();
                if (showSecondaryText) {
                    String chineseMessage = getString(R.string.app_description_zh);
                    if (!showDiacritics)
                        chineseMessage = TextLoader.removeDiacritics(chineseMessage);
                    toastText.append(chineseMessage);
                    toastText.setSpan(new StyleSpan(Typeface.ITALIC), 0, chineseMessage.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    toastText.append(" \n");
                }
                toastText.append(getString(R.string.app_description));
                // The shadow radius is an eighth of the text size and covers the whole toast text.
                toastText.setSpan(new ShadowStyle(Math.round(text.getTextSize() / 8.0F), 0, 0, NotificationHelper.getColor(this, R.color.toast_shadow)),
                        0, toastText.length(), 0);
                text.setText(toastText);
                Toast toast = new Toast(this);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500L);
            } catch (Exception e) {
                finish();
            }
        }
        return true;
    }

    /**
     * Strips the note prefix to get the linked word. It shows the note of the first rule whose
     * title equals the word ignoring case and whose codes cover this verse, or this chapter with
     * noteChapter. With no match, nothing is shown.
     */
    protected void onNoteLinkClicked(String noteLink) {
        if (noteLink != null && noteLink.startsWith("content://com.nortetra.dhammapada.es/note/")) {
            String word = noteLink.substring("content://com.nortetra.dhammapada.es/note/".length());
            for (SelectionRule rule : (ArrayList<SelectionRule>) noteEntries) {
                if (!rule.containsCode(chapterIndex, verseIndex) && !rule.allowsCode(chapterIndex, noteChapter)
                        || rule.title.compareToIgnoreCase(word) != 0)
                    continue;
                showNoteDialog(this, rule.note);
                return;
            }
        }
    }

    /**
     * True when the stored flag bits of a chapter are positive. loadFlaggedVerses uses it to skip
     * chapters without flags.
     */
    boolean hasChapterFlags(int chapter) {
        return SettingsActivity.getFavorite(this, chapter) > 0L;
    }

    /**
     * Moves the shared highlightSpan to the range from startIndex up to endIndex in
     * secondaryTextView. An end beyond the text length is ignored and leaves the previous
     * highlight in place.
     */
    public void highlightRange(int startIndex, int endIndex) {
        if (secondaryTextView != null) {
            Spannable text = (Spannable) secondaryTextView.getText();
            if (text != null && endIndex <= text.length())
                text.setSpan(highlightSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Reads all 26 chapter values once. isFlagged and setVerseFlag assume every chapter key is
     * present.
     */
    void loadFlagMap() {
        flagMap = new LongObjectMap();
        for (int i = 1; i <= 26; i++) {
            flagMap.put(i, SettingsActivity.getFavorite(this, i));
        }
    }

    /**
     * Clears the list first, so the page shows its empty view until the background pass returns.
     */
    void loadFlaggedVerses() {
        flaggedAdapter.clear();
        flaggedAdapter.notifyDataSetChanged();
        // The list is filled in doInBackground and copied into flaggedItems in handleResult, so the
        // adapter's list is only changed after the background work.
        final ArrayList favorites = new ArrayList<>();
        favorites.clear();
        // Load in the background
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            @Override
            protected Integer doInBackground() {
                int count = 0;
                for (int i = 1; i <= 26; i++) {
                    if (hasChapterFlags(i)) {
                        ArrayList chapterItems = TextLoader.loadItems(MainActivity.this, i);
                        for (int j = 0; j < chapterItems.size(); j++) {
                            if (isFlagged(i, j)) {
                                VerseEntry item = (VerseEntry) chapterItems.get(j);
                                item.label = ((PlainEntry) chapterList.get(i - 1)).note;
                                favorites.add(item);
                                count++;
                            }
                        }
                        chapterItems.clear();
                    }
                }
                return count;
            }

            protected void handleResult(Integer result) {
                // With zero results the emptied adapter stays empty and the empty view shows.
                if (result.intValue() > 0) {
                    flaggedItems.addAll(favorites);
                    flaggedAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Searches all chapters for searchQuery on a background task and fills page 0. The label above
     * the list shows the query in bold italic.
     */
    void runSearch() {
        TextView label = (TextView) findViewById(R.id.query_label);
        String message = getString(R.string.query_label);
        SpannableString text = new SpannableString(message + " " + searchQuery);
        text.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), message.length(), text.length(), 0);
        label.setText(text);
        searchAdapter.clear();
        searchAdapter.notifyDataSetChanged();
        searchAdapter.setHighlight(searchQuery);
        emptySearchView.setText(R.string.searching_verses);
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            // The task keeps its own chapter counter and result list, which are handed to the
            // adapter on the UI side in handleResult.
            int chapter = 1;
            ArrayList matchedItems = new ArrayList<>();

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            @Override
            protected Integer doInBackground() {
                int count = 0;
                for (; chapter <= 26; chapter++) {
                    ArrayList chapterItems = TextLoader.loadItems(MainActivity.this, chapter);
                    // The \Q...\E quoting makes the query literal, and (?is) makes matching
                    // case-insensitive with . crossing line breaks. Example: the query a.b matches
                    // only the literal text a.b, wherever it appears in the body.
                    String regex = "\\Q" + searchQuery + "\\E";
                    for (int j = 0; j < chapterItems.size(); j++) {
                        VerseEntry item = (VerseEntry) chapterItems.get(j);
                        boolean found = TextLoader.removeDiacritics(item.body.toString()).matches("(?is).*" + regex + ".*");
                        // Pali text is searched only when it is shown. Both texts are searched
                        // with diacritics removed, as searchQuery is in showSearchDialog.
                        if (!found && showSecondaryText) {
                            found = TextLoader.removeDiacritics(item.paliText).matches("(?is).*" + regex + ".*");
                        }
                        if (found) {
                            item.label = ((PlainEntry) chapterList.get(chapter - 1)).note;
                            matchedItems.add(item);
                            count++;
                        }
                    }
                    chapterItems.clear();
                }
                return count;
            }

            protected void handleResult(Integer result) {
                if (result.intValue() > 0) {
                    for (int i = 0; i < matchedItems.size(); i++) {
                        searchAdapter.add((VerseEntry) matchedItems.get(i));
                    }
                    searchAdapter.notifyDataSetChanged();
                } else {
                    // Replaces the searching text, so the empty view reports no results.
                    emptySearchView.setText(R.string.no_search_results);
                }
            }
        });
    }

    /**
     * Safe against a missing view, and removes the single shared span wherever it was set.
     */
    public void clearHighlight() {
        if (secondaryTextView == null)
            return;
        Spannable text = (Spannable) secondaryTextView.getText();
        if (text != null) {
            text.removeSpan(highlightSpan);
        }
    }

    /**
     * Writes one chapter's bit set back to settings, so each flag change is stored at once.
     */
    void saveFlagMap(int index) {
        SettingsActivity.setFavorite(this, index, (Long) flagMap.get(index));
    }

    /**
     * Example: flags 5 (verses 0 and 2), selecting verse 1 gives 5 | 2 = 7, and clearing verse 2
     * gives 7 & ~4 = 3. The new value is stored and saved at once.
     */
    void setVerseFlag(int chapter, int verse, boolean selected) {
        // Each chapter keeps its flagged verses as bits of one long value
        long flags;
        if (selected) {
            flags = (Long) flagMap.get(chapter) | (1L << verse);
        } else {
            flags = (Long) flagMap.get(chapter) & ~(1L << verse);
        }
        flagMap.put(chapter, flags);
        saveFlagMap(chapter);
    }

    /**
     * Switches the flipper page, stopping any running speech and clearing its notification first.
     * An animation id of 0 removes that animation; a negative out id keeps the current one.
     */
    void showPage(int id, int animationIn, int animationOut) {
        if (DhammapadaService.isSpeaking())
            stopSpeechService(true);
        if (animationIn == 0) {
            viewFlipper.setInAnimation(null);
        } else {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, animationIn));
        }
        if (animationOut == 0) {
            viewFlipper.setOutAnimation(null);
        } else if (animationOut > 0) {
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, animationOut));
        }
        viewFlipper.setDisplayedChild(id);

        // Flag and bookmark buttons appear only on page 4, where the search button is hidden.
        flagButton.setVisibility(id == 4 ? View.VISIBLE : View.GONE);
        flagIconButton.setVisibility(id == 4 ? View.VISIBLE : View.GONE);
        searchButton.setVisibility(id == 4 ? View.GONE : View.VISIBLE);
        bookmarkButton.setVisibility(id != 4 ? View.GONE : View.VISIBLE);

        updateSpeakButton();
        updateNotificationText();
    }

    /**
     * Shows the about layout with its version label and spins its icon once every 7.2 seconds,
     * forever. Theming or animation errors are ignored, and the dialog stays open.
     */
    void showAboutDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View layout = getLayoutInflater().inflate(R.layout.dialog_about, null);
        ((TextView) layout.findViewById(R.id.revision_label)).setText(String.format("%s %s", getString(R.string.version_label), "2.1.0"));
        dialog.setView(layout);
        dialog.show();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                NotificationHelper.applyDialogTheme(dialog, getTheme());
            }
            Animation rotate = new RotateAnimation(0.0F, 359.5F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            rotate.setDuration(7200L);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            ((ImageView) dialog.findViewById(R.id.icon_view)).startAnimation(rotate);
        } catch (Exception e) {
        }
    }

    // Highlights the part whose utterance has started
    @Override
    public void onUtteranceStarted(final String tag) {
        // Both speech state fields are set on the calling thread before the view work is posted.
        speechPaused = false;
        speechStarted = true;
        // The view work is posted with runOnUiThread, so it runs on the UI thread whichever thread
        // calls back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView view;
                if (tag.equals("CT")) {
                    view = previousChapterButton;
                } else if (tag.equals("VT")) {
                    view = chapterTitleButton;
                } else if (tag.startsWith("CV")) {
                    // CV rows are marked by checking them instead of coloring, and the list
                    // centers on them. The adapter's filter draws checked rows highlighted.
                    int position = Integer.parseInt(tag.substring(2));
                    verseListView.setItemChecked(position, true);
                    ListCompat.centerItem(verseListView, position);
                    return;
                } else if (tag.equals("VC")) {
                    // VC covers the whole body, so the scroll brings the entire primaryTextView
                    // into view.
                    scrollToRange(primaryTextView.getTop(), primaryTextView.getTop() + primaryTextView.getHeight());
                    view = primaryTextView;
                } else {
                    if (tag.startsWith("VS")) {
                        // The range comes from the pager's previous and current positions, which
                        // bracket the sentence just handed to the engine.
                        int start = speechController.getPreviousPosition();
                        int end = speechController.getPosition();
                        highlightRange(start, end);
                        Layout displayLayout = secondaryTextView.getLayout();
                        if (displayLayout != null) {
                            // Line positions are relative to secondaryTextView. Adding
                            // primaryContainer's height and the top padding places them in the
                            // scroll content, and the bottom also includes the line's descent.
                            int top = displayLayout.getLineTop(displayLayout.getLineForOffset(start))
                                    + primaryContainer.getHeight() + secondaryTextView.getPaddingTop();
                            int endLine = displayLayout.getLineForOffset(end);
                            int bottom = displayLayout.getLineBottom(endLine) + displayLayout.getLineDescent(endLine)
                                    + primaryContainer.getHeight() + secondaryTextView.getPaddingTop();
                            scrollToRange(top, bottom);
                        }
                    }
                    return;
                }
                view.setTextColor(highlightColor);
            }
        });
    }

    /**
     * On the main thread it shows the toast directly; otherwise it posts the same toast to the UI
     * thread.
     */
    void showToast(final String message) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onUtteranceStopped(String tag, boolean interrupted) {
        speechPaused = interrupted;
        resetChoiceText(tag);
        updateSpeakButton();
    }

    @Override
    public void onTtsInit(int status) {
        try {
            if (status == 0) {
                initTts();
            } else if (TextToSpeechCompat.installTtsData(this) == -1 && SettingsActivity.isTtsAskInstall(this)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                final View view = View.inflate(this, R.layout.dialog_tts_issue, null);
                alertBuilder.setView(view);
                alertBuilder.setTitle(R.string.tts_not_installed);
                alertBuilder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayStoreOpener.openPlayStore(getApplicationContext(), "com.google.android.tts");
                    }
                });
                alertBuilder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do not ask again if the box is checked
                        if (((CheckBox) view.findViewById(R.id.alert_checkbox)).isChecked()) {
                            SettingsActivity.setTtsAskInstall(MainActivity.this, false);
                        }
                    }
                });
                alertBuilder.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Styles the message with the settings typeface and verse text size after show(), once the
     * dialog's message view can be found.
     */
    public void showNoteDialog(final Context context, final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new AlertDialog.Builder(context)
                        .setMessage(NotificationHelper.fromHtml(s, 0))
                        .setTitle(R.string.title_word_translation)
                        .setIcon(R.drawable.ic_info)
                        .create();
                dialog.show();
                TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
                msgView.setTypeface(SettingsActivity.getTypeface(context));
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.textSizeSp);
            }
        });
    }

    @Override
    public void onPositionPicked(int chapter, int verse) {
        // Toggles the bit for that verse and saves the chapter immediately.
        setVerseFlag(chapter, verse, !isFlagged(chapter, verse));
    }

    /**
     * Opens the query dialog. OK stores the query, switches to page 0 if needed and starts
     * runSearch.
     */
    void showSearchDialog() {
        final InputDialog dialog = new InputDialog(this);
        dialog.setIcon(R.drawable.ic_action_search);
        dialog.setTitle(R.string.action_search);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Diacritics are stripped from the query, matching how runSearch strips
                        // them from the texts.
                        searchQuery = TextLoader.removeDiacritics(dialog.getInputText());
                        if (viewFlipper.getDisplayedChild() != 0)
                            showPage(0, R.anim.push_in, R.anim.push_out);
                        runSearch();
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                    }
                }
        );
        dialog.show();
        // OK starts disabled, and afterTextChanged enables it at minSearchLength characters.
        // Example: with 3, typing ab keeps it disabled and abc enables it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        final EditText text = dialog.getInputField();
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(editable.length() >= minSearchLength);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        // The previous query is prefilled with the caret at its end. Setting the text also runs
        // the watcher, so OK is enabled when the query is long enough.
        if (searchQuery.length() > 0) {
            text.setText(searchQuery);
            text.setSelection(searchQuery.length());
        }
        // Posted so the focus request and the DPAD_CENTER key-up reach the field after the dialog
        // has been laid out.
        text.post(new Runnable() {
            @Override
            public void run() {
                text.requestFocus();
                text.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        });
    }

    @Override
    public void onRowAction(int chapter, int verse) {
        // Called by the flagged list's row action. It only clears the flag; the list itself is not
        // reloaded here.
        setVerseFlag(chapter, verse, false);
    }

    // Called when an utterance has been spoken; continues with the next part
    @Override
    public void onUtteranceDone(String tag) {
        // Chains the next utterance from the finished tag: CT leads to CV for verseIndex, each CV
        // to the next verse until the last, VT to VC, and VS to the next sentence. At a chain's
        // end the notification goes idle and, with autoAdvance, scheduleAutoAdvance moves on.
        // While paused only the color is reset.
        resetChoiceText(tag);
        if (paused) {
            return;
        }
        if (tag.startsWith("CV")) {
            // Last verse?
            if (verseIndex >= verseItems.size() - 1) {
                updateNotification(currentUtterance, 0);
                updateSpeakButton();
                if (!autoAdvance)
                    return;
                scheduleAutoAdvance();
                return;
            }
            // Not the last verse yet: advance and fall through to speakVerseText for the next row.
            verseIndex++;
        } else if (tag.equals("VC")) {
            updateNotification(currentUtterance, 0);
            updateSpeakButton();
            if (!autoAdvance) {
                return;
            }
            scheduleAutoAdvance();
            return;
        } else if (tag.startsWith("VS")) {
            if (speakNextSentence() >= 0) {
                return;
            }
            updateNotification(currentUtterance, 0);
            updateSpeakButton();
            if (!autoAdvance) {
                return;
            }
            scheduleAutoAdvance();
            return;
        } else if (tag.equals("VT")) {
            speakTranslation();
            return;
        } else if (!tag.equals("CT")) {
            return;
        }
        speakVerseText();
    }

    public void showToastOnUi(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean isFlagged(int chapter, int verse) {
        // Example: verse 5 tests mask 1L << 5 = 32 against the chapter's stored bits.
        return ((1L << verse) & (Long) flagMap.get(chapter)) > 0L;
    }

    @Override
    public void onUtteranceError(final String tag, int result) {
        // The color reset runs on the UI thread. The speak button, notification and toast helpers
        // post their own UI work.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetTextColor(tag);
            }
        });
        updateSpeakButton();
        updateNotificationText();
        showToast(errorMessageFor(result));
    }

    /**
     * Returns -10 when the pager has no further sentence. That value lets onUtteranceDone tell the
     * end of text apart from a speak result of 0 (started).
     */
    int speakNextSentence() {
        if (speechController.hasNext()) {
            // The pager's labeled position becomes the tag, and the handlers treat tags starting
            // with VS as sentences.
            int result = DhammapadaService.speak(speechController.nextSentence(), 0, speechController.getLabeledPosition());
            if (result != 0)
                showToast(getString(R.string.voice_error) + ": " + result);
            return result;
        }
        return -10;
    }

    public void initTts() {
        boolean ready = false;
        try {
            // The first pass picks currentLocale. It uses the app's language and country when the
            // engine reports them available, saving that as the setting if none was saved.
            // Otherwise it uses the saved locale or the app's one, with a language-only locale as
            // the last fallback.
            currentLocale = SettingsActivity.getTtsLocale(this);
            Locale locale = new Locale(languageCode, getString(R.string.country_code));
            int available = DhammapadaService.checkLanguage(locale);
            if (available >= 1) {
                if (currentLocale == null) {
                    SettingsActivity.setTtsLanguage(this, String.format("%s_%s", locale.getLanguage(), locale.getCountry()));
                }
                currentLocale = locale;
            } else {
                Locale[] availableLocales = Locale.getAvailableLocales();
                if (currentLocale == null) {
                    currentLocale = new Locale(languageCode, getString(R.string.country_code));
                }
                for (Locale candidate : availableLocales) {
                    try {
                        if (candidate.getLanguage().equals(languageCode) && DhammapadaService.checkLanguage(candidate) >= 1 && currentLocale == null) {
                            currentLocale = candidate;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (currentLocale == null) {
                currentLocale = new Locale(languageCode);
            }
        } catch (Exception e) {
            // Any failure in the first pass returns without touching ttsReady.
            return;
        }
        int result = -2;
        try {
            try {
                // The second pass applies the saved locale: a saved voice wins on LOLLIPOP and
                // above, otherwise setLanguage is used. With no saved locale the result stays -2
                // and the unavailable toast appears. On a first run the first pass has already
                // stored the app locale for this read.
                Locale locale = SettingsActivity.getTtsLocale(this);
                VoiceInfo voice = SettingsActivity.getTtsVoice(this);
                ttsVoice = voice;
                if (locale != null) {
                    currentLocale = locale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && voice != null) {
                        result = DhammapadaService.setVoice(voice);
                    } else {
                        result = DhammapadaService.setLanguage(locale);
                    }
                } else {
                    result = -2;
                }
                speechController.setLocale(currentLocale);
            } catch (Exception e) {
            }
            // A nonnegative result marks TTS ready and shows the speak button.
            if (result >= 0) {
                ready = true;
            }
            ttsReady = ready;
            if (ready) {
                updateSpeakButton();
            } else if (result == -2) {
                showToastOnUi(getString(R.string.tts_unavailable));
            }
        } catch (Exception e) {
        }
    }

    void stopSpeaking() {
        stopSpeechService(true);
    }

    /**
     * Resets the pager, then updates the notification: cleared with status -1 when
     * clearNotification is set, or kept with status 0 otherwise. Only after that is the engine
     * stopped.
     */
    void stopSpeechService(boolean clearNotification) {
        speechController.reset();
        String message;
        int status;
        if (clearNotification) {
            stopPlayback();
            message = "";
            status = -1;
        } else {
            message = currentUtterance;
            status = 0;
        }
        updateNotification(message, status);
        DhammapadaService.stopSpeaking();
    }

    /**
     * Undoes onUtteranceStarted for a tag. CT, VT and VC views get normalTextColor, a CV row is
     * unchecked on the UI thread, and a VS range loses its highlight. The color change itself runs
     * on the calling thread, so callers post it.
     */
    void resetTextColor(String tag) {
        TextView view;
        if (tag.equals("CT")) {
            view = previousChapterButton;
        } else if (tag.equals("VT")) {
            view = chapterTitleButton;
        } else if (tag.equals("VC")) {
            view = primaryTextView;
        } else {
            if (tag.startsWith("CV")) {
                final int position = Integer.parseInt(tag.substring(2));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verseListView.setItemChecked(position, false);
                    }
                });
                return;
            }
            if (tag.startsWith("VS")) {
                clearHighlight();
            }
            return;
        }
        view.setTextColor(normalTextColor);
    }

    /**
     * Example: viewport height 800 at scrollY 0, range 700 to 900 scrolls to 100 so the end meets
     * the bottom. A range starting above the viewport scrolls to its start instead.
     */
    public void scrollToRange(final int startIndex, final int endIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (secondaryTextView.getLayout() != null) {
                    if (endIndex > contentScrollView.getScrollY() + contentScrollView.getHeight()
                            || endIndex - startIndex > contentScrollView.getHeight()) {
                        contentScrollView.scrollTo(0, endIndex - contentScrollView.getHeight());
                    } else if (startIndex < contentScrollView.getScrollY()) {
                        contentScrollView.scrollTo(0, startIndex);
                    }
                }
            }
        });
    }

    /**
     * Page 3 shows chapter and verse title, and page 4 adds the verse label and reference. Other
     * pages show the generic title with status -1.
     */
    void updateNotificationText() {
        String title;
        if (viewFlipper.getDisplayedChild() == 3)
            title = String.format("%s. %s", chapterName, verseTitle);
        else if (viewFlipper.getDisplayedChild() == 4) {
            title = String.format("%s. %s - %s %s", chapterName, verseTitle, verseLabelText, referenceText);
        } else {
            updateNotification(getString(R.string.notification_title), -1);
            return;
        }
        updateNotification(title, 0);
    }

    /**
     * Posts resetTextColor to the UI thread for callbacks that arrive on other threads.
     */
    void resetChoiceText(final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetTextColor(tag);
            }
        });
    }

    /**
     * Stops speech only when paused, so an auto-advance during playback keeps going into the new
     * chapter. Page 4 shows verse 0 through showVerse, which restarts speech itself; other pages
     * select row 0 and restart speech here.
     */
    void nextChapter() {
        if (chapterIndex >= 26) {
            return;
        }
        if (paused) {
            stopSpeaking();
        }

        chapterIndex++;
        loadChapter(chapterIndex);
        verseIndex = 0;
        if (viewFlipper.getDisplayedChild() == 4)
            showVerse();
        else {
            verseListView.setSelection(verseIndex);
            updateNotificationText();

            // Automatically speak when the speak button is on
            if (ttsReady && !paused)
                togglePlayback();
        }
    }

    /**
     * Stops current speech first. It moves to the next verse, or past the last verse into
     * nextChapter.
     */
    void nextVerse() {
        if (ttsReady && DhammapadaService.isSpeaking())
            stopSpeaking();

        // Last verse?
        if (verseIndex < verseItems.size() - 1) {
            verseIndex++;
            showVerse();
        } else {
            nextChapter();
        }
    }

    /**
     * On page 4 it lands on the last verse of the previous chapter, so stepping back across
     * chapters is continuous. Other pages go to row 0.
     */
    void previousChapter() {
        if (chapterIndex <= 1) {
            return;
        }
        if (paused) {
            stopSpeaking();
        }
        chapterIndex--;
        loadChapter(chapterIndex);

        if (viewFlipper.getDisplayedChild() == 4) {
            verseIndex = verseItems.size() - 1;
            showVerse();
        } else {
            verseIndex = 0;
            verseListView.setSelection(0);
            updateNotificationText();

            // Automatically speak when the speak button is on
            if (ttsReady && !paused)
                togglePlayback();
        }
    }

    /**
     * At verse 0 it falls back to previousChapter, which shows that chapter's last verse on page
     * 4.
     */
    void previousVerse() {
        if (ttsReady && DhammapadaService.isSpeaking())
            stopSpeaking();

        // First verse?
        if (verseIndex > 0) {
            verseIndex--;
            showVerse();
        } else {
            previousChapter();
        }
    }

    /**
     * Returns true when it handled the press. The drawer closes first, pages 0 and 1 go to the
     * chapter list, and pages 3 and 4 step one page down. Page 2 runs the exit action and returns
     * false.
     */
    public boolean handleBackPress() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        int displayedChild = viewFlipper.getDisplayedChild();
        if (displayedChild == 0 || displayedChild == 1) {
            showPage(2, R.anim.push_in, R.anim.push_out);
            chapterListView.setSelection(chapterIndex - 1);
            return true;
        }
        // Example: page 4 goes back to page 3, which reselects and centers the current verse row.
        if (displayedChild > 2) {
            int index = displayedChild - 1;
            showPage(index, R.anim.pull_in, R.anim.pull_out);
            if (index == 2)
                chapterListView.setSelection(chapterIndex - 1);
            else if (index == 3) {
                verseListView.setSelection(verseIndex);
                ListCompat.centerItem(verseListView, verseIndex);
                verseAdapter.notifyDataSetChanged();
            }
            return true;
        }
        onMenuItemSelected(R.id.action_exit);
        return false;
    }

    /**
     * Example: 1080px wide at density 3 gives 360dp. Background, typeface, justification and
     * titles are then reapplied, since title formats and label widths depend on the width.
     */
    public void updateDisplayMetrics() {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        density = displaymetrics.density;
        int widthPixels = displaymetrics.widthPixels;
        screenWidthPx = widthPixels;
        screenWidthDp = widthPixels / density;
        screenHeightDp = displaymetrics.heightPixels / density;

        applyBackground();
        applyTypeface();
        applyJustify();
        updateChapterTitles();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 4 is the settings screen throughout this class.
            if (requestCode == 4) {
                applySettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String ttsVoiceName = SettingsActivity.getTtsVoiceName(this);
                    // TTS is reinitialised when the saved voice name differs from the voice in
                    // use.
                    if (ttsVoice == null || !ttsVoiceName.equals(ttsVoice.getName())) {
                        initTts();
                    }
                }
            }
        } else if (requestCode == 4 && resultCode == RESULT_FIRST_USER) {
            // Restart the Activity
            restartIntent = new Intent(this, MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extras use the keys restoreState reads. The restart intent has no launcher
            // category, so the new instance passes them through onNewIntent to restoreState.
            Bundle extras = new Bundle();
            extras.putInt("CHAPTER", chapterIndex);
            extras.putInt("VERSE", verseIndex);
            extras.putInt("VIEW", viewFlipper.getDisplayedChild());
            extras.putString("SEARCH", searchQuery);
            extras.putInt("SETTINGS", 1);
            restartIntent.putExtras(extras);
            // With restartIntent set, onPause and onDestroy leave speech and the service running
            // across the restart.
            finish();
            overridePendingTransition(0, 0);
            startActivity(restartIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplayMetrics();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so every view is inflated with it.
        SettingsActivity.applyTheme(this, this);
        super.onCreate(savedInstanceState);
        keepScreenOn = SettingsActivity.isKeepScreenOn(this);
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        initViews();
        selectedThemeIndex = SettingsActivity.getAppTheme(this);
        typefaceIndex = SettingsActivity.getTypefaceSetting(this);
        showBackgroundImage = SettingsActivity.isShowBackground(this);
        backgroundIndex = SettingsActivity.getAppBackground(this);
        autoAdvance = SettingsActivity.isTtsContinuous(this);
        textSizeSp = SettingsActivity.getVerseTextSize(this);
        showSecondaryText = SettingsActivity.isVerseShowPali(this);
        showDiacritics = SettingsActivity.isVerseDiacritics(this);
        justifyText = SettingsActivity.isVerseJustified(this);

        highlightColor = (selectedThemeIndex == 0) ? getResources().getColor(R.color.highlight_light) : getResources().getColor(R.color.highlight_dark);
        normalTextColor = (selectedThemeIndex == 0) ? getResources().getColor(R.color.text_light) : getResources().getColor(R.color.text_dark);

        highlightSpan = new ForegroundColorSpan(highlightColor);
        languageCode = getString(R.string.language_code);
        longTitleFormat = getString(R.string.annotations);
        shortTitleFormat = getString(R.string.notes);
        chapterLabelText = getString(R.string.chapter_label);
        verseLabelText = getString(R.string.verse_label);
        separatorText = " " + getString(R.string.verse_separator) + " ";
        // Sets the process default Locale to the app's language and country, which String.format
        // then uses.
        Locale.setDefault(new Locale(languageCode, getString(R.string.country_code)));

        // With the zh language code, even one character is enough to search.
        if (isChineseLocale())
            minSearchLength = 1;

        primaryContainer = (LinearLayout) findViewById(R.id.top_container);
        secondaryContainer = (LinearLayout) findViewById(R.id.bottom_container);
        contentScrollView = (ScrollView) findViewById(R.id.vertical_scroll_view);

        menuButton = (ImageButton) findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });

        titleView = (TextView) findViewById(R.id.heading_label);
        SpannableString title = new SpannableString(getString(R.string.app_name));
        // The title gets a translucent black outline whose width is an eighth of its text size.
        title.setSpan(new OutlineSpan(Color.argb(96, 0, 0, 0), titleView.getTextSize() / 8.0F), 0, title.length(), 0);
        titleView.setText(title);

        chapterListView = (ListView) findViewById(R.id.chapter_list_view);
        // Flag bits are loaded before the lists that show flags are set up, since isFlagged reads
        // them.
        loadFlagMap();
        // Load the word lists in the background
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            @Override
            protected Integer doInBackground() {
                loadWordLists();
                return 0;
            }

            // Nothing to do when loading finishes; the lists are read later when links or speech
            // need them.
            protected void handleResult(Integer result) {
            }
        });
        transformFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(Matcher match, String url) {
                // The matched word becomes the id of the note
                return "com.nortetra.dhammapada.es/note/" + match.group(0);
            }
        };

        urlMatchFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence cs, int start, int end) {
                // Outside Chinese, only whole words are linked
                if (!isChineseLocale()) {
                    // Example: with a note titled art, the art inside part is rejected because the
                    // letter p comes right before it.
                    if (start > 0 && Character.isLetterOrDigit(cs.charAt(start - 1)))
                        return false;
                    if (end < cs.length() && Character.isLetterOrDigit(cs.charAt(end)))
                        return false;
                }
                return true;
            }
        };
        chapterList = TextLoader.loadIndex(this);
        chapterListAdapter = new HtmlEntryAdapter(this, R.layout.item_chapter, chapterList);
        chapterListView.setAdapter(chapterListAdapter);
        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are 0-based while chapters start at 1, so row 0 opens chapter 1.
                int chapter = position + 1;
                if (chapterIndex != chapter) {
                    chapterIndex = chapter;
                    loadChapter(chapterIndex);
                }
                verseIndex = 0;
                verseListView.setSelection(verseIndex);
                verseAdapter.notifyDataSetChanged();
                showPage(3, R.anim.fade_in, R.anim.fade_out);
            }
        });
        verseItems = new ArrayList<>();
        verseAdapter = new VerseEntryAdapter(this, R.layout.item_verse, verseItems);
        verseAdapter.setJustified(justifyText);
        verseAdapter.setHighlightColor(highlightColor);
        verseAdapter.setClickListener(this);
        verseListView = (ListView) findViewById(R.id.verse_list_view);
        previousChapterButton = (Button) findViewById(R.id.previous_chapter_button);
        previousChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                handleBackPress();
            }
        });

        ((ImageButton) findViewById(R.id.slide_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                handleBackPress();
            }
        });

        chapterTitleButton = (Button) findViewById(R.id.chapter_title_button);
        chapterTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                showPage(2, R.anim.pull_in, R.anim.pull_out);
                chapterListView.setSelection(chapterIndex - 1);
            }
        });
        verseLabel = (TextView) findViewById(R.id.verse_label);
        verseListView.setAdapter(verseAdapter);

        // Rows checked by CV speech are drawn highlighted through this filter.
        verseAdapter.setFilter(new VerseEntryAdapter.PositionFilter() {
            @Override
            public boolean isHighlighted(int position) {
                return verseListView.isItemChecked(position);
            }
        });
        verseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is unchecked before opening, so no spoken highlight remains on it.
                verseListView.setItemChecked(position, false);
                verseIndex = position;
                showVerse();
                showPage(4, R.anim.fade_in, R.anim.fade_out);
            }
        });
        flaggedItems = new ArrayList<>();
        flaggedAdapter = new JustifiedEntryAdapter(this, R.layout.item_note, flaggedItems);
        flaggedAdapter.setJustified(justifyText);
        flaggedAdapter.setRowListener(this);
        TextView emptyNoteView = (TextView) findViewById(R.id.empty_note_view);
        flaggedList = (ListView) findViewById(R.id.note_list_view);
        flaggedList.setEmptyView(emptyNoteView);
        flaggedList.setAdapter(flaggedAdapter);
        flaggedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VerseEntry item = (VerseEntry) flaggedAdapter.getItem(position);
                if (item != null) {
                    // The verse's own chapter is loaded only when it differs. Otherwise the verse
                    // list is just refreshed, and item.verse becomes verseIndex.
                    if (chapterIndex != item.chapter) {
                        chapterIndex = item.chapter;
                        loadChapter(chapterIndex);
                    } else {
                        verseAdapter.notifyDataSetChanged();
                    }
                    verseIndex = item.verse;
                    verseListView.setSelection(verseIndex);
                }
                showVerse();
                showPage(4, R.anim.push_in, R.anim.push_out);
            }
        });
        searchResults = new ArrayList<>();
        searchAdapter = new SearchResultAdapter(this, R.layout.item_note, searchResults);
        searchAdapter.setListener(this);
        searchAdapter.setShowDiacritics(showDiacritics);
        emptySearchView = (TextView) findViewById(R.id.empty_search_view);
        searchResultList = (ListView) findViewById(R.id.search_result_list_view);
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setEmptyView(emptySearchView);
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VerseEntry item = (VerseEntry) searchAdapter.getItem(position);
                if (item != null) {
                    if (chapterIndex != item.chapter) {
                        chapterIndex = item.chapter;
                        loadChapter(chapterIndex);
                    } else {
                        verseAdapter.notifyDataSetChanged();
                    }
                    verseIndex = item.verse;
                    verseListView.setSelection(verseIndex);
                }
                showVerse();
                showPage(4, R.anim.push_in, R.anim.push_out);
            }
        });
        // Long press shows the verse menu
        itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    longPressedPosition = position;
                    // selectedVerse is taken from the list that was pressed, so the same menu
                    // works on all three lists.
                    if (parent == verseListView)
                        selectedVerse = (VerseEntry) verseItems.get(position);
                    else if (parent == flaggedList)
                        selectedVerse = (VerseEntry) flaggedItems.get(position);
                    else if (parent == searchResultList)
                        selectedVerse = (VerseEntry) searchResults.get(position);
                    verseActionMenu.clear();
                    // The first entry is a header showing the verse range. Speak is offered only
                    // for rows of the verse list and only when TTS is ready. Add or remove depends
                    // on the verse's current flag.
                    verseActionMenu.insertItem(0, new MenuEntry(R.id.action_about,
                            String.format("%s %s", getString(R.string.verse_label), selectedVerse.range), 0, false));
                    verseActionMenu.addItem(new MenuEntry(R.id.action_copy, getString(R.string.copy_text), R.drawable.ic_menu_copy));
                    verseActionMenu.addItem(new MenuEntry(R.id.action_share, getString(R.string.action_share), R.drawable.ic_menu_share));
                    if (ttsReady && parent == verseListView)
                        verseActionMenu.addItem(new MenuEntry(R.id.action_speak, getString(R.string.action_speak), R.drawable.ic_full_play_popup));
                    if (isFlagged(selectedVerse.chapter, selectedVerse.verse)) {
                        verseActionMenu.addItem(new MenuEntry(R.id.action_flag_remove, getString(R.string.action_flag_remove), R.drawable.ic_flag_remove));
                    } else {
                        verseActionMenu.addItem(new MenuEntry(R.id.action_flag_add, getString(R.string.action_flag_add), R.drawable.ic_flag_add));
                    }
                    verseActionMenu.show(view);
                }
                return true;
            }
        };
        verseListView.setOnItemLongClickListener(itemLongClickListener);
        flaggedList.setOnItemLongClickListener(itemLongClickListener);
        searchResultList.setOnItemLongClickListener(itemLongClickListener);

        // VerseEntry reads flags through this activity via its static flagChecker.
        VerseEntry.flagChecker = this;
        flagButton = (ImageButton) findViewById(R.id.flag_button);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Toggles the current verse's bit, saves it, and redraws the icon.
                setVerseFlag(chapterIndex, verseIndex, !isFlagged(chapterIndex, verseIndex));
                updateFlagIcon();
            }
        });
        flagIconButton = (ImageButton) findViewById(R.id.flag_icon_button);
        flagIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Uses the same packing as updateBookmarkIcon and the return action: chapter * 100
                // + verse.
                int bookmark = chapterIndex * 100 + verseIndex;
                SettingsActivity.setBookmark(MainActivity.this, bookmark);
                flagIconButton.setImageResource(R.drawable.ic_heart);
            }
        });
        bookmarkButton = (ImageButton) findViewById(R.id.bookmark_button);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                mainPopupMenu.show(sender);
            }
        });

        View.OnClickListener speakClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                togglePlayback();
            }
        };
        speakButton = (ImageButton) findViewById(R.id.speak_button);
        speakButton.setOnClickListener(speakClickListener);

        primaryTextView = (JustifyTextView) findViewById(R.id.body_label);
        secondaryLabel = (TextView) findViewById(R.id.index_label);
        referenceView = (TextView) findViewById(R.id.chapter_label);

        nextVerseButton = (ImageButton) findViewById(R.id.down_button);
        previousVerseButton = (ImageButton) findViewById(R.id.up_button);
        nextVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual navigation sets paused first, so nextVerse and nextChapter stop speech
                // instead of reading on.
                paused = true;
                nextVerse();
            }
        });
        previousVerseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paused = true;
                previousVerse();
            }
        });
        searchButton = (ImageButton) findViewById(R.id.search_button);
        searchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // With results and another page shown, it returns to page 0. Otherwise it opens
                // the query dialog.
                if (viewFlipper.getDisplayedChild() != 0 && searchAdapter.getCount() > 0) {
                    showPage(0, R.anim.push_in, R.anim.push_out);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    showSearchDialog();
                }
            }
        };
        searchButton.setOnClickListener(searchClickListener);

        nextChapterNavButton = (ImageButton) findViewById(R.id.next_chapter_button);
        previousChapterNavButton = (ImageButton) findViewById(R.id.previous_chapter_button2);
        nextChapterNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paused = true;
                nextChapter();
            }
        });
        previousChapterNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paused = true;
                previousChapter();
            }
        });

        ((ImageButton) findViewById(R.id.copy_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(true);
            }
        });
        ((ImageButton) findViewById(R.id.share_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(false);
            }
        });

        secondaryTextView = (JustifyTextView) findViewById(R.id.notes_label);
        // applyTextSize needs all three text views, so it runs only after secondaryTextView is
        // found.
        applyTextSize();
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        // Calling this sets the screen metrics and applies background, typeface and justification.
        // viewFlipper must already be assigned for applyBackground.
        onConfigurationChanged(getResources().getConfiguration());
        if (selectedThemeIndex == 0) {
            drawerListView.setSelector(R.drawable.selectable_light_background);
            chapterListView.setSelector(R.drawable.selectable_light_background);
            verseListView.setSelector(R.drawable.selectable_light_background);
            flaggedList.setSelector(R.drawable.selectable_light_background);
            searchResultList.setSelector(R.drawable.selectable_light_background);
        } else {
            drawerListView.setSelector(R.drawable.selectable_dark_background);
            chapterListView.setSelector(R.drawable.selectable_dark_background);
            verseListView.setSelector(R.drawable.selectable_dark_background);
            flaggedList.setSelector(R.drawable.selectable_dark_background);
            searchResultList.setSelector(R.drawable.selectable_dark_background);
        }
        // The background color matches the theme and is shared by both action sheets.
        int backgroundColor = (selectedThemeIndex == 0) ? getResources().getColor(R.color.background_light) : getResources().getColor(R.color.background_dark);

        mainPopupMenu = new ActionSheet(this, LinearLayout.VERTICAL);
        mainPopupMenu.setColor(backgroundColor);
        mainPopupMenu.setTextColorRes(selectedThemeIndex == 0 ? R.color.menu_text_light : R.color.menu_text_dark);
        mainPopupMenu.addItem(new MenuEntry(R.id.action_search, getString(R.string.action_search), R.drawable.ic_action_search));
        mainPopupMenu.addItem(new MenuEntry(R.id.action_preferences, getString(R.string.action_preferences), R.drawable.ic_action_settings));
        mainPopupMenu.setItemClickListener(new ActionSheet.ItemClickListener() {
            @Override
            public void onItemSelected(MenuEntry item) {
                onMenuItemSelected(item.getId());
            }
        });

        verseActionMenu = new ActionSheet(this, LinearLayout.VERTICAL);
        verseActionMenu.setColor(backgroundColor);
        verseActionMenu.setTextColorRes(selectedThemeIndex == 0 ? R.color.menu_text_light : R.color.menu_text_dark);
        verseActionMenu.setItemClickListener(new ActionSheet.ItemClickListener() {
            @Override
            public void onItemSelected(MenuEntry item) {
                handleVerseMenu(item.getId());
            }
        });

        // The pager is shared with DhammapadaService. Its transformer rewrites texts with the
        // replacement rules valid for this chapter and noteChapter.
        speechController = DhammapadaService.getTextPager();
        speechController.setTransformer(new TextPager.TextTransformer() {
            @Override
            public String transform(String body) {
                for (SelectionRule rule : ((ArrayList<SelectionRule>) replacementRules)) {
                    if (rule.allowsCode(chapterIndex, noteChapter)) {
                        body = body.replaceAll("(?i)" + rule.title, rule.note);
                    }
                }
                return body;
            }
        });

        // Runs after every view and adapter exists, since it may reshow the verse or rerun the
        // search.
        applySettings();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nortetra.dhammapada.es.action.STOP_SPEAK");
        filter.addAction("com.nortetra.dhammapada.es.action.SPEAK");
        // Registered with RECEIVER_NOT_EXPORTED through a compat helper.
        NotificationHelper.registerReceiverCompat(this, speechReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        Intent intent = getIntent();
        // Launcher intents start on the chapter list. Any other intent, such as the restart
        // intent, goes through onNewIntent, which may restore state, and the default page is
        // skipped.
        if (getIntent() != null && !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !intent.hasCategory("android.intent.category.LEANBACK_LAUNCHER")) {
            onNewIntent(intent);
            return;
        }
        showPage(2, 0, 0);
    }

    @Override
    protected void onDestroy() {
        // The callback is cleared first. The service is stopped unless a restart is in progress.
        DhammapadaService.setCallback(null);
        unregisterReceiver(speechReceiver);
        if (restartIntent == null)
            stopService(new Intent(getApplicationContext(), DhammapadaService.class));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; repeats from a held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            return handleBackPress();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens or closes the drawer instead of an options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only intents without a launcher category and with extras restore state.
        if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !intent.hasCategory("android.intent.category.LEANBACK_LAUNCHER")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                restoreState(extras);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuItemSelected(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Speech stops when the activity pauses, except during a restart or when onResume found
        // the screen off.
        if (restartIntent == null && keepPlaying) {
            stopSpeechService(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            DhammapadaService.setCallback(this);
            // When the screen is off at resume time, keepPlaying is cleared so a later onPause
            // does not stop speech; a resume with the screen on sets it again.
            if (!NotificationHelper.isInteractive(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                keepPlaying = false;
            } else {
                keepPlaying = true;
            }
            // A running service only needs the button refreshed; otherwise it is started.
            if (DhammapadaService.isRunning()) {
                updateSpeakButton();
            } else {
                startPlaybackService();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPlaybackService();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Keeps the note URL but sends clicks to onNoteLinkClicked in this activity instead of opening
     * it.
     */
    private class NoteLinkSpan extends URLSpan {

        public NoteLinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            onNoteLinkClicked(getURL());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the link in the link color without an underline.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
