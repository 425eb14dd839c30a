/*
 * Draws the SpO2 scale as a column of right-aligned labels spaced evenly from near the top to near
 * the bottom of the view. Style attributes give colour, size and offsets; onSizeChanged turns them
 * into the positions onDraw uses, so labels are only placed once the view has a size.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.Resources;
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

public class POYAixsView extends View {

    private Paint textPaint;
    private float labelX, firstLabelY, axisBottomY, labelStep;

    private String[] labels;
    private int labelColor;
    private float labelTextSize;
    private float paddingX;
    private float topOffset;
    private float bottomOffset;

    public POYAixsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaint();
    }

    /**
     * A non-positive text size falls back to 10 sp.
     */
    private void initPaint() {
        labels = ChartLabels.SPO2_LABELS;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (labelTextSize > 0) {
            textPaint.setTextSize(labelTextSize);
        } else {
            textPaint.setTextSize(DialogUtils.toPixels(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
        }
        textPaint.setColor(labelColor);
    }

    /**
     * Reads by index from StyleableIds.attrsSmall, recycling the array in finally even if a read
     * throws.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray st = theme.obtainStyledAttributes(attrs, StyleableIds.attrsSmall, 0, 0);
        try {
            labelColor = st.getColor(1, Color.BLACK);
            labelTextSize = st.getDimension(3, 14.0f);
            paddingX = st.getDimension(2, 2.0f);
            topOffset = st.getDimension(4, 5.0f);
            bottomOffset = st.getDimension(0, 5.0f);
        } finally {
            st.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In the editor, guide lines mark the first and last label baselines and the view's side
        // edges.
        if (isInEditMode()) {
            canvas.drawLine(0, firstLabelY, getWidth(), firstLabelY, textPaint);
            canvas.drawLine(0, axisBottomY, getWidth(), axisBottomY, textPaint);
            canvas.drawLine(0, 0, 0, getHeight(), textPaint);
            canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), textPaint);
        }
        int i = 0;
        for (String label : labels) {
            float y = firstLabelY + i * labelStep;
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label, labelX, y, textPaint);
            ++i;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float th = DialogUtils.getTextHeight(textPaint);
        float tw = DialogUtils.measureTextWidth("100", textPaint); // width of a three-digit label
        // Right-aligned text ends at labelX, so any label up to three digits wide fits after
        // paddingX.
        labelX = paddingX + tw;
        firstLabelY = topOffset + th;
        axisBottomY = h - th - bottomOffset;
        // The span is split into one step fewer than the labels, so the first label sits at
        // firstLabelY and the last at axisBottomY.
        labelStep = (axisBottomY - firstLabelY) / (labels.length - 1f);
    }
}
