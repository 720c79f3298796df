/*
 * Shows a row of tappable page titles above a ViewPager and keeps the current page's title
 * highlighted and scrolled into view. setViewPager clears the strip, subscribes to page changes,
 * adds one TextView per adapter page and styles the current one; after that, selectTab restyles
 * the tabs whenever the pager reports a new page. A tap only moves the pager, and the styling
 * follows through that listener. setDistributeEvenly must be called before setViewPager to have
 * any effect.
 */
package com.wellaria.tracker;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one TextView per page titled by the adapter's getPageTitle. A tap
 * selects the page; the selected tab is bold and underlined and is scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Holds the tabs; child i is the tab for page i, and selectTab relies on that index match.
     */
    private final LinearLayout mTabStrip;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width when the tabs are narrower, which is what
        // lets weighted tabs fill the whole row.
        setFillViewport(true);

        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** When true, the tabs share the strip's width equally; takes effect in setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /** Builds one tab per page of the pager's adapter and follows the pager's selection. */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first keeps child indexes equal to page positions when the pager is set again.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels, e.g. 24 px at density 2.0, used on all four sides of each tab.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());

        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());

            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);
            // The tap only moves the pager, and the page-change listener then restyles the tabs.
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));

            // Zero width with weight 1 splits the strip equally, e.g. three tabs in a 900 px strip
            // get 300 px each; otherwise each tab is as wide as its text.
            LinearLayout.LayoutParams lp = mDistributeEvenly ?
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1) :
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabStrip.addView(tab, lp);
        }

        // The listener reports only later selections, so the page already showing is styled here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            boolean selected = i == position;

            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // OR and AND-NOT change only the underline bit and keep the other paint flags.
            tab.setPaintFlags(selected ? tab.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG :
                    tab.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        // Null when the position is out of range, e.g. an empty adapter, and then nothing scrolls.
        View selectedTab = mTabStrip.getChildAt(position);

        if (selectedTab != null) {
            // Centres the tab: a tab at left 600 and width 200 in a 400 px wide view scrolls to
            // 600 - (400 - 200) / 2 = 500.
            smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
        }
    }
}
