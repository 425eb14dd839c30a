/*
 * Draws the y-axis labels for the blood-pressure chart: a column of values right-aligned near the
 * left edge and a shorter column of secondary labels left-aligned near the right edge, lined up
 * with the bottom rows. Labels come from the last ChartLabels.labelSets entry, or a fixed set in
 * the layout editor, and are reformatted when the pressure unit is kPa. onSizeChanged derives
 * positions from the view size and text metrics, and onDraw spaces the rows evenly between the
 * first and last baselines.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;

import java.util.Arrays;

public class BPTrendChartYAixsView2 extends View {

    private Paint paint;
    private int textColor;
    private float textSize;
    private String[] yLabels;
    private String[] secondaryLabels;
    private float leftPadding;
    private float topPadding;
    private float bottomPadding;
    private float rightLabelX;
    private float firstLabelY;
    private float lastLabelY;
    private float labelSpacing;
    private PressureUnit pressureUnit;
    private float leftLabelX;

    public BPTrendChartYAixsView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // readAttributes must run first, because initLabels builds the paint from textSize and
        // textColor.
        readAttributes(context, attrs);
        initLabels();
    }

    /**
     * 設定標籤值
     */
    private void initLabels() {
        if (this.isInEditMode()) {
            yLabels = new String[]{"240", "210", "180", "150", "120", "90", "60", "30", "0"};
        } else {
            yLabels = Arrays.copyOf(ChartLabels.labelSets.get(ChartLabels.labelSets.size() - 1), ChartLabels.labelSets.get(ChartLabels.labelSets.size() - 1).length);
        }
        secondaryLabels = Arrays.copyOf(ChartLabels.secondaryLabelSource, ChartLabels.secondaryLabelSource.length);

        pressureUnit = this.isInEditMode() ? PressureUnit.mmHg : MeasureUtils.getPressureUnit(getContext());

        // In kPa each label is parsed as a number and rewritten by MeasureUtils.formatPressure, so
        // labels must be numeric strings.
        if (pressureUnit.equals(PressureUnit.Kpa)) {
            int size = yLabels.length;
            for (int i = 0; i < size; i++) {
                double value = Double.parseDouble(yLabels[i]);
                yLabels[i] = MeasureUtils.formatPressure(value, PressureUnit.Kpa, getResources());
            }
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The 10sp fallback applies only when the attribute yields zero or less, since
        // readAttributes defaults to 14.
        paint.setTextSize(textSize > 0 ? textSize : DialogUtils.toPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
        paint.setColor(textColor);

    }

    /**
     * 讀取屬性
     *
     * @param context 環境
     * @param attrs   屬性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrsSmall, 0, 0);
        try {
            textColor = a.getColor(1, 0xFF000000);
            textSize = a.getDimension(3, 14.0f);
            leftPadding = a.getDimension(2, 2f);
            topPadding = a.getDimension(4, 5f);
            bottomPadding = a.getDimension(0, 5f);


        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // In the layout editor, guide lines mark the first and last label rows and both side
        // edges.
        if (this.isInEditMode()) {
            canvas.drawLine(0, firstLabelY, this.getWidth(), firstLabelY, paint);
            canvas.drawLine(0, lastLabelY, this.getWidth(), lastLabelY, paint);
            canvas.drawLine(0, 0, 0, this.getHeight(), paint);
            canvas.drawLine(this.getWidth(), 0, this.getWidth(), this.getHeight(), paint);
        }

        float startX = leftLabelX;
        float spacing = labelSpacing;
        int currentIndex = 0;
        for (String text : yLabels) {
            float startY = firstLabelY + currentIndex * spacing;
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, startX, startY, paint);
            currentIndex++;
        }

        Paint secPaint = new Paint(paint);
        secPaint.setTextAlign(Paint.Align.LEFT);
        currentIndex = 0;
        for (String secText : secondaryLabels) {
            // Secondary labels take the bottom rows; with 9 main labels and 3 secondary ones they
            // land on rows 6, 7 and 8.
            float startY = firstLabelY + (yLabels.length - secondaryLabels.length + currentIndex) * spacing;
            canvas.drawText(secText, rightLabelX, startY, secPaint);
            currentIndex++;
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float textHeight = DialogUtils.getTextHeight(paint);
        // Width is measured on a widest sample for the unit, so the right-aligned column at
        // leftLabelX and the column at rightLabelX both keep their padding from the edges.
        float textWidth = DialogUtils.measureTextWidth((pressureUnit.equals(PressureUnit.mmHg) ? "999" : "99.9"), paint);

        leftLabelX = leftPadding + textWidth;
        rightLabelX = w - textWidth - leftPadding;
        firstLabelY = topPadding + textHeight;
        lastLabelY = h - textHeight - bottomPadding;
        // Spreads labels over length - 1 gaps: height 400, text height 20 and paddings of 5 give
        // first 25, last 375 and 350 / 8 = 43.75 for 9 labels. This runs only on a size change, so
        // setYLabels with another count keeps the old spacing.
        labelSpacing = (lastLabelY - firstLabelY) / (yLabels.length - 1f);
    }

    /**
     * 設定標籤值
     * 
     * @param labels 標籤
     */
    public void setYLabels(String[] labels) {
        // The arraycopy fills only the rows the current array has; its result is then replaced
        // by the fresh copy.
        System.arraycopy(labels, 0, yLabels, 0, Math.min(labels.length, yLabels.length));
        yLabels = Arrays.copyOf(labels, labels.length);
        // Reformats in kPa the same way as initLabels.
        if (pressureUnit.equals(PressureUnit.Kpa)) {
            int size = yLabels.length;
            for (int i = 0; i < size; i++) {
                double value = Double.parseDouble(yLabels[i]);
                yLabels[i] = MeasureUtils.formatPressure(value, PressureUnit.Kpa, getResources());
            }
        }
    }

}
