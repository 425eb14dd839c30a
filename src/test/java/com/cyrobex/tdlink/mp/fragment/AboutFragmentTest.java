/*
 * Robolectric tests of the settings page opened through R.id.about, each starting the app on a
 * phone set up by AppStart.preparePhone and driven through the SettingsPages helpers. The first
 * test checks the version and UUID texts, the hidden button row, what the reset does to stored
 * preferences, and whether toggle changes are kept or dropped when the user leaves by tab change
 * or Back. The second puts an empty id file in the app's documents folder before start-up and
 * checks that the page still shows the same id DeviceIdStore returns.
 */
package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bluetooth.scan.DeviceIdStore;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void versionAndIdShownTogglesSavedOnLeaveAndTheHiddenReset() {
        Application app = AppStart.preparePhone();
        MainActivity activity = SettingsPages.start(app).get();
        // Both preferences get values that differ from the reset's results, so the assertions
        // after the reset tap prove it changed them.
        PreferenceUtils.setPreference(app, "USERID", "patient-7");
        PreferenceUtils.setPreference(app, "DEMO_UPDATED_DATE", 5L);
        View page = SettingsPages.open(activity, R.id.about, "AboutFragment").getView();

        String about = ((TextView) page.findViewById(R.id.about)).getText().toString();
        // The full about text is the failure message, so a wrong version string shows what was
        // actually drawn.
        assertTrue(about, about.contains("Version 1.0 (1)"));
        // The expected id comes from the same DeviceIdStore call the app can use, so the test
        // fixes only the "UUID : " prefix and not the id itself.
        assertEquals("UUID : " + DeviceIdStore.getDeviceId(app, "iFORA_MP_UUID"),
                ((TextView) page.findViewById(R.id.tv_uuid)).getText().toString());

        // The reset and demo buttons are hidden until the about text is tapped.
        View buttons = page.findViewById(R.id.button_layout);
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        page.findViewById(R.id.about).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        page.findViewById(R.id.reset).performClick();
        // The defaults "x" and 0L differ from the expected "" and -1L, so a key the reset removed
        // instead of rewriting would fail here.
        assertEquals("", PreferenceUtils.getPreference(app, "USERID", "x"));
        assertEquals(-1L, PreferenceUtils.getPreference(app, "DEMO_UPDATED_DATE", 0L));

        // Toggles: a tab change asks, Cancel keeps the page with nothing stored; the
        // phone's Back, Yes saves.
        page.findViewById(R.id.sw_demo).performClick();
        page.findViewById(R.id.sw_auto_del).performClick();
        // The tab change with two unsaved toggles raises the leave question; idling lets the
        // dialog appear before it is answered.
        activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
        AppStart.idle();
        SettingsPages.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
        assertNotNull(SettingsPages.stack(activity).findFragmentByTag("AboutFragment"));
        // Cancel must leave the switches unsaved, so AUTO_DELETE must not exist at all, not merely
        // be false.
        assertFalse(PreferenceUtils.hasPreference(app, "AUTO_DELETE"));

        activity.onBackPressed();
        // Yes on Back both pops the page and stores the switches; the false defaults below make a
        // missing key fail.
        SettingsPages.answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(SettingsPages.stack(activity).findFragmentByTag("AboutFragment"));
        assertEquals(Boolean.TRUE, PreferenceUtils.getPreference(app, "DEMO_MODE", false));
        assertEquals(Boolean.TRUE, PreferenceUtils.getPreference(app, "AUTO_DELETE", false));
    }

    @Test
    public void anEmptyIdFileStillGivesOneLastingId() throws Exception {
        Application app = AppStart.preparePhone();
        // createNewFile makes a zero-length file before the activity starts, so id loading meets
        // an existing but empty file.
        new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "iFORA_MP_UUID.txt").createNewFile();
        MainActivity activity = SettingsPages.start(app).get();
        View page = SettingsPages.open(activity, R.id.about, "AboutFragment").getView();

        // The ID shown is the one later sent as GATEWAY_ID on upload.
        assertEquals("UUID : " + DeviceIdStore.getDeviceId(app, "iFORA_MP_UUID"),
                ((TextView) page.findViewById(R.id.tv_uuid)).getText().toString());
    }
}
