package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** Drives the setting tab's pages by taps, as a user after the first run would. */
final class SettingsPages {

    private SettingsPages() {
    }

    /** A fresh database and the app started past its first run (EULA accepted, help shown). */
    static ActivityController<MainActivity> start(Application app) {
        FreshDatabase.open(app);
        PreferenceUtils.setPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        SettingFragment.helpState = 2;
        MainActivity.startDialog = null;
        return AppStart.launch(app);
    }

    /** The setting tab's stack, which holds SettingFragment and the pages it opens. */
    static FragmentManager stack(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG).getChildFragmentManager();
    }

    /** Selects the setting tab and taps one of its items; returns the page it opened. */
    static Fragment open(MainActivity activity, int item, String tag) {
        activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
        AppStart.idle();
        stack(activity).findFragmentByTag("SettingFragment").getView().findViewById(item).performClick();
        AppStart.idle();
        return stack(activity).findFragmentByTag(tag);
    }

    /** Taps a wheel button, then the wheel row that shows text in the picker it opened. */
    static void pick(View button, int wheelId, String text) {
        button.performClick();
        AppStart.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView wheel = picker.findViewById(wheelId);
        int index = -1;
        for (int i = 0; i < wheel.getViewAdapter().getItemsCount() && index < 0; i++) {
            View row = wheel.getViewAdapter().getItem(i, null, null);
            if (text.equals(((TextView) row.findViewById(R.id.tv_content)).getText().toString())) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no row " + text);
        }
        wheel.setCurrentItem(index);
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        AppStart.idle();
    }

    /** Answers the save-on-leave question: AlertDialog.BUTTON_POSITIVE yes, _NEUTRAL no, _NEGATIVE cancel. */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no question asked");
        }
        dialog.getButton(button).performClick();
        AppStart.idle();
    }
}
