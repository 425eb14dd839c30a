/*
 * Draws a horizontally scrollable blood-pressure trend chart in the way of TrendChartView: a grid
 * with date labels, the systolic and diastolic target bands, one line and a dot per reading for
 * systolic and diastolic pressure (mmHg, on the labels of ChartLabels.labelSets) and for the pulse
 * (on ChartLabels.secondaryLabelSource, which BPTrendChartYAixsView2 puts on the bottom rows). It
 * covers a 100-day window ending tomorrow; one page shows seven columns of 1, 2 or 5 days.
 * Geometry is worked out in the view's own coordinates whenever its size or scale changes.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.DayRange;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BPTrendChartView2 extends ViewGroup {

    /** Readings of the window, oldest first, and the ones that fall on the plot. */
    private List<BloodPressureRecord> records = new ArrayList<BloodPressureRecord>();
    /**
     * computeGeometry fills plotted and the three point lists together, so index i in each of them
     * refers to the same reading.
     */
    private final List<BloodPressureRecord> plotted = new ArrayList<BloodPressureRecord>();
    private final List<PointF> systolicPoints = new ArrayList<PointF>();
    private final List<PointF> diastolicPoints = new ArrayList<PointF>();
    private final List<PointF> pulsePoints = new ArrayList<PointF>();

    /**
     * Both label arrays run from the top row down, so element 0 is the largest value and sets
     * yMaxValue and pulseMaxValue.
     */
    private String[] yLabels;
    private String[] pulseLabels;
    private float yMaxValue;
    private float pulseMaxValue;
    private int sysTargetLow, sysTargetHigh, diaTargetLow, diaTargetHigh;

    /**
     * dayStep is the number of days in one column (1, 2 or 5), and setScaleDay keeps it in step
     * with scaleDay.
     */
    private DayRange scaleDay = DayRange.Seven;
    private int dayStep = 1;
    /**
     * Both calendars are fixed at construction: the end is tomorrow, and the start is 100 days
     * before it. For example, with today as the 10th, the end is the 11th.
     */
    private final Calendar endCalendar = Calendar.getInstance();
    private final Calendar startCalendar = Calendar.getInstance();

    /**
     * widthInOnePage is set as a side effect of getSuggestedMinimumWidth. pixelsPerDay is the
     * width of one column, which spans dayStep days.
     */
    private int widthInOnePage;
    private float pixelsPerDay;
    /**
     * For example, a 1080 px page gives columns of about 154.3 px. At dayStep 2 that is 154.3 / 2
     * / 1440, or about 0.054 px per minute.
     */
    private float pixelsPerMinuteX;
    private float topY, bottomY, leftX, rightX, yLabelStep, pixelsPerUnit, pulsePixelsPerUnit;
    private float labelBaselineY;
    private float scrollToX;

    private int systolicColor, diastolicColor, pulseColor, gridColor, textColor, backgroundColor, gridAlpha;
    private float systolicWidth, diastolicWidth, pulseWidth, majorGridWidth, minorGridWidth;
    private float textSize, pointRadius, topMargin, labelBottomMargin, bottomLabelMargin;
    private Paint textPaint, majorGridPaint, minorGridPaint, pointPaint;
    private Paint systolicPaint, diastolicPaint, pulsePaint;

    /**
     * The children draw in the order they are added, so the bands lie over the grid and the series
     * lie over both.
     */
    private final View gridView;
    private final View bandView;
    private final View seriesView;

    public BPTrendChartView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        endCalendar.setTime(DateUtils.today());
        endCalendar.add(Calendar.DATE, 1);
        startCalendar.setTime(endCalendar.getTime());
        startCalendar.add(Calendar.DATE, -100);
        pulseLabels = ChartLabels.secondaryLabelSource;
        pulseMaxValue = Float.parseFloat(pulseLabels[0]);
        // In the layout editor no preferences or database are read, and the default targets are
        // used with an empty reading list.
        if (isInEditMode()) {
            sysTargetLow = HealthRangeDefaults.sysTargetLow;
            sysTargetHigh = HealthRangeDefaults.sysTargetHigh;
            diaTargetLow = HealthRangeDefaults.diaTargetLow;
            diaTargetHigh = HealthRangeDefaults.diaTargetHigh;
        } else {
            loadTargets();
            records = loadRecords();
        }
        // This must follow loadRecords, because the label set is chosen from the highest systolic
        // reading.
        yLabels = chooseYLabels();
        yMaxValue = Float.parseFloat(yLabels[0]);
        initPaints();

        gridView = new GridView(context);
        addView(gridView);
        bandView = new BandView(context);
        addView(bandView);
        seriesView = new SeriesView(context);
        addView(seriesView);
    }

    /**
     * Indices refer to positions in StyleableIds.attrsLarge, as in TrendChartView.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 10 of the attribute set is not read.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrsLarge, 0, 0);
        try {
            systolicColor = array.getColor(0, Color.BLACK);
            systolicWidth = array.getDimension(1, 2);
            labelBottomMargin = array.getDimension(2, 10);
            pulseColor = array.getColor(3, Color.BLACK);
            pulseWidth = array.getDimension(4, 2);
            gridAlpha = array.getInt(5, 100);
            minorGridWidth = array.getDimension(6, 2);
            gridColor = array.getColor(7, Color.BLACK);
            majorGridWidth = array.getDimension(8, 2);
            textColor = array.getColor(9, Color.BLACK);
            textSize = array.getDimension(11, 10);
            diastolicColor = array.getColor(12, Color.BLACK);
            diastolicWidth = array.getDimension(13, 2);
            backgroundColor = array.getColor(14, Color.BLACK);
            topMargin = array.getDimension(15, 10);
            pointRadius = array.getDimension(16, 2);
            bottomLabelMargin = array.getDimension(17, 4);
        } finally {
            array.recycle();
        }
    }

    private Paint linePaint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setColor(color);
        // A width of zero or less falls back to 2.5 dp.
        paint.setStrokeWidth(width > 0 ? width : DialogUtils.toPixels(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        return paint;
    }

    private void initPaints() {
        systolicPaint = linePaint(systolicColor, systolicWidth);
        diastolicPaint = linePaint(diastolicColor, diastolicWidth);
        pulsePaint = linePaint(pulseColor, pulseWidth);
        majorGridPaint = linePaint(gridColor, majorGridWidth);
        minorGridPaint = linePaint(gridColor, minorGridWidth);
        // Minor grid lines share the grid colour but take the alpha from the attributes.
        minorGridPaint.setAlpha(gridAlpha);
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStyle(Style.FILL_AND_STROKE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(textSize > 0 ? textSize : DialogUtils.toPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
    }

    private void loadTargets() {
        sysTargetLow = (Integer) PreferenceUtils.getPreference(getContext(), "SYS_TARGET_LOW", HealthRangeDefaults.sysTargetLow);
        sysTargetHigh = (Integer) PreferenceUtils.getPreference(getContext(), "SYS_TARGET_HIGH", HealthRangeDefaults.sysTargetHigh);
        diaTargetLow = (Integer) PreferenceUtils.getPreference(getContext(), "DIA_TARGET_LOW", HealthRangeDefaults.diaTargetLow);
        diaTargetHigh = (Integer) PreferenceUtils.getPreference(getContext(), "DIA_TARGET_HIGH", HealthRangeDefaults.diaTargetHigh);
    }

    /**
     * Readings of the window for the DEMO_MODE setting, oldest first.
     */
    private List<BloodPressureRecord> loadRecords() {
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        ReadingStats repository = ReadingStats.getInstance(DbHelper.getInstance(getContext()).getDatabase(), isDemo);
        List<BloodPressureRecord> list = new ArrayList<BloodPressureRecord>(
                repository.getBloodPressureReadings(startCalendar.getTime(), endCalendar.getTime(), isDemo));
        // Sorting by measurement time matters in several places. drawSeries joins neighbouring
        // points, getMinimizedDatePos treats the first point as the oldest, and computeGeometry
        // treats the last plotted reading as the newest.
        Collections.sort(list, new Comparator<BloodPressureRecord>() {
            @Override
            public int compare(BloodPressureRecord r1, BloodPressureRecord r2) {
                return r1.getMeasuredAt().compareTo(r2.getMeasuredAt());
            }
        });
        return list;
    }

    /**
     * The first label set whose top is at least 20 above the highest systolic reading; the last
     * (widest) set when none fits or there are no readings.
     */
    private String[] chooseYLabels() {
        List<String[]> sets = ChartLabels.labelSets;
        String[] labels = sets.get(sets.size() - 1);
        // A value of -1 marks the case with no readings, in which the widest set is kept.
        double highest = -1;
        for (BloodPressureRecord record : records) {
            highest = Math.max(highest, record.getSystolic());
        }
        if (highest >= 0) {
            for (String[] set : sets) {
                // For example, a highest systolic reading of 150 fits a set topped by 180, since
                // 150 ≤ 160. It does not fit a set topped by 160, since 150 > 140.
                if (highest <= Integer.valueOf(set[0]) - 20) {
                    labels = set;
                    break;
                }
            }
        }
        // A copy is returned, so the arrays in ChartLabels.labelSets are not shared with this
        // view.
        return Arrays.copyOf(labels, labels.length);
    }

    /**
     * These are the sub-steps per column for the minor vertical lines: 4, 8 or 16 for the 7, 14 or
     * 30 day scale.
     */
    private int getInnerInterval() {
        switch (scaleDay) {
            case Foruteen: return 8;
            case Thirdty: return 16;
            default: return 4;
        }
    }

    /**
     * Sets widthInOnePage to the screen width less 51 dp and returns the width of all pages:
     * 13, 6 or 3 pages for the 7, 14 and 30 day scales.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        if (isInEditMode()) {
            // The layout preview uses a fixed page width.
            widthInOnePage = 403;
        } else {
            float rightEdgeGap = DialogUtils.toPixels(getContext(), 51, TypedValue.COMPLEX_UNIT_DIP);
            widthInOnePage = DialogUtils.getScreenSize(getContext()).get("SCREEN_WIDTH") - Math.round(rightEdgeGap);
        }
        // For example, 13 pages of seven one-day columns cover 91 days, 6 pages of two-day columns
        // cover 84 days, and 3 pages of five-day columns cover 105 days.
        switch (scaleDay) {
            case Foruteen: return widthInOnePage * 6;
            case Thirdty: return widthInOnePage * 3;
            default: return widthInOnePage * 13;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured width is never less than the full chart width, even when the parent offers
        // less, so the view is wider than a page inside its scroll view.
        int width = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change made by refresh arrives here after layout, which recomputes every scale
        // and point.
        computeGeometry(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        // Each child covers the whole view, so all three share one coordinate system.
        gridView.layout(0, 0, w, h);
        bandView.layout(0, 0, w, h);
        seriesView.layout(0, 0, w, h);
    }

    private float xForTime(long millis) {
        // The end of the window maps to rightX. Earlier times lie to its left and later ones to
        // its right, at pixelsPerMinuteX per minute. For example, 2160 minutes before the end at
        // dayStep 1 with 154.3 px columns lies about 231 px left of rightX.
        long minutes = DateUtils.minutesBetween(millis, endCalendar.getTimeInMillis());
        return millis <= endCalendar.getTimeInMillis() ? rightX - minutes * pixelsPerMinuteX : rightX + minutes * pixelsPerMinuteX;
    }

    /**
     * Scales, point positions and the scroll target for a w by h view, in its own coordinates.
     */
    private void computeGeometry(int w, int h) {
        float textHeight = DialogUtils.getTextHeight(textPaint);
        topY = getPaddingTop() + topMargin + textHeight * 0.5f;
        // The space below bottomY, one and a half text heights plus the margin, holds the date
        // labels.
        bottomY = h - getPaddingBottom() - labelBottomMargin - textHeight * 1.5f;
        // For example, seven labels make six equal row gaps between topY and bottomY.
        yLabelStep = (bottomY - topY) / (yLabels.length - 1f);
        // A value of zero sits at bottomY, and yMaxValue sits at topY.
        pixelsPerUnit = (bottomY - topY) / yMaxValue;
        // The pulse labels sit on the bottom rows of the grid.
        pulsePixelsPerUnit = yLabelStep * (pulseLabels.length - 1) / pulseMaxValue;
        pixelsPerDay = widthInOnePage / 7f;
        // The half-column insets keep the outermost grid lines and date labels from being cut at
        // the view's edges.
        leftX = getPaddingLeft() + pixelsPerDay * 0.5f;
        rightX = w - getPaddingRight() - pixelsPerDay * 0.5f;
        labelBaselineY = h - bottomLabelMargin;
        pixelsPerMinuteX = pixelsPerDay / dayStep / 1440f;

        plotted.clear();
        systolicPoints.clear();
        diastolicPoints.clear();
        pulsePoints.clear();
        for (BloodPressureRecord record : records) {
            float x = xForTime(record.getMeasuredAt().getTime());
            // Readings whose x falls outside the drawn width are skipped. The margin of one point
            // radius keeps their dots from being clipped.
            if (x < pointRadius || x > w - pointRadius) {
                continue;
            }
            plotted.add(record);
            // Values above the top label are clamped, so those points sit on the top grid line.
            systolicPoints.add(new PointF(x, bottomY - (float) Math.min(record.getSystolic(), yMaxValue) * pixelsPerUnit));
            diastolicPoints.add(new PointF(x, bottomY - (float) Math.min(record.getDiastolic(), yMaxValue) * pixelsPerUnit));
            pulsePoints.add(new PointF(x, bottomY - (float) Math.min(record.getPulse(), pulseMaxValue) * pulsePixelsPerUnit));
        }

        // The page ends just after the day of the latest reading; without readings, at the end.
        scrollToX = w;
        if (!plotted.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.startOfDay(plotted.get(plotted.size() - 1).getMeasuredAt()));
            calendar.add(Calendar.DATE, 1);
            // The next midnight after the latest reading is placed 6.5 columns from the page's
            // left edge, which is half a column from its right edge. The result is clamped at 0.
            scrollToX = Math.max(0, xForTime(calendar.getTimeInMillis()) - Math.round(pixelsPerDay * 6.5f));
        }
        gridView.invalidate();
        bandView.invalidate();
        seriesView.invalidate();
    }

    /**
     * This only changes the scale. The width and geometry change once refresh is called, as
     * BpTrendFragment does.
     */
    public void setScaleDay(DayRange scaleDay) {
        this.scaleDay = scaleDay;
        switch (scaleDay) {
            case Foruteen: dayStep = 2; break;
            case Thirdty: dayStep = 5; break;
            default: dayStep = 1; break;
        }
    }

    /**
     * Lays the chart out again at the width of the current scale; at an unchanged width the
     * geometry is worked out again in place.
     */
    public void refresh() {
        int width = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        ViewGroup.LayoutParams params = getLayoutParams();
        // A new width goes through the layout params, and the layout pass that follows reaches
        // onSizeChanged. With unchanged params and no size yet, nothing is recomputed.
        if (params != null && params.width != width) {
            params.width = width;
            setLayoutParams(params);
        } else if (getWidth() > 0) {
            computeGeometry(getWidth(), getHeight());
        }
    }

    public float getScrollToX() {
        return scrollToX;
    }

    public int getWidthInOnePage() {
        return widthInOnePage;
    }

    public String[] getYLabels() {
        return yLabels;
    }

    /**
     * The scroll position one page left of the oldest plotted reading, or -1 without readings.
     */
    public int getMinimizedDatePos() {
        if (systolicPoints.isEmpty()) {
            return -1;
        }
        // The first systolic point is the oldest plotted reading, because records are sorted. The
        // float is truncated before a page width is subtracted.
        return (int) systolicPoints.get(0).x - widthInOnePage;
    }

    /**
     * Value grid with four minor lines per row, day columns with minor subdivisions, and the date
     * labels from the right end leftwards.
     */
    private class GridView extends View {
        GridView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            for (int i = 0; i < yLabels.length; i++) {
                float y = topY + i * yLabelStep;
                canvas.drawLine(0, y, width, y, majorGridPaint);
                // Each gap between labels gets four minor lines that divide it into fifths. No
                // minor lines are drawn below the last label.
                if (i < yLabels.length - 1) {
                    for (int a = 1; a <= 4; a++) {
                        float p = y + a * yLabelStep / 5f;
                        canvas.drawLine(0, p, width, p, minorGridPaint);
                    }
                }
            }
            int interval = getInnerInterval();
            float minorStep = pixelsPerDay / interval;
            Calendar labelCalendar = Calendar.getInstance();
            labelCalendar.setTime(endCalendar.getTime());
            // Columns are drawn from rightX leftwards, one past leftX. Each date label steps back
            // dayStep days from the end date.
            for (float x = rightX; x >= leftX - pixelsPerDay; x -= pixelsPerDay) {
                canvas.drawLine(x, topY, x, bottomY, majorGridPaint);
                for (int a = 1; a < interval; a++) {
                    canvas.drawLine(x - a * minorStep, topY, x - a * minorStep, bottomY, minorGridPaint);
                }
                String date = isInEditMode() ? "01/01" : DateUtils.formatShortDate(getContext(), labelCalendar.getTime());
                canvas.drawText(date, x, labelBaselineY, textPaint);
                labelCalendar.add(Calendar.DATE, -dayStep);
            }
        }
    }

    /**
     * The systolic and diastolic target bands.
     */
    private class BandView extends View {
        private final Paint paint = new Paint();

        BandView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(backgroundColor);
            // The high target gives the smaller y, so it forms the top edge of each band.
            canvas.drawRect(0, bottomY - sysTargetHigh * pixelsPerUnit, getWidth(), bottomY - sysTargetLow * pixelsPerUnit, paint);
            canvas.drawRect(0, bottomY - diaTargetHigh * pixelsPerUnit, getWidth(), bottomY - diaTargetLow * pixelsPerUnit, paint);
        }
    }

    /**
     * Lines joining the readings in time order, and a dot per reading.
     */
    private class SeriesView extends View {
        SeriesView(Context context) {
            super(context);
        }

        private void drawSeries(Canvas canvas, List<PointF> points, Paint linePaint, int color) {
            // Lines are drawn first so that the dots cover their joints.
            for (int i = 0; i + 1 < points.size(); i++) {
                canvas.drawLine(points.get(i).x, points.get(i).y, points.get(i + 1).x, points.get(i + 1).y, linePaint);
            }
            pointPaint.setColor(color);
            for (PointF point : points) {
                canvas.drawCircle(point.x, point.y, pointRadius, pointPaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Systolic is drawn last, so it lies over the other series where they cross.
            drawSeries(canvas, pulsePoints, pulsePaint, pulseColor);
            drawSeries(canvas, diastolicPoints, diastolicPaint, diastolicColor);
            drawSeries(canvas, systolicPoints, systolicPaint, systolicColor);
        }
    }
}
