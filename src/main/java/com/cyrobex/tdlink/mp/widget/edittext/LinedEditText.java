/*
 * onDraw rules the lines first and then calls super, so the text is painted over the rules.
 */
package com.cyrobex.tdlink.mp.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Multi-line notes field ruled with a line under every text line, filling its height; reports the
 * Back key pressed while its keyboard is up.
 */
public class LinedEditText extends EditText {

    public interface ImeBackListener {
        void onImeBack(LinedEditText view, String text);
    }

    private ImeBackListener imeBackListener;
    private final Paint linePaint;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        // The hint color is read once, here; changing the hint color later leaves the rules in the
        // old color.
        linePaint.setColor(getCurrentHintTextColor());
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        // This guard avoids dividing by zero before a line height is known.
        if (lineHeight > 0) {
            // The rule count is the larger of the text lines and the lines that fit. For example,
            // a height of 300 with 20 padding above and below and a line height of 52 fits 260/52
            // = 5 lines; text with 8 lines gets 8 rules.
            int lines = Math.max(getLineCount(), (getHeight() - getPaddingTop() - getPaddingBottom()) / lineHeight);
            // getLineBounds returns the first line's baseline. Each rule sits 1 px below a
            // baseline, and the rules step down by lineHeight.
            int baseline = getLineBounds(0, null);
            int left = getPaddingLeft();
            int right = getWidth() - getPaddingRight();
            // Adding the horizontal scroll offset keeps the rules across the visible width while
            // the text is scrolled sideways.
            int scrollX = getScrollX();
            for (int i = 0; i < lines; i++) {
                int y = baseline + i * lineHeight + 1;
                canvas.drawLine(scrollX + left, y, scrollX + right, y, linePaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is reported. The event still goes on to super unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
