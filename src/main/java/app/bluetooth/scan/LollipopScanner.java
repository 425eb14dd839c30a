/*
 * Scans through the BluetoothLeScanner API and feeds both single and batched results into the
 * shared DeviceScanner tracking. initScanner must run first: it fetches the platform scanner and
 * builds low-latency settings with an empty filter list. Until it has run, setScanning returns
 * without doing anything. Starting and stopping otherwise follow the same thread and handler steps
 * as LeScanner.
 */
package app.bluetooth.scan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import meter.callback.BluetoothDeviceListener;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanner extends DeviceScanner {

    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    /**
     * Left empty, so results are not filtered and every advertising device that is seen is
     * reported.
     */
    private List<ScanFilter> scanFilters;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult result : results){
                onDeviceFound(result.getDevice(), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            onDeviceFound(result.getDevice(), result.getRssi());
        }
    };

    public LollipopScanner(BluetoothAdapter adapter, BluetoothDeviceListener listener) {
        super(adapter, listener);
    }

    public void initScanner(){
        // getBluetoothLeScanner can return null while Bluetooth is off, in which case setScanning
        // stays inert.
        scanner = adapter.getBluetoothLeScanner();
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        scanFilters = new ArrayList<>();
    }

    public void setScanning(Activity activity, boolean enable){
        if (adapter == null || !adapter.isEnabled())
            return;
        if (scanner == null)
            return;
        if (enable){
            if (scanThread == null) {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
                scanThread = new ScanThread();
                if (activity != null) {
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
            scanner.stopScan(scanCallback);
            if (scanThread != null){
                scanThread.halt();
            }
        }
    }

}
