/*
 * A DialogFragment base whose onCreate sets a no-title style with Theme_NoBorderDialog, and whose
 * dialog can be closed with back or by touching outside it.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.mp.R;

public class NoBorderDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
    }
}
