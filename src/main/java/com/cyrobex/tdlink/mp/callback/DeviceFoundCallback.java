/*
 * Single-method callback that receives one Android BluetoothDevice per call.
 */
package com.cyrobex.tdlink.mp.callback;

import android.bluetooth.BluetoothDevice;

public interface DeviceFoundCallback {
    void onDeviceFound(BluetoothDevice device);
}
