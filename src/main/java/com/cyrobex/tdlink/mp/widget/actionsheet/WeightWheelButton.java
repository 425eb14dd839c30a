/*
 * Clicking the field opens a bottom sheet dialog, which is built on the first click and reused
 * afterwards. Each opening first calls the listener's onOpen, then rebuilds the rows from the unit
 * and value given to setValues, then shows the sheet. Row index, the values list and the kilogram
 * weight are tied together: row i is always MIN_KG + i kg, whatever the display unit. Because of
 * this, selectListener can turn a tapped row back into kg and lb without knowing the unit.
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
import android.widget.EditText;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that opens a one-wheel sheet of whole target weights, one row per kilogram, shown in
 * kg or in lb. A pick reports the weight in both units and dismisses; every dismissal then
 * reports 0, 0.
 */
public class WeightWheelButton extends EditText {
    /**
     * The bounds are inclusive, so the wheel has 181 rows, from index 0 (20 kg) to index 180 (200
     * kg).
     */
    private static final int MIN_KG = 20;
    private static final int MAX_KG = 200;

    private Dialog dialog;
    private WheelView wheelView;
    /** Row texts in the display unit; row i is MIN_KG + i kilograms. */
    private List<String> values;
    /**
     * This is in the display unit, not always kg. A value of 0 or less leaves the first row
     * preselected.
     */
    private int currentValue;
    private boolean isLb;
    private WeightResultListener resultListener;
    /**
     * Inside the anonymous listeners, "this" is the listener itself, so they use this reference to
     * pass the field to the result listener.
     */
    private WeightWheelButton self;

    public WeightWheelButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // A field that cannot take focus never brings up the keyboard, so a tap reaches the click
        // listener and opens the sheet instead.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setOnClickListener(clickListener);
        self = this;
    }

    /**
     * A whole-kilogram weight as shown in the given unit, e.g. 72 kg is "72" or "158" (lb).
     */
    public static String formatValue(int kgValue, boolean isLb) {
        // The lb text uses the "###" pattern, which has no decimal digits. This lets initWheel and
        // selectListener parse every row with Integer.valueOf.
        return isLb ? NumberUtils.formatDecimal(MeasureUtils.kgToLb(kgValue), "###") : String.valueOf(kgValue);
    }

    private void initWheel() {
        // The wheel lives in the dialog's content, so the dialog must already exist; showDialog
        // creates it before calling this.
        wheelView = dialog.findViewById(R.id.wv);
        wheelView.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Center);

        // The rows are rebuilt on every opening, so a unit change made through setValues shows up
        // the next time the sheet opens.
        values = new ArrayList<String>();
        for (int kg = MIN_KG; kg <= MAX_KG; kg++) {
            values.add(formatValue(kg, isLb));
        }
        wheelView.setViewAdapter(new WeightValueAdapter(getContext(), values));
        wheelView.setVisibleItems(5);
        wheelView.setCurrentItem(0);
        // The row nearest the current value, which is in the display unit.
        if (currentValue > 0) {
            // This is a linear nearest search. The strict less-than keeps the earlier row on a
            // tie, and out-of-range values snap to an end. For example, in kg, 72 goes to row 52,
            // 250 goes to row 180, and 10 goes to row 0.
            int index = 0;
            for (int i = 1; i < values.size(); i++) {
                if (Math.abs(Integer.valueOf(values.get(i)) - currentValue) < Math.abs(Integer.valueOf(values.get(index)) - currentValue)) {
                    index = i;
                }
            }
            wheelView.setCurrentItem(index);
        }
        // The dialog, and so the wheel, is reused across openings. Adding the listener only once
        // keeps a single tap from reporting twice.
        if (wheelView.getClickingListeners().size() <= 0) {
            wheelView.addClickingListener(selectListener);
        }
    }

    private OnItemSelectedListener selectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelView wheel, int index) {
            // An index past the last row is ignored, and the sheet stays open.
            if (index < wheel.getViewAdapter().getItemsCount()) {
                // A pick equal to the value shown sends nothing but the dismissal.
                if (Integer.valueOf(values.get(index)) != currentValue && resultListener != null) {
                    // Example: row 52 is 72 kg. The lb figure is the same whole number the lb rows
                    // would show, parsed back from formatValue.
                    int kg = MIN_KG + index;
                    resultListener.onValueSelected(self, kg, Integer.valueOf(formatValue(kg, true)));
                }
                dialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onValueSelected(self, 0, 0);
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(v);
        }
    };

    private void showDialog(View v) {
        if (dialog == null) {
            // The dialog takes the clicked view's context and gets its dismiss listener here,
            // once, on the first click.
            dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        // onOpen runs before initWheel. A listener can therefore call setValues from onOpen, and
        // the rows and preselected row will follow it.
        if (resultListener != null) resultListener.onOpen(self);
        initWheel();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        // Bottom gravity with full width and wrapped height places the dialog as a sheet along the
        // bottom edge.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void dismiss() {
        // Before the first click there is no dialog, so this does nothing.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The weight shown in the field, in lb when isLb is set, else in kg.
     */
    public void setValues(int current, boolean isLb) {
        // No range check is made here; a value outside the rows is snapped to the nearest end row
        // when the sheet opens.
        currentValue = current;
        this.isLb = isLb;
    }

    public void setOnResultListener(WeightResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public static interface WeightResultListener {
        void onOpen(WeightWheelButton view);

        void onValueSelected(WeightWheelButton view, int kgValue, int lbValue);
    }

    private class WeightValueAdapter extends ArrayWheelAdapter {

        /**
         * This is the same list object as the outer values field, so the adapter's row texts and
         * the index mapping in selectListener always agree.
         */
        private List<String> items;

        public WeightValueAdapter(Context context, List<String> values) {
            super(context, R.layout.note_wheel_widget_item, 0);
            items = values;
            setItemTextResource(R.id.tv_content);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items.get(index);
        }
    }
}
