/*
 * Turns a non-editable text field into a trigger for a dialog at the bottom of the screen with one
 * wheel of consecutive whole numbers spanning the range of ChartLabels.poLabels. Each open
 * rebuilds the list, shows every value and scrolls to the value given to setCurrentValues. Tapping
 * a row reports its number through the listener when it differs from that value, then closes the
 * dialog. Every close reports 0, so a tapped value is followed by a 0 report.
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
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.TextAlignment;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class POWheelButton extends EditText {
    private Dialog dialog;
    private WheelView wheelView;
    private List<Integer> values;
    /**
     * Ends of the scale, read once when the class loads; the labels must parse as integers or
     * class initialization fails.
     */
    private static final int minValue;
    private static final int maxValue;
    /**
     * Stays 0 until setCurrentValues sets it to minValue; a current value below it is not looked
     * up.
     */
    private int minAllowed;
    /**
     * Value to preselect and to compare taps against; only setCurrentValues changes it.
     */
    private int currentValue;
    private PoResultListener resultListener;
    private POWheelButton self;

    // The labels run from the highest value down to the lowest.
    static {
        minValue=Integer.valueOf(ChartLabels.poLabels[ChartLabels.poLabels.length-1]);
        maxValue=Integer.valueOf(ChartLabels.poLabels[0]);
    }

    public POWheelButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setOnClickListener(clickListener);
        self=this;
    }

    private void initWheel()
    {
        wheelView = dialog.findViewById(R.id.wv);
        wheelView.setLabel(getContext().getResources().getString(R.string.min),(int)getTextSize());
        wheelView.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Right);

        loadValues();
        // min 0 with moveLast false copies the whole list, so adapter row k equals values entry k
        // and an index found in values fits the wheel directly.
        PoValueAdapter adapter=createAdapter(values,0,false);
        wheelView.setViewAdapter(adapter);
        wheelView.setVisibleItems(5);
        wheelView.setCurrentItem(0);
        if (adapter.getItemsCount()>0)
        {
            // A current value below minAllowed or absent from the list leaves the wheel on row 0,
            // the lowest value.
            if (currentValue>=minAllowed)
            {
                // indexOf boxes the int and compares with equals; the value minValue+5 is found at
                // index 5.
                int index = values.indexOf(currentValue);
                if (index!=-1)
                {
                    wheelView.setCurrentItem(index);
                }
            }
        }
        // The dialog and wheel are reused, so the tap listener is attached only on the first build
        // to avoid duplicate callbacks.
        if (wheelView.getClickingListeners().size()<=0)
        {
            wheelView.addClickingListener(selectListener);
        }
    }

    private void loadValues()
    {
        values=new ArrayList<Integer>();
        // Inclusive at both ends, so the list holds maxValue - minValue + 1 entries in ascending
        // order.
        for (int i=minValue;i<=maxValue;i++)
        {
            values.add(i);
        }
    }

    // Keeps only the entries after "min"; optionally drops the last entry.
    private PoValueAdapter createAdapter(List<Integer> values,int min,boolean moveLast)
    {
        List<Integer> arr=new ArrayList<Integer>();
        int minIndex=-1;
        if (min>0)
        {
            minIndex=values.indexOf(min);
        }
        // A min of 0 or less, or one not in the list, leaves minIndex at -1 so copying starts at
        // entry 0; with moveLast the final entry is left out.
        int lastIndex=moveLast?values.size()-1:values.size();
        int startIndex=minIndex;
        while (++startIndex<lastIndex)
        {
            arr.add(values.get(startIndex));
        }
        PoValueAdapter adapter=new PoValueAdapter(getContext(),arr);
        return adapter;
    }

    private OnItemSelectedListener selectListener=new OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelView wheel, int index) {
            // Taps past the last row are ignored and leave the dialog open.
            if (index<wheel.getViewAdapter().getItemsCount())
            {
                int oldValue=currentValue;
                PoValueAdapter adapter= (PoValueAdapter) wheelView.getViewAdapter();
                // The row text is the decimal form of the stored Integer, so parsing it gives back
                // that value.
                int newValue=Integer.valueOf(adapter.getItemText(index).toString());
                // No report when the tap equals currentValue; the dialog still closes.
                if (newValue!=oldValue)
                {
                    if (resultListener!=null)
                    {
                        // The value is the one at the tapped index.
                        int value=newValue;
                        resultListener.onValueSelected(self, value);
                    }
                }
                // Closing fires dismissListener, so a reported value is followed by a 0 report.
                dialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                // 0 is reported on every close, including closes that follow a tap.
                resultListener.onValueSelected(self, 0);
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
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        // onOpen runs before the wheel is built, so a listener can call setCurrentValues there and
        // have it used for this open.
        if (resultListener!=null) resultListener.onOpen(self);
        if (wheelView!=null)
        {
            wheelView.setViewAdapter(null);
        }
            initWheel();
        dialog.getWindow().getAttributes().windowAnimations=R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void dismiss()
    {
        // Closing this way also reports 0 through dismissListener.
        if (dialog!=null) dialog.dismiss();
    }

    /**
     * Also sets minAllowed to the scale's lowest value; until this runs, preselection compares
     * against 0.
     */
    public void setCurrentValues(int cur)
    {
        currentValue=cur;
        minAllowed=minValue;
    }

    public void setOnResultListener(PoResultListener resultListener)
    {
        this.resultListener=resultListener;
    }

    /**
     * value is the chosen number from the scale, or 0 on any close.
     */
    public static interface PoResultListener {
        void onOpen(POWheelButton dragableButton);
        void onValueSelected(POWheelButton dragableButton, int value);
    }

    private class PoValueAdapter extends ArrayWheelAdapter {

        private List<Integer> items;

        public PoValueAdapter(Context context, List<Integer> values) {
            super(context, R.layout.note_wheel_widget_item, 0);
            items=values;
            setItemTextResource((R.id.tv_content));
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Rows show the integer's decimal text, which the select listener parses back.
            return String.valueOf(items.get(index));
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
