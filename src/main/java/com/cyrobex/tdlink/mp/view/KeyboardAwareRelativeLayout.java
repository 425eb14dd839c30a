package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that reports the soft keyboard coming up (-3) and going away (-2), seen as the
 * window resizing this layout: it shrinks when the keyboard shows and grows back when it hides.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {

    private static final int KEYBOARD_STATE_HIDE = -2;
    private static final int KEYBOARD_STATE_SHOW = -3;

    public interface KeyboardStateListener {
        void onKeyboardStateChanged(int state);
    }

    private KeyboardStateListener keyboardStateListener;

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(KeyboardStateListener listener) {
        keyboardStateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a height change at the same width is the keyboard; a rotation changes both.
        if (keyboardStateListener != null && oldh > 0 && w == oldw && h != oldh) {
            keyboardStateListener.onKeyboardStateChanged(h > oldh ? KEYBOARD_STATE_HIDE : KEYBOARD_STATE_SHOW);
        }
    }
}
