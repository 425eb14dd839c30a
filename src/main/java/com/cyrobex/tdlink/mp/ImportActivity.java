/*
 * Runs the meter import screen: it reads the meter address and mode flags from the launching
 * intent, binds to MonitorMeterConnectionService, and shows ImportFragment under the tag
 * FRAGMENT_IMPORT_DIALOG. When the health-sync preference is on, the fragment is added only after
 * the sync task calls onReady. Otherwise it is added at once. Once the service connects, the
 * fragment is told to start importing with the same flags. On error, the shared
 * ImportMeterRecordService fields are reset and control returns to MainActivity with the last
 * import state.
 */
package com.cyrobex.tdlink.mp;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.protocol.ImportSession;
import com.cyrobex.tdlink.mp.callback.ConnectionCallback;
import com.cyrobex.tdlink.mp.fragment.ImportFragment;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

public class ImportActivity extends FragmentActivity implements ConnectionCallback {

    /**
     * Shared handle from DbHelper, opened in onCreate before the health sync task is built,
     * because that task takes it.
     */
    private SQLiteDatabase mDatabase = null;
    private DbHelper mDbHelper;

    private String macAddress;
    /**
     * These three flags are read from extras in onCreate and again in onStart, and are forwarded
     * to ImportFragment in the same order.
     */
    private boolean is_button_click_start = false;
    private boolean is_bio = false;
    private boolean is_knv = false;
    /**
     * Set true by onDisconnect and false by onError; it is public static, so other classes can
     * read it.
     */
    public static boolean is_backing = false;

    /**
     * True only between onResume and onStop; onCreate also clears it.
     */
    public static boolean is_active = false;

    private SamsungHealthSync mHealthSyncTask = null;

    /* bound meter connection service */
    private MonitorMeterConnectionService mService;
    /**
     * Set true as soon as binding is requested, before onServiceConnected supplies mService.
     */
    private boolean mBound = false;

    private void bindMonitorService() {
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    private void unbindMonitorService() {
        // A bind that never reached onServiceConnected is unbound here too.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cast the IBinder and get the service instance
            MonitorMeterConnectionService.LocalBinder localBinder = (MonitorMeterConnectionService.LocalBinder) binder;
            mService = localBinder.getService();
            mBound = true;
            // Starting the import must wait for this point, because the fragment needs a live
            // service session.
            pushMacAddressToService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service is lost unexpectedly, not after unbindService.
            mService = null;
            mBound = false;
        }
    };

    private void pushMacAddressToService() {
        if (mBound) {
            ImportSession session = mService.getConnection();
            if (session == null) {
                // no session yet: let the service create one and fetch it again
                mService.setupBluetoothConnection();
                session = mService.getConnection();
            }
            if (session != null) {
                // If the fragment is not added yet, for example while health sync is still
                // connecting, no import starts from this bind.
                Fragment importFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
                if (importFragment != null) {
                    ((ImportFragment) importFragment).startImport(macAddress, is_button_click_start, is_bio, is_knv);
                }
            }
        }
    }

    private SamsungHealthSync.ConnectionListener mImportListener = new SamsungHealthSync.ConnectionListener() {

        // A permission result and an error both drop the sync task; a permission result then adds
        // the import fragment without it, an error adds nothing.
        @Override
        public void onPermissionResult() {
            if (mHealthSyncTask != null) {
                mHealthSyncTask.disconnect();
                mHealthSyncTask = null;
            }
            onReady();
        }

        @Override
        public void onReady() {
            /* Initailize the import process with a fragment */

            Fragment importFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // The tag check keeps a repeated onReady from adding a second fragment. The stack-fail
            // flag is always passed as false on this path.
            if (importFragment == null) {
                fragmentTransaction.add(R.id.fragment_stack, ImportFragment.newInstance(mHealthSyncTask, macAddress, is_button_click_start, is_bio, false, is_knv), "FRAGMENT_IMPORT_DIALOG");
                // fade transition
                fragmentTransaction.setTransition(4099);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }

        @Override
        public void onError() {
            if (mHealthSyncTask != null) {
                mHealthSyncTask.disconnect();
                mHealthSyncTask = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openDatabase();
        is_active = false;
        cancelImportNotification();
        // started by the import service in state 16: go back to the main screen
        Bundle extras = getIntent().getExtras();
        // Only this exact combination sends the user straight back: a start from the import
        // service with STATE 16.
        if (extras != null && extras.getBoolean("START_BY_IMPORT_SERVICE", false) && extras.getInt("STATE", 0) == 16) {
            onError();
        }
        setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Fragment importFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // A null lookup means a fresh start. A non-null one means the fragment survived recreation
        // and is reused instead of being rebuilt from extras.
        if (importFragment == null) {
            boolean is_bluetooth_stack_fail = getIntent().getExtras().getBoolean("BLUETOOTH_STACK_FAIL");
            macAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            is_button_click_start = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            is_bio = getIntent().getExtras().getBoolean("BLE_MODE");
            is_knv = getIntent().getExtras().getBoolean("IS_KNV");

            // The preference is stored as text, so only the string "1" enables sync, and only on
            // API 19 or later. Otherwise mHealthSyncTask stays null when it is passed to the
            // fragment.
            if (PreferenceUtils.getPreference(this, "SHEALTH_SW", "0").toString().equals("1") && Build.VERSION.SDK_INT >= 19) {
                mHealthSyncTask = new SamsungHealthSync(this, mDatabase,  mImportListener);
                mHealthSyncTask.connect();
            } else {
                fragmentTransaction.add(R.id.fragment_stack, ImportFragment.newInstance(mHealthSyncTask, macAddress, is_button_click_start, is_bio, is_bluetooth_stack_fail, is_knv), "FRAGMENT_IMPORT_DIALOG");
                // fade transition
                fragmentTransaction.setTransition(4099);
                fragmentTransaction.commit();
            }
        } else {
            fragmentTransaction.attach(importFragment);
            fragmentTransaction.commit();
        }
    }

    private void openDatabase() {
        mDbHelper = DbHelper.getInstance(getApplicationContext());
        mDatabase = mDbHelper.getDatabase();
    }

    protected void onResume() {
        super.onResume();
        is_active = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Extras are re-read on every start, and the service is rebound, because onStop unbinds
        // it.
        if (getIntent().getExtras() != null) {
            macAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            is_button_click_start = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            is_bio = getIntent().getExtras().getBoolean("BLE_MODE");
            is_knv = getIntent().getExtras().getBoolean("IS_KNV");
            bindMonitorService();
        }
    }

    public void onStop() {
        super.onStop();
        is_active = false;
        // onStop clears keep-screen-on and unbinds. The next onStart rebinds, but keep-screen-on
        // is set again only in onCreate.
        clearKeepScreenOn();
        unbindMonitorService();
    }

    @Override
    public void onDestroy() {
        // The sync task may still be connected if neither its error nor its permission callback
        // has fired.
        if (mHealthSyncTask != null) {
            mHealthSyncTask.disconnect();
            mHealthSyncTask = null;
        }

        super.onDestroy();
    }

    public synchronized void onPause() {
        super.onPause();
    }

    private void cancelImportNotification() {
        // 13872013: id of the import notification
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(13872013);
    }

    @Override
    public void onConnected() {
        // Once the meter connects, the screen is allowed to sleep again.
        clearKeepScreenOn();
    }

    @Override
    public void onDisconnect() {
        is_backing = true;
    }

    @Override
    public void onError() {
        is_backing = false;

        // The state is saved before it is reset to 0, so MainActivity receives the last real value
        // as IMPORT_LAST_STATE.
        int import_state = ImportMeterRecordService.importState;
        ImportMeterRecordService.importState = 0;
        ImportMeterRecordService.btAddress = "";
        ImportMeterRecordService.retry = false;
        ImportMeterRecordService.lastMessageWhat = 0;
        ImportMeterRecordService.lastMessage = "";

        unbindMonitorService();
        cancelImportNotification();

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with BROUGHT_TO_FRONT lets an existing MainActivity be reused;
        // finish() then removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        intent.putExtra("IMPORT_LAST_STATE", import_state);
        intent.putExtra("IS_KNV", is_knv);
        startActivity(intent);
        finish();
    }

    @Override
    public ImportSession getSession() {
        ImportSession session = null;
        // Returns null until the service is bound and connected.
        if (mBound && mService != null) {
            session = mService.getConnection();
        }
        return session;
    }

    private void clearKeepScreenOn() {
        // import done; let the screen turn off again
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
