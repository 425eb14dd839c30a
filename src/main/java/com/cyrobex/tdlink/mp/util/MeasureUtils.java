/*
 * Turns the time of a reading into a meal-period and timing slot, using a daily schedule of wake,
 * meal and sleep times, and converts and formats health readings in the user's chosen units.
 * getTimeSlot parses the schedule and tests a chain of private time windows in fixed order; the
 * first match decides the slot. Unit getters read preferences through PreferenceUtils, where any
 * stored value other than "0" selects the alternate unit. The format methods expect the base unit
 * (mg/dL, mmHg, Celsius, kg), convert with the matching helper, and format through
 * NumberUtils.formatDecimal.
 */
package com.cyrobex.tdlink.mp.util;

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

import java.util.Calendar;
import java.util.Map;

public class MeasureUtils {
	
	/**
	 * Returns a two-element array: a MealPeriod code, then a MeasureTiming code. General readings
	 * get a slot from the current window. AC readings always get the before-meal slot and PC
	 * readings the after-meal slot of the nearest meal.
	 */
	public static int[] getTimeSlot(MeasurementType mpt, long now, Map<String, String> config, IntervalHours interval) {
		// QC returns {-1, -1} before the config is read, so QC needs no schedule entries.
		if (mpt == MeasurementType.QC)
			return new int[] { -1, -1 };

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);

		// Only hour and minute are kept, so curTime counts whole minutes since midnight in the
		// same scale as the parsed schedule times.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int mins = cal.get(Calendar.MINUTE);

		long curTime = DateUtils.toMillis(hour, mins);
		// Each of the five keys must be present as "H:mm". A missing key makes parseTimeOfDay call
		// split on null, which throws NullPointerException, and non-digits throw
		// NumberFormatException.
		long getUpTime = parseTimeOfDay(config.get("GET_UP_TIME"));
		long breakfastTime = parseTimeOfDay(config.get("BREAKFAST_TIME"));
		long lunchTime = parseTimeOfDay(config.get("LUNCH_TIME"));
		long dinnerTime = parseTimeOfDay(config.get("DINNER_TIME"));
		long sleepTime = parseTimeOfDay(config.get("SLEEP_TIME"));

		// Stays null until a window matches. Each later block checks for null first, so where
		// windows overlap, the earlier check wins.
		int[] timeSlot = null;

		// night detection
		if (isNightWindow(curTime, getUpTime, sleepTime)) {

			// Night covers just after midnight through get-up time, and from one minute past sleep
			// time on. With get-up 06:00 and sleep 22:00, both 05:00 and 23:30 land here.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
				timeSlot[0] = MealPeriod.AM.getCode();
				timeSlot[1] = MeasureTiming.Midnight.getCode();
				break;
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeBreakfast.getCode();
				break;
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterBreakfast.getCode();
				break;
			}
		}

		// before breakfast
		if (timeSlot == null && isBeforeBreakfastWindow(curTime, getUpTime, breakfastTime, interval)) {

			// With get-up 06:00, breakfast 07:00 and interval.getHours() of 1, this window is
			// after 06:00 up to 08:00. A General reading at 07:30 becomes AC / BeforeBreakfast.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeBreakfast.getCode();
				break;
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterBreakfast.getCode();
				break;
			}
		}

		// after breakfast
		if (timeSlot == null && isInBreakfastWindow(curTime, breakfastTime, lunchTime, interval)) {

			// With breakfast 07:00, lunch 12:00 and 1 interval hour, this window is after 08:00 up
			// to 11:00. A General reading at 10:00 becomes PC / AfterBreakfast.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterBreakfast.getCode();
				break;
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeBreakfast.getCode();
				break;
			}
		}

		// before lunch
		if (timeSlot == null && isBeforeLunchWindow(curTime, lunchTime, interval)) {

			// Runs from one hour before lunch to interval hours after it: 11:00 to 13:00 with
			// lunch at 12:00. A General reading at 11:30 becomes AC / BeforeLaunch.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeLaunch.getCode();
				break;
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterLaunch.getCode();
				break;
			}
		}

		// after lunch
		if (timeSlot == null && isInLunchWindow(curTime, lunchTime, dinnerTime, interval)) {

			// With lunch 12:00, dinner 18:00 and 1 interval hour, this covers after 13:00 up to
			// 17:00.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterLaunch.getCode();
				break;
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeLaunch.getCode();
				break;
			}
		}

		// before dinner
		if (timeSlot == null && isBeforeDinnerWindow(curTime, dinnerTime, interval)) {

			// With dinner at 18:00 and 1 interval hour, this covers after 17:00 up to 19:00.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeDinner.getCode();
				break;
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterDinner.getCode();
				break;
			}
		}

		// after dinner
		if (timeSlot == null && isInDinnerWindow(curTime, dinnerTime, sleepTime, interval)) {

			// With dinner 18:00, sleep 22:00 and 1 interval hour, this covers after 19:00 up to
			// 21:00.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterDinner.getCode();
				break;
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeDinner.getCode();
				break;
			}
		}

		// before sleep
		if (timeSlot == null && isBedtimeWindow(curTime, sleepTime)) {

			// Reached only for the hour before sleep that the dinner windows left unclaimed. Only
			// General gets the distinct PM / BedTime slot here.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
				timeSlot[0] = MealPeriod.PM.getCode();
				timeSlot[1] = MeasureTiming.BedTime.getCode();
				break;
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeDinner.getCode();
				break;
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterDinner.getCode();
				break;
			}
		}

		// default
		if (timeSlot == null) {
			// Catches any minute no window covered, such as when the schedule times are out of
			// order, and gives the same slots as night.
			timeSlot = new int[2];
			switch (mpt) {
			case General:
				timeSlot[0] = MealPeriod.AM.getCode();
				timeSlot[1] = MeasureTiming.Midnight.getCode();
				break;
			case AC:
				timeSlot[0] = MealPeriod.AC.getCode();
				timeSlot[1] = MeasureTiming.BeforeBreakfast.getCode();
				break;
			case PC:
				timeSlot[0] = MealPeriod.PC.getCode();
				timeSlot[1] = MeasureTiming.AfterBreakfast.getCode();
				break;
			}
		}

		return timeSlot;
	}

	public static double calculateBmi(Context context, double weight) {
		double BMI = 0;
		// HEIGHT is read as an int in centimetres, 170 if unset. A value stored under another type
		// makes SharedPreferences throw ClassCastException.
		int heightInCm = (Integer) PreferenceUtils.getPreference(context, "HEIGHT", 170);

		if (heightInCm > 0) {
			double man = Math.pow(heightInCm / 100.0, 2.0);
			// Rounds to one decimal: weight 70 at 170 cm gives 70 / 2.89 = 24.22, then 242.2
			// rounds to 242, which becomes 24.2. A height of zero or below returns 0.
			BMI = Math.round(weight / man * 10.0);
			BMI /= 10.0;
		}

		return BMI;
	}

	public static double mgdLToMmolL(double mgdl) {
		double mmol = mgdl / 18.0;
		// Truncates rather than rounds to one decimal: 100 mg/dL gives 5.555, then 55.55 floors to
		// 55, which becomes 5.5.
		mmol = Math.floor(mmol * 10) / 10;

		return mmol;
	}

	public static float celsiusToFahrenheit(double celsius) {
		celsius *= 100;

		// Works in hundredths: 37 becomes 3700, then 3700 * 1.8 + 3200 = 9860, which becomes 98.6.
		float fahrenheit = (float) ((celsius * 18.0 / 10.0) + 3200.0) / 100.0f;

		return fahrenheit;
	}

	public static double kgToLb(double kg) {
		kg *= 10;
		// Computes kg * 2.2 rounded to one decimal: 70.3 becomes 703, then 15466 + 5 = 15471,
		// which becomes 1547.1.
		double lb = (kg * 22.0) + 5;
		lb /= 10.0f;

		// Dropping the fraction after the +5 rounds half up for positive weights: 1547.1 becomes
		// 1547, which becomes 154.7.
		lb = (int) lb;
		lb = (float) lb / 10.0f;

		return lb;
	}

	public static double mmHgToKpa(double mmhg) {
		double kpa = mmhg / 7.50;
		// Floors to one decimal: 120 mmHg gives 16.0 kPa, and 100 mmHg gives 13.33, which becomes
		// 13.3.
		kpa = Math.floor(kpa * 10) / 10;

		return kpa;
	}

	public static MeasurementType getMealType(int code) {
		MeasurementType measure = null;

		// Codes 0 to 3 map to General, AC, PC and QC. Any other code returns null.
		switch (code) {
		case 0:
			measure = MeasurementType.General;
			break;
		case 1:
			measure = MeasurementType.AC;
			break;
		case 2:
			measure = MeasurementType.PC;
			break;
		case 3:
			measure = MeasurementType.QC;
			break;
		}

		return measure;
	}

	public static IntervalHours getTimeInterval(float intervalHours) {
		IntervalHours interval = IntervalHours.OneHour;

		// Only exactly 0.5 and exactly 1 match. Every other value, such as 0 or 1.5, becomes
		// TwoHours.
		if (intervalHours == 0.5f) {
			interval = IntervalHours.HalfHour;
		} else if (intervalHours == 1) {
			interval = IntervalHours.OneHour;
		} else {
			interval = IntervalHours.TwoHours;
		}

		return interval;
	}

	public static GlucoseUnit getGlucoseUnit(Context context) {
		GlucoseUnit glcUnit = GlucoseUnit.mgdL;

		// The stored value goes through String.valueOf, so only the text "0" keeps mg/dL.
		String uoM = String.valueOf(PreferenceUtils.getPreference(context, "GLUCOSE_UNIT", "0"));
		if (!uoM.equals("0")) {
			glcUnit = GlucoseUnit.mmolL;
		}

		return glcUnit;
	}

	public static String formatGlucose(double gValue, GlucoseUnit gUnit, Resources resource) {
		String format = "", result = "";

		// gValue must be in mg/dL. For mmol/L it is first floored to one decimal, so 100 formats
		// as "5.5", and for mg/dL it formats as "100".
		switch (gUnit) {
		case mgdL:
			format = "###";
			break;
		case mmolL:
			format = "#0.0";
			gValue = mgdLToMmolL(gValue);
			break;
		default:
			return "";
		}

		result = NumberUtils.formatDecimal(gValue, format);

		return result;
	}

	public static PressureUnit getPressureUnit(Context context) {
		PressureUnit pUnit = PressureUnit.mmHg;

		String uoM = String.valueOf(PreferenceUtils.getPreference(context, "PRESSURE_UNIT", "0"));
		if (!uoM.equals("0")) {
			pUnit = PressureUnit.Kpa;
		}

		return pUnit;
	}

	public static String formatPressure(double pValue, PressureUnit pUnit, Resources resource) {
		String format = "", result = "";

		// pValue must be in mmHg. For kPa, 120 formats as "16.0".
		switch (pUnit) {
		case mmHg:
			format = "###";
			break;
		case Kpa:
			format = "#0.0";
			pValue = mmHgToKpa(pValue);
			break;
		default:
			return "";
		}

		result = NumberUtils.formatDecimal(pValue, format);

		return result;
	}

	private static long parseTimeOfDay(String timeOfDay) {
		String[] hourMinSplit = timeOfDay.split(":");
		// "07:30" splits into 7 and 30. Anything after a second colon is ignored.
		int hourOfDay = Integer.parseInt(hourMinSplit[0]);
		int minuteOfDay = Integer.parseInt(hourMinSplit[1]);

		return DateUtils.toMillis(hourOfDay, minuteOfDay);
	}

	private static boolean isNightWindow(long curTime, long getUpTime, long sleepTime) {
		// curTime 0, exactly 00:00, is excluded here and falls through to the later checks.
		return (curTime > 0 && curTime <= getUpTime) || (curTime >= sleepTime + 60 * 1000);
	}

	private static boolean isBedtimeWindow(long curTime, long sleepTime) {
		// Covers the hour before sleep, inclusive of sleep time itself: with sleep 22:00, after
		// 21:00 up to 22:00.
		return curTime > (sleepTime - 1 * 60 * 60 * 1000) && curTime <= sleepTime;
	}

	private static boolean isBeforeBreakfastWindow(long curTime, long getUpTime, long breakfastTime,
			IntervalHours interval) {
		// The window ends interval hours after breakfast rather than at breakfast, so early
		// post-meal minutes still count as before breakfast.
		breakfastTime += (interval.getHours() * 1 * 60 * 60 * 1000);

		return curTime > getUpTime && curTime <= breakfastTime;
	}

	private static boolean isInBreakfastWindow(long curTime, long breakfastTime, long lunchTime, IntervalHours interval) {
		// After-meal windows start interval hours past the meal and end one hour before the next
		// one.
		breakfastTime += (interval.getHours() * 1 * 60 * 60 * 1000);
		lunchTime = lunchTime - (1 * 60 * 60 * 1000);

		return curTime > breakfastTime && curTime <= lunchTime;
	}

	private static boolean isInLunchWindow(long curTime, long lunchTime, long dinnerTime, IntervalHours interval) {
		lunchTime += (interval.getHours() * 1 * 60 * 60 * 1000);
		dinnerTime = dinnerTime - (1 * 60 * 60 * 1000);

		return curTime > lunchTime && curTime <= dinnerTime;
	}

	private static boolean isBeforeDinnerWindow(long curTime, long dinnerTime, IntervalHours interval) {
		// Before-meal windows run from one hour before the meal to interval hours after it.
		long beforeDinnerStart = dinnerTime - (1 * 60 * 60 * 1000);
		dinnerTime += (interval.getHours() * 1 * 60 * 60 * 1000);

		return curTime > beforeDinnerStart && curTime <= dinnerTime;
	}

	private static boolean isBeforeLunchWindow(long curTime, long lunchTime, IntervalHours interval) {
		long beforeLunch = (long) (lunchTime + (interval.getHours() * 1 * 60 * 60 * 1000));
		long beforeLunchStart = lunchTime - (1 * 60 * 60 * 1000);

		return curTime > beforeLunchStart && curTime <= beforeLunch;
	}

	private static boolean isInDinnerWindow(long curTime, long dinnerTime, long sleepTime, IntervalHours interval) {
		dinnerTime += (interval.getHours() * 1 * 60 * 60 * 1000);
		sleepTime = sleepTime - (1 * 60 * 60 * 1000);

		return curTime > dinnerTime && curTime <= sleepTime;
	}
	
	public static TemperatureUnit getTemperatureUnit(Context context) {

		TemperatureUnit tUnit = TemperatureUnit.Celsius;

		// Stored under "TM_UNIT"; any value other than "0" selects Fahrenheit.
		String uoM = String.valueOf(PreferenceUtils.getPreference(context, "TM_UNIT", "0"));
		if (!uoM.equals("0")) {
			tUnit = TemperatureUnit.Fahrenheit;
		}

		return tUnit;
	}
	
	public static String formatTemperature(double tValue, TemperatureUnit tUnit, Resources resource, boolean isCalibration) {
		String format = "", result = "";

		// The Lo and Hi limits are tested on the Celsius input before any conversion, so they hold
		// for both units.
		boolean isInLowRange = tValue <= 19.99;
		boolean isInHighRange = tValue >= 45.01;

		if (isInLowRange) {
			result = "Lo";
		} else if (isInHighRange) {
			result = "Hi";
		} else {
			switch (tUnit) {
			case Celsius:
				format = "#0.0";
				break;
			case Fahrenheit:
				format = "#0.0";
				// 37.0 °C formats as "98.6" in Fahrenheit.
				tValue = celsiusToFahrenheit(tValue);
				break;
			default:
				return "";
			}

			result = NumberUtils.formatDecimal(tValue, format);
		}

		return result;
	}
	
	public static WeightUnit getWeightUnit(Context context) {
		WeightUnit wUnit = WeightUnit.kg;

		String uoM = String.valueOf(PreferenceUtils.getPreference(context, "WEIGHT_UNIT", "0"));
		if (!uoM.equals("0")) {
			wUnit = WeightUnit.lb;
		}

		return wUnit;
	}

	public static String formatWeight(double wValue, WeightUnit wUnit, Resources resource) {
		String format = "", result = "";

		// wValue must be in kg. For lb, 70.3 formats as "154.7".
		switch (wUnit) {
		case kg:
			format = "##0.0";
			break;
		case lb:
			format = "#0.0";
			wValue = kgToLb(wValue);
			break;
		default:
			return "";
		}

		result = NumberUtils.formatDecimal(wValue, format);

		return result;
	}

	public static String formatWeightWithPattern(double wValue, WeightUnit wUnit, Resources resource, String format) {
		String result = "";

		// The caller supplies the pattern. A unit other than kg or lb returns an empty string.
		switch (wUnit) {
		case kg:
			result = NumberUtils.formatDecimal(wValue, format);
			break;
		case lb:
			wValue = kgToLb(wValue);
			result = NumberUtils.formatDecimal(wValue, format);
			break;
		}

		return result;
	}
}
