/*
 * Spinner that tells its listener about a selection even when the same position is set again.
 */
package com.wellaria.tracker;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

public class NoDefaultSpinner extends AppCompatSpinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Last position passed to setSelection; it starts at -1 so the first call never counts as a
     * repeat.
     */
    int prevPos = -1;

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        // Calling setSelection(2) twice makes the second call find prevPos 2 and call the listener
        // with null parent and view and id 0, so listeners must accept nulls.
        AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();

        // re-selecting the same item still notifies the listener
        if (listener != null && position == getSelectedItemPosition() && prevPos == position)
            listener.onItemSelected(null, null, position, 0);

        prevPos = position;
    }

}
