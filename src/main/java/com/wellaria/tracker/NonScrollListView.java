package com.wellaria.tracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView inside of ScrollView prevention
 */
class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shifting right by two keeps the size within MeasureSpec's 30 size bits, because the top two
     * bits hold the mode; the value is 536870911.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with a very large height hint so the list takes the full height of all its items
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        // Fixing the layout height to the measured height lets an enclosing scroll container see
        // the whole list.
        getLayoutParams().height = getMeasuredHeight();
    }
}
