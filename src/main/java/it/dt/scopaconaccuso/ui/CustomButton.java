package it.dt.scopaconaccuso.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The game's button, declared in the layouts.
 */
public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
