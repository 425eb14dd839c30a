/*
 * Extends NoCopySpan, so the span stays behind when its text is copied. The three hooks follow the
 * TextWatcher before/on/after pattern but also receive the View being edited.
 */
package com.cyrobex.tdlink.mp.callback;

import android.text.Editable;
import android.text.NoCopySpan;
import android.view.View;

/**
 * Callbacks
 * */
public interface TextEditSpan extends NoCopySpan {
    void onBeforeChange(View view, CharSequence charSeq, int start, int count, int after);
    void onChange(View view, CharSequence charSeq, int start, int before, int count);
    void onAfterChange(View view, Editable editable);
}
