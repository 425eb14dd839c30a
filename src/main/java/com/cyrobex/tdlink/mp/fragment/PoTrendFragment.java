/*
 * Shows a horizontally scrolling trend chart with a back button and a target band that can be
 * placed over it. On start it scrolls the chart to the position the chart reports. While that
 * programmatic scroll runs, scrollToX holds a value other than -1, and onScrolled skips its clamp.
 * Once the 500 ms timer resets it to -1, onScrolled again snaps any user scroll that goes left of
 * the chart's minimum date position back to that position. The chart is handed this fragment in
 * onStart.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.ScrollCallback;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.HScrollView;
import com.cyrobex.tdlink.mp.view.POChartView;

public class PoTrendFragment extends Fragment implements ScrollCallback {

    private ImageButton backButton;
    // -1 when no programmatic scroll is in progress
    private int scrollToX;
    private HScrollView trendScrollView;
    private POChartView trendChartView;
    private RelativeLayout targetBackground;
    private TextView targetText;

    /**
     * With Back, pops the parent fragment's child back stack. With Tab, it switches the activity's
     * TabHost. For any paramId other than R.string.cancel, it pops this page and then uses
     * param.toString() as the tab tag, so param must be non-null on that path.
     */
    private void handleAction(PageSource pageSource, int paramId, Object param) {
        switch (pageSource) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                MainActivity main = (MainActivity) getActivity();
                TabHost tabHost = main.getTabHost();
                if (tabHost != null) {
                    String tag;
                    // R.string.cancel selects the analysis tab without first popping this page
                    // off the analysis stack.
                    if (paramId == R.string.cancel) {
                        tag = "TAB_ANALYSIS";
                    } else {
                        getParentFragment().getChildFragmentManager().popBackStack();
                        tag = param.toString();
                    }
                    tabHost.setCurrentTabByTag(tag);
                }
                break;
        }
    }

    private void bindViews(View rootView) {
        backButton = rootView.findViewById(R.id.btn_back);
        trendScrollView = rootView.findViewById(R.id.trend_chart_horizontal_scorll_view);
        trendChartView = rootView.findViewById(R.id.trend_chart_view);
        targetBackground = rootView.findViewById(R.id.target_background);
        targetText = rootView.findViewById(R.id.target);
    }

    public static PoTrendFragment newInstance() {
        return new PoTrendFragment();
    }

    private void setListeners() {
        backButton.setOnClickListener(backClickListener);
        trendScrollView.setScrollViewListener(this);
    }


    private void scrollToCurrentPosition() {

        trendScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Rounds the chart's reported target x. It stores the target minus one page width
                // in scrollToX, so the value is not -1 and onScrolled ignores the scroll events
                // that smoothScrollTo produces. Example: a target of 1500.4 with a page width of
                // 400 gives currentPosX 1500 and scrollToX 1100.
                int currentPosX = Math.round(trendChartView.getScrollToX());
                scrollToX = currentPosX - trendChartView.getWidthInOnePage();
                trendScrollView.smoothScrollTo(currentPosX, 0);

                // The Handler is created inside a Runnable posted to the view, so it binds to the
                // UI thread. After 500 ms it restores -1, which turns the left-edge clamp in
                // onScrolled back on.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToX = -1;
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before the posted scroll starts, so a value left over from an earlier start
        // cannot block onScrolled.
        scrollToX = -1;
        scrollToCurrentPosition();
        trendChartView.setParent(this);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        super.onCreateView(inflater, parent, bundle);
        View mView = inflater.inflate(R.layout.po_trend, parent, false);

        bindViews(mView);
        setListeners();

        // Forces software rendering on API 11 and later, where setLayerType exists; the lint
        // suppression covers this guarded call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        return mView;
    }

    /**
     * Always passes R.string.no as paramId, so a Tab action from here always pops this page and
     * takes its tag from param.
     */
    public void dispatchAction(PageSource pageSource, Object param) {
        handleAction(pageSource, R.string.no, param);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dispatchAction(PageSource.Back, null);
        }
    };

    /**
     * Makes the target band visible and labels it with the stored PO_TARGET_LOW preference,
     * falling back to the default low target. The top margin is placed at the scroll view's top
     * plus y, and the bottom margin at that top plus y + 300. Example: scroll view top 100 and y
     * 50.6 give a top margin of 151 and a bottom margin of 451.
     */
    public void showTargetAt(float y, int target) {
        targetBackground.setVisibility(View.VISIBLE);
        int poTargetLow = Integer.valueOf(PreferenceUtils.getPreference(getActivity(), "PO_TARGET_LOW", HealthRangeDefaults.sysTargetLowDefault).toString());
        targetText.setText(String.format("%d %%", poTargetLow));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) targetBackground.getLayoutParams();
        // Copies the current margins so the left and right margins stay unchanged when only the
        // vertical ones are replaced.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(lp);
        lp.setMargins(margin.leftMargin, trendScrollView.getTop() + Math.round(y), margin.rightMargin, trendScrollView.getTop() + Math.round(y + 300));
        targetBackground.setLayoutParams(lp);
    }

    @Override
    public void onScrolled(View scrollView, int x, int y, int oldX, int oldY) {
        // Does nothing during a programmatic scroll, or if the chart view has not been bound yet.
        if (scrollToX != -1 || trendChartView == null)
            return;

        // A minPos of -1 means there is no limit. Otherwise a scroll left of it snaps back.
        // Example: minPos 200 and x 150 scroll back to 200.
        int minPos = trendChartView.getMinimizedDatePos();
        if (minPos != -1 && x < minPos) {
            trendScrollView.smoothScrollTo(minPos, 0);
        }
    }

}
