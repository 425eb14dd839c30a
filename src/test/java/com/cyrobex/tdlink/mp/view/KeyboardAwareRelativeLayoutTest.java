/*
 * Checks that KeyboardAwareRelativeLayout turns changes in its own laid-out height into keyboard
 * state events. Laying it out at 800, then 500, then 800 px high must give exactly two events, the
 * last being -2 for the height growing back.
 */
package com.cyrobex.tdlink.mp.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAwareRelativeLayoutTest {

    @Test
    public void reportsTheKeyboardHidingWhenTheLayoutGrowsBack() {
        KeyboardAwareRelativeLayout layout = new KeyboardAwareRelativeLayout(RuntimeEnvironment.getApplication(), null);
        final List<Integer> states = new ArrayList<Integer>();
        layout.setOnKeyboardStateChangedListener(new KeyboardAwareRelativeLayout.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                states.add(state);
            }
        });

        // This first layout only sets the starting height. Because just two events are expected in
        // all, it must report nothing.
        layout.layout(0, 0, 480, 800);
        layout.layout(0, 0, 480, 500); // keyboard up
        // Growing back to the first height is the change expected to report -2.
        layout.layout(0, 0, 480, 800); // keyboard down

        assertEquals(-2, (int) states.get(states.size() - 1));
        assertEquals(2, states.size());
    }
}
