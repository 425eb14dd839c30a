/*
 * Shows a bottom dialog with two linked wheels for picking a temperature range, a lower and an
 * upper bound, in Celsius tenths or, in unit mode, whole Fahrenheit degrees. On each open,
 * buildValues regenerates the label lists, updateFirstWheel fills the first wheel, and
 * updateSecondWheel fills the second with only the values above the first wheel's pick. Finishing
 * a scroll on the first wheel rebuilds the second, and a tap on either wheel reports both picks
 * through OnResultListener and closes the dialog. setValues must run before the dialog opens so
 * that the range and step are set.
 */
package com.cyrobex.tdlink.mp.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelScrollListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class TMWheelButton extends AEditText {

	/**
	 * The lowest and highest Celsius values come from the last and first label entries, so that
	 * array is read as descending.
	 */
	private static final float minValue = Float.valueOf(ChartLabels.temperatureLabels[ChartLabels.temperatureLabels.length - 1]);
	private static final float maxValue = Float.valueOf(ChartLabels.temperatureLabels[0]);

	/**
	 * Celsius labels, one per 0.1 degree step, formatted with one decimal.
	 */
	private List<String> values;
	/**
	 * Fahrenheit labels with consecutive duplicates dropped, so its indices do not line up with
	 * values.
	 */
	private List<String> unitValues;
	/**
	 * Fahrenheit label for each entry of values at the same index; neighbouring entries can share
	 * one label.
	 */
	private List<String> formattedValues;

	private Dialog dialog;
	private WheelView firstWheel;
	private WheelView secondWheel;
	private boolean unitMode;
	private OnResultListener resultListener;
	/**
	 * Initial picks from setValues, compared directly with wheel labels, so in unit mode they are
	 * used as Fahrenheit; picking on the wheels does not update them.
	 */
	private float firstValue;
	private float secondValue;
	/**
	 * Bounds and spacing for the current unit; step turns a value offset into a wheel index.
	 */
	private float rangeMin;
	private float rangeMax;
	private float step;

	/**
	 * Reports only when the tapped item or the other wheel's current item differs from the values
	 * given to setValues, and dismisses whenever the index is in range.
	 */
	private OnItemSelectedListener itemListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(WheelView wheel, int index) {
			if (index < wheel.getViewAdapter().getItemsCount()) {
				double oldValue = wheel.getId() == R.id.wv_1 ? firstValue : secondValue;
				double newValue = NumberUtils.parseNumber(((ValueAdapter) wheel.getViewAdapter()).getItemText(index).toString());
				// The other wheel may have been scrolled to a new value before this tap.
				WheelView otherWheel = wheel.getId() == R.id.wv_1 ? secondWheel : firstWheel;
				double otherOldValue = wheel.getId() == R.id.wv_1 ? secondValue : firstValue;
				double otherNewValue = NumberUtils.parseNumber(((ValueAdapter) otherWheel.getViewAdapter()).getItemText(otherWheel.getCurrentItem()).toString());
				if (newValue != oldValue || otherNewValue != otherOldValue) {
					ValueAdapter adapter1 = (ValueAdapter) firstWheel.getViewAdapter();
					ValueAdapter adapter2 = (ValueAdapter) secondWheel.getViewAdapter();
					if (resultListener != null) {
						double f = NumberUtils.parseNumber(adapter1.getItemText(firstWheel.getCurrentItem()).toString());
						double t = NumberUtils.parseNumber(adapter2.getItemText(secondWheel.getCurrentItem()).toString());
						// Maps each pick back to an index in the full per-step lists, by its
						// Celsius label or, in unit mode, its Fahrenheit label, where indexOf
						// returns the lowest Celsius step that rounds to that degree. The listener
						// then gets Celsius floats from values and Fahrenheit whole degrees from
						// formattedValues at those indices.
						int findex = (!unitMode ? values : formattedValues).indexOf(
								NumberUtils.formatDecimal(f, !unitMode ? "#0.0" : "###"));
						int tindex = (!unitMode ? values : formattedValues).indexOf(
								NumberUtils.formatDecimal(t, !unitMode ? "#0.0" : "###"));
						resultListener.onResult(self,
								(float) NumberUtils.parseNumber(values.get(findex)),
								(float) NumberUtils.parseNumber(values.get(tindex)),
								Integer.valueOf(formattedValues.get(findex)),
								Integer.valueOf(formattedValues.get(tindex)));
					}
				}
				// Dismissing fires dismissListener, so an all-zero result follows any real one.
				dialog.dismiss();
			}
		}
	};

	private WheelScrollListener scrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Only the first wheel drives the second. Its adapter starts at index 0 of the source
			// list, so the wheel index reads that list directly.
			if (wheel.getId() == R.id.wv_1) {
				double f = NumberUtils.parseNumber((String) (unitMode ? unitValues : values).get(wheel.getCurrentItem()));
				updateSecondWheel(f);
			}
		}
	};

	/**
	 * Every close, by tap, outside touch or dismiss(), reports zeros for all four values.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				resultListener.onResult(self, 0, 0, 0, 0);
			}
		}
	};

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(v);
		}
	};

	private TMWheelButton self;

	public TMWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(clickListener);
		self = this;
	}

	public void setIsUnit_F(boolean on) {
		unitMode = on;
	}

	public void setOnResultListener(OnResultListener listener) {
		resultListener = listener;
	}

	/**
	 * Fahrenheit bounds are converted from the Celsius ones, while fValue and tValue are stored as
	 * given.
	 */
	public void setValues(float fValue, float tValue, boolean isUnitF) {
		firstValue = fValue;
		secondValue = tValue;
		unitMode = isUnitF;
		rangeMin = minValue;
		rangeMax = maxValue;
		step = 0.1f;
		if (isUnitF) {
			rangeMin = MeasureUtils.celsiusToFahrenheit(rangeMin);
			rangeMax = MeasureUtils.celsiusToFahrenheit(rangeMax);
			step = 1;
		}
	}

	private void updateFirstWheel() {
		// Runs on every open; the dialog and its wheels are reused, so listeners are attached only
		// when the wheel has none.
		firstWheel = dialog.findViewById(R.id.wv_1);
		firstWheel.setLabel(getContext().getResources().getString(R.string.min), (int) getTextSize());

		buildValues();
		// trimLast drops the top value so the second wheel keeps at least one higher value to
		// offer.
		ValueAdapter adapter1 = createAdapter(unitMode ? unitValues : values, 0, true);
		firstWheel.setViewAdapter(adapter1);
		firstWheel.setVisibleItems(5);
		firstWheel.setCurrentItem(0);

		if (adapter1.getItemsCount() > 0) {
			if (firstValue >= rangeMin) {
				// Converts the stored value into a step offset from rangeMin; the small addend
				// absorbs float error before truncation. Example: rangeMin 30.0, firstValue 31.2,
				// step 0.1 gives (1.2 + 0.09) / 0.1 = 12.9, index 12, label 31.2. A value below
				// rangeMin leaves the wheel at index 0.
				int fi = !unitMode ? (int) ((firstValue - rangeMin + .09f) / step) : (int) ((firstValue - rangeMin + 0.9f) / step);
				if (firstWheel.getCurrentItem() != fi) {
					firstWheel.setCurrentItem(fi);
				}
			}
			int fromIndex = firstWheel.getCurrentItem();
			double f = NumberUtils.parseNumber((unitMode ? unitValues : values).get(fromIndex));
			updateSecondWheel(f);
		}

		if (firstWheel.getClickingListeners().size() <= 0) {
			firstWheel.addClickingListener(itemListener);
			firstWheel.addScrollingListener(scrollListener);
		}
	}

	private void updateSecondWheel(double f) {
		secondWheel = dialog.findViewById(R.id.wv_2);
		secondWheel.setLabel(getContext().getResources().getString(R.string.max), (int) getTextSize());

		ValueAdapter adapter2 = (ValueAdapter) secondWheel.getViewAdapter();
		// The previous adapter holds the current upper pick; showDialog clears adapters before
		// each open, so on opening secondValue is used instead.
		double t = adapter2 != null ? NumberUtils.parseNumber(adapter2.getItemText(secondWheel.getCurrentItem()).toString())
				: secondValue;
		adapter2 = createAdapter(unitMode ? unitValues : values, f, false);
		secondWheel.setViewAdapter(adapter2);
		secondWheel.setVisibleItems(5);
		secondWheel.setCurrentItem(0);

		// Same rounding as the first wheel, measured from the new first entry; below it the wheel
		// stays at 0. Example: items start at 31.3 and t is 33.0 gives (1.7 + 0.09) / 0.1 = 17.9,
		// index 17, label 33.0.
		if (adapter2.getItemsCount() > 0 && t >= NumberUtils.parseNumber(adapter2.getItemText(0).toString())) {
			int tti = !unitMode ?
					(int) ((t - NumberUtils.parseNumber(adapter2.getItemText(0).toString()) + .09f) / step) :
					(int) ((t - NumberUtils.parseNumber(adapter2.getItemText(0).toString()) + 0.9f) / step);
			secondWheel.setCurrentItem(tti);
		}
		if (secondWheel.getClickingListeners().size() <= 0) {
			secondWheel.addClickingListener(itemListener);
			secondWheel.addScrollingListener(scrollListener);
		}
	}

	/**
	 * A Fahrenheit label goes into unitValues only when it differs from the previous step's, so
	 * each degree appears once.
	 */
	private void buildValues() {
		values = new ArrayList<String>();
		unitValues = new ArrayList<String>();
		formattedValues = new ArrayList<String>();
		float v = minValue;
		String pFValue = "";
		// The loop adds 0.1f each pass, so v drifts. Stopping half a step past maxValue keeps the
		// final label despite accumulated float error.
		while (v <= maxValue + 0.05f) {
			values.add(NumberUtils.formatDecimal(v, "#0.0"));
			String f = NumberUtils.formatDecimal(MeasureUtils.celsiusToFahrenheit((double) v), "###");
			formattedValues.add(f);
			if (!pFValue.equals(f)) {
				unitValues.add(NumberUtils.formatDecimal(MeasureUtils.celsiusToFahrenheit((double) v), "###"));
			}
			pFValue = f;
			v += 0.1f;
		}
	}

	/**
	 * Copies the entries after selectedValue's label. If selectedValue is zero or negative, or its
	 * label is absent, fi stays -1 and copying starts at index 0.
	 */
	private ValueAdapter createAdapter(List<String> originValues, double selectedValue, boolean trimLast) {
		List<String> e = new ArrayList<String>();

		int fi = -1;
		if (selectedValue > 0) {
			// Formatted like the list entries so indexOf can match the label.
			fi = originValues.indexOf(NumberUtils.formatDecimal(selectedValue, !unitMode ? "#0.0" : "###"));
		}
		int c = !trimLast ? originValues.size() : originValues.size() - 1;
		while (++fi < c) {
			e.add(originValues.get(fi));
		}
		return new ValueAdapter(getContext(), e);
	}

	private void showDialog(View parent) {
		if (dialog == null) {
			dialog = new Dialog(parent.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel_2);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		if (resultListener != null) {
			resultListener.onOpen(self);
		}

		// Clearing both adapters makes updateSecondWheel fall back to secondValue rather than the
		// pick from the previous open.
		if (firstWheel != null && secondWheel != null) {
			firstWheel.setViewAdapter(null);
			secondWheel.setViewAdapter(null);
		}

		updateFirstWheel();

		// Animation is set before show; gravity and full-width layout are applied to the window
		// after show.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * onOpen fires before the wheels are filled; in onResult the last two arguments are Fahrenheit
	 * whole degrees, not list positions.
	 */
	public interface OnResultListener {
		void onOpen(TMWheelButton button);

		void onResult(TMWheelButton button, float tempFrom, float tempTo, int fIndex, int tIndex);
	}

	private class ValueAdapter extends ArrayWheelAdapter {

		private List<String> items;

		public ValueAdapter(Context context, List<String> items) {
			super(context, R.layout.note_wheel_widget_item, 0);
			this.items = items;
			setItemTextResource(R.id.tv_content);
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items.get(index);
		}

		@Override
		protected int getItemResource(int index) {
			return 0;
		}
	}
}
