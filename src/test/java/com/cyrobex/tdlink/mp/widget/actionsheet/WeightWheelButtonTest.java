/*
 * Checks WeightWheelButton's flow from a click to a picked weight. The click opens a dialog and
 * calls onOpen, where the listener sets the starting value. A tap on the wheel row below the shown
 * weight then picks it, and onValueSelected reports it in both kg and lb. The wheel is measured
 * and laid out by hand at 480 × 600 px, and an inflated item view gives the row height needed to
 * aim the tap.
 */
package com.cyrobex.tdlink.mp.widget.actionsheet;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeightWheelButtonTest {

    @Test
    public void tappingTheRowBelowTheShownWeightReportsItInKgAndLb() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeightWheelButton button = new WeightWheelButton(activity, null);
        final List<int[]> results = new ArrayList<int[]>();
        button.setOnResultListener(new WeightWheelButton.WeightResultListener() {
            @Override
            public void onOpen(WeightWheelButton view) {
                // 158 lb / 2.2 = 71.8, which rounds to the 72 kg row the wheel starts on.
                view.setValues(158, true); // 72 kg shown in lb
            }

            @Override
            public void onValueSelected(WeightWheelButton view, int kgValue, int lbValue) {
                results.add(new int[]{kgValue, lbValue});
            }
        });

        button.performClick();
        // performClick opened the dialog, and Robolectric keeps the newest one for the test to
        // fetch.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView wheel = (WheelView) dialog.findViewById(R.id.wv);
        // The item is inflated only so that its measured height, one wheel row, can be read.
        View item = LayoutInflater.from(activity).inflate(R.layout.note_wheel_widget_item, null);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 480, 600);
        // 300 is the middle of the 600 px wheel, where the current value sits, so one row height
        // lower lands on the next row, 73 kg.
        float y = 300 + item.getMeasuredHeight();
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart make a tap with no drag.
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, y, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, y, 0));
        // Idling runs the work the tap posted to the main looper, which produces both results.
        shadowOf(Looper.getMainLooper()).idle();

        // The pick (73 kg = 160.6, shown as 161 lb), then the dismissal's zeros.
        assertArrayEquals(new int[]{73, 161}, results.get(0));
        assertArrayEquals(new int[]{0, 0}, results.get(1));
    }
}
