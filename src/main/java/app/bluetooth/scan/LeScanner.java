/*
 * Scans through the older BluetoothAdapter LE scan API and feeds each result, without its raw scan
 * record, into the shared DeviceScanner tracking. setScanning starts the platform scan together
 * with a new ScanThread and ResultHandler; stopping halts the thread, which clears both once it
 * finishes.
 */
package app.bluetooth.scan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import meter.callback.BluetoothDeviceListener;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeScanner extends DeviceScanner {

    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device, rssi);
        }
    };

    public LeScanner(BluetoothAdapter adapter, BluetoothDeviceListener listener) {
        super(adapter, listener);
    }

    public void setScanning(Activity activity, boolean enable){
        // When the adapter is off, stopping is skipped too.
        if (adapter == null || !adapter.isEnabled())
            return;
        if (enable){
            if (scanThread == null) {
                adapter.startLeScan(callback);
                scanThread = new ScanThread();
                if (activity != null) {
                    // A handler created on the UI thread delivers callbacks there; without an
                    // activity it binds to the caller's thread, which needs a Looper.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler = new ResultHandler();
                        }
                    });
                }
                else {
                    handler = new ResultHandler();
                }
                scanThread.start();
            }
        } else {
            adapter.stopLeScan(callback);
            if (scanThread != null){
                scanThread.halt();
            }
        }
    }


}
