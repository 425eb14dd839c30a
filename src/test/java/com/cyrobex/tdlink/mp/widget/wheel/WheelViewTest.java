/*
 * Checks that a WheelView dragged by a fraction of rows settles on the nearest whole item and
 * reports one start and one finish to its scrolling listener. The adapter serves ten items
 * labelled by index. The wheel is measured with a free height and the row height taken as a fifth
 * of it, so the touch offsets are given in rows.
 */
package com.cyrobex.tdlink.mp.widget.wheel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    @Test
    public void draggingUpSettlesOnAWholeRowAndReportsTheScroll() {
        Context context = RuntimeEnvironment.getApplication();
        WheelView wheel = new WheelView(context, null);
        wheel.setViewAdapter(new ArrayWheelAdapter(context, R.layout.note_wheel_widget_item, R.id.tv_content) {
            @Override
            public int getItemsCount() {
                // Ten items leave room to move three rows down from item 0 without running past
                // the end.
                return 10;
            }

            @Override
            protected CharSequence getItemText(int index) {
                return String.valueOf(index);
            }
        });
        final List<String> events = new ArrayList<String>();
        wheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView w) {
                events.add("started");
            }

            @Override
            public void onScrollingFinished(WheelView w) {
                events.add("finished at " + w.getCurrentItem());
            }
        });
        // With an UNSPECIFIED height the wheel chooses its own height. Dividing it by 5 takes five
        // rows as visible.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = wheel.getMeasuredHeight();
        wheel.layout(0, 0, 300, height);
        int row = height / 5;

        // Up by 2.6 rows, held still before release so that it does not fling.
        float y = height - 10;
        long t = SystemClock.uptimeMillis();
        // The press starts 10 px above the bottom edge, leaving room to drag upward.
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 150, y - row * 1.3f, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 150, y - row * 2.6f, 0));
        // Holding the same point for 300 ms, then releasing 300 ms later, leaves no speed at
        // release, so the wheel snaps instead of flinging.
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 150, y - row * 2.6f, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 150, y - row * 2.6f, 0));

        // Starting from item 0, a 2.6-row drag rounds to the nearest whole row, item 3.
        assertEquals(3, wheel.getCurrentItem());
        // Exactly one start and one finish must be reported, with the finish giving the item that
        // was settled on.
        assertEquals("[started, finished at 3]", events.toString());
    }
}
