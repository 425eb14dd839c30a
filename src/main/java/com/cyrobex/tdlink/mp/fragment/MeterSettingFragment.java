/*
 * Shows a full-screen dialog for managing up to ten paired meters, each held in a numbered pair of
 * preference slots, BLE_PAIRED_METER_NAME_i and BLE_PAIRED_METER_ADDR_i. When the view is created,
 * every slot is loaded into two in-memory maps and a snapshot copy is taken. Renames, deletions,
 * scanned addresses and devices picked from the search dialog change only the maps and the list
 * adapter. Leaving compares the maps with the snapshot and can write them to preferences and the
 * account repository. While the screen is open the meter service stops listening, and onPause
 * restores it.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import meter.callback.BluetoothDeviceListener;
import app.bluetooth.BluetoothUtil;
import app.bluetooth.scan.ScannerCompat;
import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.DeviceFoundCallback;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.SearchMeterDialog;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A non-cancelable dialog fragment that also receives the device picked in SearchMeterDialog
 * through the DeviceFoundCallback interface.
 */
public class MeterSettingFragment extends FullScreenDialogFragment implements DeviceFoundCallback {
    /**
     * The settings tab that opened this dialog; it is used only to show the help dialog.
     */
    private SettingFragment tabFragment;
    /**
     * When true, onCreateView calls autoStartSearch, which may start a search if no meter is
     * paired yet.
     */
    private boolean startSearchOnOpen;
    /**
     * A code handed in by newInstance. onResume reads it once and then resets it to an empty
     * string.
     */
    private String scannedCode;
    private ImageButton backButton;
    private ImageButton helpButton;
    private ProgressBar searchProgress;
    private Button searchButton;
    private Button scanButton;
    private ListView pairedList;
    private RelativeLayout rootLayout;
    private LinearLayout listBackground;

    /**
     * Working copies of all ten slots, keyed by slot preference key. pairedCount is the index just
     * past the highest slot that has a name, so it is also the slot that new meters fill.
     */
    private Map<String, String> pairedNames;
    private Map<String, String> pairedAddresses;
    private int pairedCount;
    /**
     * Copies of the slot maps taken when the screen loads, when the user saves and when the user
     * declines to save; hasUnsavedChanges compares against them.
     */
    private Map<String, String> savedNames;
    private Map<String, String> savedAddresses;
    /**
     * Cleared by each button of the leave dialog.
     */
    public boolean isDialogBusy;
    private SearchMeterDialog searchDialog;

    public MonitorMeterConnectionService meterService;
    private DbHelper database;
    private SQLiteDatabase db;
    protected AccountRepository meterStore;

    private PairedMeterAdapter adapter;
    /**
     * Named devices from the current search that are not yet paired, in the order they were found.
     * It is cleared each time a search starts.
     */
    private List<BluetoothDevice> scannedDevices;
    private AlertDialog alertDialog;

    private final BluetoothAdapter bluetoothAdapter;
    private ScannerCompat bleScanner;
    /**
     * Bound to the main looper so that the search timeout runs on the UI thread, where the views
     * it touches live.
     */
    private final Handler searchTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Field initializers run before this body, so scanCallback already exists when the scanner is
     * built around it.
     */
    public MeterSettingFragment() {
        pairedList = null;
        bluetoothAdapter = BluetoothUtil.getAdapter();
        bleScanner = new ScannerCompat(bluetoothAdapter, scanCallback);
        if (bleScanner != null) {
            bleScanner.initScanner();
        }
    }

    /**
     * Must run before bindListeners and loadPairedMeters, because both use these views.
     */
    private void bindViews(View contentView) {
        backButton = contentView.findViewById(R.id.btn_back);
        helpButton = contentView.findViewById(R.id.btn_help);
        searchProgress = contentView.findViewById(R.id.pb_search);
        searchButton = contentView.findViewById(R.id.btn_search);
        scanButton = contentView.findViewById(R.id.btn_scan);
        pairedList = contentView.findViewById(R.id.lv_content);
        rootLayout = contentView.findViewById(R.id.root);
        listBackground = contentView.findViewById(R.id.lv_background);
    }

    /**
     * Sizes the list once the background has a real height. It removes itself the first time that
     * height is above zero, so it runs only once per view.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (listBackground != null && listBackground.getHeight() > 0) {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                MeterSettingFragment.this.updateListLayout();
            }
        }
    };

    private void bindListeners() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        backButton.setOnClickListener(backClickListener);
        helpButton.setOnClickListener(helpClickListener);
        searchButton.setOnClickListener(searchClickListener);
        scanButton.setOnClickListener(scanClickListener);
    }

    /**
     * Passes the current scan results to the search dialog once its view exists.
     */
    private SearchMeterDialog.OnViewCreatedListener searchDialogListener = new SearchMeterDialog.OnViewCreatedListener() {
        @Override
        public void onViewCreated() {
            searchDialog.setDevices(scannedDevices);
        }
    };

    /**
     * Receives scanner results. It keeps a device only if its name contains one of the listed
     * substrings and it is neither already paired nor already listed.
     */
    private BluetoothDeviceListener scanCallback = new BluetoothDeviceListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi) {
            if (device != null && !TextUtils.isEmpty(device.getName())) {
                // The name is lowercased with Locale.US so that matching does not depend on the
                // phone's language. For example, "TaiDoc TD4286" becomes "taidoc td4286", which
                // matches.
                boolean addToList = device.getName().toLowerCase(Locale.US).contains("diamond")
                        || device.getName().toLowerCase(Locale.US).contains("fora")
                        || device.getName().toLowerCase(Locale.US).contains("test-")
                        || device.getName().toLowerCase(Locale.US).contains("tng")
                        || device.getName().toLowerCase(Locale.US).contains("knv v125")
                        || device.getName().toLowerCase(Locale.US).contains("diamond balance")
                        || device.getName().toLowerCase(Locale.US).contains("taidoc td8255")
                        || device.getName().toLowerCase(Locale.US).contains("taidoc td4286")
                        || device.getName().toLowerCase(Locale.US).contains("taidoc td3128");

                // A device already stored in a slot, compared by address string, is never offered
                // again. BluetoothDevice equality is by address, so the same meter is not listed
                // twice.
                if (!addToList || pairedAddresses.containsValue(device.getAddress())
                        || scannedDevices.contains(device)) {
                    return;
                }
                scannedDevices.add(device);
                showDevices();
            }
        }

        @Override
        public void onDeviceLost(BluetoothDevice device) {
            // Unnamed devices are ignored here as well, matching the rule in onDeviceFound.
            if (!TextUtils.isEmpty(device.getName()) && scannedDevices.contains(device)) {
                scannedDevices.remove(device);
                showDevices();
            }
        }
    };

    /**
     * The search button tag is "0" when idle and "1" while searching. Back during a search only
     * stops the search, and a second back checks for unsaved edits and leaves.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!searchButton.getTag().toString().equals("0")) {
                stopSearch();
            } else {
                leaveWithCheck(PageSource.Back, null);
            }
        }
    };

    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The help dialog is shown by the owning settings tab against the current activity.
            tabFragment.showHelpDialog((MainActivity) MeterSettingFragment.this.getActivity(), true);
        }
    };

    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A running search is stopped before this dialog is dismissed, so the scanner is not
            // left running behind the scan screen.
            if (!searchButton.getTag().toString().equals("0")) {
                stopSearch();
            }

            MainActivity activity = (MainActivity) MeterSettingFragment.this.getActivity();
            dismiss();

            // Launches the external QR scan intent with request code 0. If no activity handles it,
            // the exception is swallowed and the dialog simply closes.
            try {
                Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN.iFORA_MP");
                scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                scanIntent.putExtra("MAX_ZOOM", true);
                startActivityForResult(scanIntent, 0);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity activity = (MainActivity) MeterSettingFragment.this.getActivity();
            if (activity == null) {
                return;
            }

            // May update MainActivity.locationStatus, which the next check reads.
            activity.checkBluetoothAndLocation();

            // The search goes ahead only when locationStatus equals 1; any other value leaves the
            // button unchanged.
            if (MainActivity.locationStatus == 2 || MainActivity.locationStatus != 1) {
            }
            else {
                // The search button works as a toggle: tag "0" starts a search, and any other tag
                // stops it.
                if (searchButton.getTag().toString().equals("0")) {
                    // Without Bluetooth permissions the search does not start; the user has to
                    // press the button again after granting them.
                    if (!activity.hasBluetoothPermissions()) {
                        activity.requestBluetoothPermissions();
                        return;
                    }

                    // The tag and the visible progress bar are set before scanning starts, because
                    // stopSearch, back and onPause all decide from them whether a search is
                    // active.
                    searchButton.setTag("1");
                    searchButton.setText(R.string.setting_meter_stop);
                    searchProgress.setVisibility(View.VISIBLE);

                    // Results from an earlier search are dropped, so the dialog shows only devices
                    // found this time.
                    if (scannedDevices.size() > 0) {
                        scannedDevices.clear();
                    }

                    // Stop searching after 10 seconds unless the result dialog is open
                    searchTimeoutHandler.removeCallbacksAndMessages(null);
                    // Because earlier callbacks were removed first, each start leaves only one
                    // pending timeout. If the result dialog is showing at the 10-second mark,
                    // scanning continues until the user picks a device or stops it.
                    searchTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (searchDialog == null || !searchDialog.isShowing()) {
                                stopSearch();
                            }
                        }
                    }, 10000L);

                    if (bleScanner != null) {
                        bleScanner.setScanning(true);
                    }
                } else {
                    stopSearch();
                }
            }
        }
    };

    /**
     * Acts only while the progress bar is VISIBLE (value 0) and the fragment is attached. Calling
     * it when idle therefore does nothing, and its callers can call it freely.
     */
    private void stopSearch() {
        if (getActivity() != null && searchProgress.getVisibility() == 0) {
            if (bleScanner != null) {
                bleScanner.setScanning(false);
            }
            searchButton.setTag("0");
            searchButton.setText(R.string.setting_meter_search);
            searchProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caches the two row views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        AEditText nameEdit;
        Button deleteButton;
    }

    /**
     * Shows pairedCount rows, each reading its name from the slot whose index equals the row
     * position. Empty slots below that count appear as blank rows.
     */
    private class PairedMeterAdapter extends BaseAdapter {
        private int itemCount;
        private LayoutInflater inflater = null;
        /**
         * Separate maps filled by putAll, so later changes to the fragment's maps reach the list
         * only through updateData.
         */
        private Map<String, String> pairedNameMap = new HashMap();
        private Map<String, String> pairedAddressMap = new HashMap();

        public PairedMeterAdapter(Context context, Map<String, String> nameMap, Map<String, String> addressMap, int count) {
            this.pairedNameMap.putAll(nameMap);
            this.pairedAddressMap.putAll(addressMap);
            this.itemCount = count;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * putAll overwrites keys that exist in both maps and leaves keys found only here
         * untouched. The fragment's maps hold all ten slot keys after loading, so in practice
         * every slot is overwritten.
         */
        public void updateData(Map<String, String> nameMap, Map<String, String> addressMap, int count) {
            this.pairedNameMap.putAll(nameMap);
            this.pairedAddressMap.putAll(addressMap);
            this.itemCount = count;
        }

        @Override
        public int getCount() {
            return this.itemCount;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no object; the position doubles as item and id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a row through its ViewHolder when one is given. Listeners are attached again on
         * every call, so a recycled row acts on its new position and not on the one it first
         * showed.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.listview_content_delete, null);
                holder = new ViewHolder();
                holder.nameEdit = convertView.findViewById(R.id.tv_title);
                holder.deleteButton = convertView.findViewById(R.id.btn_del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row N shows slot N, so the position is the slot index used by rename and delete.
            final String key = "BLE_PAIRED_METER_NAME_" + position;
            String name = this.pairedNameMap.get(key);

            holder.nameEdit.setText(name);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MeterSettingFragment.this.removePairedMeter(position);
                }
            });

            // Runs when the keyboard is closed with back. The field stops being focusable until it
            // is tapped again, and the keyboard is toggled off.
            holder.nameEdit.setOnEditTextImeBackListener(new AEditText.ImeBackListener() {
                @Override
                public void onImeBack(AEditText text, String newText) {
                    text.setFocusable(false);
                    text.setFocusableInTouchMode(false);
                    DialogUtils.toggleSoftKeyboard(MeterSettingFragment.this.getActivity(), text, 4);

                    String inputName = text.getText().toString();
                    // An empty entry restores the previous name instead of clearing the slot. An
                    // unchanged name triggers no rename, so hasUnsavedChanges stays false.
                    if (TextUtils.isEmpty(inputName)) {
                        text.setText(name);
                    } else if (!inputName.equals(name)) {
                        MeterSettingFragment.this.renamePairedMeter(position, inputName);
                    }
                }
            });

            holder.nameEdit.setOnClickListener(this.itemClickListener);
            return convertView;
        }

        /**
         * Row names cannot be edited until tapped. The first tap makes the field focusable,
         * focuses it and opens the keyboard; taps on an already focused field do nothing.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isFocused()) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                    EditText editText = (EditText) v;
                    DialogUtils.toggleSoftKeyboard(MeterSettingFragment.this.getActivity(), editText, 0);
                }
            }
        };
    }

    /**
     * Changes only the in-memory map; the new name is written to preferences when the user saves.
     */
    private void renamePairedMeter(int index, String newName) {
        String key = "BLE_PAIRED_METER_NAME_" + index;
        this.pairedNames.put(key, newName);
        this.refreshAdapter();
    }

    /**
     * Empties slot index, then copies each later slot one place down through slot 9 and blanks
     * slot 9. For example, with meters in slots 0 to 2, removing 0 moves 1 to 0 and 2 to 1, and
     * pairedCount drops from 3 to 2.
     */
    private void removePairedMeter(int index) {
        String nameKey = "BLE_PAIRED_METER_NAME_" + index;
        String addrKey = "BLE_PAIRED_METER_ADDR_" + index;

        this.pairedNames.remove(nameKey);
        this.pairedAddresses.remove(addrKey);
        this.pairedCount--;

        // Shift the following entries one slot up
        for (int i = index + 1; i < 10; i++) {
            String newNameKey = "BLE_PAIRED_METER_NAME_" + i;
            String newAddrKey = "BLE_PAIRED_METER_ADDR_" + i;
            String currentNameKey = "BLE_PAIRED_METER_NAME_" + (i - 1);
            String currentAddrKey = "BLE_PAIRED_METER_ADDR_" + (i - 1);
            String nameValue = this.pairedNames.get(newNameKey);
            String addrValue = this.pairedAddresses.get(newAddrKey);

            this.pairedNames.put(currentNameKey, nameValue);
            this.pairedAddresses.put(currentAddrKey, addrValue);
        }

        this.pairedNames.put("BLE_PAIRED_METER_NAME_9", "");
        this.pairedAddresses.put("BLE_PAIRED_METER_ADDR_9", "");

        this.refreshAdapter();
        this.updateListLayout();
    }

    /**
     * Reads all ten slots; a slot with no stored name preference becomes two empty strings.
     * pairedCount ends one past the highest named slot, so named slots 0 and 3 give 4. It also
     * resets the scan result list.
     */
    private void loadPairedMeters() {
        this.pairedCount = 0;
        this.scannedDevices = new ArrayList();
        this.pairedNames = new HashMap();
        this.pairedAddresses = new HashMap();

        for (int i = 0; i < 10; i++) {
            String nameKey = "BLE_PAIRED_METER_NAME_" + i;
            String addrKey = "BLE_PAIRED_METER_ADDR_" + i;
            String name = PreferenceUtils.getPreference(this.getActivity(), nameKey, "").toString();
            String address = PreferenceUtils.getPreference(this.getActivity(), addrKey, "").toString();

            if (!PreferenceUtils.hasPreference(this.getActivity(), nameKey)) {
                this.pairedNames.put(nameKey, "");
                this.pairedAddresses.put(addrKey, "");
            } else {
                this.pairedNames.put(nameKey, name);
                this.pairedAddresses.put(addrKey, address);

                if (!TextUtils.isEmpty(name)) {
                    this.pairedCount = i + 1;
                }
            }
        }

        this.refreshAdapter();
    }

    /**
     * Writes slot indices from 0 up to the size of the names map to preferences, and collects them
     * in configData for the account repository. pairedCount is reassigned only for slots that have
     * a name. Finally it takes a snapshot, so the edits no longer count as unsaved.
     */
    private void savePairedState() {
        Map<String, String> configData = new HashMap();

        for (int i = 0; i < this.pairedNames.size(); i++) {
            String nameKey = "BLE_PAIRED_METER_NAME_" + i;
            String addrKey = "BLE_PAIRED_METER_ADDR_" + i;
            String name = this.pairedNames.get(nameKey);
            String address = this.pairedAddresses.get(addrKey);

            if (!TextUtils.isEmpty(name)) {
                this.pairedCount = i + 1;
            }

            PreferenceUtils.setPreference(this.getActivity(), nameKey, name);
            PreferenceUtils.setPreference(this.getActivity(), addrKey, address);

            configData.put(nameKey, name);
            configData.put(addrKey, address);
        }

        this.meterStore.saveConfig(configData);
        this.snapshotPairedState();
    }

    /**
     * Makes new maps, so later edits to the working maps do not change the baseline. A null
     * working map gives a null baseline.
     */
    private void snapshotPairedState() {
        if (this.pairedNames != null) {
            this.savedNames = new HashMap();
            for (String key : this.pairedNames.keySet()) {
                this.savedNames.put(key, this.pairedNames.get(key));
            }
        } else {
            this.savedNames = null;
        }

        if (this.pairedAddresses != null) {
            this.savedAddresses = new HashMap();
            for (String key : this.pairedAddresses.keySet()) {
                this.savedAddresses.put(key, this.pairedAddresses.get(key));
            }
        } else {
            this.savedAddresses = null;
        }
    }

    /**
     * Returns true as soon as a current name or address differs from its snapshot value. For
     * example, renaming slot 2 makes the name check at BLE_PAIRED_METER_NAME_2 fail. Only keys in
     * the current maps are checked.
     */
    public boolean hasUnsavedChanges() {
        if (this.pairedNames != null) {
            for (String key : this.pairedNames.keySet()) {
                if (!this.pairedNames.get(key).equals(this.savedNames.get(key))) {
                    return true;
                }
            }
        } else if (this.savedNames != null) {
            return true;
        }

        if (this.pairedAddresses != null) {
            for (String key : this.pairedAddresses.keySet()) {
                if (!this.pairedAddresses.get(key).equals(this.savedAddresses.get(key))) {
                    return true;
                }
            }
        } else if (this.savedAddresses != null) {
            return true;
        }

        return false;
    }

    /**
     * Sets the fields directly on the new instance rather than through arguments, and the
     * constructor creates the Bluetooth scanner.
     */
    public static MeterSettingFragment newInstance(SettingFragment fragment, boolean autoSearch, String barcode) {
        MeterSettingFragment instance = new MeterSettingFragment();
        instance.tabFragment = fragment;
        instance.startSearchOnOpen = autoSearch;
        instance.scannedCode = barcode;
        return instance;
    }

    /**
     * Counts named slots straight from preferences, whatever their position. Named slots 0 and 3
     * give 2 here, while pairedCount would be 4.
     */
    public static int countPairedMeters(Context context) {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            String nameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String name = PreferenceUtils.getPreference(context, nameKey, "").toString();

            if (!TextUtils.isEmpty(name)) {
                count++;
            }
        }
        return count;
    }

    // Counts bonded Bluetooth devices whose names look like supported meters
    public static int countNearbyMeters(Context context) {
        int count = 0;

        // On Android 12 and later, without the connect permission, bonded device names cannot be
        // read, so the count is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT")
                != PackageManager.PERMISSION_GRANTED) {
            // Also returns 0, without checking, on versions below Android 12, which have no such
            // runtime permission check here.
            return 0;
        }

        // A disabled adapter gives 0. A missing adapter is not caught here, and the count is left
        // to listBondedDevices.
        if (BluetoothUtil.getAdapter() != null && !BluetoothUtil.getAdapter().isEnabled()) {
            return 0;
        }

        List<BluetoothDevice> bondedDevices = BluetoothUtil.listBondedDevices();
        if (bondedDevices != null) {
            for (int i = 0; i < bondedDevices.size(); i++) {
                if (bondedDevices.get(i) != null && bondedDevices.get(i).getName() != null) {
                    // This name is lowercased with the default locale, unlike the Locale.US
                    // lowercasing in the scan filter.
                    String name = bondedDevices.get(i).getName().toLowerCase();

                    // A bonded device counts if BluetoothUtil recognises it or its name contains
                    // one of three extra substrings.
                    if (BluetoothUtil.isKnownDevice(name)
                            || name.contains("test-")
                            || name.contains("tng")
                            || name.contains("knv v125")) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Work is posted to the UI thread. The first call creates a non-cancelable SearchMeterDialog
     * with this fragment as its selection listener, and every call then refreshes the dialog's
     * list.
     */
    private void showDevices() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MeterSettingFragment.this.searchDialog == null) {
                    MeterSettingFragment.this.searchDialog = SearchMeterDialog.newInstance(
                            MeterSettingFragment.this.getActivity(), MeterSettingFragment.this.searchDialogListener);
                    MeterSettingFragment.this.searchDialog.setCancelable(false);
                    MeterSettingFragment.this.searchDialog.setSelectionListener(MeterSettingFragment.this);
                    MeterSettingFragment.this.searchDialog
                            .show(MeterSettingFragment.this.getFragmentManager(), SearchMeterDialog.TAG);
                }

                MeterSettingFragment.this.searchDialog.setDevices(MeterSettingFragment.this.scannedDevices);
            }
        });
    }

    /**
     * Offers three choices. Yes saves the slots and then runs the action. No accepts the current
     * maps as the new baseline without writing them, and then runs the action. Cancel only clears
     * isDialogBusy. The title depends on whether the action is Back.
     */
    private void showLeaveDialog(final PageSource action, String message, final Object data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(action == PageSource.Back ? R.string.setting_home_meter : R.string.tab_setting)
            .setMessage(message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MeterSettingFragment.this.savePairedState();
                    MeterSettingFragment.this.snapshotPairedState();
                    MeterSettingFragment.this.handleDialogAction(action, R.string.yes, data);
                    MeterSettingFragment.this.isDialogBusy = false;
                }
            });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MeterSettingFragment.this.isDialogBusy = false;
            }
        });

        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MeterSettingFragment.this.snapshotPairedState();
                MeterSettingFragment.this.handleDialogAction(action, R.string.no, data);
                MeterSettingFragment.this.isDialogBusy = false;
            }
        });

        // Kept so that onPause can dismiss it.
        alertDialog = builder.show();
    }

    /**
     * With nothing changed, the action runs at once, exactly as if the user had answered No.
     */
    public void leaveWithCheck(final PageSource action, final Object data) {
        if (hasUnsavedChanges()) {
            showLeaveDialog(action, getString(R.string.saveandleave), data);
        } else {
            handleDialogAction(action, R.string.no, data);
        }
    }

    /**
     * Only PageSource.Back has an effect here, dismissing this dialog; other actions fall through
     * the switch.
     */
    private void handleDialogAction(PageSource action, int resId, Object data) {
        switch (action) {
            case Back:
                dismiss();
                break;
        }
    }

    /**
     * The repository is built on the shared database. Its demo flag comes from the DEMO_MODE
     * preference read as text, so a missing value gives false.
     */
    private void initMeterStore() {
        DbHelper helper = DbHelper.getInstance(getActivity());
        database = helper;
        db = database.getDatabase();

        boolean isDemoMode = Boolean.valueOf(
            PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        meterStore = new AccountRepository(db, isDemoMode);
    }

    /**
     * More than five meters gives a fixed height of 5.5 rows, so a half row shows that the list
     * scrolls. For example, a 45-unit row that converts to 90 px gives 495 px. Zero meters keeps
     * one empty row's height, and one to five rows wrap their content.
     */
    private void updateListLayout() {
        LinearLayout.LayoutParams layoutParams;
        if (pairedCount > 5) {
            int rowHeight = (int) DialogUtils.toPixels(getActivity(), 45.0f, 1);
            int height = (int) (rowHeight * 5.5);
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else if (pairedCount == 0) {
            int height = (int) DialogUtils.toPixels(getActivity(), 45.0f, 1);
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        listBackground.setLayoutParams(layoutParams);
    }

    /**
     * The first call creates the adapter and attaches it, which needs pairedList to be bound;
     * later calls push the maps and redraw.
     */
    private void refreshAdapter() {
        if (this.adapter == null) {
            this.adapter = new PairedMeterAdapter(this.getActivity(), this.pairedNames, this.pairedAddresses, this.pairedCount);
            this.pairedList.setAdapter(this.adapter);
        } else {
            this.adapter.updateData(this.pairedNames, this.pairedAddresses, this.pairedCount);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * A help state of 2 moves to 3 and searches, and a state of 3 searches. A pending settings tab
     * with help state 0 and no named slots in preferences also searches. In every case a search
     * starts only when this screen has no paired meters.
     */
    public void autoStartSearch() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Below Android 6.0 there are no runtime permissions, so the permission step is moved
            // straight to 2.
            if (activity.locationPermissionStep != 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                activity.locationPermissionStep = 2;
            }

            boolean shouldSearch;
            if (SettingFragment.helpState == 2) {
                SettingFragment.helpState = 3;
                shouldSearch = true;
            } else if (SettingFragment.helpState == 3) {
                shouldSearch = true;
            } else {
                shouldSearch = false;
            }

            if (activity.pendingSettingsTab && !shouldSearch && SettingFragment.helpState == 0
                    && countPairedMeters(activity) == 0) {
                shouldSearch = true;
            }

            if (shouldSearch && pairedCount == 0) {
                searchButton.performClick();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A 17-character code, for example "00:11:22:33:44:55", is added as a meter address. The
        // text "keycode_back" is ignored without a message, and any other code shows a barcode
        // error.
        if (!TextUtils.isEmpty(scannedCode)) {
            // A 17-character code is taken as a Bluetooth address
            if (scannedCode.length() == 17) {
                addMeterByAddress(scannedCode);
            } else if (!scannedCode.equals("keycode_back")) {
                DialogUtils.showConfirmDialogById(getActivity(), R.string.setting_home_meter,
                        R.string.setting_barcode_error, true, null);
            }
            scannedCode = "";
        }
    }

    /**
     * Fills the next free slot, using the address as its placeholder name. If the address is
     * already in any slot it returns false and changes nothing. The change is not saved until the
     * user confirms.
     */
    private boolean addMeterByAddress(String barcode) {
        if (TextUtils.isEmpty(barcode)) {
            return false;
        }

        String nameKey = "BLE_PAIRED_METER_NAME_" + this.pairedCount;
        String addrKey = "BLE_PAIRED_METER_ADDR_" + this.pairedCount;

        if (!this.pairedAddresses.containsValue(barcode)) {
            this.pairedNames.put(nameKey, barcode);
            this.pairedAddresses.put(addrKey, barcode);
            this.pairedCount++;
            this.refreshAdapter();
            this.updateListLayout();
            return true;
        }

        return false;
    }

    /**
     * Has the same effect as tapping the button, so it stops a search that is already running.
     */
    public void triggerSearch() {
        searchButton.performClick();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending import data is applied to the meter service connection before listening is
        // reset.
        if (MainActivity.pendingImportData != null) {
            ((MainActivity) getActivity()).meterService.setConnection(MainActivity.pendingImportData);
            ((MainActivity) getActivity()).meterService.loadPairedMeters();
        }

        // Listening is stopped first, creating a connection through startMeterScan if none exists,
        // so that the restart below starts from a stopped state.
        if (!MainActivity.bluetoothPermissionMissing && ((MainActivity) getActivity()).meterService != null) {
            if (((MainActivity) getActivity()).meterService.getConnection() == null) {
                ((MainActivity) getActivity()).startMeterScan();
            }

            ((MainActivity) getActivity()).meterService.getConnection().pauseListening();
            ((MainActivity) getActivity()).meterService.getConnection().stopListening();
        }

        // The leave dialog is closed only while ImportActivity reports it is backing.
        if (ImportActivity.is_backing && alertDialog != null) {
            alertDialog.dismiss();
        }

        // The reference is dropped, so the next search result creates a new dialog.
        if (searchDialog != null) {
            searchDialog.dismissAllowingStateLoss();
            searchDialog = null;
        }

        if (searchButton.getTag().toString().equals("1")) {
            stopSearch();
        }

        // Listening starts again, and the service reloads the paired meters so it sees whatever
        // the user saved here.
        if (!MainActivity.bluetoothPermissionMissing
                && ((MainActivity) getActivity()).meterService != null
                && ((MainActivity) getActivity()).meterService.getConnection() != null
                && !((MainActivity) getActivity()).meterService.getConnection().isListening()) {
            ((MainActivity) getActivity()).meterService.getConnection().startListening();
            ((MainActivity) getActivity()).meterService.getConnection().resumeListening();
            ((MainActivity) getActivity()).meterService.loadPairedMeters();
        }
    }

    /**
     * Called when the user picks a device in the search dialog. The dialog reference is cleared so
     * a later search builds a new one. The device goes into the next slot, and any search still
     * running is stopped.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        searchDialog = null;
        savePairedDevice(device);

        if (searchButton.getTag().toString().equals("1")) {
            stopSearch();
        }
    }

    /**
     * Appends at pairedCount without its own duplicate check; the scan filter has already left out
     * addresses that are paired. The change stays in memory until it is saved.
     */
    private void savePairedDevice(BluetoothDevice device) {
        if (device != null) {
            String nameKey = "BLE_PAIRED_METER_NAME_" + this.pairedCount;
            String addrKey = "BLE_PAIRED_METER_ADDR_" + this.pairedCount;
            String name = device.getName();
            String address = device.getAddress();

            this.pairedNames.put(nameKey, name);
            this.pairedAddresses.put(addrKey, address);
            this.pairedCount++;

            this.refreshAdapter();
            this.updateListLayout();
        }
    }

    /**
     * The order matters here. Views are bound before listeners and loading, and the snapshot is
     * taken right after loading, so the screen starts with no unsaved changes. The automatic
     * search runs only after the search button exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View contentView = inflater.inflate(R.layout.setting_meter, container, false);
        this.initMeterStore();
        this.bindViews(contentView);
        this.bindListeners();

        this.setCancelable(false);
        this.searchProgress.setIndeterminate(false);
        this.searchProgress.setProgressDrawable(this.getResources().getDrawable(R.drawable.progress));
        this.searchProgress.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.progress));
        // A fixed minimum height of 20 px is set on the progress bar.
        this.searchProgress.setMinimumHeight(20);

        this.loadPairedMeters();
        this.snapshotPairedState();

        // The service stops listening while this screen manages meters; onPause starts it again.
        if (((MainActivity) getActivity()).meterService != null && ((MainActivity) getActivity()).meterService.getConnection() != null) {
            ((MainActivity) getActivity()).meterService.getConnection().pauseListening();
            ((MainActivity) getActivity()).meterService.getConnection().stopListening();
        }

        if (this.startSearchOnOpen) {
            this.autoStartSearch();
        }

        MainActivity activity = (MainActivity) getActivity();
        // Step 1 of the location permission flow requests the permissions as soon as this screen
        // opens.
        if (activity.locationPermissionStep == 1) {
            activity.requestLocationPermissions();
        }

        Locale locale = getResources().getConfiguration().locale;
        this.scanButton.setVisibility(View.GONE);
        // The hardware back key (code 4) acts on any event other than ACTION_DOWN (0), so one
        // press runs the back button logic once.
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == 4 && event.getAction() != 0) {
                    MeterSettingFragment.this.backClickListener.onClick(
                            MeterSettingFragment.this.backButton);
                    return true;
                }
                return false;
            }
        });

        return contentView;
    }
}
