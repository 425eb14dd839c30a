/*
 * Drives MainActivity's first start under Robolectric. Each test builds the phone with AppStart,
 * opens a fresh database and resets the static fields that survive between tests, then launches
 * the activity and finds each dialog by its fragment tag. The EULA and start dialogs are worked by
 * clicking their views and by running the main looper, whose clock idleFor moves past the start
 * dialog's 3 s timer. Results are read from stored preferences, the current tab tag and the
 * fragments still added. The last test recreates the activity to check the dialogs that come back
 * from saved state.
 */
package com.cyrobex.tdlink.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.fragment.EulaFragment;
import com.cyrobex.tdlink.mp.fragment.SettingFragment;
import com.cyrobex.tdlink.mp.fragment.SettingHostFragment;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * First run: the EULA gate, the start dialog, the redirect to the setting tab when no meter is
 * paired, and the first-run help there.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void eulaNeedsTheTickThenStartDialogLeadsToSettingsAndItsHelp() {
        Application app = AppStart.preparePhone();
        FreshDatabase.open(app);
        // helpState and startDialog are static and so outlive one test; setting them back makes
        // the help count and the start dialog begin from scratch.
        SettingFragment.helpState = 0;
        MainActivity.startDialog = null;
        ActivityController<MainActivity> controller = AppStart.launch(app);
        MainActivity activity = controller.get();
        FragmentManager fm = activity.getSupportFragmentManager();

        DialogFragment eula = (DialogFragment) fm.findFragmentByTag("FRAGMENT_EULA_DIALOG");
        assertNotNull(eula);
        WebView text = eula.getDialog().findViewById(R.id.wv_eula);
        // The loaded URL is also the failure message, so a wrong page reports what was loaded
        // instead.
        assertTrue(shadowOf(text).getLastLoadedUrl(), shadowOf(text).getLastLoadedUrl().endsWith("android_asset/EULA/en/eula.html"));
        CheckBox agree = eula.getDialog().findViewById(R.id.cb_agree);
        // OK without the tick does nothing.
        eula.getDialog().findViewById(R.id.btn_ok).performClick();
        AppStart.idle();
        // With the box unticked no EULA_CONFIRMED key is written at all, and the dialog stays
        // added.
        assertFalse(PreferenceUtils.hasPreference(app, "EULA_CONFIRMED"));
        assertTrue(eula.isAdded());

        agree.performClick();
        eula.getDialog().findViewById(R.id.btn_ok).performClick();
        // Idling lets the posted dismissal and the next dialog's transaction run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, PreferenceUtils.getPreference(app, "EULA_CONFIRMED", false));
        assertNull(fm.findFragmentByTag("FRAGMENT_EULA_DIALOG"));
        // The start dialog (US locale) is up; after its 3 s it leads to the setting tab, since no
        // meter is paired or nearby.
        assertNotNull(fm.findFragmentByTag("FRAGMENT_START_DIALOG"));
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        // 3100 ms is just past the start dialog's 3000 ms, so its timed step has run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        AppStart.idle();
        assertNull(fm.findFragmentByTag("FRAGMENT_START_DIALOG"));
        assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
        Fragment host = fm.findFragmentByTag(SettingHostFragment.TAG);
        assertNotNull(host.getChildFragmentManager().findFragmentByTag("SettingFragment"));

        // The first-run help: the FAQ overlay over the meter dialog, shown once.
        assertEquals(2, SettingFragment.helpState);
        // its picture shows against the white page
        View picture = fm.findFragmentByTag("FRAGMENT_HELP_DIALOG").getView().findViewById(R.id.help_main);
        // The top-left pixel of the background bitmap is taken as the picture's colour; a contrast
        // ratio of at least 3 against white keeps it visible on the white page.
        int shown = ((BitmapDrawable) picture.getBackground()).getBitmap().getPixel(0, 0);
        assertTrue(ColorUtils.calculateContrast(shown, Color.WHITE) >= 3);
        assertNotNull(fm.findFragmentByTag("FRAGMENT_SETTING_METER"));
        // The help marks itself confirmed as it shows, so a later start finds
        // HELP_DIALOG_CONFIRMED already true.
        assertEquals(Boolean.TRUE, PreferenceUtils.getPreference(app, "HELP_DIALOG_CONFIRMED", false));
    }

    @Test
    public void withAPairedMeterTheStartStaysOnTheDataTab() {
        Application app = AppStart.preparePhone();
        FreshDatabase.open(app);
        SettingFragment.helpState = 0;
        MainActivity.startDialog = null;
        // With the EULA already accepted and one meter name in slot 0, the launch skips both the
        // EULA and the start dialog.
        PreferenceUtils.setPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        PreferenceUtils.setPreference(app, "BLE_PAIRED_METER_NAME_0", "TD-4286");
        MainActivity activity = AppStart.launch(app).get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_START_DIALOG"));
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        // helpState stays 0 because the setting tab, and so its help, is never reached.
        assertEquals(0, SettingFragment.helpState);
    }

    @Test
    public void dialogsRestoredAfterRecreationCloseThemselves() {
        Application app = AppStart.preparePhone();
        FreshDatabase.open(app);
        SettingFragment.helpState = 0;
        MainActivity.startDialog = null;
        ActivityController<MainActivity> controller = AppStart.launch(app);

        // The EULA restored without its listener closes; only the fresh one is left to accept.
        controller.recreate();
        AppStart.idle();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof EulaFragment).count());
        DialogFragment eula = (DialogFragment) fm.findFragmentByTag("FRAGMENT_EULA_DIALOG");
        eula.getDialog().findViewById(R.id.cb_agree).performClick();
        eula.getDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag("FRAGMENT_START_DIALOG"));

        // The start dialog restored without its callback closes itself after its 3 s.
        controller.recreate();
        // The start dialog is restored right after it appeared, so 3100 ms covers its whole timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        AppStart.idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_START_DIALOG"));
    }
}
