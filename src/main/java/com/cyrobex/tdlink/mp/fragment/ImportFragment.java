/*
 * Runs a full-screen, non-cancellable dialog that drives a meter record import through
 * ImportMeterRecordService and shows its progress. On each resume it reads the meter settings from
 * the arguments, registers ImportStatusReceiver and calls startImport, which binds the service.
 * Once connected, serviceConnection hands over the session, address and mode flags and starts the
 * import thread. Status broadcasts then update the description text and either show
 * ImportErrorDialog, ask whether to save a profile from the meter, or tell the host the import
 * ended. Connection and progress state live in static fields of the service, which this class both
 * reads and writes.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.ImportMeterRecordService;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.ConnectionCallback;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import app.model.Gender;
import app.protocol.ImportSession;

import java.util.HashMap;

public class ImportFragment extends FullScreenDialogFragment {

    /**
     * Alert showing one message that the user can only close with OK, which calls onError on the
     * hosting activity; the activity must implement ConnectionCallback or onAttach throws.
     */
    public static class ImportErrorDialog extends DialogFragment {

        private String message;
        private ConnectionCallback host;

        static ImportErrorDialog newInstance(String message) {
            ImportErrorDialog dialogFragment = new ImportErrorDialog();
            Bundle args = new Bundle();
            args.putString("MESSAGE", message);
            dialogFragment.setArguments(args);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // message is already set here because onCreate, which reads it from the arguments,
            // runs before onCreateDialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.import_title).setMessage(message).setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    host.onError();
                                }
                            });
            return builder.create();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                host = (ConnectionCallback) activity;
            }
            catch(ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + ConnectionCallback.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            message = getArguments().getString("MESSAGE");
            // With cancelling off, back and outside taps do not close the dialog, so OK and its
            // onError call are the only way out.
            setCancelable(false);
        }
    }

    // consume every key except Home and Power
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning true marks the event handled, so keys such as Back never reach the dialog;
            // the listener only sees keys while rootLayout has focus, which showProcessDescription
            // requests.
            if(keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER)
                return false;
            return true;
        }
    };

    private RelativeLayout rootLayout;
    private TextView descriptionText;
    private ImageView circleImage;

    private SQLiteDatabase database;

    private DbHelper databaseProvider;
    private AccountRepository profileTracker;
    private MedicalRecordDao recordStore;
    private ConnectionCallback host;
    private ImportMeterRecordService meterService;
    private SamsungHealthSync recordCallback;
    private ImportSession meterDevice;

    private String meterMacAddress;
    private boolean listenMode;
    private boolean bleMode;
    private boolean knvMode;

    private BroadcastReceiver statusReceiver;

    private void setKeyListener() {
        rootLayout.setOnKeyListener(keyListener);
    }

    private void showProcessDescription() {
        // The layout must be focusable in touch mode for requestFocus to succeed; without focus
        // the key listener would receive nothing.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        descriptionText.setVisibility(View.VISIBLE);
        // Starts from the service's last status text, so reopening the screen shows where the
        // import left off before any new broadcast arrives.
        descriptionText.setText(ImportMeterRecordService.lastMessage);
    }

    private void showErrorDialog(String message) {
        // The host is notified first, then the spinner stops and the progress text hides as the
        // error dialog replaces them; the tag is the one onPause uses to dismiss it.
        host.onConnected();
        circleImage.clearAnimation();
        descriptionText.setVisibility(View.INVISIBLE);
        ImportErrorDialog dialog = ImportErrorDialog.newInstance(message);
        dialog.show(getParentFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    // profile state: 2 while asking the user, 3 when accepted, 4 when declined
    private void confirmProfileUpdate(final Context c) {
        // importResult is read as Integer, Integer, Gender, Integer, in the order of
        // saveUserProfile's user id, age, gender and height; a different type at any index makes
        // the cast throw.
        boolean isChanged = meterService.isSettingsChanged(
                c,
                (Integer) ImportMeterRecordService.importResult.get(0),
                (Integer) ImportMeterRecordService.importResult.get(1),
                (Gender)ImportMeterRecordService.importResult.get(2),
                (Integer) ImportMeterRecordService.importResult.get(3));

        // With no change this method leaves importState as it was, so a later broadcast seen while
        // it is still 1 runs this check again.
        if(!isChanged)
            return;
        else {
            ImportMeterRecordService.importState = 2;
            DialogUtils.showYesNoDialog(
                    c,
                    R.string.confirm,
                    getString(R.string.update_new_profile),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which equal to 1 is taken as acceptance; any other value counts as
                            // declined and sets state 4.
                            if(which == 1) {
                                Log.e("0911","save ws profile first");
                                Log.e("0911","save ws profile first ueser="+
                                        ImportMeterRecordService.importResult.get(0));
                                saveUserProfile(
                                        (Integer) ImportMeterRecordService.importResult.get(0),
                                        (Integer) ImportMeterRecordService.importResult.get(1),
                                        (Gender) ImportMeterRecordService.importResult.get(2),
                                        (Integer) ImportMeterRecordService.importResult.get(3));

                                ImportMeterRecordService.importState = 3;
                            }
                            else {
                                ImportMeterRecordService.importState = 4;
                            }
                        }
                    });
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Expects the binder to be ImportMeterRecordService's own ServiceBinder; getService
            // then gives the service instance directly.
            ImportMeterRecordService.ServiceBinder binder = (ImportMeterRecordService.ServiceBinder)service;
            meterService = binder.getService();
            ImportMeterRecordService.connectionBound = true;

            if(ImportMeterRecordService.connectionBound) {
                // All settings are passed before startImportThread so the import thread starts
                // with this fragment's session, address and modes; host.onDisconnect follows once
                // the thread has been started.
                meterService.setUploadConnection(this);
                meterService.setMeterListener(recordCallback);
                meterService.setMeterManager(meterDevice);
                meterService.setMeterAddress(meterMacAddress);
                meterService.setPairingRequired(listenMode);
                meterService.setLeDevice(bleMode);
                meterService.setGattListening(knvMode);
                meterService.startImportThread();

                host.onDisconnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost unexpectedly, not after
            // unbindService, so the flags are reset here and status broadcasts stop reaching this
            // fragment.
            ImportMeterRecordService.connectionBound = false;
            ImportActivity.is_backing = false;
            unregisterStatusReceiver();
        }
    };

    private void unbindMeterService() {

        // The flag is static while meterService belongs to this instance, so unbinding happens
        // only when both show a live connection; the application context is used because the
        // binding was made with it and the two must match.
        if(ImportMeterRecordService.connectionBound && meterService != null) {
            getActivity().getApplicationContext().unbindService(serviceConnection);
            ImportMeterRecordService.connectionBound = false;
        }
    }

    private void unregisterStatusReceiver() {
        if(statusReceiver != null) {
            // Cleared after unregistering so a second call, from onPause or onServiceDisconnected,
            // does nothing instead of unregistering twice.
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    private void bindMeterService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // onServiceConnected, not here.
        if(!ImportMeterRecordService.connectionBound) {
            Intent intent = new Intent(getActivity(), ImportMeterRecordService.class);
            getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void bindViews(View view) {

        rootLayout = view.findViewById(R.id.root_layout);
        circleImage = view.findViewById(R.id.import_circle);
        descriptionText = view.findViewById(R.id.process_description);
    }

    /**
     * callback is kept only on this instance, while the other values go into the arguments, which
     * onResume reads back each time.
     */
    public static ImportFragment newInstance(
            SamsungHealthSync callback,
            String meterMacAddress,
            boolean listenMode,
            boolean bleMode,
            boolean stackFail,
            boolean knvMode) {

        ImportFragment importFragment = new ImportFragment();
        importFragment.recordCallback = callback;

        Bundle bundle = new Bundle();
        bundle.putString("METER_MAC_ADDRESS", meterMacAddress);
        bundle.putBoolean("START_IMPORT_BY_LISTEN_MODE", listenMode);
        bundle.putBoolean("BLE_MODE", bleMode);
        bundle.putBoolean("BLUETOOTH_STACK_FAIL", stackFail);
        bundle.putBoolean("IS_KNV", knvMode);
        importFragment.setArguments(bundle);

        return importFragment;
    }

    private void registerStatusReceiver() {
        if(statusReceiver != null)
            statusReceiver = null;

        statusReceiver = new ImportStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyrobex.tdlink.mp.READY_START_IMPORT");
        filter.addAction("com.cyrobex.tdlink.mp.NEED_TO_PAIR_DEVICE");
        filter.addAction("com.cyrobex.tdlink.mp.UNKNOWN_EXCEPTION");
        filter.addAction("com.cyrobex.tdlink.mp.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
        filter.addAction("com.cyrobex.tdlink.mp.CONNECTED_METER_NOT_CORRECT");
        filter.addAction("com.cyrobex.tdlink.mp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
        filter.addAction("com.cyrobex.tdlink.mp.EXCEED_RETRY_TIMES");
        filter.addAction("com.cyrobex.tdlink.mp.NOT_SUPPORT_METER");
        filter.addAction("com.cyrobex.tdlink.mp.CONNECTING_METER");
        filter.addAction("com.cyrobex.tdlink.mp.CONNECT_METER_SUCCESS");
        filter.addAction("com.cyrobex.tdlink.mp.IMPORTING");
        filter.addAction("com.cyrobex.tdlink.mp.IMPORT_SUCCESSFUL");
        filter.addAction("com.cyrobex.tdlink.mp.NO_RECORD_TO_IMPORT");
        filter.addAction("com.cyrobex.tdlink.mp.COMMUICATION_TIMEOUT");
        filter.addAction("com.cyrobex.tdlink.mp.NOT_SUPPORT_BLUETOOTH");
        filter.addAction("com.cyrobex.tdlink.mp.FINISH_IMPORT");
        filter.addAction("com.cyrobex.tdlink.mp.BT_NOT_ENABLED_EXCEPTION");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system; the
        // receiver is registered on the activity, the same context unregisterStatusReceiver uses.
        getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public class ImportStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Defaults: description shown, no error, not finished; each branch below changes only
            // the flags it needs.
            boolean finish = false;
            boolean showError = false;
            boolean showDescription = true;

            String action = intent.getAction();
            String message = intent.getExtras().getString("IMPORT_MESSAGE");

            // Broadcasts arriving while the fragment is not attached are ignored, since the code
            // below uses its views, activity and fragment manager.
            if(isAdded()) {

                // Connection failures end the binding as well as showing an error, while the meter
                // and pairing problems in the next branch keep the service bound.
                if(action.equals("com.cyrobex.tdlink.mp.EXCEED_RETRY_TIMES")
                        || action.equals("com.cyrobex.tdlink.mp.COMMUICATION_TIMEOUT")
                        || action.equals("com.cyrobex.tdlink.mp.UNKNOWN_EXCEPTION")
                        || action.equals("com.cyrobex.tdlink.mp.BT_NOT_ENABLED_EXCEPTION")) {
                    unbindMeterService();
                    showError = true;
                }
                else if(action.equals("com.cyrobex.tdlink.mp.NEED_TO_PAIR_DEVICE")
                        || action.equals("com.cyrobex.tdlink.mp.NEED_TO_SELECT_ONE_METER_TO_IMPORT")
                        || action.equals("com.cyrobex.tdlink.mp.CONNECTED_METER_NOT_CORRECT")
                        || action.equals("com.cyrobex.tdlink.mp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE")
                        || action.equals("com.cyrobex.tdlink.mp.NOT_SUPPORT_METER")) {
                    showError = true;
                }
                else if(action.equals("com.cyrobex.tdlink.mp.NO_RECORD_TO_IMPORT")) {
                    showError = false;
                }
                else if(action.equals("com.cyrobex.tdlink.mp.IMPORT_SUCCESSFUL")){
                    unbindMeterService();
                    showDescription = true;
                    showError = false;
                }
                else if(action.equals("com.cyrobex.tdlink.mp.NOT_SUPPORT_BLUETOOTH")) {
                    showDescription = true;
                    showError = true;
                }
                else if(action.equals("com.cyrobex.tdlink.mp.READY_START_IMPORT")
                        || action.equals("com.cyrobex.tdlink.mp.CONNECTING_METER")
                        || action.equals("com.cyrobex.tdlink.mp.CONNECT_METER_SUCCESS")
                        || action.equals("com.cyrobex.tdlink.mp.IMPORTING"))
                    showDescription = true;
                else if(action.equals("com.cyrobex.tdlink.mp.FINISH_IMPORT")) {
                    unbindMeterService();
                    showDescription = false;
                    finish = true;
                }
                else {
                    showDescription = false;
                }

                // The text is replaced for every action, even when it is then hidden.
                descriptionText.setText(message);
                if(showDescription) {
                    if(descriptionText.getVisibility() != View.VISIBLE)
                        descriptionText.setVisibility(View.VISIBLE);
                }
                else {
                    if(descriptionText.getVisibility() != View.INVISIBLE)
                        descriptionText.setVisibility(View.INVISIBLE);
                }

                // Worked example: COMMUICATION_TIMEOUT unbinds, leaves showDescription true and
                // sets showError; if importState is 1 the profile check runs and no error dialog
                // appears, otherwise showErrorDialog shows the message and hides the text again.
                // FINISH_IMPORT skips both and calls host.onError.
                if(finish) {
                    host.onError();
                }
                else {
                    // state 1: the service has a profile from the meter to check
                    if(ImportMeterRecordService.importState == 1) {
                        confirmProfileUpdate(context);
                    }
                    else {
                        if(showError) {
                            showErrorDialog(message);
                        }
                    }
                }
            }
        }
    }

    private void saveUserProfile(int userId, int age, Gender gender, int height) {

        // Gender is stored as "0" for Male and "1" for any other value, including null; the same
        // encoding goes to the account repository below.
        PreferenceUtils.setPreference(
                getActivity(),
                "GENDER_TYPE",
                Gender.Male == gender ? "0" : "1");

        PreferenceUtils.setPreference(getActivity(), "USER_NO", userId);
        PreferenceUtils.setPreference(getActivity(), "AGE", age);
        PreferenceUtils.setPreference(getActivity(), "HEIGHT", height);

        // Runs after the new user number, age and height are in the preferences and before the
        // account repository is updated.
        ProfileFragment.assignRecordsToUser(getActivity(), recordStore);

        HashMap<String,Object> stringData = new HashMap<String, Object>();
        stringData.put(
                "GENDER_TYPE",
                Gender.Male == gender ? "0" : "1");
        // Written in two saveConfig calls, one holding the string gender value and one holding the
        // three integers.
        profileTracker.saveConfig(stringData);

        HashMap<String,Object> intData = new HashMap<String, Object>();
        intData.put("USER_NO",userId);
        intData.put("AGE",age);
        intData.put("HEIGHT",height);
        profileTracker.saveConfig(intData);
    }

    private void initDatabase() {

        // The preference value goes through toString, so a stored Boolean or the String "true"
        // both work; any other value, or the FALSE default, gives false.
        boolean isDemoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());

        databaseProvider = DbHelper.getInstance(getActivity());
        database = databaseProvider.getDatabase();
        profileTracker = new AccountRepository(database, isDemoMode);
        recordStore = new MedicalRecordDao(database);
    }

    public void startImport(
            String meterType,
            boolean listenMode,
            boolean isBLE,
            boolean isKVN)
    {

        meterDevice = host.getSession();
        meterMacAddress = meterType;
        this.listenMode = listenMode;
        bleMode = isBLE;
        knvMode = isKVN;

        // 16 (FINISH_IMPORT): the service's last status says the import has ended
        if(ImportMeterRecordService.lastMessageWhat == 16) {
            // No new import starts here: any binding is released and the service's last message is
            // shown as an error.
            unbindMeterService();
            showErrorDialog(ImportMeterRecordService.lastMessage);
        }
        else {
            circleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));
            // Unbinding first resets connectionBound when a service instance was held, so
            // bindMeterService does not skip the bind and onServiceConnected configures the
            // service afresh.
            unbindMeterService();
            // Without a session or with an empty address the spinner runs but no service is bound.
            if(this.meterDevice != null &&
                    (!TextUtils.isEmpty(this.meterMacAddress)))
                bindMeterService();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Arguments are read on every resume, so returning to the screen restarts the import with
        // the same settings.
        meterMacAddress = getArguments().getString("METER_MAC_ADDRESS");
        listenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        bleMode = getArguments().getBoolean("BLE_MODE");
        boolean stackFail = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
        knvMode = getArguments().getBoolean("IS_KNV");
        if(!stackFail) {
            registerStatusReceiver();
            startImport(meterMacAddress, listenMode, bleMode, knvMode);
        }
        else {
            // With BLUETOOTH_STACK_FAIL set, no receiver is registered and the import never
            // starts; only the error dialog is shown.
            showErrorDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed by the tag showErrorDialog uses; the service binding is left in place across
        // the pause.
        DialogUtils.dismissFragmentByTag(getParentFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        circleImage.clearAnimation();
        unregisterStatusReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ConnectionCallback; any other activity makes
            // attaching fail with a ClassCastException naming it.
            host = (ConnectionCallback) activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ConnectionCallback.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Back and outside taps do not close the import screen.
        setCancelable(false);
        initDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.import_record, container, false);
        bindViews(view);
        // bindViews must run before these two, which both use rootLayout and descriptionText.
        showProcessDescription();
        setKeyListener();

        return view;
    }
}
