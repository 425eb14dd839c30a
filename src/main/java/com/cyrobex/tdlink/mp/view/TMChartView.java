/*
 * Scrollable chart of ear temperature readings over the 100 days before the day after today, built
 * as a ViewGroup with four stacked children: a grid with date labels, a shaded target band, a
 * trend line and the reading dots. Records are loaded once at construction. All geometry (day
 * width, value scale, point positions, scroll target) is then computed in onSizeChanged, which
 * also lays out the children itself, so onLayout does nothing. The children's onDraw methods read
 * the parent's fields directly, so those fields must be filled before the first draw. The host
 * reads getScrollToX, getMinimizedDatePos and getWidthInOnePage to decide where to scroll.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.cyrobex.tdlink.mp.model.TemperatureHolder;
import com.cyrobex.tdlink.mp.model.TemperatureRecord;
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

public class TMChartView extends ViewGroup {
    /**
     * Sorted newest first by queryRecords; computePointPositions places its readings into points,
     * which PointsView draws and whose last (oldest) entry getMinimizedDatePos reads.
     */
    private List<TemperatureHolder> temperatureHolders;
    /**
     * Number of days between successive date labels in GridView; init sets it to 1.
     */
    private int dayStep;
    /**
     * One day after DateUtils.today(); it is the reference date for the rightmost column and for
     * every point's x.
     */
    private Calendar endCalendar;
    private Calendar startCalendar;
    /**
     * Set only as a side effect of getSuggestedMinimumWidth, which onMeasure calls before
     * onSizeChanged reads this value to derive dayWidth.
     */
    private int pageWidth;
    private String[] axisLabels;

    // paints
    private Paint majorGridPaint;
    private Paint minorGridPaint;
    private Paint labelPaint;
    private Paint pointPaint;
    private Paint trendPaint;

    // column coordinates
    private float firstColumnX;
    private float lastColumnX;
    private float quarterDayWidth;
    /**
     * A seventh of pageWidth, so one page spans seven day columns.
     */
    private float dayWidth;

    // row coordinates
    private float labelY;
    private float gridTop;
    private float gridBottom;
    private float rowSpacing;

    // scale
    private float valueScale;
    /**
     * Pixels per minute, used to place a reading at its exact time between day columns.
     */
    private float minuteWidth;

    // date positions
    private Map<Date, Float> dateXPositions;
    /**
     * Dates of readings that passed the bounds check; computeScrollToX sorts this list to find the
     * latest one.
     */
    private List<Date> plottedDates;

    // chart points
    private List<PointF> points;

    // scroll position
    private float scrollToX;

    // styleable attributes
    private int lineColor;
    private int lineAlpha;
    private int backgroundColor;
    private int labelColor;
    private int accentColor;
    private float labelTextSize;
    private float gridStrokeWidth;
    private float minorGridStrokeWidth;
    private float trendStrokeWidth;
    /**
     * Also used as the radius of each reading dot in PointsView.
     */
    private float edgePadding;
    private float topPadding;
    private float bottomPadding;
    private float labelBottomMargin;

    // child views
    private GridView gridView;
    private BackgroundView backgroundView;
    private TrendLineView trendLineView;
    private PointsView pointsView;

    // database
    private ReadingStats repository;
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Attributes must be read before init, because the paints built there take their colours and
     * widths from them.
     */
    public TMChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    private void initMinorGridPaint() {
        minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        minorGridPaint.setColor(lineColor);
        minorGridPaint.setAlpha(lineAlpha);

        // The dip fallback is used only when the styled width resolves to zero or less, since an
        // unset attribute already yields its 2 px default.
        if (minorGridStrokeWidth > 0) {
            minorGridPaint.setStrokeWidth(minorGridStrokeWidth);
        } else {
            minorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initMajorGridPaint() {
        majorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        majorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        majorGridPaint.setColor(lineColor);

        if (gridStrokeWidth > 0) {
            majorGridPaint.setStrokeWidth(gridStrokeWidth);
        } else {
            majorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initTrendPaint() {
        trendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trendPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trendPaint.setColor(accentColor);

        if (trendStrokeWidth > 0) {
            trendPaint.setStrokeWidth(trendStrokeWidth);
        } else {
            trendPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initPointPaint() {
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setColor(accentColor);
    }

    /**
     * Children draw in the order they are added, so the grid is at the bottom, then the shaded
     * band, then the trend line, with the dots on top.
     */
    private void createChildViews() {
        gridView = new GridView(getContext());
        addView(gridView);
        backgroundView = new BackgroundView(getContext());
        addView(backgroundView);
        trendLineView = new TrendLineView(getContext());
        addView(trendLineView);
        pointsView = new PointsView(getContext());
        addView(pointsView);
    }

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
     * Compares against this view's edges in its parent's coordinates, the same frame that
     * firstColumnX and lastColumnX are built in; a point must lie at least edgePadding inside all
     * four edges.
     */
    private boolean isInsideBounds(float x, float y) {
        return x >= getLeft() + edgePadding && x <= getRight() - edgePadding && y >= getTop() + edgePadding && y <= getBottom() - edgePadding;
    }

    /**
     * The map is reused across size changes, and clearing it drops positions from the old width.
     */
    private void computeDatePositions() {
        if (dateXPositions == null) {
            dateXPositions = new HashMap<>();
        } else {
            dateXPositions.clear();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(endCalendar.getTime());
        float x = lastColumnX;
        float step = 0;

        // Steps back one day per column from lastColumnX; for example, with lastColumnX 9050 and
        // dayWidth 100, endCalendar maps to 9050 and the day before to 8950.
        while (x >= firstColumnX) {
            x = lastColumnX - step * dayWidth;
            dateXPositions.put(c.getTime(), x);
            c.add(Calendar.DAY_OF_MONTH, -1);
            step++;
        }
    }

    private void initRepository() {
        // The null check makes the database and repository set up only once per view, even if
        // loadRecords runs again.
        if (dbHelper == null) {
            boolean demo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
            dbHelper = DbHelper.getInstance(getContext());
            database = dbHelper.getDatabase();
            repository = ReadingStats.getInstance(database, demo);
        }
    }

    private void computePointPositions() {
        points.clear();
        plottedDates.clear();

        for (TemperatureHolder holder : temperatureHolders) {
            TemperatureRecord record = holder.getTemperatureRecord();
            Date d = record.getMeasuredAt();
            // The compareTo branch below picks the direction, so this minute count is used only as
            // a distance from endCalendar.
            long minutesBetween = DateUtils.minutesBetween(record.getMeasuredAt().getTime(), endCalendar.getTimeInMillis());
            float temp = (float) record.getTemperature();
            float posX;
            int comparison = d.compareTo(endCalendar.getTime());

            if (comparison == 0) {
                posX = lastColumnX;
            } else if (comparison > 0) {
                posX = lastColumnX + minuteWidth * minutesBetween;
            } else {
                // Example: a reading 36 hours before endCalendar is 2160 minutes back; with
                // dayWidth 100, minuteWidth is about 0.0694, so x lands 150 px left of
                // lastColumnX.
                posX = lastColumnX - minuteWidth * minutesBetween;
            }

            float v = normalizeValue(temp);
            // The value scaled above gridBottom gives y, so higher temperatures sit higher on
            // screen.
            float posY = gridBottom - v * valueScale;

            // Readings outside the padded edges get no point, no stored range and no plotted date.
            if (isInsideBounds(posX, posY)) {
                points.add(new PointF(posX, posY));
                holder.setRange(posX, posY);
                plottedDates.add(d);
            }
        }
    }

    private void loadRecords() {
        // In the layout editor no database is opened, so the repository stays unset.
        if (!isInEditMode()) {
            initRepository();
        }

        temperatureHolders = isInEditMode() ? new ArrayList<TemperatureHolder>() : queryRecords();
    }

    private void computeScale() {
        // A quarter day is the spacing of the minor vertical grid lines.
        quarterDayWidth = dayWidth / 4;
        // minutes per day
        minuteWidth = dayWidth / 1440f;
    }

    /**
     * Sizes the children in this view's own coordinates; the grid takes the full content area and
     * the band spans the target range.
     */
    private void layoutChildren(float w, float h) {
        RectF gridBounds = new RectF(0, 0, w, h);

        float targetTemp1 = Float.valueOf(PreferenceUtils.getPreference(getContext(), "TM_TARGET_LOW", HealthRangeDefaults.defaultTemperatureLow).toString());
        float targetTemp2 = Float.valueOf(PreferenceUtils.getPreference(getContext(), "TM_TARGET_HIGH", HealthRangeDefaults.defaultTemperatureHigh).toString());

        float v1 = normalizeValue(targetTemp1);
        float v2 = normalizeValue(targetTemp2);

        // The high target gives the smaller y, so it becomes the top of the band and the low
        // target becomes its bottom.
        float f1 = gridBottom - v2 * valueScale;
        float f2 = gridBottom - v1 * valueScale;

        RectF shaded = new RectF(0, f1, w, f2);
        // computeBounds returns the full w by h unless the points spread wider or taller than
        // that, so both children usually cover the whole content area.
        RectF trend = computeBounds(points, w, h);
        RectF pointsBounds = computeBounds(points, w, h);

        gridView.layout((int) gridBounds.left, (int) gridBounds.top, (int) gridBounds.right, (int) gridBounds.bottom);
        backgroundView.layout((int) shaded.left, (int) shaded.top, (int) shaded.right, (int) shaded.bottom);
        trendLineView.layout((int) trend.left, (int) trend.top, (int) trend.right, (int) trend.bottom);
        pointsView.layout((int) pointsBounds.left, (int) pointsBounds.top, (int) pointsBounds.right, (int) pointsBounds.bottom);
    }

    private void computeScrollToX() {
        // Sorting ascending puts the latest plotted date last.
        Collections.sort(plottedDates, new Comparator<Date>() {
            @Override
            public int compare(Date d1, Date d2) {
                return d1.compareTo(d2);
            }
        });

        float x;

        if (plottedDates.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(plottedDates.get(plottedDates.size() - 1));
            // The day after the latest reading is moved to its start of day so it can match a key
            // in dateXPositions.
            calendar.add(Calendar.DATE, 1);
            Date d = DateUtils.startOfDay(calendar.getTime());
            Float value = dateXPositions.get(d);

            if (value != null) {
                // Example: with dayWidth 100 the target is that day's x minus 650, six and a half
                // day widths to the left.
                x = value - Math.round(dayWidth * 6.5);
            } else {
                // With no plotted reading, or no column for that day, the target falls back to the
                // full width.
                x = getWidth();
            }
        } else {
            x = getWidth();
        }

        scrollToX = x;
    }

    private List<TemperatureHolder> queryRecords() {
        List<TemperatureHolder> data = new ArrayList<>();
        boolean demo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        // Asks for readings from startCalendar up to endCalendar, passing the demo flag read from
        // preferences.
        List<TemperatureRecord> records = repository.getEarReadings(startCalendar.getTime(), endCalendar.getTime(), demo);

        for (TemperatureRecord record : records) {
            TemperatureHolder holder = new TemperatureHolder();
            holder.setTemperatureRecord(record);
            data.add(holder);
        }

        Collections.sort(data, new Comparator<TemperatureHolder>() {
            @Override
            public int compare(TemperatureHolder h1, TemperatureHolder h2) {
                Date d1 = h1.getTemperatureRecord().getMeasuredAt();
                Date d2 = h2.getTemperatureRecord().getMeasuredAt();
                // Reversing the comparison sorts newest first.
                return d2.compareTo(d1);
            }
        });

        return data;
    }

    /**
     * Returns how far value lies above the last label's value, clamped between 0 and the first
     * label minus the last. The names are reversed relative to their use: maxValue holds the last
     * label and minValue the first. onSizeChanged divides the pixel height by that same
     * difference, so the result times valueScale is a distance above gridBottom.
     */
    private float normalizeValue(float value) {
        String[] labels = ChartLabels.valueLabels;
        float maxValue = Float.valueOf(labels[labels.length - 1]);
        float minValue = Float.valueOf(labels[0]);

        if (value < maxValue) {
            return 0;
        } else {
            return value > minValue ? (minValue - maxValue) : (value - maxValue);
        }
    }

    private RectF computeBounds(List<PointF> pointsList, float w, float h) {
        // Works on a copy, since sorting the shared list would change the order TrendLineView
        // draws in.
        List<PointF> copy = new ArrayList<>(pointsList);
        RectF bounds;

        if (copy.size() > 0) {
            Collections.sort(copy, new Comparator<PointF>() {
                @Override
                public int compare(PointF o1, PointF o2) {
                    return Float.compare(o1.x, o2.x);
                }
            });

            float minX = copy.get(0).x;
            float maxX = copy.get(copy.size() - 1).x;

            Collections.sort(copy, new Comparator<PointF>() {
                @Override
                public int compare(PointF o1, PointF o2) {
                    return Float.compare(o1.y, o2.y);
                }
            });

            float minY = copy.get(0).y;
            float maxY = copy.get(copy.size() - 1).y;
            float gapX = maxX - minX;
            float gapY = maxY - minY;
            // Points that spread past the view get a 10 px margin beyond their extremes on each
            // side.
            float left = minX - 10;
            float right = maxX + 10;
            float top = minY - 10;
            float bottom = maxY + 10;

            // If the points span less than the view, the bounds snap to the full width or height;
            // an empty list also yields the full area.
            if (gapX < w) {
                left = 0;
                right = w;
            }

            if (gapY < h) {
                top = 0;
                bottom = h;
            }

            bounds = new RectF(left, top, right, bottom);
        } else {
            bounds = new RectF(0, 0, w, h);
        }

        return bounds;
    }

    private void init() {
        endCalendar = Calendar.getInstance();
        // Adding one day makes the chart's end the day after today; the start is 100 days before
        // that end.
        endCalendar.setTime(DateUtils.today());
        endCalendar.add(Calendar.DATE, 1);
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(endCalendar.getTime());
        startCalendar.add(Calendar.DATE, -100);
        points = new ArrayList<>();
        plottedDates = new ArrayList<>();
        dayStep = 1;
        // Records load before the paints and children exist, so the query does not depend on them.
        loadRecords();
        axisLabels = ChartLabels.valueLabels;
        initMajorGridPaint();
        initMinorGridPaint();
        initLabelPaint();
        initPointPaint();
        initTrendPaint();
        createChildViews();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrsLarge, 0, 0);

        try {
            lineColor = a.getColor(7, Color.BLACK);
            lineAlpha = a.getInt(5, 100);
            backgroundColor = a.getColor(14, Color.BLACK);
            labelColor = a.getColor(9, Color.BLACK);
            accentColor = a.getColor(0, Color.BLACK);
            labelTextSize = a.getDimension(11, 10f);
            gridStrokeWidth = a.getDimension(8, 2f);
            minorGridStrokeWidth = a.getDimension(6, 2f);
            trendStrokeWidth = a.getDimension(1, 2f);
            edgePadding = a.getDimension(16, 2f);
            topPadding = a.getDimension(15, 10f);
            bottomPadding = a.getDimension(2, 10f);
            labelBottomMargin = a.getDimension(17, 4f);
        } finally {
            a.recycle();
        }
    }

    public int getMinimizedDatePos() {
        // Default is 30.5 days from the left; for example, with dayWidth 100 that is 3050.
        int x = (int) (30 * dayWidth + 2 * quarterDayWidth);

        if (points.size() > 0) {
            // The last point is the oldest plotted reading, and its x minus one page width becomes
            // the position.
            PointF p = points.get(points.size() - 1);
            x = (int) p.x - pageWidth;
        }

        return x;
    }

    public float getScrollToX() {
        return scrollToX;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        int baseWidth;

        // The width this method computes is also stored as pageWidth, so calling it sets the
        // one-page width that the rest of the layout uses.
        if (isInEditMode()) {
            baseWidth = 403;
        } else {
            Map<String, Integer> screenSize = DialogUtils.getScreenSize(getContext());
            int margin = Math.round(DialogUtils.toPixels(getContext(), 51f, TypedValue.COMPLEX_UNIT_DIP));
            // One page is the screen width minus a 51dp margin.
            baseWidth = screenSize.get("SCREEN_WIDTH") - margin;
        }

        pageWidth = baseWidth;
        // The full chart is 13 pages wide, or 4 in the layout editor.
        return isInEditMode() ? pageWidth * 4 : pageWidth * 13;
    }

    public int getWidthInOnePage() {
        return pageWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is never less than padding plus the 13-page minimum; the height is taken as
        // given by the parent.
        int w = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // nothing here since layout handled in onSizeChanged
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float hPadding = getPaddingLeft() + getPaddingRight();
        float vPadding = getPaddingTop() + getPaddingBottom();
        float contentWidth = w - hPadding;
        float contentHeight = h - vPadding;

        float textHeight = DialogUtils.getTextHeight(labelPaint);
        // The grid is measured from getTop() and getBottom() and leaves room below it for the date
        // labels.
        gridTop = getTop() + topPadding + textHeight * 0.5f;
        gridBottom = getBottom() - bottomPadding - textHeight - textHeight * 0.5f;

        String[] valueLabels = ChartLabels.valueLabels;
        int topValue = Integer.valueOf(valueLabels[0]);
        int bottomValue = Integer.valueOf(valueLabels[valueLabels.length - 1]);
        // Row spacing divides the grid height by the number of gaps between value labels, so 9
        // labels over 400 px gives 50 px rows.
        rowSpacing = (gridBottom - gridTop) / (axisLabels.length - 1);
        // Pixels per temperature unit; for example, a 400 px grid over a label range of 8 gives
        // 50.
        valueScale = Math.abs(gridTop - gridBottom) / (topValue - bottomValue);
        dayWidth = pageWidth / 7f;
        // The first and last columns sit half a day in from the edges, so each day's column is
        // centred in its slot.
        firstColumnX = getLeft() + dayWidth * 0.5f;
        lastColumnX = getRight() - dayWidth * 0.5f;
        labelY = getBottom() - labelBottomMargin;

        // The order matters: the scale needs dayWidth, scrollToX needs both the date map and the
        // plotted dates, and the children's bounds need the points.
        computeScale();
        computeDatePositions();
        computePointPositions();
        computeScrollToX();
        layoutChildren(contentWidth, contentHeight);
    }

    private class TrendLineView extends View {

        public TrendLineView(Context context) {
            super(context);
        }

        /**
         * Joins each point to the next in list order; the count check skips drawing when there are
         * fewer than two points.
         */
        private void drawTrendLine(Canvas canvas, int offsetX, int offsetY, List<PointF> pts) {
            int maxX = pts.size() - 2;
            int count = pts.size();

            for (int i = 0; i < count; i++) {
                PointF current = pts.get(i);

                if (count >= 2 && i <= maxX) {
                    float x1 = current.x - offsetX;
                    float y1 = current.y - offsetY;
                    float x2 = pts.get(i + 1).x - offsetX;
                    float y2 = pts.get(i + 1).y - offsetY;
                    canvas.drawLine(x1, y1, x2, y2, trendPaint);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Subtracting this child's left and top turns the parent's coordinates into the
            // child's own.
            drawTrendLine(canvas, getLeft(), getTop(), points);
        }
    }

    private class PointsView extends View {

        public PointsView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int offsetX = getLeft();
            int offsetY = getTop();

            for (PointF point : points) {
                // Reads back the x and y of each point stored in computePointPositions, shifted
                // into this child's coordinates.
                float posX = point.x - offsetX;
                float posY = point.y - offsetY;
                canvas.drawCircle(posX, posY, edgePadding, pointPaint);
            }
        }
    }

    private class BackgroundView extends View {

        public BackgroundView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fills the child's whole bounds, which layoutChildren sized to the target temperature
            // band.
            canvas.drawColor(backgroundColor);
        }
    }

    private class GridView extends View {

        public GridView(Context context) {
            super(context);
        }

        private void drawHorizontalGrid(Canvas canvas) {
            int i = 0;

            // One major line per value label, with four minor lines splitting each gap into
            // fifths; with 50 px rows the minor lines fall every 10 px.
            for (int labelCount = axisLabels.length; i < labelCount; i++) {
                float lineY = gridTop + i * rowSpacing;
                canvas.drawLine(getLeft(), lineY, getRight(), lineY, majorGridPaint);

                if (i < axisLabels.length - 1) {
                    float nextY = gridTop + (i + 1) * rowSpacing;
                    float sub = (nextY - lineY) / 5;

                    for (int j = 1; j <= 4; j++) {
                        float subY = lineY + j * sub;
                        canvas.drawLine(getLeft(), subY, getRight(), subY, minorGridPaint);
                    }
                }
            }
        }

        private void drawVerticalGrid(Canvas canvas) {
            float currentX = 0;
            int step = 0;

            while (true) {
                // The check tests the previous x, so a major line is drawn at each day column from
                // firstColumnX onward, with three minor lines at quarter days to its right.
                if (currentX <= lastColumnX) {
                    currentX = firstColumnX + step * dayWidth;
                    canvas.drawLine(currentX, gridTop, currentX, gridBottom, majorGridPaint);

                    for (int j = 1; j <= 3; j++) {
                        float subX = currentX + j * quarterDayWidth;
                        canvas.drawLine(subX, gridTop, subX, gridBottom, minorGridPaint);
                    }

                    // At the first and last columns, the quarter-day minor lines keep going
                    // outward until they pass the child's edge, so the half-day margins are ruled
                    // too.
                    if (currentX == firstColumnX) {
                        int offset = 0;
                        float previousSubX = currentX;

                        while (previousSubX >= getLeft()) {
                            offset++;
                            previousSubX = currentX - offset * quarterDayWidth;
                            canvas.drawLine(previousSubX, gridTop, previousSubX, gridBottom, minorGridPaint);
                        }
                    } else if (currentX == lastColumnX) {
                        int offset = 0;
                        float nextSubX = currentX;

                        while (nextSubX <= getRight()) {
                            offset++;
                            nextSubX = currentX + offset * quarterDayWidth;
                            canvas.drawLine(nextSubX, gridTop, nextSubX, gridBottom, minorGridPaint);
                        }
                    }

                    step++;
                    continue;
                }

                break;
            }
        }

        private void drawDateLabels(Canvas canvas) {
            float currentX = lastColumnX;
            Calendar c = Calendar.getInstance();
            c.setTime(endCalendar.getTime());
            int step = 0;

            // Labels run right to left from lastColumnX, one per column, stepping dayStep days
            // back each time and centred on the column by the paint's alignment; the layout editor
            // shows a fixed placeholder text.
            while (currentX >= firstColumnX) {
                currentX = lastColumnX - step * dayWidth;
                String label = (!isInEditMode()) ? DateUtils.formatShortDate(getContext(), c.getTime()) : "01/01";
                canvas.drawText(label, currentX, labelY, labelPaint);
                c.add(Calendar.DATE, -dayStep);
                step++;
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
