/*
 * Inserts glucose and pressure rows at noon a given number of days ago. It then checks that
 * ReadingRepository selects readings by type and date range, and that ReadingStats sums glucose
 * per meal filter as low, normal, high, count and mean.
 */
package com.cyrobex.tdlink.mp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.model.MeasureType;

import com.cyrobex.tdlink.mp.common.MeasureFilter;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.model.FiveValueSet;
import com.cyrobex.tdlink.mp.model.MeasurementRecord;
import com.cyrobex.tdlink.mp.util.FreshDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReadingStatsTest {

    /**
     * Only the hour is fixed at 12; minutes and seconds come from the current time.
     */
    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return cal.getTime();
    }

    /**
     * Only blood pressure rows get 80 in value2. The meal code goes to value4, where 1 is AC, 2 is
     * PC, 0 is General and 3 is control solution.
     */
    private static void insert(MedicalRecordDao dao, MeasureType type, int daysAgo, double value, int mealCode) {
        MeasureRecord row = new MeasureRecord();
        row.setMeasureType(type.getCode());
        row.setTimestamp(daysAgo(daysAgo).getTime());
        row.setValue1(value);
        row.setValue2(type == MeasureType.BP ? 80 : 0);
        row.setValue4(mealCode);
        row.setExtensionId(1);
        dao.insertRecord(row);
    }

    @Test
    public void readingsOfOneTypeInRangeAndTheirGlucoseSummaries() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = FreshDatabase.open(context);
        MedicalRecordDao dao = new MedicalRecordDao(db);
        insert(dao, MeasureType.BG, 1, 60, 1);   // AC, low
        insert(dao, MeasureType.BG, 2, 90, 1);   // AC, in range
        insert(dao, MeasureType.BG, 2, 200, 2);  // PC, high
        insert(dao, MeasureType.BG, 3, 100, 0);  // General, in range
        insert(dao, MeasureType.BG, 3, 150, 3);  // control solution: not a reading
        insert(dao, MeasureType.BG, 10, 95, 1);  // outside the range
        insert(dao, MeasureType.BP, 1, 120, 0);

        // Four glucose readings count: 60, 90, 200 and 100. The control solution row, the row from
        // 10 days ago and the pressure row are left out.
        List<MeasurementRecord> readings = new ReadingRepository(db, false).getReadings(MeasureType.BG, daysAgo(3), daysAgo(0), false, true);
        assertEquals(4, readings.size());
        for (MeasurementRecord reading : readings) {
            assertTrue(reading instanceof BloodGlucoseRecord);
        }
        // Only the single pressure row falls in the range.
        assertEquals(1, new ReadingRepository(db, false).countReadings(MeasureType.BP, daysAgo(3), daysAgo(0), false));

        Map<MeasureFilter, FiveValueSet> summaries = new ReadingStats(db, false).getGlucoseSummaries(daysAgo(3), daysAgo(0), context, false);
        // AC holds 60 (low) and 90 (normal), with mean (60 + 90) / 2 = 75. All holds the four
        // readings, with mean 450 / 4 = 112.5.
        assertSummary(summaries.get(MeasureFilter.AC), 1, 1, 0, 2, 75.0);
        assertSummary(summaries.get(MeasureFilter.PC), 0, 0, 1, 1, 200.0);
        assertSummary(summaries.get(MeasureFilter.Gen), 0, 1, 0, 1, 100.0);
        assertSummary(summaries.get(MeasureFilter.All), 1, 2, 1, 4, 112.5);
    }

    /**
     * The five values, in order, are the low, normal and high counts, the total count and the
     * mean.
     */
    private static void assertSummary(FiveValueSet set, int low, int normal, int high, int count, double mean) {
        assertEquals(low, set.getFirstValue(), 0);
        assertEquals(normal, set.getSecondValue(), 0);
        assertEquals(high, set.getThirdValue(), 0);
        assertEquals(count, set.getFourthValue(), 0);
        assertEquals(mean, set.getFifthValue(), 1e-9);
    }
}
