/*
 * Non-cancelable full-screen dialog that shows a progress bar from the process_dialog layout,
 * using a custom progress drawable; it holds no state and is created through newInstance.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrobex.tdlink.mp.R;

public class ProgressDialogFragment extends FullScreenDialog2Fragment {
    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes false to setCancelable on creation, before any view exists.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.process_dialog, container, false);

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // Determinate mode draws the progress drawable. The same drawable is also set as the
        // indeterminate one, so the look stays the same if the mode changes.
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        // setMinimumHeight takes pixels, so the 20 is not scaled for screen density.
        progressBar.setMinimumHeight(20);

        return view;
    }
}
