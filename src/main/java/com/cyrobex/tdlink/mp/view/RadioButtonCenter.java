/*
 * Radio button that hides the standard button graphic and draws in its place the drawable from
 * styled attribute 0. That drawable is centred horizontally and placed vertically according to the
 * view's gravity, on top of whatever the superclass draws.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.cyrobex.tdlink.mp.StyleableIds;

public class RadioButtonCenter extends RadioButton {
    Drawable drawable;

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, StyleableIds.attrsTriple, 0, 0);
        drawable = styledAttrs.getDrawable(0);
        styledAttrs.recycle();
        // A transparent button drawable stops the default indicator from showing beside the custom
        // one.
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawable != null) {
            // Copying the drawable state lets a state-list drawable switch between its checked and
            // pressed variants.
            drawable.setState(getDrawableState());

            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int height = drawable.getIntrinsicHeight();

            int y = 0;

            // TOP, or any other vertical gravity, leaves y at 0, so the drawable hugs the top
            // edge.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            int width = drawable.getIntrinsicWidth();
            // Example: a view 100 wide with a 24-wide drawable gives x = 38, so the bounds run
            // from 38 to 62.
            int x = (getWidth() - width) / 2;
            drawable.setBounds(x, y, x + width, y + height);
            drawable.draw(canvas);
        }
    }
}
