/*
 * Lets the user pick a bonded Bluetooth meter and passes its address to the host activity through
 * MessageCallback. The first show() only starts a DeviceScanThread, which filters bonded devices
 * by name off the main thread and reports to DialogHandler with a message code: 3 shows a spinner,
 * 0 carries the matching entries, 4 means none matched, and 1 or 2 mean the lookup failed. On code
 * 0 the handler sets pendingShow and calls show() again, and this time the dialog is displayed
 * before populateList fills it. The devices list is written by the scan thread and read by the
 * list and the click handler.
 */
package com.cyrobex.tdlink.mp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import meter.exception.ResponseException;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.fragment.MessageCallback;
import app.bluetooth.BluetoothUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BluetoothDeviceDialog extends Dialog {
	private FragmentActivity activity;
	private Button cancelButton;
	private ListView listView = null;
	private List<BluetoothDevice> devices;
	/**
	 * It is created with the dialog, and the no-argument Handler constructor binds it to the
	 * looper of the constructing thread, so every view change in handleMessage runs there and not
	 * on the scan thread.
	 */
	private DialogHandler handler = new DialogHandler(this);
	private DeviceScanThread scanThread;
	/**
	 * The handler sets this to true when a scan has results, so the next show() displays the
	 * dialog instead of scanning. It is cleared on every show() call made while Bluetooth is on.
	 */
	public boolean pendingShow;
	public ProgressDialog progressDialog;
	
	public BluetoothDeviceDialog(Context context){
		super(context);
		// The context must be a FragmentActivity, or this cast throws ClassCastException. It must
		// also implement MessageCallback, because a selection casts it to that type.
		activity = (FragmentActivity) context;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			CheckedTextView view = arg1.findViewById(R.id.ctv_item);
			// The position indexes devices directly, which works because populateList builds the
			// rows from devices in the same order.
			String address = devices.get(position).getAddress();
			
			// An address of "N/A" or an empty address is not reported, but the dialog is dismissed
			// either way.
			if(!address.equals("N/A") && !TextUtils.isEmpty(address)){
				((MessageCallback) activity).onMessage(address);
			}
			
			dismiss();
		}
	};
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public void show() {
		// The layout and listeners are set on every call, including the second call from the
		// handler, so the views are bound before populateList runs.
		this.setContentView(R.layout.listview_dialog);
		bindViews();		
		bindListeners();
		
		BluetoothAdapter bluetoothAdapter = BluetoothUtil.getAdapter();
        if(bluetoothAdapter == null){
        	return;//No bluetooth
        }
        
        // With Bluetooth off, only the MainActivity flag is set here, and nothing is shown or
        // scanned.
        if(!bluetoothAdapter.isEnabled()){
        	MainActivity.bluetoothEnablePending = true;
        }else{
        	// The flag is read and cleared before use, so a true value displays the dialog once
        	// and any later call scans again. For example, the first call finds false and scans;
        	// the handler then sets true and calls show(), which clears the flag and reaches
        	// super.show().
        	boolean tmp = pendingShow;
        	pendingShow = false;
        	if(!tmp){
        		startScan();
        	}else{
        		super.show();
        	}
        }
	}
	
	private void bindViews(){
		listView = findViewById(R.id.lv_content);
		cancelButton = findViewById(R.id.btn_cancel);
	}
	
	private void populateList(){
		if(listView.getAdapter() != null && listView.getAdapter().getCount() > 0){
			listView.removeAllViews();
		}
		
		List<String> list = new ArrayList<String>();
		// Rows show only device names. The address used on selection is read back from devices by
		// position.
		for (int i = 0; i < devices.size(); i++) {
			list.add(devices.get(i).getName());
		}
		
		//If only one device, select the item
		if(list.size() == 1){
			// With exactly one match, the choice is made at once: its address goes to the activity
			// and the dialog closes without waiting for a tap. A count of zero never reaches this
			// point, because the scan sends code 4 instead.
			String address = devices.get(0).getAddress();
			
			if(!address.equals("N/A") && !TextUtils.isEmpty(address)){
				((MessageCallback) activity).onMessage(address);
			}
			
			dismiss();
		}else{
			DeviceListAdapter adapter = new DeviceListAdapter(getContext(), list);
			listView.setAdapter(adapter);
			listView.setSelection(0);
		}
	}
	
	private void startScan() {
		if(scanThread == null){
			scanThread = new DeviceScanThread();
		}
		
		// The handler drops the finished thread, so each scan runs on a new one.
		scanThread.start();
	}
	
	private void bindListeners(){
		listView.setOnItemClickListener(itemClickListener);
		cancelButton.setOnClickListener(cancelClickListener);
	}
	

	/**
	 * A plain alert with a fixed title and one OK button. The message is kept in the fragment
	 * arguments, so it is restored along with the fragment when the fragment is recreated.
	 */
	public static class MessageDialogFragment extends DialogFragment{
		private String message; 
		public static MessageDialogFragment newInstance(String message){
			MessageDialogFragment f = new MessageDialogFragment();
			// Store the message in the fragment's arguments
            Bundle args = new Bundle();  
            args.putSerializable("MESSAGE", message);  
            f.setArguments(args);
            return f;  
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Read the message from the fragment's arguments
            message = getArguments().getString("MESSAGE");
		}

	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.import_title);
			// The OK listener does nothing itself, since AlertDialog closes the dialog when a
			// button is pressed.
			builder.setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			return builder.create();
		}
		
	}
	
	/**
	 * It never touches views. Each outcome goes to the handler as a message code, and code 3 is
	 * sent first so the spinner appears before the bonded list is read.
	 */
	private class DeviceScanThread extends Thread {
		@Override
		public void run() {
			try {
				handler.sendEmptyMessage(3);

				Bundle bundle = new Bundle();
				// Only the bonded devices that pass the name filter below are kept; the list and
				// item clicks read from them.
				List<BluetoothDevice> bonded = BluetoothUtil.listBondedDevices();
				// Each scan replaces devices with a new list, so rows from an earlier scan are not
				// mixed in. The local list holds the same devices as "name/address" strings, in
				// the same order.
				devices = new ArrayList<BluetoothDevice>();
				ArrayList<String> list = new ArrayList<String> ();

				// Names are lower-cased with the current locale before matching, so the fragment
				// checks ignore case; for example, "Test-01" matches "test-".
				Locale locale = getContext().getResources().getConfiguration().locale;
				for(BluetoothDevice device : bonded){
					String bluetoothMac = "";
					// Only names that are known, or that contain one of these fragments, go into
					// the message list. A device whose name is not yet known is skipped.
					if(device.getName() == null) {
						continue;
					}
					if( BluetoothUtil.isKnownDevice(device.getName().toLowerCase(locale))) {
						bluetoothMac = device.getName()  +"/" + device.getAddress() ;
					} else if(device.getName().toLowerCase(locale).contains("diamond") || device.getName().toLowerCase(locale).contains("fora") || device.getName().toLowerCase(locale).contains("test-") || device.getName().toLowerCase(locale).contains("tng") ) {
						bluetoothMac = device.getName()  +"/" + device.getAddress() ;
					} else if(device.getName().toLowerCase(locale).contains("knv v125")  || device.getName().toLowerCase(locale).contains("diamond balance") ) {
						bluetoothMac = device.getName()  +"/" + device.getAddress() ;
					} else {
						continue;
					}

					list.add(bluetoothMac);
					devices.add(device);
				}

				// An empty filtered list sends message 4.
				if(devices.size() > 0){
					Message msg = handler.obtainMessage(0);
					bundle.clear();
					bundle.putStringArrayList("PAIRED_METER", list);
					msg.setData(bundle);
					
					handler.sendMessage(msg);
				}else{
					handler.sendEmptyMessage(4);
				}
			} catch (ResponseException e) {
				// A ResponseException maps to code 2 and any other exception to code 1. In both
				// cases the handler closes the spinner and clears the thread.
				Log.e(BluetoothDeviceDialog.class.getName(), "not support bluetooth",  e);
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				Log.e(BluetoothDeviceDialog.class.getName(), "get paried meter error",  e);
				handler.sendEmptyMessage(1);
			}
		}
	}
		
	private class DialogHandler extends Handler {
		
		/**
		 * handleMessage returns early once this reference has been cleared, so no step runs
		 * without a dialog to act on.
		 */
		private final WeakReference<BluetoothDeviceDialog> activityRef;
		
		public DialogHandler(BluetoothDeviceDialog activity) {
			activityRef = new WeakReference<BluetoothDeviceDialog>(activity);
		}

		private void dismissProgress(BluetoothDeviceDialog activity){
			if(activity.progressDialog != null){
				activity.progressDialog.dismiss();
			}
		}
		
		private void showAlert(BluetoothDeviceDialog activity, String content){
			MessageDialogFragment.newInstance(content).show(activity.activity.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		}
		
		private void showProgress(BluetoothDeviceDialog activity){
			// The ProgressDialog is created once and reused, so the spinner from a later scan is
			// the same instance that dismissProgress closes.
			if (activity.progressDialog == null){
				activity.progressDialog = new ProgressDialog(activity.activity);
			}
			activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			activity.progressDialog.setMessage(activity.activity.getString(R.string.search_meter_please_wait));
			// It is not cancelable, so the spinner stays until a message with code 0, 1, 2 or 4
			// dismisses it.
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.show();
		}
		
		private void clearScanThread(BluetoothDeviceDialog activity) {
			if(scanThread != null){
				scanThread = null;
			}
		}
		
		@Override
		public void handleMessage(Message msg){
			BluetoothDeviceDialog activity = activityRef.get();
			if(activity == null){
				return;
			}
			
			CharSequence[] deviceList = null;
			CharSequence[] deviceAddressList = null;
			
			switch(msg.what){
				case 0:
					// Entries have the form "name/address" as built by DeviceScanThread, so
					// splitting on "/" gives the name at index 0 and the address at index 1.
					ArrayList<String> list = msg.getData().getStringArrayList("PAIRED_METER");
					if(list.size() > 0){
						Resources resource = activity.activity.getResources();
						Configuration conf = resource.getConfiguration();
						Locale locale = conf.locale;
						
						List<String> nameList = new ArrayList<String>();
						List<String> addressList = new ArrayList<String>();
						
						for(String item : list){
							String[] array = item.split("/");
							String name = array[0] + "/" + array[1];
							nameList.add(name);
							addressList.add(array[1].toLowerCase(locale));
						}
						
						// These arrays only decide, below, between the alert and the list. The
						// rows themselves come from populateList, which reads the names from
						// devices.
						if(nameList.size() > 0){
							deviceList = new CharSequence[nameList.size()]; 
							nameList.toArray(deviceList);
						}
						
						if(addressList.size() > 0){
							deviceAddressList = new CharSequence[addressList.size()]; 
							addressList.toArray(deviceAddressList);
						}
					}
					
					//Dismiss the progress
					dismissProgress(activity);
					clearScanThread(activity);
					
					//Show the device list
					if(deviceList == null || deviceAddressList == null){
						activity.pendingShow = false;
						showAlert(activity, activity.activity.getString(R.string.confirm_pairing_and_selected_list));
					}else{
						// pendingShow must be true before show() is called, so that call displays
						// the dialog instead of starting another scan. populateList then fills the
						// views that show() has just bound.
						activity.pendingShow = true;
						activity.show();
						populateList();
					}
					break;
				case 1://Failed to get the paired meters
				case 2://Not support
					// Messages 1 and 2 both show the "not supported" alert.
					activity.pendingShow = false;
					//Dismiss the progress
					dismissProgress(activity);
					clearScanThread(activity);
					
					//Show the alert dialog
					showAlert(activity, activity.activity.getString(R.string.android_device_not_support_bluetooth));

					break;
				case 3://Show the waiting progress
					// The scan thread sends code 3 before any result code.
					showProgress(activity);
					break;
				case 4:
					activity.pendingShow = false;
					//Dismiss the progress
					dismissProgress(activity);
					clearScanThread(activity);
					
					// An empty filtered list gets the same pairing prompt as a code 0 message
					// whose list turns out to be empty.
					showAlert(activity, activity.activity.getString(R.string.confirm_pairing_and_selected_list));
					break;
			}
		}
	}
	
	/**
	 * Rows are plain name strings. getItem returns the position, not the string, so callers look
	 * up their data by index.
	 */
	public class DeviceListAdapter extends BaseAdapter {

		private List<String> items;

		private LayoutInflater inflater = null;

		public DeviceListAdapter(Context context, List<String> items) {
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null){
				// A row is inflated only when no recycled view is passed in; a reused row just has
				// its text replaced.
				view = inflater.inflate(R.layout.listview_dialog_content, null);
			}

			CheckedTextView checkedTextView = view.findViewById(R.id.ctv_item);
			checkedTextView.setText(items.get(position).toString());
			
			return view;
		}

	}
}
