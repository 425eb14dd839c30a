/*
 * Turns a non-editable text field into a trigger for a dialog at the bottom of the screen that
 * holds one wheel of text entries taken from a string-array resource. A click creates the dialog
 * once and calls onOpen. It then rebuilds the wheel from the first visibleCount array entries and
 * scrolls to currentValue. Tapping a row reports that row's index through onValueSelected when it
 * differs from currentValue, then closes the dialog. Every close, tap or touch outside, runs the
 * dismiss listener, which reports -1, so after a tap the listener sees the index and then -1.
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
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExtensionWheelButton extends EditText {
    /**
     * Created on the first click and reused for every later open, so the wheel found inside it is
     * the same view each time.
     */
    private Dialog dialog;
    private WheelView wheelView;
    private List<String> items;

    /**
     * Row to preselect and to compare taps against; only setCurrentValues changes it, so a picked
     * index must be fed back by the caller to start there next time.
     */
    private int currentValue;

    private ExtensionResultListener resultListener;
    private ExtensionWheelButton self;
    /**
     * Number of array entries copied into the wheel and also the number of rows shown; defaults to
     * 4.
     */
    private int visibleCount = 4;
    private boolean startWithZero = false;

    public ExtensionWheelButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // With focus off, a tap reaches only the click listener, which opens the dialog, so no
        // keyboard appears.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setOnClickListener(clickListener);
        self = this;
    }

    private void initWheel() {
        wheelView = dialog.findViewById(R.id.wv);
        wheelView.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Center);

        loadItems();
        ExtensionItemAdapter adapter = createAdapter(items);
        wheelView.setViewAdapter(adapter);
        wheelView.setVisibleItems(visibleCount);
        // Row 0 is set first so an empty wheel still has a position; currentValue is applied only
        // when rows exist.
        wheelView.setCurrentItem(0);
        if (adapter.getItemsCount() > 0) {
            wheelView.setCurrentItem(currentValue);
        }
        // The wheel outlives each open with the reused dialog, so the tap listener is attached
        // only on the first build to avoid duplicate callbacks.
        if (wheelView.getClickingListeners().size() <= 0) {
            wheelView.addClickingListener(selectListener);
        }

    }

    /**
     * Builds a fresh list on each open from the array chosen by startWithZero, copying entries 0
     * to visibleCount-1; with the default 4 that is all[0]..all[3]. An array shorter than
     * visibleCount makes all[i] throw ArrayIndexOutOfBoundsException.
     */
    private void loadItems() {
        items = new ArrayList<String>();
        String[] all;
        if (startWithZero) {
            all = getContext().getResources().getStringArray(R.array.extension_list_2551);
        } else {
            all = getContext().getResources().getStringArray(R.array.extension_list);
        }
        for (int i = 0; i < visibleCount; i++) {
            items.add(all[i]);
        }
    }

    private ExtensionItemAdapter createAdapter(List<String> values) {
        ExtensionItemAdapter adapter = new ExtensionItemAdapter(getContext(), values);
        return adapter;
    }


    private OnItemSelectedListener selectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelView wheel, int index) {
            // A tap past the last row is ignored and the dialog stays open.
            if (index < wheel.getViewAdapter().getItemsCount()) {
                int oldValue = currentValue;
                ExtensionItemAdapter adapter = (ExtensionItemAdapter) wheel.getViewAdapter();

                // the selected position itself is the reported value
                int newValue = index;
                // A tap on the row equal to currentValue sends nothing; with currentValue 2,
                // tapping row 2 only closes the dialog.
                if (newValue != oldValue) {
                    ExtensionItemAdapter wheelAdapter = (ExtensionItemAdapter) wheelView.getViewAdapter();
                    if (resultListener != null) {
                        resultListener.onValueSelected(self, newValue);
                    }

                }
                // Closing here also fires dismissListener, so a reported index is followed by a -1
                // report.
                dialog.dismiss();
            }
        }
    };


    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onValueSelected(self, -1);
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
            dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        // onOpen runs before the wheel is rebuilt, so a listener can call setCurrentValues or
        // setResetVisibleCount there and have it used for this open.
        if (resultListener != null) resultListener.onOpen(self);
        // On a reopen the previous adapter is detached before initWheel attaches one built from
        // freshly loaded items.
        if (wheelView != null) {
            wheelView.setViewAdapter(null);
        }
        initWheel();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        // Bottom gravity with full width and content height lays the dialog out as a sheet along
        // the bottom edge.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCurrentValues(int cur) {
        currentValue = cur;
    }

    public void setOnResultListener(ExtensionResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public int getResetVisibleCount() {
        return visibleCount;
    }

    public void setResetVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    /**
     * Returns 0 until the dialog has been opened once, since items is first built in loadItems.
     */
    public int getInitCount() {
        if (items == null) return 0;
        return items.size();
    }

    /**
     * onOpen fires on each click before the wheel is built; onValueSelected gets a row index on a
     * changed tap, or -1 on any close.
     */
    public static interface ExtensionResultListener {

        void onOpen(ExtensionWheelButton dragableButton);

        void onValueSelected(ExtensionWheelButton dragableButton, int extension);
    }

    private class ExtensionItemAdapter extends ArrayWheelAdapter {

        private List<String> items;

        public ExtensionItemAdapter(Context context, List<String> values) {
            super(context, R.layout.note_wheel_widget_item, 0);
            items = values;
            setItemTextResource((R.id.tv_content));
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

    /**
     * Chooses which string array loadItems reads; takes effect at the next open.
     */
    public void setStartWithZero(boolean startWithZero) {
        this.startWithZero = startWithZero;
    }
}
