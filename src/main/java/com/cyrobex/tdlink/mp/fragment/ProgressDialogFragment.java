package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrobex.tdlink.mp.R;

public class ProgressDialogFragment extends BaseDialogFragment {
    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        // Passes false to a2 on creation, before any view exists.
        a2(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.process_dialog, container, false);

        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // Determinate mode, yet the same drawable is used for both modes so the bar looks the same
        // either way.
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(M().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(M().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);

        return view;
    }
}
