/*
 * A Preference row holding a SeekBar whose integer value is kept within [minValue, maxValue],
 * persisted as an int, and shown in a text view beside optional unit labels. The slider works in
 * offsets: progress is value − minValue and its max is maxValue − minValue. One SeekBar is built
 * from the same XML attributes in the constructor and moved into the container of each newly bound
 * row. onCreateView inflates the value and units layout beside the title, and onBindView positions
 * the slider and fills the texts. Drags flow through progressListener to syncFromSeekBar, which
 * asks the change listener before persisting. For non-persistent preferences, SeekBarState carries
 * the value and range across state saves.
 */
package com.nortetra.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class SeekBarPreference extends Preference implements View.OnKeyListener {
    
    /**
     * Writes and reads value, min and max in the same order; the parcel round trip depends on that
     * order.
     */
    private static class SeekBarState extends BaseSavedState {
        int value;
        int minValue;
        int maxValue;
        
        SeekBarState(Parcel source) {
            super(source);
            value = source.readInt();
            minValue = source.readInt();
            maxValue = source.readInt();
        }

        SeekBarState(Parcelable superState) {
            super(superState);
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
        }
        
        /**
         * Rebuilds SeekBarState from a parcel when state is restored.
         */
        public static final Parcelable.Creator<SeekBarState> CREATOR = new Parcelable.Creator<SeekBarState>() {
            @Override
            public SeekBarState createFromParcel(Parcel in) {
                return new SeekBarState(in);
            }
    
            @Override
            public SeekBarState[] newArray(int size) {
                return new SeekBarState[size];
            }
        };
    
    }
    
    /**
     * The same instance is kept for the preference's lifetime and reparented on each bind.
     */
    private SeekBar seekBar;
    /**
     * Null until onCreateView runs, so updateValueText does nothing before then.
     */
    private TextView valueView;

    private int maxValue = 100;
    private int minValue = 0;
    private int keyIncrement = 1;
    private int value;
    private String unitsLeft = "";
    private String unitsRight = "";
    /**
     * False by default: during a drag only the text follows the thumb, and the value is committed
     * on release.
     */
    boolean updateWhileTracking;
    /**
     * When false, onKey leaves D-pad left and right unconsumed.
     */
    boolean keyAdjustEnabled = true;
    /**
     * True between start and stop of a touch drag.
     */
    boolean tracking;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    /**
     * Returns defaultS when the attribute is absent.
     */
    private String getStringAttribute(AttributeSet attrs, String namespace, String name, String defaultS) {
        String value = attrs.getAttributeValue(namespace, name);
        if (value == null)
            value = defaultS;
        return value;
    }
    
    private void init(Context context, AttributeSet attrs) {
        // Attributes are read first so setMax uses the parsed bounds. Example: min 10, max 50
        // gives setMax(40).
        readAttributes(attrs);
        seekBar = new SeekBar(context, attrs);
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(progressListener);
        seekBar.setKeyProgressIncrement(keyIncrement);
    }
    
    /**
     * Clamps before comparing. Example: min 10, max 50 and setValue(70) stores 50. An unchanged
     * value skips text, persistence and notification.
     */
    private void setValueInternal(int value, boolean notifyChanged) {
        if (value < minValue) {
            value = minValue;
        }
        if (value > maxValue) {
            value = maxValue;
        }
        
        if (value != this.value) {
            this.value = value;
            updateValueText(value);
            persistInt(value);
            if (notifyChanged) {
                notifyChanged();
            }
        }
    }

    private void readAttributes(AttributeSet attrs) {
        final String ns = "http://schemas.android.com/apk/res-auto";
        // Reads from the res-auto namespace, defaulting to a 0–100 range.
        maxValue = attrs.getAttributeIntValue(ns, "max", 100);
        minValue = attrs.getAttributeIntValue(ns, "min", 0);
        unitsLeft = getStringAttribute(attrs, ns, "unitsLeft", "");
        String units = getStringAttribute(attrs, ns, "units", "");
        // unitsRight falls back to the plain "units" attribute.
        unitsRight = getStringAttribute(attrs, ns, "unitsRight", units);
        // A non-numeric increment is ignored and the step stays 1.
        try {
            String increment = attrs.getAttributeValue(ns, "increment");
            if (increment != null)
                keyIncrement = Integer.parseInt(increment);
        } catch (Exception e) {
        }
    }
    
    public void setValue(int value) {
        setValueInternal(value, true);
    }

    /**
     * Converts progress back to a value. If the change listener rejects it, the slider and text
     * are put back to the current value.
     */
    void syncFromSeekBar(SeekBar seekBar) {
        int value = seekBar.getProgress() + minValue;
        
        if (value != this.value) {
            if (callChangeListener(value)) {
                // Persists and updates the text without calling notifyChanged.
                setValueInternal(value, false);
            } else {
                seekBar.setProgress(this.value - minValue);
                updateValueText(this.value);
            }
        }
    }
    
    /**
     * The progress listener responds to slider drags and sets the value in this
     * preference.
     */
    private final SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Commits on each step only for user changes outside a drag, or during a drag when
            // updateWhileTracking is set.
            if (fromUser && (updateWhileTracking || !tracking)) {
                syncFromSeekBar(seekBar);
            } else {
                // We're not updating each step, but we have to update the value
                // text
                // The value displayed is minValue + progress
                updateValueText(progress + minValue);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
            // Commits the final position on release if it differs from the stored value.
            if (seekBar.getProgress() + minValue != value) {
                syncFromSeekBar(seekBar);
            }
        }
    };

    void updateValueText(int value) {
        if (valueView != null) {
            valueView.setText(String.valueOf(value));
        }
    }

    /**
     * parentView must be a LinearLayout holding the value and unit views; any failure is ignored
     * and leaves them unchanged.
     */
    void bindValueViews(View parentView)
    {
        try{
            seekBar.setProgress(value - minValue);
            
            LinearLayout layout = (LinearLayout) parentView;
            final String text = String.valueOf(value);
            valueView = (TextView) layout.findViewById(ViewIds.seekBarValue);
            valueView.setText(text);
            valueView.setMinimumWidth(30);
            ((TextView)layout.findViewById(ViewIds.seekBarUnitsRight)).setText(unitsRight);
            ((TextView)layout.findViewById(ViewIds.seekBarUnitsLeft)).setText(unitsLeft);
        }catch (Exception e){}
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        
        try {
            // move our seekbar to the new view we've been given
            ViewParent oldContainer = seekBar.getParent();
            ViewGroup newContainer = (ViewGroup) view.findViewById(ViewIds.seekBarContainer);
            // Reparents only when the container changed; removeAllViews clears whatever the new
            // container held.
            if (oldContainer != newContainer) {
                // remove the seekbar from the old view
                if (oldContainer != null) {
                    ((ViewGroup) oldContainer).removeView(seekBar);
                }
                // remove the existing seekbar (there may not be one) and add
                // ours
                newContainer.removeAllViews();
                newContainer.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception ex) {
        }
        // Runs even when moving the slider failed.
        bindValueViews(view);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        View row = super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The title's parent must be a RelativeLayout; the value layout is inflated and attached
        // into it.
        RelativeLayout textContainer = (RelativeLayout) row.findViewById(android.R.id.title).getParent();
        inflater.inflate(LayoutIds.seekBarPreference, textContainer, true);
        valueView = (TextView) textContainer.findViewById(ViewIds.seekBarValue);
        return row;
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Defaults to 0 when the XML attribute is absent.
        int defaultValue = a.getInt(index, 0);
        return defaultValue;
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events adjust the slider.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (!keyAdjustEnabled)
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                return false;
        // Centre and enter are left unconsumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) 
        	return false;
	    // Other keys go to the SeekBar, where D-pad left and right step by keyIncrement.
	    return seekBar != null ? seekBar.onKeyDown(keyCode, event) : false;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SeekBarState is unpacked; anything else goes to the superclass.
        if (state == null || !state.getClass().equals(SeekBarState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SeekBarState seekBarState = (SeekBarState) state;
        super.onRestoreInstanceState(seekBarState.getSuperState());
        
        value = seekBarState.value;
        minValue = seekBarState.minValue;
        maxValue = seekBarState.maxValue;
        // Triggers a rebind so the slider and text show the restored value.
        notifyChanged();
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent values come back from storage, so only the superclass state is saved.
        if (isPersistent()) {
            return superState;
        }
        
        final SeekBarState myState = new SeekBarState(superState);
        myState.value = value;
        myState.minValue = minValue;
        myState.maxValue = maxValue;
        return myState;
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
        if (restoreValue) {
            // The persisted int is taken without clamping; the current value is the fallback.
            value = getPersistedInt(value);
        } else {
            try
            {
            		((Integer) defaultValueObj).intValue();
            }
            catch (Exception e)
            {
            }
            // setValue clamps, persists and notifies. If the result equals the current field (0
            // initially), nothing is persisted.
            setValue(getPersistedInt((Integer) defaultValueObj));
        }
    }

}
