/*
 * Robolectric test that drives the health-target page by taps through SettingsPages, then follows
 * the saved values into the rest of the app. It inserts one glucose reading through
 * MedicalRecordDao before the page is opened. It changes several wheels and the four unit toggles,
 * leaves the page by a tab change, and answers Yes to the save question. It then checks the stored
 * values in PreferenceUtils and in the AccountRepository config table. It also checks the data
 * tab's record list and the analysis tab's statistics, which must both use the new unit and bound.
 */
package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class HealthTargetFragmentTest {

    @Test
    public void targetsAndUnitsSavedOnLeaveThenUsedByTheListAndTheStatistics() {
        // SettingsPages.start opens a fresh database, so the reading inserted below goes into that
        // database and is the only one the list and the statistics see.
        Application app = AppStart.preparePhone();
        MainActivity activity = SettingsPages.start(app).get();
        MeasureRecord glucose = new MeasureRecord();
        glucose.setMeasureType(1);
        // 3,600,000 ms puts the reading one hour before the current time.
        glucose.setTimestamp(System.currentTimeMillis() - 3600_000L);
        // The value is entered as 120; with GLUCOSE_UNIT set to 1 it is expected to show as 6.6 in
        // the list.
        glucose.setValue1(120);
        glucose.setExtensionId(1);
        new MedicalRecordDao(DbHelper.getInstance(app).getDatabase()).insertRecord(glucose);

        // The phone's Back with nothing changed leaves the page at once.
        Fragment page = SettingsPages.open(activity, R.id.health_target, "HealthTargetFragment");
        // Nothing has been edited, so no question is shown and no answer call is needed before the
        // page is gone.
        activity.onBackPressed();
        AppStart.idle();
        assertNull(SettingsPages.stack(activity).findFragmentByTag("HealthTargetFragment"));

        // The page is opened again because the earlier instance was removed from the setting
        // stack.
        page = SettingsPages.open(activity, R.id.health_target, "HealthTargetFragment");
        View v = page.getView();
        SettingsPages.pick(v.findViewById(R.id.gen_target_high), R.id.wv_2, "110");
        SettingsPages.pick(v.findViewById(R.id.sys_target_high), R.id.wv_2, "130");
        SettingsPages.pick(v.findViewById(R.id.weight_target), R.id.wv, "65");
        SettingsPages.pick(v.findViewById(R.id.po_target_low), R.id.wv, "92");
        SettingsPages.pick(v.findViewById(R.id.tm_target_high), R.id.wv_2, "37.5");
        // Each of these buttons selects the second unit of its group, which the test later expects
        // to be stored as "1".
        for (int unit : new int[]{R.id.mmol, R.id.kpa, R.id.lb, R.id.tm_f}) {
            v.findViewById(unit).performClick();
        }

        // A tab change asks first; Yes saves, leaves the page and goes on to the data tab.
        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        // Idle lets the tab change run the page's leave check, so the question exists when answer
        // looks for it.
        AppStart.idle();
        // answer throws when no dialog is showing, so this line also proves that the tab change
        // asked first.
        SettingsPages.answer(AlertDialog.BUTTON_POSITIVE);
        // The tab only moves to TAB_DATA after Yes, and the page must then be off the setting
        // stack.
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        assertNull(SettingsPages.stack(activity).findFragmentByTag("HealthTargetFragment"));
        // The empty-string default makes a missing key fail the check instead of passing by
        // chance.
        for (String unit : new String[]{"GLUCOSE_UNIT", "PRESSURE_UNIT", "WEIGHT_UNIT", "TM_UNIT"}) {
            assertEquals(unit, "1", PreferenceUtils.getPreference(app, unit, ""));
        }
        assertEquals(110, PreferenceUtils.getPreference(app, "GEN_TARGET_HIGH", 0));
        // The upper wheel shows the first value above the range: 130 stands for 129.
        assertEquals(129, PreferenceUtils.getPreference(app, "SYS_TARGET_HIGH", 0));
        assertEquals(65, PreferenceUtils.getPreference(app, "WEIGHT_TARGET", 0));
        assertEquals(92, PreferenceUtils.getPreference(app, "PO_TARGET_LOW", 0));
        // The temperature bound is a float, so it is compared with a 0.01 tolerance.
        assertEquals(37.5f, (Float) PreferenceUtils.getPreference(app, "TM_TARGET_HIGH", 0f), 0.01f);
        // The config table is read directly, with a new AccountRepository on the same database, to
        // prove that the targets reached the database as well as the preferences.
        AccountRepository table = new AccountRepository(DbHelper.getInstance(app).getDatabase(), false);
        // Wrapping the result in a TreeMap sorts the keys, so the expected string does not depend
        // on the map order the repository returns.
        assertEquals("{GEN_TARGET_HIGH=110, SYS_TARGET_HIGH=129, WEIGHT_TARGET=65}", new TreeMap<>(
                table.getConfigValues(Arrays.asList("GEN_TARGET_HIGH", "SYS_TARGET_HIGH", "WEIGHT_TARGET"), 0)).toString());
        // The unit keys are read with 1 as the second argument, while the targets above use 0.
        assertEquals("{GLUCOSE_UNIT=1, PRESSURE_UNIT=1}", new TreeMap<>(
                table.getConfigValues(Arrays.asList("GLUCOSE_UNIT", "PRESSURE_UNIT"), 1)).toString());

        // The record list shows the reading in mmol/L.
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("DataFragment");
        ListView rows = list.getView().findViewById(R.id.record_list);
        // Asking the adapter for position 0 with a null convertView builds the row for the only
        // reading in the database.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("6.6", ((TextView) row.findViewById(R.id.result)).getText().toString());

        // The glucose statistics count it as high against the new 110 mg/dL bound, in mmol/L.
        activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
        // Idle lets the analysis tab build its child fragments before they are looked up by tag.
        AppStart.idle();
        FragmentManager analysis = activity.getSupportFragmentManager().findFragmentByTag("AnalysisFragment").getChildFragmentManager();
        ExpandableListView summary = analysis.findFragmentByTag("AnalysisFragment").getView().findViewById(R.id.analysis_summary);
        summary.expandGroup(0);
        // Group 0 is expanded first, because a child has no flat list position while its group is
        // collapsed.
        int at = summary.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // Clicking that child row is expected to open the pager, which holds the statistics page.
        summary.performItemClick(null, at, 0);
        AppStart.idle();
        Fragment pager = analysis.findFragmentByTag(PagerFragment.pagerTag);
        assertNotNull(pager);
        StatisticsFragment stats = null;
        // The loop keeps the last StatisticsFragment among the pager's children, since the pager
        // may also hold other fragments.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof StatisticsFragment) {
                stats = (StatisticsFragment) f;
            }
        }
        // The single 120 reading counts as one high reading against the 110 bound.
        assertEquals("1", ((TextView) stats.getView().findViewById(R.id.high)).getText().toString());
        assertEquals(app.getString(R.string.mmol_l), ((TextView) stats.getView().findViewById(R.id.avg_unit)).getText().toString());
    }
}
