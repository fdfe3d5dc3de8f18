// Stand-in for Clans' FloatingActionButton (com.github.clans.fab), written from MapActivity: an
// image button whose selected state (View.setSelected) picks its drawable state.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
