/*
 * Keeps a Bluetooth meter session listening in the background and hands off to ImportActivity when
 * a meter connects or its data arrives. Start commands are posted to a background HandlerThread.
 * That thread builds the ImportSession once and starts classic listening plus BLE scanning, but
 * only while MainActivity.isResumed. Broadcast receivers pause on screen-off or Bluetooth-off and
 * resume on screen-on or Bluetooth-on. Session state messages arrive on StateChangeHandler, which
 * either imports from a listen-mode connection or starts a BLE connect thread. The connect thread,
 * the GATT callbacks and the meter listener report through MeterMessageHandler, whose codes choose
 * between an in-service parse, launching the import screen and a delayed reset, while the shared
 * dataReceived flag tracks whether a result frame has been seen for the current attempt.
 */
package com.cyrobex.tdlink.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.BluetoothUtil;
import meter.callback.MeterDataListener;
import meter.callback.ParsedDataListener;
import app.protocol.ImportSession;
import app.protocol.factory.ProtocolFactory;
import app.meter.detect.MeterManager;
import app.lab.chart.model.ExtendedResult;
import meter.exception.ResponseException;
import meter.exception.UnsupportedMeterException;

import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MonitorMeterConnectionService extends Service {
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver screenReceiver;
    private StateChangeHandler stateHandler;
    private ImportSession connection;
    private final IBinder binder = new LocalBinder();
    private MeterConnectThread connectThread;
    private MonitorTimeoutThread timeoutThread;
    private MeterMessageHandler messageHandler;
    /**
     * Set once a notification value holds a result frame (see hasResultFrame), and cleared on each
     * connection state change, disconnect and onMeterDone. The timeout thread and the delayed
     * reset only act while it is still false.
     */
    private boolean dataReceived;
    /**
     * Set when a paired-meter event starts a BLE connect and cleared by startImport. While it is
     * set, StateChangeHandler ignores STATE_CONNECTED. It also decides whether an empty parse
     * result restarts the BLE scan or classic listening.
     */
    private boolean bleMode;
    /**
     * Set in onCreate from whether BluetoothUtil.getAdapter() succeeds. The listening and setup
     * methods test it first, so the adapter is not touched when it is false.
     */
    private boolean bluetoothSupported;
    private ServiceStartHandler startHandler;
    /**
     * Looper of the start HandlerThread; onDestroy quits it so that thread can end.
     */
    private Looper looper;

    /**
     * Runs on the background start thread, so the session is created and listening is started off
     * the main thread. The weak reference lets a destroyed service be collected while messages are
     * still queued.
     */
    private static final class ServiceStartHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> serviceRef;

        public ServiceStartHandler(Looper looper, MonitorMeterConnectionService service) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final MonitorMeterConnectionService service = serviceRef.get();
            if (service != null) {
                // check the service start message
                if (msg.what == 0) {
                    // check Activity is resumed
                    if (MainActivity.isResumed) {
                        service.setupBluetoothConnection();
                        service.restartListening();
                    }
                }
            }
        }
    }

    /**
     * Created in onCreate without a Looper, so it binds to the main thread's looper. It is the
     * handler passed to ProtocolFactory.create, so session state changes are delivered here.
     */
    private static class StateChangeHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> serviceRef;

        public StateChangeHandler(MonitorMeterConnectionService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final MonitorMeterConnectionService service = serviceRef.get();
            if (service != null) {
                if (msg.what == ImportSession.MESSAGE_STATE_CHANGE) {
                    Log.i("MonitorMeterConnectionService", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // arg1 is the session state. STATE_CONNECTED and STATE_CONNECTED_BY_LISTEN
                    // start a listen-mode import (STATE_CONNECTED is ignored while in BLE mode),
                    // STATE_PAIRED_METER_FOUND starts a BLE connect, and STATE_STACK_FAIL imports
                    // with the stack-failure flag set.
                    switch (msg.arg1) {
                        case ImportSession.STATE_CONNECTED:
                            if (service.bleMode) {
                                break;
                            }
                            service.startImport(false);
                            break;
                        case ImportSession.STATE_CONNECTED_BY_LISTEN:
                            service.logStatus("get connection by listen mode");
                            service.startImport(false);
                            break;
                        case ImportSession.STATE_PAIRED_METER_FOUND:
                            service.startBleMode(false);
                            break;
                        case ImportSession.STATE_STACK_FAIL:
                            service.logStatus("get bluetooth stack null exception");
                            service.startImport(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returned from onBind so clients in the same process can call getService() and reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }

    /**
     * Registered in onCreate only when Bluetooth is supported, together with
     * BluetoothStateReceiver.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean screenOn = false;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                pauseListening();
                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // check Activity is resumed
                if (MainActivity.isResumed) {
                    setupBluetoothConnection();
                    restartListening();
                }
                screenOn = true;
            }

            logStatus(screenOn ? "screen on" : "screen off");
        }
    }

    /**
     * Also watches ACL disconnects. Any disconnect ends the current BLE connect attempt, and for
     * three listed meter names a matching device dropping triggers a delayed restart of listening.
     */
    public class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String statusText = "";
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Unknown states, including the ERROR default, leave statusText empty.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        pauseListening();
                        statusText = "Turning Bluetooth off...";
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        statusText = "Turning Bluetooth on...";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // check Activity is resumed
                        if (MainActivity.isResumed) {
                            setupBluetoothConnection();
                            restartListening();
                        }
                        statusText = "Bluetooth on";
                        break;
                }
                logStatus(statusText);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // A disconnect from any device ends the pending connect attempt and drops
                // messageHandler with it, so the next startConnectThread builds a fresh thread and
                // handler pair.
                if (connectThread != null) {
                    connectThread.quitLooper();
                    connectThread = null;
                    messageHandler = null;
                }
                if (connection != null) {
                    if (connection.getMeterName() != null) {
                        if (connection.getMeterName().equalsIgnoreCase("knv v125") || connection.getMeterName().equalsIgnoreCase("diamond balance") || connection.getMeterName().equalsIgnoreCase("fora")) {
                            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Disconnects from other devices skip the restart below.
                            if (!btDevice.getAddress().equals(connection.getMeterAddress())) {
                                return;
                            }
                            // This Handler binds to the main looper, where onReceive runs.
                            // restartListening only starts when getListenState() is 0, so the
                            // session is stopped first, 500 ms after the disconnect.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (connection != null) {
                                        connection.stopListening();
                                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                            connection.stopBleScan();
                                        }
                                    }
                                    restartListening();
                                }
                            }, 500);
                        }
                    }
                }
            }
        }
    }

    private void logStatus(String action) {
    }

    /**
     * Last result delivered to importCallback, also set to null when a parse yields nothing. It is
     * public and static so it can be read without a service reference.
     */
    public static ExtendedResult meter;
    /**
     * Passed to MeterManager.createMeterWithListener by startImport and by message 1. A non-null
     * result opens ImportActivity with IS_KNV true and listen mode false. A null result restarts
     * the BLE scan or classic listening, according to bleMode, so the meter can connect again.
     */
    private ParsedDataListener importCallback = new ParsedDataListener() {
        @Override
        public void onDataParsed(ExtendedResult result) {
            meter = result;
            if (meter != null) {
                final Intent importIntent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                importIntent.putExtra("METER_MAC_ADDRESS", connection.getMeterAddress());
                importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                importIntent.putExtra("BLE_MODE", bleMode);
                importIntent.putExtra("BLUETOOTH_STACK_FAIL", false);
                importIntent.putExtra("IS_KNV", true);
                startActivity(importIntent);
            } else {
                if (bleMode) {
                    connection.stopBleScan();
                    connection.startBleScan();
                } else {
                    connection.stopListening();
                    connection.startListening();
                }
            }
        }
    };

    @SuppressLint("LongLogTag")
    private void startImport(boolean bluetothStackFail) {
        bleMode = false;
        if (connection != null) {
            String deviceName = connection.getMeterName();
            if (deviceName != null) {
                boolean isKNV = false;
                if (deviceName.equalsIgnoreCase("knv v125") || deviceName.equalsIgnoreCase("diamond balance")) {
                    isKNV = true;
                }
                if (isKNV) {
                    try {
                        // The exception thrown for an unsupported meter is caught just below, so
                        // it takes the same restart path as any creation failure.
                        if (MeterManager.createMeterWithListener(connection, importCallback) == null) {
                            // Not a supported meter
                            throw new UnsupportedMeterException();
                        }
                    } catch (Exception ex) {
                        connection.stopListening();
                        connection.startListening();
                    }
                    // For these meters the import screen is opened only by importCallback, once a
                    // result is parsed.
                    return;
                }
                final Intent importIntent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                importIntent.putExtra("METER_MAC_ADDRESS", connection.getMeterAddress());
                importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
                importIntent.putExtra("BLE_MODE", false);
                importIntent.putExtra("BLUETOOTH_STACK_FAIL", bluetothStackFail);
                importIntent.putExtra("IS_KNV", isKNV);
                startActivity(importIntent);
            }
        }
    }

    /**
     * Marks BLE mode before connecting so StateChangeHandler skips STATE_CONNECTED during this
     * attempt and importCallback rescans rather than relistens.
     */
    private void startBleMode(boolean bluetothStackFail) {
        bleMode = true;
        startConnectThread();
    }

    /**
     * Called from meterListener's time and progress events. It clears the result flag and sends
     * message 2, which opens the import screen and then ends the connect attempt.
     */
    private void onMeterDone() {
        dataReceived = false;
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Returns true when the value is at least 7 bytes long and some byte 0x51 is directly followed
     * by 0x47 or 0x48. For example, a 7-byte value whose bytes 2 and 3 are 0x51, 0x48 returns
     * true, while any 6-byte value returns false. The loop stops one short of the end so
     * response[i + 1] stays in range.
     */
    private boolean hasResultFrame(byte[] response) {
        if (response.length < 7) {
            return false;
        }
        for (int i = 0; i < response.length - 1; i++) {
            if (response[i] == 0x51) {
                if (response[i + 1] == 0x47 || response[i + 1] == 0x48)
                    return true;
            }
        }
        return false;
    }

    /**
     * Allows one timeout thread at a time. While timeoutThread is set it returns false without
     * starting another; the thread clears the field itself when it finishes.
     */
    private boolean startTimeoutThread() {
        if (timeoutThread == null) {
            timeoutThread = new MonitorTimeoutThread();
            timeoutThread.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a new MeterConnectThread and a MeterMessageHandler bound to the calling thread's
     * looper, which is the main one when StateChangeHandler calls it.
     */
    private void startConnectThread() {
        if (connectThread != null) {
            // a connection attempt is already running, restart the BLE scan instead
            connection.stopBleScan();
            connection.startBleScan();
            if (messageHandler != null) {
                // Message 3 does nothing itself, but the handler then drops itself and quits the
                // running thread. The next paired-meter event therefore finds connectThread null
                // and starts fresh.
                messageHandler.sendEmptyMessage(3);
            }
            return;
        }
        connectThread = new MeterConnectThread();
        // Created before start() so run() already has a handler to send message 3 to.
        messageHandler = new MeterMessageHandler(this);
        connectThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The start thread and both handlers are built before the adapter check, so onStartCommand
        // has a startHandler to post to even when Bluetooth is unsupported.
        try {
            HandlerThread startingThread = new HandlerThread("MonitorMeterConnectionServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
            startingThread.start();
            looper = startingThread.getLooper();
            startHandler = new ServiceStartHandler(looper, this);
            stateHandler = new StateChangeHandler(this);

            // fails when the device has no Bluetooth support
            BluetoothUtil.getAdapter();
            bluetoothSupported = true;
            stateReceiver = new BluetoothStateReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            this.registerReceiver(stateReceiver, filter);
            screenReceiver = new ScreenStateReceiver();
            final IntentFilter screenfilter = new IntentFilter();
            screenfilter.addAction(Intent.ACTION_SCREEN_ON);
            screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
            this.registerReceiver(screenReceiver, screenfilter);
        } catch (ResponseException e) {
            // Neither receiver is registered on this path, which the null check in onDestroy
            // relies on.
            bluetoothSupported = false;
            logStatus("not support bt");
        }
    }

    @Override
    public void onDestroy() {
        logStatus("service done");
        try {
            // Both receivers are set together in onCreate, so this check skips unregistering in
            // the no-Bluetooth case where neither was registered.
            if (stateReceiver != null && screenReceiver != null) {
                this.unregisterReceiver(stateReceiver);
                this.unregisterReceiver(screenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (connection != null) {
            connection.stopListening();
            // stopBleScan is only called on devices reporting BLE support, matching how the scan
            // is started.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                connection.stopBleScan();
            }
        }
        // Quitting the start thread's looper lets that HandlerThread exit.
        if (looper != null) {
            looper.quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logStatus("service starting");
        // The work is posted to the start thread as message 0. START_STICKY asks the system to
        // recreate the service if its process is killed.
        final Message msg = startHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = 0;
        startHandler.sendMessage(msg);
        return START_STICKY;
    }

    /**
     * Reads up to ten stored addresses starting at BLE_PAIRED_METER_ADDR_0 and stops at the first
     * key that is missing or empty, so entries after a gap are never loaded. For example, if slots
     * 0 and 1 hold addresses and slot 2 is absent, the map holds two entries keyed by their
     * preference keys and entryCount is 2. The connection must already be set.
     */
    public void loadPairedMeters() {
        Map<String, String> pairedMeters = new HashMap<String, String>();
        int entryCount = 0;
        // get the paired meter address from profile
        for (int i = 0; i < 10; i++) {
            String profileEntryKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            if (!PreferenceUtils.hasPreference(getApplicationContext(), profileEntryKey)) {
                break;
            }
            String profileEntryValue = PreferenceUtils.getPreference(getApplicationContext(), profileEntryKey, "").toString();
            if (!TextUtils.isEmpty(profileEntryValue)) {
                pairedMeters.put(profileEntryKey, profileEntryValue);
                entryCount++;
            } else {
                break;
            }
        }

        connection.restorePairedMeters(pairedMeters, entryCount);
    }

    /**
     * Scans the same ten address slots, stopping at the first missing or empty one. When slot i
     * holds meterAddress, the name in BLE_PAIRED_METER_NAME_i is overwritten only if it currently
     * equals the address, so a real name already stored is kept. It returns true whenever the
     * address is found, written or not. For example, if slot 1 holds the address and its name
     * entry holds that same address, the name becomes meterName and the result is true.
     */
    public boolean updatePairedMeterName(String meterAddress, String meterName) {
        boolean success = false;
        for (int i = 0; i < 10; i++) {
            String nameEntryKey =
                    "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String addrEntryKey =
                    "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            if (!PreferenceUtils.hasPreference(getApplicationContext(), addrEntryKey)) {
                break;
            }
            String profileEntryValue = PreferenceUtils.getPreference(getApplicationContext(),
                    addrEntryKey, "").toString();
            if (!TextUtils.isEmpty(profileEntryValue)) {
                if (meterAddress.equals(profileEntryValue)) {
                    String addrEntryValue = PreferenceUtils.getPreference(
                            getApplicationContext(), nameEntryKey, "").toString();
                    if (addrEntryValue.equals(profileEntryValue)) {
                        PreferenceUtils.setPreference(getApplicationContext(), nameEntryKey,
                                meterName);
                    }
                    success = true;
                    break;
                }
            } else {
                break;
            }
        }

        return success;
    }

    public ImportSession getConnection() {
        return connection;
    }

    public void setConnection(ImportSession connection) {
        this.connection = connection;
    }

    /**
     * Does nothing unless Bluetooth is supported and on, a session exists and its listen state is
     * 1. bluetoothSupported is tested first, so getAdapter() is not called when it is false.
     */
    public void pauseListening() {
        boolean enable = bluetoothSupported && BluetoothUtil.getAdapter().isEnabled();
        if (bluetoothSupported && connection != null && enable) {
            if (connection.getListenState() == 1) {
                connection.stopListening();
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    connection.stopBleScan();
                }
                logStatus("pause listen mode");
            }
        }
    }

    @SuppressLint("LongLogTag")
    public void restartListening() {
        boolean enable = bluetoothSupported && BluetoothUtil.getAdapter().isEnabled();
        if (bluetoothSupported && connection != null && enable && !MainActivity.bluetoothPermissionMissing) {
            try {
                if (connection.getListenState() == 0) {
                    connection.startListening();
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        connection.startBleScan();
                    }
                    logStatus("start monitor and listen bt connection");
                }
            } catch (Exception e) {
                Log.e("MonitorMeterConnectionService", "Exception in switchToListenMode", e);
            }
        }
    }

    /**
     * Creates the session only once. If ProtocolFactory.create throws, the exception is dropped
     * and connection stays null, so a later screen-on, Bluetooth-on or start command tries again.
     */
    public void setupBluetoothConnection() {
        if (bluetoothSupported && connection == null) {
            Log.i("MonitorMeterConnectionService", "setupAndroidBluetoothConnection()");
            try {
                connection = ProtocolFactory.create(stateHandler);
                connection.setConnectionCallback(connectionCallback);
                connection.setMeterListener(meterListener);
                // Runs after the session exists because loadPairedMeters hands the stored list to
                // it.
                loadPairedMeters();
            } catch (Exception e) {
            }
        }
    }

    /**
     * GATT events from the session. Connect and disconnect events reset the attempt, service
     * discovery decides how the meter is handled, and notification values set dataReceived.
     */
    private ImportSession.ConnectionCallback connectionCallback = new ImportSession.ConnectionCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any connection state change resets the result flag and restarts the scan, unless
            // ImportMeterRecordService.importRunning holds it stopped. Message 3 only clears
            // the current attempt.
            dataReceived = false;
            connection.stopBleScan();
            if (!ImportMeterRecordService.importRunning) {
                connection.startBleScan();
            }
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onDisconnected() {
            dataReceived = false;
            connection.stopBleScan();
            // restart scan ble
            if (!ImportMeterRecordService.importRunning) {
                connection.startBleScan();
            }
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(3);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
            // A device with a name is required. After a result frame has been seen for this
            // attempt, discovery is ignored.
            if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getName() != null) {
                boolean isKNV = false;
                BluetoothDevice device = gatt.getDevice();
                if (device.getName().equalsIgnoreCase("knv v125") || device.getName().equalsIgnoreCase("diamond balance")) {
                    isKNV = true;
                }
                if (!dataReceived) {
                    connection.rememberDevice(gatt.getDevice());
                    // The first check uses the GATT device name and the next uses the session's
                    // meter name. Two listed names are parsed in-service (message 1). Names with
                    // either listed suffix or containing " cuff" get message 4 and a 10-second
                    // timeout. Any other name, or none, opens the import screen at once (message
                    // 2).
                    if (isKNV) {
                        messageHandler.sendEmptyMessage(1);
                    } else {
                        String deviceName = connection.getMeterName();
                        if (deviceName != null) {
                            if (deviceName.toLowerCase(Locale.US).endsWith("test-n-go bp")
                                    || deviceName.toLowerCase(Locale.US).endsWith("tng bp")
                                    || deviceName.toLowerCase(Locale.US).contains(" cuff")) {
                                messageHandler.sendEmptyMessage(4);
                                // Message 4 keeps the handler and thread alive, so the timeout's
                                // later message 2 can still end the attempt.
                                startTimeoutThread();
                            } else {
                                messageHandler.sendEmptyMessage(2);
                            }
                        } else {
                            messageHandler.sendEmptyMessage(2);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
            // Notifications are ignored while an import is running, so they cannot set the flag
            // meanwhile.
            if (ImportMeterRecordService.importRunning) {
                return;
            }
            byte[] value = chara.getValue();
            // Once true, the flag stays set until a connection change or onMeterDone clears it.
            if (value != null && !dataReceived) {
                dataReceived = hasResultFrame(value);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * Time and progress events each end the attempt through onMeterDone; status, error and data
     * events are ignored.
     */
    private MeterDataListener meterListener = new MeterDataListener() {
        @Override
        public void onTime(int response1, int response2, int response3) {
            onMeterDone();
        }

        @Override
        public void onStatus(int response) {
        }

        @Override
        public void onProgress(int progress) {
            onMeterDone();
        }

        @Override
        public void onError(int error) {
        }

        @Override
        public void onData(byte[] data) {
        }
    };

    /**
     * Handles the attempt's outcome codes: 1 parses in-service through importCallback, 2 opens
     * ImportActivity in BLE mode, 3 does nothing, and 4 schedules a meter reset after 500 ms
     * unless a result frame has arrived by then. After every code except 4, the handler drops
     * itself and quits the connect thread, ending the attempt.
     */
    private class MeterMessageHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> serviceRef;

        public MeterMessageHandler(MonitorMeterConnectionService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && serviceRef != null && serviceRef.get() != null) {
                switch (msg.what) {
                    case 1:
                        try {
                            if (MeterManager.createMeterWithListener(connection, importCallback) == null) {
                                // Not a supported meter
                                throw new UnsupportedMeterException();
                            }
                        } catch (Exception ex) {
                            // A failed or unsupported meter restarts the BLE scan so the meter can
                            // be found again.
                            connection.stopBleScan();
                            connection.startBleScan();
                        }
                        break;
                    case 2:
                        final Intent importIntent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                        importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        importIntent.putExtra("METER_MAC_ADDRESS", connection.getMeterAddress());
                        importIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                        importIntent.putExtra("BLE_MODE", true);
                        importIntent.putExtra("IS_KNV", false);
                        startActivity(importIntent);
                        break;
                    case 3:
                        break;
                    case 4:
                        // This Handler binds to the looper running handleMessage, so the reset
                        // check runs on the same thread 500 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!dataReceived) {
                                    MeterManager.resetMeter(connection);
                                }
                            }
                        }, 500);
                        break;
                }
                if (msg.what != 4) {
                    messageHandler = null;
                    if (connectThread != null) {
                        connectThread.quitLooper();
                    }
                    connectThread = null;
                }
            }
        }
    }

    /**
     * Runs one connect attempt on a thread with its own looper.
     */
    private class MeterConnectThread extends Thread {
        private Looper threadLooper;
        private boolean quitRequested;

        /**
         * Synchronized with the looper setup in run(). A quit requested before the looper exists
         * sets the flag, and run() quits the new looper at once, so the thread ends instead of
         * looping.
         */
        private synchronized void quitLooper() {
            quitRequested = true;
            if (threadLooper != null) {
                threadLooper.quit();
            }
        }

        @Override
        @SuppressLint("LongLogTag")
        public void run() {
            // The thread prepares its own Looper and blocks in Looper.loop() after connecting. It
            // is stopped through quitLooper() when its attempt ends.
            Looper.prepare();
            synchronized (this) {
                threadLooper = Looper.myLooper();
                if (quitRequested) {
                    threadLooper.quit();
                }
            }
            if (connection != null) {

                String deviceName = connection.getMeterName();
                if (deviceName != null) {
                    // Names containing the listed substring, other than the two listed models, are
                    // not connected here. The scan restarts and message 3 ends the attempt, and
                    // returning before Looper.loop() lets the thread finish.
                    if (deviceName.toLowerCase(Locale.US).contains("taidoc") && !deviceName.toLowerCase(Locale.US).contains("taidoc td8255") && !deviceName.toLowerCase(Locale.US).contains("taidoc td4286")) {
                        connection.stopBleScan();
                        connection.startBleScan();
                        messageHandler.sendEmptyMessage(3);
                        return;
                    }
                    // Stores the reported name against the paired address before connecting.
                    updatePairedMeterName(connection.getMeterAddress(), deviceName);
                    boolean isKNV = false;
                    if (deviceName.equalsIgnoreCase("knv v125") || deviceName.equalsIgnoreCase("diamond balance")) {
                        isKNV = true;
                    }
                    BluetoothDevice device = BluetoothUtil.getRemoteDevice(connection.getMeterAddress());
                    connection.connectDevice(getApplicationContext(), device);
                }
            }
            // Keeps the thread and its looper alive after connectDevice until quitLooper is
            // called.
            Looper.loop();
        }
    }

    /**
     * Started from onServicesDiscovered for the message-4 meters. After 10 seconds without a
     * result frame it sends message 2, which opens the import screen and ends the attempt. It then
     * clears timeoutThread so startTimeoutThread can start another.
     */
    private class MonitorTimeoutThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // wait for 10 seconds
                Thread.sleep(10000);
                if (!dataReceived) {
                    messageHandler.sendEmptyMessage(2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            timeoutThread = null;
        }
    }
}
