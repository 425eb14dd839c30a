/*
 * Analysis pager with two pages, statistics at position 0 and glucose trend at position 1, built
 * on the pager, rootLayout, controller and currentPage fields of AnalysisPagerFragment.
 * refreshContent installs a new adapter and goes back to the first page. onCreateView attaches a
 * StatisticsTab controller to the layout that the base class creates.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.tab.StatisticsTab;
import com.cyrobex.tdlink.mp.view.TabFragmentPagerAdapter;

public class PagerFragment extends AnalysisPagerFragment {

    public static String pagerTag = "BGAnalysisPager";
    private PagerAdapter adapter;

    public PagerFragment() {
    }

    public static PagerFragment newInstance() {
        PagerFragment fragment = new PagerFragment();
        return fragment;
    }

    @Override
    protected void refreshContent() {
        adapter = new PagerAdapter(getChildFragmentManager());
        // A new adapter is set on each refresh, and both the pager position and currentPage are
        // reset to 0 so that they agree.
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        currentPage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The controller is created after super.onCreateView has returned, using the rootLayout
        // field it uses.
        controller = new StatisticsTab(rootLayout, getActivity());

        return rootView;
    }

    private class PagerAdapter extends TabFragmentPagerAdapter {

        /**
         * The count of 2 matches the two cases in getItem; any other position would give null.
         */
        private int count = 2;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch (position) {
                case 0:
                    frag = StatisticsFragment.newInstance();
                    break;
                case 1:
                    frag = GlucoseTrendFragment.newInstance();
                    break;
                default:
                    frag = null;
            }

            return frag;
        }
    }
}
