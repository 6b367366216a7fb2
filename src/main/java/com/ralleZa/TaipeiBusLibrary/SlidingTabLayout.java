/*
 * Keeps a tab row in step with a ViewPager. setViewPager builds one clickable TextView per adapter
 * page and hooks an internal listener into the pager. That listener moves the TabStrip's underline
 * and the scroll position as the pager scrolls, then forwards each event. TabStrip holds the
 * selected position and fractional offset that both its onDraw and this class's onLayout read.
 * distributeEvenly is read only when tabs are built, so set it before setViewPager.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs, one TextView per page of a ViewPager titled by getPageTitle. Tapping a
 * tab selects its page; the selected tab is underlined and kept centred. With numperpage > 0 each
 * tab is 1/numperpage of the width; with setDistributeEvenly(true) the tabs share the width.
 * The pager's events are passed on to the listener given to setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Zero or less keeps the layout chosen in setViewPager; a positive value is also read in every
     * onMeasure.
     */
    public int numperpage = 0;
    private boolean distributeEvenly = false;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    private TabStrip tabStrip;
    /**
     * Last state the pager reported; onPageSelected moves the indicator itself only while this is
     * idle.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private InternalViewPagerListener internalListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the visible width, which weighted tabs need in order to
        // share it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager vp) {
        // Unhooks the previous pager so it no longer drives this row.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(internalListener);
        }
        // Tabs are cleared before the null check, so passing null leaves an empty row.
        tabStrip.removeAllViews();
        viewPager = vp;
        if (vp == null) {
            return;
        }
        vp.addOnPageChangeListener(internalListener);
        PagerAdapter adapter = vp.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        // A pager without an adapter gets no tabs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tv = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tv.setText(title == null ? "" : title);
            tv.setGravity(Gravity.CENTER);
            tv.setMaxLines(1);
            tv.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
            final int position = i;
            tv.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams lp;
            if (distributeEvenly || numperpage > 0) {
                // Zero width with weight 1 gives equal shares; when numperpage > 0, onMeasure
                // replaces this with a fixed width.
                lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            } else {
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            tabStrip.addView(tv, lp);
        }
        // Marks the current page without an offset; scrolling it into view waits for the layout
        // that requestLayout triggers, because tab positions are unknown until then.
        tabStrip.setSelection(vp.getCurrentItem(), 0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (numperpage > 0) {
            // fixed tab width: numperpage tabs fill the visible width
            int w = MeasureSpec.getSize(widthMeasureSpec) / numperpage;
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabStrip.getChildAt(i).getLayoutParams();
                lp.width = w;
                lp.weight = 0;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-centres after every layout; this is how the selection made in setViewPager first
        // scrolls into view.
        if (viewPager != null) {
            scrollToTab(tabStrip.selectedPosition, tabStrip.selectionOffset);
        }
    }

    private void scrollToTab(int position, float positionOffset) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        View tab = tabStrip.getChildAt(position);
        // Puts the tab's centre, shifted by the offset fraction of its width toward the next tab,
        // at the centre of the view. For example, tab left 300, tab width 200, view width 1000 and
        // offset 0.5 give x = 300 + 100 - 400 = 0. HorizontalScrollView clamps values outside the
        // content.
        int x = tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(x, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * position is the left page of the visible pair and positionOffset the fraction toward the
         * next, so underline and scroll slide continuously.
         */
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.setSelection(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        public void onPageSelected(int position) {
            // while dragging, onPageScrolled moves the indicator
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelection(position, 0);
                scrollToTab(position, 0);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The row of tabs; draws the underline below the selected tab, moved along while paging.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Written by setSelection; read by onDraw and by the outer class's onLayout.
         */
        int selectedPosition;
        float selectionOffset;
        private Paint paint = new Paint();
        private int thickness;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the underline never draws.
            setWillNotDraw(false);
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // Lets each tab's text pick up a selected-state colour.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (selectedPosition < 0 || selectedPosition >= getChildCount()) {
                return;
            }
            TextView tab = (TextView) getChildAt(selectedPosition);
            int left = tab.getLeft();
            int right = tab.getRight();
            // The underline is interpolated toward the next tab: with the tab at 0..200, the next
            // at 200..450 and offset 0.4, the underline spans 80..300. The last tab has no next
            // tab, so its own bounds are kept.
            if (selectionOffset > 0 && selectedPosition < getChildCount() - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = (int) (left + selectionOffset * (next.getLeft() - left));
                right = (int) (right + selectionOffset * (next.getRight() - right));
            }
            // Using the tab's current text colour makes the underline match its selected-state
            // colour.
            paint.setColor(tab.getCurrentTextColor());
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
