/*
 * Shows a horizontally scrolling weight trend chart in which a fixed vertical line picks the
 * record under it. The record's weight, BMI and date then appear, and an arrow is placed on a BMI
 * band bar. onStart sets the unit and y labels, computes the BMI thresholds and posts the first
 * scroll. That posted task runs the touch listener once by hand to attach the scroll observer and
 * load records and ranges after layout. From then on, each scroll change checks which record lies
 * under the line. onDestroyView detaches the observer and clears this state so the next view
 * repeats the setup.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.ScrollCallback;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.model.WeightHolder;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.view.HScrollView;
import com.cyrobex.tdlink.mp.view.RangeMapper;
import com.cyrobex.tdlink.mp.view.WeightTrendChartBottomView;
import com.cyrobex.tdlink.mp.view.WeightTrendChartView;
import com.cyrobex.tdlink.mp.view.WeightTrendChartYAixsView;
import com.cyrobex.tdlink.mp.widget.actionsheet.WeightWheelButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeightTrendFragment extends Fragment implements ScrollCallback {

    private HScrollView scrollView;
    private WeightTrendChartView trendChartView;
    private WeightTrendChartYAixsView yAxisView;
    private ImageButton backButton;
    private TextView measureTimeView;
    private TextView weightView;
    private TextView unitView;
    private TextView trendUnitView;
    private TextView bmiView;
    private RelativeLayout targetBackground;
    private TextView targetView;
    private ImageView verticalLine;
    private TextView underweightView;

    private TextView overweightView;
    private TextView obeseView;
    private TextView idealView;

    private TextView lowView;
    private TextView mediumView;
    private TextView highView;
    /**
     * -1 means no programmatic scroll is running. Any other value tells onScrolled not to snap the
     * chart back during the initial scroll.
     */
    private int pendingScrollPosition;

    private ViewTreeObserver scrollObserver;
    private List<WeightHolder> records;
    private WeightHolder selectedRecord;
    private WeightUnit unit;

    /**
     * BMI limits for the band bar; buildRanges maps each one onto the pixel span of its band
     * label.
     */
    private double underweightMax;
    private double idealMax;
    private double overweightMax;
    private double obeseMax;

    private List<RangeMapper> ranges;
    private WeightTrendChartBottomView bottomArrowView;
    /**
     * Remembers the last arrow x and weight so showRecord can nudge the arrow when a new record
     * maps to the same pixel.
     */
    private float lastArrowPosition;
    private double lastWeight;

    public static WeightTrendFragment newInstance() {
        WeightTrendFragment f = new WeightTrendFragment();

        return f;
    }

    /**
     * Example: round(53.465, 1) uses p = 10 and gives Math.round(534.65) / 10 = 53.5. A numPlaces
     * of 0 or less rounds to a whole number.
     */
    private double round(double value, int numPlaces) {
        if (numPlaces <= 0) {
            return Math.round(value);
        }

        double p = 10 * numPlaces;

        return Math.round(value * p) / p;
    }

    private void showRecord(double weight, double bmi, Date date) {
        weightView.setText(MeasureUtils.formatWeight(weight, unit, getResources()));

        String na = getString(R.string.no_value);
        // A BMI of zero or below counts as missing and shows the no-value string.
        if(bmi > 0) {
            na = NumberUtils.formatDecimal(bmi, "#0.0");
        }
        bmiView.setText(na);

        Locale locale = getResources().getConfiguration().locale;
        String time = DateUtils.formatDate(getActivity(), locale, date, true, false);

        measureTimeView.setText(time);
        // Uses the first range that contains the BMI. If none does, the arrow and the remembered
        // position stay as they were.
        for(RangeMapper r : ranges) {
            boolean notLast = false;
            // inRange receives true for every range except the last one.
            if(ranges.indexOf(r) != ranges.size()-1) {
                notLast = true;
            }
            boolean in = r.inRange((float)bmi, notLast);

            if(in) {
                float arrowPos = r.toOutput(bmi);

                // 如果箭头的位置与上次相同, 则就需要移动位置
                if(lastArrowPosition == arrowPos) {
                    int step = 5;
                    if(lastWeight < weight) {
                        arrowPos += step;
                        if(arrowPos > r.getOutEnd()) {
                            arrowPos = r.getOutEnd();
                        }
                    } else if(lastWeight > weight) {
                        arrowPos -= step;
                        if(arrowPos < r.getOutStart()) {
                            arrowPos = r.getOutStart();
                        }
                    }
                }
                bottomArrowView.setIndicatorX(arrowPos);

                lastArrowPosition = arrowPos;
                lastWeight = weight;
                break;
            }
        }
    }

    private void scrollToInitialPosition() {
        // Posted so it runs after layout, when the chart widths and view left edges it reads hold
        // real values.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // 先触发加载Observer事件
                scrollTouchListener.onTouch(scrollView, null);

                // 图表需要滚动到的位置
                int max = Math.round(trendChartView.getScrollToX());
                pendingScrollPosition = max - trendChartView.getWidthInOnePage();

                // 减去竖线相对于滚动视图的偏移
                int x = max - (verticalLine.getLeft() - scrollView.getLeft());
                scrollView.smoothScrollTo(x, 0);

                // 500毫秒后清除等待中的滚动位置
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 500 ms, onScrolled's snap-back check is active again.
                        pendingScrollPosition = -1;
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        unit = MeasureUtils.getWeightUnit(getActivity());

        pendingScrollPosition = -1;

        // The y-axis is a separate view, so it copies its labels from the chart.
        yAxisView.setYLabels(trendChartView.getYLabels());
        // Posted before setupBmiLabels runs, but the post runs later, so buildRanges sees
        // thresholds that are already set.
        scrollToInitialPosition();
        trendChartView.setParent(this);

        setupBmiLabels();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observer can die when the view tree changes; removing from a dead one would throw,
        // so the liveness check comes first.
        if(scrollObserver != null && scrollObserver.isAlive()) {
            scrollObserver.removeOnScrollChangedListener(scrollChangedListener);
        }
        // Nulling these makes the touch listener rerun its full setup for the next view.
        scrollObserver = null;
        records = null;
        ranges = null;
        selectedRecord = null;
    }

    @Override
    public void onScrolled(View view, int x, int y, int oldX, int oldY) {
        // Skipped while the initial scroll is running, so its animation is not interrupted.
        if(pendingScrollPosition != -1) {
            return;
        }

        if(trendChartView != null) {
            int minimizedPos = trendChartView.getMinimizedDatePos();
            // Keeps the user from scrolling left of the chart's minimized date position; -1 means
            // no such limit.
            if(minimizedPos != -1 && x < minimizedPos) {
                scrollView.smoothScrollTo(minimizedPos, 0);
            }
        }
    }

    private void setupBmiLabels() {
        // Height in cm, default 170. A weight threshold is BMI × height² / 10000; for 170 cm this
        // gives 53.5, 72.3 and 86.7 for BMI 18.5, 25 and 30.
        double height = ((Integer)PreferenceUtils.getPreference(getActivity(), "HEIGHT", 170)).intValue();
        double underweight_max = round(18.5 * Math.pow(height, 2) / 10000f, 1);
        double ideal_max = round(25 * Math.pow(height, 2) / 10000f, 1);
        double overweight_max = round(30 * Math.pow(height, 2) / 10000f, 1);

        underweightMax = 18.5;
        overweightMax = 30;
        idealMax = 25;
        // The obese band is given the same width as the overweight band: 30 + (30 - 25) = 35.
        obeseMax = overweightMax + (overweightMax-idealMax);

        lowView.setText(MeasureUtils.formatWeight(underweight_max, unit, getResources()));
        mediumView.setText(MeasureUtils.formatWeight(ideal_max, unit, getResources()));
        highView.setText(MeasureUtils.formatWeight(overweight_max, unit, getResources()));
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.weight_trend, container, false);

        bindViews(v);
        bindListeners();

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Forces software drawing for this view tree on API 11 and above.
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return v;
    }
    
    private void bindViews(View parent) {
        backButton = parent.findViewById(R.id.btn_back);

        scrollView = parent.findViewById(R.id.trend_chart_horizontal_scorll_view);
        trendChartView = parent.findViewById(R.id.trend_chart_view);
        yAxisView = parent.findViewById(R.id.trend_chart_y_axix_view);
        
        measureTimeView = parent.findViewById(R.id.measure_time);
        weightView = parent.findViewById(R.id.weight);
        unitView = parent.findViewById(R.id.unit);
        trendUnitView = parent.findViewById(R.id.trend_unit);
        bmiView = parent.findViewById(R.id.bmi);
        targetBackground = parent.findViewById(R.id.target_background);
        targetView = parent.findViewById(R.id.target);
        verticalLine = parent.findViewById(R.id.trend_vertical_line);

        underweightView = parent.findViewById(R.id.underweight);
        idealView = parent.findViewById(R.id.ideal);
        overweightView = parent.findViewById(R.id.overweight);
        obeseView = parent.findViewById(R.id.obese);

        lowView = parent.findViewById(R.id.low);
        mediumView = parent.findViewById(R.id.medium);
        highView = parent.findViewById(R.id.high);

        bottomArrowView = parent.findViewById(R.id.bottom_arrow_view);
    }

    private void buildRanges() {
        ranges = new ArrayList<>();

        // The output span is each band label's left and right pixel edge, so this must run after
        // layout or every span would be zero.
        RangeMapper a = new RangeMapper(underweightView.getLeft(), underweightView.getRight(), 0.0, underweightMax);
        ranges.add(a);

        RangeMapper b = new RangeMapper(idealView.getLeft(), idealView.getRight(), underweightMax, idealMax);
        ranges.add(b);

        RangeMapper c = new RangeMapper(overweightView.getLeft(), overweightView.getRight(), idealMax, overweightMax);
        ranges.add(c);

        RangeMapper d= new RangeMapper(obeseView.getLeft(), obeseView.getRight(), overweightMax, obeseMax);
        ranges.add(d);
    }

    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the scroll view triggers setup, and returning false lets the touch still scroll
            // normally.
            if(v.getId() == scrollView.getId()) {
                // Runs its setup once per view: only the first touch attaches the observer and
                // loads records and ranges.
                if(scrollObserver == null) {
                    scrollObserver = scrollView.getViewTreeObserver();
                    scrollObserver.addOnScrollChangedListener(scrollChangedListener);

                    if(records == null) {
                        records = trendChartView.getRecords();
                        // With no records, the labels show the no-value string and the unit, and
                        // the scroll listener then finds nothing to select.
                        if(records.size() == 0) {
                            measureTimeView.setVisibility(View.INVISIBLE);

                            weightView.setText(R.string.no_value);
                            unitView.setText(unit.toString());
                            trendUnitView.setText(unit.toString());
                            bmiView.setText(R.string.no_value);
                        }
                    }

                    if(ranges == null) {
                        buildRanges();
                    }
                }
            }
            return false;
        }
    };

    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if(getActivity() == null) {
                return;
            }

            if(records == null) {
                return;
            }

            // A record counts as under the line if its rangeLow is within two point radii of the
            // line position.
            float radius = trendChartView.getTrendPointRadius();

            int x = verticalLine.getLeft();
            // Converts the line's on-screen x into chart content x. Example: scrollX 400, line
            // left 300, scroll view left 20 gives 680; with radius 6, rangeLow 668 to 692 matches.
            int pos = scrollView.getScrollX() + (x-scrollView.getLeft());

            for(WeightHolder r : records) {
                if( (r.getRangeLow() >= (pos-radius*2)) &&  (r.getRangeLow() <= (pos+radius*2)) ) {
                    // 没有发生变化无需处理
                    if(selectedRecord == r) {
                        break;
                    }
                    
                    selectedRecord = r;
                    trendChartView.setSelVO(selectedRecord);

                    showRecord(selectedRecord.getWeightRecord().getWeight(),
                               selectedRecord.getWeightRecord().getBmi(),
                               selectedRecord.getWeightRecord().getMeasuredAt());

                    break;
                }
            }
        }
    };

    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        scrollView.setOnTouchListener(scrollTouchListener);
        scrollView.setScrollViewListener(this);
    }

    public void updateTargetPosition(float offsetY, int targetValue) {
        targetBackground.setVisibility(View.VISIBLE);
        String targetSuffix = WeightWheelButton.formatValue(targetValue, (unit==WeightUnit.lb));
        // The target text is the formatted value followed by the unit; lb formats are chosen when
        // the unit is lb.
        targetView.setText(targetSuffix+" "+unit);

        unitView.setText(R.string.kg);
        trendUnitView.setText(R.string.kg);
        if(unit == WeightUnit.lb) {
            unitView.setText(R.string.lb);
            trendUnitView.setText(R.string.lb);
        }

        // Fixed 150 px band height: the top margin is scrollView top + offsetY and the bottom
        // margin adds 150 to that.
        int height = 150;
        RelativeLayout.LayoutParams oldLayoutParams = (RelativeLayout.LayoutParams) targetBackground.getLayoutParams();
        // The copy keeps the original left and right margins, which the updated params then reuse.
        final ViewGroup.MarginLayoutParams newLayoutParams = new ViewGroup.MarginLayoutParams(oldLayoutParams);
        oldLayoutParams.setMargins(newLayoutParams.leftMargin, scrollView.getTop()+Math.round(offsetY),
                newLayoutParams.rightMargin, scrollView.getTop()+Math.round(offsetY + height));
        targetBackground.setLayoutParams(oldLayoutParams);
    }

    private void handleNavigation(PageSource source, int ok, Object destination) {
        switch (source) {
        case Back:
        {
            getParentFragment().getChildFragmentManager().popBackStack();
        }
        break;

        case Tab:
        {
            TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
            if (tabHost != null) {
                // With cancel, the tab switches to the analysis tab without popping this fragment;
                // any other value pops first and then opens destination's tab.
                if (ok == R.string.cancel) {
                    tabHost.setCurrentTabByTag("TAB_ANALYSIS");
                } else {
                    getParentFragment().getChildFragmentManager().popBackStack();
                    tabHost.setCurrentTabByTag(destination.toString());
                }
            }
        }
        break;

        default:
            break;
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNavigate(PageSource.Back, null);
        }
    };

    public void onNavigate(PageSource who, Object destination) {
        // Always passes R.string.no as the ok value.
        handleNavigation(who, R.string.no, destination);
    }

}
