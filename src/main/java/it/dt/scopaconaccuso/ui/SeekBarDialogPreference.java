/*
 * Lets the user pick an int from 0 to MAX_VALUE in a dialog and keeps it as the preference's
 * stored int. Each time the dialog opens, a new label and SeekBar are built from the in-memory
 * value. Moving the bar only changes the label. The stored value changes only when the dialog
 * closes with Ok and the change listener accepts the new value. The starting value comes either
 * from storage or from the XML default, and the XML default is then persisted.
 */
package it.dt.scopaconaccuso.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.Tools;

/**
 * A preference whose dialog holds a SeekBar from 0 to MAX_VALUE. The value is persisted as an int
 * under the preference's key when the dialog is closed with Ok.
 */
public class SeekBarDialogPreference extends DialogPreference {
    public static final int MAX_VALUE = 100;

    private int value = SettingsActivity.speedDefault;
    private SeekBar seekBar;

    public SeekBarDialogPreference(Context context) { this(context, null); }

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Ok");
        setNegativeButtonText("Annulla");
        setDialogIcon(null);
    }

    public int getValue() {
        return value;
    }

    /**
     * The in-memory value changes before it is persisted, so a preference listener reading
     * getValue() sees the new one.
     */
    public void setValue(int newValue) {
        value = newValue;
        persistInt(value);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0 the padding is 48 px on each side.
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        final TextView label = new TextView(getContext());
        // Shows the label for the current value until the bar is moved.
        label.setText(Tools.getSpeedLabel(value));
        layout.addView(label);

        seekBar = new SeekBar(getContext());
        seekBar.setMax(MAX_VALUE);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Updates the label while the bar is dragged; nothing is stored here, so closing
                // with Annulla discards the move.
                label.setText(Tools.getSpeedLabel(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // seekBar is still null if the dialog view was never built; a listener returning false
        // vetoes the change and leaves both value and storage as they were.
        if( positiveResult && seekBar != null && callChangeListener(seekBar.getProgress()) ) {
            setValue(seekBar.getProgress());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Without an int default in the XML, speedDefault is used.
        return a.getInt(index, SettingsActivity.speedDefault);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if( restorePersistedValue ) {
            // Reads the stored value without writing it back.
            value = getPersistedInt(SettingsActivity.speedDefault);
        }
        else {
            // There is no stored value to restore, so the default is persisted at once.
            setValue((Integer) defaultValue);
        }
    }
}
