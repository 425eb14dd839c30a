/*
 * Tracks devices reported by a Bluetooth scan and tells a listener when each is found and when it
 * goes quiet. Subclasses pass scan results to onDeviceFound, which keeps a record with a last-seen
 * time. A background ScanThread checks the records every second and posts a message for any device
 * unseen for three seconds; ResultHandler then removes that record and calls onDeviceLost. Changes
 * to the shared records list are made while the thread is paused. After halt, the thread posts a
 * final message that clears scanThread and handler, so scanning can start again.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import meter.callback.BluetoothDeviceListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceScanner {

    /**
     * notified marks that a lost message was already posted, so each silence produces at most one;
     * a new accepted report clears it.
     */
    public class DeviceRecord{
        public BluetoothDevice device;
        public Date lastSeen;
        public boolean notified;
    }

    protected BluetoothAdapter adapter;

    protected ResultHandler handler;

    protected ScanThread scanThread;

    private BluetoothDeviceListener listener;

    private List<BluetoothDevice> foundDevices;
    private List<DeviceRecord> records;


    protected class ResultHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The thread is paused while the record is removed, so its loop does not walk the
                // list mid-change; an address no longer in the list is ignored.
                case 0:
                    scanThread.pause();
                    Bundle data = msg.getData();
                    String address = data.getString("BUNDLE_DEV_ADDRESS");
                    if (!TextUtils.isEmpty(address)){
                        int idx = indexOfAddress(records, address);
                        if (idx != -1 && idx < records.size()) {
                            BluetoothDevice device = records.get(idx).device;
                            records.remove(idx);
                            listener.onDeviceLost(device);
                        }
                    }
                    scanThread.unpause();
                    break;
                // Clearing both fields lets setScanning create a new thread and handler on the
                // next start.
                case 1:
                    scanThread = null;
                    handler = null;
                    break;
            }
        }
    }

    protected class ScanThread extends Thread {

        private boolean paused;
        private boolean stopped;

        private Object lock;
        public ScanThread() {
            this.lock = new Object();
        }

        public void pause(){
            synchronized (lock){
                paused = true;
            }
        }

        public void unpause(){
            synchronized (lock){
                paused = false;
                lock.notifyAll();
            }
        }

        /**
         * stopped is set before a paused thread is woken, so the loop ends after its current pass.
         */
        public void halt(){
            stopped = true;
            if (paused){
                unpause();
            }
        }

        @Override
        public void run() {
            super.run();
            while (!stopped) {
                try {
                    // With a check each second, a device is reported lost between three and about
                    // four seconds after it was last seen.
                    Thread.sleep(1000L);
                    synchronized (lock) {
                        while (paused) {
                            lock.wait();
                        }
                        Calendar now = Calendar.getInstance();
                        for (int i = 0; i < records.size(); i++) {
                            DeviceRecord item = records.get(i);
                            long timeLasted = elapsedSeconds(now.getTimeInMillis(), item.lastSeen.getTime());
                            // Example: last seen at 10:00:00.500, checked at 10:00:03.600 gives
                            // 3100 ms, truncated to 3 seconds, so the record is marked and one
                            // message is posted.
                            if (timeLasted >= 3 && !item.notified) {
                                item.notified = true;
                                records.set(i, item);
                                Message m = new Message();
                                m.what = 0;
                                Bundle data = new Bundle();
                                data.putString("BUNDLE_DEV_ADDRESS", item.device.getAddress());
                                m.setData(data);
                                handler.sendMessage(m);
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                }
            }
            Message m = new Message();
            m.what = 1;
            handler.sendMessage(m);
        }
    }

    public DeviceScanner(BluetoothAdapter adapter, BluetoothDeviceListener listener){
        this.adapter = adapter;
        this.listener = listener;
        foundDevices = new ArrayList<>();
        records = new ArrayList<>();
    }

    /**
     * Argument order does not matter; the absolute gap is truncated, so 2999 ms counts as 2.
     */
    private long elapsedSeconds(long t1, long t2){
        return Math.abs(t2 - t1) / 1000;
    }

    private int indexOfRecord(List<DeviceRecord> source, BluetoothDevice t) {
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).device.getAddress().equals(t.getAddress()))
                return i;
        }
        return -1;
    }

    private int indexOfAddress(List<DeviceRecord> source, String address) {
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).device.getAddress().equals(address))
                return i;
        }
        return -1;
    }


    public int indexOfDevice(List<BluetoothDevice> source, BluetoothDevice t) {
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).getAddress().equals(t.getAddress()))
                return i;
        }
        return -1;
    }


    /**
     * Reports with no address, or arriving while no scan thread exists, are dropped.
     */
    protected void onDeviceFound(BluetoothDevice device, int rssi){
        if (device == null || TextUtils.isEmpty(device.getAddress()))
            return;
        if (scanThread != null) {
            scanThread.pause();
            if (indexOfDevice(foundDevices, device) == -1) {
                Calendar now = Calendar.getInstance();
                int idx = indexOfRecord(records, device);
                if (idx == -1) {
                    DeviceRecord item = new DeviceRecord();
                    item.device = device;
                    item.lastSeen = now.getTime();
                    item.notified = false;
                    records.add(item);
                    listener.onDeviceFound(device, rssi);
                    scanThread.unpause();
                    return;
                } else {
                    DeviceRecord item = records.get(idx);
                    long timeLasted = elapsedSeconds(now.getTimeInMillis(), item.lastSeen.getTime());
                    // A known device is reported again at most about once per second. Example:
                    // lastSeen 10:00:00.000 and a report at 10:00:00.800 gives 0, so it is dropped
                    // without updating the record; a report at 10:00:01.200 gives 1, resets the
                    // timer and is reported.
                    if (timeLasted >= 1) {
                        item.lastSeen = now.getTime();
                        item.notified = false;
                        records.set(idx, item);
                        listener.onDeviceFound(device, rssi);
                        scanThread.unpause();
                        return;
                    }
                }
            } else {
                int idx = indexOfRecord(records, device);
                if (idx != -1) {
                    records.remove(idx);
                }
            }
            scanThread.unpause();
        }
    }

}
