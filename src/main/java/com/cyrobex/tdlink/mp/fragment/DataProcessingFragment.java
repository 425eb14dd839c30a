/*
 * Shows a full-screen dialog with a progress bar and an optional line of text. newInstance stores
 * the message on the new instance. onCreateView inflates the layout, binds both views and then
 * styles the bar, so bindViews must run before setupProgressBar, which reads both fields.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.R;

public class DataProcessingFragment extends FullScreenDialog2Fragment
{
    public static final String TAG = DataProcessingFragment.class.getSimpleName();
    private String message;

    private ProgressBar progressBar;
    private TextView descriptionView;


    private void bindViews(View v)
    {
        progressBar = v.findViewById(R.id.pb);
        descriptionView = v.findViewById(R.id.tv_desc);
    }

    private void setupProgressBar()
    {

        // A null or empty message leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(message)) {
            descriptionView.setText(message);
        }
        progressBar.setIndeterminate(false);

        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);

        progressBar.setVisibility(View.VISIBLE);
    }

    public static DataProcessingFragment newInstance(String message, String title) {
        DataProcessingFragment frag = new DataProcessingFragment();
        // The message is kept only in a field, not in the arguments bundle, so an instance
        // recreated by the system starts without it.
        frag.message = message;

        return frag;
    }

    public void onStart() {
        super.onStart();
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.data_processing, container, false);

        bindViews(v);
        setupProgressBar();

        return v;
    }
}
