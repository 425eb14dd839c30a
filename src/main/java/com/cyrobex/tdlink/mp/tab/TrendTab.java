/*
 * Turns a tab choice into a page change on the child pager tagged BPAnalysisPagerFragment.TAG.
 * That pager is looked up inside the MainActivity's fragment tagged "AnalysisFragment", and the
 * code does nothing when either fragment is missing.
 */
package com.cyrobex.tdlink.mp.tab;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.fragment.AnalysisPagerFragment;
import com.cyrobex.tdlink.mp.fragment.BPAnalysisPagerFragment;
import com.cyrobex.tdlink.mp.fragment.StackFragment;

public class TrendTab extends FloatingTabPresenter {
    public TrendTab(View anchor, Activity activity) {
        super(anchor, activity);
    }

    @Override
    protected void onTabSelected(int page) {
        MainActivity activity = (MainActivity)this.activity;
        // A fragment under that tag that is not a StackFragment makes the cast throw
        // ClassCastException.
        Fragment fragment = (StackFragment)activity.getSupportFragmentManager().findFragmentByTag("AnalysisFragment");
        if (fragment != null) {
            AnalysisPagerFragment pager = (BPAnalysisPagerFragment) fragment.getChildFragmentManager().findFragmentByTag(BPAnalysisPagerFragment.TAG);
            if (pager != null) {
                pager.setPage(page);
            }
        }
    }
}
