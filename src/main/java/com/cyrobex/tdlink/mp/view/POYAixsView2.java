/*
 * Draws a column of text labels from ChartLabels.textLabels near the right edge of the view,
 * left-aligned at one shared x and spaced evenly from top to bottom. The attributes are read
 * first, so the paint built in init picks up their colour and size. onSizeChanged must run before
 * onDraw, because it sets the x, the first and last baselines and the gap that onDraw reads.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.util.DialogUtils;

public class POYAixsView2 extends View {
    private String[] axisLabels;
    private Paint axisPaint;
    private float firstY;
    private float markerOffsetX;
    private float axisGap;
    private float lastY;
    private int textColor;
    private float textSize;
    private float insetEnd;
    private float insetTop;
    private float insetBottom;

    public POYAixsView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    private void init() {
        axisLabels = ChartLabels.textLabels;
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The fallback of 10sp applies only when the styled size resolves to zero or less; an
        // unset attribute gives 14 px instead.
        if (textSize > 0) {
            axisPaint.setTextSize(textSize);
        } else {
            axisPaint.setTextSize(DialogUtils.toPixels(getContext(), 10F, TypedValue.COMPLEX_UNIT_SP));
        }
        axisPaint.setColor(textColor);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrsSmall, 0, 0);

        try {
            textColor = a.getColor(1, Color.BLACK);
            textSize = a.getDimension(3, 14F);
            insetEnd = a.getDimension(2, 2F);
            insetTop = a.getDimension(4, 5F);
            insetBottom = a.getDimension(0, 5F);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In the layout editor only, guide lines mark the first and last baselines and the left
        // and right edges.
        if (isInEditMode()) {
            canvas.drawLine(0, firstY, getWidth(), firstY, axisPaint);
            canvas.drawLine(0, lastY, getWidth(), lastY, axisPaint);
            canvas.drawLine(0, 0, 0, getHeight(), axisPaint);
            canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), axisPaint);
        }

        int i = 0;
        for (String text : axisLabels) {
            // Label i sits on baseline firstY + i·axisGap, so the first label lands on firstY and
            // the last on lastY.
            float y = firstY + (i * axisGap);
            axisPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, markerOffsetX, y, axisPaint);
            i++;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float textH = DialogUtils.getTextHeight(axisPaint);

        float charWidth = DialogUtils.measureTextWidth("100", axisPaint);

        // The width of "100" fixes the x, so a label of that width ends insetEnd short of
        // the view's right edge; wider labels run past it.
        markerOffsetX = w - insetEnd - charWidth;
        // The first baseline sits one text height below insetTop; the last sits one text height
        // plus insetBottom above the bottom.
        firstY = insetTop + textH;
        lastY = h - textH - insetBottom;

        // With h = 200, insets of 5, a text height of 10 and five labels: firstY = 15, lastY =
        // 185, gap = 42.5, so the baselines fall at 15, 57.5, 100, 142.5 and 185.
        axisGap = (lastY - firstY) / (axisLabels.length - 1f);
    }
}
