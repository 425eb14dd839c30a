/*
 * Shows a dialog listing Bluetooth devices and reports the user's choice through
 * DeviceFoundCallback. The caller builds it with newInstance, and the OnViewCreatedListener fires
 * at the end of onCreateView, once the list view and adapter exist; from then on setDevices
 * refreshes the rows. Tapping the button in a row passes that device on when it has a usable
 * address. The cancel button, or a device list that turns empty after the view exists, passes
 * null. Every one of these paths then dismisses the dialog.
 */
package com.cyrobex.tdlink.mp.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.DeviceFoundCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchMeterDialog extends androidx.fragment.app.DialogFragment {

    public static String TAG = "SearchMeterDialog";

    /**
     * Null until onCreateView, which is how setDevices tells whether the list is on screen.
     */
    private DeviceListAdapter adapter ;
    /**
     * The dialog's own list: setDevices copies the caller's items into it, so later changes to the
     * caller's list are not seen.
     */
    private List<BluetoothDevice> devices;
    private ListView listView = null;
    private Button cancelButton;
    /**
     * Receives the chosen device, or null on cancel; it is optional, since each call first checks
     * it for null.
     */
    private DeviceFoundCallback selectionListener;
    private SearchMeterDialog.OnViewCreatedListener readyListener;

    /**
     * Stores the listener on the new instance; onCreateView calls it.
     */
    public static SearchMeterDialog newInstance(Context context,
                                                 SearchMeterDialog.OnViewCreatedListener listener) {
        SearchMeterDialog dialog = new SearchMeterDialog();
        dialog.readyListener = listener;
        return dialog;
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private class DeviceViewHolder {
        public Button deleteButton;
        public TextView titleView;
    }

    // Adapter for BLE devices
    private class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null ;

        public DeviceListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Returns 0 until setDevices has run, so the list starts out empty.
            return devices!= null ? devices.size() : 0;
        }

        /**
         * Returns the position itself rather than the device; the click handling reads devices
         * directly.
         */
        public Object getItem(int position) {
            return position ;
        }

        public long getItemId(int position) {
            return position ;
        }

        @Override
        public android.view.View getView(final int position, View convertView,
                                         ViewGroup parent)
        {
            DeviceViewHolder holder ;
            // A null convertView means a new row is inflated and its holder stored; otherwise the
            // recycled row's holder is reused.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listview_content_search,
                        null) ;
                holder = new DeviceViewHolder();
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.deleteButton = convertView.findViewById(R.id.btn_del);
                convertView.setTag(holder);
            } else {
                holder =  (DeviceViewHolder) convertView.getTag() ;
            }

            // getName() can be null for a device; setText shows an empty title then.
            holder.titleView.setText(devices.get(position).getName());

            // A fresh listener is set on every bind, replacing the one from the row's earlier
            // position, so a recycled row reports its current device.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up at click time from the shared list, so it reflects the list
                    // contents when tapped.
                    BluetoothDevice device = devices.get(position) ;
                    String mac = device.getAddress();

                    // A device is passed on only when it has a real address. The dialog closes
                    // through dismiss() either way.
                    if (!mac.equals("N/A") && !TextUtils.isEmpty(mac)){
                        if (selectionListener != null) {
                            selectionListener.onDeviceFound(device);
                        }
                    }
                    dismiss();
                }
            });

            return convertView ;
        }
    }

    private void bindViews(View rootView) {
        listView = rootView.findViewById(R.id.lv_content) ;
        cancelButton = rootView.findViewById(R.id.btn_cancel);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(cancelClickListener);
    }

    /**
     * Passing null lets the callback tell a cancel from a selection.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (selectionListener != null) {
                selectionListener.onDeviceFound(null);
            }
            dismiss();
        }
    };

    public void setSelectionListener(DeviceFoundCallback listener) {
        selectionListener = listener;
    }

    /**
     * The list must not be null. Before onCreateView the items are only stored; after it the rows
     * refresh, and an empty list clicks cancel, so the callback gets null and the dialog closes.
     */
    public void setDevices(List<BluetoothDevice> list) {
        if (null == devices) {
            devices = new ArrayList<>();
        }else {
            devices.clear();
        }
        devices.addAll(list);

        if (adapter != null ) {
            adapter.notifyDataSetChanged();
            if (list.isEmpty()) {
                cancelButton.performClick();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // style 1: no title
        setStyle(1, R.style.Theme_NoBorderDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.search_meter, container, false);

        bindViews(rootView);
        bindListeners();

        // Created after bindViews, and setDevices checks for it before touching the list or the
        // cancel button.
        adapter = new DeviceListAdapter(getActivity());
        listView.setAdapter(adapter);

        // Runs after the adapter is attached, so a setDevices call made from this callback
        // refreshes the rows at once.
        if (readyListener != null) {
            readyListener.onViewCreated();
        }

        return rootView;
    }

    /**
     * False when no dialog exists yet or it is not showing.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public interface OnViewCreatedListener {
        void onViewCreated();
    }
}
