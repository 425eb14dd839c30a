/*
 * Checks that AEditText passes text changes to a TextEditSpan together with the field itself, and
 * reports the back key to an ImeBackListener with the current text. Both listeners write into one
 * list, so the final string also checks the order of events.
 */
package com.cyrobex.tdlink.mp.widget.edittext;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;

import com.cyrobex.tdlink.mp.callback.TextEditSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AEditTextTest {

    @Test
    public void relaysTextChangesWithTheFieldAndTheBackKeyWithItsText() {
        final AEditText field = new AEditText(RuntimeEnvironment.getApplication(), null);
        final List<String> seen = new ArrayList<String>();
        field.setTextWatcherExtendedListener(new TextEditSpan() {
            @Override
            public void onBeforeChange(View view, CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onChange(View view, CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onAfterChange(View view, Editable editable) {
                // Recording whether view is the field itself checks that the watcher gets the
                // field and not some other view.
                seen.add((view == field) + ":" + editable);
            }
        });
        field.setOnEditTextImeBackListener(new AEditText.ImeBackListener() {
            @Override
            public void onImeBack(AEditText view, String text) {
                seen.add("back:" + text);
            }
        });

        // setText fires the watcher's change callbacks; only the after-change one records
        // anything.
        field.setText("meter 1");
        // Both the press and the release of BACK are sent, yet only one back entry is expected, so
        // the listener fires for just one of them.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // The text change comes before the back key, and the back key carries the field's text at
        // that moment.
        assertEquals("[true:meter 1, back:meter 1]", seen.toString());
    }
}
