/*
 * Container that, in onCreate, places a new AnalysisHomeFragment into R.id.fragment_stack through
 * its child fragment manager, tagged "AnalysisFragment" and using a fade transition. The commit is
 * asynchronous, so it takes effect after onCreate returns and the container view has been
 * inflated. Because the transaction runs on every onCreate, a recreated StackFragment replaces any
 * existing child with a fresh instance.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.mp.R;

public class StackFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalysisHomeFragment fragment = AnalysisHomeFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_stack, fragment, "AnalysisFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_stack, container, false);

        return rootView;
    }
}
