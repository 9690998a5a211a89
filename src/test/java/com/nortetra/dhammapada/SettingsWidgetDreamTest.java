/*
 * Robolectric tests that drive the settings screen, the home-screen widget and its configuration
 * activity, the daydream and its settings, an outline span drawn by JustifyTextView, and the
 * stepping of book positions. Each test checks the outcome through the default shared preferences,
 * the shadow widget manager's views, started intents and result codes. Reading positions are
 * stored as chapter index times 256 plus entry index, so 2 * 256 + 4 is the fifth entry of the
 * third chapter. The static helpers find a preference's row, click it and an entry of the dialog
 * it opens, read views back, and advance the paused main looper so that posted work runs before
 * each assertion.
 */
package com.nortetra.dhammapada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nortetra.widget.JustifyTextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import spans.OutlineStyle;

/** Jobs 12-15: settings, home-screen widget, its configuration, and the daydream. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetDreamTest {
    /**
     * The Robolectric application; every activity, service and broadcast here runs against it and
     * shares its preferences and package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The screens' choices are read back from here, and the widget and dream tests write keys here
     * before starting the code that reads them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Counts up from 0 and compares each adapter item by identity with findPreference(key); the
     * loop has no bound of its own, so the key must be a row shown in the list.
     */
    private static int position(PreferenceActivity a, String key) {
        int i = 0;
        while (a.getListView().getAdapter().getItem(i) != a.findPreference(key)) i++;
        return i;
    }

    /** Taps a preference row, then, if which >= 0, entry which in the dialog it opens. */
    private static void tap(PreferenceActivity a, String key, int which) {
        // The row is clicked by adapter position alone, with no view.
        a.getListView().performItemClick(null, position(a, key), 0);
        // Lets the click's posted work run, so a dialog it opens is the latest dialog before an
        // entry is picked.
        idle(100);
        // Only valid when the row opened a list dialog; which is passed as both the position and
        // the id of the entry.
        if (which >= 0) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle(100);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // Reads ImageView's private mResource field, the drawable resource id set on it, so it can
        // be compared with R.drawable values.
        return ReflectionHelpers.getField(view, "mResource");
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs each task due by then; idle(0)
        // runs only what is already due, such as a broadcast just sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void settingsShowStoreRedrawWidgetsAndRestartMainOnThemeChange() {
        // The shadow engine reports US English and one voice for it, so the language list holds
        // only en_US and the voice list only en-us-voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-voice", Locale.US, 400, 200, false, null));
        // Text-to-speech is set up before settings open, since their language and voice entries
        // come from it.
        DhammapadaService.initTts(app, status -> { });
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Places an AppWidget with the appwidget4 layout; its view later shows whether the
        // background is drawn.
        int id = widgets.createWidget(AppWidget.class, R.layout.appwidget4);

        // Chapter 3 and view 3 go in, so the main screen re-created after the theme change can be
        // checked to show view 3 again.
        Intent open = new Intent(Intent.ACTION_MAIN).putExtra("CHAPTER", 3).putExtra("VIEW", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        main.findViewById(R.id.settings_button).performClick();
        // This intent builds the settings screen and later carries its result back to main.
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        SettingsActivity s = c.get();
        idle(50);
        assertEquals("Light", s.findPreference("app_theme").getSummary());
        assertEquals("Serif", s.findPreference("typeface").getSummary());
        assertEquals("Ouk", s.findPreference("app_background").getSummary());
        // The adapter builds the seek bar row directly, so its value and unit views can be read
        // without laying out the list.
        View size = s.getListView().getAdapter().getView(position(s, "wgt_text_size"), null, s.getListView());
        assertEquals("14 sp", text(size, R.id.seek_bar_value) + " " + text(size, R.id.seek_bar_units_right));
        ListPreference language = (ListPreference) s.findPreference("tts_language");
        assertEquals(Arrays.asList("en_US"), Arrays.asList(language.getEntryValues()));
        // Choosing entry 0 stores en_US, sets the summary to the locale's own name for itself and
        // fills the voice list.
        tap(s, "tts_language", 0);
        assertEquals("en_US", prefs.getString("tts_language", null));
        assertEquals(Locale.US.getDisplayName(Locale.US), language.getSummary());
        assertEquals(Arrays.asList("en-us-voice"), Arrays.asList(((ListPreference) s.findPreference("tts_voice")).getEntries()));

        // -1 picks no dialog entry; this row starts the notification channel settings at once.
        tap(s, "notification_settings", -1);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "tts.engine";
        // Registers an activity for ACTION_INSTALL_TTS_DATA, so the intent the tts_settings row
        // starts has a package that resolves it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(install, installer);
        tap(s, "tts_settings", -1);
        assertEquals(install.getAction(), shadowOf(s).getNextStartedActivity().getAction());

        View background = s.getListView().getAdapter().getView(position(s, "app_background"), null, s.getListView());
        assertEquals(R.drawable.background_ouk, image(background.findViewById(R.id.icon)));
        // Entry 3 is the water lily image; it is stored as the string "3" and becomes the summary.
        tap(s, "app_background", 3);
        ListView icons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(R.drawable.background_waterlily, image(icons.getAdapter().getView(3, null, icons).findViewById(R.id.image)));
        assertEquals("3", prefs.getString("app_background", null));
        assertEquals("Water lily", s.findPreference("app_background").getSummary());
        tap(s, "show_background", -1);
        assertFalse(prefs.getBoolean("show_background", true));
        // The widget is not redrawn on each change: its background stays visible while settings
        // are resumed and hides only after pause.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.background).getVisibility());
        c.pause();
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.background).getVisibility());
        c.resume();

        // Theme entry 1 makes settings finish with RESULT_FIRST_USER.
        tap(s, "app_theme", 1);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(s).getResultCode());
        // On that result main finishes and starts a new main screen, which keeps view 3 and
        // reopens settings for a result.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_FIRST_USER, null);
        assertTrue(main.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(3, ((ViewFlipper) again.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Pairs with the initTts call above.
        DhammapadaService.shutdownTts();
    }

    @Test
    public void settingsOpenInTelevisionModeWithoutNotificationAndInstallerEntries() {
        shadowOf((UiModeManager) app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(50);
        assertNull(s.findPreference("notification_settings"));
        assertNull(s.findPreference("tts_settings"));
        // A D-pad right on the selected seek bar row steps the widget text size.
        s.getListView().setSelection(position(s, "wgt_text_size"));
        idle(100);
        // One down event is one step: the default 14 sp becomes 15.
        s.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(15, SettingsActivity.getWidgetTextSize(app));
    }

    @Test
    public void widgetUpdateDrawsStoredVerseStepsItAndTapOpensIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        ComponentName provider = new ComponentName(app, AppWidget.class);
        widgets.bindAppWidgetId(7, provider);
        // 2 * 256 + 4 = 516, the fifth entry of the third chapter.
        SettingsActivity.setWidgetSetting(app, 7, 2 * 256 + 4);
        // commit writes at once, so the update below reads size 20 and colour 0xff112233.
        prefs.edit().putInt("wgt_text_size", 20).putInt("wgt_text_color", 0xff112233).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        idle(0);
        View w = widgets.getViewFor(7);
        // An update moves the widget one entry forward before drawing: 516 becomes 517, shown as
        // verses 47-48.
        assertEquals(2 * 256 + 5, SettingsActivity.getWidgetSetting(app, 7));
        assertEquals("Dhammapada (47-48)", text(w, R.id.textverse));
        assertEquals("The quiet walker follows the morning light.\nThe road is short.", text(w, R.id.body));
        TextView body = w.findViewById(R.id.body);
        assertEquals(20f, body.getTextSize(), 0.01);
        assertEquals(0xff112233, body.getCurrentTextColor());

        // Previous steps 517 back to 516 and redraws the widget at verse 46.
        w.findViewById(R.id.button_previous).performClick();
        idle(0);
        assertEquals(2 * 256 + 4, SettingsActivity.getWidgetSetting(app, 7));
        assertEquals("Dhammapada (46)", text(widgets.getViewFor(7), R.id.textverse));

        // Tapping the card starts the main screen on view 4 at the widget's verse.
        widgets.getViewFor(7).findViewById(R.id.card).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(4, ((ViewFlipper) main.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals("46", text(main.findViewById(android.R.id.content), R.id.verse_label));

        // Deleting widget 7 removes its stored position, kept under the key wgt7.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        idle(0);
        assertFalse(prefs.contains("wgt7"));
    }

    @Test
    public void configureShowsChapterPickerAndStoresChoiceOrCancels() {
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(9, new ComponentName(app, AppWidget.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
        AppWidgetConfigure a = Robolectric.buildActivity(AppWidgetConfigure.class, configure).setup().get();
        assertEquals("1. Morning (Verses 1-27)", text(a.findViewById(android.R.id.content), R.id.preview));
        a.findViewById(R.id.button_more).performClick();
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(26, picker.getAdapter().getCount());
        // Position 2 picks the third chapter, Lamps, verses 42-53.
        picker.performItemClick(null, 2, 2);
        assertEquals("3. Lamps (Verses 42-53)", text(a.findViewById(android.R.id.content), R.id.preview));
        // OK stores 2 * 256 = 512, the chapter's first entry, and draws the widget at verse 42
        // without an update broadcast.
        a.findViewById(R.id.button_ok).performClick();
        assertEquals(512, SettingsActivity.getWidgetSetting(app, 9));
        assertEquals("Dhammapada (42)", text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(9), R.id.textverse));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(9, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        a = Robolectric.buildActivity(AppWidgetConfigure.class, configure).setup().get();
        a.findViewById(R.id.button_cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Without a widget id extra the screen finishes cancelled during setup.
        a = Robolectric.buildActivity(AppWidgetConfigure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void dreamShowsNextVerseOverBackgroundAndRotatesEveryInterval() {
        DreamConfigure settings = Robolectric.buildActivity(DreamConfigure.class).setup().get();
        assertEquals("30 seconds", settings.findPreference("dream_update_interval").getSummary());
        // Entry 1 is one minute, which getUpdateInterval reads back as 60 seconds.
        tap(settings, "dream_update_interval", 1);
        tap(settings, "dream_screen_bright", -1);
        assertEquals("1 minute", settings.findPreference("dream_update_interval").getSummary());
        assertEquals(60, DreamConfigure.getUpdateInterval(app));
        assertTrue(DreamConfigure.isScreenBright(app));

        // 25 * 256 + 40 is the last entry of the last chapter, whose 41 entries run from 0 to 40.
        DreamConfigure.setChapterVerse(app, 25 * 256 + 40);
        // 10 s is below the 30 s floor; a dream is bright unless the setting says otherwise.
        prefs.edit().putString("dream_update_interval", "10").putBoolean("dream_screen_bright", false).commit();
        DayDreamService dream = Robolectric.buildService(DayDreamService.class).create().get();
        // The system's attach starts a DreamActivity and hands its window to onWindowCreated.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // onWindowCreated is not public, so it is called by reflection with the host activity's
        // window.
        ReflectionHelpers.callInstanceMethod(android.service.dreams.DreamService.class, dream, "onWindowCreated",
                ClassParameter.from(Window.class, host.getWindow()));
        dream.onAttachedToWindow();
        dream.onDreamingStarted();
        // Robolectric's ViewAnimator shadow counts the shown child apart from the field that
        // getNextView reads, so here the view each switch fills and shows is getNextView().
        TextSwitcher verse = dream.findViewById(R.id.text);
        ImageSwitcher background = dream.findViewById(R.id.image);
        // The stored last entry, verse 453, shows first, and the stored position wraps past the
        // book's end to 0.
        assertEquals("Dhammapada (453)\n\nA kind voice carries a bright lamp.", ((TextView) verse.getNextView()).getText().toString());
        assertEquals(0, DreamConfigure.getChapterVerse(app));
        int first = image(background.getNextView());
        // Any of these three backgrounds is accepted as the first one.
        assertTrue(Arrays.asList(R.drawable.background_ouk, R.drawable.background_amber, R.drawable.background_waterlily).contains(first));

        // The stored 10 s counts as 30 s, so nothing has changed after 29 s.
        idle(29_000);
        assertEquals(0, DreamConfigure.getChapterVerse(app));
        // At 30 s chapter 1's first entry shows, and the stored position moves on to 1.
        idle(1_000);
        assertEquals("Dhammapada (1-3)\n\nThe open door shares a simple gift.\nRain falls softly.",
                ((TextView) verse.getNextView()).getText().toString());
        assertEquals(1, DreamConfigure.getChapterVerse(app));
        assertNotEquals(first, image(background.getNextView()));
        // With dream_screen_bright false the host window does not get FLAG_KEEP_SCREEN_ON.
        assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void outlineIsDrawnOnlyOverItsSpan() {
        JustifyTextView view = new JustifyTextView(app);
        // The outline covers "ab" and bold covers "cd"; the space between has no span.
        SpannableString text = new SpannableString("ab cd");
        text.setSpan(new OutlineStyle(Color.RED, 2), 0, 2, 0);
        text.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, 0);
        view.setText(text, TextView.BufferType.SPANNABLE);
        // An exact 400 px width keeps the five characters on one line; the height is left free.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 400, view.getMeasuredHeight());
        // createBitmap rejects a zero height, hence at least one row.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // the outlined run twice (outline, then fill), the next two runs once each
        assertEquals(4, shadowOf(canvas).getTextHistoryCount());
    }

    @Test
    public void positionsStepThroughTheBookAndWrapAtItsEnds() {
        // Chapter index in the high byte, verse in the low; chapter 1 has 20 entries, 26 has 41.
        assertEquals(1, TextLoader.nextPosition(0));
        // 19 is the last of chapter 1's 20 entries, so the next is 256, chapter index 1, entry 0.
        assertEquals(256, TextLoader.nextPosition(19));
        assertEquals(0, TextLoader.nextPosition(25 * 256 + 40));
        assertEquals(4, TextLoader.previousPosition(5));
        assertEquals(19, TextLoader.previousPosition(256));
        // Backward from 0 wraps to 25 * 256 + 40, the book's last entry.
        assertEquals(25 * 256 + 40, TextLoader.previousPosition(0));
    }
}
