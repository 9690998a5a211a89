// Stand-in for the third-party com.warkiz IndicatorSeekBar library, which no registry here serves.
package com.warkiz.widget;

import android.content.Context;
import android.os.Build;
import android.widget.SeekBar;

/**
 * A SeekBar from min to max, built through with(context), that reports user moves to an
 * OnSeekChangeListener. Of the builder's calls only e (max), f (min) and h (progress) take effect.
 */
public class IndicatorSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private final int min;
    private OnSeekChangeListener listener;

    IndicatorSeekBar(Context context, int min, int max, int progress) {
        super(context);
        this.min = min;
        setMax(max);
        // Below API 26 the bar starts at 0 and onProgressChanged keeps it at min or above.
        if (Build.VERSION.SDK_INT >= 26)
            setMin(min);
        setProgress(progress);
        setOnSeekBarChangeListener(this);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress < min) {
            progress = min;
            setProgress(min);
        }
        if (fromUser)
            listener.onSeeking(new SeekParams(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        listener.a(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        listener.b(this);
    }

    public static class Builder {
        private final Context context;
        private int max = 100;
        private int min;
        private int progress;

        Builder(Context context) {
            this.context = context;
        }

        public Builder e(int max) {
            this.max = max;
            return this;
        }

        public Builder f(int min) {
            this.min = min;
            return this;
        }

        public Builder h(int progress) {
            this.progress = progress;
            return this;
        }

        public Builder b(int value) { return this; }
        public Builder c(int value) { return this; }
        public Builder d(int value) { return this; }
        public Builder g(boolean value) { return this; }
        public Builder i(int value) { return this; }
        public Builder j(int value) { return this; }
        public Builder k(boolean value) { return this; }
        public Builder l(int value) { return this; }
        public Builder m(int value) { return this; }
        public Builder n(int value) { return this; }
        public Builder o(int value) { return this; }
        public Builder p(int value) { return this; }
        public Builder q(int value) { return this; }
        public Builder r(int value) { return this; }
        public Builder s(int value) { return this; }
        public Builder t(int value) { return this; }
        public Builder u(int value) { return this; }
        public Builder v(int value) { return this; }

        public IndicatorSeekBar a() {
            return new IndicatorSeekBar(context, min, max, progress);
        }
    }
}
