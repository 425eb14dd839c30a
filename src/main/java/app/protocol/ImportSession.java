/*
 * Turns a Bluetooth link to a meter into the blocking send and receive that DeviceProtocol callers
 * use. Classic links use three thread kinds: ConnectThread opens a client socket, AcceptThread
 * waits on a server socket and ConnectedThread reads the open one; BLE links are driven by the
 * scan and GATT callbacks. Both paths end in received, which appends to the shared buffer and
 * wakes receive, while send clears that buffer first, so a caller sends a request and then reads
 * its reply. Thread fields are guarded by the session monitor and checked by identity, so a
 * replaced thread's late report is dropped.
 */
package app.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import meter.callback.GattCharacteristicListener;
import meter.callback.MeterDataListener;
import meter.exception.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth link to a meter. Classic meters are reached over an RFCOMM (serial port) socket,
 * either as a client (connect) or by a meter that connects to the phone's listening server socket
 * (startListening). BLE meters are found by a scan for the paired addresses and reached over GATT:
 * requests are written to the meter's write characteristic and its replies arrive as
 * notifications. Either way the received bytes are gathered in buffer, from which receive takes
 * them. State changes are posted to the handler as Message what=1, arg1=state.
 */
public class ImportSession extends DeviceProtocol {

    /** No link. */
    public static final int STATE_NONE = 0;
    /** A client connection is being opened. */
    public static final int STATE_CONNECTING = 2;
    /** Connected as a client, or over GATT. */
    public static final int STATE_CONNECTED = 3;
    /** Connected by a meter that connected to the listening socket. */
    public static final int STATE_CONNECTED_BY_LISTEN = 4;
    /** The Bluetooth stack gave no listening socket. */
    public static final int STATE_STACK_FAIL = 5;
    /** A paired BLE meter was seen by the scan. */
    public static final int STATE_PAIRED_METER_FOUND = 6;

    /**
     * The what of every message that post sends; arg1 carries the state code and arg2 is -1.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;

    private static final String TAG = "ImportSession";

    /** Serial port profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Serial data service of the BLE meters: the phone writes to WRITE_UUID, the meter notifies on NOTIFY_UUID. */
    public static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Descriptor of the notify characteristic that onServicesDiscovered writes with
     * ENABLE_NOTIFICATION_VALUE; the result of that write, seen in onDescriptorWrite, sets
     * gattReady.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** Reply wait before a meter handler sets its own (getReplyTimeout), in milliseconds. */
    private static final int DEFAULT_TIMEOUT = 3000;
    /** Wait for the GATT services and notifications in prepareGatt, in milliseconds. */
    private static final int GATT_PREPARE_TIMEOUT = 5000;

    /**
     * Overwritten by every constructor call and not cleared by stop, so getInstance returns the
     * newest session even after it has stopped.
     */
    private static ImportSession instance;

    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * Assigned only in setState; the accept loop and the scan callback read it without the lock.
     * Codes 5 and 6 are posted but not stored here.
     */
    private volatile int state = STATE_NONE;
    /**
     * Set to 1 under the session lock once AcceptThread holds its server socket, and back to 0 by
     * finish or stopListening.
     */
    private volatile int listenState = 0;
    private volatile boolean paused;
    /**
     * Last meter named by connect, connected, the scan, the GATT callback or prepareGatt; readers
     * copy it to a local first, as getMeterAddress does, so a concurrent change cannot null it
     * between the check and the use.
     */
    private volatile BluetoothDevice device;

    /**
     * Guarded by the session monitor; each thread compares itself with its field before reporting,
     * so a thread that was replaced or cancelled cannot change the state of a newer link.
     */
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private AcceptThread acceptThread;

    /**
     * Volatile because the GATT callback thread sets these while send and prepareGatt read them on
     * the caller's thread; writeCharacteristic stays null until the services are found.
     */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean gattReady;

    /**
     * Upper-cased addresses, guarded by the session lock; the scan callback upper-cases each found
     * address before the lookup, so case differences do not matter.
     */
    private final Set<String> pairedMeters = new HashSet<String>();
    /**
     * True only while startLeScan has reported success; guarded by the session lock.
     */
    private boolean scanning;

    private ConnectionCallback connectionCallback;
    private GattCharacteristicListener gattListener;

    /**
     * Callback of the GATT link, passed on from the BluetoothGattCallback.
     */
    public interface ConnectionCallback {
        /**
         * Forwarded only when the status is not GATT_SUCCESS, after the link has been closed and
         * the session fields reset.
         */
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        /**
         * Forwarded after a clean disconnect, once the link is closed and the state reset.
         */
        void onDisconnected();

        /**
         * Forwarded only when discovery succeeded and the serial data service exists;
         * characteristic is the notify characteristic and may be null.
         */
        void onServicesDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Forwarded whatever the read status was; the status is not passed on.
         */
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Forwarded after the new bytes are already in the buffer and after the
         * GattCharacteristicListener has run.
         */
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Forwarded after gattReady has been updated from a write of the config descriptor.
         */
        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    public ImportSession(Handler handler) {
        this.handler = handler;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // A synchronized list because reader threads and GATT callbacks append while receive
        // removes; receive also waits on it as a monitor and received notifies on it.
        this.buffer = Collections.synchronizedList(new ArrayList<Byte>());
        instance = this;
    }

    /**
     * The session created last, or null before any.
     */
    public static ImportSession getInstance() {
        return instance;
    }

    public String getMeterAddress() {
        BluetoothDevice current = device;
        return current != null ? current.getAddress() : null;
    }

    /**
     * The Bluetooth name of the meter, or null.
     */
    public String getMeterName() {
        BluetoothDevice current = device;
        return current != null ? current.getName() : null;
    }

    public String getModelName() {
        return getMeterName();
    }

    public void rememberDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getState() {
        return state;
    }

    /**
     * 1 while the server socket waits for a meter, else 0.
     */
    public int getListenState() {
        return listenState;
    }

    public boolean isListening() {
        return listenState == 1;
    }

    /**
     * The listener is passed to setTransport; received hands a copy of each incoming chunk to
     * transport when it is set.
     */
    public void setMeterListener(MeterDataListener listener) {
        setTransport(listener);
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        this.connectionCallback = callback;
    }

    public void setGattListener(GattCharacteristicListener listener) {
        this.gattListener = listener;
    }

    /**
     * Sends a message without storing the state, so codes 5 (no server socket) and 6 (paired meter
     * seen) reach the handler while getState keeps its old value.
     */
    private void post(int state) {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Stores before posting, so a handler that calls getState on the message sees this value
     * unless a later change came first.
     */
    private void setState(int newState) {
        Log.d(TAG, "setState " + state + " -> " + newState);
        state = newState;
        post(newState);
    }

    // ---- classic Bluetooth ----

    /**
     * Opens an RFCOMM connection to the meter; the state goes to 2, then to 3 once connected, or
     * back to 0 when the connection fails.
     */
    public synchronized void connect(BluetoothDevice device) {
        // Old threads are closed first; their sockets then fail, and their reports are dropped
        // because connectionFailed and connectionLost find the fields no longer point to them.
        cancelConnectThread();
        cancelConnectedThread();
        rememberDevice(device);
        connectThread = new ConnectThread(device);
        connectThread.start();
        // State 2 is set after start, but the new thread's connected and connectionFailed need
        // this lock, so neither can report before the state is 2.
        setState(STATE_CONNECTING);
    }

    /**
     * Starts the server socket that a meter connects to; a connection sets the state to 4.
     */
    public synchronized void startListening() {
        // A call while the thread exists does nothing; finish clears the field when the thread
        // ends, so a later call can start a new one.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    public synchronized void stopListening() {
        if (acceptThread != null) {
            // cancel closes the server socket, which makes a blocked accept throw and the loop
            // end.
            acceptThread.cancel();
            acceptThread = null;
        }
        // Reset here because finish will find the field no longer holds its thread and skip the
        // reset.
        listenState = 0;
    }

    /**
     * While paused, meters that connect to the server socket or are seen by the scan are ignored.
     */
    public void pauseListening() {
        // Only a flag: the server socket and the scan stay open.
        paused = true;
    }

    public void resumeListening() {
        paused = false;
    }

    /**
     * Ends the classic link and the listening; the state goes to 0.
     */
    public synchronized void stop() {
        // Ends only the classic side: an open GATT link and the BLE scan are left as they are and
        // are closed through closeGatt and stopBleScan.
        cancelConnectThread();
        cancelConnectedThread();
        stopListening();
        enabled = false;
        // Posts only on a real change, so a repeated stop sends no message.
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    /**
     * Closing the socket is what stops the thread: a blocked connect or read then throws.
     */
    private void cancelConnectThread() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int newState) {
        // Called with state 3 by ConnectThread, which has cleared its own field so the cancel here
        // does not close the socket being handed over, and with 4 by AcceptThread, whose meter
        // ends any client attempt still running.
        cancelConnectThread();
        cancelConnectedThread();
        rememberDevice(device);
        // Cleared so bytes from a former link are not read as part of this link's first reply.
        buffer.clear();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        enabled = true;
        setState(newState);
    }

    /**
     * The identity check keeps a reader that connected has replaced from setting the state to 0
     * for the new link.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        if (connectedThread == thread) {
            connectedThread = null;
            enabled = false;
            setState(STATE_NONE);
        }
    }

    /**
     * The identity check drops the failure of an attempt that connect or stop has already
     * replaced.
     */
    private synchronized void connectionFailed(ConnectThread thread) {
        if (connectThread == thread) {
            connectThread = null;
            setState(STATE_NONE);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                adapter.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connect fail", e);
                // The socket is closed before reporting; connectionFailed ignores the report if
                // this attempt was already replaced.
                cancel();
                connectionFailed(this);
                return;
            }
            // An attempt replaced while its connect was blocking finds its field changed and
            // closes the new socket instead of using it.
            synchronized (ImportSession.this) {
                if (connectThread != this) {
                    cancel();
                    return;
                }
                // Cleared here so that cancelConnectThread inside connected does not close this
                // socket.
                connectThread = null;
            }
            connected(socket, device, STATE_CONNECTED);
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;
        private volatile boolean cancelled;

        @Override
        public void run() {
            try {
                // A failure is logged and leaves serverSocket null, which the next step handles.
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "listen fail", e);
            }
            // finish clears the field so startListening can try again; code 5 is only posted, not
            // stored.
            if (serverSocket == null) {
                finish();
                post(STATE_STACK_FAIL);
                return;
            }
            // If stopListening or another start replaced this thread while the socket was opening,
            // the socket is closed and listenState left alone.
            synchronized (ImportSession.this) {
                if (acceptThread != this) {
                    closeServerSocket();
                    return;
                }
                listenState = 1;
            }
            while (!cancelled) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    break;
                }
                // A meter that connects while paused or while a link is open is refused by closing
                // its socket, and the loop waits for the next one.
                if (paused || state == STATE_CONNECTED || state == STATE_CONNECTED_BY_LISTEN) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                    continue;
                }
                // One meter at a time: the server socket closes once a meter is connected.
                closeServerSocket();
                // finish runs before connected so the field and listenState are cleared; listening
                // starts again only through another startListening call.
                finish();
                connected(socket, socket.getRemoteDevice(), STATE_CONNECTED_BY_LISTEN);
                return;
            }
            // Reached after cancel or when accept throws.
            closeServerSocket();
            finish();
        }

        private void finish() {
            synchronized (ImportSession.this) {
                if (acceptThread == this) {
                    acceptThread = null;
                    listenState = 0;
                }
            }
        }

        private void closeServerSocket() {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }

        void cancel() {
            cancelled = true;
            // Before the socket exists there is nothing to close here; run then closes it itself
            // once it sees this thread was replaced.
            if (serverSocket != null) {
                closeServerSocket();
            }
            interrupt();
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream in = null;
            OutputStream out = null;
            // A stream failure leaves input or output null; run and write catch the
            // NullPointerException that follows as a lost link or a failed write.
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams", e);
            }
            input = in;
            output = out;
        }

        @Override
        public void run() {
            // Reused for every read; received copies what it passes on, so the next read cannot
            // change it.
            byte[] data = new byte[256];
            try {
                while (true) {
                    int count = input.read(data);
                    // A negative count means end of stream: the meter closed the link.
                    if (count < 0) {
                        break;
                    }
                    received(data, count);
                }
            } catch (IOException | NullPointerException e) {
                Log.d(TAG, "connection lost", e);
            }
            // Reached on end of stream, on a read error, or when cancel closed the socket.
            connectionLost(this);
        }

        /**
         * Runs on the caller's thread from send; a failure closes the socket, so the reader thread
         * ends and reports the link lost.
         */
        void write(byte[] data) {
            try {
                output.write(data);
                output.flush();
            } catch (IOException | NullPointerException e) {
                Log.e(TAG, "write fail", e);
                cancel();
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Appends under the buffer's monitor and wakes any receive waiting on it; the chunk is then
     * copied for transport because the classic reader reuses its array.
     */
    private void received(byte[] data, int count) {
        synchronized (buffer) {
            for (int i = 0; i < count; i++) {
                buffer.add(data[i]);
            }
            buffer.notifyAll();
        }
        if (transport != null) {
            byte[] copy = new byte[count];
            System.arraycopy(data, 0, copy, 0, count);
            transport.onData(copy);
        }
    }

    // ---- request and reply ----

    /**
     * Writes the request over the open link, classic or GATT. Bytes left over from an earlier
     * exchange are dropped first.
     */
    @Override
    public void send(int[] value) {
        // Each int keeps only its low 8 bits: 0x1A5 is sent as 0xA5, which is -91 as a byte.
        byte[] data = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            data[i] = (byte) value[i];
        }
        // Cleared before the write so receive reads only the reply to this request; late bytes of
        // an earlier reply are dropped.
        buffer.clear();
        sendCount++;
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        // GATT is used whenever its link and write characteristic exist, even if a classic link is
        // open too.
        if (link != null && characteristic != null) {
            // From API 33 the value is passed with the call; older releases take it from the
            // characteristic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                link.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                characteristic.setValue(data);
                link.writeCharacteristic(characteristic);
            }
            return;
        }
        ConnectedThread thread;
        synchronized (this) {
            thread = connectedThread;
        }
        if (thread != null) {
            thread.write(data);
        } else {
            // With no link the request is only counted as an error; nothing is thrown.
            errorCount++;
        }
    }

    /**
     * Waits for length bytes, then takes them from the buffer as unsigned values; null when they
     * do not arrive in time.
     */
    @Override
    public int[] receive(int length) {
        // A timeout of 0 or less from getReplyTimeout falls back to the default; the deadline is
        // fixed here, so wake-ups do not extend the total wait.
        int timeout = getReplyTimeout() > 0 ? getReplyTimeout() : DEFAULT_TIMEOUT;
        long end = System.currentTimeMillis() + timeout;
        synchronized (buffer) {
            // A loop because received notifies once per chunk: for 10 bytes arriving as 4 and then
            // 6, the first wake finds 4 and waits again for the time left. A length of 0 returns
            // an empty array at once.
            while (buffer.size() < length) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    timeoutCount++;
                    return null;
                }
                try {
                    buffer.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            int[] result = new int[length];
            for (int i = 0; i < length; i++) {
                // Masking gives the unsigned value: the byte -91 becomes 165.
                result[i] = buffer.get(i) & 0xFF;
            }
            // Only length bytes are removed; any extra stay for the next receive, unless a send
            // clears them first.
            buffer.subList(0, length).clear();
            receiveCount++;
            return result;
        }
    }

    // ---- BLE ----

    /**
     * Keeps the addresses of the paired BLE meters that the scan looks for.
     */
    public synchronized void restorePairedMeters(Map<String, String> meters, int count) {
        // Keeps up to count non-null addresses in the map's value order; a duplicate adds nothing
        // and so uses none of the count, and a count of 0 or less keeps none.
        pairedMeters.clear();
        for (String address : meters.values()) {
            if (pairedMeters.size() < count && address != null) {
                pairedMeters.add(address.toUpperCase());
            }
        }
    }

    /**
     * scanning takes startLeScan's result, so a refused scan leaves it false and a later call
     * tries again.
     */
    public synchronized void startBleScan() {
        if (!scanning) {
            try {
                scanning = adapter.startLeScan(scanCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "scan fail", e);
            }
        }
    }

    /**
     * The flag is cleared under the lock that the scan callback also takes, so a sighting
     * delivered after this is ignored.
     */
    public synchronized void stopBleScan() {
        if (scanning) {
            scanning = false;
            try {
                adapter.stopLeScan(scanCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "stop scan fail", e);
            }
        }
    }

    /**
     * Restarts the scan for paired BLE meters after a link has ended.
     */
    public void startGattListening() {
        startBleScan();
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice found, int rssi, byte[] scanRecord) {
            boolean paired;
            synchronized (ImportSession.this) {
                paired = scanning && pairedMeters.contains(found.getAddress().toUpperCase());
            }
            // A meter seen while paused or while a link is open is ignored and the scan keeps
            // running.
            if (paired && !paused && state != STATE_CONNECTED && state != STATE_CONNECTED_BY_LISTEN) {
                // One report per sighting; the scan is started again when the link ends.
                stopBleScan();
                // The device is stored before the post so the handler can read it through
                // getMeterAddress.
                rememberDevice(found);
                post(STATE_PAIRED_METER_FOUND);
            }
        }
    };

    /**
     * Connects a meter seen by the scan: over GATT for BLE meters, else over RFCOMM.
     */
    public void connectDevice(Context context, BluetoothDevice device) {
        // Only DEVICE_TYPE_CLASSIC takes the RFCOMM path; LE, dual-mode and unknown types go over
        // GATT.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            connect(device);
        } else {
            connectGatt(context, device);
        }
    }

    /**
     * Opens a GATT connection; the state goes to 3 once connected, and the services are then
     * discovered and the meter's notifications switched on.
     */
    public void connectGatt(Context context, BluetoothDevice device) {
        // Any earlier GATT link is closed first, which may post state 0 before the new 2.
        closeGatt();
        rememberDevice(device);
        gattReady = false;
        setState(STATE_CONNECTING);
        // The callback can run before connectGatt returns; the handle is stored only if the
        // callback has not stored one already and the state has not gone back to 0.
        BluetoothGatt opened = device.connectGatt(context, false, gattCallback);
        if (gatt == null && state != STATE_NONE) {
            gatt = opened;
        }
    }

    /**
     * Waits until the meter's characteristics are ready for requests.
     */
    public void prepareGatt(BluetoothDevice device) {
        // Polls every 20 ms for up to 5000 ms and throws TimeoutException when the time runs out,
        // when no link is stored or when interrupted. A failed config-descriptor write leaves
        // gattReady false, so it too ends in the timeout.
        long end = System.currentTimeMillis() + GATT_PREPARE_TIMEOUT;
        while (!gattReady) {
            if (System.currentTimeMillis() > end || gatt == null) {
                throw new TimeoutException();
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new TimeoutException();
            }
        }
        // The buffer is cleared so bytes notified during setup are not taken as the first reply.
        rememberDevice(device);
        buffer.clear();
    }

    /**
     * Disconnects and closes the handle; gattClosed then resets the fields, and the state goes to
     * 0 unless a classic reader is running.
     */
    public void closeGatt() {
        BluetoothGatt link = gatt;
        if (link != null) {
            try {
                link.disconnect();
                link.close();
            } catch (SecurityException e) {
                Log.e(TAG, "close gatt", e);
            }
            gattClosed(link);
        }
    }

    /**
     * The identity check keeps a late callback for an older link from clearing a newer one.
     */
    private void gattClosed(BluetoothGatt link) {
        boolean wasConnected;
        synchronized (this) {
            if (gatt != link) {
                return;
            }
            gatt = null;
            writeCharacteristic = null;
            gattReady = false;
            // An open classic link keeps its state; otherwise any state other than 0 is reset to 0
            // once the lock is left.
            wasConnected = connectedThread == null && state != STATE_NONE;
        }
        enabled = false;
        if (wasConnected) {
            setState(STATE_NONE);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            // A successful connection stores the link, clears stale bytes and starts discovery;
            // readiness waits for onServicesDiscovered and the descriptor write.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = link;
                rememberDevice(link.getDevice());
                buffer.clear();
                enabled = true;
                setState(STATE_CONNECTED);
                link.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect closes the handle and resets the session before the callback
                // hears of it.
                link.close();
                gattClosed(link);
                if (connectionCallback != null) {
                    connectionCallback.onDisconnected();
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Any failing status closes the link, whatever newState reports.
                link.close();
                gattClosed(link);
                if (connectionCallback != null) {
                    connectionCallback.onConnectionStateChange(link, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            BluetoothGattService service = link.getService(SERVICE_UUID);
            // Without the service nothing is set up, gattReady stays false and prepareGatt ends in
            // its timeout.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Null when the meter lacks it; send then takes the classic path.
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            if (notify != null) {
                link.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
                // With no config descriptor there is no write to wait for, so the link counts as
                // ready at once; when the notify characteristic itself is missing, gattReady stays
                // false.
                if (descriptor == null) {
                    gattReady = true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    link.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    link.writeDescriptor(descriptor);
                }
            }
            if (connectionCallback != null) {
                connectionCallback.onServicesDiscovered(link, notify);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                // Only a write of the config descriptor decides readiness; a failed write sets it
                // false.
                gattReady = status == BluetoothGatt.GATT_SUCCESS;
            }
            if (connectionCallback != null) {
                connectionCallback.onDescriptorWrite(link, descriptor, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            if (connectionCallback != null) {
                connectionCallback.onCharacteristicRead(link, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
            // The bytes reach the buffer before the listeners run, so a waiting receive can wake
            // before they are told.
            byte[] value = characteristic.getValue();
            if (value != null) {
                received(value, value.length);
            }
            if (gattListener != null) {
                gattListener.onCharacteristicChanged(link, characteristic);
            }
            if (connectionCallback != null) {
                connectionCallback.onCharacteristicChanged(link, characteristic);
            }
        }
    };
}
