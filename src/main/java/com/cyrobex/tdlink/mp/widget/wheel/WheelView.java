/*
 * Implements a vertical picker wheel. The wheel's position is the current item plus a pixel
 * offset. Drags go through scrollBy, and flings run a Scroller that computeScroll turns into the
 * same scrollBy steps. scrollBy turns each whole row of offset into a change of item and stops at
 * the first and last rows. When a gesture or fling ends, justify snaps to the nearest row and
 * tells the scroll listeners. onDraw places the rows around the current item, shifted by the
 * offset. Row views come from the adapter, are measured once and are cached until the adapter
 * changes.
 */
package com.cyrobex.tdlink.mp.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: shows the visible rows around the current item, scrolls and flings by
 * touch, settles on a whole row, and reports a tapped row after moving to it. An optional label is
 * drawn beside the centre row.
 */
public class WheelView extends View {

    /**
     * Source of the rows; while it is null the wheel counts zero items and ignores touches.
     */
    private ArrayWheelAdapter viewAdapter;
    /**
     * Index of the row resting in the centre band, kept within 0..count-1 whenever the adapter has
     * rows.
     */
    private int currentItem;
    /**
     * Sets both the measured height and how many rows onDraw paints around the centre.
     */
    private int visibleItems = 5;
    /** Pixels the rows are moved up from the current item's resting place. */
    private int scrollingOffset;
    /**
     * Zero means not yet known; getItemHeight fills it on first use, and setViewAdapter resets it.
     */
    private int itemHeight;
    private com.cyrobex.tdlink.mp.common.TextAlignment textAlign = com.cyrobex.tdlink.mp.common.TextAlignment.Center;
    private String label;
    /**
     * Also gives the fallback row height when no row can be measured.
     */
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final List<OnItemSelectedListener> clickingListeners = new ArrayList<OnItemSelectedListener>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<WheelScrollListener>();

    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * Scroller position seen on the previous frame, so computeScroll passes only the movement
     * since then; onFling resets it to 0 because every fling starts at 0.
     */
    private int lastScrollY;
    /**
     * Set by startScrolling once per run of scrolling and cleared by justify; it also turns a tap
     * after a drag into a non-selection and lets a touch stop a fling.
     */
    private boolean scrollingPerformed;

    /** Row views made by the adapter, kept by index until the adapter changes. */
    private final SparseArray<View> itemViews = new SparseArray<View>();
    /**
     * Passed as the parent when rows are inflated so their layout parameters resolve; the rows are
     * never added to it.
     */
    private final FrameLayout itemParent;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemParent = new FrameLayout(context);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        // With long press off, a finger held still and then moved still produces scroll events.
        gestureDetector.setIsLongpressEnabled(false);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        linePaint.setColor(Color.LTGRAY);
    }

    public void setViewAdapter(ArrayWheelAdapter adapter) {
        viewAdapter = adapter;
        // Cached views and the row height belong to the old adapter, so both are dropped before
        // the new count is used.
        itemViews.clear();
        itemHeight = 0;
        int count = getItemsCount();
        // Keeps the position if it still fits, for example item 7 becomes 4 when the new adapter
        // has 5 rows; an empty adapter gives 0.
        currentItem = count > 0 ? Math.min(currentItem, count - 1) : 0;
        scrollingOffset = 0;
        // Stops a running fling so its leftover movement is not applied to the new rows.
        scroller.forceFinished(true);
        requestLayout();
        invalidate();
    }

    public ArrayWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // The measured height depends on this count, so a new layout pass is needed and not just a
        // redraw.
        requestLayout();
        invalidate();
    }

    /**
     * An index past either end moves the wheel to the nearest row.
     */
    public void setCurrentItem(int index) {
        // With no rows there is nothing to select, and the call leaves the state as it is.
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // For example, with 10 rows, -3 gives 0 and 12 gives 9; the wheel jumps with no animation
        // and tells no listener.
        currentItem = Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        scroller.forceFinished(true);
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addClickingListener(OnItemSelectedListener listener) {
        clickingListeners.add(listener);
    }

    public List<OnItemSelectedListener> getClickingListeners() {
        return clickingListeners;
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Text shown to the right of the centre row, in the given size in pixels.
     */
    public void setLabel(String text, int textSize) {
        label = text;
        labelPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment align) {
        textAlign = align;
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    private View getItemView(int index) {
        // The adapter gets no view to reuse, so every uncached index inflates a new row; callers
        // pass only indices inside 0..count-1.
        View view = itemViews.get(index);
        if (view == null) {
            view = viewAdapter.getItem(index, null, itemParent);
            // An unspecified spec yields the row's natural size, which onDraw later clamps to the
            // free width.
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemViews.put(index, view);
        }
        return view;
    }

    private int getItemHeight() {
        if (itemHeight == 0 && getItemsCount() > 0) {
            // The first row's height is used for every row, so rows of other heights overlap or
            // leave gaps.
            itemHeight = getItemView(0).getMeasuredHeight();
        }
        if (itemHeight == 0) {
            // Falls back to the label font's line spacing, at least 1, so the divisions by row
            // height in scrollBy and onSingleTapUp never divide by zero.
            itemHeight = Math.max(1, Math.round(labelPaint.getFontSpacing()));
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, rows of 40 px, 5 visible and padding of 10 + 10 ask for 220 px; resolveSize
        // then fits that into the parent's limit.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /** Top of the current item's row when the wheel rests. */
    private int getCenterTop() {
        // For example, a 220 px view with 40 px rows puts the centre row's top at 90.
        return (getHeight() - getItemHeight()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int rowHeight = getItemHeight();
        int centerTop = getCenterTop();
        // Includes the right padding, so the rows stop short of the label and the label keeps that
        // padding on its right.
        float labelWidth = label != null ? labelPaint.measureText(label) + getPaddingRight() : 0;
        float available = getWidth() - getPaddingLeft() - getPaddingRight() - labelWidth;
        // One extra row on each side, so a row partly scrolled into view is drawn too; 5 visible
        // gives 3, painting current-3 to current+3.
        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            View view = getItemView(i);
            // Never wider than the free space and never negative when the label leaves none.
            int width = (int) Math.min(view.getMeasuredWidth(), Math.max(available, 0));
            view.layout(0, 0, width, rowHeight);
            float left = getPaddingLeft();
            // Center splits the spare width evenly and Right puts all of it on the left; any other
            // value leaves the row at the left padding.
            if (textAlign == com.cyrobex.tdlink.mp.common.TextAlignment.Center) {
                left += (available - width) / 2f;
            } else if (textAlign == com.cyrobex.tdlink.mp.common.TextAlignment.Right) {
                left += available - width;
            }
            canvas.save();
            // Row i's top is centerTop + (i - current) * rowHeight - offset; with centerTop 90,
            // rows of 40 px and an offset of 10, the next row starts at 120.
            canvas.translate(left, centerTop + (i - currentItem) * rowHeight - scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        // The two lines mark the resting band and do not move with the rows.
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + rowHeight, getWidth(), centerTop + rowHeight, linePaint);
        if (label != null) {
            // The ascent is negative, so (rowHeight - ascent - descent) / 2 puts the middle of the
            // text at the middle of the band.
            float baseline = centerTop + (rowHeight - labelPaint.ascent() - labelPaint.descent()) / 2f;
            canvas.drawText(label, getWidth() - labelWidth, baseline, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel still takes the whole gesture, so no parent gets it, but it
        // does nothing.
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        // A release the detector did not handle as a fling or a tap, with no fling running, is a
        // slow drag ending; justify snaps it to a row.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP
                && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a fling stops it in place; the release then reaches justify because
            // the scroller has finished.
            if (scrollingPerformed) {
                scroller.forceFinished(true);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is positive when the finger moves up, which raises the offset and brings
            // later rows toward the centre.
            scrollBy((int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollY = 0;
            // These bounds keep the fling inside the list. For example, with 10 rows of 40 px,
            // current item 3 and offset 10, maxY is 6*40-10 = 230 and minY is -120-10 = -130.
            int maxY = (getItemsCount() - 1 - currentItem) * getItemHeight() - scrollingOffset;
            int minY = -currentItem * getItemHeight() - scrollingOffset;
            // The velocity is negated because a finger moving down (positive velocity) must lower
            // the offset, toward earlier rows.
            scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, minY, maxY);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (scrollingPerformed) {
                // A tap ending a drag is not a selection; returning false lets onTouchEvent
                // justify the wheel on release.
                return false;
            }
            // floor rather than an int cast matters above the centre. With current item 5,
            // centerTop 90 and rows of 40 px, a y of 175 gives floor(85/40) = 2, so row 7; a y of
            // 80 gives floor(-10/40) = -1, so row 4, where a cast would give 0.
            int index = currentItem + (int) Math.floor((e.getY() + scrollingOffset - getCenterTop()) / (float) getItemHeight());
            if (index >= 0 && index < getItemsCount()) {
                setCurrentItem(index);
                // Iterates over a copy, so a listener may add or remove listeners during the
                // callback.
                for (OnItemSelectedListener listener : new ArrayList<OnItemSelectedListener>(clickingListeners)) {
                    listener.onItemSelected(WheelView.this, index);
                }
            }
            return true;
        }
    };

    private void startScrolling() {
        // Listeners hear of a start once per run of scrolling, however many scroll steps follow,
        // until justify clears the flag.
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (WheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Moves the rows by delta pixels, stepping the current item for every whole row passed and
     * stopping at the first and last rows.
     */
    private void scrollBy(int delta) {
        int rowHeight = getItemHeight();
        scrollingOffset += delta;
        // Integer division truncates toward zero. With rows of 40 px, an offset of 30 plus a delta
        // of 25 gives 55, one step and 15 px left; -55 gives -1 step and -15 left.
        int steps = scrollingOffset / rowHeight;
        int item = currentItem + steps;
        int count = getItemsCount();
        if (item < 0) {
            steps = -currentItem;
            item = 0;
            // Past the first row, the wheel settles on row 0. For example, current item 1, offset
            // -20 and delta -70 give -90; the steps become -1 and the offset becomes max(-50, 0) =
            // 0.
            scrollingOffset = Math.max(scrollingOffset - steps * rowHeight, 0);
        } else if (item >= count) {
            steps = count - 1 - currentItem;
            item = count - 1;
            scrollingOffset = Math.min(scrollingOffset - steps * rowHeight, 0);
        } else {
            scrollingOffset -= steps * rowHeight;
        }
        // At an end, any offset pointing beyond that end is dropped, so the rows never move past
        // the first or last row.
        if (item == 0 && scrollingOffset < 0 || item == count - 1 && scrollingOffset > 0) {
            scrollingOffset = 0;
        }
        currentItem = item;
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing; it does nothing unless a fling is running.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollBy(y - lastScrollY);
            lastScrollY = y;
            if (scroller.isFinished()) {
                // A fling can stop between rows, so justify snaps it and reports the end.
                justify();
            } else {
                // Asks for the next animation frame, which calls this method again.
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Settles on the nearest whole row and reports the end of scrolling.
     */
    private void justify() {
        int rowHeight = getItemHeight();
        // Moves past half a row on to the next row. With rows of 40 px, an offset of 25 calls
        // scrollBy(15), which reaches 40, steps one row and leaves 0; -25 calls scrollBy(-15) and
        // moves back one row.
        if (Math.abs(scrollingOffset) > rowHeight / 2) {
            scrollBy(scrollingOffset > 0 ? rowHeight - scrollingOffset : -rowHeight - scrollingOffset);
        }
        // Anything within half a row is dropped, snapping back to the current row.
        scrollingOffset = 0;
        invalidate();
        // Only a run that startScrolling began is reported, so a tap or a programmatic move calls
        // no finish listener.
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (WheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
