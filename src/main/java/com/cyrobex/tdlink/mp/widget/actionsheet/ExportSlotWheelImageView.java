/*
 * Turns a non-focusable text field into a tap target that opens a bottom action sheet with one
 * wheel of time ranges (all, 7, 14, 30 and 90 days, taken from string resources), and reports the
 * pick through OnSlotResultListener. The constructor builds the range list once. It also reads the
 * demo-mode preference and passes it, with the shared database, to AccountRepository. Each tap
 * shows the reused dialog, whose adapter is created only on the first opening; setupWheel then
 * preselects the item matching the text given to setValue. A tapped item is reported with its
 * position and the dialog dismissed, and every dismissal then reports null, null and -1.
 */
package com.cyrobex.tdlink.mp.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExportSlotWheelImageView extends AEditText {

    /**
     * A position at or past the adapter's count is ignored without dismissing.
     */
    private OnItemSelectedListener wheelChangedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(WheelView wheel, int position) {

            if (position < wheel.getViewAdapter().getItemsCount()) {

                String tempValue = ((SlotWheelAdapter)wheel.getViewAdapter()).getItemText(position).toString();

                boolean hasChangedValue = !tempValue.equals(currentValue);

                if (hasChangedValue) {

                    String desiredValue = tempValue;

                    if (resultListener != null) {

                        // selectSlot returns the position unchanged, so the index reported is the
                        // item's place in getBgSlotList order: 0 for the all entry, 4 for the
                        // ninety-day entry.
                        int index = selectSlot(position);
                        resultListener.onSlotSelected(self, desiredValue, index);
                    }
                }

                // Dismissal triggers dismissListener, which reports null, null and -1 after any
                // pick reported above.
                dialog.dismiss();
            }
        }
    };

    /**
     * Runs on every dismissal and passes null for both the widget and the value, so a listener
     * must accept null in both.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

            if (resultListener != null) {
                resultListener.onSlotSelected(null, null, -1);
            }
        }
    };

    private Dialog dialog;
    private WheelView wheelView;

    /**
     * The wheel and its adapter persist in the reused dialog, so the range list is copied into an
     * adapter only the first time. Later openings keep that adapter and only redo the
     * preselection.
     */
    private void setupWheel() {

        wheelView = dialog.findViewById(R.id.wv);

        SlotWheelAdapter adapter = (SlotWheelAdapter)wheelView.getViewAdapter();

        if (adapter == null) {

            List<String> list = new ArrayList<String>();

            for (String item : slotList){
                list.add(item);
            }

            adapter = new SlotWheelAdapter(getContext(), list);
            wheelView.setViewAdapter(adapter);
            wheelView.setVisibility(View.VISIBLE);

        }

        if (adapter.getItemsCount() > 0) {

            int index = 0;

            // preselect the slot matching the current value, ignoring case
            if (currentValue.length() > 0) {
                // Both sides are lower-cased with Locale.US. An empty currentValue, or no match,
                // leaves index 0, the first entry. currentValue must not be null, since length()
                // is called on it.
                for(int i = 0; i < slotList.size(); i++) {

                    String item = slotList.get(i);

                    if (currentValue.toLowerCase(Locale.US).equals(item.toLowerCase(Locale.US))) {

                        index = i;

                        break;
                    }
                }
            }

            wheelView.setCurrentItem(index);
        }

        // Added once, because setupWheel runs on every opening against the same wheel view.
        if (wheelView.getClickingListeners().size() <= 0) {
            wheelView.addClickingListener(wheelChangedListener);
        }
    }

    private int selectSlot(int position) {
        return position;
    }

    /**
     * Rows use export_slot_wheel_widget_item, with text in tv_content and an image view iv_flag.
     * getItemImage returns 0 for every row, and getItem centres each row's text horizontally.
     */
    private class SlotWheelAdapter extends ArrayWheelAdapter {

        private List<String> items;

        public SlotWheelAdapter(Context context, List<String> items) {
            super(context, R.layout.export_slot_wheel_widget_item, 0);
            this.items = items;
            setItemTextResource(R.id.tv_content);
            setItemImageResource(R.id.iv_flag);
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

            View view = super.getItem(position, convertView, parent);

            TextView tv = view.findViewById(R.id.tv_content);

            if (tv != null) {
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            return view;
        }

        @Override
        protected int getItemImage(int i) {
            return 0;
        }
    }

    private SQLiteDatabase database;
    private DbHelper dataSource;
    private List<String> slotList;
    private Dialog getDialog() {
        return dialog;
    }

    /**
     * The dialog is built from this view's context and set up once, with its dismiss listener and
     * touch-outside cancelling, then reused on every tap.
     */
    private void showDialog(View widget) {

        if (getDialog() == null) {

            dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);

            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }

        if (resultListener != null) {
            resultListener.onDialogShown(self);
        }

        setupWheel();

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;

        getDialog().show();
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Checks focusability at click time. The constructor makes the view non-focusable, so taps
     * open the dialog, but once the view is made focusable, taps no longer do.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!v.isFocusable()) {
                showDialog(v);
            }
        }
    };

    private ExportSlotWheelImageView self;

    /**
     * initData runs during construction, so slotList is filled before setupWheel can read it.
     */
    public ExportSlotWheelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);

        setFocusableInTouchMode(false);

        setOnClickListener(clickListener);

        self = this;

        initData();
    }

    /**
     * Reads DEMO_MODE with a default of false, converting through its string form. It hands the
     * flag to AccountRepository together with the database from the DbHelper instance, and keeps
     * both as fields.
     */
    private void initData() {

        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());

        dataSource = DbHelper.getInstance(getContext());
        database = dataSource.getDatabase();

        AccountRepository.getInstance(database, isDemo);

        slotList = getBgSlotList();
    }

    /**
     * The order here fixes the positions reported to the listener. The texts come from the
     * context's resources, so they follow its locale.
     */
    public List<String> getBgSlotList() {

        List<String> bgSlotList = new ArrayList<>();

        String all = getContext().getString(R.string.all);
        bgSlotList.add(all);
        String sevenDays = getContext().getString(R.string.seven_days);
        bgSlotList.add(sevenDays);
        String fourteenDays = getContext().getString(R.string.fourteen_days);
        bgSlotList.add(fourteenDays);
        String thirdDays = getContext().getString(R.string.thirty_days);
        bgSlotList.add(thirdDays);
        String ninetyDays = getContext().getString(R.string.ninety_days);
        bgSlotList.add(ninetyDays);

        return bgSlotList;
    }

    public interface OnSlotResultListener {

        void onSlotSelected(ExportSlotWheelImageView widget, String slotValue, int position);

        void onDialogShown(ExportSlotWheelImageView widget);
    }

    private OnSlotResultListener resultListener;
    public void setOnResultListener(OnSlotResultListener listener) {

        resultListener = listener;
    }

    /**
     * Starts empty so setupWheel selects the first entry until setValue supplies text, which is
     * then matched against the range texts without regard to case.
     */
    private String currentValue = "";
    public void setValue(String value) {

        currentValue = value;
    }
}
