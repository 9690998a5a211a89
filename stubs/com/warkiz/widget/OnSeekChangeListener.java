// Stand-in for the third-party com.warkiz IndicatorSeekBar library, which no registry here serves.
package com.warkiz.widget;

/**
 * onSeeking follows the user's moves; a and b are the start and the end of a touch drag.
 */
public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void a(IndicatorSeekBar seekBar);

    void b(IndicatorSeekBar seekBar);
}
