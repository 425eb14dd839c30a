/*
 * Hosts a two-page blood pressure analysis pager: page 0 holds BpStatisticsFragment and page 1
 * holds BpTrendFragment. Each refresh installs a new adapter and goes back to the first page. On
 * view creation it also sets the controller shared by all AnalysisPagerFragment instances to a
 * TrendTab, built on the root layout from the superclass.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.tab.TrendTab;
import com.cyrobex.tdlink.mp.view.TabFragmentPagerAdapter;

public class BPAnalysisPagerFragment extends AnalysisPagerFragment {
    public static String TAG = "BPAnalysisPager";

    private BPAnalysisPagerAdapter pagerAdapter;

    public static BPAnalysisPagerFragment newInstance() {
        return new BPAnalysisPagerFragment();
    }

    @Override
    protected void refreshContent(){
        // A new adapter is built on every refresh from the child fragment manager; the pager is then
        // reset to page 0.
        pagerAdapter = new BPAnalysisPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        currentPage = 0;
    }

    private class BPAnalysisPagerAdapter extends TabFragmentPagerAdapter {

        /**
         * Fixed at 2 to match the two cases in getItem; any index outside 0..1 falls through the
         * switch and yields null.
         */
        private int pageCount = 2;

        public BPAnalysisPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                {
                    fragment = BpStatisticsFragment.newInstance();
                    break;
                }
                case 1:
                {
                    fragment = BpTrendFragment.newInstance();
                    break;
                }
            }
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Assigned after super.onCreateView because rootLayout is only available once the
        // superclass has inflated the view; the field is static, so the last created pager's
        // controller replaces any earlier one.
        AnalysisPagerFragment.controller = new TrendTab(rootLayout, getActivity());

        return rootView;
    }
}
