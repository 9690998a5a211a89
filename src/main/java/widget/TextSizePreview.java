/*
 * Builds a text size picker as a vertical layout holding a sample text, a right-aligned size label
 * and an IndicatorSeekBar. Seek changes write the value as "N sp" into the label and apply it to
 * the sample in sp, so the preview follows the bar while dragging. getTextSize and setTextSize
 * read and write the bar's progress, while setSampleText and setTypeface change only the sample.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.warkiz.widget.SizeUtils;

import app.compat.NotificationHelper;

import java.util.Locale;

public class TextSizePreview extends LinearLayout {
    TextView sampleView;
    IndicatorSeekBar seekBar;
    TextView sizeLabel;


    public int getTextSize() {
        return seekBar.getProgress();
    }

    public void setSampleText(CharSequence text) {
        if (sampleView != null)
            sampleView.setText(text);
    }

    public void setTextSize(int size) {
        seekBar.setProgress(size);
    }

    public interface PreviewListener{

    }

    public TextSizePreview(Context context){
        this(context, null);
    }

    public TextSizePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Converts 16 dp to pixels for the current density, e.g. 32 px at a density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        sampleView = new TextView(getContext());
        sampleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        sampleView.setText("Aa Bb Cc");
        // Reserves at least 60 sp of height for the sample, so small text sizes do not shrink the
        // sample area below that.
        sampleView.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, getContext().getResources().getDisplayMetrics()));
        sampleView.setGravity(Gravity.CENTER);
        addView(sampleView);
        // Colors are resolved from theme attributes of the current context, so the bar follows the
        // active theme.
        int progressColor = NotificationHelper.resolveColor(getContext(), android.R.attr.textColorLink);
        seekBar = IndicatorSeekBar.with(getContext())
                .e(40)
                .f(10)
                .h(14)
                .n(2)
                .j(1)
                .o(sampleView.getTextColors().getDefaultColor())
                .p(12)
                .k(true)
                .q(sampleView.getTextColors().getDefaultColor())
                .r(12)
                .i(2)
                .b(progressColor)
                .c(NotificationHelper.resolveColor(getContext(), android.R.attr.colorBackground))
                .d(12)
                .l(NotificationHelper.resolveColor(getContext(),app.resources.AttrIds.themeColor))
                .m(16)
                .u(NotificationHelper.resolveColor(getContext(), android.R.attr.textColorLink))
                .v(4)
                .s(Color.GRAY)
                .t(2)
                .g(false)
                .a();
        seekBar.setFocusable(true);
        // Lets keys such as a D-pad focus the bar, but a touch does not give it focus.
        seekBar.setFocusableInTouchMode(false);

        sizeLabel = new TextView(getContext());
        sizeLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The label reads 14 sp until the first onSeeking call replaces it.
        sizeLabel.setText(String.format(Locale.US,"%d sp", 14));
        sizeLabel.setTextColor(NotificationHelper.resolveColor(getContext(),android.R.attr.textColorLink));
        sizeLabel.setPadding(0,0,0, SizeUtils.a(getContext(), 12));
        sizeLabel.setGravity(Gravity.END);
        addView(sizeLabel);
        // sizeLabel is added before seekBar, so the label sits above the bar.
        addView(seekBar);
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Both updates use seekParams.b, so the label and the sample always show the same
                // number.
                sizeLabel.setText(String.format(Locale.US,"%d sp", seekParams.b));
                sampleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)seekParams.b);
            }

            @Override
            public void a(IndicatorSeekBar seekBar) {

            }

            @Override
            public void b(IndicatorSeekBar seekBar) {

            }
        });
    }

    public void setTypeface(Typeface typeface) {
        if (sampleView != null)
            sampleView.setTypeface(typeface);
    }
}
