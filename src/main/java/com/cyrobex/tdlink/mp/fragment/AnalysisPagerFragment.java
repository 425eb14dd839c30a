/*
 * Base fragment for a vertically paged screen: it inflates the analysis_pager layout, attaches a
 * page-change listener to the pager, and runs the subclass's refreshContent on every onStart.
 * Pager scroll states drive a floating tab presenter that every instance shares through a static
 * field. Dragging toggles the presenter, settling hides it, and selecting a page moves its tab
 * selection and hides it. Both the listener and setPage keep currentPage in step with the pager,
 * and releaseController releases and clears the shared presenter.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.tab.FloatingTabPresenter;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.view.ViewPagerVertical;

public abstract class AnalysisPagerFragment extends Fragment {
    private ViewPagerVertical.PageChangeListener pageChangeListener = new ViewPagerVertical.PageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Case 1 has no break when the presenter is already showing, so execution falls into
            // case 2 and hides it; dragging therefore toggles visibility, while settling only
            // hides.
            switch (state) {
                // dragging
                case 1:
                    if (controller == null) {
                        break;
                    }

                    if (!controller.isShowing()) {
                        controller.show();
                        break;
                    }
                // settling
                case 2:
                    if (controller == null) {
                        break;
                    }

                    if (controller.isShowing()) {
                        controller.hide();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            // The presenter's tab follows the page only while it is visible; a hidden presenter
            // keeps its old tab selection.
            if (controller != null && controller.isShowing()) {
                controller.selectTab(index);
                controller.hide();
            }

            // Recorded on every selection, including swipes, so setPage's equality check compares
            // against the page actually shown.
            currentPage = index;
        }
    };

    protected ViewPagerVertical pager;
    /**
     * Static, so one presenter is shared by every instance of every subclass; each use checks it
     * for null first.
     */
    protected static FloatingTabPresenter controller;
    protected int currentPage = 0;

    protected LinearLayout rootLayout;

    protected abstract void refreshContent();

    /**
     * Back pops the parent's child back stack. Tab switches the activity's TabHost, so getActivity
     * must be a MainActivity. The cancel button goes to "TAB_SETTING" without popping; any other
     * button pops and uses data.toString() as the tab tag, so data must be non-null.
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
                        tag = "TAB_SETTING";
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

    public static void releaseController() {
        if (controller != null) {
            controller.release();
        }
        // Cleared even when it was already null, so later page events skip the presenter until a
        // new one is assigned.
        controller = null;
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.ll_root);
        pager = view.findViewById(R.id.vp_analysis);
    }

    private void attachPageListener() {
        pager.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshContent();
    }

    /**
     * Ignored before onCreateView has bound the pager, for negative indexes, and when the index is
     * already current; for example, with currentPage 2, setPage(2) does nothing.
     */
    public void setPage(int index) {
        if (pager == null) {
            return;
        }

        if (index < 0) {
            return;
        }

        if (currentPage == index) {
            return;
        }

        Log.d("change page", "" + index);
        pager.setCurrentItem(index);
        currentPage = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.analysis_pager, container, false);
        bindViews(view);

        // Needs bindViews to have run first, since it uses pager.
        attachPageListener();

        return view;
    }

    /**
     * Passes R.string.no as the button id, so a Tab action always pops the back stack and switches
     * to the tag given in data.
     */
    public void dispatchPageAction(PageSource from, Object data) {
        handlePageAction(from, R.string.no, data);
    }
}
