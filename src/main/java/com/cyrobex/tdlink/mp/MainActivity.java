/*
 * Runs the app's three-tab main screen for records, analysis and settings, and ties it to the
 * meter connection service, Bluetooth and location checks and a server sync. onCreate registers
 * receivers, runs a local sync, opens the database and builds the tabs through TabManager. onStart
 * binds MonitorMeterConnectionService and, one second later, broadcasts the sync action, which
 * SyncBroadcastReceiver turns into autoUploadData. Result lists reach meterCallback, which filters
 * and stores new records on a worker thread, saves the sync time and redraws the visible tab.
 * While resumed, a polling thread asks, through ActivityHandler, for Bluetooth to be enabled or
 * restarts meter listening. Static flags such as isResumed, locationStatus and
 * bluetoothPermissionMissing are shared with that thread and with other classes.
 */
package com.cyrobex.tdlink.mp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.bluetooth.BluetoothUtil;
import meter.exception.ResponseException;
import app.protocol.ImportSession;
import com.cyrobex.tdlink.mp.callback.SyncCallback;
import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.dao.PlaceholderDao;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.fragment.AboutFragment;
import com.cyrobex.tdlink.mp.fragment.AnalysisPagerFragment;
import com.cyrobex.tdlink.mp.fragment.BPAnalysisPagerFragment;
import com.cyrobex.tdlink.mp.fragment.DataProcessingFragment;
import com.cyrobex.tdlink.mp.fragment.EulaFragment;
import com.cyrobex.tdlink.mp.fragment.ExportFragment;
import com.cyrobex.tdlink.mp.fragment.HealthTargetFragment;
import com.cyrobex.tdlink.mp.fragment.MessageCallback;
import com.cyrobex.tdlink.mp.fragment.MeterSettingFragment;
import com.cyrobex.tdlink.mp.fragment.NoDataFragment;
import com.cyrobex.tdlink.mp.fragment.NoDataFragment2;
import com.cyrobex.tdlink.mp.fragment.PagerFragment;
import com.cyrobex.tdlink.mp.fragment.PoTrendFragment;
import com.cyrobex.tdlink.mp.fragment.ProfileFragment;
import com.cyrobex.tdlink.mp.fragment.RecordFragment;
import com.cyrobex.tdlink.mp.fragment.SettingFragment;
import com.cyrobex.tdlink.mp.fragment.SettingHostFragment;
import com.cyrobex.tdlink.mp.fragment.StackFragment;
import com.cyrobex.tdlink.mp.fragment.TrendFragment;
import com.cyrobex.tdlink.mp.fragment.UploadServiceFragment;
import com.cyrobex.tdlink.mp.fragment.WeightTrendFragment;
import com.cyrobex.tdlink.mp.report.ReportItem;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.NetworkUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.util.ServiceUtils;
import com.cyrobex.tdlink.mp.webservice.BpQueryRequest;
import com.cyrobex.tdlink.mp.webservice.SoapRequest;
import com.cyrobex.tdlink.mp.webservice.WebServiceResultHandler;
import com.cyrobex.tdlink.mp.widget.actionsheet.TeleHealthWheelButton;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements MessageCallback, so a chosen meter address opens ImportActivity, but only once
 * the meter service has been bound.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements MessageCallback {

    /**
     * These fragment tags are registered with TabManager for the data and analysis tabs.
     * onBackPressed passes the same strings when it checks which page is open, so they must stay
     * equal to the values given to addTab.
     */
    private static final String fragmentDataTag = "DataFragment";
    private static final String fragmentNoDataTag = "NoDataFragment";
    private static final String fragmentAnalysisTag = "AnalysisFragment";
    private static final String fragmentAlertTag = "FRAGMENT_ALERT_DIALOG";
    /**
     * Holds the last meter address from a scan result in onActivityResult. A 12-character result
     * is reformatted into colon-separated pairs. handleReturnFromActivity passes the address to
     * the setting page and then empties it, so each scan is handled once.
     */
    private String scannedAddress;
    /**
     * When true, the watch thread keeps asking for Bluetooth to be enabled even if
     * autoEnableAllowed is false. An OK result while it is true skips the scan and listening
     * restart. Both resetFlags and every enable result clear it.
     */
    public static boolean bluetoothEnablePending;
    /**
     * Set when the system enable-Bluetooth request is shown and cleared when its result arrives.
     * The watch thread polls every second, so without this flag it would stack up one request per
     * poll.
     */
    public boolean enableIntentPending;
    /**
     * Activity-result code for the enable-Bluetooth intent. It has the same value, 1, as
     * REQUEST_PERMISSIONS. The two never meet, because one is delivered to onActivityResult and
     * the other to onRequestPermissionsResult.
     */
    private final static int RC_ENABLE_BT = 1;
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 3;
    private static final int REQUEST_RESOLVE_LOCATION_REQUEST = 2;
    /**
     * Starts true. hasBluetoothPermissions and the Bluetooth permission result rewrite it.
     * startMeterListening does nothing while it is true.
     */
    public static boolean bluetoothPermissionMissing = true;
    /**
     * Set when the user refuses the enable request. onResume then keeps autoEnableAllowed false,
     * so the prompt is not repeated automatically until resetFlags runs in onStart or onStop.
     */
    private boolean bluetoothDeclined;
    /**
     * Set by the watch thread once it sees Bluetooth off. The next poll that finds Bluetooth on
     * posts message 2 to restart listening and clears it; resetFlags also clears it.
     */
    private boolean bluetoothWasDisabled;
    /**
     * Becomes true only when onCreate gets past the service start without a ResponseException. The
     * watch thread loops only while this flag and isResumed are both true.
     */
    private boolean activityReady = false;
    /**
     * Lets the watch thread request Bluetooth enabling when it finds the adapter off. onResume
     * sets it to the opposite of bluetoothDeclined.
     */
    private boolean autoEnableAllowed;
    /**
     * Built once in onStart with meterCallback. autoUploadData sends its query through it, so
     * autoUploadData must not run before onStart.
     */
    private WebServiceResultHandler uploadClient;
    /**
     * Never assigned in this class. On return from import, a non-null value is handed to the meter
     * service before the paired meters are reloaded.
     */
    public static ImportSession pendingImportData;
    // 0: location off, 1: location on, 3: location settings change requested
    public static int locationStatus;
    /**
     * At step 1, granting fine location closes the meter setting dialog and moves the step to 2.
     * No other value triggers anything here.
     */
    public int locationPermissionStep;
    /**
     * Held only for the length of startSync and cleared as soon as sync returns.
     */
    private AccountRepository syncTask;
    private SQLiteDatabase database;
    private DbHelper databaseHelper;
    /**
     * Record repository for the current demo mode. It is also given to TabManager, which uses its
     * count to choose between the data page and the no-data page.
     */
    public ReadingRepository recordStore;
    private TabManager tabManager;
    private TabHost tabHost;
    /**
     * Saves new server records, and finds a stored record's id from its type, demo flag, three
     * values and time.
     */
    private MedicalRecordDao recordDao;
    /**
     * Set when the bind completes and cleared on disconnect. Callers check it for null as well as
     * serviceBound, because binding sets serviceBound before this field is filled.
     */
    public MonitorMeterConnectionService meterService;
    /**
     * Set to true as soon as bindService is called, then again when the connection arrives. Set to
     * false on disconnect or unbind.
     */
    private boolean serviceBound = false;
    /**
     * Static, so the watch thread and message 2 can read it. onResume sets it and onStop clears
     * it; clearing it ends the watch loop.
     */
    public static boolean isResumed;
    /**
     * Set once the start dialog times out or the non-US/Canada path of showStartupDialog runs.
     * Nothing in this class reads it.
     */
    public boolean pendingSettingsTab;
    public SyncBroadcastReceiver syncReceiver = new SyncBroadcastReceiver();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Started by onResume when this field is null and dropped in onStop. The old thread ends by
     * itself within one poll once isResumed turns false.
     */
    private BluetoothWatchThread bluetoothWatch;
    /**
     * Created in onCreate on the main thread. The watch thread posts messages 1 and 2 to it, so
     * the enable request and the listening restart run on the main looper rather than on the
     * polling thread.
     */
    private ActivityHandler handler;
    /**
     * Processing dialog shown by showProcessingDialog. A null value means none is showing, which
     * stops a second copy from being created.
     */
    private DataProcessingFragment alertDialog;
    /**
     * Static guard for the start dialog: while it is non-null, showStartupDialog creates no new
     * dialog. The timeout listener clears it.
     */
    public static NoDataFragment2 startDialog;
    /**
     * Non-null while the EULA dialog is up, so showEulaDialog never stacks a second one.
     */
    private EulaFragment eulaDialog;
    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     * Messages that arrive after the activity is collected are dropped without effect.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public ActivityHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void handleMessage(Message message) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                switch (message.what) {
                    // Message 1 comes from the watch thread or from checkBluetoothAndLocation. It
                    // shows the system enable-Bluetooth request only if none is pending and
                    // Bluetooth permission is held, then marks the request pending until
                    // onActivityResult clears it.
                    case 1:
                        if (!activity.enableIntentPending && activity.hasBluetoothPermissions()) {
                            activity.startActivityForResult(
                                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RC_ENABLE_BT);
                            activity.enableIntentPending = true;
                        }
                        break;
                    // Message 2 is posted when Bluetooth comes back on. It restarts meter
                    // listening only if the activity is still resumed when the message is handled.
                    case 2:
                        if (isResumed) {
                            activity.startMeterListening();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Replaces the stored intent, so onResume and handleReturnFromActivity read the BACK_FROM_*
     * and IS_KNV extras of the latest launch instead of the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * A missing preference counts as not confirmed, so a fresh install returns true. The stored
     * value is read back through toString and Boolean.valueOf, so only a stored true counts as
     * confirmed.
     */
    private boolean isEulaPending() {
        // Check for EULA confirmation
        boolean isConfirmed = false;
        if (PreferenceUtils.hasPreference(this,
                "EULA_CONFIRMED")) {
            isConfirmed = Boolean.valueOf(PreferenceUtils.getPreference(
                    this, "EULA_CONFIRMED", false).toString());
        }
        return !isConfirmed;
    }

    /**
     * Same read as isEulaPending, applied to the permissions flag. A missing preference makes the
     * result true, so onRequestPermissionsResult keeps chaining to the Bluetooth request.
     */
    private boolean isPermissionPending() {
        boolean isConfirmed = false;
        if (PreferenceUtils.hasPreference(
                this, "PERMISSIONS_CONFIRMED")) {
            isConfirmed = Boolean.valueOf(PreferenceUtils.getPreference(
                    this, "PERMISSIONS_CONFIRMED", false).toString());
        }
        return !isConfirmed;
    }

    private void saveCurrentTab() {
        String currentTab = tabHost.getCurrentTabTag();
        tabManager.checkSettingTab(currentTab);
    }

    /**
     * Demo mode decides which record set the repository and the record DAO work on. The repository
     * must exist before setupTabs hands it to TabManager.
     */
    private void initDatabase() {
        databaseHelper = DbHelper.getInstance(MainActivity.this);
        database = databaseHelper.getDatabase();
        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(
                this, "DEMO_MODE", false).toString());
        recordStore = ReadingRepository.getInstance(database, demoMode);
        recordDao = new MedicalRecordDao(database);
        recordStore = ReadingRepository.getInstance(database, demoMode);
    }

    /**
     * The analysis tab has a single StackFragment under the key AnalysisFragment. onTabChanged
     * uses that key to pick the class, the arguments and the tag.
     */
    private void setupAnalysisTab() {
        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put("AnalysisFragment", fragmentAnalysisTag);

        HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
        fragments.put("AnalysisFragment", StackFragment.class);

        HashMap<String, Bundle> arguments = new HashMap<String, Bundle>();
        arguments.put("AnalysisFragment", null);

        tabManager.addTab(tabHost, "TAB_ANALYSIS", tags, fragments, arguments);
    }


    /**
     * Registers two possible pages for the data tab. prepareDataTab returns DataFragment when
     * records exist and NoDataFragment otherwise, and onTabChanged uses that key in these maps.
     */
    private void setupDataTab() {
        // Relation between tag, class, and arguments needed for fragments on the
        // data tab.
        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put("NoDataFragment", fragmentNoDataTag);
        tags.put("DataFragment", fragmentDataTag);

        HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
        fragments.put("NoDataFragment", NoDataFragment.class);
        fragments.put("DataFragment", RecordFragment.class);

        HashMap<String, Bundle> arguments = new HashMap<String, Bundle>();
        arguments.put("NoDataFragment", null);
        arguments.put("DataFragment", null);

        tabManager.addTab(tabHost, "TAB_DATA", tags, fragments, arguments);
    }


    /**
     * The setting tab has one page, keyed and tagged with SettingHostFragment.TAG, which
     * onTabChanged, onBackPressed and onTouch all use.
     */
    private void setupSettingTab() {
        // Relation between tag, class, and arguments needed for fragments on the
        // setting tab.
        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put(SettingHostFragment.TAG, SettingHostFragment.TAG);

        HashMap<String, Class<?>> fragments = new HashMap<String, Class<?>>();
        fragments.put(SettingHostFragment.TAG, SettingHostFragment.class);

        HashMap<String, Bundle> arguments = new HashMap<String, Bundle>();
        arguments.put(SettingHostFragment.TAG, null);

        tabManager.addTab(tabHost, "TAB_SETTING", tags, fragments, arguments);
    }


    /**
     * setup must run before any tab is added. Tabs are added in the order data, analysis, setting;
     * onTouch and the title colouring depend on that order as positions 0, 1 and 2. dataStore is
     * assigned before the first addTab, because adding the first tab makes it current and reaches
     * prepareDataTab.
     */
    private void setupTabs() {
        // TabHost used in main activity.
        tabHost.setup();
        tabManager = new TabManager(this, tabHost, R.id.realtabcontent);
        tabManager.dataStore = recordStore;
        setupDataTab();
        setupAnalysisTab();
        setupSettingTab();
    }

    /**
     * Any exception from the provider check leaves the result false, so an error reads as GPS off.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean result = false;
        try {
            result = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        return result;
    }

    private void showErrorDialog(String string) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(string)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Runs the sync with the same demo-mode flag the repository uses.
     */
    private void startSync() {
        syncTask = AccountRepository.getInstance(DbHelper.getInstance(this).getDatabase(), Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString()));
        syncTask.syncPreferences(this);
        syncTask = null;
    }

    /**
     * In the US or Canada, the start dialog is created once, with startDialog guarding against a
     * second copy, and its timeout listener later does the settings redirect. Elsewhere the
     * redirect happens here. With immediateNav, helpState 0 and neither a paired nor a nearby
     * meter, the setting tab opens and helpState becomes 1, so the redirect happens only once.
     */
    private void showStartupDialog(boolean immediateNav) {
        // Load start dialog
        Locale locale = getResources().getConfiguration().locale;
        if (locale.getCountry().equals(Locale.US.getCountry()) || locale.getCountry().equals(Locale.CANADA.getCountry())) {
            if (startDialog == null) {
                startDialog = NoDataFragment2.newInstance(startDialogListener);
                startDialog.setCancelable(false);
                startDialog.show(getSupportFragmentManager(),
                        "FRAGMENT_START_DIALOG");
            }
        } else {
            pendingSettingsTab = true;
            if (immediateNav) {
                if (SettingFragment.helpState == 0) {
                    if (MeterSettingFragment.countPairedMeters(this) == 0 && MeterSettingFragment.countNearbyMeters(getApplicationContext()) == 0) {
                        SettingFragment.helpState = 1;
                        selectTab("TAB_SETTING");
                    }
                }
            }
        }
    }

    /**
     * Fills meterService from the local binder once binding completes, and clears it on
     * disconnect, keeping serviceBound in step.
     */
    private ServiceConnection meterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We have bound to MonitorMeterConnectionService, cast the IBinder and
            // get MonitorMeterConnectionService instance.
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            meterService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            meterService = null;
            serviceBound = false;
        }
    };

    /**
     * Drops the reference so the next onResume starts a new thread. The old thread stops on its
     * own once isResumed is false.
     */
    private void clearBluetoothWatch() {
        if (bluetoothWatch != null) {
            bluetoothWatch = null;
        }
    }

    /**
     * Tracks changes to the location providers. If either GPS or the network provider is on,
     * locationStatus becomes 1; if both are off, it becomes 0.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (gps_enabled || network_enabled) {
                    Log.e("MainActivity", "Location on");
                    locationStatus = 1;
                } else {
                    Log.e("MainActivity", "Location off");
                    locationStatus = 0;
                }
            }
        }
    };

    /**
     * Called from the worker thread in meterCallback, so the reload is posted to the UI thread.
     * Only the data and analysis tabs are redrawn, since only they show records. switchTab with
     * the current tag also lets the data tab choose again between its record page and its no-data
     * page.
     */
    private void refreshDataTabs() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tabHost.getCurrentTabTag().equals("TAB_DATA") || tabHost.getCurrentTabTag().equals("TAB_ANALYSIS")) {
                    String currentTab = "";
                    if (tabHost.getCurrentTabTag().equals("TAB_DATA"))
                        currentTab = "TAB_DATA";
                    else if (tabHost.getCurrentTabTag().equals("TAB_ANALYSIS"))
                        currentTab = "TAB_ANALYSIS";
                    tabManager.switchTab(currentTab, false);
                }
            }
        });
    }

    /**
     * Clearing the field lets a later showProcessingDialog create a new dialog.
     */
    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Shows at most one processing dialog at a time. meterCallback.onComplete closes it through
     * dismissAlertDialog.
     */
    public void showProcessingDialog() {
        if (alertDialog == null) {
            alertDialog = DataProcessingFragment.newInstance("", "");
            alertDialog.show(getSupportFragmentManager(), DataProcessingFragment.TAG);
        }
    }

    /**
     * Receives the sync action that onStart broadcasts and starts the server query. A null action
     * or any other action is ignored.
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "TELE_HEALTH_Q0001_SYNC_DATA":
                    autoUploadData();
                    break;
            }
        }
    }

    /**
     * Unbinds only while bound and connected, so a second call does nothing.
     */
    private void unbindMeterService() {
        if (serviceBound && meterService != null) {
            unbindService(meterConnection);
            serviceBound = false;
        }
    }

    /**
     * Shown by onCreate when setup throws ResponseException. Its OK button only closes the dialog.
     */
    public static class BluetoothUnsupportedDialog extends androidx.fragment.app.DialogFragment {

        static BluetoothUnsupportedDialog newInstance() {
            return new BluetoothUnsupportedDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.android_device_not_support_bluetooth)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            return alertBuilder.create();
        }


    }

    /**
     * Stores the current time in milliseconds. getSyncDateRange uses it as the start of the next
     * query window, so later queries ask only for newer records.
     */
    private void saveLastSyncTime() {
        PreferenceUtils.setPreference(
                MainActivity.this,
                "LASTED_SYNC_Q0001_DATE",
                new Date().getTime()
        );
    }


    /**
     * Only onList and onComplete do anything. Every other event from the upload client is ignored.
     */
    private SyncCallback meterCallback = new SyncCallback() {
        @Override
        public void onBegin() {

        }

        @Override
        public void onMessage(String operationId, String text) {

        }

        // The records are stored on a new thread, and refreshDataTabs posts the redraw back to the
        // UI thread. A null list stores nothing and leaves the last sync time unchanged.
        @Override
        public void onList(final ArrayList<ReportItem> measures) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (measures != null) {
                        saveMeasurements(measures);
                        saveLastSyncTime();
                        refreshDataTabs();
                    }
                }
            });
            thread.start();
        }

        @Override
        public void onRecord(String action, String recordId, String category, String dataType, String occurredAt, String systolicPressure, String diastolicPressure, String pulsePressure, String pulseRate) {

        }

        @Override
        public void onUpload(String operationId, String label, String completed, String total) {

        }

        @Override
        public void onQuery(String operationId, String label, String total, String updated) {

        }

        @Override
        public void onSave(String operationId, String label, String recordId, String parameter5) {

        }

        @Override
        public void onUpdate(String operationId, String recordId, String ownerId, String meterNo,
                             String transferType, String transferMode) {
        }

        @Override
        public void onDeviceInfo(String groupId, String memberId, String firmwareVersion,
                                 String serialNumber, String modelCode, String manufacturer,
                                 String address) {
        }

        @Override
        public void onClear() {

        }

        @Override
        public void onStatus(int complete) {
        }


        @Override
        public void onComplete() {
            dismissAlertDialog();
        }
    };


    /**
     * Returns [from, to]. to is today plus 24 hours. from is the last sync time, or, before any
     * sync, today minus 90 days. Example: with no stored sync and today T, the range is [T minus
     * 90 days, T plus 86,400,000 ms]. The 90 days go through Calendar, while the upper bound adds
     * a fixed number of milliseconds.
     */
    private Date[] getSyncDateRange() {
        Date today = DateUtils.today();
        Date tomorrow = new Date(DateUtils.today().getTime() + 24 * 60 * 60 * 1000);
        Date[] range = new Date[2];
        long lastDate = (Long) PreferenceUtils.getPreference(MainActivity.this,
                "LASTED_SYNC_Q0001_DATE", 0L);

        if (lastDate == 0) {
            Calendar fromDate = Calendar.getInstance();
            fromDate.setTime(today);
            fromDate.add(Calendar.DAY_OF_MONTH, -90);
            range[0] = fromDate.getTime();
        } else
            range[0] = new Date(lastDate);
        range[1] = tomorrow;

        return range;
    }

    /**
     * Reads a comma-separated preference of model:value entries and returns the values whose entry
     * starts with meterModel followed by a colon. Each value becomes a line of the form -value. At
     * most size values are returned; size 0 or less means no limit. Example: stored
     * A:1,B:2,A:3,A:4 with model A and size 2 gives -1 and -3 on two lines. An empty model, or no
     * matching entry, gives an empty string.
     */
    private String buildStoredValues(String meterModel, String pref, int size) {
        if (TextUtils.isEmpty(meterModel)) {
            return "";
        }

        String values = PreferenceUtils.getPreference(this, pref, "").toString();
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(values) && values.contains(meterModel + ":")) {
            String[] entries = values.split(",");
            int j = 0;

            for (int i = 0; i < entries.length; i++) {
                if (size > 0 && j == size) {
                    break;
                }

                String value = entries[i];

                if (value.length() == 0) {
                    continue;
                }

                if (value.startsWith(meterModel + ":")) {
                    builder.append("-").append(value.split(":")[1]).append("\n");
                    j++;
                }
            }
        }

        return builder.toString();
    }

    /**
     * Reads stored entries, with null as the first argument, over the same window as the server
     * query, so the duplicate check compares records from the same period. Each entry is logged.
     */
    private List<ReportItem> loadRecentRecords() {
        DbHelper data = DbHelper.getInstance(this);
        SQLiteDatabase database = data.getDatabase();
        Boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString());
        ReadingRepository repository = ReadingRepository.getInstance(database, isDemo);
        List<ReportItem> list = repository.getEntries(null, getSyncDateRange()[0], getSyncDateRange()[1], isDemo);

        for (ReportItem item : list) {
            Log.e("MainActivity", String.format("%s %s %s %s %s", item.getGroup(), item.getName(), item.getMin(), item.getMax(), item.getAvg()));
        }

        return list;
    }


    /**
     * Keeps only the accepted record types, drops those that match a stored record, saves the rest
     * with the demo flag, and then passes them to insertRecords.
     */
    private void saveMeasurements(ArrayList<ReportItem> measures) {
        ArrayList<ReportItem> records = new ArrayList<ReportItem>();

        for (ReportItem entry : measures) {
            // Type codes accepted from the server list; any other type is skipped before the
            // duplicate check.
            if (!(entry.getGroup().equals("1")
                    || entry.getGroup().equals("2")
                    || entry.getGroup().equals("8")
                    || entry.getGroup().equals("7")
                    || entry.getGroup().equals("60")
                    || entry.getGroup().equals("61")
                    || entry.getGroup().equals("62")
                    || entry.getGroup().equals("63")
                    || entry.getGroup().equals("64")
                    || entry.getGroup().equals("65")
                    || entry.getGroup().equals("66")
            )) {
                continue;
            }

            entry.getGroup().equals("1");
            records.add(entry);
        }

        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString());

        // Drop the new records that are already stored.
        List<ReportItem> storedEntries = loadRecentRecords();
        // A new record matches a stored one when the type and date are equal, each of the three
        // values is within 0.0001, and the light strings after the tilde in the details are equal.
        // An empty light string counts as seven zeros, and every .0 is removed before comparing.
        // Example: 1.0-0-0-0-0-0-0 and 1-0-0-0-0-0-0 compare equal.
        for (ReportItem entry : storedEntries) {
            String[] temp = entry.getDescription().split("~");
            String lights = "";
            if (temp.length == 2) {
                lights = temp[1];
            }

            for (int i = 0; i < records.size(); i++) {
                ReportItem newRecord = records.get(i);
                temp = newRecord.getDescription().split("~");
                String lights2 = "";
                if (temp.length == 2) {
                    lights2 = temp[1];
                }
                if (TextUtils.isEmpty(lights)) {
                    lights = "0-0-0-0-0-0-0";
                }
                if (TextUtils.isEmpty(lights2)) {
                    lights2 = "0-0-0-0-0-0-0";
                }

                lights2 = lights2.replace(".0", "");
                lights = lights.replace(".0", "");

                if (newRecord.getGroup().equals(entry.getGroup())
                        && newRecord.getName().equals(entry.getName())
                        && Double.valueOf(newRecord.getMin()) <= Double.valueOf(entry.getMin()) + 0.0001
                        && Double.valueOf(newRecord.getMin()) >= Double.valueOf(entry.getMin()) - 0.0001
                        && Double.valueOf(newRecord.getMax()) <= Double.valueOf(entry.getMax()) + 0.0001
                        && Double.valueOf(newRecord.getMax()) >= Double.valueOf(entry.getMax()) - 0.0001
                        && Double.valueOf(newRecord.getAvg()) <= Double.valueOf(entry.getAvg()) + 0.0001
                        && Double.valueOf(newRecord.getAvg()) >= Double.valueOf(entry.getAvg()) - 0.0001
                        && lights2.equals(lights)
                ) {
                    records.remove(i--);
                }
            }
        }


        // Each remaining record is saved with 1 in demo mode and 0 otherwise, matching the flag
        // the repository was opened with.
        for (ReportItem entry : records) {
            recordDao.saveRecordItem(entry, isDemo ? 1 : 0, this);
        }

        insertRecords(records);
    }

    private void insertRecords(ArrayList<ReportItem> measures) {
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        for (ReportItem entry : measures) {
            // Only records with a remark need to be updated.
            if (TextUtils.isEmpty(entry.getUnit())) {
                continue;
            }

            // Stays 0 when the date does not parse in the yyyy/MM/dd HH:mm:ss form, and 0 is then
            // used as the time for the match.
            long measurementTime = 0;

            try {
                Date measuredAt = format.parse(entry.getName());
                measurementTime = measuredAt.getTime();
            } catch (ParseException e) {
            }

            // The stored id is looked up from the type, the demo flag, the three values parsed as
            // doubles, and the measurement time in milliseconds.
            int id = recordDao.findRecordIdByMatch(entry.getGroup(), isDemo, Double.valueOf(entry.getMin()), Double.valueOf(entry.getMax()), Double.valueOf(entry.getAvg()), measurementTime);
            MeasureRecord record = recordStore.findRecord(id, isDemo);
            record.setContent(entry.getUnit());
            recordStore.updateContent(record, isDemo);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. serviceBound is set before
     * onServiceConnected runs, which is why startMeterScan and startMeterListening also check
     * meterService for null.
     */
    private void bindMeterService() {
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);
        bindService(intent, meterConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Must run after setContentView, because the tab host comes from the main layout.
     */
    private void findTabHost() {
        tabHost = this.findViewById(android.R.id.tabhost);
    }

    /**
     * Outside Taiwan, replaces a TeleHealth site that is no longer supported with the
     * default site and gateway URL and logs the user out of TeleHealth.
     */
    private void migrateTelehealthSite() {
        if (!Locale.getDefault().getCountry().equals("TW")) {
            String telehealthSiteName = PreferenceUtils.getPreference(this,
                    "TELEHEALTH_SITE_NAME", "").toString();
            String telehealthURL = PreferenceUtils.getPreference(
                    this, "TELEHEALTH_URL", "").toString();
            if(telehealthSiteName.equals("示範站點")) {
                PreferenceUtils.setPreference(this,
                        "TELEHEALTH_SITE_NAME","Example Health Site");
                PreferenceUtils.setPreference(this, "TELEHEALTH_URL",
                        AppConstants.gatewayUrls[0]);
                PreferenceUtils.setPreference(this,
                        "LOGIN_STATUS", false);
                PreferenceUtils.setPreference(this,
                        "LOGIN_CONFIRMED", false);
            }
        }
    }

    /**
     * Runs when the start dialog times out. It closes the dialog and clears the static reference
     * so the dialog can be shown again. While helpState is 0 and there is neither a paired nor a
     * nearby meter, it opens the setting tab and sets helpState to 1.
     */
    private NoDataFragment2.OnTimeoutListener startDialogListener = new NoDataFragment2.OnTimeoutListener() {
        @Override
        public void onTimeout(androidx.fragment.app.DialogFragment dialogFragment) {
            dialogFragment.dismissAllowingStateLoss();
            startDialog = null;
            if (SettingFragment.helpState == 0) {
                if (MeterSettingFragment.countPairedMeters(MainActivity.this) == 0
                        && MeterSettingFragment.countNearbyMeters(MainActivity.this.getApplicationContext()) == 0) {
                    SettingFragment.helpState = 1;
                    selectTab("TAB_SETTING");
                }
            }
            pendingSettingsTab = true;
        }
    };

    /**
     * Accepting stores the EULA confirmation and goes on to the start dialog with immediate
     * navigation. Declining kills the app's own process.
     */
    private EulaFragment.EulaAcceptListener eulaListener = new EulaFragment.EulaAcceptListener() {
        @Override
        public void onAccepted(androidx.fragment.app.DialogFragment dialogFragment, boolean show) {
            dialogFragment.dismiss();
            eulaDialog = null;
            if (show) {
                PreferenceUtils.setPreference(MainActivity.this,
                        "EULA_CONFIRMED", Boolean.TRUE);
                showStartupDialog(true);
            } else {
                Process.killProcess(Process.myPid());
            }
        }
    };

    /**
     * Shows the dialog only while the EULA is unconfirmed, and the eulaDialog field stops a second
     * copy.
     */
    public void showEulaDialog() {
        if (isEulaPending() && eulaDialog == null) {
            eulaDialog = EulaFragment.newInstance(eulaListener);
            eulaDialog.setCancelable(false);
            eulaDialog.show(getSupportFragmentManager(), "FRAGMENT_EULA_DIALOG");
        }
    }

    /**
     * Requests the records stored on the TeleHealth server when the last
     * request was made more than 60 seconds ago and an account is registered.
     */
    public void autoUploadData() {
        // With no network, nothing happens and the throttle time is left unchanged.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }

        long lastUpload = (Long) PreferenceUtils.getPreference(this,
                "WANTTO_SYNC_Q0001_DATE", 0L);
        long currentTime = new Date().getTime();

        // Sends at most one request per 60,000 ms. The time is stored before the credentials are
        // checked, so a call that stops for missing credentials still starts a new 60-second wait.
        // Example: a stored value of 0 always passes; a call 30 seconds after a request returns
        // here.
        if (currentTime - lastUpload > 60000) {
            PreferenceUtils.setPreference(
                    this,
                    "WANTTO_SYNC_Q0001_DATE",
                    currentTime
            );
            String gm = (String) PreferenceUtils.getPreference(
                    this,
                    "GROUP_ACCOUNT_REGISTERED",
                    ""
            );

            String gp = (String) PreferenceUtils.getPreference(
                    this,
                    "GROUP_PASSWORD_REGISTERED",
                    ""
            );

            String me = (String) PreferenceUtils.getPreference(
                    this,
                    "AP_ACCOUNT_REGISTERED",
                    ""
            );

            String mp = (String) PreferenceUtils.getPreference(
                    this,
                    "AP_PASSWORD_REGISTERED",
                    ""
            );

            String sa = (String) PreferenceUtils.getPreference(
                    this,
                    "AP_PSAID_REGISTERED",
                    ""
            );

            String u = PreferenceUtils.getPreference(
                    this,
                    "USERNAME",
                    ""
            ).toString();

            String p = PreferenceUtils.getPreference(
                    this,
                    "PASSWORD",
                    ""
            ).toString();

            // The query stops when any of the app account, app password, user name or password is
            // empty.
            if (TextUtils.isEmpty(me) || TextUtils.isEmpty(mp) ||
                    TextUtils.isEmpty(u) || TextUtils.isEmpty(p)) return;

            // The window comes from getSyncDateRange, so once a sync time is saved, the query asks
            // only for records since then.
            BpQueryRequest request = new BpQueryRequest(
                    u,
                    p,
                    getSyncDateRange()[0],
                    getSyncDateRange()[1]
            );

            // Wraps the query XML in a SOAP envelope with operation Q0001. uploadClient was
            // created with meterCallback, whose onList stores the returned list.
            SoapRequest envelope = new SoapRequest(
                    me,
                    mp,
                    "Q0001",
                    request.toXml(), false,
                    false
            );

            String data = envelope.toSoapEnvelope();

            uploadClient.queryMeterData(data);
        }
    }

    /**
     * Does nothing on a device without a Bluetooth adapter. Posts message 1 when Bluetooth is off
     * and no enable request is pending. Starts the location settings check when location is not
     * fully on and locationStatus does not record it as on.
     */
    public void checkBluetoothAndLocation() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !enableIntentPending) {
            handler.sendEmptyMessage(1);
        }
        if (!isLocationAvailable()) {
            if (locationStatus != 1) {
                checkLocationSettings();
            }
        }
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP brings an existing instance to the front instead of
     * stacking another one.
     */
    private void startUploadActivity() {
        Intent intent = new Intent(this, UploadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The extras carry the meter address, which is null when there is none, and whether the import
     * starts in listen mode.
     */
    private void startImportActivity(String address, boolean useListening) {
        Intent intent = new Intent(this, ImportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("METER_MAC_ADDRESS", address);
        intent.putExtra("START_IMPORT_BY_LISTEN_MODE", useListening);
        startActivity(intent);
    }

    @Override
    public void onMessage(String address) {
        if (serviceBound) {
            startImportActivity(address, false);
        }
    }

    /**
     * Handles the return from the import or upload activity by refreshing the
     * data tab, or hands a scanned meter address to the setting page.
     */
    public void handleReturnFromActivity() {
        boolean backFromImport = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        boolean backFromUpload = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        boolean backFromAutoUpload = getIntent().getBooleanExtra("BACK_FROM_AUTO_UPLOAD", false);

        // Only the first matching case acts, in this order: import return,
        // ImportActivity.finishing, upload return, UploadActivity.uploadFinished, auto-upload
        // return, a scanned address, and otherwise a reload of the current tab. Each BACK_FROM_*
        // extra is set back to false after use, so a later resume does not repeat it.
        if (backFromImport) {
            if (pendingImportData != null) {
                // The meter service has to be connected by this point, because this branch uses it
                // without a null check.
                meterService.setConnection(((ImportSession) pendingImportData));
                meterService.loadPairedMeters();
            }
            tabManager.switchTab("TAB_DATA", false);
            getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        } else if (ImportActivity.is_backing) {
            startImportActivity(null, false);
        } else if (backFromUpload) {
            tabManager.switchTab("TAB_DATA", false);
            getIntent().putExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        } else if (UploadActivity.uploadFinished) {
            startUploadActivity();
        } else if (backFromAutoUpload) {
            getIntent().putExtra("BACK_FROM_AUTO_UPLOAD", false);
            if (tabHost.getCurrentTabTag().equals("TAB_DATA")) {
                tabManager.switchTab("TAB_DATA", false);
            }
        } else if (!TextUtils.isEmpty(scannedAddress)) {
            Fragment settingHost = getSupportFragmentManager()
                    .findFragmentByTag(SettingHostFragment.TAG);
            if (settingHost != null) {
                Fragment settingFragment = settingHost.getChildFragmentManager().findFragmentByTag("SettingFragment");
                if (settingFragment != null) {
                    ((SettingFragment) settingFragment).showMeterSettingDialog(scannedAddress);
                }
            }
            scannedAddress = "";
        } else {
            String currentTab = tabHost.getCurrentTabTag();
            tabManager.switchTab(currentTab, false);
        }
    }

    /**
     * Acts only in demo mode, and only when the data or analysis tab is showing. That tab is then
     * reloaded by switching to itself.
     */
    public void reloadDemoTabs() {
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString());

        if (isDemo) {
            String currentTab = tabHost.getCurrentTabTag();
            if ("TAB_ANALYSIS".equals(currentTab) || "TAB_DATA".equals(currentTab)) {
                tabManager.switchTab("TAB_ANALYSIS".equals(currentTab) ? "TAB_ANALYSIS" : "TAB_DATA", false);
            }
        }
    }

    //back to tab from demo settings page
    public void applyDemoMode() {
        // Any exception from the count or the reload is swallowed, so a failed refresh leaves the
        // current pages as they are.
        try {
            boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(this, "DEMO_MODE", false).toString());
            recordStore.count(isDemo);
            tabManager.dataCalculator.loadAll(isDemo);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when both the GPS provider and the network provider are on. A failed check
     * counts as off.
     */
    public boolean isLocationAvailable() {
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled && network_enabled;
    }

    /**
     * Builds a high-accuracy location request and checks whether the current location settings
     * meet it. A status-6 failure starts its resolution under REQUEST_RESOLVE_LOCATION_REQUEST.
     * Other failures, send errors and cast errors are dropped. onActivityResult only logs the
     * user's answer.
     */
    public void checkLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        // 100: high accuracy priority
        locationRequest.setPriority(100);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5000);

        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        com.google.android.gms.location.LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build())
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.location.LocationSettingsResponse>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> computers) {

                try {
                    computers.getResult(com.google.android.gms.common.api.ApiException.class);
                } catch (com.google.android.gms.common.api.ApiException exception) {
                    // 6: the settings can be fixed by asking the user
                    if (exception.getStatusCode() == 6) {
                        try {
                            com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) exception;
                            rae.startResolutionForResult(MainActivity.this, REQUEST_RESOLVE_LOCATION_REQUEST);
                        } catch (IntentSender.SendIntentException sie) {

                        } catch (ClassCastException cce) {

                        }
                    }
                }
            }
        });
    }


    /**
     * From API 31, both the scan and connect grants are required; older versions need no runtime
     * grant for this check and return true. Each call also rewrites the static
     * bluetoothPermissionMissing flag.
     */
    @TargetApi(31)
    public boolean hasBluetoothPermissions() {
        boolean hasBluetoothPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasBluetoothPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasBluetoothPermission = true;
        }
        bluetoothPermissionMissing = !hasBluetoothPermission;
        return hasBluetoothPermission;
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_BLUETOOTH_PERMISSIONS.
     */
    @TargetApi(31)
    public void requestBluetoothPermissions() {
            requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, REQUEST_BLUETOOTH_PERMISSIONS);
    }

    /**
     * Requires fine, coarse and background location, plus external storage write below API 33.
     * From API 33 the storage term is skipped.
     */
    @TargetApi(23)
    public boolean hasLocationPermissions() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ||
                                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED
                );
    }

    /**
     * Requests the same set that hasLocationPermissions checks, leaving out storage write from API
     * 33. From API 30 background location is requested on its own once fine location is granted.
     * The results return under REQUEST_PERMISSIONS.
     */
    @TargetApi(23)
    public void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_PERMISSIONS);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_PERMISSIONS);
        }
        else {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    },
                    REQUEST_PERMISSIONS);
        }
    }

    /**
     * From API 30 background location is asked for on its own, once fine location is held.
     */
    private void requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSIONS);
        }
    }

    /**
     * The null check lets the start-dialog paths call this before the tab host exists.
     */
    public void selectTab(String tab) {
        if (tabHost != null) {
            tabHost.setCurrentTabByTag(tab);
        }

        PagerFragment.releaseController();
        PagerFragment.releaseController();
    }

    /**
     * Does nothing until the service is both bound and connected.
     */
    public void startMeterScan() {
        if (serviceBound) {
            if (meterService != null) {
                meterService.setupBluetoothConnection();
            }
        }
    }

    /**
     * Needs Bluetooth permission, an enabled adapter, and a bound, connected service; otherwise
     * nothing happens.
     */
    public void startMeterListening() {
        if (!bluetoothPermissionMissing && BluetoothUtil.getAdapter().isEnabled()) {
            if (serviceBound) {
                if (meterService != null) {
                    meterService.restartListening();
                }
            }
        }
    }

    /**
     * Called in onStart and onStop, so each visible period starts with automatic enabling allowed
     * and no pending or declined Bluetooth state.
     */
    private void resetFlags() {
        autoEnableAllowed = true;
        bluetoothEnablePending = false;
        enableIntentPending = false;
        bluetoothWasDisabled = false;
        bluetoothDeclined = false;
    }

    /**
     * Sends back to the innermost open page of the current tab, so that page can check for unsaved
     * changes or step back. On the data tab, back is ignored until one of its pages exists. On the
     * analysis tab, the first open pager or trend page handles it, checked in a fixed order. On
     * the setting tab, an open upload, profile, target or about page handles it. The default back
     * runs only when none of these applies.
     */
    @Override
    public void onBackPressed() {
        String tab = tabHost.getCurrentTabTag();
        if ("TAB_DATA".equals(tab)) {
            RecordFragment dataFragment =
                    (RecordFragment) getSupportFragmentManager().findFragmentByTag("DataFragment");
            NoDataFragment noDataFragment = (NoDataFragment) getSupportFragmentManager().findFragmentByTag(fragmentNoDataTag);

            if (dataFragment == null && noDataFragment == null) {
                return;
            }
            super.onBackPressed();
        } else if ("TAB_ANALYSIS".equals(tab)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("AnalysisFragment");

            if (fragment == null) {
                return;
            }

            androidx.fragment.app.FragmentManager fm = fragment.getChildFragmentManager();

            if (fm.findFragmentByTag(PagerFragment.pagerTag) != null) {
                AnalysisPagerFragment toiletPagerFragment = (AnalysisPagerFragment) fm.findFragmentByTag(PagerFragment.pagerTag);
                toiletPagerFragment.dispatchPageAction(PageSource.Back, null);
            } else if (fm.findFragmentByTag(BPAnalysisPagerFragment.TAG) != null) {
                AnalysisPagerFragment bpAnalysisPagerFragment = (BPAnalysisPagerFragment) fm.findFragmentByTag(BPAnalysisPagerFragment.TAG);
                bpAnalysisPagerFragment.dispatchPageAction(PageSource.Back, null);
            } else if (fm.findFragmentByTag("WeightTrendFragment") != null) {
                WeightTrendFragment weightTrendFragment = (WeightTrendFragment) fm.findFragmentByTag("WeightTrendFragment");
                weightTrendFragment.onNavigate(PageSource.Back, null);
            } else if (fm.findFragmentByTag("TMTrendFragment") != null) {
                TrendFragment tmTrendFragment = (TrendFragment) fm.findFragmentByTag("TMTrendFragment");
                tmTrendFragment.dispatchPageAction(PageSource.Back, null);
            } else if (fm.findFragmentByTag("POTrendFragment") != null) {
                PoTrendFragment po = (PoTrendFragment) fm.findFragmentByTag("POTrendFragment");
                po.dispatchAction(PageSource.Back, null);
            } else {
                super.onBackPressed();
            }
        } else if ("TAB_SETTING".equals(tab)) {
            Fragment settingHost = getSupportFragmentManager().findFragmentByTag(
                    SettingHostFragment.TAG);
            if (settingHost == null) {
                return;
            }

            Fragment settingFragment = settingHost.getChildFragmentManager().findFragmentByTag("SettingFragment");
            if (settingFragment == null) {
                return;
            }

            androidx.fragment.app.FragmentManager fm = settingFragment.getFragmentManager();

            if (fm.findFragmentByTag("UploadServiceFragment") != null) {
                UploadServiceFragment uploadServiceFragment = (UploadServiceFragment) fm.findFragmentByTag("UploadServiceFragment");
                uploadServiceFragment.navigateWithSaveCheck(PageSource.Back, null);
            } else if (fm.findFragmentByTag("ProfileFragment") != null) {
                ProfileFragment profileFragment = (ProfileFragment) fm.findFragmentByTag("ProfileFragment");
                profileFragment.requestLeave(PageSource.Back, null);
            } else if (fm.findFragmentByTag("HealthTargetFragment") != null) {
                HealthTargetFragment hp = (HealthTargetFragment) fm.findFragmentByTag("HealthTargetFragment");
                hp.requestLeave(PageSource.Back, null);
            } else if (fm.findFragmentByTag("AboutFragment") != null) {
                AboutFragment aboutFragment = (AboutFragment) fm.findFragmentByTag("AboutFragment");
                aboutFragment.navigate(PageSource.Back, null);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears the current tab's back stack without running the pops at once, then reapplies the
        // tab titles so they follow the new configuration.
        if (tabManager != null && tabManager.currentTab != null) {
            androidx.fragment.app.FragmentManager fm = tabManager.currentTab.fragment.getChildFragmentManager();
            if (fm != null) {
                tabManager.clearBackStack(fm, false);
            }
        }
        tabManager.updateTabTitles();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ResponseException from any step in this block skips the remaining steps and jumps to the
        // unsupported-Bluetooth dialog.
        try {
            super.onCreate(savedInstanceState);
            IntentFilter fi = new IntentFilter();
            fi.addAction("TELE_HEALTH_Q0001_SYNC_DATA");
            // Registered first, so the broadcast that onStart posts reaches autoUploadData.
            registerReceiver(syncReceiver, fi);

            // The start dialog is shown now only if the EULA was accepted earlier. Otherwise the
            // EULA listener shows it after acceptance.
            if (!isEulaPending()) {
                showStartupDialog(false);
            }

            setContentView(R.layout.main);

            // Order matters: the repository must exist before setupTabs, and the tab host must be
            // found after setContentView.
            startSync();
            initDatabase();
            findTabHost();

            migrateTelehealthSite();
            setupTabs();

            ServiceUtils.startServiceIfStopped(this, MonitorMeterConnectionService.class);
            bluetoothAdapter = BluetoothUtil.getAdapter();
            // Lets the watch thread loop. It stays false if an earlier step threw
            // ResponseException.
            activityReady = true;
            handler = new ActivityHandler(this);
            // Restores the tab saved by onSaveInstanceState with reload on, so that tab's fragment
            // is created again.
            if (savedInstanceState != null) {
                String tab = savedInstanceState.getString("TAB");
                tabManager.switchTab(tab, true);
            }

            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction("android.intent.action.PROVIDER_CHANGED");
            registerReceiver(locationReceiver, filter);
            // If GPS is off and no status has been recorded yet, meaning 0, the settings check
            // starts and status 3 records that it was requested, so it is not asked again. GPS on
            // records status 1.
            if (!isGpsEnabled()) {
                if (locationStatus == 0) {
                    checkLocationSettings();
                    locationStatus = 3;
                }
            } else {
                locationStatus = 1;
            }

            // Clears both the stored site name and URL when TeleHealthWheelButton excludes the
            // stored site.
            if (TeleHealthWheelButton.isExcluded(PreferenceUtils.getPreference(this,
                    "TELEHEALTH_SITE_NAME", "").toString())) {
                PreferenceUtils.setPreference(
                        this, "TELEHEALTH_URL", "");
                PreferenceUtils.setPreference(
                        this, "TELEHEALTH_SITE_NAME", "");
            }
        } catch (ResponseException e) {
            // activityReady stays false, so the watch thread never loops, and the
            // unsupported-Bluetooth dialog is shown instead of the normal setup.
            activityReady = false;
            BluetoothUnsupportedDialog dialogFragment = BluetoothUnsupportedDialog.newInstance();
            dialogFragment.show(this.getSupportFragmentManager(),
                    fragmentAlertTag);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pauses listening before the service is stopped and unbound.
        unregisterReceiver(locationReceiver);
        unregisterReceiver(syncReceiver);

        if (meterService != null) {
            meterService.pauseListening();
        }
        ServiceUtils.stopServiceIfRunning(this, MonitorMeterConnectionService.class);
        unbindMeterService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results are recognised by the intent action and are checked before the request
        // codes.
        if (data != null && data.getAction() != null && data.getAction().equals("com.google.zxing.client.android.SCAN.iFORA_MP")) {

            if (resultCode == Activity.RESULT_OK) {
                scannedAddress = data.getStringExtra("SCAN_RESULT");

                try {
                    // Format a 12 digit result as a MAC address.
                    if (!scannedAddress.equals("keycode_back") && scannedAddress.length() == 12) {
                        StringBuilder MAC = new StringBuilder();

                        // Example: 001A2B3C4D5E becomes 00:1A:2B:3C:4D:5E once the trailing colon
                        // is deleted. A null scan result lands in the catch and stays null, which
                        // handleReturnFromActivity treats as empty.
                        for (int j = 0; j < scannedAddress.length(); j += 2) {
                            MAC.append(scannedAddress.substring(j, j + 2)).append(":");
                        }

                        MAC.deleteCharAt(MAC.length() - 1);
                        scannedAddress = MAC.toString();
                    }
                } catch (Exception e) {

                }
            }
        } else if (requestCode == RC_ENABLE_BT) {
            // On OK with no pending enable, scanning and listening restart. On refusal, Bluetooth
            // is turned off if it is on, and bluetoothDeclined together with autoEnableAllowed
            // false stop further automatic requests until resetFlags runs.
            enableIntentPending = false;

            if (resultCode == Activity.RESULT_OK) {
                bluetoothDeclined = false;
                if (!bluetoothEnablePending) {
                    startMeterScan();
                    startMeterListening();
                }
            } else {
                Log.d("MainActivity", "BT not enabled");
                if (BluetoothUtil.getAdapter() != null && BluetoothUtil.getAdapter().isEnabled()) {
                    BluetoothUtil.getAdapter().disable();
                }

                bluetoothDeclined = true;
                autoEnableAllowed = false;
            }
            bluetoothEnablePending = false;
        } else if (requestCode == REQUEST_RESOLVE_LOCATION_REQUEST) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    Log.i("MainActivity", "User agreed to make required location settings changes.");
                    break;
                default:
                    // The user was asked to change settings, but chose not to
                    Log.i("MainActivity", "User chose not to make required location settings changes.");
                    break;
            }
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // An empty grant array, as happens when the request is interrupted, is ignored.
        if (grantResults.length == 0) {
            return;
        }

        // Only the first result, which is for scan, decides the outcome. A grant starts the meter
        // scan. A denial marks permission missing and shows an error dialog when the check on
        // BLUETOOTH_CONNECT returns false.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bluetoothPermissionMissing = false;
                    startMeterScan();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    bluetoothPermissionMissing = true;
                    if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                        MainActivity.this.showErrorDialog(getResources().getString(R.string.error_bluetooth_not_granted));
                    }
                }
                PreferenceUtils.setPreference(this, "PERMISSIONS_CONFIRMED", bluetoothPermissionMissing);
                // Background location, held back while this request was open, is asked for now.
                requestBackgroundLocation();
            }
        } else if (requestCode == REQUEST_PERMISSIONS) {
            // Each granted fine-location result at step 1 closes the meter setting dialog and
            // moves to step 2. Other grants, while permissions are unconfirmed and Bluetooth
            // permission is missing, chain on to the Bluetooth request. A denied storage-write
            // result finishes the activity.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (locationPermissionStep == 1) {
                            Fragment settingHost = getSupportFragmentManager()
                                    .findFragmentByTag(SettingHostFragment.TAG);
                            if (settingHost != null) {
                                Fragment settingFragment = settingHost.getChildFragmentManager().findFragmentByTag("SettingFragment");
                                ((SettingFragment) settingFragment).dismissMeterSettingDialog();
                            }
                            locationPermissionStep = 2;
                        }
                        // While the Bluetooth request is still to come, background location waits
                        // for its answer.
                        if (!isPermissionPending() || hasBluetoothPermissions()) {
                            requestBackgroundLocation();
                        }
                    }
                    else if (isPermissionPending()) {
                        if (!hasBluetoothPermissions()) {
                            requestBluetoothPermissions();
                        }
                    }
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        MainActivity.this.finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Saves the current tab tag under TAB, which onCreate reads to restore the tab.
        saveInstanceState.putString("TAB", tabHost.getCurrentTabTag());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the service, resets the Bluetooth flags and refreshes the permission flag before
        // the first resume, so onResume starts listening with current values.
        bindMeterService();
        resetFlags();
        hasBluetoothPermissions();
        // Kept across stop and start, so the client is built only once per activity instance.
        if (uploadClient == null) {
            uploadClient = new WebServiceResultHandler(this, meterCallback);
        }
        // Ask for the server records shortly after start.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("TELE_HEALTH_Q0001_SYNC_DATA");
                MainActivity.this.sendBroadcast(intent);
            }
        }, 1000L);
    }

    @Override
    protected synchronized void onResume() {
        super.onResume();

        // GPS off with status 0 is marked 3 here without starting a new settings check.
        if (!isGpsEnabled() && locationStatus == 0)
            locationStatus = 3;

        isResumed = true;

        // A refusal from an earlier enable request keeps automatic enabling off during this
        // resume.
        if (!bluetoothDeclined) {
            autoEnableAllowed = true;
        } else {
            autoEnableAllowed = false;
        }

        // A new watch thread starts whenever onStop dropped the previous one.
        if (bluetoothWatch == null) {
            bluetoothWatch = new BluetoothWatchThread();
            bluetoothWatch.start();
        }

        startMeterScan();
        // IS_KNV skips the listening restart once and is then cleared, so the next resume listens
        // again.
        boolean isKNV = getIntent().getBooleanExtra("IS_KNV", false);
        if (!isKNV) {
            startMeterListening();
        } else {
            getIntent().putExtra("IS_KNV", false);
        }


        boolean backFromImport = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        boolean backFromUpload = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        boolean backFromAutoUpload = getIntent().getBooleanExtra("BACK_FROM_AUTO_UPLOAD", false);

        // The return handler runs when a BACK_FROM_* extra is set or a scanned meter address
        // waits. Its own else branch, which reloads the current tab, is not reached from here.
        if (backFromImport || backFromUpload || backFromAutoUpload || !TextUtils.isEmpty(scannedAddress)) {
            handleReturnFromActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // locationStatus is recomputed from GPS alone, so the next start reads the real state
        // instead of 3.
        if (isGpsEnabled()) {
            locationStatus = 1;
        } else {
            locationStatus = 0;
        }
        // Clearing isResumed ends the watch loop within one poll.
        isResumed = false;
        DialogUtils.dismissFragmentByTag(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        tabManager.demoManager.stopDemoUpdate();
        PagerFragment.releaseController();
        PagerFragment.releaseController();
        resetFlags();
        clearBluetoothWatch();
        saveCurrentTab();
        if (meterService != null) {
            meterService.pauseListening();
        }
    }

    /**
     * Polls the adapter every 1000 ms while the activity is resumed and ready. When Bluetooth is
     * off, it posts message 1 if enabling is allowed or pending and no request is already showing,
     * and it records that Bluetooth was off. When Bluetooth is on again after that, it posts
     * message 2 to restart listening.
     */
    private class BluetoothWatchThread extends Thread {

        @Override
        public void run() {
            Looper.prepare();

            try {
                while (isResumed && activityReady) {
                    if (!bluetoothAdapter.isEnabled()) {
                        if (autoEnableAllowed || bluetoothEnablePending) {
                            if (!enableIntentPending) {
                                handler.sendEmptyMessage(1);
                            }
                        }
                        bluetoothWasDisabled = true;
                    } else if (bluetoothWasDisabled) {
                        handler.sendEmptyMessage(2);
                        bluetoothWasDisabled = false;
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ex) {
                Log.d("MainActivity", "EnabledBluetoothThread sleep fail");
            }

            Looper.myLooper().quit();
            Looper.loop();
        }
    }


    /**
     * Keeps one TabInfo per tab tag and swaps page fragments in the container on each tab change,
     * intercepting the change when an open setting page has to decide first. Touching the already
     * selected tab sends setting pages back or clears the tab's back stack.
     */
    public static class TabManager implements TabHost.OnTabChangeListener, View.OnTouchListener {

        /**
         * Tab whose page is currently shown. It is null until the first tab change.
         */
        TabInfo currentTab;
        private final int containerId;
        private final HashMap<String, TabInfo> tabInfos;
        private final TabHost tabWidgetHost;
        private final androidx.fragment.app.FragmentActivity activity;
        public PlaceholderDao dataCalculator;
        private ReadingRepository dataStore;

        /**
         * True during switchTab, so onTabChanged rebuilds the page even when the tab stays the
         * same.
         */
        private boolean isRestoring;
        /**
         * DemoManager whose demo update starts on every tab change and stops in onStop.
         */
        public DemoManager demoManager;

        public TabManager(androidx.fragment.app.FragmentActivity activity,
                                        TabHost host,
                                        int containerId) {
            this.tabInfos = new HashMap<String, TabInfo>();
            this.isRestoring = false;
            // Save the container and activity to allow instance manipulation.
            this.activity = activity;
            this.tabWidgetHost = host;
            this.containerId = containerId;
            // Associate our listener with the tab widget host.
            tabWidgetHost.setOnTabChangedListener(this);
            this.demoManager = new DemoManager(this.activity);
        }

        /**
         * Picks the title and icon resources for the three known tab tags.
         */
        private View createTabIndicator(String tabName) {
            View tabView = LayoutInflater.from(activity).inflate(
                    R.layout.tab_indicator, null);
            int textId = 0;
            int imageId = 0;
            if ("TAB_DATA".equals(tabName)) {
                textId = R.string.tab_data;
                imageId = R.drawable.tab_data;
            } else if ("TAB_ANALYSIS".equals(tabName)) {
                textId = R.string.tab_analysis;
                imageId = R.drawable.tab_analysis;
            } else if ("TAB_SETTING".equals(tabName)) {
                textId = R.string.tab_setting;
                imageId = R.drawable.tab_setting;
            }
            TextView title = tabView.findViewById(R.id.title);
            title.setText(textId);
            ImageView icon = tabView.findViewById(R.id.icon);
            icon.setImageResource(imageId);

            return tabView;
        }

        /**
         * Gives TabHost an empty, zero-size view for each tab, because the real page is a fragment
         * placed in containerId.
         */
        static class DummyTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public DummyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Returns the key of the data page to show: DataFragment when the repository holds any
         * record in the current mode, otherwise NoDataFragment. A held page is removed from the
         * tab so onTabChanged creates a fresh one; because this runs only for the data tab, a held
         * RecordFragment is always rebuilt when records exist. Example: a count of 5 with a
         * NoDataFragment held returns DataFragment and drops the old page.
         */
        private String prepareDataTab(TabInfo newTab, FragmentTransaction ft, String tabName) {
            boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(
                    this.activity, "DEMO_MODE", false).toString());
            int totalCount = dataStore.count(isDemo);
            String dataFragment = totalCount > 0 ? "DataFragment"
                    : "NoDataFragment";

            // Remove the current fragment when it does not fit whether records
            // exist, so that the right one is created.
            if (newTab != null && newTab.fragment != null) {
                if ((totalCount > 0 && newTab.fragment instanceof NoDataFragment)
                        || (totalCount > 0 && newTab.fragment instanceof RecordFragment && isDataTab(tabName))) {
                    detachFragment(newTab, ft);
                }

                if (totalCount == 0 && newTab.fragment instanceof RecordFragment) {
                    detachFragment(newTab, ft);
                }
            }

            return dataFragment;
        }

        /**
         * With reload, the tab's fragment reference is cleared after a committed transaction on
         * it, so the change below creates a new one. Choosing a different tag lets TabHost call
         * onTabChanged; for the current tag it is called directly, and isRestoring forces the
         * rebuild.
         */
        private void switchTab(String tab, boolean reload) {
            isRestoring = true;

            if (reload) {
                if (tabInfos.get(tab).fragment != null) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.remove(tabInfos.get(tab).fragment);
                    tabInfos.get(tab).fragment = null;
                    ft.commit();
                    activity.getSupportFragmentManager().executePendingTransactions();
                }
            }

            if (!tab.equals(tabWidgetHost.getCurrentTabTag())) {
                tabWidgetHost.setCurrentTabByTag(tab);
            } else {
                onTabChanged(tab);
            }
            isRestoring = false;
        }

        private boolean isDataTab(String tabName) {
            return "TAB_DATA".equals(tabName);
        }

        private boolean isAnalysisCurrent() {
            return "TAB_ANALYSIS".equals(currentTab.tag);
        }

        /**
         * Clearing the reference is what makes onTabChanged create a new fragment for the tab.
         */
        private void detachFragment(TabInfo newTab, FragmentTransaction ft) {
            ft.remove(newTab.fragment);
            newTab.fragment = null;
        }

        private void checkSettingTab(String tab) {
            if (!isDataTab(tab) && !"TAB_ANALYSIS".equals(tab) && "TAB_SETTING".equals(tab)) {
                String tabName = SettingHostFragment.TAG;
            }
        }

        /**
         * Each key in tags names a possible page. A fragment already present under that page's
         * tag, as after recreation, goes through a transaction before the tab is added.
         */
        public void addTab(TabHost tabHost, String tabName, Map<String, String> tags,
                           Map<String, Class<?>> clss, Map<String, Bundle> arguments) {
            TabHost.TabSpec tabSpec;
            tabSpec = tabHost.newTabSpec(tabName);
            tabSpec.setIndicator(createTabIndicator(tabName));
            tabSpec.setContent(new DummyTabContentFactory(activity));
            TabInfo info = new TabInfo(arguments, clss, tags, tabName);

            for (String fragmentName : tags.keySet()) {
                info.fragment = activity.getSupportFragmentManager().findFragmentByTag(tags.get(fragmentName));
                if (info.fragment != null && !info.fragment.isDetached()) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.detach(info.fragment);
                    ft.commit();
                }
            }

            // tabInfos is filled before tabHost.addTab, because adding the first tab makes it
            // current and calls onTabChanged, which reads tabInfos.
            tabInfos.put(tabName, info);
            tabHost.addTab(tabSpec);
            // Puts the touch listener on the indicator just added, so onTouch sees taps on the tab
            // that is already selected.
            tabHost.getTabWidget()
                    .getChildAt(tabHost.getTabWidget().getChildCount() - 1)
                    .setOnTouchListener(this);
        }

        /**
         * Runs on each tab change and when switchTab forces a rebuild. It puts the old page into
         * the transaction, picks the key for the new tab, creates that fragment if none is held,
         * and commits with a fade. Leaving the setting tab while an upload, profile, target or
         * about page is open is intercepted: the host goes back to the setting tab, and the page
         * receives the target tag to decide whether to leave. The selected tab's title is coloured
         * last.
         */
        @Override
        public void onTabChanged(String tabName) {
            TabInfo newTab = tabInfos.get(tabName);

            if (currentTab != newTab
                    || isRestoring) {
                PagerFragment.releaseController();
                PagerFragment.releaseController();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                if (currentTab != null && currentTab.fragment != null) {
                    // Leaving the analysis tab clears its back stack, so it reopens at its first
                    // page.
                    if (isAnalysisCurrent()) {
                        clearBackStack(currentTab.fragment.getChildFragmentManager(), false);
                    }

                    if (currentTab.tag.equals("TAB_SETTING")) {
                        if (tabName != currentTab.tag) {
                            // saving data and navigate pages.
                            Fragment settingHost = activity.getSupportFragmentManager().findFragmentByTag(
                                    SettingHostFragment.TAG);
                            if (settingHost != null) {
                                Fragment settingFragment = settingHost.getChildFragmentManager()
                                        .findFragmentByTag("SettingFragment");
                                if (settingFragment != null) {
                                    androidx.fragment.app.FragmentManager fm = settingFragment
                                            .getFragmentManager();
                                    boolean backFromImport = activity.getIntent()
                                            .getBooleanExtra(
                                                    "BACK_FROM_IMPORT_ACTIVITY",
                                                    false);

                                    // Returning from import skips the leave checks below.
                                    if (fm != null && backFromImport) {
                                        fm.popBackStack();
                                    } else if (fm.findFragmentByTag("UploadServiceFragment") != null) {
                                        UploadServiceFragment uploadServiceFragment = (UploadServiceFragment) fm.findFragmentByTag("UploadServiceFragment");
                                        // A page is asked to leave when its flag is clear, or when
                                        // it has unsaved changes. The return leaves the
                                        // transaction uncommitted, so the setting page stays
                                        // shown.
                                        if (!uploadServiceFragment.dialogActive) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            uploadServiceFragment.navigateWithSaveCheck(PageSource.Tab, tabName);
                                            return;
                                        } else if (uploadServiceFragment.hasUnsavedChanges()) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            uploadServiceFragment.navigateWithSaveCheck(PageSource.Tab, tabName);
                                            return;
                                        }
                                    } else if (fm.findFragmentByTag("ProfileFragment") != null) {
                                        ProfileFragment profileFragment = (ProfileFragment) fm.findFragmentByTag("ProfileFragment");
                                        if (!profileFragment.isLeaving) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            profileFragment.requestLeave(PageSource.Tab, tabName);
                                            return;
                                        } else if (profileFragment.hasUnsavedChanges()) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            profileFragment.requestLeave(PageSource.Tab, tabName);
                                            return;
                                        }
                                    } else if (fm.findFragmentByTag("HealthTargetFragment") != null) {
                                        HealthTargetFragment hp = (HealthTargetFragment) fm.findFragmentByTag("HealthTargetFragment");
                                        if (!hp.dialogShowing) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            hp.requestLeave(PageSource.Tab, tabName);
                                            return;
                                        } else if (hp.hasUnsavedChanges()) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            hp.requestLeave(PageSource.Tab, tabName);
                                            return;
                                        }
                                    } else if (fm.findFragmentByTag("AboutFragment") != null) {
                                        AboutFragment aboutFragment = (AboutFragment) fm.findFragmentByTag("AboutFragment");
                                        if (!aboutFragment.dialogPending) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            aboutFragment.navigate(PageSource.Tab, tabName);
                                            return;
                                        } else if (aboutFragment.hasUnsavedChanges()) {
                                            tabWidgetHost.setCurrentTabByTag("TAB_SETTING");
                                            aboutFragment.navigate(PageSource.Tab, tabName);
                                            return;
                                        }
                                    } else if (fm.findFragmentByTag("ExportServiceFragment") != null) {
                                        ExportFragment exportFragment = (ExportFragment) fm.findFragmentByTag("ExportServiceFragment");
                                        exportFragment.onNavigate(PageSource.Back, null);
                                    }
                                    ft.detach(currentTab.fragment);
                                }
                            }
                        }
                    } else {
                        ft.detach(currentTab.fragment);
                    }
                }

                String tabType = "";

                if (isDataTab(tabName)) {
                    tabType = prepareDataTab(newTab, ft, tabName);
                } else if ("TAB_ANALYSIS".equals(tabName)) {
                    tabType = "AnalysisFragment";
                } else if ("TAB_SETTING".equals(tabName)) {
                    tabType = SettingHostFragment.TAG;
                }

                // When no fragment is held, a new one is made from the class, arguments and tag
                // registered for tabType. Otherwise the held one is reused.
                if (newTab.fragment == null) {
                    newTab.fragment = androidx.fragment.app.Fragment
                            .instantiate(activity, newTab.fragmentClasses.get(tabType).getName(), newTab.arguments.get(tabType));
                    ft.add(containerId, newTab.fragment, newTab.fragmentTags.get(tabType));
                } else {
                    ft.attach(newTab.fragment);
                }

                currentTab = newTab;
                // 4099: fade transition
                ft.setTransition(4099);
                ft.commitAllowingStateLoss();
                int default_color = Color.WHITE;
                int selected_color = activity.getResources().getColor(R.color.tab_selected);
                int tabIndex = 0; // default: TAB_DATA
                if ("TAB_ANALYSIS".equals(newTab.tag))
                    tabIndex = 1;
                else if ("TAB_SETTING".equals(newTab.tag))
                    tabIndex = 2;
                // Colours titles by position 0, 1 and 2, so setupTabs must keep adding tabs in the
                // order data, analysis, setting.
                for (int i = 0; i < tabWidgetHost.getTabWidget().getChildCount(); i++) {
                    TextView tv = tabWidgetHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
                    tv.setTextColor((tabIndex == i) ? selected_color : default_color);
                }
            }
            // Restarts the demo update on every call, including calls where the tab did not
            // change.
            demoManager.startDemoUpdate();
        }

        /**
         * Per-tab maps from page key to class, arguments and tag, plus the fragment currently
         * held. fragment is null until the tab is first shown, or again after its page is removed.
         */
        static final class TabInfo {

            private final Map<String, Bundle> arguments;
            private final Map<String, Class<?>> fragmentClasses;
            private final Map<String, String> fragmentTags;
            private String tag;
            private Fragment fragment;

            public TabInfo(Map<String, Bundle> args,
                           Map<String, Class<?>> fragmentClasses,
                           Map<String, String> fragmentTags, String tag) {
                this.arguments = args;
                this.fragmentClasses = fragmentClasses;
                this.fragmentTags = fragmentTags;
                this.tag = tag;
            }
        }

        /**
         * The entry count is read once before popping. With runPop, fm.e0 is also called after the
         * pops.
         */
        public void clearBackStack(androidx.fragment.app.FragmentManager fm, boolean runPop) {
            // Clear the back stack.
            int count = fm.getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                // 1: pop back stack inclusive
                fm.popBackStack(fm.getBackStackEntryAt(i).getId(), 1);
            }

            if (runPop) {
                fm.executePendingTransactions();
            }
        }

        /**
         * Acts only once all three tabs exist. Titles are reloaded from resources so they follow
         * the current configuration.
         */
        public void updateTabTitles() {
            if (tabWidgetHost.getTabWidget().getChildCount() == 3) {
                if (tabWidgetHost.getTabWidget().getChildAt(0).findViewById(R.id.title) != null) {
                    TextView tv = (TextView) tabWidgetHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
                    tv.setText(R.string.tab_data);
                }
                if (tabWidgetHost.getTabWidget().getChildAt(1).findViewById(R.id.title) != null) {
                    TextView tv = (TextView) tabWidgetHost.getTabWidget().getChildAt(1).findViewById(R.id.title);
                    tv.setText(R.string.tab_analysis);
                }
                if (tabWidgetHost.getTabWidget().getChildAt(2).findViewById(R.id.title) != null) {
                    TextView tv = (TextView) tabWidgetHost.getTabWidget().getChildAt(2).findViewById(R.id.title);
                    tv.setText(R.string.tab_setting);
                }

            }
        }

        /**
         * Handles only ACTION_DOWN and always returns false, so TabHost still processes the tap.
         * Position 0 maps to data, 1 to analysis and anything else to setting. On the tab that is
         * already selected: data does nothing; setting sends back an open upload, profile, target
         * or about page, and the upload page gets RegisterFragment as its target when that page is
         * present; analysis, or a setting tab with none of those pages open, has its back stack
         * cleared.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int position = tabWidgetHost.getTabWidget().indexOfChild(v);
                String itemTag;
                switch (position) {
                    case 0:
                        itemTag = "TAB_DATA";
                        break;
                    case 1:
                        itemTag = "TAB_ANALYSIS";
                        break;
                    default:
                        itemTag = "TAB_SETTING";
                        break;
                }

                TabInfo newFactory = tabInfos.get(itemTag);
                // Touching the selected tab returns it to its first page.
                if (currentTab == newFactory) {
                    if (!itemTag.equals("TAB_ANALYSIS")) {
                        if (!itemTag.equals("TAB_SETTING")) {
                            return false;
                        }
                        Fragment settingHost = activity.getSupportFragmentManager().findFragmentByTag(
                                SettingHostFragment.TAG);
                        if (settingHost == null) {
                            return false;
                        }
                        Fragment settingFragment = settingHost.getChildFragmentManager()
                                .findFragmentByTag("SettingFragment");
                        if (settingFragment == null) {
                            return false;
                        }
                        androidx.fragment.app.FragmentManager fm = settingFragment
                                .getFragmentManager();
                        if (fm.findFragmentByTag("UploadServiceFragment") != null) {
                            Fragment registerFragment = fm
                                    .findFragmentByTag("RegisterFragment");

                            UploadServiceFragment uploadServiceFragment = (UploadServiceFragment) fm.findFragmentByTag("UploadServiceFragment");
                            if (registerFragment != null) {
                                uploadServiceFragment.navigateWithSaveCheck(PageSource.Back, "RegisterFragment");
                            } else {
                                uploadServiceFragment.navigateWithSaveCheck(PageSource.Back, null);
                            }
                            return false;
                        } else if (fm.findFragmentByTag("ProfileFragment") != null) {
                            ProfileFragment profileFragment = (ProfileFragment) fm.findFragmentByTag("ProfileFragment");
                            profileFragment.requestLeave(PageSource.Back, null);
                            return false;
                        } else if (fm.findFragmentByTag("HealthTargetFragment") != null) {
                            HealthTargetFragment hp = (HealthTargetFragment) fm.findFragmentByTag("HealthTargetFragment");
                            hp.requestLeave(PageSource.Back, null);
                            return false;
                        } else if (fm.findFragmentByTag("AboutFragment") != null) {
                            AboutFragment aboutFragment = (AboutFragment) fm.findFragmentByTag("AboutFragment");
                            aboutFragment.navigate(PageSource.Back, null);
                            return false;
                        }
                    }
                    clearBackStack(currentTab.fragment.getChildFragmentManager(), false);
                }
            }
            return false;
        }
    }

    public DemoManager getFragmentCache() {
        return tabManager.demoManager;
    }

    /**
     * Returns up to three stored values from the METER preference for the given model, each on its
     * own line in the -value form that buildStoredValues produces.
     */
    public String getRegisteredMeters(String operationId) {
        return buildStoredValues(operationId, "METER", 3);
    }

    public TabHost getTabHost() {
        return tabHost;
    }

}
