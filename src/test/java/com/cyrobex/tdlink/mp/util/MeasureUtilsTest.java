/*
 * Checks MeasureUtils' unit choice, value formatting, BMI and time-slot mapping against the app's
 * stored preferences. The first test writes the alternate code "1" for all four unit preferences
 * through PreferenceUtils. It then reads each unit back through MeasureUtils' getters, so those
 * getters and PreferenceUtils must use the same keys. The second test feeds the default daily
 * times from UploadManager.getTimeSettings into getTimeSlot.
 */
package com.cyrobex.tdlink.mp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import app.model.MeasurementType;

import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.IntervalHours;
import com.cyrobex.tdlink.mp.common.MealPeriod;
import com.cyrobex.tdlink.mp.common.MeasureTiming;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.data.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MeasureUtilsTest {

    @Test
    public void unitPreferencesPickTheDisplayedUnitAndValue() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // With no GLUCOSE_UNIT preference written yet, the default unit is mg/dL.
        assertEquals(GlucoseUnit.mgdL, MeasureUtils.getGlucoseUnit(context));
        PreferenceUtils.setPreference(context, "GLUCOSE_UNIT", "1");
        PreferenceUtils.setPreference(context, "PRESSURE_UNIT", "1");
        PreferenceUtils.setPreference(context, "WEIGHT_UNIT", "1");
        PreferenceUtils.setPreference(context, "TM_UNIT", "1");
        // 100 mg/dL in the alternate unit is expected as "5.5" with one decimal. An explicit mg/dL
        // unit gives a whole number, so 126 stays "126".
        assertEquals("5.5", MeasureUtils.formatGlucose(100, MeasureUtils.getGlucoseUnit(context), res));
        assertEquals("126", MeasureUtils.formatGlucose(126, GlucoseUnit.mgdL, res));
        // The other conversions follow the same pattern: 120 mmHg is 16.0 kPa, 70 kg is shown as
        // 154.0 lb (70 × 2.2), and 37 °C is 98.6 °F (37 × 9/5 + 32).
        assertEquals("16.0", MeasureUtils.formatPressure(120, MeasureUtils.getPressureUnit(context), res));
        assertEquals("154.0", MeasureUtils.formatWeight(70, MeasureUtils.getWeightUnit(context), res));
        assertEquals("98.6", MeasureUtils.formatTemperature(37.0, MeasureUtils.getTemperatureUnit(context), res, false));
        // A low Celsius reading such as 19.9 is shown as "Lo" instead of a number when the last
        // argument is false.
        assertEquals("Lo", MeasureUtils.formatTemperature(19.9, TemperatureUnit.Celsius, res, false));
        assertEquals(16.0, MeasureUtils.mmHgToKpa(120), 1e-9);
        assertEquals(PressureUnit.Kpa, MeasureUtils.getPressureUnit(context));
        assertEquals(WeightUnit.lb, MeasureUtils.getWeightUnit(context));

        // HEIGHT is stored as whole centimetres. 70 / 1.70² = 24.22, and the expected 24.2 means
        // the result comes back rounded to one decimal.
        PreferenceUtils.setPreference(context, "HEIGHT", 170);
        assertEquals(24.2, MeasureUtils.calculateBmi(context, 70), 1e-9);
    }

    @Test
    public void mealSlotFollowsTheDailyTimes() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar cal = Calendar.getInstance();
        // Calendar.set leaves the seconds and milliseconds of now in place; only the hour and
        // minute decide the slot.
        cal.set(2024, Calendar.MARCH, 5, 7, 30);
        assertArrayEquals(new int[]{MealPeriod.AC.getCode(), MeasureTiming.BeforeBreakfast.getCode()},
                MeasureUtils.getTimeSlot(MeasurementType.General, cal.getTimeInMillis(), UploadManager.getTimeSettings(context), IntervalHours.OneHour));
        // The minute stays at 30 from the earlier set call, so this checks 14:30.
        cal.set(Calendar.HOUR_OF_DAY, 14);
        assertArrayEquals(new int[]{MealPeriod.PC.getCode(), MeasureTiming.AfterLaunch.getCode()},
                MeasureUtils.getTimeSlot(MeasurementType.General, cal.getTimeInMillis(), UploadManager.getTimeSettings(context), IntervalHours.OneHour));
        cal.set(Calendar.HOUR_OF_DAY, 22);
        cal.set(Calendar.MINUTE, 45);
        assertArrayEquals(new int[]{MealPeriod.PM.getCode(), MeasureTiming.BedTime.getCode()},
                MeasureUtils.getTimeSlot(MeasurementType.General, cal.getTimeInMillis(), UploadManager.getTimeSettings(context), IntervalHours.OneHour));
    }
}
