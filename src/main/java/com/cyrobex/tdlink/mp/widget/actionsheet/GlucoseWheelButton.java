/*
 * Turns a non-editable text field into a trigger for a dialog at the bottom of the screen with two
 * wheels for a glucose range, minimum and maximum, in mg/dL or mmol/L. Both wheels draw from
 * parallel mg and mmol string lists of the steps 60 to 300 mg/dL, so equal indices mean the same
 * level. The min wheel holds every step but the last. The max wheel holds only steps above the min
 * wheel's shown value and is rebuilt when the min wheel stops scrolling. A tap reports both ends
 * in both units, then closes the dialog, and every close reports zeros.
 */
package com.cyrobex.tdlink.mp.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.TextAlignment;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelScrollListener;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class GlucoseWheelButton extends EditText {
    private Dialog dialog;
    private WheelView minWheel;
    private WheelView maxWheel;
    /**
     * Rebuilt on each open; entry k of both lists is the same level, so an index found in one unit
     * reads the other.
     */
    private List<String> mgValues;
    private List<String> mmolValues;
    /**
     * Picks the list that feeds the wheels and the number format lookups must match; set only by
     * setRange.
     */
    private boolean useMmol;
    private double minLimit;
    private double maxLimit;
    private double step;
    /**
     * Range given by setRange: preselected on open, and a tap reports only when the chosen range
     * differs from it.
     */
    private double minValue;
    private double maxValue;
    private GlucoseResultListener resultListener;
    private GlucoseWheelButton self;

    public GlucoseWheelButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setOnClickListener(clickListener);
        self = this;
    }

    private void initMinWheel()
    {
        minWheel = dialog.findViewById(R.id.wv_1);
        minWheel.setLabel(getContext().getResources().getString(R.string.min),(int)getTextSize());
        minWheel.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Right);

        loadValues();
        // min 0 keeps the list from its first entry and moveLast drops the last, so in mg the
        // wheel runs 60..290 (24 rows) and row k equals list entry k.
        GlucoseValueAdapter adapter=createAdapter(useMmol?mmolValues:mgValues,0d,true);
        minWheel.setViewAdapter(adapter);
        minWheel.setVisibleItems(5);
        minWheel.setCurrentItem(0);
        if (adapter.getItemsCount()>0)
        {
            if (minValue>=minLimit)
            {
                // The stored minimum is formatted like the list so the string lookup can match;
                // 120 in mg becomes "120" at row 6, while a value not in the list leaves row 0.
                String val = NumberUtils.formatDecimal(minValue, useMmol ? "#0.0" : "###");
                if (adapter.indexOfValue(val)!=-1)
                {
                    minWheel.setCurrentItem(adapter.indexOfValue(val));
                }
            }
            int index = minWheel.getCurrentItem();
            // Reading the full list at the wheel's row is valid because the min adapter starts at
            // list entry 0.
            double val=NumberUtils.parseNumber(useMmol?mmolValues.get(index):mgValues.get(index));
            initMaxWheel(val);
        }
        // The dialog and its wheels are reused, so the tap and scroll listeners are added only on
        // the first build.
        if (minWheel.getClickingListeners().size()<=0)
        {
            minWheel.addClickingListener(selectListener);
            minWheel.addScrollingListener(scrollListener);
        }

    }
    /**
     * The parameter shadows the minValue field: it is the min wheel's shown value, which bounds
     * this wheel, not the stored minimum.
     */
    private void initMaxWheel(double minValue)
    {
        maxWheel=dialog.findViewById(R.id.wv_2);
        maxWheel.setLabel(getContext().getResources().getString(R.string.max),(int)getTextSize());
        maxWheel.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Right);
        GlucoseValueAdapter lastAdapter = (GlucoseValueAdapter) maxWheel.getViewAdapter();
        String lastVal=null;
        // After a scroll rebuild the shown maximum is carried over; after showDialog cleared the
        // adapters, the stored maximum is used instead.
        if (lastAdapter!=null)
        {
            lastVal=lastAdapter.getItemText(maxWheel.getCurrentItem()).toString();
        }
        else
        {
            lastVal=NumberUtils.formatDecimal(maxValue,useMmol?"#0.0":"###");
        }
        // Only entries after the minimum are kept; min 120 mg sits at index 6, so this wheel gets
        // indices 7..24, that is 130..300 (18 rows).
        GlucoseValueAdapter adapter = createAdapter(useMmol ? mmolValues : mgValues, minValue, false);
        maxWheel.setViewAdapter(adapter);
        maxWheel.setVisibleItems(5);
        maxWheel.setCurrentItem(0);
        if (adapter.getItemsCount()>0)
        {
            // A carried value no longer above the minimum is absent from the new list, so the
            // wheel stays on row 0, the first step above the minimum.
            if (adapter.indexOfValue(lastVal)!=-1)
                maxWheel.setCurrentItem(adapter.indexOfValue(lastVal));
        }
        if (maxWheel.getClickingListeners().size()<=0)
        {
            maxWheel.addClickingListener(selectListener);
            maxWheel.addScrollingListener(scrollListener);
        }
    }

    private void loadValues()
    {
        mgValues=new ArrayList<String>();
        mmolValues=new ArrayList<String>();
        // 25 steps: 60, 70 ... 300; each mmol entry is the same step converted and formatted to
        // one decimal, so both lists share length and order.
        for (double i=60;i<=300;i+=10)
        {
            mgValues.add(NumberUtils.formatDecimal(i,"###"));
            mmolValues.add(NumberUtils.formatDecimal(MeasureUtils.mgdLToMmolL(i),"#0.0"));

        }
    }

    // Keeps only the entries after "min"; optionally drops the last entry.
    private GlucoseValueAdapter createAdapter(List<String> values,double min,boolean moveLast)
    {
        List<String> arr=new ArrayList<String>();
        int minIndex=-1;
        if (min>0)
        {
            String val = NumberUtils.formatDecimal(min, useMmol ? "#0.0" : "###");
            minIndex=values.indexOf(val);
        }
        // A min of 0 or less, or one not in the list, leaves minIndex at -1 so copying starts at
        // entry 0; the pre-increment loop copies minIndex+1 up to lastIndex-1.
        int lastIndex=moveLast?values.size()-1:values.size();
        int startIndex=minIndex;
        while (++startIndex<lastIndex)
        {
            arr.add(values.get(startIndex));
        }
        GlucoseValueAdapter adapter=new GlucoseValueAdapter(getContext(),arr);
        return adapter;
    }

    private OnItemSelectedListener selectListener=new OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelView wheel, int index) {
            // Taps past the last row are ignored and leave the dialog open.
            if (index<wheel.getViewAdapter().getItemsCount())
            {
                // The wheel id shows which side was tapped, so the tap is compared with the stored
                // min or max, and the other wheel's shown value with the other stored value.
                double oldValue=wheel.getId()==R.id.wv_1?minValue:maxValue;
                GlucoseValueAdapter adapter= (GlucoseValueAdapter) wheel.getViewAdapter();
                double newValue=NumberUtils.parseNumber(adapter.getItemText(index).toString());
                WheelView otherWheel=wheel.getId()==R.id.wv_1?maxWheel:minWheel;
                double otherOldValue=wheel.getId()==R.id.wv_1?maxValue:minValue;
                double otherNewValue=NumberUtils.parseNumber(((GlucoseValueAdapter)otherWheel.getViewAdapter()).getItemText(otherWheel.getCurrentItem()).toString());
                // Nothing is reported when both ends match setRange's values, but the dialog still
                // closes.
                if (newValue!=oldValue || otherNewValue!=otherOldValue)
                {
                    GlucoseValueAdapter wheelAdapter1=(GlucoseValueAdapter)minWheel.getViewAdapter();
                    GlucoseValueAdapter wheelAdapter2=(GlucoseValueAdapter)maxWheel.getViewAdapter();
                    if (resultListener!=null)
                    {
                        double min=NumberUtils.parseNumber(wheelAdapter1.getItemText(minWheel.getCurrentItem()).toString());
                        double max=NumberUtils.parseNumber(wheelAdapter2.getItemText(maxWheel.getCurrentItem()).toString());
                        // Both ends are formatted back to the list's string form and found in the
                        // full list; mg 120 and 180 give i=6 and j=12.
                        int i= (!useMmol?mgValues:mmolValues).indexOf(NumberUtils.formatDecimal(min,!useMmol?"###":"#0.0"));
                        int j=(!useMmol?mgValues:mmolValues).indexOf(NumberUtils.formatDecimal(max,!useMmol?"###":"#0.0"));
                        // The mg strings are whole numbers, so Integer.valueOf parses them; the
                        // mmol values come from the same indices, so both units describe one
                        // range.
                        resultListener.onValueSelected(self,Integer.valueOf(mgValues.get(i)),Integer.valueOf(mgValues.get(j)),NumberUtils.parseNumber(mmolValues.get(i)),NumberUtils.parseNumber(mmolValues.get(j)));
                    }
                }
                // Closing fires dismissListener, so a reported range is followed by a report of
                // four zeros.
                dialog.dismiss();
            }
        }
    };

    private WheelScrollListener scrollListener=new WheelScrollListener() {
        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only the min wheel triggers a rebuild; its row indexes the full list directly
            // because the min adapter starts at entry 0.
            if (wheel.getId()==R.id.wv_1)
            {
                double val=NumberUtils.parseNumber((useMmol?mmolValues:mgValues).get(wheel.getCurrentItem()));
                initMaxWheel(val);
            }
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }
    };

    private DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onValueSelected(self, 0, 0, 0, 0);
            }
        }

    };
    private OnClickListener clickListener=new OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(v);
        }
    };

    private void showDialog(View v) {
        if (dialog==null)
        {
            dialog= new Dialog(v.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel_2);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        if (resultListener!=null) resultListener.onOpen(self);
        // Clearing both adapters makes initMaxWheel start from the stored maximum instead of the
        // value shown at the last close.
        if (minWheel!=null && maxWheel!=null)
        {
            minWheel.setViewAdapter(null);
            maxWheel.setViewAdapter(null);
        }
        initMinWheel();
        dialog.getWindow().getAttributes().windowAnimations=R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Closing this way also reports zeros through dismissListener.
     */
    public void dismiss()
    {
        if (dialog!=null) dialog.dismiss();
    }

    /**
     * Call before opening: it stores the range to preselect and the unit. The limits start as
     * 60..300 mg/dL, step 10, and are converted with the same helper as the mmol list when mmol is
     * chosen.
     */
    public void setRange(double min,double max,boolean mmol)
    {
        minValue=min;
        maxValue=max;
        useMmol=mmol;
        minLimit=60;maxLimit=300;step=10;
        if (mmol)
        {
            minLimit=MeasureUtils.mgdLToMmolL(minLimit);
            maxLimit=MeasureUtils.mgdLToMmolL(maxLimit);
            step=MeasureUtils.mgdLToMmolL(step);
        }
    }

    public void setOnResultListener(GlucoseResultListener resultListener)
    {
        this.resultListener=resultListener;
    }

    /**
     * onValueSelected passes the ends as whole mg/dL values and as mmol/L values, or all zeros
     * when the dialog closes.
     */
    public static interface GlucoseResultListener {
        void onOpen(GlucoseWheelButton dragableButton);
        void onValueSelected(GlucoseWheelButton dragableButton, int min1,int max1,double min2,double max2);
    }

    private class GlucoseValueAdapter extends ArrayWheelAdapter {

        private List<String> items;

        public GlucoseValueAdapter(Context context, List<String> values) {
            super(context, R.layout.note_wheel_widget_item, 0);
            items=values;
            setItemTextResource((R.id.tv_content));
        }

        /**
         * Exact string match, so callers must format with the list's pattern, "###" for mg or
         * "#0.0" for mmol.
         */
        public int indexOfValue(String val)
        {
            return items.indexOf(val);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items.get(index);
        }

        @Override
        protected int getItemColor(int index) {
            return 0;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }
    }

}
