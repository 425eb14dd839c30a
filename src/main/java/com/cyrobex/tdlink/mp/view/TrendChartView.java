/*
 * Draws a horizontally scrollable blood-glucose trend chart: a grid with date and value axes, a
 * band for the combined target range, one line per meal-context series, and a dot per reading. The
 * constructor reads styled attributes, loads readings and targets (demo data in the layout editor,
 * otherwise from the database over a 100-day window ending tomorrow), and builds the paints and
 * child views. All geometry is worked out in onSizeChanged, in this order: scales, date-to-x map,
 * point positions, scroll target, then child layout. The inner child views draw from the outer
 * view's shared point lists and paints.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.DayRange;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.model.GlucoseHolder;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import app.model.MeasurementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrendChartView extends ViewGroup {

	/**
	 * Child layers, added in this order so each one draws over the ones before it: grid, target
	 * band, the three series lines, then the dots.
	 */
	private GridView gridView;
	private BackgroundView backgroundView;
	private RecordDotView pointView;
	private SeriesLineView acLineView;
	private SeriesLineView pcLineView;
	private SeriesLineView	generalLineView;
	
 
	/**
	 * Readings to plot. From the database they are sorted newest first; in edit mode they keep the
	 * order of the demo arrays. placePoints stores each on-screen reading's position in its
	 * holder.
	 */
	private List<GlucoseHolder> records;
	private DbHelper sessionManager;
	private SQLiteDatabase database;
	private ReadingStats repository;
	
	private List<PointF> allPoints;//only for uniting a rect;
	private List<PointF> acPoints;
	private List<PointF> pcPoints;
	private List<PointF> generalPoints;
	
	 
	/**
	 * Dates of the readings that placePoints kept on screen. computeScrollX sorts them to find the
	 * latest one.
	 */
	private List<Date> recordDates;
	
	private float topMargin;
	private float labelBottomMargin;
	private float bottomLabelMargin;
	private String[] yLabels;
	
	/**
	 * Maps a calendar day to its x position, stepping back one day from endCalendar. A lookup hits
	 * only when the Date equals a key to the millisecond. The map is null until the first
	 * onSizeChanged.
	 */
	private Map<Date, Float> dateXAxisMap;

	/**
	 * Chosen time scale; it sets dayStep and the number of minor grid lines per column.
	 */
	private DayRange scaleDay;

	/**
	 * Date to centre the chart on when working out the scroll position; if it is null or not in
	 * the date map, the latest reading is used instead.
	 */
	private Date centerDate;
	
	/**
	 * Scratch calendar reused by drawDateLabels; it is reset on every draw.
	 */
	private Calendar labelCalendar;
	/**
	 * Query window: endCalendar is tomorrow and startCalendar is 100 days before it. The right end
	 * of the x axis is tied to endCalendar.
	 */
	private Calendar startCalendar;
	private Calendar endCalendar;
	/**
	 * Plot area edges, in the parent's coordinates, because they include getTop()/getLeft().
	 */
	private float topY;
	private float bottomY;
	private float leftX;
	private float rightX;
	private float yLabelStep;	//Y axis;
	/**
	 * Top of the value axis, parsed from yLabels[0]. Readings above it are clamped to this value.
	 */
	private float yMaxValue;
	
	/**
	 * Pixels per glucose unit. For example, topY 50, bottomY 500 and yMaxValue 450 give 1.0.
	 */
	private float pixelsPerUnit; 
	
	
	/**
	 * Lowest low and highest high across the three target ranges; they bound the background band.
	 */
	private int targetLow, targetHigh;
	
	/**
	 * Width between minor vertical lines: pixelsPerDay divided by getInnerInterval(), e.g. 100 / 4
	 * = 25.
	 */
	private float innerIntervalPixels;
	/**
	 * Width of one grid column: widthInOnePage / 7, so one page shows seven columns.
	 */
	private float pixelsPerDay;
	 /** Horizontal position the chart should scroll to. */
	private float scrollToX;
	private int acColor;
	private float acStrokeWidth;
	private int pcColor;
	private float pcStrokeWidth;
	private int generalColor;
	private float generalStrokeWidth;
	
	/**
	 * Pixels per calendar day, equal to pixelsPerDay / dayStep, because each column spans dayStep
	 * days. computeDateAxis steps by this amount.
	 */
	private float pixelsPerMinute;
	
	private Paint textPaint;
	private float textSize;
	private int textColor;
	
	
	private Paint majorGridPaint;
	private float majorGridStrokeWidth;
	
	private Paint minorGridPaint;
	private float minorGridStrokeWidth;
	
	private int gridColor;
	
	private int gridAlpha;
	private Paint acLinePaint;
	
	private Paint pcLinePaint;
	
	private Paint generalLinePaint;
	private Paint pointPaint;
	private float pointRadius;
	/**
	 * Baseline y for the date labels, bottomLabelMargin above the view's bottom.
	 */
	private float labelBaselineY;
	 
	/** enough to fill the view,here is one week */
	private int widthInOnePage;
	private int backgroundColor;
	/**
	 * Number of days each grid column and date label covers: 1, 2 or 5, set by computeLabelStep.
	 */
	private int dayStep;
	/**
	 * Pixels per minute: pixelsPerMinute / 1440. For example, 100 px per day gives about 0.069 px
	 * per minute.
	 */
	private float pixelsPerMinuteX;

	/**
	 * Attributes must be read before initState, because the paints it builds use the colours and
	 * widths read here.
	 */
	public TrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initState();
	}

	/**
	 * Empties every point list and recordDates so that a new placePoints run does not keep points
	 * from an earlier size.
	 */
	private void clearPoints() {
		acPoints.clear();
		pcPoints.clear();
		generalPoints.clear();
		allPoints.clear();
		recordDates.clear();		
	}

	/**
	 * The demonstration data , will be used in xml rendering..
	 */
	private void loadDemoRecords() {
		// Fixed target band for the editor preview. Each demo reading is dated (31 - offset) days
		// before now, with its time parsed from the fixed positions of an "HH:mm:ss" string.
		targetLow = 70;
		targetHigh = 140;
		this.records = new ArrayList<GlucoseHolder>();
		for (int i = 0; i < ChartLabels.dayOffsets.length; i++) {
			BloodGlucoseRecord record = new BloodGlucoseRecord();
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -(31 - ChartLabels.dayOffsets[i]));
			String time = ChartLabels.timeStrings[i];
			calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
			calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
			calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
			calendar.set(Calendar.MILLISECOND, 0);
			record.setMeasuredAt(calendar.getTime());
			record.setGlucoseValue(ChartLabels.glucoseValues[i]);
			record.setMealContext(ChartLabels.mealContexts[i]);
			GlucoseHolder holder = new GlucoseHolder();
			holder.setGlucoseRecord(record);
			records.add(holder);
		}
	}

	/**
	 * Joins each point to the next one in list order with a line. Points are given in parent
	 * coordinates and shifted by the child's left/top into its local canvas. A list with fewer
	 * than two points draws nothing.
	 */
	private void drawSeries(Canvas canvas, int left, int top, List<PointF> s, MeasurementType type) {
		int loopCount = s.size() - 2;
		for (int i = 0, len = s.size(); i < len; i++) {
			PointF point = s.get(i);
			// Segments only start at indices up to size - 2, so get(i + 1) stays in range.
			if (len >= 2 && i <= loopCount) {
				float startX = point.x - left;
				float startY = point.y - top;
				point = s.get(i + 1);
				float stopX = point.x - left;
				float stopY = point.y - top;
				Paint linePaint = null;
				switch (type) {
				case AC:
					linePaint = acLinePaint;
					break;
				case PC:
					linePaint = pcLinePaint;
					break;
				case General:
					linePaint = generalLinePaint;
					break;
				// A type without a paint of its own draws no segment.
				default:
					continue;
				}
				canvas.drawLine(startX, startY, stopX, stopY, linePaint);
			}
		}
	}

	/**
	 * Works out scrollToX, the left edge of the page to show. A known centre date is placed 3.5
	 * columns in, mid-page. Otherwise the day after the latest on-screen reading is placed 6.5
	 * columns in, so the page ends just after that reading. If neither applies, the full view
	 * width is used.
	 */
	private void computeScrollX() {
		boolean noCenterDate = true;
		if (centerDate != null) {
			Float centerX = dateXAxisMap.get(centerDate);
			if (centerX != null) {
				// For example, centreX 1800 and pixelsPerDay 100 give 1800 - 350 = 1450.
				scrollToX = centerX - Math.round(pixelsPerDay * 3.5f);
				noCenterDate = false;
			}
		}

		if (noCenterDate) {
			// Ascending sort, so the last element is the most recent reading kept on screen.
			Collections.sort(recordDates, new Comparator<Date>() {
				@Override
				public int compare(Date date1, Date date2) {
					return date1.compareTo(date2);
				}
			});
			// Fallback used when there are no readings or the next-day lookup misses the date map.
			float tempX = getWidth();
			if (recordDates.size() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(recordDates.get(recordDates.size() - 1));
				calendar.add(Calendar.DATE, 1);
				Date date = DateUtils.startOfDay(calendar.getTime());
				Float x = dateXAxisMap.get(date);
				if (x != null) {
					tempX = x - Math.round(pixelsPerDay * 6.5);
				}
			}
			scrollToX = tempX;
		}
	}

	/**
	 * Fetches readings between startCalendar and endCalendar, using the DEMO_MODE preference to
	 * pick the data set. It wraps each one in a GlucoseHolder.
	 */
	private List<GlucoseHolder> loadRecords() {
		boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
		Date start = startCalendar.getTime();
		Date end = endCalendar.getTime();
		List<BloodGlucoseRecord> recordList = repository.getGlucoseReadings(start, end, isDemo);
		List<GlucoseHolder> holders = new ArrayList<GlucoseHolder>();
		for (BloodGlucoseRecord record : recordList) {
			GlucoseHolder holder = new GlucoseHolder();
			holder.setGlucoseRecord(record);
			holders.add(holder);
		}
		// Newest first. The series lines connect readings in this order, and getMinimizedDatePos
		// treats the last element as the oldest.
		Collections.sort(holders, new Comparator<GlucoseHolder>() {
			@Override
			public int compare(GlucoseHolder o1, GlucoseHolder o2) {
				return o2.getGlucoseRecord().getMeasuredAt().compareTo(o1.getGlucoseRecord().getMeasuredAt());
			}
		});
		return holders;
	}

	/**
	 * Gives the layout rectangle of a child layer from its points. It pads the points' extent by
	 * 10 px on each side, but an axis whose unpadded extent is smaller than the view falls back to
	 * the whole view. An empty list gives the whole view.
	 */
	private RectF computeBounds(List<PointF> s, float viewWidth, float viewHeight) {
		RectF rect = null;
		// Sorting a copy keeps the caller's list, whose order drawSeries relies on, unchanged.
		List<PointF> dataset = new ArrayList<PointF>(s);
		if (dataset.size() > 0) {
			Collections.sort(dataset, new Comparator<PointF>() {
				@Override
				public int compare(PointF p1, PointF p2) {
					return Float.compare(p1.x, p2.x);
				}
			});
			float minX = dataset.get(0).x;
			float maxX = dataset.get(dataset.size() - 1).x;
			Collections.sort(dataset, new Comparator<PointF>() {
				@Override
				public int compare(PointF p1, PointF p2) {
					return Float.compare(p1.y, p2.y);
				}
			});
			float minY = dataset.get(0).y;
			float maxY = dataset.get(dataset.size() - 1).y;
			float boundWidth = maxX - minX;
			float boundHeight = maxY - minY;
			// The padding keeps lines at the extreme points from being clipped at the child's
			// edge.
			minX -= 10;
			maxX += 10;
			minY -= 10;
			maxY += 10;
			// The comparison uses the unpadded extent. For example, points spanning 300 px in a
			// 900 px view get 0..900, not 290..610.
			if (boundWidth < viewWidth) {
				minX = 0;
				maxX = viewWidth;
			}
			if (boundHeight < viewHeight) {
				minY = 0;
				maxY = viewHeight;
			}
			rect = new RectF(minX, minY, maxX, maxY);
		} else {
			rect = new RectF(0, 0, viewWidth, viewHeight);
		}
		return rect;
	}

	/**
	 * Stroke for the AC series line.
	 */
	private void initAcPaint() {
		acLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		acLinePaint.setStyle(Style.FILL_AND_STROKE);
		acLinePaint.setColor(acColor);
		float strokeWidth = 2.5f;
		// A positive width attribute is used as pixels. readAttributes defaults to 2 px, so the
		// 2.5 dp fallback applies only when the attribute is set to zero or less. The other paint
		// initialisers follow the same rule.
		if (acStrokeWidth > 0) {
			strokeWidth = acStrokeWidth;
			acLinePaint.setStrokeWidth(strokeWidth);
		} else {
			acLinePaint.setStrokeWidth(DialogUtils.toPixels(getContext(), strokeWidth, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initGeneralPaint() {
		generalLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		generalLinePaint.setStyle(Style.FILL_AND_STROKE);
		generalLinePaint.setColor(generalColor);
		float strokeWidth = 2.5f;
		if (generalStrokeWidth > 0) {
			strokeWidth = generalStrokeWidth;
			generalLinePaint.setStrokeWidth(strokeWidth);
		} else {
			generalLinePaint.setStrokeWidth(DialogUtils.toPixels(getContext(), strokeWidth, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initMajorGridPaint() {
		majorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		majorGridPaint.setStyle(Style.FILL_AND_STROKE);
		majorGridPaint.setColor(gridColor);
		float strokeWidth = 0.5f;
		if (majorGridStrokeWidth > 0) {
			strokeWidth = majorGridStrokeWidth;
			majorGridPaint.setStrokeWidth(strokeWidth);
		} else {
			majorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), strokeWidth, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initMinorGridPaint() {
		minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		minorGridPaint.setStyle(Style.FILL_AND_STROKE);
		minorGridPaint.setColor(gridColor);
		// Only minor grid lines take the gridAlpha transparency; major lines use the full grid
		// colour.
		minorGridPaint.setAlpha(gridAlpha);
		float strokeWidth = 0.2f;
		if (minorGridStrokeWidth > 0) {
			strokeWidth = minorGridStrokeWidth;
			minorGridPaint.setStrokeWidth(strokeWidth);
		} else {
			minorGridPaint.setStrokeWidth(DialogUtils.toPixels(getContext(), strokeWidth, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initPcPaint() {
		pcLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pcLinePaint.setStyle(Style.FILL_AND_STROKE);
		pcLinePaint.setColor(pcColor);
		float strokeWidth = 2.5f;
		if (pcStrokeWidth > 0) {
			strokeWidth = pcStrokeWidth;
			pcLinePaint.setStrokeWidth(strokeWidth);
		} else {
			pcLinePaint.setStrokeWidth(DialogUtils.toPixels(getContext(), strokeWidth, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * RecordDotView sets the colour before each dot, so only the style is fixed here.
	 */
	private void initPointPaint() {
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setStyle(Style.FILL_AND_STROKE);
	 
	}

	private void initTextPaint() {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Align.CENTER);
		float textSize = 10;
		// The attribute defaults to 10 px. The 10 sp fallback applies only when it is zero or
		// less.
		if (this.textSize > 0) {
			textSize = this.textSize;
			textPaint.setTextSize(textSize);
		} else {
			textPaint.setTextSize(DialogUtils.toPixels(getContext(), textSize, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	/**
	 * Checks a point against the view's own bounds in parent coordinates, inset by pointRadius so
	 * that a kept dot is never cut off at an edge.
	 */
	private boolean isWithinBounds(float x, float y) {
		boolean within = true;
		final float OFFSET = pointRadius;
		if (x < this.getLeft() + OFFSET || x > this.getRight() - OFFSET
				|| y < this.getTop() + OFFSET || y > this.getBottom() - OFFSET) {
			within = false;
		}
		return within;
	}

	/**
	 * Fills dateXAxisMap from right to left: rightX for endCalendar's date, then pixelsPerMinute
	 * further left for each earlier day.
	 */
	private void computeDateAxis() {
		if (dateXAxisMap == null) {
			dateXAxisMap = new HashMap<Date, Float>();
		} else {
			dateXAxisMap.clear();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endCalendar.getTime());
		float x = rightX, count = 0;
		// The test uses the x value from the previous pass, so one entry to the left of leftX is
		// also stored.
		while (x >= leftX) {
			x = rightX - count * pixelsPerMinute;
			dateXAxisMap.put(calendar.getTime(), x);
			calendar.add(Calendar.DATE, -1);
			count++;
		}
	}

	/**
	 * Looks up the shared database helper and builds the reading repository for the current
	 * DEMO_MODE setting. It must run before loadRecords and getYAxisList use the repository.
	 */
	private void loadRepository() {
		boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
		sessionManager = DbHelper.getInstance(getContext());
		database = sessionManager.getDatabase();
		this.repository = ReadingStats.getInstance(database, isDemo);
	}

	/**
	 * Converts each reading into a position. The time distance from endCalendar sets x, and the
	 * value, clamped to yMaxValue, sets y. Off-screen readings are dropped from every list and
	 * their holders get no position.
	 */
	private void placePoints() {
		clearPoints();
		for (GlucoseHolder holder : records) {
			BloodGlucoseRecord record = holder.getGlucoseRecord();
			Date currentDate = record.getMeasuredAt();
			long minutes = DateUtils.minutesBetween(record.getMeasuredAt().getTime(), endCalendar.getTimeInMillis());
			float pointX = 0;
			float pointY = 0;
			double glucose = record.getGlucoseValue();
			// Values above the top label are drawn at the top. For example, with yMaxValue 450, a
			// reading of 600 is plotted as 450, at topY.
			float glucoseValue = yMaxValue;
			if (glucose < glucoseValue) {
				glucoseValue = (float) record.getGlucoseValue();
			}
			// The comparison picks the side of rightX; the minute count is applied as a distance
			// in that direction.
			int compareTo = currentDate.compareTo(endCalendar.getTime());
			if (compareTo == 0) {
				pointX = rightX;
			} else if (compareTo > 0) {
				pointX = rightX + pixelsPerMinuteX * minutes;
			} else {
				pointX = rightX - pixelsPerMinuteX * minutes;
			}
			// Higher values sit higher up. With bottomY 500 and 1 px per unit, a reading of 120
			// lands at y 380.
			pointY = bottomY - glucoseValue * pixelsPerUnit;
			if (isWithinBounds(pointX, pointY)) {
				switch (record.getMealContext()) {
				case AC:
					acPoints.add(new PointF(pointX, pointY));
					break;
				case PC:
					pcPoints.add(new PointF(pointX, pointY));
					break;
				case General:
					generalPoints.add(new PointF(pointX, pointY));
					break;
				}
				allPoints.add(new PointF(pointX, pointY));
				// Stored in the holder so that RecordDotView can read the position back later.
				holder.setRange(pointX, pointY);
				recordDates.add(currentDate);
			}
		}
	}

	/**
	 * The layout editor gets demo readings and has no database. At runtime the repository must be
	 * loaded before the targets and records.
	 */
	private void loadTargets() {
		if (isInEditMode()) {
			loadDemoRecords();
		} else {
			loadRepository();
			loadTargetRanges();
			records = loadRecords();
		}
	}

	/**
	 * Reads the three per-context target ranges, using defaults when unset; each preference must
	 * hold an Integer for the cast. The band spans the smallest low to the largest high, e.g.
	 * 70–130, 80–180 and 70–140 give 70–180.
	 */
	private void loadTargetRanges() {
		int acLow = (Integer) PreferenceUtils.getPreference(getContext(), "AC_TARGET_LOW", HealthRangeDefaults.acTargetLow);
		int acHigh = (Integer) PreferenceUtils.getPreference(getContext(), "AC_TARGET_HIGH", HealthRangeDefaults.acTargetHigh);
		int pcLow = (Integer) PreferenceUtils.getPreference(getContext(), "PC_TARGET_LOW", HealthRangeDefaults.pcTargetLow);
		int pcHigh = (Integer) PreferenceUtils.getPreference(getContext(), "PC_TARGET_HIGH", HealthRangeDefaults.pcTargetHigh);
		int generalLow = (Integer) PreferenceUtils.getPreference(getContext(), "GEN_TARGET_LOW", HealthRangeDefaults.genTargetLow);
		int generalHigh = (Integer) PreferenceUtils.getPreference(getContext(), "GEN_TARGET_HIGH", HealthRangeDefaults.genTargetHigh);
		int[] lows = new int[] { acLow, pcLow, generalLow };
		int[] highs = new int[] { acHigh, pcHigh, generalHigh };
		NumberUtils.sortAscending(lows);
		NumberUtils.sortAscending(highs);
		targetLow = lows[0];
		targetHigh = highs[2];
	}

	/**
	 * Derives the per-column, per-day and per-minute spacing from pixelsPerDay. It depends on
	 * scaleDay, so it has to run again after pixelsPerDay or the scale changes.
	 */
	private void computeScales() {
		innerIntervalPixels = pixelsPerDay / getInnerInterval();
		pixelsPerMinute = pixelsPerDay / dayStep;
		pixelsPerMinuteX = pixelsPerMinute / 1440.0f;
	}

	/**
	 * Sets up state in dependency order: lists and the date window, then dayStep, then data (the
	 * repository is needed for the y labels), then labels, then paints, and child views last.
	 */
	private void initState() {
		acPoints = new ArrayList<PointF>();
		generalPoints = new ArrayList<PointF>();
		pcPoints = new ArrayList<PointF>();
		allPoints = new ArrayList<PointF>();
		recordDates = new ArrayList<Date>();
		scaleDay = DayRange.Seven;
		labelCalendar = Calendar.getInstance();
		// Tomorrow is the right end of the axis, so all of today's readings fall inside the plot.
		endCalendar = Calendar.getInstance();
		endCalendar.setTime(DateUtils.today());
		endCalendar.add(Calendar.DATE, +1);
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(endCalendar.getTime());
		startCalendar.add(Calendar.DATE, -100);
		computeLabelStep();
		loadTargets();
		
		if (isInEditMode()) {
			yLabels = new String[] { "450", "400", "350", "300", "250", "200", "150", "100", "50", "0" };
		} else {
			yLabels = getYAxisList();
		}
		// yLabels[0] must be a number; it sets the value axis ceiling used for clamping and
		// scaling.
		yMaxValue = Float.parseFloat(yLabels[0]);
		
		initTextPaint();
		initMajorGridPaint();
		initMinorGridPaint();
		initAcPaint();
		initPcPaint();
		initGeneralPaint();
		initPointPaint();
		addChildViews();
		 
	}
	
	/**
	 * Indices refer to positions in StyleableIds.attrsLarge. The defaults are in pixels and act as
	 * fallbacks when an attribute is missing.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		Theme theme = context.getTheme();
		TypedArray array = theme.obtainStyledAttributes(attrs,
				StyleableIds.attrsLarge, 0, 0);
		try {
			textColor = array.getColor(9, Color.BLACK);
			textSize = array.getDimension(11, 10);
			gridColor = array.getColor(7, Color.BLACK);
			majorGridStrokeWidth = array.getDimension(8, 2);
			minorGridStrokeWidth = array.getDimension(6, 2);
			gridAlpha = array.getInt(5, 100);
			acColor = array.getColor(0, Color.BLACK);
			acStrokeWidth = array.getDimension(1, 2);
			pcColor = array.getColor(12, Color.BLACK);
			pcStrokeWidth = array.getDimension(13, 2);
			generalColor = array.getColor(3, Color.BLACK);
			generalStrokeWidth = array.getDimension(4, 2);
			pointRadius = array.getDimension(16, 2);
			backgroundColor = array.getColor(14, Color.BLACK);
			topMargin = array.getDimension(15, 10);
			labelBottomMargin = array.getDimension(2, 10);
			bottomLabelMargin = array.getDimension(17, 4);
		} finally {
			array.recycle();
		}
	}

	private void addChildViews() {
		gridView = new GridView(getContext());
		addView(gridView);
		
		backgroundView = new BackgroundView(getContext());
		addView(backgroundView);
		
		//seria line view
		acLineView = new SeriesLineView(getContext(), MeasurementType.AC);
		addView(acLineView);		
		pcLineView = new SeriesLineView(getContext(), MeasurementType.PC);
		addView(pcLineView);		
		generalLineView = new SeriesLineView(getContext(), MeasurementType.General);
		addView(generalLineView);	
		
		//point view
		pointView = new RecordDotView(getContext());
		addView(pointView);
	}
	
	/**
	 * Draws the value grid, the day columns with their minor subdivisions, and the date labels
	 * under the plot.
	 */
	private class GridView extends View {

		public GridView(Context context) {
			super(context);
		}
		
		/**
		 * Draws one major line per y label and four minor lines splitting each gap into fifths.
		 * For example, a 50 px step puts minor lines every 10 px.
		 */
		private void drawHorizontalLines(Canvas canvas) {
			float yPos = 0;
			for (int i = 0, len = yLabels.length; i < len; i++) {
				yPos = topY + i * yLabelStep;
				canvas.drawLine(getLeft(), yPos, getRight(), yPos, majorGridPaint);
				if (i < yLabels.length - 1) {
					float spacing = (topY + (i + 1) * yLabelStep - yPos) / 5.0f;
					for (int a = 1; a <= 4; a++) {
						float p = yPos + a * spacing;
						canvas.drawLine(getLeft(), p, getRight(), p, minorGridPaint);
					}
				}
			}
		}

		/**
		 * Draws a major line per column from leftX and interval - 1 minor lines inside each
		 * column. At the outer columns it keeps adding minor lines out to the view's edges.
		 */
		private void drawVerticalLines(Canvas canvas) {
			float xPos = 0;
			int interval = getInnerInterval();
			// The loop tests the x of the previous pass, so one more column may be drawn just past
			// rightX.
			for (int i = 0; xPos <= rightX; i++) {
				xPos = leftX + i * pixelsPerDay;
				canvas.drawLine(xPos, topY, xPos, bottomY, majorGridPaint);
				for (int a = 1; a <= interval - 1; a++) {
					float o = xPos + a * innerIntervalPixels;
					canvas.drawLine(o, topY, o, bottomY, minorGridPaint);
				}
				
				//extend the minor lines past the outermost day lines to the view edges
				if (xPos == leftX) {
					float o = xPos;
					for (int j = 0; o >= getLeft(); j++) {
						o = xPos - (j + 1) * innerIntervalPixels;
						canvas.drawLine(o, topY, o, bottomY, minorGridPaint);
					}						
				} else if (xPos == rightX) {					
					float o = xPos;
					for (int j = 0; o <= getRight(); j++) {
						o = xPos + (j + 1) * innerIntervalPixels;
						canvas.drawLine(o, topY, o, bottomY, minorGridPaint);
					}						
				}
			}
		}

		/**
		 * Labels the columns from rightX leftward. The first label is endCalendar's date, and each
		 * step moves one column left and dayStep days back.
		 */
		private void drawDateLabels(Canvas canvas) {
			float xPos = rightX;
			labelCalendar.setTime(endCalendar.getTime());
			for (int i = 0; xPos >= leftX; i++) {
				xPos = rightX - i * pixelsPerDay;
				// The editor preview shows a placeholder, because date formatting needs the
				// runtime context.
				String dateString = "01/01";
				if (!isInEditMode()) {
					dateString = DateUtils.formatShortDate(getContext(), labelCalendar.getTime());
				}
				canvas.drawText(dateString, xPos, labelBaselineY, textPaint);
				labelCalendar.add(Calendar.DATE, -dayStep);
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawHorizontalLines(canvas);
			drawVerticalLines(canvas);
			drawDateLabels(canvas);
		}
	}

	/**
	 * Fills its whole bounds with backgroundColor. Its bounds are set to the target band, so only
	 * that band is coloured.
	 */
	private class BackgroundView extends View {

		public BackgroundView(Context context) {
			super(context) ;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawColor(backgroundColor);
		}
		
	}

	/**
	 * Draws the connecting line for one meal-context series, using the point list that matches its
	 * type.
	 */
	private class SeriesLineView extends View {

		private MeasurementType type;
		
		public SeriesLineView(Context context, MeasurementType type) {
			super(context);
			this.type = type;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int left = this.getLeft();
			int top = this.getTop();
			List<PointF> s;
			switch (type) {
			case AC:
				s = acPoints;
				break;
			case PC:
				s = pcPoints;
				break;
			case General:
				s = generalPoints;
				break;
			default:
				return;
			}			
			drawSeries(canvas, left, top, s, type);
		}
	}

	/**
	 * Draws a dot for every holder in records that placePoints kept on screen, coloured by its
	 * meal context, at the stored position moved into this child's coordinates.
	 */
	private class RecordDotView extends View {

		public RecordDotView(Context context) {
			super(context);
		}	
		
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int vLeft = this.getLeft();
			int vTop = this.getTop();
			for (GlucoseHolder holder : records) {
				if (!recordDates.contains(holder.getGlucoseRecord().getMeasuredAt())) {
					continue;
				}
				switch (holder.getGlucoseRecord().getMealContext()) {
				case AC:
					pointPaint.setColor(acColor);
					break;
				case PC:
					pointPaint.setColor(pcColor);
					break;
				case General:
					pointPaint.setColor(generalColor);
					break;
				}
				canvas.drawCircle(holder.getRangeLow() - vLeft, holder.getRangeHigh() - vTop, pointRadius, pointPaint);
			}
		}
	}
	
	/**
	 * Positions each child layer. The grid takes the full view, the band spans targetHigh to
	 * targetLow on the y axis, and each line layer and the dot layer get the rectangle from
	 * computeBounds.
	 */
	private void layoutChildren(float viewWidth, float viewHeight) {
		RectF fullRect = new RectF(0, 0, viewWidth, viewHeight);
		// A higher value means a smaller y, so targetHigh gives the top edge. For example, bottomY
		// 500, 1 px per unit and a 70–180 target give 320..430.
		RectF targetRangeRect = new RectF(0, bottomY - targetHigh * pixelsPerUnit, viewWidth, bottomY - targetLow * pixelsPerUnit);
		RectF acRect = computeBounds(acPoints, viewWidth, viewHeight);
		RectF pcRect = computeBounds(pcPoints, viewWidth, viewHeight);
		RectF generalRect = computeBounds(generalPoints, viewWidth, viewHeight);
		RectF allRect = computeBounds(allPoints, viewWidth, viewHeight);
		gridView.layout((int) fullRect.left, (int) fullRect.top, (int) fullRect.right, (int) fullRect.bottom);
        backgroundView.layout((int) targetRangeRect.left, (int) targetRangeRect.top, (int) targetRangeRect.right, (int) targetRangeRect.bottom);
        acLineView.layout((int) acRect.left, (int) acRect.top, (int) acRect.right, (int) acRect.bottom);
        pcLineView.layout((int) pcRect.left, (int) pcRect.top, (int) pcRect.right, (int) pcRect.bottom);
        generalLineView.layout((int) generalRect.left, (int) generalRect.top, (int) generalRect.right, (int) generalRect.bottom);
        pointView.layout((int) allRect.left, (int) allRect.top, (int) allRect.right, (int) allRect.bottom);
        
	}

	/**
	 * Sets how many days each column covers; the seven-day scale, and any scale not listed, use 1.
	 */
	private void computeLabelStep() {
		switch (scaleDay) {
		case Foruteen: dayStep = 2; break;
		case Thirdty: dayStep = 5; break;
		default: dayStep = 1; break;
		}
	}
	
	/**
	 * Number of minor subdivisions per column for each scale. Any other value gives 0, which would
	 * make innerIntervalPixels infinite.
	 */
	private int getInnerInterval() {
		int interval = 0;
		switch (scaleDay) {
		case Seven: interval = 4; break;
		case Foruteen: interval = 8; break;
		case Thirdty: interval = 16; break;
		}
		return interval;
	}
	
	/**
	 * Picks a y-axis label set from ChartLabels.yAxisOptions by scanning every stored reading for
	 * the highest value. Option 0 is used when there are no readings or when no option fits.
	 */
	private String[] getYAxisList() {
		boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
		List<BloodGlucoseRecord> recordList = repository.getGlucoseReadings(null, null, isDemo);
		BloodGlucoseRecord heightestBge = null;
		String[] scaleY = Arrays.copyOf(ChartLabels.yAxisOptions.get(0), ChartLabels.yAxisOptions.get(0).length);
		if (recordList != null && recordList.size() > 0) {
			heightestBge = recordList.get(0);
			for (int i = 1; i < recordList.size(); i++) {
				BloodGlucoseRecord bge = recordList.get(i);
				if (heightestBge.getGlucoseValue() < bge.getGlucoseValue()) {
					heightestBge = bge;
				}
			}
		}		
		if (heightestBge != null) {
			for (String[] Y_AXIS : ChartLabels.yAxisOptions) {
				// An option fits when its top label is at least 20 above the highest reading. For
				// example, a top of 400 fits a maximum of 380 but not 385.
				if (heightestBge.getGlucoseValue() <= Integer.valueOf(Y_AXIS[0]) - 20) {
					scaleY = Arrays.copyOf(Y_AXIS, Y_AXIS.length);
					break;
				}
			}
		} else {
			scaleY = Arrays.copyOf(ChartLabels.yAxisOptions.get(0), ChartLabels.yAxisOptions.get(0).length);
		}
		return scaleY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	

	/**
	 * Children are placed by layoutChildren from onSizeChanged, so nothing happens here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		 
	}

	/**
	 * Replaces the layout params with a FrameLayout.LayoutParams that keeps the current height and
	 * has the scale's minimum width.
	 */
	public void fitToContentWidth() {
		int minWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int height = getHeight();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(minWidth, height);
		setLayoutParams(params);
	}

	/**
	 * Returns the live map, which is rebuilt on each size change, not a copy.
	 */
	public Map<Date, Float> getChartDateXAxisMap() {
		return dateXAxisMap;
	}

	/**
	 * Scroll position for the oldest reading. It is the x that placePoints gives the last holder's
	 * date, minus one page width. With no readings it falls back to a fixed offset built from the column spacing,
	 * where the integer division makes interval / 2 equal 2, 4 or 8.
	 */
	public int getMinimizedDatePos() {
		int position = (int) (pixelsPerMinute * 30.0f + getInnerInterval() / 2 * innerIntervalPixels);
		if (records.size() > 0) {
			Date oldest = records.get(records.size() - 1).getGlucoseRecord().getMeasuredAt();
			long minutes = DateUtils.minutesBetween(oldest.getTime(), endCalendar.getTimeInMillis());
			position = (int) (rightX - pixelsPerMinuteX * minutes) - widthInOnePage;
		}
		return position;
	}
	
	public List<GlucoseHolder> getRecords() {
		return records;
	}
	
	public DayRange getScaleDay() {
		return scaleDay;
	}

	public float getScrollToX() {
		return scrollToX;
	}

	/**
	 * As a side effect, sets widthInOnePage to the screen width minus 51 dp (403 px in the
	 * editor). The result is that width times the page count for the scale, e.g. 13 seven-column
	 * pages for the seven-day scale.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		if (isInEditMode()) {
			widthInOnePage = 403;
		} else {
			// For example, a 1080 px screen at 3× density leaves 1080 - 153 = 927 px per page.
			float rightEdgeGap = DialogUtils.toPixels(getContext(), 51, TypedValue.COMPLEX_UNIT_DIP);
			widthInOnePage = ((Integer) DialogUtils.getScreenSize(getContext()).get("SCREEN_WIDTH")) - Math.round(rightEdgeGap);
		}
		switch (scaleDay) {
		case Seven: 
			return isInEditMode() ? widthInOnePage * 4 : widthInOnePage * 13;
		case Foruteen: 
			return isInEditMode() ? widthInOnePage * 2 : widthInOnePage * 6;
		case Thirdty: 
			return isInEditMode() ? widthInOnePage : widthInOnePage * 3;
		}
		return 0;
	}

	public int getWidthInOnePage() {
		return widthInOnePage;
	}

	public String[] getYLabels() {
		return yLabels;
	}

	/**
	 * Width is never less than padding plus the scale's minimum width, so the chart stays wider
	 * than the screen and scrolls. Height is taken from the spec unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int resizedWidth = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
		setMeasuredDimension(resizedWidth, MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Recomputes all geometry for the new size. The order matters: the scales feed the date map,
	 * point placement needs both of them, the scroll target reads the date map and recordDates,
	 * and the layout needs the points.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float horizontalCount = getPaddingLeft() + getPaddingRight();
		float verticalCount = getPaddingTop() + getPaddingBottom();
		float viewWidth = w - horizontalCount;
		float viewHeight = h - verticalCount;
		float textHeight = DialogUtils.getTextHeight(textPaint);
		// Half the text height is kept above topY, leaving room for the topmost label.
		topY = getTop() + topMargin + textHeight * 0.5f;
		bottomY = getBottom() - labelBottomMargin - textHeight - textHeight * 0.5f;
		// Gaps between y labels. For example, 10 labels over 450 px give a 50 px step.
		yLabelStep = (bottomY - topY) / (yLabels.length - 1.0f);
		pixelsPerUnit = Math.abs(topY - bottomY) / yMaxValue;
		// Relies on widthInOnePage having been set by getSuggestedMinimumWidth during measuring.
		pixelsPerDay = widthInOnePage / 7f;
		leftX = getLeft() + pixelsPerDay * 0.5f;
		rightX = getRight() - pixelsPerDay * 0.5f;
		labelBaselineY = getBottom() - bottomLabelMargin;
		computeScales();
		computeDateAxis();
		placePoints();
		computeScrollX();
		layoutChildren(viewWidth, viewHeight);
		
	}

	/**
	 * Takes effect only the next time computeScrollX runs, which happens in onSizeChanged.
	 */
	public void setCenterDate(Date centerDate) {
		this.centerDate = centerDate;
	}

	/**
	 * Only dayStep is updated here. The spacing and positions that depend on the scale are
	 * recomputed only in onSizeChanged.
	 */
	public void setScaleDay(DayRange scaleDay) {
		this.scaleDay = scaleDay;
		computeLabelStep();
	}
}
