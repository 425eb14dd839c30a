/*
 * Checks that ViewPagerVertical stacks its pages vertically and moves to the next page on an
 * upward drag. An anonymous WeightedPagerAdapter serves two fixed views. A listener logs selection
 * and scroll-state events as strings, and the test drives the pager with a hand-built sequence of
 * touch events.
 */
package com.cyrobex.tdlink.mp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerVerticalTest {

    @Test
    public void anUpwardSwipeSelectsThePageBelow() {
        // A real activity gives the pager a window, so it gets a measure and layout pass once it
        // is set as the content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPagerVertical pager = new ViewPagerVertical(activity, null);
        final View[] pages = {new View(activity), new View(activity)};
        // instantiateItem returns the view itself, so isViewFromObject can match pages by identity
        // and destroyItem can cast the object back to a View.
        pager.setAdapter(new WeightedPagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        final List<String> events = new ArrayList<String>();
        pager.setOnPageChangeListener(new ViewPagerVertical.PageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                events.add("selected " + index);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                events.add("state " + state);
            }
        });
        activity.setContentView(pager);
        // Idling the main looper runs the pending layout pass; without it the height would still
        // be 0.
        shadowOf(Looper.getMainLooper()).idle();
        int height = pager.getHeight();
        assertTrue(height > 0);
        // The second page waits below the first.
        assertEquals(height, pages[1].getTop() + pages[1].getTranslationY() - pager.getScrollY(), 1f);

        // The swipe presses at 90% of the height and moves up in eight steps of 10%, 20 ms apart.
        // It lifts at 10% after 180 ms, so the finger travels 80% of a page upward.
        float x = pager.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, height * 0.9f, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, height * (0.9f - i * 0.1f), 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x, height * 0.1f, 0));

        assertEquals(1, pager.getCurrentItem());
        // The events list is the failure message, so a miss shows the whole order of callbacks
        // that did arrive.
        assertTrue(events.toString(), events.contains("state 1") && events.contains("selected 1"));
    }
}
