/*
 * Runs a screensaver that cycles verses over three rotating background images. onAttachedToWindow
 * reads the interval and brightness from DreamConfigure, sizes the text from the screen and
 * installs the view factories. onDreamingStarted shows the first verse and starts a Handler loop
 * in which rotateTask shows the next verse and reposts itself while isDreaming holds. The reading
 * position lives in DreamConfigure and moves forward each time a verse is shown.
 */
package com.nortetra.dhammapada;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.nortetra.widget.JustifyTextView;

import app.compat.NotificationHelper;
import spans.OutlineStyle;
import app.ui.adapters.VerseEntry;

public class DayDreamService extends DreamService {

    private long intervalMillis;
    private LinearLayout container;
    private int textSizeDp = 14;
    private float outlineWidth;
    private ImageSwitcher imageSwitcher;
    boolean isDreaming;
    int imageIndex;
    private TextSwitcher textSwitcher;
    private int outlineColor;
    private final Handler handler = new Handler();
    /**
     * Reposts itself only while dreaming, so once onDreamingStopped clears the flag the next run
     * does nothing and the chain ends.
     */
    private final Runnable rotateTask = new Runnable() {
        public void run() {
            if (isDreaming) {
                showNextVerse();
                scheduleNext(intervalMillis);
            }
        }
    };

    private View createImageView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return imageView;
    }

    private View createTextView() {
        TextView textView = new JustifyTextView(this);
        // Reads textSizeDp, so it must be set before the factory is installed; the size is applied
        // as dp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        textView.setTextColor(getResources().getColor(R.color.day_daydream_text_default));
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

    /**
     * When not dreaming it posts nothing and instead removes every pending message on the handler.
     */
    private void scheduleNext(long millis) {
        if (isDreaming) {
            handler.postDelayed(rotateTask, millis);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Landscape lays the container out horizontally and any other orientation vertically; rerun on
     * each configuration change.
     */
    void updateOrientation() {
        Configuration conf = getResources().getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            container.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            container.setOrientation(LinearLayout.VERTICAL);
        }
    }

    void showNextVerse() {
        // the setting packs the chapter index in the high byte and the verse in the low byte
        int setting = DreamConfigure.getChapterVerse(this);
        // The next position is saved before the current one is shown, so the stored value stays
        // one ahead of the screen, and a failed load below still advances it.
        DreamConfigure.setChapterVerse(this, TextLoader.nextPosition(setting));
        // The high byte is decoded without the + 1, which is added at loadItem; for example
        // setting 0x0102 loads chapter 2, verse 2.
        int chapter = (setting & 0xff00) / 256;
        int verse = (setting & 0xff);
        // Any exception ends this update silently; the background may already have switched while
        // the old text stays.
        try {
            // imageIndex cycles 1, 2, 3, 1 and is incremented before use, so a start value of 0 to
            // 2 makes the first image 1 to 3.
            imageIndex += 1;
            if (imageIndex > 3) {
                imageIndex = 1;
            }
            switch (imageIndex) {
                case 1:
                    imageSwitcher.setImageResource(R.drawable.background_ouk);
                    break;
                case 2:
                    imageSwitcher.setImageResource(R.drawable.background_amber);
                    break;
                case 3:
                    imageSwitcher.setImageResource(R.drawable.background_waterlily);
                    break;
            }

            VerseEntry entry = TextLoader.loadItem(this, chapter + 1, verse);

            String text = NotificationHelper.fromHtml(
                    entry.body.toString().replace("\n", "<br/>"), 0).toString();

            // The shown text is the source and range header, a blank line, then the verse.
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("%s (%s)",
                    this.getString(R.string.texts_source), entry.range));
            builder.append("\n\n");
            builder.append(text);

            int typeface = SettingsActivity.getTypefaceSetting(this);

            SpannableString ss = new SpannableString(builder.toString());
            if (typeface == 1) {
                TypefaceSpan tsp = new TypefaceSpan("serif");
                ss.setSpan(tsp, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (typeface == 2) {
                TypefaceSpan tsp = new TypefaceSpan("sans-serif");
                ss.setSpan(tsp, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Outline over the whole text, outlineWidth wide.
            ss.setSpan(new OutlineStyle(outlineColor, outlineWidth), 0, ss.length(), 0);

            // The switcher's hidden view receives the text first, then showNext swaps it in.
            JustifyTextView view = (JustifyTextView) textSwitcher.getNextView();
            view.setText(ss, TextView.BufferType.SPANNABLE);

            textSwitcher.showNext();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Not interactive, so a touch ends the dream; brightness follows the dream setting.
        setInteractive(false);
        setFullscreen(false);
        setScreenBright(DreamConfigure.isScreenBright(this));
        setContentView(R.layout.daydream_main);
        // The setting is in seconds and raised to at least 30 seconds; 10 becomes 10000 ms and
        // then 30000.
        intervalMillis = DreamConfigure.getUpdateInterval(this) * 1000L;
        if (intervalMillis < 30000) {
            intervalMillis = 30000;
        }

        outlineColor = NotificationHelper.getColor(this, R.color.text_default);

        imageSwitcher = (ImageSwitcher) findViewById(R.id.image);
        imageSwitcher.setFactory(this::createImageView);
        container = (LinearLayout) findViewById(R.id.container);
        textSwitcher = (TextSwitcher) findViewById(R.id.text);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Pixel area is divided by density times 160 squared; for 1080 by 1920 at density 3 that
        // is 2073600 / 76800 = 27, which selects 18 dp, and values below 20 keep the default 14
        // dp.
        float base = 160.0f * 160.0f;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point screen = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(screen);
        float screenSize = screen.x * screen.y / (metrics.density * base);

        if (screenSize >= 40) {
            textSizeDp = 28;
        } else if (screenSize >= 36) {
            textSizeDp = 24;
        } else if (screenSize >= 32) {
            textSizeDp = 22;
        } else if (screenSize >= 28) {
            textSizeDp = 20;
        } else if (screenSize >= 24) {
            textSizeDp = 18;
        } else if (screenSize >= 20) {
            textSizeDp = 16;
        }

        // The outline is one thirty-second of the text size in pixels; 18 dp at density 3 is 54
        // px, giving about 1.69 px.
        outlineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizeDp, metrics) / 32;
        // Installed only after textSizeDp is chosen, because createTextView reads it.
        textSwitcher.setFactory(this::createTextView);
        updateOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();

        isDreaming = true;
        // The int cast of the clock can be negative, so the remainder runs from -2 to 2 and abs
        // brings it to 0 to 2; showNextVerse then adds one before choosing an image.
        imageIndex = Math.abs((int) System.currentTimeMillis() % 3);
        showNextVerse();
        scheduleNext(intervalMillis);
    }

    @Override
    public void onDreamingStopped() {
        // Clearing the flag stops rotateTask from rescheduling itself.
        isDreaming = false;
        super.onDreamingStopped();
    }

}
