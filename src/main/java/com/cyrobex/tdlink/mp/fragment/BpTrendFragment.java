/*
 * Shows a horizontally scrolling blood-pressure trend chart next to a fixed y-axis view. The range
 * buttons set the chart's day range, refresh it and scroll to the newest data. A user scroll that
 * goes left of the chart's minimized-date position is pushed back. pendingScrollX is not -1 during
 * a programmatic scroll and for 500 ms after it, so onScrolled does not fight that scroll.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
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
import com.cyrobex.tdlink.mp.common.DayRange;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.callback.ScrollCallback;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.view.BPTrendChartView2;
import com.cyrobex.tdlink.mp.view.BPTrendChartYAixsView2;
import com.cyrobex.tdlink.mp.view.HScrollView;

public class BpTrendFragment extends Fragment implements
        ScrollCallback {
    private ImageButton backButton;
    private HScrollView scrollView;
    private BPTrendChartView2 trendChartView;
    private BPTrendChartYAixsView2 yAxisView;
    private RadioGroup scaleDaysGroup;
    private TextView unitText;
    /**
     * Only whether this is -1 is read. While it is not -1, onScrolled ignores scroll events.
     */
    private int pendingScrollX;

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            performAction(PageSource.Back, null);
        }
    };

    private RadioGroup.OnCheckedChangeListener scaleChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.seven_days) {
                trendChartView.setScaleDay(DayRange.Seven);
            } else if (checkedId == R.id.fourteenn_days) {
                trendChartView.setScaleDay(DayRange.Foruteen);
            } else if (checkedId == R.id.thirty_days) {
                trendChartView.setScaleDay(DayRange.Thirdty);
            }
            // The chart is refreshed before scrolling so the scroll target comes from the new
            // range.
            trendChartView.refresh();
            scrollToLatest();
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton button = (RadioButton) group.getChildAt(i);
                button.setTextColor(button.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    /**
     * Back pops the parent's back stack. Tab with a cancel result only selects the analysis tab;
     * otherwise the back stack is popped and the tab tagged by extras.toString() is selected.
     */
    private void handleAction(PageSource source, int result, Object extras) {
        switch (source) {
            case Back:
                getParentFragment().getFragmentManager().popBackStack();
                break;
            case Tab: {
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    String tabTag = (result == R.string.cancel ?
                            "TAB_ANALYSIS" : extras.toString());
                    if (result != R.string.cancel) {
                        getParentFragment().getFragmentManager().popBackStack();
                    }
                    tabHost.setCurrentTabByTag(tabTag);
                }
                break;
            }
        }
    }

    private void bindViews(View root) {
        backButton = root.findViewById(R.id.btn_back);
        scrollView = root.findViewById(R.id.trend_chart_horizontal_scorll_view);
        trendChartView = root.findViewById(R.id.trend_chart_view);
        yAxisView = root.findViewById(R.id.trend_chart_y_axix_view);
        scaleDaysGroup = root.findViewById(R.id.scale_days);
        unitText = root.findViewById(R.id.tv_unit);
    }

    public static BpTrendFragment newInstance() {
        BpTrendFragment fragment = new BpTrendFragment();
        return fragment;
    }

    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        scaleDaysGroup.setOnCheckedChangeListener(scaleChangeListener);
        scrollView.setScrollViewListener(this);
    }

    private void scrollToLatest() {
        // Posted so it runs after the refreshed chart has been laid out and reports a current
        // scroll target.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int scrollTo = Math.round(trendChartView.getScrollToX());
                // For example, a target of 1200 with a page width of 400 stores 800. Any value
                // other than -1 holds off the clamp in onScrolled.
                pendingScrollX = scrollTo - trendChartView.getWidthInOnePage();
                scrollView.smoothScrollTo(scrollTo, 0);
                // After 500 ms the smooth scroll has had time to settle and user scrolls are
                // clamped again.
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
        PressureUnit pressureUnit = MeasureUtils.getPressureUnit(getActivity());
        unitText.setText(R.string.mm_hg);
        if (pressureUnit == PressureUnit.Kpa) {
            unitText.setText(R.string.kpa);
        }
        // Reset before scrolling so that only the posted scroll sets it.
        pendingScrollX = -1;
        // The fixed axis takes the chart's labels so the two stay aligned.
        yAxisView.setYLabels(trendChartView.getYLabels());
        scrollToLatest();
    }

    public void performAction(PageSource source, final Object extras) {
        handleAction(source, R.string.no, extras);
    }

    @Override
    public void onScrolled(View view, int x, int y, int oldx, int oldy) {
        // A scroll started by this fragment is in progress, so it is not clamped.
        if (pendingScrollX != -1) {
            return;
        }
        if (trendChartView != null) {
            // -1 means the chart has no minimized date and scrolling is free; otherwise x is
            // pulled back to that position.
            int minimizedDatePos = trendChartView.getMinimizedDatePos();
            if (minimizedDatePos != -1) {
                if (x < minimizedDatePos) {
                    scrollView.smoothScrollTo(minimizedDatePos, 0);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.bp_trend, container, false);
        bindViews(root);
        bindListeners();
        // Drawing on API 11 and later is forced onto a software layer for this view tree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        return root;
    }

}
