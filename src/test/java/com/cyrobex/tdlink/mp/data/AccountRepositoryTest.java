/*
 * Checks AccountRepository against a fresh database. saveConfig writes a settings map into the
 * setting table and syncPreferences copies the table into preferences, including values that were
 * never saved. generateDemoRecords fills demo rows over the demo period, and setDemoMode removes
 * them again.
 */
package com.cyrobex.tdlink.mp.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountRepositoryTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = FreshDatabase.open(context);
    }

    /**
     * Runs a query whose first column is a single integer, such as a COUNT, and returns it. It
     * assumes the query returns a row.
     */
    private int count(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void settingsGoToTheTableAndBackToPreferences() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("GLUCOSE_UNIT", "1");
        // The map mixes String and Integer values, and each reads back from preferences with its
        // own type.
        settings.put("AGE", 60);
        settings.put("WEIGHT_TARGET", 65);
        new AccountRepository(db, false).saveConfig(settings);

        try (Cursor c = db.rawQuery("SELECT conf_str_value FROM setting WHERE conf_name = 'GLUCOSE_UNIT'", null)) {
            c.moveToFirst();
            assertEquals("1", c.getString(0));
        }

        new AccountRepository(db, false).syncPreferences(context);
        assertEquals("1", PreferenceUtils.getPreference(context, "GLUCOSE_UNIT", "0"));
        assertEquals(60, PreferenceUtils.getPreference(context, "AGE", 0));
        assertEquals(65, PreferenceUtils.getPreference(context, "WEIGHT_TARGET", 0));
        // HEIGHT and AC_TARGET_LOW were not in the saved map, so 170 and 70 come from what the
        // fresh database or syncPreferences supplies.
        assertEquals(170, PreferenceUtils.getPreference(context, "HEIGHT", 0));
        assertEquals(70, PreferenceUtils.getPreference(context, "AC_TARGET_LOW", 0));
    }

    @Test
    public void demoDataFillsThirtyDaysAndIsRemovedWhenDemoModeSwitches() {
        // As DemoManager does on the first run: the demo cycle starts 30 days ago.
        Calendar created = Calendar.getInstance();
        created.add(Calendar.DAY_OF_MONTH, -30);
        PreferenceUtils.setPreference(context, "DEMO_CREATE_DATE", created.getTimeInMillis());
        // Height 170 cm is the figure the BMI check below is computed from.
        PreferenceUtils.setPreference(context, "HEIGHT", 170);

        AccountRepository repository = new AccountRepository(db, true);
        repository.generateDemoRecords(context);

        // For each type, the number of demo rows equals the length of its ChartLabels slot array.
        // Types 7, 8 and 60 all use timedSlotIds.
        assertEquals(ChartLabels.glucoseSlotIds.length, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1 AND m_type = 1"));
        assertEquals(ChartLabels.pressureSlotIds.length, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1 AND m_type = 2"));
        for (String type : new String[]{"7", "8", "60"}) {
            assertEquals(ChartLabels.timedSlotIds.length, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1 AND m_type = ?", type));
        }
        // Oldest is midnight 29 days ago, so with today that gives 30 day buckets. Integer
        // division of (m_datetime - oldest) by 86400000 gives each row's day index from 0 to 29; a
        // row at 09:00 two days after oldest falls in bucket 2. Thirty distinct indices mean every
        // day has at least one demo row.
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.DATE, -29);
        oldest.set(Calendar.HOUR_OF_DAY, 0);
        oldest.set(Calendar.MINUTE, 0);
        oldest.set(Calendar.SECOND, 0);
        oldest.set(Calendar.MILLISECOND, 0);
        assertEquals(30, count("SELECT COUNT(DISTINCT (m_datetime - ?) / 86400000) FROM medical_record WHERE isdemo = 1 AND m_datetime >= ?",
                String.valueOf(oldest.getTimeInMillis()), String.valueOf(oldest.getTimeInMillis())));
        // BMI at 170 cm: 70.8 kg gives 24.5.
        try (Cursor c = db.rawQuery("SELECT value_3 FROM medical_record WHERE m_type = 8 ORDER BY m_datetime", null)) {
            c.moveToFirst();
            // 70.8 / 1.7² = 70.8 / 2.89 ≈ 24.498, and the 1e-9 tolerance means the stored value is
            // already rounded to 24.5.
            assertEquals(24.5, c.getDouble(0), 1e-9);
        }

        // Switching the demo mode must delete every row with isdemo = 1.
        repository.setDemoMode(context, true);
        assertEquals(0, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1"));
    }
}
