/*
 * Receives a changed GATT characteristic together with the BluetoothGatt it arrived on.
 */
package meter.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface GattCharacteristicListener {

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
