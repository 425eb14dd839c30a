/*
 * Turns a non-focusable text field into a tap target that opens a bottom action-sheet dialog with
 * one wheel of ages, and reports the pick through OnAgeResultListener. A tap runs showDialog. It
 * creates the dialog once and reuses it, notifies onDialogShown, detaches the old adapter and
 * rebuilds the wheel through setupWheel. Tapping an item compares it with the value given to
 * setCurrentValues, reports a changed age and dismisses. Every dismissal then reports 0 through
 * the dismiss listener, so a listener sees a picked age followed by 0.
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
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AgeWheelButton extends EditText {
    /**
     * Full age list as text with no decimals. It is rebuilt on every setupWheel call and used to
     * map a picked item back to its number.
     */
    private List<String> ageList;
    private int currentValue;
    /**
     * hasCurrentValue is 0 until setCurrentValues sets it to 1, and setupWheel tries to preselect
     * only while currentValue is at least hasCurrentValue. With both at their default 0 the check
     * passes, but "0" is not in the list, so the wheel stays on its first item.
     */
    private int hasCurrentValue;

    /**
     * Handles a tap on a wheel item. A position at or past the adapter's count is ignored
     * entirely, without dismissing.
     */
    private OnItemSelectedListener wheelChangedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(WheelView wheel, int position) {

            if (position < wheel.getViewAdapter().getItemsCount()) {

                boolean hasChangedValue = false;

                // The tapped text is parsed back to an int for comparison with currentValue.
                // Tapping the age already held gives no onAgeSelected call, only the dismissal.
                hasChangedValue = Integer.valueOf(((AgeWheelAdapter)wheel.getViewAdapter()).getItemText(position).toString()) != currentValue;

                if (hasChangedValue) {

                    AgeWheelAdapter adapter = (AgeWheelAdapter) wheelView.getViewAdapter();

                    if (resultListener != null) {

                        // The value is read from the tapped position.
                        // It is re-formatted with the "###" pattern populateAges uses,
                        // so indexOf finds the exact string; for example "35" parses to 35.0,
                        // formats to "35" and is reported as 35.
                        double tempNumber = NumberUtils.parseNumber(adapter.getItemText(position).toString());

                        String desiredValue;
                        int desiredIndex;

                        desiredIndex = ageList.indexOf(NumberUtils.formatDecimal(tempNumber, "###"));
                        desiredValue = ageList.get(desiredIndex);

                        resultListener.onAgeSelected(self, Integer.valueOf(desiredValue));
                    }
                }

                // Dismissal triggers dismissListener, which reports 0 after any age reported
                // above.
                dialog.dismiss();
            }
        }
    };

    /**
     * Runs on every dismissal, whether by a pick, a touch outside or dismissDialog, and always
     * reports 0 as the age.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

            if (resultListener != null) {
                resultListener.onAgeSelected(self, 0);
            }
        }
    };

    private Dialog dialog;
    private WheelView wheelView;

    /**
     * Rebuilds the wheel from the dialog's layout each time the dialog opens. It needs dialog to
     * exist, so only showDialog calls it.
     */
    private void setupWheel() {

        wheelView = dialog.findViewById(R.id.wv);
        wheelView.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Center);

        populateAges();

        // Passing 0.0 and false makes createAdapter keep every age from the first to the last.
        AgeWheelAdapter adapter = createAdapter(ageList, 0.0, false);

        wheelView.setViewAdapter(adapter);
        wheelView.setVisibleItems(5);

        wheelView.setCurrentItem(0);

        // Preselection example: after setCurrentValues(35), "35" is found at index 34 and the
        // wheel starts there. A value outside the list gives -1, so the wheel stays at index 0.
        if ((adapter.getItemsCount() > 0) && (currentValue >= hasCurrentValue)) {

            String desiredValue;
            int desiredIndex = 0;

            desiredValue = String.valueOf(currentValue);
            desiredIndex = adapter.indexOfItem(desiredValue);

            if (desiredIndex != -1) {
                wheelView.setCurrentItem(adapter.indexOfItem(desiredValue));
            }
        }

        // The wheel view lives in the reused dialog, so the click listener is added only once even
        // though setupWheel runs on every opening.
        if (wheelView.getClickingListeners().size() <= 0) {
            wheelView.addClickingListener(wheelChangedListener);
        }
    }

    private void populateAges() {

        ageList = new ArrayList<>();

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        int counter = 0;

        // ages from 1 to 101
        while (counter <= 100) {

            ageList.add(NumberUtils.formatDecimal(++counter, "###"));
        }
    }

    // keeps the items that follow currentValue in the list
    private AgeWheelAdapter createAdapter(List<String> list, double currentValue, boolean isMetric) {
        // desiredIndex starts at -1, so with no positive currentValue, or one not in the list, the
        // pre-increment below starts copying at index 0. When currentValue is found at index k,
        // copying starts at k + 1. A true isMetric drops the last item.
        int desiredIndex = -1;

        List<String> mList = new ArrayList<>();

        if (currentValue > 0.0) {
            desiredIndex = list.indexOf(NumberUtils.formatDecimal(currentValue, "###"));
        }

        int numOfItems = list.size();

        if (isMetric) {
            numOfItems = (numOfItems - 1);
        }

        while (++desiredIndex < numOfItems) {
            mList.add(list.get(desiredIndex));
        }

        return new AgeWheelAdapter(getContext(), mList);
    }

    /**
     * Wraps a string list for the wheel using note_wheel_widget_item rows, with text in
     * tv_content. getItemImage returns 0 for every row.
     */
    private class AgeWheelAdapter extends ArrayWheelAdapter {

        private List<String> items;

        public AgeWheelAdapter(Context context, List<String> items) {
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

        /**
         * Returns -1 when the text is absent, which setupWheel checks before moving the wheel.
         */
        public int indexOfItem(String item) {
            return items.indexOf(item);
        }
    }

    private Dialog getDialog() {
        return dialog;
    }

    /**
     * Setup runs on every opening, so a value set through setCurrentValues since the last opening
     * is picked up. The previous adapter is detached before setupWheel installs a new one.
     */
    private void showDialog(View widget) {

        if (dialog == null) {

            dialog = new Dialog(widget.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);

            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }

        if (resultListener != null) {
            resultListener.onDialogShown(self);
        }

        if (wheelView != null) {
            wheelView.setViewAdapter(null);
        }

        setupWheel();

        // The animation style is set before show, and the bottom gravity and full-width layout
        // after it, on the same window each time.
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

    public void dismissDialog() {

        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private AgeWheelButton self;

    /**
     * Focus is turned off so a tap reaches the click listener and opens the wheel dialog instead
     * of starting text editing.
     */
    public AgeWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);

        setFocusableInTouchMode(false);

        setOnClickListener(clickListener);

        self = this;
    }

    public interface OnAgeResultListener {

        void onAgeSelected(AgeWheelButton widget, int id);

        void onDialogShown(AgeWheelButton widget);
    }

    private OnAgeResultListener resultListener;

    /**
     * Only affects the next opening, since the wheel is rebuilt solely by showDialog.
     */
    public void setCurrentValues(int value) {

        currentValue = value;

        hasCurrentValue = 1;
    }

    public void setOnResultListener(OnAgeResultListener listener) {

        resultListener = listener;
    }
}
