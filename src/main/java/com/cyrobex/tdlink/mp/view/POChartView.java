/*
 * Draws a horizontally scrollable trend chart of pulse-oximeter readings from a 100-day window,
 * with SpO2 and pulse rate as two coloured series over a day grid. Construction reads style
 * attributes, loads and sorts the records, builds paints and adds three child views for the grid,
 * the lines and the dots. onMeasure sets the width from the page width and page count.
 * onSizeChanged then derives all plot geometry, turns each record into chart coordinates and lays
 * the children out, so measurement must come before sizing. The child views only read the shared
 * point lists and geometry fields when drawing, and TrendLineView reports the target line's
 * position back to the attached PoTrendFragment.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.fragment.PoTrendFragment;
import com.cyrobex.tdlink.mp.model.PulseOximeterHolder;
import com.cyrobex.tdlink.mp.model.PulseOximeterRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state the inner views draw from; children are positioned from onSizeChanged rather
 * than onLayout.
 */
public class POChartView extends ViewGroup {

    /**
     * Readings wrapped in holders, newest first as sorted by loadRecords.
     */
    private List<PulseOximeterHolder> items;
    /**
     * Oldest holder whose SpO2 point was plotted, set by buildPoints; null when none was.
     */
    private PulseOximeterHolder oldestPlotted;
    private ReadingStats recordRepository;
    private Calendar startDate;
    private Calendar endDate;

    private GridView gridView;
    private TrendLineView trendView;
    private PointView pointView;
    /**
     * Chart coordinates of SpO2 readings that passed isInside, in the order of items; highPoints
     * holds pulse rates the same way, and a reading can appear in one list but not the other.
     */
    private List<PointF> lowPoints;
    private List<PointF> highPoints;
    /**
     * Record times of the plotted SpO2 points, used by computeScrollX to find the newest one.
     */
    private List<Date> dates;

    private DbHelper dbHelper;
    private SQLiteDatabase database;

    private Paint lowLinePaint;
    private Paint highLinePaint;
    private Paint lowPointPaint;
    private Paint highPointPaint;
    private Paint majorGridPaint;
    private Paint minorGridPaint;
    private Paint labelPaint;

    /**
     * The days between two neighbouring date labels.
     */
    private int dayStep;
    /**
     * Pixels per day, a seventh of pageWidth, so one page shows seven days.
     */
    private float dayWidth;
    /**
     * A quarter of dayWidth, the spacing of the minor vertical ticks.
     */
    private float minorTickWidth;
    /**
     * dayWidth / 1440, the pixels for one minute of record time.
     */
    private float minutePx;
    /**
     * Pixels per unit of SpO2 above the lowest axis label; pxPerHigh does the same for pulse rate.
     */
    private float pxPerLow;
    private float pxPerHigh;
    private float gridRowStep;
    private float labelY;
    private float plotLeft;
    private float plotTop;
    private float plotRight;
    private float plotBottom;
    private String[] yLabels;
    /**
     * Width of one visible page, set as a side effect of getSuggestedMinimumWidth.
     */
    private int pageWidth;

    private int lineColor;
    private int lineAlpha;
    private int targetColor;
    private int labelColor;
    private int lowColor;
    private int highColor;
    private float labelTextSize;
    private float lineWidth;
    private float gridStrokeWidth;
    private float pointStrokeWidth;
    private float pointRadius;
    private float topMargin;
    private float bottomMargin;
    private float labelMargin;

    /**
     * Horizontal scroll offset offered to the host through getScrollToX, set by computeScrollX.
     */
    private float scrollToX;
    /**
     * Last value passed to showTargetAt, so the listener is only called again when the target line
     * moves.
     */
    private float lastTargetY;

    private PoTrendFragment listener;
    /**
     * Maps each day from endDate backwards to the x of its column; rebuilt on every size change.
     */
    private Map<Date, Float> dateXMap;

    public POChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initState();
    }

    /**
     * Finds where the host should scroll so the newest plotted reading is in view. The key is
     * midnight of the day after the newest date; scrolling to its x minus 6.5 days leaves a
     * seven-day page whose last column is that key. With dayWidth 50, scrollToX is x - 325 and the
     * page spans x - 325 to x + 25. If there are no dates, or the key is not an exact entry of
     * dateXMap, it falls back to the full width, the right end of the chart.
     */
    private void computeScrollX() {
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return lhs.compareTo(rhs);
            }
        });
        if (dates.size() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dates.get(dates.size() - 1));
            cal.add(Calendar.DATE, 1);
            Date lastDay = DateUtils.startOfDay(cal.getTime());
            Float x = dateXMap.get(lastDay);
            if (x != null) {
                scrollToX = x - Math.round(dayWidth * 6.5);
            } else {
                scrollToX = getWidth();
            }
        } else {
            scrollToX = getWidth();
        }
    }

    /**
     * Fetches readings between startDate and endDate, in demo mode when the DEMO_MODE preference
     * is true, and wraps each in a holder. Converting the preference through toString and
     * Boolean.valueOf accepts both a stored Boolean and a stored string.
     */
    private List<PulseOximeterHolder> loadRecords() {
        String prefValue = PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString();
        boolean fakeData = Boolean.valueOf(prefValue);
        List<PulseOximeterRecord> poRecords = recordRepository.getSpO2Readings(startDate.getTime(), endDate.getTime(),
                fakeData);
        List<PulseOximeterHolder> poHolders = new ArrayList<>();
        for (PulseOximeterRecord record : poRecords) {
            PulseOximeterHolder holder = new PulseOximeterHolder();
            holder.setOximeterRecord(record);
            poHolders.add(holder);
        }
        // Sorts by record time descending, so index 0 is the newest reading and the last index the
        // oldest.
        Collections.sort(poHolders, new Comparator<PulseOximeterHolder>() {
            @Override
            public int compare(PulseOximeterHolder lhs, PulseOximeterHolder rhs) {
                return rhs.getOximeterRecord().getMeasuredAt().compareTo(lhs.getOximeterRecord().getMeasuredAt());
            }
        });
        return poHolders;
    }

    /**
     * Returns a reading's offset above the lowest SpO2 label, clamped to the axis. The first label
     * is the top value and the last the bottom. With labels running
     * from 100 down to 80, 90 gives 10, 105 gives 20 and 75 gives 0, so out-of-range values sit on
     * the top or bottom edge.
     */
    private int normalizeLow(int rv) {
        String[] lowValues = ChartLabels.SPO2_LABELS;
        int lo = Integer.valueOf(lowValues[lowValues.length - 1]);
        int hi = Integer.valueOf(lowValues[0]);
        if (rv >= lo) {
            if (rv > hi) {
                return hi - lo;
            } else {
                return rv - lo;
            }
        } else {
            return 0;
        }
    }

    /**
     * Same clamping as normalizeLow, using the pulse-rate labels.
     */
    private int normalizeHigh(int rv) {
        String[] highValues = ChartLabels.PULSE_LABELS;
        int lo = Integer.valueOf(highValues[highValues.length - 1]);
        int hi = Integer.valueOf(highValues[0]);
        if (rv >= lo) {
            if (rv > hi) {
                return hi - lo;
            } else {
                return rv - lo;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns the rectangle a child view needs to hold the points, sorting a copy so the caller's
     * order is kept. On each axis, if the points span less than the given size the box covers the
     * full 0..size range; otherwise it covers the points' extent plus 10 pixels on each side. An
     * empty list gives the full 0, 0, width, height box.
     */
    private RectF computeBounds(List<PointF> list, float width, float height) {
        List<PointF> listCopy = new ArrayList<>(list);
        RectF boundBox;
        int count = listCopy.size();
        if (count > 0) {
            Collections.sort(listCopy, new Comparator<PointF>() {
                @Override
                public int compare(PointF lhs, PointF rhs) {
                    return Float.compare(lhs.x, rhs.x);
                }
            });
            float left = listCopy.get(0).x;
            float right = listCopy.get(listCopy.size() - 1).x;
            Collections.sort(listCopy, new Comparator<PointF>() {
                @Override
                public int compare(PointF lhs, PointF rhs) {
                    return Float.compare(lhs.y, rhs.y);
                }
            });
            float lower = listCopy.get(0).y;
            float upper = listCopy.get(listCopy.size() - 1).y;
            float deltaX = right - left;
            float deltaY = upper - lower;
            boolean xv = deltaX < width;
            boolean yv = deltaY < height;
            float boxLeft = xv ? 0 : left - 10;
            float boxTop = yv ? 0 : lower - 10;
            float boxRight = xv ? width : right + 10;
            float boxBottom = yv ? height : upper + 10;
            boundBox = new RectF(boxLeft, boxTop, boxRight, boxBottom);
        } else {
            boundBox = new RectF(0, 0, width, height);
        }
        return boundBox;
    }

    /**
     * Sets the data window to the 100 days ending one day after DateUtils.today(), then loads
     * records before building paints and children. The paints use colours and sizes from
     * readAttributes, which the constructor calls first.
     */
    private void initState() {
        endDate = Calendar.getInstance();
        endDate.setTime(DateUtils.today());
        endDate.add(Calendar.DATE, 1);
        startDate = Calendar.getInstance();
        startDate.setTime(endDate.getTime());
        startDate.add(Calendar.DATE, -100);
        lowPoints = new ArrayList<>();
        highPoints = new ArrayList<>();
        dates = new ArrayList<>();
        // A step of 1 gives every column its own date label.
        dayStep = 1;
        loadData();
        yLabels = ChartLabels.GRID_LABELS;
        initLinePaint();
        initGridPaint();
        initLabelPaint();
        initPointPaints();
        initLowHighPaints();
        addChildViews();
    }

    /**
     * Reads colours and dimensions by index from StyleableIds.attrsLarge, keeping the defaults for
     * unset ones; the finally block recycles the TypedArray even if a read throws.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray st = theme.obtainStyledAttributes(attrs, StyleableIds.attrsLarge, 0, 0);
        try {
            lineColor = st.getColor(7, Color.BLACK);
            lineAlpha = st.getInt(5, 100);
            targetColor = st.getColor(3, Color.BLACK);
            labelColor = st.getColor(9, Color.BLACK);
            lowColor = st.getColor(0, Color.BLACK);
            highColor = st.getColor(12, Color.BLACK);
            labelTextSize = st.getDimension(11, 10f);
            lineWidth = st.getDimension(8, 2.0f);
            gridStrokeWidth = st.getDimension(6, 2.0f);
            pointStrokeWidth = st.getDimension(1, 2.0f);
            pointRadius = st.getDimension(16, 2.0f);
            topMargin = st.getDimension(15, 10.0f);
            bottomMargin = st.getDimension(2, 10.0f);
            labelMargin = st.getDimension(17, 4f);
        } finally {
            st.recycle();
        }
    }

    /**
     * Minor grid lines use the line colour with lineAlpha; a zero or negative configured width
     * falls back to 0.2 dp.
     */
    private void initGridPaint() {
        minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        minorGridPaint.setColor(lineColor);
        minorGridPaint.setAlpha(lineAlpha);
        if (gridStrokeWidth > 0) {
            minorGridPaint.setStrokeWidth(gridStrokeWidth);
        } else {
            minorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    /**
     * Major grid lines use the line colour at full alpha; a non-positive lineWidth falls back to
     * 0.5 dp.
     */
    private void initLinePaint() {
        majorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        majorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        majorGridPaint.setColor(lineColor);
        if (lineWidth > 0) {
            majorGridPaint.setStrokeWidth(lineWidth);
        } else {
            majorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    /**
     * Line paints for the two series; a non-positive pointStrokeWidth falls back to 2.5 dp for
     * both.
     */
    private void initLowHighPaints() {
        lowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lowLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lowLinePaint.setColor(lowColor);
        if (pointStrokeWidth > 0) {
            lowLinePaint.setStrokeWidth(pointStrokeWidth);
        } else {
            lowLinePaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        }
        highLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highLinePaint.setColor(highColor);
        if (pointStrokeWidth > 0) {
            highLinePaint.setStrokeWidth(pointStrokeWidth);
        } else {
            highLinePaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    /**
     * Dot paints share the series colours; dot size comes from pointRadius at draw time.
     */
    private void initPointPaints() {
        lowPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lowPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lowPointPaint.setColor(lowColor);
        highPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highPointPaint.setColor(highColor);
    }

    /**
     * Children are added in drawing order, so dots are drawn over lines and lines over the grid.
     */
    private void addChildViews() {
        gridView = new GridView(getContext());
        addView(gridView);
        trendView = new TrendLineView(getContext());
        addView(trendView);
        pointView = new PointView(getContext());
        addView(pointView);
    }

    /**
     * Labels are centred on their x, so drawDateLabels passes each column's centre; a non-positive
     * size falls back to 10 sp.
     */
    private void initLabelPaint() {
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(labelColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        if (labelTextSize > 0) {
            labelPaint.setTextSize(labelTextSize);
        } else {
            labelPaint.setTextSize(DialogUtils.toPixels(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
        }
    }

    /**
     * Checks a point against this view's bounds within its parent, inset by pointRadius so a dot
     * is not cut by an edge. Points failing it are not plotted.
     */
    private boolean isInside(float x, float y) {
        return x >= getLeft() + pointRadius && x <= getRight() - pointRadius
                && y >= getTop() + pointRadius && y <= getBottom() - pointRadius;
    }

    /**
     * Walks back one day at a time from endDate, giving each day the x of its column, plotRight
     * minus dayWidth times the day count. The loop tests the x of the previous entry, so the last
     * entry added lies one column left of plotLeft.
     */
    private void buildDateX() {
        if (dateXMap == null) {
            dateXMap = new HashMap<>();
        } else {
            dateXMap.clear();
        }
        Calendar date = Calendar.getInstance();
        date.setTime(endDate.getTime());
        float x = plotRight;
        float day = 0;
        while (x >= plotLeft) {
            x = plotRight - dayWidth * day;
            dateXMap.put(date.getTime(), x);
            date.add(Calendar.DATE, -1);
            day += 1;
        }
    }

    /**
     * Creates the helper, database and repository once; later calls do nothing. The demo flag read
     * here is passed to ReadingStats.getInstance.
     */
    private void openDatabase() {
        if (dbHelper == null) {
            String prefValue = PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString();
            boolean fakeData = Boolean.valueOf(prefValue);
            dbHelper = DbHelper.getInstance(getContext());
            database = dbHelper.getDatabase();
            recordRepository = ReadingStats.getInstance(database, fakeData);
        }
    }

    /**
     * Turns each record into chart coordinates. x is measured from plotRight, which stands for
     * endDate, at minutePx per minute: a record 1800 minutes before endDate lands at plotRight -
     * 1.25 * dayWidth. y counts up from plotBottom by the normalized value. The point and date
     * lists are rebuilt on each call.
     */
    private void buildPoints() {
        lowPoints.clear();
        highPoints.clear();
        dates.clear();
        oldestPlotted = null;
        for (PulseOximeterHolder item : items) {
            PulseOximeterRecord record = item.getOximeterRecord();
            Date recordDate = record.getMeasuredAt();
            long minutes = DateUtils.minutesBetween(record.getMeasuredAt().getTime(), endDate.getTimeInMillis());
            int lowValue = record.getSpo2();
            float x;
            // The date comparison picks the side of plotRight; an exact match sits on it.
            if (recordDate.compareTo(endDate.getTime()) == 0) {
                x = plotRight;
            } else if (recordDate.compareTo(endDate.getTime()) > 0) {
                x = plotRight + minutePx * minutes;
            } else {
                x = plotRight - minutePx * minutes;
            }
            int rawY = normalizeLow(lowValue);
            float yScale = plotBottom - pxPerLow * rawY;
            // Only an SpO2 point that fits stores its coordinates in the holder and its date for
            // computeScrollX; the pulse point is tested separately and can be kept or dropped on
            // its own.
            if (isInside(x, yScale)) {
                PointF pt = new PointF(x, yScale);
                lowPoints.add(pt);
                item.setRatioWithScale(x, yScale);
                dates.add(recordDate);
                oldestPlotted = item;
            }
            int highValue = record.getPulseRate();
            rawY = normalizeHigh(highValue);
            yScale = plotBottom - pxPerHigh * rawY;
            if (isInside(x, yScale)) {
                highPoints.add(new PointF(x, yScale));
            }
        }
    }

    private void loadData() {
        // In the layout editor no database is opened.
        if (!this.isInEditMode()) {
            openDatabase();
            items = loadRecords();
        } else {
            items = new ArrayList<>();
        }
    }

    /**
     * Both depend on dayWidth, so they must run after onSizeChanged sets it.
     */
    private void computeSteps() {
        minorTickWidth = dayWidth / 4;
        minutePx = dayWidth / 1440;
    }

    /**
     * The grid fills the content area; the line and dot views get the box computed by
     * computeBounds over lowPoints.
     */
    private void layoutChildren(float width, float height) {
        RectF grid = new RectF(0, 0, width, height);
        RectF sysLine = computeBounds(lowPoints, width, height);
        RectF dotLine = computeBounds(lowPoints, width, height);
        gridView.layout((int) grid.left, (int) grid.top, (int) grid.right, (int) grid.bottom);
        trendView.layout((int) sysLine.left, (int) sysLine.top, (int) sysLine.right, (int) sysLine.bottom);
        pointView.layout((int) dotLine.left, (int) dotLine.top, (int) dotLine.right, (int) dotLine.bottom);
    }

    /**
     * Without plotted records, returns 30 days plus two minor ticks. Otherwise it uses the oldest
     * plotted record's getRatio() value, minus one page width.
     */
    public int getMinimizedDatePos() {
        PulseOximeterHolder holder;
        int result = (int) ((dayWidth * 30f) + 2 * minorTickWidth);
        if (oldestPlotted != null) {
            holder = oldestPlotted;
            result = (int) holder.getRatio() - pageWidth;
        }
        return result;
    }

    public float getScrollToX() {
        return scrollToX;
    }

    /**
     * Also sets pageWidth, which onSizeChanged needs for dayWidth. In the editor a page is 351 px
     * and the chart four pages; otherwise a page is the screen width less 86 dp and the chart 13
     * pages, or 91 days at seven days a page.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        int numPages;
        if (this.isInEditMode()) {
            pageWidth = 351;
            numPages = 4;
        } else {
            numPages = 13;
            Map<?, ?> screenInfo = DialogUtils.getScreenSize(getContext());
            int marginWidth = (int) Math.round(DialogUtils.toPixels(getContext(), 86f, TypedValue.COMPLEX_UNIT_DIP));
            pageWidth = (Integer) screenInfo.get("SCREEN_WIDTH") - marginWidth;
        }
        return pageWidth * numPages;
    }

    public int getWidthInOnePage() {
        return pageWidth;
    }

    /**
     * Children are laid out from onSizeChanged, where the plot geometry is known, so nothing
     * happens here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the larger of the offered size and the padded minimum, so the chart can be
        // wider than its parent; height is taken as offered.
        setMeasuredDimension(Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Recomputes all geometry in a fixed order: vertical scale, day width and plot edges, then
     * tick sizes, the date map, points, scroll target and child layout, each step reading fields
     * set by the earlier ones.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float combinedPaddingX = getPaddingLeft() + getPaddingRight();
        float combinedPaddingY = getPaddingTop() + getPaddingBottom();
        float contentWidth = w - combinedPaddingX;
        float contentHeight = h - combinedPaddingY;
        float tHeight = DialogUtils.getTextHeight(labelPaint);
        // Half a text height keeps the top row clear; the bottom also leaves a full text height
        // for the date labels.
        plotTop = getTop() + topMargin + tHeight * .5f;
        plotBottom = getBottom() - bottomMargin - tHeight - tHeight * .5f;
        // One row between each pair of neighbouring grid labels.
        gridRowStep = (plotBottom - plotTop) / (yLabels.length - 1);
        String[] lowValues = ChartLabels.SPO2_LABELS;
        int maxLow = Integer.valueOf(lowValues[0]);
        int minLow = Integer.valueOf(lowValues[lowValues.length - 1]);
        // The first label is the maximum and the last the minimum, so the full plot height spans
        // their difference.
        pxPerLow = Math.abs(plotTop - plotBottom) / (maxLow - minLow);
        String[] highValues = ChartLabels.PULSE_LABELS;
        int maxHigh = Integer.valueOf(highValues[0]);
        int minHigh = Integer.valueOf(highValues[highValues.length - 1]);
        pxPerHigh = Math.abs(plotTop - plotBottom) / (maxHigh - minHigh);
        dayWidth = pageWidth / 7f;
        // Half a day of inset on each side centres each day's label on its column.
        plotLeft = getLeft() + dayWidth * .5f;
        plotRight = getRight() - dayWidth * .5f;
        labelY = getBottom() - labelMargin;
        computeSteps();
        buildDateX();
        buildPoints();
        computeScrollX();
        layoutChildren(contentWidth, contentHeight);
    }

    public void setParent(PoTrendFragment listener) {
        this.listener = listener;
    }

    private class TrendLineView extends View {
        public TrendLineView(Context context) {
            super(context);
        }

        /**
         * Joins each point to the next in list order, shifted by the view's offset into local
         * coordinates. With fewer than two points nothing is drawn, and the last point only ends a
         * segment.
         */
        private void drawPolyline(Canvas canvas, int scrollX, int scrollY, List<PointF> points, Paint paint) {
            int count = points.size();
            int N = count - 2;
            int i = 0;
            for (PointF pt : points) {
                if (count >= 2 && i <= N) {
                    canvas.drawLine(pt.x - scrollX, pt.y - scrollY, points.get(i + 1).x - scrollX,
                            points.get(i + 1).y - scrollY, paint);
                }
                i++;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int left = getLeft();
            int top = getTop();
            String prefValue = PreferenceUtils.getPreference(getContext(), "PO_TARGET_LOW",
                    HealthRangeDefaults.sysTargetLowDefault).toString();
            int targetLow = Integer.valueOf(prefValue);
            int normalizedLow = normalizeLow(targetLow);
            if (targetLow != 0) {
                float lowerLine = plotBottom - pxPerLow * normalizedLow;
                // A copy keeps lowLinePaint unchanged while taking its stroke width.
                Paint paintGreen = new Paint(lowLinePaint);
                paintGreen.setColor(targetColor);
                paintGreen.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
                canvas.drawLine(0, lowerLine - top, getWidth(), lowerLine - top, paintGreen);
                // lastTargetY holds lowerLine - plotTop + 20, so this test only calls showTargetAt
                // when that value changes, not on every redraw.
                if (listener != null && lastTargetY != lowerLine - plotTop + 20) {
                    lastTargetY = lowerLine - plotTop;
                    lastTargetY += 20;
                    listener.showTargetAt(lastTargetY, targetLow);
                }
            }
            drawPolyline(canvas, left, top, lowPoints, lowLinePaint);
            drawPolyline(canvas, left, top, highPoints, highLinePaint);
        }
    }

    private class PointView extends View {
        public PointView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int left = getLeft();
            int top = getTop();
            for (PointF pt : lowPoints) {
                canvas.drawCircle(pt.x - left, pt.y - top, pointRadius, lowPointPaint);
            }
            for (PointF pt : highPoints) {
                canvas.drawCircle(pt.x - left, pt.y - top, pointRadius, highPointPaint);
            }
        }
    }

    private class GridView extends View {
        public GridView(Context context) {
            super(context);
        }

        /**
         * A major line for each label row, and four minor lines splitting each gap into fifths;
         * the last row has no gap below it.
         */
        private void drawHorizontalGrid(Canvas canvas) {
            float startY;
            int size = yLabels.length;
            for (int i = 0; i < size; ++i) {
                startY = plotTop + i * gridRowStep;
                canvas.drawLine(getLeft(), startY, getRight(), startY, majorGridPaint);
                if (i < yLabels.length - 1) {
                    float nextY = plotTop + (i + 1) * gridRowStep;
                    float microStep = (nextY - startY) / 5;
                    for (int j = 1; j <= 4; ++j) {
                        float sY = startY + j * microStep;
                        canvas.drawLine(getLeft(), sY, getRight(), sY, minorGridPaint);
                    }
                }
            }
        }

        /**
         * A major line per day from plotLeft, with three minor ticks at quarter days after it.
         * Ticks continue past the first column leftwards to the view's left edge, and past a
         * column that lands exactly on plotRight rightwards to its right edge.
         */
        private void drawVerticalGrid(Canvas canvas) {
            float startX = 0;
            int i = 0;
            int j;
            while (startX <= plotRight) {
                startX = plotLeft + i * dayWidth;
                canvas.drawLine(startX, plotTop, startX, plotBottom, majorGridPaint);
                for (j = 1; j <= 3; ++j) {
                    float xtick = startX + j * minorTickWidth;
                    canvas.drawLine(xtick, plotTop, xtick, plotBottom, minorGridPaint);
                }
                if (startX == plotLeft) {
                    j = 0;
                    float x = startX;
                    while (x >= getLeft()) {
                        x = startX - (++j * minorTickWidth);
                        canvas.drawLine(x, plotTop, x, plotBottom, minorGridPaint);
                    }
                } else if (startX == plotRight) {
                    j = 0;
                    float x = startX;
                    while (x <= getRight()) {
                        x = startX + (++j * minorTickWidth);
                        canvas.drawLine(x, plotTop, x, plotBottom, minorGridPaint);
                    }
                }
                ++i;
            }
        }

        /**
         * Labels the columns from plotRight leftwards, starting at endDate and going back dayStep
         * days per column; the editor shows a fixed placeholder instead of dates.
         */
        private void drawDateLabels(Canvas canvas) {
            float startX = plotRight;
            Calendar date = Calendar.getInstance();
            date.setTime(endDate.getTime());
            Date anchor;
            int i = 0;
            while (startX >= plotLeft) {
                String dateStr;
                startX = plotRight - (i++ * dayWidth);
                if (this.isInEditMode()) {
                    dateStr = "01/01";
                } else {
                    anchor = date.getTime();
                    dateStr = DateUtils.formatShortDate(getContext(), anchor);
                }
                canvas.drawText(dateStr, startX, labelY, labelPaint);
                date.add(Calendar.DATE, -dayStep);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawHorizontalGrid(canvas);
            drawVerticalGrid(canvas);
            drawDateLabels(canvas);
        }
    }
}
