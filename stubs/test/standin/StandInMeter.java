// STAND-IN, not part of the app: a home meter on the far end of the Bluetooth link (see the class comment).
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN, not part of the app: a plain home meter (glucose, blood-pressure or scale records) on
 * the far end of the Bluetooth link, for tests under Robolectric. It answers the 0x51 request frames
 * (8 bytes: 0x51, command, 4 data bytes, 0xA3, checksum) from the records it is given: wake-up and
 * project code (0x22), model code and user count (0x24), serial number (0x27, 0x28), clock set
 * (0x33), record count per user (0x2B), record date and values by index, newest first (0x25,
 * 0x26), body-composition scale records by index (0x71, a 7-byte request with a 34-byte reply),
 * clear a user's memory (0x52); after power off (0x50) it drops the link, and after reset
 * (0x54) it sends nothing. Frames with a bad checksum or an unknown command get no reply. Its
 * replies end in 0xA5 and a checksum (sum of all previous bytes, low 8 bits).
 * <p>
 * Classic: it talks on the RFCOMM socket streams Robolectric hands out for the device
 * (serveRfcomm), or connects to a phone's listening RFCOMM server socket (connectTo). BLE: it
 * offers a serial data service over GATT, takes requests written to its write characteristic and
 * replies by notifications (serveGatt), and advertises to running LE scans (advertise). pair gives
 * the device the stand-in's Bluetooth name and bonds it with the phone.
 */
public class StandInMeter {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** The stand-in's Bluetooth name: a plain name with the "test-" part the app's meter lists look for. */
    public static final String NAME = "Stand-in test-meter";

    /** Meal flags of a glucose record. */
    public static final int GENERAL = 0, AC = 1, PC = 2, QC = 3;

    private static class Reading {
        int user;
        Date date;
        boolean bloodPressure;
        int[] values;
        int[] scale;
    }

    private final int modelCode;
    private final int projectCode;
    private final int users;
    private final String serial;
    private final List<Reading> readings = Collections.synchronizedList(new ArrayList<Reading>());
    private Date clock;

    private final int[] frame = new int[8];
    private int framePos;
    private Link link;

    /** Where replies go: the socket stream or the GATT notifications. */
    private interface Link {
        void write(byte[] reply) throws IOException;

        void close();
    }

    /**
     * @param model  the model code as 4 hex digits, e.g. "3250"
     * @param users  the user count it reports (0, 1, 2 or 4)
     * @param serial the serial number as 16 hex digits
     */
    public StandInMeter(String model, int users, String serial) {
        this(model, model, users, serial);
    }

    /**
     * A meter whose model code request (0x24) and project code request (0x22) give different
     * codes, e.g. "0000" and "8002".
     */
    public StandInMeter(String model, String project, int users, String serial) {
        this.modelCode = Integer.parseInt(model, 16);
        this.projectCode = Integer.parseInt(project, 16);
        this.users = users;
        this.serial = serial;
    }

    /** Stores a glucose reading in mg/dL for a user (1..4). */
    public void addGlucose(int user, Date date, int value, int meal) {
        Reading reading = new Reading();
        reading.user = user;
        reading.date = date;
        reading.values = new int[]{value & 0xFF, value >> 8, 25, meal << 6};
        readings.add(reading);
    }

    /** Stores a blood-pressure reading in mmHg for a user (1..4). */
    public void addBloodPressure(int user, Date date, int systolic, int diastolic, int map, int pulse) {
        Reading reading = new Reading();
        reading.user = user;
        reading.date = date;
        reading.bloodPressure = true;
        reading.values = new int[]{systolic, map, diastolic, pulse};
        readings.add(reading);
    }

    /** How many readings the meter holds. */
    public int storedReadings() {
        return readings.size();
    }

    /**
     * Stores a body-composition scale reading in the meter's memory of a user (1..4): the scale
     * user's profile (user number, gender 0 female / 1 male, age, height in cm) and the weight in
     * 0.1 kg.
     */
    public void addScaleReading(int user, Date date, int scaleUser, int gender, int age, int height, int weight) {
        Reading reading = new Reading();
        reading.user = user;
        reading.date = date;
        reading.scale = new int[]{scaleUser, gender, height, age, weight};
        readings.add(reading);
    }

    /**
     * Serves the RFCOMM link: Robolectric gives every RFCOMM client socket of the device the same
     * object, whose stream ends are the meter's side.
     */
    public void serveRfcomm(BluetoothDevice device) throws IOException {
        serve(device.createRfcommSocketToServiceRecord(SPP_UUID));
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        final InputStream fromPhone = shadow.getOutputStreamSink();
        final OutputStream toPhone = shadow.getInputStreamFeeder();
        link = new Link() {
            @Override
            public void write(byte[] reply) throws IOException {
                toPhone.write(reply);
                toPhone.flush();
            }

            @Override
            public void close() {
                try {
                    toPhone.close();
                } catch (IOException e) {
                }
            }
        };
        Thread thread = new Thread("stand-in meter") {
            @Override
            public void run() {
                try {
                    int b;
                    while ((b = fromPhone.read()) >= 0) {
                        take(b);
                    }
                } catch (IOException e) {
                    // link gone
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Serves GATT connections to the device: each new connection finds the meter's service and
     * gets connected at once.
     */
    public void serveGatt(final BluetoothDevice device) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                attach(gatt, device);
            }
        });
    }

    /** Reports itself to every running LE scan of the phone. */
    public void advertise(BluetoothDevice device) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0L));
        }
    }

    /** Gives the device the stand-in's name and bonds it with the phone, as pairing in the phone's settings does. */
    public static void pair(BluetoothDevice device) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(device);
        adapter.setBondedDevices(bonded);
    }

    /** Connects to a phone's listening RFCOMM server socket and serves the link. */
    public void connectTo(BluetoothServerSocket server, BluetoothDevice device) {
        ShadowBluetoothServerSocket shadow = Shadow.extract(server);
        serve(shadow.deviceConnected(device));
    }

    private void attach(final BluetoothGatt gatt, final BluetoothDevice device) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        final BluetoothGattCallback phone = shadow.getGattCallback();
        final boolean[] notifying = new boolean[1];
        link = new Link() {
            @Override
            public void write(byte[] reply) {
                if (!notifying[0]) {
                    return;
                }
                // Notifications carry at most 20 bytes each.
                for (int from = 0; from < reply.length; from += 20) {
                    byte[] part = Arrays.copyOfRange(reply, from, Math.min(reply.length, from + 20));
                    notify.setValue(part);
                    phone.onCharacteristicChanged(gatt, notify, part);
                }
            }

            @Override
            public void close() {
                shadow.notifyDisconnection(device.getAddress());
            }
        };
        // The phone's writes reach the meter through the callback the phone's stack reports them
        // to; everything else passes through to the phone.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying[0] = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                phone.onCharacteristicWrite(g, characteristic, status);
                if (WRITE_UUID.equals(characteristic.getUuid())) {
                    for (byte b : characteristic.getValue()) {
                        take(b & 0xFF);
                    }
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    /** Gathers request bytes into a frame; a frame starts with 0x51. */
    private synchronized void take(int b) {
        if (framePos == 0 && b != 0x51) {
            return;
        }
        frame[framePos++] = b;
        // scale record requests (0x71) are 7 bytes long, all others 8
        int length = framePos > 1 && frame[1] == 0x71 ? 7 : frame.length;
        if (framePos == length) {
            framePos = 0;
            if (sum(frame, length - 1) == frame[length - 1]) {
                answer(frame.clone());
            }
        }
    }

    private void answer(int[] rx) {
        int cmd = rx[1];
        int[] reply = null;
        switch (cmd) {
            case 0x22:
                // d0 = 2 asks for the project code, anything else is a wake-up
                reply = rx[2] == 2 ? frame(cmd, rx[2], 0, projectCode & 0xFF, projectCode >> 8) : frame(cmd, 0, 0, 0, 0);
                break;
            case 0x24:
                reply = frame(cmd, modelCode & 0xFF, modelCode >> 8, 1, users);
                break;
            case 0x27:
            case 0x28: {
                // 0x28 holds the first 8 digits of the serial, 0x27 the last 8, low byte first
                String part = cmd == 0x28 ? serial.substring(0, 8) : serial.substring(8, 16);
                long value = Long.parseLong(part, 16);
                reply = frame(cmd, (int) (value & 0xFF), (int) ((value >> 8) & 0xFF), (int) ((value >> 16) & 0xFF),
                        (int) ((value >> 24) & 0xFF));
                break;
            }
            case 0x33: {
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(2000 + (rx[3] >> 1), ((rx[2] >> 5) | ((rx[3] & 1) << 3)) - 1, rx[2] & 0x1F, rx[5], rx[4]);
                clock = calendar.getTime();
                reply = frame(cmd, rx[2], rx[3], rx[4], rx[5]);
                break;
            }
            case 0x2B: {
                int count = readingsOf(rx[2]).size();
                int newest = count > 0 ? 0 : 0xFFFF;
                reply = frame(cmd, count & 0xFF, count >> 8, newest & 0xFF, newest >> 8);
                break;
            }
            case 0x25:
            case 0x26: {
                List<Reading> list = readingsOf(rx[5]);
                int index = rx[2] | (rx[3] << 8);
                if (index >= list.size()) {
                    break;
                }
                Reading reading = list.get(index);
                if (cmd == 0x26) {
                    reply = frame(cmd, reading.values[0], reading.values[1], reading.values[2], reading.values[3]);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(reading.date);
                    int year = calendar.get(Calendar.YEAR) - 2000;
                    int month = calendar.get(Calendar.MONTH) + 1;
                    reply = frame(cmd, ((month & 7) << 5) | calendar.get(Calendar.DAY_OF_MONTH), (year << 1) | (month >> 3),
                            calendar.get(Calendar.MINUTE) | (reading.bloodPressure ? 0x80 : 0), calendar.get(Calendar.HOUR_OF_DAY));
                }
                break;
            }
            case 0x71: {
                List<Reading> list = readingsOf(1);
                int index = rx[3] | (rx[4] << 8);
                if (index >= list.size() || list.get(index).scale == null) {
                    break;
                }
                Reading reading = list.get(index);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(reading.date);
                int[] p = reading.scale;
                reply = new int[34];
                reply[0] = 0x51;
                reply[1] = cmd;
                reply[3] = index;
                reply[4] = calendar.get(Calendar.YEAR) - 2000;
                reply[5] = calendar.get(Calendar.MONTH) + 1;
                reply[6] = calendar.get(Calendar.DAY_OF_MONTH);
                reply[7] = calendar.get(Calendar.HOUR_OF_DAY);
                reply[8] = calendar.get(Calendar.MINUTE);
                reply[9] = p[0];
                reply[10] = p[1];
                reply[11] = p[2];
                reply[14] = p[3];
                // weight, big-endian, in 0.1 kg
                reply[16] = p[4] >> 8;
                reply[17] = p[4] & 0xFF;
                reply[32] = 0xA5;
                reply[33] = sum(reply, 33);
                break;
            }
            case 0x52:
                readings.removeAll(readingsOf(rx[2]));
                reply = frame(cmd, 0, 0, 0, 0);
                break;
            case 0x50:
                link.close();
                break;
            default:
                break;
        }
        if (reply != null) {
            byte[] bytes = new byte[reply.length];
            for (int i = 0; i < reply.length; i++) {
                bytes[i] = (byte) reply[i];
            }
            try {
                link.write(bytes);
            } catch (IOException e) {
                // link gone
            }
        }
    }

    /** A user's readings, newest first; user 0 (the current user) is user 1. */
    private List<Reading> readingsOf(int user) {
        List<Reading> list = new ArrayList<Reading>();
        synchronized (readings) {
            for (Reading reading : readings) {
                if (reading.user == Math.max(user, 1)) {
                    list.add(reading);
                }
            }
        }
        Collections.sort(list, new Comparator<Reading>() {
            @Override
            public int compare(Reading a, Reading b) {
                return b.date.compareTo(a.date);
            }
        });
        return list;
    }

    private static int[] frame(int cmd, int d0, int d1, int d2, int d3) {
        int[] reply = new int[]{0x51, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, 0xA5, 0};
        reply[7] = sum(reply, 7);
        return reply;
    }

    private static int sum(int[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i];
        }
        return sum & 0xFF;
    }
}
