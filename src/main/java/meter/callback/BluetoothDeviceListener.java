/*
 * Receives found devices with their signal strength, and lost devices.
 */
package meter.callback;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceListener {

    void onDeviceFound(BluetoothDevice device, int rssi);

    void onDeviceLost(BluetoothDevice device);

}
