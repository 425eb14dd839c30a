/*
 * Tests demo mode: with the DEMO_MODE preference on, launching MainActivity fills medical_record
 * with rows marked isdemo. The data tab lists these rows and the analysis tab summarises them,
 * neither showing the one real reading. The test waits on DemoManager.demoUpdating and on a change
 * of the DEMO_UPDATED_DATE preference. It then moves that date back a day and expects the next tab
 * change to add demo rows.
 */
package com.cyrobex.tdlink.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.fragment.Readings;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @After
    public void forgetTheDatabase() {
        // Runs after each test, passed or failed.
        Readings.forget();
    }

    /** Waits for the demo data thread to store a new update date and finish, then lets the screen catch up. */
    private static void awaitDemoUpdate(Readings r, long previousUpdate) throws InterruptedException {
        // After 30 seconds the wait returns without failing, and the following assertions decide.
        long deadline = System.currentTimeMillis() + 30000;
        while ((DemoManager.demoUpdating || updated(r) == previousUpdate) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        AppStart.idle();
    }

    private static long updated(Readings r) {
        // -1 means no update has been stored yet, which is why the first wait passes -1.
        return (Long) PreferenceUtils.getPreference(r.app, "DEMO_UPDATED_DATE", -1L);
    }

    private static int demoRows(Readings r) {
        // COUNT(*) always gives one row, so moveToFirst needs no check; the cursor is closed on
        // return.
        try (Cursor c = r.db.rawQuery("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void withDemoModeOnTheTabsShowTheDemoReadingsRenewedOnceADay() throws Exception {
        Readings r = new Readings();
        // A real glucose reading of 123 is added first; the checks below show demo mode keeps it
        // off both tabs.
        r.add(app.model.MeasureType.BG, Readings.daysAgo(0, 8), 123, 0, 0, 1);
        PreferenceUtils.setPreference(r.app, "DEMO_MODE", true);
        MainActivity activity = r.launch().get();
        awaitDemoUpdate(r, -1L);

        int generated = demoRows(r);
        assertTrue(generated > 100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DataFragment"));
        ListView list = activity.findViewById(R.id.record_list);
        // The list holds exactly the demo rows, and no others.
        assertEquals(generated, list.getAdapter().getCount());
        for (int i = 0; i < generated; i++) {
            TextView value = list.getAdapter().getView(i, null, list).findViewById(R.id.result);
            assertNotEquals("123", value.getText().toString());
        }

        activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
        AppStart.idle();
        ExpandableListView summary = activity.findViewById(R.id.analysis_summary);
        // Group 0, child 0 of the summary holds the latest glucose result.
        TextView latestGlucose = summary.getExpandableListAdapter().getChildView(0, 0, true, null, summary).findViewById(R.id.bg_measure_result);
        assertNotEquals(activity.getString(R.string.no_value), latestGlucose.getText().toString());
        assertNotEquals("123", latestGlucose.getText().toString());

        // The same day: going back to the data tab leaves the demo readings as they are.
        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        AppStart.idle();
        assertEquals(generated, demoRows(r));

        // A day later the next tab change renews them.
        long yesterday = updated(r) - 24L * 60 * 60 * 1000;
        PreferenceUtils.setPreference(r.app, "DEMO_UPDATED_DATE", yesterday);
        activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
        AppStart.idle();
        // Waits for a stored date different from the rewound one.
        awaitDemoUpdate(r, yesterday);
        // The renewed update adds rows, so the count grows past the first run's.
        assertTrue(demoRows(r) > generated);
    }
}
