/*
 * Reads and writes typed values in a single private SharedPreferences file, named the same in
 * every method. The getter picks the typed SharedPreferences call from the runtime class of the
 * default, and the setter from the runtime class of the value. Only Boolean, Float, Integer, Long
 * and String are supported, and anything else throws a RuntimeException.
 */
package com.cyrobex.tdlink.mp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
	public static boolean hasPreference(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);
		return preferences.contains(key);
	}

	/**
	 * The result is boxed, so callers cast it back, for example (Integer). A null default throws
	 * NullPointerException at getClass, and a key stored under a different type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static Object getPreference(Context context, String key, Object defaultValue) {
		// The checks compare exact classes, so a subclass of one of these types is not matched and
		// ends in "Restore fail".
		if (defaultValue.getClass() == Boolean.class) {
			boolean retVal = ((Boolean) defaultValue).booleanValue();
			SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);
			retVal = preferences.getBoolean(key, (Boolean) defaultValue);
			return retVal;
		} else if (defaultValue.getClass() == Float.class) {
			float retVal = ((Float) defaultValue).floatValue();
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);
			retVal = preferences.getFloat(key, (Float) defaultValue);
			return retVal;
		} else if (defaultValue.getClass() == Integer.class) {
			int retVal = ((Integer) defaultValue).intValue();
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);
			retVal = preferences.getInt(key, (Integer) defaultValue);
			return retVal;
		} else if (defaultValue.getClass() == Long.class) {
			long retVal = ((Long) defaultValue).longValue();
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);
			retVal = preferences.getLong(key, (Long) defaultValue);
			return retVal;
		} else if (defaultValue.getClass() == String.class) {
			String retVal = (String) defaultValue;
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);
			retVal = preferences.getString(key, (String) defaultValue);
			return retVal;
		}

		// Reached for any default of an unsupported type, such as Double.
		throw new RuntimeException("Restore fail");
	}

	public static void setPreference(Context context, String key, Object value) {
		SharedPreferences.Editor edit;

		// A null value matches no instanceof check and ends in "Save fail".
		if (value instanceof Boolean) {
			boolean val = (Boolean) value;
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);

			edit = preferences.edit().putBoolean(key, val);
		} else if (value instanceof Float) {
			float val = (Float) value;
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);

			edit = preferences.edit().putFloat(key, val);
		} else if (value instanceof Integer) {
			int val = (Integer) value;
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);

			edit = preferences.edit().putInt(key, val);
		} else if (value instanceof Long) {
			long val = (Long) value;
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);

			edit = preferences.edit().putLong(key, val);
		} else if (value instanceof String) {
			String val = (String) value;
			final SharedPreferences preferences = context.getSharedPreferences("com.cyrobex.tdlink.mp_preferences", Context.MODE_PRIVATE);

			edit = preferences.edit().putString(key, val);
		} else {
			throw new RuntimeException("Save fail");
		}

		// commit writes synchronously before returning. Its boolean result is not checked.
		edit.commit();
	}
}
