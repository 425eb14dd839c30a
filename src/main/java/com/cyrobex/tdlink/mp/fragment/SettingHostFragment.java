/*
 * Container fragment whose layout provides the fragment_stack area where SettingFragment and the
 * pages it opens are stacked.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.R;

public class SettingHostFragment extends Fragment {
    public static final String TAG = SettingHostFragment.class.getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore the child manager brings back its own fragments, so adding here again would
        // put a second SettingFragment in the stack.
        if (savedInstanceState != null) return;
        SettingFragment settingFragment = SettingFragment.newInstance();
        androidx.fragment.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        int position = R.id.fragment_stack;
        // The base page is added without addToBackStack, so back presses never pop it.
        ft.add(position, settingFragment, "SettingFragment");
        // fade transition
        ft.setTransition(4099);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stack, container, false);
        return v;
    }
}
