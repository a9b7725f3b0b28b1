package it.dt.scopaconaccuso.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The game's text view, declared in the layouts.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
