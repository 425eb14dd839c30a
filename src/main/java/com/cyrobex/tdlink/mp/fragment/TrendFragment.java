/*
 * Trend chart screen with a horizontal scroller, a back button and a unit label. onStart sets the
 * unit label and queues a smooth scroll to the chart's latest position. The scrollGuard field
 * holds off the onScrolled clamp for 500 ms during that scroll. While the guard is -1, any scroll
 * left of the chart's minimized-date position is pushed back to that position, unless the position
 * is -1. Back and tab actions go through dispatchPageAction, which pops the parent's child back
 * stack or switches the activity's tab.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.ScrollCallback;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.view.HScrollView;
import com.cyrobex.tdlink.mp.view.TMChartView;

public class TrendFragment extends Fragment implements ScrollCallback {
    private HScrollView scrollView;
    private TMChartView chartView;
    private ImageButton backButton;
    private TextView unitView;

    /**
     * The onScrolled clamp runs only while this is -1; any other value holds it off during the
     * programmatic scroll.
     */
    private int scrollGuard;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dispatchPageAction(PageSource.Back, null);
        }
    };

    /**
     * Back pops the parent's child back stack; for Tab, the cancel button selects "TAB_ANALYSIS",
     * and any other button pops and uses data.toString() as the tag, so data must be non-null.
     */
    private void handlePageAction(PageSource from, int buttonId, Object data) {
        switch (from) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                TabHost tabHost = ((MainActivity)getActivity()).getTabHost();

                if (tabHost != null) {
                    String tag;
                    if (buttonId == R.string.cancel) {
                        tag = "TAB_ANALYSIS";
                    } else {
                        getParentFragment().getChildFragmentManager().popBackStack();
                        tag = data.toString();
                    }
                    tabHost.setCurrentTabByTag(tag);
                }
                break;
            default:
                break;
        }
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.btn_back);
        scrollView = view.findViewById(R.id.trend_chart_horizontal_scorll_view);
        chartView = view.findViewById(R.id.trend_chart_view);
        unitView = view.findViewById(R.id.tv_unit);
    }

    public static TrendFragment newInstance() {
        TrendFragment fragment = new TrendFragment();

        return fragment;
    }

    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        scrollView.setScrollViewListener(this);
    }

    private void scrollToLatest()
    {
        // Posted to the scroll view so it runs later on the UI thread instead of inside onStart.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int scrollToX = Math.round(chartView.getScrollToX());
                // The guard only has to differ from -1; for example, scrollToX 1200 and a page
                // width of 400 give 800, which turns off the clamp.
                scrollGuard = scrollToX - chartView.getWidthInOnePage();
                scrollView.smoothScrollTo(scrollToX, 0);
                //delay to clear scroll guard
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        scrollGuard = -1;
                    }
                }, 500);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        TemperatureUnit unit = MeasureUtils.getTemperatureUnit(getActivity());
        unitView.setText(R.string.tm_unit);
        if (unit == TemperatureUnit.Fahrenheit) {
            unitView.setText(R.string.tm_unit2);
        }
        // Reset before scrollToLatest, which sets the guard again when its posted runnable runs.
        scrollGuard = -1;
        scrollToLatest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.tm_trend, container, false);

        bindViews(view);
        bindListeners();

        return view;
    }

    /**
     * Passes R.string.no as the button id, so a Tab action always pops and switches to the tag in
     * data.
     */
    public void dispatchPageAction(PageSource from, Object data) {
        handlePageAction(from, R.string.no, data);
    }

    @Override
    public void onScrolled(View hScrollView, int x, int y, int oldx, int oldy) {
        // A chart position of -1 means no clamp; otherwise x below the position scrolls back to
        // it, for example x 100 with position 300 returns to 300.
        if (scrollGuard == -1 && chartView != null) {
            int minimizedDatePos = chartView.getMinimizedDatePos();
            if (minimizedDatePos == -1) {
                return;
            }
            if (x < minimizedDatePos) {
                scrollView.smoothScrollTo(minimizedDatePos, 0);
            }
        }
    }
}
