/*
 * Robolectric tests of the profile settings page, driven by taps through SettingsPages. The first
 * test seeds two weight readings for different user slots with insertWeight, edits every control,
 * then answers Cancel and Yes to the leave question. It checks the preferences, the config table,
 * and that only the reading of the chosen user slot gets a BMI. The second test checks that the
 * birthday picker goes away when the activity stops and restarts, and that a tab change after an
 * edit asks first. The helpers read rows back by id (bmiOf) and check the height ruler's contrast
 * before returning its colour (rulerReads).
 */
package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.HeightPickerScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /** A scale reading of user slot userNo (first field of its raw data), weight in value_1. */
    private static long insertWeight(MedicalRecordDao dao, int userNo, double kg) {
        // The row uses measure type 8 and slot 1. The user number becomes the first
        // comma-separated field of raw_data, and the other fields stay fixed.
        MeasureRecord row = new MeasureRecord();
        row.setMeasureType(8);
        row.setMeasureSlot(1);
        row.setTimestamp(System.currentTimeMillis());
        row.setValue1(kg);
        row.setRawData(userNo + ",1,40,175,0,0,0,0,0,0,0,0,0,0,0");
        // The returned id is what bmiOf later uses to find this row.
        return dao.insertRecord(row);
    }

    /**
     * Scans every type-8 row and returns value3 of the row with the given id. An AssertionError
     * with the id makes a missing row fail clearly, instead of comparing against a default.
     */
    private static double bmiOf(MedicalRecordDao dao, long id) {
        for (MeasureRecord r : dao.getRecordsByType("8", false)) {
            if (r.getId() == id) {
                return r.getValue3();
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The ruler's colour, after checking that its numbers read on it. */
    private static int rulerReads(View page) {
        ViewGroup ruler = page.findViewById(R.id.height_picker_layout);
        // The colour of the ruler is taken from the top-left pixel of its background bitmap.
        int shown = ((BitmapDrawable) ruler.getBackground()).getBitmap().getPixel(0, 0);
        int text = ((TextView) ruler.getChildAt(0)).getCurrentTextColor();
        // The first child's text must reach a contrast ratio of at least 4.5:1 against that colour
        // in both unit modes.
        assertTrue(ColorUtils.calculateContrast(text, shown) >= 4.5);
        return shown;
    }

    @Test
    public void editsAreSavedOnYesAndTheUsersBmiRecomputed() {
        Application app = AppStart.preparePhone();
        MainActivity activity = SettingsPages.start(app).get();
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getInstance(app).getDatabase());
        long mine = insertWeight(dao, 2, 70.0);
        long other = insertWeight(dao, 1, 70.0);

        ProfileFragment profile = (ProfileFragment) SettingsPages.open(activity, R.id.profile, "ProfileFragment");
        View page = profile.getView();
        // Female is tapped before male so that the stored gender is the one tapped last, which is
        // expected as "0".
        page.findViewById(R.id.female).performClick();
        page.findViewById(R.id.male).performClick();
        // The metric colour is kept so that it can be compared after switching to imperial.
        int metric = rulerReads(page);
        page.findViewById(R.id.imperial).performClick();
        // Idle lets the ruler redraw for imperial before its colour is read again.
        AppStart.idle();
        assertNotEquals(metric, rulerReads(page));
        // The ruler to 5 ft 10 in (70 in after its 36-inch lead-in), then the finger lifts.
        HeightPickerScrollView ruler = page.findViewById(R.id.height_picker_scroll_view);
        // One foot of the ruler is 72 passed through DialogUtils.toPixels. The target inch 106 is
        // the 36-inch lead-in plus 70 (5 ft 10 in).
        float foot = DialogUtils.toPixels(activity, 72f, 1);
        // Integer division gives 106 / 12 = 8 whole feet, and 106 % 12 = 10, so the point is 8
        // feet plus 10.5 inches, in the middle of that inch.
        int centre = (int) ((106 / 12) * foot + (106 % 12 + 0.5f) * foot / 12);
        // Subtracting half the screen width scrolls the ruler so that this inch sits at the screen
        // centre.
        ruler.scrollTo(centre - profile.screenSizes.get("SCREEN_WIDTH") / 2, 0);
        long t = SystemClock.uptimeMillis();
        // Lifting the finger is what makes the ruler take the inch under the centre as the height.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        AppStart.idle();
        SettingsPages.pick(page.findViewById(R.id.btn_age), R.id.wv, "35");
        // The slot picked as "P2" is expected to be stored as USER_NO 2.
        SettingsPages.pick(page.findViewById(R.id.wb_ws_user_no), R.id.wv, "P2");
        // The extension wheels show "User 2" to "User 4", and these are expected to be stored as 1
        // to 3 in IMPORT_EXTENSION, IMPORT_EXTENSION2 and IMPORT_EXTENSION3.
        SettingsPages.pick(page.findViewById(R.id.extension_d40), R.id.wv, "User 2");
        SettingsPages.pick(page.findViewById(R.id.extension_p20), R.id.wv, "User 3");
        SettingsPages.pick(page.findViewById(R.id.extension_p60), R.id.wv, "User 4");
        page.findViewById(R.id.birthday).performClick();
        AppStart.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May, and BIRTHDAY_MONTH is expected to hold
        // that same 4.
        picker.updateDate(1981, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        // Back asks; Cancel stays with nothing stored.
        page.findViewById(R.id.btn_back).performClick();
        // Cancel must keep the page and store nothing. The absence of BIRTHDAY_YEAR shows that no
        // value was written.
        SettingsPages.answer(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(SettingsPages.stack(activity).findFragmentByTag("ProfileFragment"));
        assertFalse(PreferenceUtils.hasPreference(app, "BIRTHDAY_YEAR"));

        page.findViewById(R.id.btn_back).performClick();
        // The Yes answer both stores every edit and pops the page.
        SettingsPages.answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(SettingsPages.stack(activity).findFragmentByTag("ProfileFragment"));
        assertEquals("0", PreferenceUtils.getPreference(app, "GENDER_TYPE", ""));
        assertEquals("1", PreferenceUtils.getPreference(app, "METRIC_UNIT", ""));
        assertEquals("1", PreferenceUtils.getPreference(app, "WEIGHT_UNIT", ""));
        assertEquals(35, PreferenceUtils.getPreference(app, "AGE", 0));
        assertEquals(1981, PreferenceUtils.getPreference(app, "BIRTHDAY_YEAR", 0));
        assertEquals(4, PreferenceUtils.getPreference(app, "BIRTHDAY_MONTH", 0));
        assertEquals(17, PreferenceUtils.getPreference(app, "BIRTHDAY_DAY", 0));
        // The height depends on the pixel size of the ruler, so it is read back and not fixed, and
        // the checks below reuse it.
        int height = (Integer) PreferenceUtils.getPreference(app, "HEIGHT", 0);
        assertEquals(1, PreferenceUtils.getPreference(app, "IMPORT_EXTENSION", 0));
        assertEquals(2, PreferenceUtils.getPreference(app, "IMPORT_EXTENSION2", 0));
        assertEquals(3, PreferenceUtils.getPreference(app, "IMPORT_EXTENSION3", 0));
        AccountRepository table = new AccountRepository(DbHelper.getInstance(app).getDatabase(), false);
        // The config table holds the same height and user number 2.
        assertEquals("{HEIGHT=" + height + ", USER_NO=2}",
                new TreeMap<>(table.getConfigValues(Arrays.asList("USER_NO", "HEIGHT"), 0)).toString());
        assertEquals("{GENDER_TYPE=0}", table.getConfigValues(Arrays.asList("GENDER_TYPE"), 1).toString());
        // The BMI of user 2's reading follows the new height; user 1's is left alone.
        assertEquals(Math.round(70.0 / Math.pow(height / 100.0, 2) * 10) / 10.0, bmiOf(dao, mine), 0.001);
        // value3 was never set on the row of user 1, and it must stay 0.0.
        assertEquals(0.0, bmiOf(dao, other), 0.001);

        // Reopened, the page shows the stored height as the inch picked on the ruler.
        profile = (ProfileFragment) SettingsPages.open(activity, R.id.profile, "ProfileFragment");
        // The stored height is shown again as the inch picked on the ruler.
        assertEquals("5 ft 10 in", ((TextView) profile.getView().findViewById(R.id.height)).getText().toString());
    }

    @Test
    public void theDatePickerGoesWithThePageAndATabChangeAsksFirst() {
        // The controller is kept here, unlike the first test, so the activity can be stopped and
        // restarted.
        Application app = AppStart.preparePhone();
        ActivityController<MainActivity> controller = SettingsPages.start(app);
        MainActivity activity = controller.get();
        ProfileFragment profile = (ProfileFragment) SettingsPages.open(activity, R.id.profile, "ProfileFragment");
        profile.getView().findViewById(R.id.birthday).performClick();
        AppStart.idle();
        // The birthday tap adds the date picker as a child fragment of the profile page under this
        // tag.
        assertNotNull(profile.getChildFragmentManager().findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG"));
        // Pausing and stopping, then starting and resuming, makes the activity go away and come
        // back. The picker must not be present after this.
        controller.pause().stop();
        controller.start().resume();
        AppStart.idle();
        assertNull(profile.getChildFragmentManager().findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG"));

        // An edit, then the data tab: the page asks; No leaves without storing it.
        profile.getView().findViewById(R.id.male).performClick();
        // The male tap counts as an edit, so this tab change must be held back on TAB_SETTING
        // until the question is answered.
        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        AppStart.idle();
        assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
        // The neutral button is No: the tab moves on, but the gender edit is not stored as "0".
        SettingsPages.answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        assertFalse(PreferenceUtils.getPreference(app, "GENDER_TYPE", "").equals("0"));
    }
}
