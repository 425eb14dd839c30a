package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose pages follow one another downwards and are swiped up and down. It is the horizontal
 * pager with the axes swapped: touches are handed on with x and y exchanged, and each page is
 * moved from its place in the row to the same place in a column. Page sizes come from the
 * adapter's weights (WeightedPagerAdapter.getPageWidth).
 */
public class ViewPagerVertical extends ViewPager {

    /**
     * Page changes: onPageScrollStateChanged gets 0 idle, 1 dragging, 2 settling.
     */
    public interface PageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // position is the page's distance from the shown one, in pages.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
