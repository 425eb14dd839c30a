/*
 * Base help dialog with no title: it inflates the layout whose id is in the HELP_LAYOUT_RES_ID
 * argument, dismisses when help_root is tapped, and on each pause calls onDismiss on its listener
 * if one is set.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.mp.R;

public class HelpFragment extends DialogFragment {
    private HelpListener listener;
    private int layoutResId;
    private RelativeLayout helpRoot;
    private View.OnClickListener clickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private void bindViews(View view) {
        helpRoot = view.findViewById(R.id.help_root);
    }

    private void setListeners() {
        helpRoot.setOnClickListener(clickListener);
    }

    public interface HelpListener {
        public void onDismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause runs on any pause, so the listener hears this also when the dialog is only
        // paused.
        if(listener != null)
            listener.onDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_HelpDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The argument must be present, and the inflated layout needs a view with id help_root,
        // since setListeners uses it without a null check.
        layoutResId = getArguments().getInt("HELP_LAYOUT_RES_ID");
        View view = inflater.inflate(layoutResId, container, false);
        bindViews(view);
        setListeners();
        return view;
    }


}
