package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import meter.exception.ProtocolException;
import meter.exception.ResponseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The helper class of bluetooth adapter.
 *
 */
public class BluetoothUtil {

    /**
     * Matching is case sensitive and throws on a null name.
     */
    public static boolean isKnownDevice(String deviceName){
        return deviceName.contains("taidoc") || deviceName.contains("diamond") || deviceName.contains("fora");
    }

    private static BluetoothAdapter adapter;

    /**
     * Gets the Bluetooth adapter.
     *
     * @return the Bluetooth adapter
     */
    synchronized public static BluetoothAdapter getAdapter() {
        // The adapter is looked up once and cached, with access guarded by the class lock.
        if(adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        // A device without Bluetooth always gets an exception here, never a null adapter.
        if (adapter == null) {
            Log.e("BluetoothUtil", "Mobile device does not support Bluetooth.");
            throw new ResponseException("Mobile device does not support Bluetooth.");
        }
        return adapter;
    }

    /**
     * Gets the Bluetooth remote device.
     *
     * @param deviceAddress the mac address of Bluetooth device.
     *
     * @return the Bluetooth remote device
     */
    public static BluetoothDevice getRemoteDevice(String deviceAddress) {
        try {
            BluetoothAdapter adapter = BluetoothUtil.getAdapter();
            BluetoothUtil.turnOnBluetooth();
            // Addresses are uppercased before lookup, so lowercase input is accepted.
            return adapter.getRemoteDevice(deviceAddress.toUpperCase());
        } catch (Exception e) {
            Log.e("BluetoothUtil", "Search remote Bluetooth device fail.", e);
            throw new ProtocolException("Search remote Bluetooth device fail.");
        }
    }

    /**
     * Find the remote Bluetooth devices that were previously paired.
     *
     * @return a list of paired Bluetooth devices.
     */
    public static List<BluetoothDevice> listBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothUtil.getAdapter();
            BluetoothUtil.turnOnBluetooth();
            List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // An empty bonded set yields an empty list, not null.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    devices.add(device);
                }
            }
            return devices;
        } catch (Exception e) {
            Log.e("BluetoothUtil", "Search remote Bluetooth device fail.", e);
            throw new ProtocolException("Search remote Bluetooth device fail.");
        }
    }

    /**
     * Set the Bluetooth device to off mode.
     */
    synchronized public static void turnOffBluetooth() {
        Log.d("BluetoothUtil", "start turnOffBlutoothModule()");
        BluetoothAdapter adapter = getAdapter();
        if (adapter.isEnabled()) {
            boolean stopped = adapter.disable();
            // Once the disable request is accepted, busy-waits while holding the class lock until
            // the adapter reports off.
            while (stopped && adapter.getState() != BluetoothAdapter.STATE_OFF) {}
            Log.d("BluetoothUtil", "Disable Bluetooth");
        }
        Log.d("BluetoothUtil", "end turnOffBlutoothModule()");
    }

    /**
     * Set the Bluetooth device to on mode.
     */

    synchronized public static void turnOnBluetooth() {
        Log.d("BluetoothUtil", "start turnOnBlutoothModule()");
        BluetoothAdapter adapter = getAdapter();
        if (!adapter.isEnabled()) {
            boolean started = adapter.enable();
            // Once the enable request is accepted, busy-waits while holding the class lock until
            // the adapter reports on, so callers block until then.
            while (started && adapter.getState() != BluetoothAdapter.STATE_ON) {}
            Log.d("BluetoothUtil", "Enable Bluetooth");
        }
        Log.d("BluetoothUtil", "end turnOnBlutoothModule()");
    }

}
