/*
 * A single TextWatcher, added in the constructor, forwards all three text callbacks together with
 * this field to whatever TextEditSpan is currently set. While none is set, the callbacks do
 * nothing. The Back key is caught in onKeyPreIme, which runs before the keyboard handles the key.
 */
package com.cyrobex.tdlink.mp.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cyrobex.tdlink.mp.callback.TextEditSpan;

/**
 * Text field that reports the Back key pressed while its keyboard is up, and relays text changes
 * to a TextEditSpan together with the field itself.
 */
public class AEditText extends EditText {

    public interface ImeBackListener {
        void onImeBack(AEditText view, String text);
    }

    private ImeBackListener imeBackListener;
    private TextEditSpan textWatcherExtendedListener;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The span is read at each callback, not captured, so it can be set, replaced or
                // cleared at any time.
                if (textWatcherExtendedListener != null) {
                    textWatcherExtendedListener.onBeforeChange(AEditText.this, s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcherExtendedListener != null) {
                    textWatcherExtendedListener.onChange(AEditText.this, s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcherExtendedListener != null) {
                    textWatcherExtendedListener.onAfterChange(AEditText.this, s);
                }
            }
        });
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    public void setTextWatcherExtendedListener(TextEditSpan listener) {
        textWatcherExtendedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is reported, so one press of Back gives one call. The event is not
        // consumed here; it goes on to super, so key handling continues as it would without a
        // listener.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            // The listener gets the text as it is at the moment the key is released.
            imeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
