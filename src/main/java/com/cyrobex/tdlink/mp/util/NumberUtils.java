/*
 * Provides stateless numeric helpers: guarded division, feet/inch and centimetre conversions,
 * percent and decimal formatting with fixed rounding modes, locale-aware parsing, a hex byte
 * string, an in-place quicksort and scaled rounding. roundToInt builds on formatPercent, and
 * sortAscending drives the private quickSort, partition and swap trio.
 */
package com.cyrobex.tdlink.mp.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class NumberUtils {
	
	public static double safeDivide(double numerator, double denominator) {
		// Returns 0 whenever either side is zero or negative, so the result is never negative and
		// never divides by zero.
		if (numerator <= 0 || denominator <= 0)
			return 0;
		else {
			double factor = numerator / denominator;
			return factor;
		}
	}

	public static float feetInchesToCm(int feet, int inch) {
		// 5 ft 10 in gives 70 inches, times 2.54, which is 177.8 cm.
		double cm = roundTo(2.54 * ((feet * 12) + inch), 1);
		return (float) cm;
	}

	public static HashMap<String, Integer> cmToFeetInches(int cm) {
		double factor = 30.48;
		// 178 cm gives 5 ft (178 / 30.48 = 5.84), and the remainder 25.6 cm gives 10 in. Both
		// parts are truncated.
		int ft = (int) ((double) cm / factor);
		int inches = (int) (((double) cm % factor) / 2.54);

		HashMap<String, Integer> o = new HashMap<String, Integer>();
		o.put("FT", ft);
		o.put("IN", inches);

		return o;
	}

	public static int roundToInt(double number, int precision) {
		// The number is treated as a fraction and floored as a percent: 0.256 with precision 0
		// gives "25", which becomes 25.
		String str = formatPercent(number, precision, false);
		return Integer.parseInt(str);
	}

	public static String formatPercent(double number, int precision, boolean addSign) {
		NumberFormat decimaNumberFormat = DecimalFormat.getPercentInstance(Locale.US);
		// FLOOR rounding with precision 1 turns 0.1234 into "12.3%". With precision 0, the percent
		// instance's default of no fraction digits applies.
		decimaNumberFormat.setRoundingMode(RoundingMode.FLOOR);

		if (precision > 0) {
			decimaNumberFormat.setMaximumFractionDigits(precision);
			decimaNumberFormat.setMinimumFractionDigits(precision);
		} else {
			decimaNumberFormat.setParseIntegerOnly(true);
		}

		String percent = decimaNumberFormat.format(number);
		if (!addSign) {
			percent = percent.replace("%", "");
		}

		return percent;
	}

	public static double parseNumber(String value) {
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

		try {
			Number number = format.parse(value);
			return number.doubleValue();
		} catch (Exception ex) {
			// Any parse failure returns -1.
			return -1;
		}
	}

	public static String formatDecimal(double number, String pattern) {
		DecimalFormat decFormat = new DecimalFormat(pattern);
		// Rounds half up in the pattern's last digit: 24.25 with "#0.0" gives "24.3".
		decFormat.setRoundingMode(RoundingMode.HALF_UP);

		return decFormat.format(number);
	}

	public static String toHexByte(int val) {
		// Keeps the low 8 bits with no leading zero: 5 gives "5", and -1 gives "ff".
		return Integer.toHexString(val & 0xFF);
	}

	public static void sortAscending(int[] data) {
		// Sorts in place. An empty array calls quickSort(0, -1), which does nothing.
		quickSort(data, 0, data.length - 1);
	}

	/**
	 * Uses data[low] as the pivot. left and right scan toward each other, swapping out-of-place
	 * pairs, and the pivot is then swapped into right, which is returned as the split point.
	 */
	private static int partition(int[] data, int low, int high) {
		int left = low;
		int right = high + 1;

		while (true) {
			while (++left < data.length - 1 && data[left] < data[low])
				;
			while (--right > -1 && data[right] > data[low])
				;
			if (left >= right) {
				break;
			} else {
				swap(data, left, right);
			}
		}

		swap(data, low, right);
		return right;
	}

	private static void swap(int[] data, int left, int right) {
		int temp = data[left];
		data[left] = data[right];
		data[right] = temp;
	}

	private static void quickSort(int[] data, int low, int high) {
		if (low < high) {
			int split = partition(data, low, high);
			quickSort(data, low, split - 1);
			quickSort(data, split + 1, high);
		}
	}

	public static double roundTo(double value, int scale) {
		if (scale > 0)
			return (long) (value * Math.pow(10.0, scale) + 0.5) / Math.pow(10.0, scale);
		else if (scale == 0)
			return Math.round(value);
		else
			throw new RuntimeException("scale parameter must be positive or zero");
	}

}
