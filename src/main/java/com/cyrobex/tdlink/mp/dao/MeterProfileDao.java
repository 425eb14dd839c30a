/*
 * Reads and writes device rows in either the demo or the live meter-profile table, chosen once by
 * the constructor flag and repeated in each query's FROM clause. Reads build SQL text by hand, add
 * optional filters as bound arguments, and copy each cursor row into a DeviceInfo, storing _id in
 * resultCode. updateLastImport later uses that resultCode to find the row again, so it expects a
 * profile that came from one of these reads.
 */
package com.cyrobex.tdlink.mp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.mp.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterProfileDao extends BaseTableDao {
    /**
     * Picks the table for the hand-built queries; it must agree with the table passed to the
     * superclass, which insertRow and updateRows use.
     */
    private boolean demo;

    public MeterProfileDao(SQLiteDatabase database, boolean demo) {
        super(database, demo ? "demo_meter_profile" : "meter_profile");
        this.demo = demo;
    }

    /**
     * Uses its own flag instead of the field, so a live-table DAO can empty the demo table and the
     * other way round; every row is deleted.
     */
    public void clearMeterProfiles(boolean isDemo) {
        this.deleteTable(isDemo ? "demo_meter_profile" : "meter_profile");
    }

    /**
     * Returns every profile without device_extension, so length stays at DeviceInfo's default in
     * these objects.
     */
    public List<DeviceInfo> getAllMeterProfiles() {
        List<String> args = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("device_id");
        columns.add("device_mac");
        columns.add("device_type");
        columns.add("last_import");

        String selection = " SELECT " + joinColumns(columns);
        StringBuilder builder = new StringBuilder();
        builder.append(selection);
        builder.append(" FROM " + (this.demo ? "demo_meter_profile" : "meter_profile"));
        builder.append(" WHERE 1 = 1 ");

        Cursor cursor = rawQuery(builder.toString(), args);
        List<DeviceInfo> meterProfiles = new ArrayList<>();
        while (cursor.moveToNext()) {
            DeviceInfo meterProfile = new DeviceInfo();
            meterProfile.setResultCode(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            meterProfile.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
            meterProfile.setSerial(cursor.getString(cursor.getColumnIndexOrThrow("device_mac")));
            meterProfile.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
            meterProfile.setPayload(cursor.getBlob(cursor.getColumnIndexOrThrow("last_import")));
            meterProfiles.add(meterProfile);
        }
        cursor.close();

        return meterProfiles;
    }


    public DeviceInfo getMeterProfileByMac(String deviceMac) {
        List<String> args = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("device_id");
        columns.add("device_mac");
        columns.add("device_type");
        columns.add("last_import");

        String selection = " SELECT " + joinColumns(columns);
        StringBuilder builder = new StringBuilder();
        builder.append(selection);
        builder.append(" FROM " + (this.demo ? "demo_meter_profile" : "meter_profile"));
        builder.append(" WHERE 1 = 1 ");
        // A null or empty MAC adds no filter, and the method then returns the first row of the
        // whole table.
        if (!TextUtils.isEmpty(deviceMac)) {
            builder.append(" AND device_mac = ? ");
            args.add(deviceMac);
        }

        Cursor cursor = rawQuery(builder.toString(), args);
        DeviceInfo meterProfile = null;
        // moveToFirst lands on the first row when one exists; getCount guards the empty case,
        // where null is returned. With several matches only the first is used, and with no ORDER
        // BY which one that is isn't fixed.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            meterProfile = new DeviceInfo();
            meterProfile.setResultCode(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            meterProfile.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
            meterProfile.setSerial(cursor.getString(cursor.getColumnIndexOrThrow("device_mac")));
            meterProfile.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
            meterProfile.setPayload(cursor.getBlob(cursor.getColumnIndexOrThrow("last_import")));
        }
        cursor.close();

        return meterProfile;
    }

    /**
     * Both filters are optional and join with AND; with both empty the result is every profile.
     */
    public List<DeviceInfo> searchMeterProfiles(String deviceMac, String isPaired) {
        List<String> args = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("device_id");
        columns.add("device_mac");
        columns.add("device_type");
        columns.add("device_extension");
        columns.add("last_import");

        String selection = " SELECT " + joinColumns(columns);
        StringBuilder builder = new StringBuilder();
        builder.append(selection);
        builder.append(" FROM " + (this.demo ? "demo_meter_profile" : "meter_profile"));
        builder.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(deviceMac)) {
            // A prefix match: "AA:BB" becomes "AA:BB%", which matches "AA:BB:CC:DD:EE:FF". Any %
            // or _ in the input also acts as a wildcard.
            builder.append(" AND device_mac LIKE ? ");
            args.add(deviceMac + "%");
        }
        if (!TextUtils.isEmpty(isPaired)) {
            // The isPaired string is compared with device_extension, which is read back below into
            // length.
            builder.append(" AND device_extension = ? ");
            args.add(isPaired);
        }

        Cursor cursor = rawQuery(builder.toString(), args);
        List<DeviceInfo> meterProfiles = new ArrayList<>();
        while (cursor.moveToNext()) {
            DeviceInfo meterProfile = new DeviceInfo();
            meterProfile.setResultCode(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            meterProfile.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
            meterProfile.setSerial(cursor.getString(cursor.getColumnIndexOrThrow("device_mac")));
            meterProfile.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
            meterProfile.setLength(cursor.getInt(cursor.getColumnIndexOrThrow("device_extension")));
            meterProfile.setPayload(cursor.getBlob(cursor.getColumnIndexOrThrow("last_import")));
            meterProfiles.add(meterProfile);
        }
        cursor.close();

        return meterProfiles;
    }

    public int countMeterProfilesByMac(String deviceMac) {
        List<String> args = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        // COUNT(*) always yields exactly one row, even when nothing matches, and the _count alias
        // is the name the lookup below asks for.
        columns.add(" COUNT(*) AS _count");

        String selection = " SELECT " + joinColumns(columns);
        StringBuilder builder = new StringBuilder();
        builder.append(selection);
        builder.append(" FROM " + (this.demo ? "demo_meter_profile" : "meter_profile"));
        builder.append(" WHERE 1 = 1 ");
        // Same prefix filter as searchMeterProfiles; an empty MAC counts every profile.
        if (!TextUtils.isEmpty(deviceMac)) {
            builder.append(" AND device_mac LIKE ? ");
            args.add(deviceMac + "%");
        }

        int count = 0;
        Cursor cursor = rawQuery(builder.toString(), args);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        }
        cursor.close();

        return count;
    }

    /**
     * No _id is put in the map, so the database supplies it; the row id from insertRow is
     * discarded, but a failed insert still throws.
     */
    public void insertMeterProfile(DeviceInfo meterProfile) {
        Map<String, Object> columnValues = new HashMap<>();
        columnValues.put("device_id", meterProfile.getAddress());
        columnValues.put("device_mac", meterProfile.getSerial());
        columnValues.put("device_type", meterProfile.getDeviceName());
        columnValues.put("device_extension", meterProfile.getLength());
        columnValues.put("last_import", meterProfile.getPayload());
        insertRow(columnValues);
    }

    /**
     * Writes only last_import, keyed on the _id taken from resultCode and bound as text; if no row
     * has that _id, nothing changes.
     */
    public void updateLastImport(DeviceInfo meterProfile) {
        Map<String, Object> columnValues = new HashMap<>();
        columnValues.put("last_import", meterProfile.getPayload());

        Map<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(meterProfile.getResultCode()));
        updateRows(columnValues, where);
    }

}
