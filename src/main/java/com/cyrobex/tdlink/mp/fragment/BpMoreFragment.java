/*
 * Full-screen dialog that summarises blood pressure readings over the last 7, 14 or 30 days: a
 * date range label, counts of low, normal, high and total readings, a pie chart bitmap, and axis
 * labels for a trend chart. onCreate opens the statistics source, onCreateView binds views and
 * registers a one-shot layout listener, and onStart reads the day scale from the arguments. Once
 * the pie background has a nonzero width, the listener hands the label positions to the trend
 * chart, then loads and renders the stats before removing itself. Tapping the root dismisses the
 * dialog, and the pie bitmap is recycled when the view is destroyed.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.model.SevenValueSet;
import com.cyrobex.tdlink.mp.util.ChartBitmapUtils;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.BPTrendChartView;
import com.cyrobex.tdlink.mp.view.PieSlice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BpMoreFragment extends FullScreenDialog2Fragment implements View.OnClickListener {

    private TextView yAxisLabel0,yAxisLabel1,yAxisLabel2,yAxisLabel3,yAxisLabel4,yAxisLabel5,yAxisLabel6;
    private TextView xAxisLabel0,xAxisLabel1,xAxisLabel2,xAxisLabel3;
    private TextView durationText, countText, lowText, normalText, highText;
    private TextView yAxisTitle, xAxisTitle;

    private ReadingStats statsRepository;
    private ImageView pieChartMask, totalGoalBackground;
    private RelativeLayout rootLayout;
    private BPTrendChartView bpTrendChart;

    private SevenValueSet stats;

    private DbHelper dbHelper;
    private SQLiteDatabase database;

    private PressureUnit pressureUnit;

    private Bitmap pieBitmap;
    private int chartWidth;
    /**
     * Window length in days; only 7, 14 and 30 move the start date, and any other value leaves the
     * window at today alone.
     */
    private int scaleDay;

    /**
     * The scale travels in the arguments Bundle under "SCALE_DAY", so it survives fragment
     * recreation and is read back in onStart.
     */
    public static BpMoreFragment newInstance(int scaleDay) {
        BpMoreFragment fragment = new BpMoreFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("SCALE_DAY", scaleDay);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void initData() {
        // The preference's string form goes through Boolean.valueOf, so only a case-insensitive
        // "true" turns demo mode on and anything else counts as false.
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        statsRepository = ReadingStats.getInstance(database, isDemo);
    }

    private void registerLayoutListener() {
        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * endDate is the same Calendar object as startDate, so the end text must be formatted before
     * the switch shifts the date; formatting it afterwards would print the start date on both
     * sides. For example, with scaleDay 7 and today the 10th, the start moves back 6 days to the
     * 4th and the label reads the 4th~the 10th, seven days inclusive.
     */
    private void updateDateRange() {
        Locale locale = getResources().getConfiguration().locale;
        Calendar startDate, endDate;
        startDate = Calendar.getInstance();
        startDate.setTime(DateUtils.today());
        endDate = startDate;

        String endDateStr = DateUtils.formatDate(getActivity(), locale, endDate.getTime(), false, false);
        switch (scaleDay) {
            case 7:
            {
                startDate.add(Calendar.DATE, -6);
                break;
            }
            case 14:
            {
                startDate.add(Calendar.DATE, -13);
                break;
            }
            case 30:
            {
                startDate.add(Calendar.DATE, -29);
                break;
            }
        }

        StringBuilder sb=new StringBuilder();
        sb.append(DateUtils.formatDate(getActivity(), locale, startDate.getTime(), false, false));
        sb.append("~");
        sb.append(endDateStr);
        durationText.setText(sb.toString());
    }

    /**
     * Builds the same inclusive window as updateDateRange, with today as the end and today minus
     * (scaleDay - 1) as the start; for example, 30 gives a start 29 days back. It then queries the
     * summary and refreshes the range label.
     */
    private void loadStats() {
        Date toDate = DateUtils.today();

        Calendar startDate;
        startDate = Calendar.getInstance();
        startDate.setTime(toDate);

        switch (scaleDay) {
            case 7:
            {
                startDate.add(Calendar.DATE, -6);
                break;
            }
            case 14:
            {
                startDate.add(Calendar.DATE, -13);
                break;
            }
            case 30:
            {
                startDate.add(Calendar.DATE, -29);
                break;
            }
        }

        Date fromDate = startDate.getTime();

        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        // stats can end up null; showStats handles that case by showing the no-value text and the
        // placeholder image.
        stats = statsRepository.getBloodPressureSummary(fromDate, toDate, getActivity(), isDemo);
        updateDateRange();
    }

    private void bindViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.root);
        durationText = rootView.findViewById(R.id.duration);
        countText = rootView.findViewById(R.id.count);
        lowText = rootView.findViewById(R.id.low);
        normalText = rootView.findViewById(R.id.normal);
        highText = rootView.findViewById(R.id.high);
        yAxisTitle = rootView.findViewById(R.id.yaxis_title);
        xAxisTitle = rootView.findViewById(R.id.xaxis_title);

        yAxisLabel0 = rootView.findViewById(R.id.yaxis_0);
        yAxisLabel1 = rootView.findViewById(R.id.yaxis_1);
        yAxisLabel2 = rootView.findViewById(R.id.yaxis_2);
        yAxisLabel3 = rootView.findViewById(R.id.yaxis_3);
        yAxisLabel4 = rootView.findViewById(R.id.yaxis_4);
        yAxisLabel5 = rootView.findViewById(R.id.yaxis_5);
        yAxisLabel6 = rootView.findViewById(R.id.yaxis_6);

        xAxisLabel0 = rootView.findViewById(R.id.xaxis_0);
        xAxisLabel1 = rootView.findViewById(R.id.xaxis_1);
        xAxisLabel2 = rootView.findViewById(R.id.xaxis_2);
        xAxisLabel3 = rootView.findViewById(R.id.xaxis_3);

        totalGoalBackground = rootView.findViewById(R.id.img_total_goal_background_down);
        pieChartMask = rootView.findViewById(R.id.img_total_goal_pie_chart_mask);

        bpTrendChart = rootView.findViewById(R.id.img_points);
    }

    /**
     * Layout passes can run before the pie background has been measured, so the work waits for a
     * positive width. Only then are the label getRight and getBottom values real positions the
     * chart can draw against.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            if (totalGoalBackground != null && totalGoalBackground.getWidth() > 0) {
                // The pie bitmap in showStats is drawn at this width.
                chartWidth = totalGoalBackground.getWidth();
                List<Float> xAxisRights = new ArrayList<Float>(), yAxisBottoms = new ArrayList<Float>();
                xAxisRights.add(Float.valueOf(xAxisLabel0.getRight()));
                xAxisRights.add(Float.valueOf(xAxisLabel1.getRight()));
                xAxisRights.add(Float.valueOf(xAxisLabel2.getRight()));
                xAxisRights.add(Float.valueOf(xAxisLabel3.getRight()));

                yAxisBottoms.add(Float.valueOf(yAxisLabel0.getBottom()));
                yAxisBottoms.add(Float.valueOf(yAxisLabel1.getBottom()));
                yAxisBottoms.add(Float.valueOf(yAxisLabel2.getBottom()));
                yAxisBottoms.add(Float.valueOf(yAxisLabel3.getBottom()));
                yAxisBottoms.add(Float.valueOf(yAxisLabel4.getBottom()));
                yAxisBottoms.add(Float.valueOf(yAxisLabel5.getBottom()));
                yAxisBottoms.add(Float.valueOf(yAxisLabel6.getBottom()));

                // Passes the right edges of the four x labels and the bottom edges of the seven y
                // labels as the chart's gridline positions, along with the day scale, before the
                // chart is initialised.
                bpTrendChart.setCoordinates(xAxisRights, yAxisBottoms);
                bpTrendChart.setScaleDay(scaleDay);
                bpTrendChart.initChart();

                loadStats();
                showStats();

                // Removing the listener after the first measured pass keeps stats from being
                // reloaded and the bitmap from being rebuilt on every later layout.
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
                        layoutListener);
            }
        }
    };

    private void showStats() {
        // Defaults to mmHg; Kpa is used only when a PRESSURE_UNIT preference exists and its string
        // form is not "0".
        pressureUnit = PressureUnit.mmHg;
        xAxisTitle.setText(getString(R.string.diastolic_pressure_mmhg));
        yAxisTitle.setText(getString(R.string.systolic_pressure_mmhg));
        if (PreferenceUtils.hasPreference(getActivity(), "PRESSURE_UNIT") &&
                !("0".equals(String.valueOf(PreferenceUtils.getPreference(getActivity(), "PRESSURE_UNIT", ""))))) {
            pressureUnit = PressureUnit.Kpa;
            xAxisTitle.setText(getString(R.string.diastolic_pressure_kpa));
            yAxisTitle.setText(getString(R.string.systolic_pressure_kpa));
        }
        // The four x labels take diastolic levels 0, 1, 3 and 4, so level 2 gets no label here.
        xAxisLabel0.setText(MeasureUtils.formatPressure(ChartLabels.diastolicLevels[0], pressureUnit, getResources()));
        xAxisLabel1.setText(MeasureUtils.formatPressure(ChartLabels.diastolicLevels[1], pressureUnit, getResources()));
        xAxisLabel2.setText(MeasureUtils.formatPressure(ChartLabels.diastolicLevels[3], pressureUnit, getResources()));
        xAxisLabel3.setText(MeasureUtils.formatPressure(ChartLabels.diastolicLevels[4], pressureUnit, getResources()));

        // The seven y labels map one-to-one onto systolic levels 0 to 6.
        yAxisLabel0.setText(MeasureUtils.formatPressure(ChartLabels.systolicLevels[0], pressureUnit, getResources()));
        yAxisLabel1.setText(MeasureUtils.formatPressure(ChartLabels.systolicLevels[1], pressureUnit, getResources()));
        yAxisLabel2.setText(MeasureUtils.formatPressure(ChartLabels.systolicLevels[2], pressureUnit, getResources()));
        yAxisLabel3.setText(MeasureUtils.formatPressure(ChartLabels.systolicLevels[3], pressureUnit, getResources()));
        yAxisLabel4.setText(MeasureUtils.formatPressure(ChartLabels.systolicLevels[4], pressureUnit, getResources()));
        yAxisLabel5.setText(MeasureUtils.formatPressure(ChartLabels.systolicLevels[5], pressureUnit, getResources()));
        yAxisLabel6.setText(MeasureUtils.formatPressure(ChartLabels.systolicLevels[6], pressureUnit, getResources()));

        // In the summary set, the fourth value is the total count, the first is low, the second is
        // normal and the third is high; the "###" pattern prints them without decimals.
        if (stats != null) {
            countText.setText(NumberUtils.formatDecimal(stats.getFourthValue(), "###"));
            lowText.setText(NumberUtils.formatDecimal(stats.getFirstValue(), "###"));
            normalText.setText(NumberUtils.formatDecimal(stats.getSecondValue(), "###"));
            highText.setText(NumberUtils.formatDecimal(stats.getThirdValue(), "###"));
            // The slices are added in the order normal, low, high, and each uses the same colour
            // as its count text.
            List<PieSlice> slices = new ArrayList<>(0);
            for (int i = 0; i < 3; i++) {
                PieSlice s = new PieSlice();
                switch (i) {
                    case 0:
                    {
                        s.value = stats.getSecondValue();
                        s.color = getResources().getColor(R.color.statistics_normal_text_color);
                        break;
                    }
                    case 1:
                    {
                        s.value = stats.getFirstValue();
                        s.color = getResources().getColor(R.color.statistics_low_text_color);
                        break;
                    }
                    case 2:
                    {
                        s.value = stats.getThirdValue();
                        s.color = getResources().getColor(R.color.statistics_high_text_color);
                        break;
                    }
                }
                slices.add(s);
            }
            int width = chartWidth;
            // Any earlier bitmap is recycled before a new one is made, so repeated calls don't
            // hold more than one chart bitmap.
            if (pieBitmap != null) {
                pieBitmap.recycle();
                pieBitmap = null;
            }
            pieBitmap = ChartBitmapUtils.createChartBitmap(getActivity(), width, slices, stats.getFourthValue(), true, true);
            totalGoalBackground.setImageBitmap(pieBitmap);
            // With a nonzero total the pie stays visible and the method returns early. A zero
            // total falls through to the placeholder below, which replaces the pie that was just
            // drawn, the same as when stats is null.
            if (stats.getFourthValue() != 0) {
                pieChartMask.setVisibility(View.INVISIBLE);
                return;
            }
        } else {
            countText.setText(R.string.no_value);
            lowText.setText(R.string.no_value);
            normalText.setText(R.string.no_value);
            highText.setText(R.string.no_value);
        }
        totalGoalBackground.setImageResource(R.drawable.bg_sys_block3);
        pieChartMask.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getArguments is dereferenced without a check, so the fragment must be created through
        // newInstance; the layout listener later reads this value.
        scaleDay = getArguments().getInt("SCALE_DAY");
    }

    @Override
    public void onClick(View view) {
        // Any click dismisses the dialog, since the root layout is the only view that registers
        // this listener.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bp_more, container, false);
        bindViews(view);
        // A tap anywhere on the dialog closes it (onClick).
        rootLayout.setOnClickListener(this);
        registerLayoutListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Once the view is gone, the ImageView no longer needs the bitmap, so its memory is
        // released here.
        if (pieBitmap != null) {
            pieBitmap.recycle();
            pieBitmap = null;
        }
    }
}
