/*
 * Packs the visible children into lines in onMeasure and again in onLayout with the same breaking
 * rule, so the lines measured are the lines laid out. GONE children take no space. No gaps are
 * added between children or lines, and child margins are not read. The measured height is the sum
 * of line heights plus padding.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the width runs out; each child
 * is centred vertically within its line.
 */
public class flowlayout extends ViewGroup {

    public flowlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxwidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an unspecified width, nothing ever wraps and all children form one line.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            maxwidth = Integer.MAX_VALUE;
        }
        // Each child is measured at its natural height; the line height is the tallest child in
        // it.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int x = 0, lineheight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, childHeightSpec);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Breaks before a child that would overflow, unless the line is still empty, so a
            // child wider than the line gets a line of its own. With maxwidth 300 and widths 120,
            // 120 and 100, the first two fill line one (x=240), and 240+100 > 300 moves the third
            // to line two.
            if (x > 0 && x + cw > maxwidth) {
                height += lineheight;
                x = 0;
                lineheight = 0;
            }
            x += cw;
            lineheight = Math.max(lineheight, ch);
            width = Math.max(width, x);
        }
        height += lineheight;
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Line width is taken from the actual bounds, which may differ from the measure spec.
        int maxwidth = r - l - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int start = 0;
        while (start < getChildCount()) {
            // find the children of this line and its height
            int end = start, x = 0, lineheight = 0;
            while (end < getChildCount()) {
                View child = getChildAt(end);
                if (child.getVisibility() != GONE) {
                    int cw = child.getMeasuredWidth();
                    // The same rule as onMeasure; the x > 0 guard also makes end pass at least one
                    // child, so the outer loop always advances.
                    if (x > 0 && x + cw > maxwidth) {
                        break;
                    }
                    x += cw;
                    lineheight = Math.max(lineheight, child.getMeasuredHeight());
                }
                // GONE children are counted into the line's range but skipped when placed.
                end++;
            }
            x = getPaddingLeft();
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                // Centres the child in its line: with a line height of 40 and a child height of
                // 30, top is y + 5.
                int top = y + (lineheight - ch) / 2;
                child.layout(x, top, x + cw, top + ch);
                x += cw;
            }
            y += lineheight;
            start = end;
        }
    }
}
