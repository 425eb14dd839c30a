/*
 * Listener interface with twelve methods and no default bodies, so every implementer must define
 * all of them. Apart from the int in onStatus and the ArrayList of ReportItem in onList, each
 * value arrives as a String, including numeric-looking ones such as max, min, interval and
 * peakCount, so implementations parse them themselves.
 */
package com.cyrobex.tdlink.mp.callback;

import com.cyrobex.tdlink.mp.report.ReportItem;

import java.util.ArrayList;

/**
 * Callbacks
 * */

public interface SyncCallback {
    void onBegin();
    void onComplete();
    void onMessage(String title, String msg);
    void onStatus(int status);
    void onDeviceInfo(String deviceName, String deviceSN, String deviceInfo, String support, String interval, String model, String version);
    void onList(ArrayList<ReportItem> items);
    void onRecord(String max, String min, String avg, String ssd, String break3, String rmssd, String pnn50, String hci, String stress);
    void onUpdate(String startTime, String endTime, String type, String recIndex, String interval, String peakCount);

    void onQuery(String type, String startTime,String endTime,  String name1);

    /**
     * The argument order differs from onQuery: here the second argument is reserve and the times
     * come last.
     */
    void onUpload(String type, String reserve, String startTime,String endTime);

    void onClear();
    void onSave(String type, String reserve, String startTime, String endTime);
}
