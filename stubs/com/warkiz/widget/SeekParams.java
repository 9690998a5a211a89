// Stand-in for the third-party com.warkiz IndicatorSeekBar library, which no registry here serves.
package com.warkiz.widget;

/**
 * What onSeeking reports: b is the progress.
 */
public class SeekParams {
    public final int b;

    SeekParams(int progress) {
        b = progress;
    }
}
