/*
 * Turns a non-focusable text field into a tap target that opens a bottom action sheet with two
 * linked wheels for a pressure range in mmHg or kPa, and reports the pick through
 * OnBpResultListener. setValues sets the unit mode, the values to preselect and the range
 * limits. showDialog builds the first wheel, which builds the second from the first wheel's value.
 * When the first wheel stops scrolling, the second is rebuilt so it lists only values above it.
 * Tapping an item in either wheel reports both wheels' values and dismisses, after which the
 * dismiss listener reports zeros.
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
import com.cyrobex.tdlink.mp.common.TextAlignment;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelScrollListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class BPWheelButton extends EditText {

    /**
     * Per instance, so each BPWheelButton keeps the range set by its own setValues call, which
     * populateValues uses for that instance.
     */
    private int minValue = 80;
    private int maxValue = 300;
    /**
     * Ten mmHg, or its kPa equivalent when metricUnits is set by setValues.
     */
    private double step;
    private boolean metricUnits;

    /**
     * Both lists are filled in the same loop, so index i in one is the same pressure as index i in
     * the other. The listeners rely on this to turn a kPa item back into its mmHg text.
     */
    private List<String> plainValues;
    private List<String> metricValues;

    private OnItemSelectedListener wheelChangedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(WheelView wheel, int position) {

            if (position < wheel.getViewAdapter().getItemsCount()) {

                boolean hasChangedValue = false;

                double temp = 0.0;
                double temp1 = 0.0;

                // Compares against the stored value for the tapped wheel: wv_1 uses selectedValue,
                // and any other id uses secondSelectedValue.
                switch (wheel.getId()) {

                    case R.id.wv_1:
                        temp = selectedValue;
                        break;

                    default:
                        temp = secondSelectedValue;
                        break;
                }

                temp1 = NumberUtils.parseNumber(((BPWheelAdapter)wheel.getViewAdapter()).getItemText(position).toString());
                // A tap on the value already held, with both wheels still on their stored values,
                // gives no report, only the dismissal.
                hasChangedValue = (temp1 != temp)
                        || (NumberUtils.parseNumber(((BPWheelAdapter) primaryWheel.getViewAdapter()).getItemText(primaryWheel.getCurrentItem()).toString()) != selectedValue)
                        || (NumberUtils.parseNumber(((BPWheelAdapter) secondaryWheel.getViewAdapter()).getItemText(secondaryWheel.getCurrentItem()).toString()) != secondSelectedValue);

                if (hasChangedValue) {

                    BPWheelAdapter adapter1 = (BPWheelAdapter) primaryWheel.getViewAdapter();
                    BPWheelAdapter adapter2 = (BPWheelAdapter) secondaryWheel.getViewAdapter();

                    if (resultListener != null) {

                        // Both numbers come from each wheel's current item, not from the tapped
                        // position, so a tap on either wheel reports the pair.
                        double tempNumber1 = NumberUtils.parseNumber(adapter1.getItemText(primaryWheel.getCurrentItem()).toString());
                        double tempNumber2 = NumberUtils.parseNumber(adapter2.getItemText(secondaryWheel.getCurrentItem()).toString());

                        int desiredIndex1, desiredIndex2;
                        double mmhgValue, kpaValue;

                        // The text is re-formatted with the pattern of the list the wheel shows,
                        // "###" for mmHg and "#0.0" for kPa, so indexOf finds the entry in the
                        // full list.
                        if (!metricUnits) {
                            desiredIndex1 = plainValues.indexOf(NumberUtils.formatDecimal(tempNumber1, "###"));
                        } else {
                            desiredIndex1 = metricValues.indexOf(NumberUtils.formatDecimal(tempNumber1, "#0.0"));
                        }

                        if (!metricUnits) {
                            desiredIndex2 = plainValues.indexOf(NumberUtils.formatDecimal(tempNumber2, "###"));
                        } else {
                            desiredIndex2 = metricValues.indexOf(NumberUtils.formatDecimal(tempNumber2, "#0.0"));
                        }

                        // Because the lists are index-aligned, the same indexes serve both units.
                        // kpaValue is the first wheel's kPa text, and mmhgValue is the kPa
                        // conversion of the second mmHg value minus 1.
                        kpaValue = NumberUtils.parseNumber(metricValues.get(desiredIndex1));
                        mmhgValue = MeasureUtils.mmHgToKpa(Integer.valueOf(plainValues.get(desiredIndex2)) - 1);

                        // The second value is reported minus 1, undoing the +1 in setValues. For
                        // example, setValues(120, 139, ...) stores 140, the wheel shows 140, and
                        // 139 is reported.
                        resultListener.onBpSelected(self, Integer.valueOf(plainValues.get(desiredIndex1)), (Integer.valueOf(plainValues.get(desiredIndex2)) - 1), kpaValue, mmhgValue);
                    }
                }

                // dismissListener then reports zeros after any values sent above.
                dialog.dismiss();
            }
        }
    };

    /**
     * Preselection targets in the current unit. secondSelectedValue holds the caller's second
     * value plus 1, converted to kPa in metric mode.
     */
    private double selectedValue, secondSelectedValue;
    /**
     * Range limits in the same unit as selectedValue. setupPrimaryWheel preselects only when
     * selectedValue is at least minSelectable.
     */
    private double minSelectable, maxSelectable;
    /**
     * Only a stop on wv_1 matters. Its adapter starts at the first entry of the full list, so its
     * current index is also the index into plainValues or metricValues, and the value read there
     * rebuilds the second wheel. Stops on wv_2 fall to the default branch and do nothing.
     */
    private WheelScrollListener scrollListener = new WheelScrollListener() {

        @Override
        public void onScrollingFinished(WheelView wheel) {

            switch (wheel.getId()) {

                case R.id.wv_1:

                    double tempNumber = NumberUtils.parseNumber((metricUnits) ? metricValues.get(wheel.getCurrentItem()) : plainValues.get(wheel.getCurrentItem()));
                    setupSecondaryWheel(tempNumber);

                    break;

                default:
                    break;
            }
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }
    };

    /**
     * Needs the dialog to exist. It refills both value lists, so it is the first setup step on
     * every opening and must run before setupSecondaryWheel reads them.
     */
    private void setupPrimaryWheel() {

        primaryWheel = dialog.findViewById(R.id.wv_1);
        primaryWheel.setLabel(getContext().getResources().getString(R.string.min), (int)getTextSize());

        primaryWheel.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Right);

        populateValues();

        // Passing true for isMetric drops the last entry whatever the units, so the first wheel
        // never offers the top value and the second wheel always has at least one entry above it.
        // With 80 to 300 in steps of 10 there are 23 entries, and the first wheel shows 80 to 290.
        BPWheelAdapter adapter1 = createAdapter((metricUnits) ? metricValues : plainValues, 0.0, true);

        primaryWheel.setViewAdapter(adapter1);
        primaryWheel.setVisibleItems(5);

        primaryWheel.setCurrentItem(0);

        if (adapter1.getItemsCount() > 0) {

            // With the range 80 to 300, a stored 120 formats to "120" and is found at index 4. A
            // value below minSelectable, or absent from the list, leaves the wheel at index 0.
            if (selectedValue >= minSelectable) {

                String desiredValue;
                int index1 = 0;

                desiredValue = NumberUtils.formatDecimal(selectedValue, (metricUnits) ? "#0.0" : "###");
                index1 = adapter1.indexOfItem(desiredValue);

                if (index1 != -1) {
                    primaryWheel.setCurrentItem(adapter1.indexOfItem(desiredValue));
                }
            }

            // Read after preselection so the second wheel is built from the value actually shown.
            int index1 = primaryWheel.getCurrentItem();

            // the second wheel only offers values above the first one
            setupSecondaryWheel(NumberUtils.parseNumber((metricUnits) ? metricValues.get(index1) : plainValues.get(index1)));
        }

        // Listeners are attached once, since the wheels live in the reused dialog. The same click
        // and scroll listeners serve both wheels and tell them apart by view id.
        if (primaryWheel.getClickingListeners().size() <= 0) {
            primaryWheel.addClickingListener(wheelChangedListener);
            primaryWheel.addScrollingListener(scrollListener);
        }
    }

    /**
     * Rebuilds the second wheel to list only entries after currentValue, keeping its selection
     * where it can. Before the adapter is replaced, the shown item's text is saved. When no
     * adapter is set, secondSelectedValue is used instead, which is what happens on each opening
     * because showDialog clears both adapters.
     */
    private void setupSecondaryWheel(double currentValue) {

        secondaryWheel = dialog.findViewById(R.id.wv_2);
        secondaryWheel.setLabel(getContext().getResources().getString(R.string.less_than), (int)getTextSize());

        secondaryWheel.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Right);

        String desiredValue;

        BPWheelAdapter adapter2 = (BPWheelAdapter)secondaryWheel.getViewAdapter();

        desiredValue = (adapter2 != null) ? adapter2.getItemText(secondaryWheel.getCurrentItem()).toString() : NumberUtils.formatDecimal(secondSelectedValue, (metricUnits) ? "#0.0" : "###");

        // Example: the first wheel at 120 in 80 to 300 is index 4, so this wheel lists 130 to 300.
        // If the saved text was 110, it is no longer listed and the wheel falls back to 130.
        adapter2 = createAdapter((metricUnits) ? metricValues : plainValues, currentValue, false);

        secondaryWheel.setViewAdapter(adapter2);
        secondaryWheel.setVisibleItems(5);

        secondaryWheel.setCurrentItem(0);

        if ((adapter2.getItemsCount() > 0) && (adapter2.indexOfItem(desiredValue) != -1)) {

            secondaryWheel.setCurrentItem(adapter2.indexOfItem(desiredValue));
        }

        if (secondaryWheel.getClickingListeners().size() <= 0) {
            secondaryWheel.addClickingListener(wheelChangedListener);
            secondaryWheel.addScrollingListener(scrollListener);
        }
    }

    /**
     * Steps of 10 from minValue to maxValue inclusive; both 80 to 300 and 50 to 270 give 23
     * entries. The kPa list holds each mmHg value converted and formatted to one decimal.
     */
    private void populateValues() {
        plainValues = new ArrayList<>();
        metricValues = new ArrayList<>();
        for (int i = minValue; i <= maxValue; i += 10) {
            plainValues.add(NumberUtils.formatDecimal((double) i, "###"));
            metricValues.add(NumberUtils.formatDecimal(MeasureUtils.mmHgToKpa((double) i), "#0.0"));
        }
    }

    // keeps the items that follow currentValue in the list
    private BPWheelAdapter createAdapter(List<String> list, double currentValue, boolean isMetric) {
        // Same trimming as in the age widget: the pre-increment starts at index 0 when
        // currentValue is not positive or not found, and at k + 1 when found at k. The lookup
        // formats by metricUnits, so currentValue must be in the unit the list holds.
        int desiredIndex = -1;

        List<String> mList = new ArrayList<>();

        if (currentValue > 0.0) {
            desiredIndex = list.indexOf(NumberUtils.formatDecimal(currentValue, (metricUnits) ? "#0.0" : "###"));
        }

        int numOfItems = list.size();

        if (isMetric) {
            numOfItems = (numOfItems - 1);
        }

        while (++desiredIndex < numOfItems) {
            mList.add(list.get(desiredIndex));
        }

        return new BPWheelAdapter(getContext(), mList);
    }

    /**
     * Wraps a string list for either wheel using note_wheel_widget_item rows, with text in
     * tv_content. getItemImage returns 0 for every row.
     */
    private class BPWheelAdapter extends ArrayWheelAdapter {

        private List<String> items;

        public BPWheelAdapter(Context context, List<String> items) {
            super(context, R.layout.note_wheel_widget_item, 0);
            this.items = items;
            setItemTextResource(R.id.tv_content);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items.get(index);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public View getItem(int position, View convertView, ViewGroup parent) {
            return super.getItem(position, convertView, parent);
        }

        @Override
        protected int getItemImage(int i) {
            return 0;
        }

        public int indexOfItem(String item) {
            return items.indexOf(item);
        }
    }

    private Dialog dialog;
    private Dialog getDialog() {
        return dialog;
    }

    /**
     * Creates the dialog with the two-wheel layout once and reuses it. Both adapters are cleared
     * before setupPrimaryWheel, so the second wheel takes its preselection from
     * secondSelectedValue rather than from the last shown item.
     */
    private void showDialog(View widget) {

        if (dialog == null) {

            dialog = new Dialog(widget.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel_2);

            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }

        if (resultListener != null) {
            resultListener.onDialogShown(self);
        }

        if ((primaryWheel != null) && (secondaryWheel != null)) {

            primaryWheel.setViewAdapter(null);
            secondaryWheel.setViewAdapter(null);
        }

        setupPrimaryWheel();

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;

        getDialog().show();
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(v);
        }
    };

    /**
     * Runs on every dismissal, including the one after a pick, and reports every value as 0.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

            if (resultListener != null) {
                resultListener.onBpSelected(self, 0, 0, 0.0, 0.0);
            }
        }
    };

    private BPWheelButton self;

    /**
     * Focus is turned off so a tap reaches the click listener and opens the dialog instead of
     * starting text editing.
     */
    public BPWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);

        setFocusableInTouchMode(false);

        setOnClickListener(clickListener);

        self = this;
    }

    public void dismissDialog() {

        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private WheelView primaryWheel;
    private WheelView secondaryWheel;

    /**
     * In metric mode both stored values are converted to kPa, the second after 1 is added in mmHg.
     * narrowSize picks the range 50 to 270 instead of 80 to 300. Changes take effect at the next
     * opening, since the lists and wheels are rebuilt only by showDialog.
     */
    public void setValues(double primaryValue, double secondaryValue, boolean metricSystem, boolean narrowSize) {

        metricUnits = metricSystem;

        selectedValue = primaryValue;
        secondSelectedValue = (secondaryValue + 1.0);

        if (metricSystem) {

            selectedValue = MeasureUtils.mmHgToKpa(primaryValue);
            secondSelectedValue = MeasureUtils.mmHgToKpa(secondSelectedValue);
        }

        minValue = (narrowSize) ? 50 : 80;
        maxValue = (narrowSize) ? 270 : 300;

        minSelectable = (double)minValue;
        maxSelectable = (double)maxValue;

        step = 10.0;

        if (metricUnits) {
            minSelectable = MeasureUtils.mmHgToKpa(minSelectable);
            maxSelectable = MeasureUtils.mmHgToKpa(maxSelectable);
            step = MeasureUtils.mmHgToKpa(step);
        }
    }

    public interface OnBpResultListener {

        void onBpSelected(BPWheelButton widget, int primaryValue, int secondaryValue, double primaryMetricValue, double secondaryMetricValue);

        void onDialogShown(BPWheelButton widget);
    }

    private OnBpResultListener resultListener;

    public void setOnResultListener(OnBpResultListener listener) {

        resultListener = listener;
    }
}
