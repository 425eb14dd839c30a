/*
 * Draws a horizontally scrolling weight trend chart as a ViewGroup that stacks four child views: a
 * grid with date labels, a band shading the healthy weight range, a dashed target line with the
 * trend polyline, and one dot per reading. The constructor reads styled attributes, loads records
 * (demo arrays in edit mode, the last 100 days from ReadingStats otherwise) and builds seven Y
 * labels whose first and last entries become maxValue and minValue. onSizeChanged then derives all
 * pixel geometry, maps days to X, projects records to points, picks a scroll target and lays out
 * the children. The children read this view's fields while drawing, so that geometry must exist
 * before they draw. The owning fragment reads the scroll helpers and receives target-line
 * positions.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.DayRange;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.fragment.HealthTargetFragment;
import com.cyrobex.tdlink.mp.fragment.WeightTrendFragment;
import com.cyrobex.tdlink.mp.model.WeightHolder;
import com.cyrobex.tdlink.mp.model.WeightRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeightTrendChartView extends ViewGroup {
    private float labelTextSize;
    private float majorGridWidth;
    private float minorGridWidth;
    private float trendLineWidth;
    private float pointRadius;
    private float topMargin;
    private float labelBottomMargin;
    private float labelOffset;
    private int backgroundColor;
    private int labelColor;
    private int gridColor;
    private int gridAlpha;
    private int trendLineColor;
    private int dashLineColor;
    /**
     * Chart-space positions of the records that passed isInsideBounds, newest first; the polyline
     * and computeBounds read this list.
     */
    private List<PointF> trendPoints;
    private List<Date> visibleDates;
    private float labelBaselineY;
    private Paint labelPaint;
    /**
     * Vertical pixels per weight unit, set in onSizeChanged from the plot height divided by the Y
     * label range.
     */
    private float pixelsPerUnit;
    private float pixelsPerMinute;
    private Calendar startCalendar;
    private Calendar endCalendar;
    private Paint majorGridPaint;
    private float chartTop;
    private float chartBottom;
    private float yLabelSpacing;
    private float maxValue;
    private float minValue;
    private float chartRight;
    private float chartLeft;
    private float columnWidth;
    private float pixelsPerDay;
    private float subTickSpacing;
    private Paint minorGridPaint;
    private Paint trendPaint;
    private int pageWidth;
    /**
     * Sorted newest first by loadRecords, so index 0 is the newest reading and the last index is
     * the oldest; the scroll helpers depend on this order.
     */
    private List<WeightHolder> records;
    /**
     * Days covered by one labelled column; it is 1, 2 or 5, following scaleDay.
     */
    private int daysPerColumn;
    private float maxNormalWeight;
    private float minNormalWeight;
    private Paint pointPaint;
    /**
     * Last offset sent to the fragment, used to skip repeated callbacks when the target line has
     * not moved.
     */
    private float lastTargetY;
    private int targetWeight;
    private String[] yLabels;
    /**
     * Maps each day, counted back from endCalendar, to its X position; rebuilt on every size
     * change.
     */
    private Map<Date, Float> chartDateXAxisMap;
    private DayRange scaleDay;
    private float scrollToX;
    private WeightHolder selectedRecord;
    private Calendar drawCalendar;
    private ReadingStats recordRepository;
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private WeightTrendFragment listener;
    private PointsView pointsView;
    private Date centerDate;
    private GridView gridView;
    private BackgroundView backgroundView;
    private TargetLineView targetLineView;

    public WeightTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        init();
    }

    /**
     * Empties both lists so that computePoints rebuilds them from scratch on every size change
     * instead of appending to old points.
     */
    private void clearPoints() {
        trendPoints.clear();
        visibleDates.clear();
    }

    /**
     * Builds preview records from the parallel ChartLabels demo arrays. A DEMO_DAYS entry d gives
     * a date 31 − d days before now, so 31 is today and 1 is thirty days ago. Each time string is
     * read by fixed substrings at positions 0, 3 and 6 as hour, minute and second.
     */
    private void loadDemoRecords() {
        // The band uses a fixed 1.7 m height here: 18.5 × 1.7² = 53.465 and 24.9 × 1.7² ≈ 71.96.
        maxNormalWeight = (float) (18.5 * Math.pow(1.7, 2));
        minNormalWeight = (float) (24.9 * Math.pow(1.7, 2));

        records = new ArrayList<WeightHolder>();

        for (int i = 0; i < ChartLabels.DEMO_DAYS.length; i++) {
            WeightRecord record = new WeightRecord();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -(31 - ChartLabels.DEMO_DAYS[i]));
            String sTime = ChartLabels.DEMO_TIMES[i];
            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(sTime.substring(0, 2)));
            cal.set(Calendar.MINUTE, Integer.valueOf(sTime.substring(3, 5)));
            cal.set(Calendar.SECOND, Integer.valueOf(sTime.substring(6, 8)));
            cal.set(Calendar.MILLISECOND, 0);
            record.setMeasuredAt(cal.getTime());
            record.setWeight(ChartLabels.DEMO_WEIGHTS[i]);
            record.setBmi(ChartLabels.DEMO_BMIS[i]);

            WeightHolder recordHolder = new WeightHolder();
            recordHolder.setWeightRecord(record);

            records.add(recordHolder);
        }
    }

    /**
     * Joins each point to the next with a segment. lineNumber, which is size − 2, is the last
     * index that has a successor, so three points give segments 0–1 and 1–2, and fewer than two
     * points draw nothing. leftPos and topPos move chart coordinates into the calling child's own
     * canvas.
     */
    private void drawPolyline(Canvas canvas, int leftPos, int topPos, List<PointF> points) {
        int polygonNumber = points.size();
        int lineNumber = polygonNumber - 2;
        int count = points.size();

        PointF pt1;
        for (int i = 0; i < count; i++) {
            pt1 = points.get(i);
            if (count >= 2 && i <= lineNumber)
                canvas.drawLine(pt1.x - (float) leftPos, pt1.y - (float) topPos, points.get(i + 1).x - (float) leftPos,
                        points.get(i + 1).y - (float) topPos, this.trendPaint);
        }
    }

    /**
     * Sets scrollToX to place centerDate 1.5 columns in from the left, for example 120 px back
     * when columnWidth is 80. The lookup needs an exact Date key from buildDateXAxisMap. If there
     * is no such key, it falls back to the X stored on the newest record, or to the full width
     * when there are no records.
     */
    private void updateScrollPosition() {
        boolean isFinish = true;
        // find center date position
        if (centerDate != null) {
            Float futureX = chartDateXAxisMap.get(centerDate);
            if (futureX != null) {
                scrollToX = futureX - Math.round(columnWidth * 1.5f);
                isFinish = false;
            }
        }

        // get last position when center date not exist
        if (isFinish) scrollToX = records.size() > 0 ? records.get(0).getRangeLow() : getWidth();
    }

    /**
     * Queries readings from 100 days ago up to now, then moves endCalendar forward one day and
     * clears its time so it can serve as the right-edge reference for computePoints,
     * buildDateXAxisMap and drawDateLabels. startCalendar keeps its time of day.
     */
    private List<WeightHolder> loadRecords() {
        endCalendar = Calendar.getInstance();

        startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DATE, -100);

        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", false)
                .toString());

        List<WeightRecord> bpReadingList = recordRepository.getWeightReadings(startCalendar.getTime(),
                endCalendar.getTime(), demoMode);

        // plus 1 to include last day
        endCalendar.add(Calendar.DATE, 1);
        DateUtils.clearTime(endCalendar);

        List<WeightHolder> bpHolders = new ArrayList<WeightHolder>();

        WeightHolder bpHolder = null;
        for (WeightRecord record : bpReadingList) {
            bpHolder = new WeightHolder();
            bpHolder.setWeightRecord(record);
            bpHolders.add(bpHolder);
        }

        // sort date list by descent order
        Collections.sort(bpHolders, new Comparator<WeightHolder>() {
            @Override
            public int compare(WeightHolder lhs, WeightHolder rhs) {
                return rhs.getWeightRecord().getMeasuredAt().compareTo(lhs.getWeightRecord().getMeasuredAt());
            }
        });

        return bpHolders;
    }

    /**
     * Returns the padded bounding box of the points. It sorts a copy so that trendPoints keeps its
     * order. On each axis where the point spread is smaller than the view, it uses the full
     * 0..size span instead; for example, x values 100..300 in a width of 800 give 0..800. An empty
     * list yields the whole view.
     */
    private RectF computeBounds(List<PointF> points, float width, float height) {
        List<PointF> points1 = new ArrayList<PointF>
                (points);

        RectF bounds;
        if (points1.size() > 0) {
            Collections.sort(points1, new Comparator<PointF>() {
                @Override
                public int compare(PointF pt1, PointF pt2) {
                    return Float.compare(pt1.x, pt2.x);
                }
            });

            float xMin = points1.get(0).x;
            float xMax = points1.get(points1.size() - 1).x;

            Collections.sort(points1, new Comparator<PointF>() {
                @Override
                public int compare(PointF pt1, PointF pt2) {
                    return Float.compare(pt1.y, pt2.y);
                }
            });

            float yMin = points1.get(0).y;
            float yMax = points1.get(points1.size() - 1).y;

            float vHeight = yMax - yMin;

            // Pads the extremes by 10 px so that dots at the edge of the box are not clipped.
            float left = xMin - 10;
            float right = xMax + 10;
            float top = yMin - 10;
            float bottom = yMax + 10;

            if (xMax - xMin < width) {
                left = 0;
                right = width;
            }

            if (vHeight < height) {
                top = 0;
                bottom = height;
            }

            bounds = new RectF(left, top, right, bottom);

            return bounds;
        }
        else
            return new RectF(0, 0, width, height);
    }

    /**
     * The order of these steps matters. daysPerColumn must follow scaleDay. loadData creates
     * recordRepository, which getYAxisList queries. yLabels must exist before maxValue and
     * minValue are parsed. The paints must exist before the children draw with them.
     */
    private void init() {
        trendPoints = new ArrayList<PointF>();
        visibleDates = new ArrayList<Date>();

        scaleDay = DayRange.Seven;

        drawCalendar = Calendar.getInstance();

        // The default window ends at the next midnight and spans 100 days; outside edit mode,
        // loadRecords later replaces both calendars.
        endCalendar = Calendar.getInstance();
        endCalendar.setTime(DateUtils.today());
        endCalendar.add(Calendar.DATE, 1);
        DateUtils.clearTime(endCalendar);

        startCalendar = Calendar.getInstance();
        startCalendar.setTime(endCalendar.getTime());
        startCalendar.add(Calendar.DATE, -100);

        updateDaysPerColumn();

        loadData();

        // In edit mode, the last predefined label set is copied, so no database is touched.
        if (isInEditMode())
            yLabels = Arrays.copyOf(ChartLabels.Y_AXIS_LABELS.get(ChartLabels.Y_AXIS_LABELS.size() - 1), ChartLabels.Y_AXIS_LABELS.get(ChartLabels.Y_AXIS_LABELS.size() - 1).length);
        else
            yLabels = getYAxisList();

        // If the target cannot be read, targetWeight becomes 0, which TargetLineView treats as no
        // target.
        try {
            targetWeight = HealthTargetFragment.getWeightTarget(getContext());
        } catch (RuntimeException rex) {
            targetWeight = 0;
        }

        WeightUnit weightUnit = WeightUnit.kg;
        if (!isInEditMode())
            weightUnit = MeasureUtils.getWeightUnit(getContext());

        // Labels run from top to bottom, so index 0 is the largest value and the last index is the
        // smallest; each must parse as a number.
        maxValue = Float.parseFloat(yLabels[0]);
        minValue = Float.parseFloat(yLabels[yLabels.length - 1]);

        initLabelPaint();
        initMajorGridPaint();
        initPointPaint();
        initMinorGridPaint();
        initTrendPaint();

        addChildViews();
    }

    /**
     * Reads colours and dimensions by index from StyleableIds.attrsLarge, using the given defaults
     * when an attribute is absent. The TypedArray is recycled in finally so that it is released
     * even if a read throws.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, StyleableIds.attrsLarge, 0, 0);

        try {
            labelColor = a.getColor(9, Color.BLACK);
            labelTextSize = a.getDimension(11, 10);
            gridColor = a.getColor(7, Color.BLACK);
            majorGridWidth = a.getDimension(8, 2);
            minorGridWidth = a.getDimension(6, 2);
            // Applied only to the minor grid paint; the major lines keep the full opacity of
            // gridColor.
            gridAlpha = a.getInt(5, 100);
            trendLineColor = a.getColor(0, Color.BLACK);
            trendLineWidth = a.getDimension(1, 2);
            dashLineColor = a.getColor(3, Color.BLACK);
            pointRadius = a.getDimension(16, 2);
            backgroundColor = a.getColor(14, Color.BLACK);
            topMargin = a.getDimension(15, 10);
            labelBottomMargin = a.getDimension(2, 10);
            labelOffset = a.getDimension(17, 4);
        } finally {
            a.recycle();
        }
    }

    private void initMinorGridPaint() {
        minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        minorGridPaint.setColor(gridColor);
        minorGridPaint.setAlpha(gridAlpha);
        // A zero or negative width from the attributes falls back to 0.2 dp. The major grid and
        // trend paints do the same with 0.5 dp and 2.5 dp.
        if (this.minorGridWidth > 0)
            minorGridPaint.setStrokeWidth(this.minorGridWidth);
        else
            minorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 0.2f,
                    TypedValue.COMPLEX_UNIT_DIP));
    }

    private void initMajorGridPaint() {
        majorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        majorGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        majorGridPaint.setColor(gridColor);
        if (this.majorGridWidth > 0)
            majorGridPaint.setStrokeWidth(this.majorGridWidth);
        else
            majorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 0.5f,
                    TypedValue.COMPLEX_UNIT_DIP));
    }

    private void initTrendPaint() {
        trendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trendPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trendPaint.setColor(trendLineColor);
        if (this.trendLineWidth > 0)
            trendPaint.setStrokeWidth(this.trendLineWidth);
        else
            trendPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), 2.5f,
                    TypedValue.COMPLEX_UNIT_DIP));
    }

    private void initPointPaint() {
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * The order of the addView calls sets the drawing order: the grid at the bottom, then the
     * healthy band, then the target line and polyline, with the dots on top.
     */
    private void addChildViews() {
        gridView = new GridView(getContext());
        addView(gridView);

        backgroundView = new BackgroundView(getContext());
        addView(backgroundView);

        targetLineView = new TargetLineView(getContext());
        addView(targetLineView);

        pointsView = new PointsView(getContext());
        addView(pointsView);
    }

    private void initLabelPaint() {
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(labelColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        if (this.labelTextSize > 0)
            labelPaint.setTextSize(this.labelTextSize);
        else
            labelPaint.setTextSize(DialogUtils.toPixels(getContext(), 10.0f, TypedValue.COMPLEX_UNIT_SP));
    }

    /**
     * Accepts a point only when its full dot radius fits inside this view's edges, as placed in
     * its parent.
     */
    private boolean isInsideBounds(float x, float y) {
        return (x >= getLeft() + pointRadius && x <= getRight() - pointRadius &&
                y >= getTop() + pointRadius && y <= getBottom() - pointRadius);
    }

    /**
     * Walks back one day at a time from endCalendar, storing chartRight − i × pixelsPerDay. The
     * test runs before posX is updated, so one entry past chartLeft is also stored. For example,
     * with chartRight 1000, pixelsPerDay 80 and chartLeft 40, i = 12 gives 40, the loop continues,
     * and i = 13 stores −40 before it stops.
     */
    private void buildDateXAxisMap() {
        if (chartDateXAxisMap == null)
            chartDateXAxisMap = new HashMap<Date, Float>();
        else
            chartDateXAxisMap.clear();

        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(endCalendar.getTime());

        int i = 0;
        float posX = chartRight;
        while (posX >= chartLeft) {
            posX = chartRight - i * pixelsPerDay;

            chartDateXAxisMap.put(dateCal.getTime(), posX);

            dateCal.add(Calendar.DATE, -1);

            i++;
        }
    }

    /**
     * Boolean.valueOf on the preference text yields true only for "true" in any letter case.
     * ReadingStats is obtained with the shared database and that flag.
     */
    private void initDataSource() {
        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", false)
                .toString());

        dbHelper = DbHelper.getInstance(getContext());
        database = dbHelper.getDatabase();
        recordRepository = ReadingStats.getInstance(database, demoMode);
    }

    /**
     * X is the minute distance from endCalendar times pixelsPerMinute, placed right of chartRight
     * for later dates and left for earlier ones; the direction comes from compareTo, not from the
     * interval. For example, at 80 px per day, a reading 2160 minutes before endCalendar lands 120
     * px left of chartRight.
     */
    private void computePoints() {
        clearPoints();

        float posX, posY;
        long intervalMinute;
        double maxY;
        for (WeightHolder holder : records) {
            WeightRecord record = holder.getWeightRecord();

            Date measureDate = record.getMeasuredAt();
            intervalMinute = DateUtils.minutesBetween(endCalendar.getTimeInMillis(), record.getMeasuredAt().getTime());

            maxY = maxValue;

            // Weights above the axis top are clamped to maxValue. Weights below minValue are not
            // clamped; they fall under chartBottom and are kept only if isInsideBounds still
            // accepts them.
            if (record.getWeight() >= maxY)
                posY = (float) maxY;
            else
                posY = (float) record.getWeight();

            int dateCompareResult = measureDate.compareTo(endCalendar.getTime());
            if (dateCompareResult == 0)
                posX = chartRight;
            else if (dateCompareResult > 0)
                posX = chartRight + intervalMinute * pixelsPerMinute;
            else
                posX = chartRight - intervalMinute * pixelsPerMinute;

            // Linear mapping from weight to pixels: with chartBottom 500, minValue 48 and
            // pixelsPerUnit 10, a weight of 60 gives y = 380.
            posY = chartBottom - (posY - minValue) * pixelsPerUnit;

            // check current point is inside widget range
            if (isInsideBounds(posX, posY)) {
                trendPoints.add(new PointF(posX, posY));
                // Only in-bounds holders get a new range; PointsView and the scroll helpers read
                // it back through getRangeLow and getRangeHigh.
                holder.setRange(posX, posY);

                visibleDates.add(measureDate);
            }
        }
    }

    private void loadData() {
        // loading data in edit mode is from code
        // loading data in running mode is from database

        if (isInEditMode()) loadDemoRecords();
        else {
            initDataSource();

            updateBmiRange();

            records = loadRecords();
        }
    }

    /**
     * The HEIGHT preference is in centimetres (default 170) and is divided by 100 to give metres.
     * For example, 160 gives 18.5 × 1.6² = 47.36 and 24.9 × 1.6² ≈ 63.74.
     */
    private void updateBmiRange() {
        double height = ((double) ((Integer) PreferenceUtils.getPreference(getContext(), "HEIGHT", 170)).intValue()) / 100;
        maxNormalWeight = (float) (18.5 * Math.pow(height, 2));
        minNormalWeight = (float) (24.9 * Math.pow(height, 2));
    }

    /**
     * Splits a column into ticks and days. For example, a 100 px column at the Thirdty scale gives
     * 16 ticks of 6.25 px, 5 days of 20 px each, and 20 / 1440 ≈ 0.0139 px per minute.
     */
    private void computeSpacing() {
        subTickSpacing = columnWidth / getInnerInterval();
        pixelsPerDay = columnWidth / (float) daysPerColumn;
        pixelsPerMinute = pixelsPerDay / 1440f;
    }

    /**
     * Child views draw in their own coordinates, so those that plot chart-space values subtract
     * their own left and top. The band spans the full width vertically between the two projected
     * healthy weights. For example, with chartBottom 500, minValue 48 and pixelsPerUnit 10, 71.96
     * maps to 260.4 and 53.465 maps to 445.35.
     */
    private void layoutChildren(float width, float height) {
        RectF gridBounds = new RectF(0, 0, width, height);
        RectF bgBounds = new RectF(0, chartBottom - (minNormalWeight - minValue) * pixelsPerUnit,
                width, chartBottom - (maxNormalWeight - minValue) * pixelsPerUnit);

        RectF pointBounds = computeBounds(trendPoints, width, height);

        gridView.layout((int) gridBounds.left, (int) gridBounds.top,
                (int) gridBounds.right, (int) gridBounds.bottom);

        // background covers the normal BMI range
        backgroundView.layout((int) bgBounds.left, (int) bgBounds.top,
                (int) bgBounds.right, (int) bgBounds.bottom);

        // The target line view spans the full grid height so that it can draw both the target line
        // and the polyline anywhere on the chart.
        targetLineView.layout((int) bgBounds.left, (int) gridBounds.top,
                (int) bgBounds.right, (int) gridBounds.bottom);

        // The dot layer's height comes from computeBounds over the visible points.
        pointsView.layout((int) bgBounds.left, (int) pointBounds.top,
                (int) bgBounds.right, (int) pointBounds.bottom);
    }

    /**
     * columnWidth is a quarter page, so one page shows 4, 8 or 20 days at the Seven, Foruteen and
     * Thirdty scales.
     */
    private void updateDaysPerColumn() {
        switch (this.scaleDay) {
            case Seven:
                daysPerColumn = 1;
                break;
            case Foruteen:
                daysPerColumn = 2;
                break;
            case Thirdty:
                daysPerColumn = 5;
                break;
            default:
                daysPerColumn = 1;
                break;
        }
    }

    /**
     * Minor subdivisions per column. With the days per column above, a tick is 6 hours at Seven (1
     * day / 4) and Foruteen (2 days / 8), and 7.5 hours at Thirdty (5 days / 16).
     */
    private int getInnerInterval() {
        switch (scaleDay) {
            case Seven:
                return 4;
            case Foruteen:
                return 8;
            case Thirdty:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Builds seven Y labels spanning six equal steps, from the extremes of all stored readings
     * widened by the healthy limits and the target. For example, with weights 58.1..72.4,
     * maxHealthy 70, target 65 and minHealthy 52, the top becomes 72 + 20 = 92, raised to 96. The
     * bottom goes 58 → 56, is replaced by 52 → 50, and is lowered to 48 so the range divides by 6.
     * The result is 96, 88, 80, 72, 64, 56, 48. With no readings, it gives 180 down to 0 in steps
     * of 30.
     */
    private String[] getYAxisList() {

        final int STEP_SIZE = 6;

        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", false)
                .toString());

        List<WeightRecord> pulseReadingList = recordRepository.getWeightReadings(null, null,
                demoMode);

        WeightRecord maxValue = null;
        WeightRecord minValue = null;
        if (pulseReadingList != null && pulseReadingList.size() > 0) {
            maxValue = pulseReadingList.get(0);
            minValue = pulseReadingList.get(0);

            for (int i = 1; i < pulseReadingList.size(); i++) {
                WeightRecord r = pulseReadingList.get(i);
                if (maxValue.getWeight() < r.getWeight()) maxValue = r;
                if (minValue.getWeight() > r.getWeight()) minValue = r;
            }
        }

        int maxVal = 180;
        int minVal = 0;

        if (maxValue != null && minValue != null) {
            maxVal = (int) maxValue.getWeight() + 20;
            // Adds 6 − (value mod 6), so a value already divisible by 6 still rises a full step;
            // for example, 90 becomes 96.
            maxVal += STEP_SIZE - (maxVal % STEP_SIZE);

            int maxHealthy = HealthTargetFragment.getMaxHealthyWeight(getContext());
            int weightTarget = HealthTargetFragment.getWeightTarget(getContext());

            // if max does not exceed max_healthy or weight_target,
            // then let max be the larger of them rounded up to the step size

            if (maxVal <= maxHealthy || maxVal <= weightTarget)
                if (maxHealthy < weightTarget) maxVal = weightTarget + (STEP_SIZE - (weightTarget % STEP_SIZE));
                else maxVal = maxHealthy + (STEP_SIZE - (maxHealthy % STEP_SIZE));

            // Caps the axis top at 180.
            if (maxVal >= 180) maxVal = 180;

            // === minimum value process ===
            minVal = (int) minValue.getWeight();

            int minHealthy = HealthTargetFragment.getMinHealthyWeight(getContext());

            // Subtracts 6 − (value mod 6), which is 58 → 56 in the example above.
            minVal -= STEP_SIZE - (minVal % STEP_SIZE);

            // if min is not below min_healthy or weight_target,
            // then let min be the smaller of them rounded down to the step size
            if (minVal >= minHealthy || minVal >= weightTarget) {
                if (minHealthy > weightTarget) minVal = weightTarget - (STEP_SIZE - (weightTarget % STEP_SIZE));
                else minVal = minHealthy - (STEP_SIZE - (minHealthy % STEP_SIZE));
            }

            // if (max - min) is not multiple of step size
            // lower min so that the range becomes one

            if ((maxVal - minVal) % STEP_SIZE != 0) {
                // The remainder of the span decides how far the bottom drops; a span of 46 leaves
                // 4, so minVal drops by 2.
                int sub = (maxVal - minVal) % STEP_SIZE;
                int tmpVal = minVal - (STEP_SIZE - sub);
                if (tmpVal <= minVal) minVal = tmpVal;
            }

            // A bottom below one step snaps to 0. After this the span may not divide by 6, which
            // the float step below absorbs.
            if (minVal < STEP_SIZE) minVal = 0;
        }

        String[] yTitleList = new String[7];
        // The middle labels are (6 − i) × step rounded, plus minVal; with a span of 48 the step is
        // 8.
        float baseVal = (float)(maxVal - minVal) / (float)STEP_SIZE;
        yTitleList[0] = String.valueOf(maxVal);
        yTitleList[6] = String.valueOf(minVal);
        for (int i = 1; i < STEP_SIZE; i++)
            yTitleList[i] = String.valueOf(Math.round((float) (STEP_SIZE - i) * baseVal) + minVal);

        return yTitleList;
    }

    /**
     * Returns the live map, which buildDateXAxisMap clears and refills on every size change.
     */
    public Map<Date, Float> getChartDateXAxisMap() {
        return this.chartDateXAxisMap;
    }

    /**
     * With visible points, returns the oldest visible point's X minus one page width. Without them,
     * it returns half the inner ticks plus 34 days in pixels, using integer division on the tick
     * count; for example, at Seven with 25 px ticks and 100 px days, 2 × 25 + 3400 = 3450.
     */
    public int getMinimizedDatePos() {
        int result;

        int interval = (int) ((getInnerInterval() / 2 * subTickSpacing) + 34 * pixelsPerDay);

        if (trendPoints.size() > 0) {
            result = (int) trendPoints.get(trendPoints.size() - 1).x - pageWidth;
        } else result = interval;

        return result;
    }

    public List<WeightHolder> getRecords() {
        return this.records;
    }

    public DayRange getScaleDay() {
        return this.scaleDay;
    }

    public float getScrollToX() {
        return this.scrollToX;
    }

    /**
     * Sets pageWidth as a side effect: 423 in edit mode, otherwise the screen width minus 38 dp.
     * onSizeChanged then uses pageWidth for columnWidth, so measuring must come first. The total
     * width is 13, 6 or 3 pages; at Seven, that is 52 one-day columns.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        if (isInEditMode()) pageWidth = 423;
        else {
            Map<String, Integer> sizeMap = DialogUtils.getScreenSize(getContext());
            int PADDING = Math.round(DialogUtils.toPixels(getContext(), 38.0f, TypedValue.COMPLEX_UNIT_DIP));

            pageWidth = ((Integer) sizeMap.get("SCREEN_WIDTH")).intValue() - PADDING;
        }

        int result;

        switch (scaleDay) {
            case Seven:
                result = isInEditMode() ? pageWidth * 4 : pageWidth * 13;
                break;
            case Foruteen:
                result = isInEditMode() ? pageWidth * 2 : pageWidth * 6;
                break;
            case Thirdty:
                result = isInEditMode() ? pageWidth : pageWidth * 3;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    public float getTrendPointRadius() {
        return pointRadius;
    }

    public int getWidthInOnePage() {
        return this.pageWidth;
    }

    public String[] getYLabels() {
        return this.yLabels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Children are positioned by layoutChildren from onSizeChanged, so nothing is done here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        // Takes the larger of the wanted width and the spec size, whatever the spec mode; the
        // height is used exactly as given.
        int width = Math.max(desiredWidth, View.MeasureSpec.getSize(widthMeasureSpec));
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Recomputes all geometry from the new size. Spacing must come before the date map and the
     * points, because both need pixelsPerDay. The points must come before the scroll target, which
     * reads the newest record's stored X. The layout comes last, because computeBounds reads
     * trendPoints.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();

        float usableWidth = w - horizontalPadding;
        float usableHeight = h - verticalPadding;

        float labelHeight = DialogUtils.getTextHeight(labelPaint);

        // Chart edges are based on getTop() and getBottom(), so the plot shares a coordinate frame
        // with isInsideBounds. Half a label height leaves room for the top label.
        chartTop = getTop() + topMargin + labelHeight * 0.5f;

        this.chartBottom = getBottom() - labelBottomMargin - labelHeight - labelHeight * 0.5f;

        // Seven labels give six gaps. For example, chartTop 20 and chartBottom 500 give 80 px per
        // gap, and a label range of 96..48 gives 10 px per unit.
        yLabelSpacing = (chartBottom - chartTop) / (float) (yLabels.length - 1);
        pixelsPerUnit = Math.abs(chartTop - chartBottom) / (maxValue - minValue);

        // A quarter page per column. For example, a 400 px page gives 100 px columns, with the
        // plot inset 50 px on the left and 250 px on the right, leaving space after the newest
        // day.
        columnWidth = pageWidth / 4f;

        chartLeft = getLeft() + columnWidth * 0.5f;
        chartRight = getRight() - columnWidth * 2.5f;

        labelBaselineY = getBottom() - labelOffset;

        computeSpacing();
        buildDateXAxisMap();
        computePoints();
        updateScrollPosition();

        layoutChildren(usableWidth, usableHeight);
    }

    /**
     * Used only by the next updateScrollPosition, which runs from onSizeChanged.
     */
    public void setCenterDate(Date centerDate) {
        this.centerDate = centerDate;
    }

    public void setParent(WeightTrendFragment parent) {
        this.listener = parent;
    }

    /**
     * Updates daysPerColumn immediately, but spacing, points and the date map change only on the
     * next size change. The width read during measuring also depends on scaleDay.
     */
    public void setScaleDay(DayRange scaleDay) {
        this.scaleDay = scaleDay;
        updateDaysPerColumn();
    }

    /**
     * PointsView compares each holder to this with equals and draws the bitmap for the match on
     * its next draw; no redraw is requested here.
     */
    public void setSelVO(WeightHolder r) {
        this.selectedRecord = r;
    }

    /**
     * Inside these inner views, getLeft(), getTop(), getRight() and getWidth() refer to the child
     * itself, while chart fields such as chartTop come from the outer view.
     */
    private class GridView extends View {
        public GridView(Context context) {
            super(context);
        }

        private void drawHorizontalGrid(Canvas canvas) {

            for (int i = 0; i < yLabels.length; i++) {
                float y = chartTop + yLabelSpacing * i;
                float nextY = chartTop + (yLabelSpacing * (i + 1));

                // One major line per label across the child's width.
                canvas.drawLine(getLeft(), y, getRight(), y, majorGridPaint);

                if (i < yLabels.length - 1) {
                    // Four minor lines split each gap into fifths; an 80 px gap gets lines at 16,
                    // 32, 48 and 64 px.
                    float spacing = (nextY - y) / 5;

                    for (int j = 1; j <= 4; j++) {
                        canvas.drawLine(getLeft(), y + spacing * j, getRight(), y + spacing * j, minorGridPaint);
                    }
                }
            }
        }

        /**
         * Draws a major line every column from chartLeft, with interval − 1 minor lines after each
         * one. The loop tests posX before updating it, so the last major line is the first one
         * past chartRight.
         */
        private void drawVerticalGrid(Canvas canvas) {

            int interval = getInnerInterval();

            float posX = 0;
            int i = 0;
            while (posX <= chartRight) {
                posX = chartLeft + columnWidth * i;
                // draw large scale
                canvas.drawLine(posX, chartTop, posX, chartBottom, majorGridPaint);

                for (int j = 1; j <= interval - 1; j++)
                    canvas.drawLine(posX + j * subTickSpacing, chartTop, posX + j * subTickSpacing, chartBottom, minorGridPaint);

                // Extends minor ticks left of the first column out to the child's left edge, and
                // right of a column only when posX equals chartRight exactly.
                if (posX == chartLeft) {
                    int j = 0;
                    float tempPosX = posX;
                    while (tempPosX >= getLeft()) {
                        j++;
                        tempPosX = posX - j * subTickSpacing;
                        canvas.drawLine(tempPosX, chartTop, tempPosX, chartBottom, minorGridPaint);
                    }
                } else if (posX == chartRight) {
                    int j = 0;
                    float tempPosX = posX;
                    while (tempPosX <= getRight()) {
                        j++;
                        tempPosX = posX + j * subTickSpacing;
                        canvas.drawLine(tempPosX, chartTop, tempPosX, chartBottom, minorGridPaint);
                    }
                }

                i++;
            }
        }

        /**
         * Starts at endCalendar at chartRight, then steps one column left and daysPerColumn days
         * back for each label. It stops when the date reaches startCalendar or X passes chartLeft.
         * drawCalendar is shared and is reset on each draw.
         */
        private void drawDateLabels(Canvas canvas) {
            float posX;
            int i = 0;
            posX = chartRight;
            drawCalendar.setTime(endCalendar.getTime());
            while (posX >= chartLeft) {
                long daysDiff = DateUtils.daysBetween(startCalendar.getTime(), drawCalendar.getTime());
                // stop once the start date is reached
                if (daysDiff == 0) break;

                posX = chartRight - i * columnWidth;

                // Edit mode shows a fixed placeholder instead of formatting dates.
                canvas.drawText(!isInEditMode() ? DateUtils.formatShortDate(getContext(), drawCalendar.getTime()) : "01/01", posX, labelBaselineY, labelPaint);
                drawCalendar.add(Calendar.DATE, -daysPerColumn);

                i++;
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

    /**
     * Fills its whole bounds, which layoutChildren sets to the healthy weight band.
     */
    private class BackgroundView extends View {
        public BackgroundView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawColor(backgroundColor);
        }
    }

    private class TargetLineView extends View {
        public TargetLineView(Context context) {
            super(context);
        }

        /**
         * Converts the target weight to chart Y, then to local Y by subtracting this view's top.
         * For example, target 65 with minValue 48, pixelsPerUnit 10 and chartBottom 500 gives 330.
         * With chartTop 20, the fragment receives 330 − 20 + 10 = 320, and only when that value
         * differs from lastTargetY.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int left = getLeft();
            int top = getTop();

            if (targetWeight != 0) {
                // draw target line
                float targetY = chartBottom - (targetWeight - minValue) * pixelsPerUnit;

                // Copies trendPaint so the dash keeps the trend stroke width without changing the
                // shared paint; the dash is 5 px on and 5 px off.
                Paint dashLinePaint = new Paint(trendPaint);
                dashLinePaint.setColor(dashLineColor);
                dashLinePaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
                canvas.drawLine(0, targetY - top, getWidth(), targetY - top, dashLinePaint);

                if (listener != null && lastTargetY != (targetY - chartTop) + 10) {
                    lastTargetY = targetY - chartTop;
                    lastTargetY += 10;

                    listener.updateTargetPosition(lastTargetY, targetWeight);
                }
            }

            // draw polyline for points
            drawPolyline(canvas, left, top, trendPoints);
        }
    }

    /**
     * Draws each record whose date is among visibleDates at its stored range. The selected
     * record gets the bitmap instead of a circle.
     */
    private class PointsView extends View {
        private Bitmap pointBitmap;

        public PointsView(Context context) {
            super(context);

            initBitmap();
        }

        private void initBitmap() {
            // Decoded once, when the view is constructed, and reused on every draw.
            pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.weight_point);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int left = getLeft();
            int top = getTop();

            pointPaint.setColor(trendLineColor);
            for (WeightHolder holder : records) {
                if (!visibleDates.contains(holder.getWeightRecord().getMeasuredAt())) continue;
                // The bitmap is offset by half its width on both axes from the record's position,
                // in this view's local coordinates.
                if (holder.equals(selectedRecord))
                    canvas.drawBitmap(pointBitmap,
                            holder.getRangeLow() - left - pointBitmap.getWidth() / 2,
                            holder.getRangeHigh() - top - pointBitmap.getWidth() / 2, null);
                else {
                    canvas.drawCircle(holder.getRangeLow() - left, holder.getRangeHigh() - top,
                            pointRadius, pointPaint);
                }
            }
        }
    }
}
