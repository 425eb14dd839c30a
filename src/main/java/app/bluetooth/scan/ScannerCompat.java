/*
 * Picks a scanner by platform version: LollipopScanner from API 21, LeScanner from API 18, and
 * none below that. It forwards calls with no activity, so the result handler is created on the
 * calling thread.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import meter.callback.BluetoothDeviceListener;

public class ScannerCompat {

    private Object impl;

    public ScannerCompat(BluetoothAdapter adapter, BluetoothDeviceListener listener){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                impl = new LollipopScanner(adapter, listener);
            } else {
                impl = new LeScanner(adapter, listener);
            }
        }
    }

    /**
     * Only the newer scanner needs this step, and it must come before setScanning.
     */
    public void initScanner(){
        if (impl instanceof  LollipopScanner){
            ((LollipopScanner)impl).initScanner();
        }
    }

    public void setScanning(boolean enable){
        if (impl instanceof  LollipopScanner){
            ((LollipopScanner)impl).setScanning(null, enable);
        } else {
            ((LeScanner) impl).setScanning(null, enable);
        }
    }

}
