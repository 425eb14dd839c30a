/*
 * Shows a glucose trend chart in a horizontal scroll view, with a separate y-axis view, a unit
 * label and a 7/14/30-day selector. On start and on each scale change it scrolls to the chart's
 * target x. While that programmatic scroll runs, pendingScrollX is not -1 for 500 ms, which turns
 * off the left-edge clamp in onScrolled. After that, scrolling left of the chart's minimized date
 * position is pulled back. The back button pops the parent fragment's back stack.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.ScrollCallback;
import com.cyrobex.tdlink.mp.common.DayRange;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.view.HScrollView;
import com.cyrobex.tdlink.mp.view.TrendChartView;
import com.cyrobex.tdlink.mp.view.TrendChartYAixsView;

public class GlucoseTrendFragment extends Fragment implements ScrollCallback {

    private HScrollView scrollView;
    private ImageButton backButton;
    private TrendChartView trendChart;
    private TrendChartYAixsView yAxisChart;
    private RadioGroup scaleDaysGroup;
    private TextView unitLabel;
    /**
     * -1 means no programmatic scroll is in progress and clamping is active; any other value
     * suspends clamping.
     */
    private int pendingScrollX;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAction(PageSource.Back, null);
        }
    };

    /**
     * For Tab, an actionString equal to R.string.cancel switches to "TAB_ANALYSIS" without
     * popping. Any other value pops the parent's back stack and switches to the tab named by
     * param.toString(), so param must not be null. sendAction always passes R.string.no, so calls
     * through it take the popping branch.
     */
    private void handleAction(PageSource pageSource, int actionString, Object param) {
        switch (pageSource)
        {
            case Back:
                getParentFragment().getFragmentManager().popBackStack();
                break;
            case Tab:
                // The cast requires the hosting activity to be a MainActivity.
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    String tag;
                    if(actionString == R.string.cancel) {
                        tag = "TAB_ANALYSIS";
                    } else {
                        getParentFragment().getFragmentManager().popBackStack();
                        tag = param.toString();
                    }
                    tabHost.setCurrentTabByTag(tag);
                }
                break;
        }
    }

    public void sendAction(PageSource pageSource, Object param) {
        handleAction(pageSource, R.string.no, param);
    }

    private RadioGroup.OnCheckedChangeListener scaleDaysListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // An unknown id leaves the scale as it was but still refits, scrolls and recolours
            // below.
            switch (checkedId) {
                case R.id.seven_days:
                    trendChart.setScaleDay(DayRange.Seven);
                    break;
                case R.id.fourteenn_days:
                    trendChart.setScaleDay(DayRange.Foruteen);
                    break;
                case R.id.thirty_days:
                    trendChart.setScaleDay(DayRange.Thirdty);
                    break;
                default:
                    break;
            }

            // The width is refitted first because the scroll target depends on the chart width for
            // the new scale.
            trendChart.fitToContentWidth();
            scrollToLatest();

            // Every child of the group is cast to RadioButton; the checked one is shown in white
            // and the rest in gray.
            for (int i = 0; i < group.getChildCount(); ++i) {
                RadioButton button = (RadioButton) group.getChildAt(i);
                button.setTextColor(button.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.btn_back);
        scrollView = view.findViewById(R.id.trend_chart_horizontal_scorll_view);
        trendChart = view.findViewById(R.id.trend_chart_view);
        yAxisChart = view.findViewById(R.id.trend_chart_y_axix_view);
        scaleDaysGroup = view.findViewById(R.id.scale_days);
        unitLabel = view.findViewById(R.id.tv_unit);
    }

    public static GlucoseTrendFragment newInstance() {
        GlucoseTrendFragment fragment = new GlucoseTrendFragment();
        return fragment;
    }

    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        scaleDaysGroup.setOnCheckedChangeListener(scaleDaysListener);
        scrollView.setScrollViewListener(this);
    }

    private void scrollToLatest() {
        // Scroll to the chart's target position; the scroll limit is suspended for 500 ms.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int scrollToX = Math.round(trendChart.getScrollToX());
                // Set to one page width left of the target; any value other than -1 keeps
                // onScrolled from clamping while the smooth scroll is under way.
                pendingScrollX = scrollToX - trendChart.getWidthInOnePage();
                scrollView.smoothScrollTo(scrollToX, 0);
                // After 500 ms the flag goes back to -1 and the left-edge clamp applies again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingScrollX = -1;
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        GlucoseUnit glucoseUnit = MeasureUtils.getGlucoseUnit(getActivity());
        unitLabel.setText(R.string.mg_dl);
        if (glucoseUnit == GlucoseUnit.mmolL) {
            unitLabel.setText(R.string.mmol_l);
        }

        // Reset before scrolling so a stale value from an earlier visit can't keep clamping
        // switched off.
        pendingScrollX = -1;
        // The separate axis view reuses the chart's own labels, so the two stay in step.
        yAxisChart.setYLabels(trendChart.getYLabels());
        scrollToLatest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.bg_trend, container, false);

        bindViews(rootView);
        bindListeners();

        return rootView;
    }

    @Override
    public void onScrolled(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Skipped while a programmatic scroll is pending, so scrollToLatest's smooth scroll isn't
        // pulled back part way through.
        if (pendingScrollX == -1 && trendChart != null) {
            int minimizedDatePos = trendChart.getMinimizedDatePos();
            // Don't let the user scroll left of the minimized date position.
            if (minimizedDatePos != -1 && scrollX < minimizedDatePos) {
                scrollView.smoothScrollTo(minimizedDatePos, 0);
            }
        }
    }
}
