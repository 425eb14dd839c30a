/*
 * A dialog fragment that drops the title bar and applies the Theme_FullScreenDialog style when it
 * is created.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.mp.R;

public class FullScreenDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
    }
}
