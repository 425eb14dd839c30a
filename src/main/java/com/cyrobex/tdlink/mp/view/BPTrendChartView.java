/*
 * Draws blood-pressure readings as point markers on a chart background, placing each reading by
 * diastolic value on the x axis and systolic value on the y axis. The host must call
 * setCoordinates with the band boundary pixels and setScaleDay with a day range before initChart.
 * initChart builds the paint, derives per-band scales from ChartLabels bounds, loads the range's
 * readings from ReadingStats, turns each reading into a pixel position stored on its
 * PressureChartPoint, and scales the marker bitmap. onDraw then stamps the bitmap centred on each
 * stored position.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.model.PressureChartPoint;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BPTrendChartView extends AppCompatImageView {

    private ReadingStats bpDao;
    private DbHelper dbManager;
    private SQLiteDatabase database;
    private Calendar endCalendar;
    /**
     * Pixels per systolic unit for each band; entry k covers systolicBounds[k-1] to
     * systolicBounds[k], and entry 0 covers 0 to systolicBounds[0].
     */
    private List<Float> yScales;
    private Paint paint;
    private int color;
    /**
     * Used both as the side length of the marker bitmap and as the smallest horizontal gap
     * avoidOverlap keeps between markers.
     */
    private float lineWidth;
    /**
     * Pixel x of each diastolic band boundary, read at indexes up to diastolicBounds.length - 2
     * because bound 2 has no entry.
     */
    private List<Float> xCoords;
    /**
     * Pixels per diastolic unit, with one entry fewer than diastolicBounds because bound 2 is
     * skipped, so entry 2 spans bounds 1 to 3.
     */
    private List<Float> xScales;
    /**
     * Readings for the range, newest first, each carrying the pixel position computed for onDraw.
     */
    private List<PressureChartPoint> records;
    private List<PointF> points;
    /**
     * Pixel y of each systolic band boundary, one per systolicBounds entry.
     */
    private List<Float> yCoords;
    private Calendar startCalendar;
    private Bitmap pointBitmap;

    public BPTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * 取得指定日期區間的資料
     *
     * @return 資料集
     */
    private List<PressureChartPoint> getRecords() {
        // The DEMO_MODE preference is parsed from its string form, so only a value reading "true"
        // enables demo data and a missing one falls back to false.
        boolean useDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        List<BloodPressureRecord> result = bpDao.getBloodPressureReadings(startCalendar.getTime(), endCalendar.getTime(), useDemo);
        List<PressureChartPoint> record = new ArrayList<PressureChartPoint>();
        for (BloodPressureRecord rec : result) {
            PressureChartPoint point = new PressureChartPoint();
            point.setPressureRecord(rec);
            record.add(point);
        }

        // Sorts newest first by measuredAt; onDraw draws in list order, so where markers overlap
        // the older readings are painted on top.
        Collections.sort(record, new Comparator<PressureChartPoint>() {
            @Override
            public int compare(PressureChartPoint p1, PressureChartPoint p2) {
                return p2.getPressureRecord().getMeasuredAt().compareTo(p1.getPressureRecord().getMeasuredAt());
            }

        });
        return record;
    }

    /**
     * 避免重叠
     *
     * @param X     橫座標
     * @param usedX 已使用的橫座標
     * @return 調整後的橫座標
     */
    private float avoidOverlap(float X, List<Float> usedX) {
        // A zero width needs no spacing, so the position is returned unchanged.
        if (lineWidth == 0)
            return X;
        boolean positionOk;
        for (int i = 0; i < usedX.size(); i++) {
            // 若間隔小於線寬，以較大的X減去線寬（縮小X）
            positionOk = Math.abs(X - usedX.get(i)) >= lineWidth;
            if (!positionOk) {
                // Example: with lineWidth 10 and a used position of 50, X = 55 is closer than 10,
                // so it becomes max(50, 55) - 10 = 45; the loop then compares 45 with the
                // remaining entries.
                X = Math.max(usedX.get(i), X) - lineWidth;
            }
        }
        return X;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 0 of StyleableIds.attrsPair gives the marker colour, defaulting to opaque black,
        // and index 1 gives the line width in pixels, defaulting to 2.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrsPair, 0, 0);
        try {
            if (xCoords != null) {
                xCoords = null;
            }
            if (yCoords != null) {
                yCoords = null;
            }
            // The lists start empty, so setCoordinates must replace them before initChart or
            // computeScales indexes past their end.
            xCoords = new ArrayList<Float>();
            yCoords = new ArrayList<Float>();
            color = a.getColor(0, 0xFF000000);
            lineWidth = a.getDimension(1, 2.0f);

        } finally {
            a.recycle();
        }
    }


    /**
     * 初始化畫筆
     */
    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
    }

    /**
     * 計算各區的線段用來計算各點。
     */
    private void computeScales() {
        yScales = new ArrayList<Float>();
        xScales = new ArrayList<Float>();

        // The first band starts at the view's bottom edge with value 0. Example: a bottom of 400
        // and a first boundary at y 300 for a bound of 100 give (400 - 300) / 100 = 1 px per unit;
        // y shrinks as the value rises, hence prevY - nowY.
        float prevY = getBottom();
        int prevVal = 0;
        for (int i = 0; i < ChartLabels.systolicBounds.length; i++) {
            int nowVal = ChartLabels.systolicBounds[i];
            float nowY = yCoords.get(i);
            float scale = (prevY - nowY) / (nowVal - prevVal);
            yScales.add(scale);
            prevY = nowY;
            prevVal = nowVal;
        }

        float prevX = getLeft();
        prevVal = 0;
        for (int i = 0; i < ChartLabels.diastolicBounds.length; i++) {
            // Skipping bound 2 merges bounds 1 to 3 into one band, and for later bounds the
            // xCoords index drops by one.
            if (i == 2)
                continue;
            int nowVal = ChartLabels.diastolicBounds[i];
            float nowX = i < 3 ? xCoords.get(i) : xCoords.get(i - 1);
            float scale = (nowX - prevX) / (nowVal - prevVal);
            xScales.add(scale);
            prevX = nowX;
            prevVal = nowVal;

        }
    }

    /**
     * 初始化資料庫
     */
    private void initDatabase() {
        boolean useDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        dbManager = DbHelper.getInstance(getContext());
        database = dbManager.getDatabase();
        bpDao = ReadingStats.getInstance(database, useDemo);
    }

    /**
     * 計算各點座標
     */
    private void computePoints() {
        points = new ArrayList<PointF>();
        List<Float> elementsX1 = new ArrayList<Float>();
        List<Float> elementsX2 = new ArrayList<Float>();
        List<Float> elementsY1 = new ArrayList<Float>();
        List<Float> elementsY2 = new ArrayList<Float>();
        float x, y;
        // Systolic maps to y and diastolic to x. Each value picks its band by comparing against
        // the ChartLabels bounds, then offsets from that band's boundary pixel by (value - band
        // start) times the band's scale.
        for (PressureChartPoint record : records) {

            BloodPressureRecord sysTemp = record.getPressureRecord();

            double val2 = sysTemp.getSystolic();
            double val1 = sysTemp.getDiastolic();
            // Below the first bound, y is measured up from the view height. Band k starts at
            // yCoords[k-1] minus the view top; for example yCoords[0] = 300, top 0, bound 100,
            // scale 1.5 and value 120 give 300 - 20 × 1.5 = 270. Values at or above
            // systolicBounds[6] use one fifth of the last scale. This chain reads bounds and
            // yCoords up to index 6.
            if (val2 < ChartLabels.systolicBounds[0]) {
                y = getHeight() - yScales.get(0) * (float) val2;
            } else if (val2 >= ChartLabels.systolicBounds[0] && val2 < ChartLabels.systolicBounds[1]) {
                y = yCoords.get(0) - getTop() - 0 - ((float) val2 - ChartLabels.systolicBounds[0]) * yScales.get(1);
            } else if (val2 >= ChartLabels.systolicBounds[1] && val2 < ChartLabels.systolicBounds[2]) {
                y = yCoords.get(1) - getTop() - 0 - ((float) val2 - ChartLabels.systolicBounds[1]) * yScales.get(2);
            } else if (val2 >= ChartLabels.systolicBounds[2] && val2 < ChartLabels.systolicBounds[3])
                y = yCoords.get(2) - getTop() - 0 - ((float) val2 - ChartLabels.systolicBounds[2]) * yScales.get(3);
            else if (val2 >= ChartLabels.systolicBounds[3] && val2 < ChartLabels.systolicBounds[4])
                y = yCoords.get(3) - getTop() - 0 - ((float) val2 - ChartLabels.systolicBounds[3]) * yScales.get(4);
            else if (val2 >= ChartLabels.systolicBounds[4] && val2 < ChartLabels.systolicBounds[5])
                y = yCoords.get(4) - getTop() - 0 - ((float) val2 - ChartLabels.systolicBounds[4]) * yScales.get(5);
            else if (val2 >= ChartLabels.systolicBounds[5] && val2 < ChartLabels.systolicBounds[6])
                y = yCoords.get(5) - getTop() - 0 - ((float) val2 - ChartLabels.systolicBounds[5]) * yScales.get(6);
            else
                y = yCoords.get(6) - getTop() - 0 - ((float) val2 - ChartLabels.systolicBounds[6]) * (yScales.get(6) / 5f);


            // 計算橫座標，前兩區避免重疊。
            if (val1 < ChartLabels.diastolicBounds[0]) {
                // Only the first two bands pass through avoidOverlap, each with its own list of
                // placed positions, so a marker is spread only against others in the same band.
                x = xScales.get(0) * (float) val1;
                x = avoidOverlap(x, elementsX1);
                elementsX1.add(x);
            } else if (val1 >= ChartLabels.diastolicBounds[0] && val1 <= ChartLabels.diastolicBounds[1]) {
                // A value equal to bound 1 lands here because of <=, so it also gets overlap
                // avoidance.
                x = xCoords.get(0) - getLeft() + ((float) val1 - ChartLabels.diastolicBounds[0]) * xScales.get(1);
                x = avoidOverlap(x, elementsX2);
                elementsX2.add(x);
            } else if (val1 >= ChartLabels.diastolicBounds[1] && val1 < ChartLabels.diastolicBounds[3]) {
                x = xCoords.get(1) - getLeft() + ((float) val1 - ChartLabels.diastolicBounds[1]) * xScales.get(2);
            } else if (val1 >= ChartLabels.diastolicBounds[3] && val1 < ChartLabels.diastolicBounds[4]) {
                // From bound 3 the offset starts at xCoords[2], matching the shifted indexing in
                // computeScales.
                x = xCoords.get(2) - getLeft() + ((float) val1 - ChartLabels.diastolicBounds[3]) * xScales.get(3);
            } else {
                // Values at or above bound 4 continue from xCoords[3] with the previous band's
                // scale, xScales[3].
                x = xCoords.get(3) - getLeft() + ((float) val1 - ChartLabels.diastolicBounds[4]) * xScales.get(3);
            }

            // 座標超出邊界時，限制在邊界上
            if (x > getWidth()) {
                // Only the right and bottom edges are clamped; negative positions are kept, and
                // onDraw clamps only a marker's left edge.
                x = getWidth();
            }
            if (y > getHeight()) {
                y = getHeight();
            }

            points.add(new PointF(x, y));
            // Stores the position on the record itself, which onDraw reads back through
            // getRangeStart and getStepEnd.
            record.setRangeStartAndStepEnd(x, y);
        }

    }

    /**
     * 重新讀取血壓紀錄
     */

    private void reload() {
        // The DAO is set up first because getRecords queries bpDao.
        initDatabase();
        records = getRecords();
    }

    /**
     * 初始化圖形
     */
    public void initChart() {
        // 初始化畫筆。
        initPaint();
        // 計算比例尺。
        computeScales();
        // 重載血壓紀錄。
        reload();
        // 計算各點座標。
        computePoints();

        // The marker becomes a lineWidth-pixel square; the cast truncates, so lineWidth must be at
        // least 1, since createScaledBitmap rejects a zero size.
        Bitmap bitmapTemp = BitmapFactory.decodeResource(getResources(), R.drawable.weight_point);
        pointBitmap = Bitmap.createScaledBitmap(bitmapTemp, (int) lineWidth, (int) lineWidth, false);
    }

    /**
     * 設定座標點
     *
     * @param xCoords 橫座標
     * @param yCoords 縱座標
     */
    public void setCoordinates(List<Float> xCoords, List<Float> yCoords) {
        // Both lists are copied, and initChart must run again before new coordinates take effect.
        this.xCoords = new ArrayList<Float>(xCoords);
        this.yCoords = new ArrayList<Float>(yCoords);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // records stays null until initChart runs, so nothing is drawn before then.
        if (records != null) {
            for (PressureChartPoint i : records) {
                // Centres the marker by subtracting half the bitmap width with integer halving;
                // the square bitmap lets the same half-width serve vertically.
                float rangeStart = i.getRangeStart() - pointBitmap.getWidth() / 2;
                if (rangeStart < 0)
                    rangeStart = 0;
                canvas.drawBitmap(pointBitmap, rangeStart, i.getStepEnd() - pointBitmap.getWidth() / 2, null);
            }
        }
    }

    /**
     * 設定天數
     *
     * @param i 天數
     */
    public void setScaleDay(int i) {
        // 結束日期
        endCalendar = Calendar.getInstance();
        // The start goes back i - 1 days, so the range covers i days including today: 7 gives
        // today minus 6.
        endCalendar.setTime(DateUtils.today());
        // 起始日期
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(endCalendar.getTime());
        // Any value other than 7, 14 or 30 leaves start equal to end, giving a single-day range.
        switch (i) {
            case 7:
                startCalendar.add(Calendar.DATE, -6);
                break;
            case 14:
                startCalendar.add(Calendar.DATE, -13);
                break;
            case 30:
                startCalendar.add(Calendar.DATE, -29);
                break;
        }
    }
}
