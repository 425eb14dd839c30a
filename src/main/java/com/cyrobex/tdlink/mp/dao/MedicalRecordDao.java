/*
 * Reads and writes measurement rows of the medical_record SQLite table: inserts, report-item
 * inserts, status, sync-id and content updates, soft deletes through rec_deleted and hard deletes
 * by demo flag. Every query is SQL text plus string parameters in placeholder order; every SELECT
 * filters on isdemo, and most skip soft-deleted rows. Rows come back as MeasureRecord, as
 * ReportItem, or as 19-slot arrays joined with a meter profile table, where rec_status and
 * rec_status2 decide which of the two array readers still returns a row. getRecordsByType fills a
 * cache that later demo calls to it and to findRecordById read, so their results depend on the
 * last such query.
 */
package com.cyrobex.tdlink.mp.dao;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.model.MeasureType;

import com.cyrobex.tdlink.mp.common.MealPeriod;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.report.ReportItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Builds on the inherited helpers rawQuery, insertRow, updateRows, deleteWhere and joinColumns and
 * on the inherited database field; each cursor opened here is closed before a normal return.
 */
public class MedicalRecordDao extends BaseTableDao {
    /**
     * Holds the result of the most recent getRecordsByType call. In demo mode, findRecordById
     * answers from this list instead of querying, and so does getRecordsByType when the list holds
     * demo records of the requested type. Any getRecordsByType query replaces it, demo or not.
     */
    public List<MeasureRecord> historyMemoryRecords = new ArrayList<>();
    private MeasureRecord tmpHistoryRecord = new MeasureRecord();
    /**
     * These two record the demo flag and the type of the getRecordsByType query that last filled
     * historyMemoryRecords. Its cache branch runs only when both equal the new call's arguments.
     * The types are compared with TextUtils.equals, so two null types also count as equal.
     */
    private boolean historyMemoryDemo;
    private String historyMemoryType;

    /**
     * The base class receives the table name "medical_record", while every SQL string below spells
     * the same name out, so renaming the table means changing both.
     */
    public MedicalRecordDao(SQLiteDatabase database) {
        super(database, "medical_record");
    }

    // Type "60" stands for the whole range of types 60 to 66; any other type is bound as a parameter.
    private String buildTypeClause(String type) {
        StringBuilder sb = new StringBuilder();
        // Callers add the type to their parameter list only when it is not "60", because the range
        // form has no placeholder and the count of "?" marks and bound values must agree. Callers
        // test TextUtils.isEmpty first, since type.equals needs a non-null type.
        if (type.equals("60")) {
            sb.append(" AND m_type >= 60 ");
            sb.append(" AND m_type <= 66 ");
        } else {
            sb.append(" AND m_type = ? ");
        }
        return sb.toString();
    }

    /**
     * Select list for the unjoined queries, turned into text by joinColumns and placed after
     * SELECT. Every name a reader below passes to getColumnIndexOrThrow must appear here, or that
     * call throws IllegalArgumentException.
     */
    private List<String> getRecordColumns() {
        List<String> list = new ArrayList<>();
        list.add("_id");
        list.add("m_type");
        list.add("m_datetime");
        list.add("value_1");
        list.add("value_2");
        list.add("value_3");
        list.add("value_4");
        list.add("value_5");
        list.add("measure_slot");
        list.add("meter_profile_id");
        list.add("raw_data");
        list.add("rec_status");
        list.add("rec_status2");
        list.add("data_sys_id");
        list.add("gid");
        list.add("pid");
        list.add("isdemo");
        list.add("extension_id");
        list.add("content");
        list.add("rec_deleted");
        list.add("value_1_backup");
        return list;
    }

    /**
     * Columns for the join with a meter profile table. demo picks the demo or the regular profile
     * table, and must match the table named in the LEFT JOIN. device_type and device_id come from
     * that profile table. With a LEFT JOIN they are null for records that have no matching
     * profile.
     */
    private List<String> getJoinedColumns(boolean demo) {
        List<String> list = new ArrayList<>();
        list.add("medical_record._id");
        list.add("medical_record.m_type");
        list.add("medical_record.m_datetime");
        list.add("medical_record.value_1");
        list.add("medical_record.value_2");
        list.add("medical_record.value_3");
        list.add("medical_record.value_4");
        list.add("medical_record.value_5");
        list.add("medical_record.measure_slot");
        StringBuilder sb = new StringBuilder();
        sb.append(demo ? "demo_meter_profile" : "meter_profile");
        sb.append(".");
        sb.append("device_type");
        list.add(sb.toString());
        StringBuilder sb2 = new StringBuilder();
        // Written with !demo and swapped branches, this still picks the same table as the
        // device_type column above: true gives demo_meter_profile, false gives meter_profile.
        sb2.append(!demo ? "meter_profile" : "demo_meter_profile");
        sb2.append(".");
        sb2.append("device_id");
        list.add(sb2.toString());
        list.add("medical_record.rec_status");
        list.add("medical_record.rec_status2");
        list.add("medical_record.rec_deleted");
        list.add("medical_record.data_sys_id");
        list.add("medical_record.gid");
        list.add("medical_record.pid");
        list.add("medical_record.extension_id");
        list.add("medical_record.content");
        list.add("medical_record.raw_data");
        return list;
    }

    /**
     * Turns each row of a joined cursor into a 19-slot array and closes the cursor, so the caller
     * must not use it afterwards. Slots follow getJoinedColumns: 0 _id, 1 m_type, 2 m_datetime as
     * long, 3 to 5 value_1 to value_3 as doubles, 6 and 7 value_4 and value_5 as ints, 8
     * measure_slot, 9 device_type, 10 device_id, 11 rec_status, 12 rec_status2, 13 data_sys_id, 14
     * gid, 15 pid, 16 extension_id, 17 content, 18 raw_data. Anything reading these arrays depends
     * on this order.
     */
    private List<Object[]> readRecords(Cursor cursor) {
        ArrayList arrayList = new ArrayList();
        while (cursor.moveToNext()) {
            cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            cursor.getInt(cursor.getColumnIndexOrThrow("value_5"));
            Object[] objArr = new Object[19];
            cursor.getInt(cursor.getColumnIndexOrThrow("rec_deleted"));
            objArr[0] = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            objArr[1] = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            objArr[2] = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            objArr[3] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            objArr[4] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            objArr[5] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            objArr[6] = cursor.getInt(cursor.getColumnIndexOrThrow("value_4"));
            objArr[7] = cursor.getInt(cursor.getColumnIndexOrThrow("value_5"));
            objArr[8] = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            objArr[9] = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
            objArr[10] = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            objArr[11] = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            objArr[12] = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
            objArr[13] = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            objArr[14] = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            objArr[15] = cursor.getString(cursor.getColumnIndexOrThrow("pid"));
            objArr[16] = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
            objArr[17] = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            objArr[18] = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            arrayList.add(objArr);
        }
        cursor.close();
        return arrayList;
    }

    /**
     * The first map holds the column to write and the second the columns to match; here the match
     * is _id plus isdemo, as in updateRecStatus and markDeleted.
     */
    public void updateContent(MeasureRecord measureRecord, boolean demo) {
        HashMap hashMap = new HashMap();
        hashMap.put("content", measureRecord.getContent());
        HashMap hashMap2 = new HashMap();
        hashMap2.put("_id", String.valueOf(measureRecord.getId()));
        hashMap2.put("isdemo", demo ? "1" : "0");
        updateRows(hashMap, hashMap2);
    }

    /**
     * Soft delete: the row stays but is hidden by the "rec_deleted != 1" filters. The record's
     * demoFlag value supplies the isdemo match.
     */
    public void markDeleted(MeasureRecord measureRecord) {
        HashMap hashMap = new HashMap();
        hashMap.put("rec_deleted", "1");
        HashMap hashMap2 = new HashMap();
        hashMap2.put("_id", String.valueOf(measureRecord.getId()));
        hashMap2.put("isdemo", String.valueOf(measureRecord.getDemoFlag()));
        updateRows(hashMap, hashMap2);
    }

    /**
     * Matches on _id alone, with no isdemo column. Writing rec_status 1 takes the row out of
     * readProfileRecords, which skips rows whose rec_status is 1.
     */
    public void updateSyncIds(int id, String dataSysId, String gid, String pid) {
        HashMap hashMap = new HashMap();
        hashMap.put("rec_status", 1);
        hashMap.put("data_sys_id", dataSysId);
        hashMap.put("gid", gid);
        hashMap.put("pid", pid);
        HashMap hashMap2 = new HashMap();
        hashMap2.put("_id", String.valueOf(id));
        updateRows(hashMap, hashMap2);
    }

    /**
     * Copies both status flags from the record. These flags decide which array readers still
     * return the row: rec_status 1 hides it from readProfileRecords, rec_status2 1 hides it from
     * readUnsyncedRecords.
     */
    public void updateRecStatus(MeasureRecord measureRecord, boolean demo) {
        HashMap hashMap = new HashMap();
        hashMap.put("rec_status", measureRecord.getRecStatus());
        hashMap.put("rec_status2", measureRecord.getRecStatus2());
        HashMap hashMap2 = new HashMap();
        hashMap2.put("_id", String.valueOf(measureRecord.getId()));
        hashMap2.put("isdemo", demo ? "1" : "0");
        updateRows(hashMap, hashMap2);
    }

    /**
     * Like updateRecStatus, but it also rewrites value_3, and it matches on _id only, with no
     * isdemo check.
     */
    public void updateValue3(MeasureRecord measureRecord) {
        HashMap hashMap = new HashMap();
        hashMap.put("value_3", measureRecord.getValue3());
        hashMap.put("rec_status", measureRecord.getRecStatus());
        hashMap.put("rec_status2", measureRecord.getRecStatus2());
        HashMap hashMap2 = new HashMap();
        hashMap2.put("_id", String.valueOf(measureRecord.getId()));
        updateRows(hashMap, hashMap2);
    }

    /**
     * Writing rec_status2 1 takes the row out of readUnsyncedRecords; rec_status is left as it is.
     */
    public void markStatus2Done(int id) {
        HashMap hashMap = new HashMap();
        hashMap.put("rec_status2", 1);
        HashMap hashMap2 = new HashMap();
        hashMap2.put("_id", String.valueOf(id));
        updateRows(hashMap, hashMap2);
    }

    /**
     * Every row whose isdemo equals the flag is deleted.
     */
    public void deleteAllByDemo(boolean demo) {
        // Unlike markDeleted, which only sets rec_deleted, this goes through deleteWhere with
        // isdemo as the sole match column, so passing true leaves regular rows in place.
        HashMap hashMap = new HashMap();
        hashMap.put("isdemo", demo ? "1" : "0");
        deleteWhere(hashMap);
    }

    /**
     * Returns the _id of the first row whose type and timestamp equal the arguments and whose
     * three values match value1, value2 and value3 within the tolerance. It returns 0 when nothing matches.
     * Rows with rec_deleted = 1 are skipped.
     */
    public int findRecordIdByMatch(String type, boolean demo, double value1, double value2, double value3, long measuredAt) {
        List<String> arrayList = new ArrayList<>();
        String joinColumns = joinColumns(getRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        // Parameters fill the "?" marks in list order, so each value is added right after its
        // clause: isdemo, then the type unless it is "60", then the type again, then the
        // timestamp.
        sb.append(" AND isdemo = ? ");
        arrayList.add(demo ? "1" : "0");
        if (!TextUtils.isEmpty(type)) {
            sb.append(buildTypeClause(type));
            if (!type.equals("60")) {
                arrayList.add(type);
            }
        }
        // For the BG type code, rows whose value_4 is 3 are left out. Under SQL comparison rules a
        // NULL value_4 fails "!= 3" as well, and a NULL rec_deleted fails the next test, so such
        // rows are left out too.
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" AND rec_deleted != 1 ");
        // This second m_type test binds the type string again. For "60" the range test adds no
        // parameter while this one does, so only rows whose m_type equals 60 can pass both.
        sb.append(" AND m_type = ? ");
        arrayList.add(type);
        // The timestamp must match exactly; it is bound as its decimal string.
        sb.append(" AND m_datetime = ? ");
        arrayList.add(String.valueOf(measuredAt));
        // All candidate rows share one m_datetime, so this ordering does not choose among them;
        // the first row in cursor order that passes the tolerance test wins.
        sb.append(" ORDER BY m_datetime DESC ");
        Cursor rawQuery = rawQuery(sb.toString(), arrayList);
        // Stays 0 when no row passes, which is the "not found" result.
        int i = 0;
        while (true) {
            if (!rawQuery.moveToNext()) {
                break;
            }
            // Worked case for the test below: value1 5.6 against a stored 5.60008 differs by
            // 0.00008 and passes, against 5.6002 it differs by 0.0002 and fails. All three pairs
            // must pass, and both ends of each bound are inclusive.
            double d4 = rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_1"));
            double d5 = rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_2"));
            double d6 = rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_3"));
            // Values count as equal within a tolerance of 0.0001
            if (value1 <= d4 + 1.0E-4d && value1 >= d4 - 1.0E-4d && value2 <= d5 + 1.0E-4d && value2 >= d5 - 1.0E-4d && value3 <= d6 + 1.0E-4d && value3 >= d6 - 1.0E-4d) {
                i = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("_id"));
                break;
            }
        }
        rawQuery.close();
        return i;
    }

    /**
     * The output includes every cached record, so its length grows with the cache.
     */
    @Override
    public String toString() {
        return "MedicalRecordDao{historyMomoryMedicalRecords=" + this.historyMemoryRecords + ", tmpHostoryMedicalRecord=" + this.tmpHistoryRecord + '}';
    }

    /**
     * Maps the record's getters onto columns. Each getter is named after its column: for example
     * getMeasureType is m_type and getValue1 is value_1. Readers below use the same pairing in
     * reverse. Returns the new row id from insertRow.
     */
    public long insertRecord(MeasureRecord measureRecord) {
        HashMap hashMap = new HashMap();
        hashMap.put("m_type", measureRecord.getMeasureType());
        hashMap.put("m_datetime", measureRecord.getTimestamp());
        hashMap.put("value_1", measureRecord.getValue1());
        hashMap.put("value_2", measureRecord.getValue2());
        hashMap.put("value_3", measureRecord.getValue3());
        hashMap.put("value_4", measureRecord.getValue4());
        hashMap.put("value_5", measureRecord.getValue5());
        hashMap.put("measure_slot", measureRecord.getMeasureSlot());
        hashMap.put("meter_profile_id", measureRecord.getMeterProfileId());
        hashMap.put("raw_data", measureRecord.getRawData());
        hashMap.put("rec_status", measureRecord.getRecStatus());
        hashMap.put("rec_status2", measureRecord.getRecStatus2());
        hashMap.put("data_sys_id", measureRecord.getDataSysId());
        hashMap.put("gid", measureRecord.getGid());
        hashMap.put("pid", measureRecord.getPid());
        hashMap.put("isdemo", measureRecord.getDemoFlag());
        hashMap.put("extension_id", measureRecord.getExtensionId());
        hashMap.put("content", measureRecord.getContent());
        hashMap.put("rec_deleted", measureRecord.getRecDeleted());
        return insertRow(hashMap);
    }

    /**
     * All inserts share one transaction: setTransactionSuccessful is reached only if no exception
     * escapes the loop, and endTransaction in finally then commits the batch; otherwise it rolls
     * back every row inserted so far. The ids from insertRecord are dropped, and an empty list
     * commits an empty transaction.
     */
    public void insertRecords(List<MeasureRecord> list) {
        try {
            this.database.beginTransaction();
            for (MeasureRecord insertRecord : list) {
                insertRecord(insertRecord);
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Stores a report item as a row already marked with rec_status and rec_status2 of 1. That
     * keeps it out of both readProfileRecords and readUnsyncedRecords. demoFlag is written straight into
     * isdemo.
     */
    public void saveRecordItem(ReportItem reportItem, int demoFlag, Activity activity) {
        HashMap hashMap = new HashMap();
        String str = "0";
        hashMap.put("m_type", reportItem.getGroup());
        // This pattern must stay equal to the one queryRecordItems formats with, or saved names
        // and read-back names differ.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long time;
        try {
            time = simpleDateFormat.parse(reportItem.getName()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            time = 0L;
        }
        hashMap.put("m_datetime", time);
        hashMap.put("value_1", reportItem.getMin());
        hashMap.put("value_2", reportItem.getMax());
        hashMap.put("value_3", reportItem.getAvg());
        // Only group "1" gets a meal code in value_4; other groups store an empty string there.
        if (reportItem.getGroup().equals("1")) {
            // Map the measure slot onto the before-meal / after-meal code
            int intValue = Integer.valueOf(reportItem.getValue()).intValue();
            if (intValue == 2 || intValue == 4 || intValue == 6) {
                str = String.valueOf(MealPeriod.AC.getCode());
            } else if (intValue == 3 || intValue == 5 || intValue == 7) {
                str = String.valueOf(MealPeriod.PC.getCode());
            }
            // setValue overwrites the caller's item, and measure_slot below is read from it
            // afterwards, so for group 1 measure_slot receives the meal code or "0", not the slot
            // number; for value "4" it receives the AC code. Other groups keep their value
            // unchanged.
            reportItem.setValue(str);
            hashMap.put("value_4", reportItem.getValue());
        } else {
            hashMap.put("value_4", "");
        }
        hashMap.put("value_5", "");
        hashMap.put("measure_slot", reportItem.getValue());
        hashMap.put("meter_profile_id", 0);
        hashMap.put("raw_data", reportItem.getDescription());
        hashMap.put("rec_status", 1);
        hashMap.put("rec_status2", 1);
        hashMap.put("data_sys_id", reportItem.getKey());
        hashMap.put("gid", "");
        hashMap.put("pid", "");
        hashMap.put("isdemo", demoFlag);
        hashMap.put("extension_id", 0);
        hashMap.put("content", "");
        hashMap.put("rec_deleted", 0);
        insertRow(hashMap);
    }

    /**
     * Same query and tolerance test as findRecordIdByMatch, except that there is no rec_deleted
     * filter, so a soft-deleted row still counts; it returns 1 on a match and 0 otherwise instead
     * of an id.
     */
    public int hasMatchingRecord(String type, boolean demo, double value1, double value2, double value3, long measuredAt) {
        List<String> arrayList = new ArrayList<>();
        String joinColumns = joinColumns(getRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        arrayList.add(demo ? "1" : "0");
        if (!TextUtils.isEmpty(type)) {
            sb.append(buildTypeClause(type));
            if (!type.equals("60")) {
                arrayList.add(type);
            }
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" AND m_type = ? ");
        arrayList.add(type);
        sb.append(" AND m_datetime = ? ");
        arrayList.add(String.valueOf(measuredAt));
        sb.append(" ORDER BY m_datetime DESC ");
        Cursor rawQuery = rawQuery(sb.toString(), arrayList);
        int i = 0;
        while (true) {
            if (!rawQuery.moveToNext()) {
                break;
            }
            double d4 = rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_1"));
            double d5 = rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_2"));
            double d6 = rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_3"));
            // Values count as equal within a tolerance of 0.0001
            if (value1 <= d4 + 1.0E-4d && value1 >= d4 - 1.0E-4d && value2 <= d5 + 1.0E-4d && value2 >= d5 - 1.0E-4d && value3 <= d6 + 1.0E-4d && value3 >= d6 - 1.0E-4d) {
                i = 1;
                break;
            }
        }
        rawQuery.close();
        return i;
    }

    /**
     * Time bounds are optional and inclusive, and they are bound as text. An empty type means all
     * types. Each row's timestamp is formatted back into the same pattern that saveRecordItem
     * parses.
     */
    public List<ReportItem> queryRecordItems(String type, String from, String to, boolean demo) {
        ArrayList arrayList = new ArrayList();
        List<String> arrayList2 = new ArrayList<>();
        String joinColumns = joinColumns(getRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        arrayList2.add(demo ? "1" : "0");
        if (!TextUtils.isEmpty(type)) {
            sb.append(buildTypeClause(type));
            if (!type.equals("60")) {
                arrayList2.add(type);
            }
        }
        if (!TextUtils.isEmpty(from)) {
            sb.append(" AND m_datetime >= ? ");
            arrayList2.add(from);
        }
        if (!TextUtils.isEmpty(to)) {
            sb.append(" AND m_datetime <= ? ");
            arrayList2.add(to);
        }
        // This BG clause comes after the time bounds here but before them in countRecords; the
        // order of clauses without a "?" does not matter, only the order of those with one.
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" AND rec_deleted != 1 ");
        sb.append(" ORDER BY m_datetime DESC ");
        Cursor rawQuery = rawQuery(sb.toString(), arrayList2);
        while (rawQuery.moveToNext()) {
            ReportItem reportItem = new ReportItem();
            // Only group, name, min, max, avg and description are set here; the value and key that
            // saveRecordItem stored in measure_slot and data_sys_id are not read back.
            reportItem.setGroup(String.valueOf(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("m_type"))));
            Date date = new Date(rawQuery.getLong(rawQuery.getColumnIndexOrThrow("m_datetime")));
            // SimpleDateFormat uses the default time zone, as the parse in saveRecordItem does, so
            // a saved item shows the same name only while that zone stays unchanged.
            reportItem.setName(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date));
            // Doubles become text through String.valueOf, so a stored 5 comes back as "5.0".
            reportItem.setMin(String.valueOf(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_1"))));
            reportItem.setMax(String.valueOf(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_2"))));
            reportItem.setAvg(String.valueOf(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_3"))));
            // String.valueOf turns a null raw_data into the text "null" rather than null.
            reportItem.setDescription(String.valueOf(rawQuery.getString(rawQuery.getColumnIndexOrThrow("raw_data"))));
            arrayList.add(reportItem);
        }
        rawQuery.close();
        return arrayList;
    }

    /**
     * sortByTime chooses the order: by measurement time when true, by insertion id when false.
     */
    public List<MeasureRecord> queryRecordsSorted(String type, String from, String to, boolean demo, boolean sortByTime) {
        List<String> arrayList = new ArrayList<>();
        String joinColumns = joinColumns(getRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        arrayList.add(demo ? "1" : "0");
        if (!TextUtils.isEmpty(type)) {
            sb.append(buildTypeClause(type));
            if (!type.equals("60")) {
                arrayList.add(type);
            }
        }
        if (!TextUtils.isEmpty(from)) {
            sb.append(" AND m_datetime >= ? ");
            arrayList.add(from);
        }
        if (!TextUtils.isEmpty(to)) {
            sb.append(" AND m_datetime <= ? ");
            arrayList.add(to);
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" AND rec_deleted != 1 ");
        // With sortByTime false, rows come newest-inserted first by _id, whatever their
        // measurement time.
        if (!sortByTime) {
            sb.append(" ORDER BY _id DESC ");
        } else {
            sb.append(" ORDER BY m_datetime DESC ");
        }
        Cursor rawQuery = rawQuery(sb.toString(), arrayList);
        ArrayList arrayList2 = new ArrayList();
        while (rawQuery.moveToNext()) {
            // The same column-to-setter mapping repeats in queryRecordsByTime, getRecordsByType
            // and findRecordById, so a new column must be added to getRecordColumns and to each
            // block. value_4 and value_5 are read as doubles here, while readRecords reads them as
            // ints.
            MeasureRecord measureRecord = new MeasureRecord();
            measureRecord.setId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("_id")));
            measureRecord.setMeasureType(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("m_type")));
            measureRecord.setTimestamp(rawQuery.getLong(rawQuery.getColumnIndexOrThrow("m_datetime")));
            measureRecord.setValue1(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_1")));
            measureRecord.setValue2(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_2")));
            measureRecord.setValue3(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_3")));
            measureRecord.setValue4(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_4")));
            measureRecord.setValue5(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_5")));
            measureRecord.setMeasureSlot(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("measure_slot")));
            measureRecord.setMeterProfileId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("meter_profile_id")));
            measureRecord.setRawData(rawQuery.getString(rawQuery.getColumnIndexOrThrow("raw_data")));
            measureRecord.setRecStatus(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status")));
            measureRecord.setRecStatus2(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status2")));
            measureRecord.setDataSysId(rawQuery.getString(rawQuery.getColumnIndexOrThrow("data_sys_id")));
            measureRecord.setGid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("gid")));
            measureRecord.setPid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("pid")));
            measureRecord.setDemoFlag(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("isdemo")));
            measureRecord.setExtensionId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("extension_id")));
            measureRecord.setContent(rawQuery.getString(rawQuery.getColumnIndexOrThrow("content")));
            measureRecord.setRecDeleted(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_deleted")));
            arrayList2.add(measureRecord);
        }
        rawQuery.close();
        return arrayList2;
    }

    /**
     * Same filters as queryRecordsSorted with time order, and rows with equal m_datetime come
     * highest _id first. Neither this nor queryRecordsSorted touches the history cache.
     */
    public List<MeasureRecord> queryRecordsByTime(String type, String from, String to, boolean demo) {
        List<String> arrayList = new ArrayList<>();
        String joinColumns = joinColumns(getRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        arrayList.add(demo ? "1" : "0");
        if (!TextUtils.isEmpty(type)) {
            sb.append(buildTypeClause(type));
            if (!type.equals("60")) {
                arrayList.add(type);
            }
        }
        if (!TextUtils.isEmpty(from)) {
            sb.append(" AND m_datetime >= ? ");
            arrayList.add(from);
        }
        if (!TextUtils.isEmpty(to)) {
            sb.append(" AND m_datetime <= ? ");
            arrayList.add(to);
        }
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" AND rec_deleted != 1 ");
        sb.append(" ORDER BY m_datetime DESC ");
        sb.append(",_id DESC ");
        Cursor rawQuery = rawQuery(sb.toString(), arrayList);
        ArrayList arrayList2 = new ArrayList();
        while (rawQuery.moveToNext()) {
            MeasureRecord measureRecord = new MeasureRecord();
            measureRecord.setId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("_id")));
            measureRecord.setMeasureType(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("m_type")));
            measureRecord.setTimestamp(rawQuery.getLong(rawQuery.getColumnIndexOrThrow("m_datetime")));
            measureRecord.setValue1(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_1")));
            measureRecord.setValue2(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_2")));
            measureRecord.setValue3(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_3")));
            measureRecord.setValue4(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_4")));
            measureRecord.setValue5(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_5")));
            measureRecord.setMeasureSlot(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("measure_slot")));
            measureRecord.setMeterProfileId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("meter_profile_id")));
            measureRecord.setRawData(rawQuery.getString(rawQuery.getColumnIndexOrThrow("raw_data")));
            measureRecord.setRecStatus(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status")));
            measureRecord.setRecStatus2(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status2")));
            measureRecord.setDataSysId(rawQuery.getString(rawQuery.getColumnIndexOrThrow("data_sys_id")));
            measureRecord.setGid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("gid")));
            measureRecord.setPid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("pid")));
            measureRecord.setDemoFlag(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("isdemo")));
            measureRecord.setExtensionId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("extension_id")));
            measureRecord.setContent(rawQuery.getString(rawQuery.getColumnIndexOrThrow("content")));
            measureRecord.setRecDeleted(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_deleted")));
            arrayList2.add(measureRecord);
        }
        rawQuery.close();
        return arrayList2;
    }

    /**
     * An empty or null measureType in the cache branch keeps every cached record. In the query branch, an
     * empty or null type applies no type filter.
     */
    public List<MeasureRecord> getRecordsByType(String measureType, boolean isDemo) {
        List<MeasureRecord> arrayList = new ArrayList<>();
        // In demo mode the records cached by the last query are filtered in memory
        if (isDemo && this.historyMemoryDemo && TextUtils.equals(this.historyMemoryType, measureType) && this.historyMemoryRecords.size() != 0) {
            // Reaching this loop needs a demo call, a cache filled by a demo query, the same type
            // as that query, and at least one cached record. A query that found nothing leaves the
            // cache empty, so the next call queries again.
            for (int i = 0; i < this.historyMemoryRecords.size(); i++) {
                if (!TextUtils.isEmpty(measureType)) {
                    int iType = this.historyMemoryRecords.get(i).getMeasureType();
                    // Writes three error-level log lines for each cached record while the type is
                    // non-empty.
                    Log.e("TAG", "+++ measureType " + measureType);
                    Log.e("TAG", "+++ isDemo " + isDemo);
                    Log.e("TAG", "+++ iType " + iType);
                    // The test mirrors buildTypeClause: for "60", types 60 to 66 are kept, so
                    // iType 63 stays and 67 is skipped; any other type must equal iType as text,
                    // so "7" keeps iType 7. Since the cache came from a query with the same type,
                    // normally every record passes.
                    if (measureType.equals("60") ? (iType < 60 || iType > 66) : !String.valueOf(iType).equals(measureType)) {
                        continue;
                    }
                }
                // The returned list is new but holds the cached MeasureRecord objects themselves,
                // so changes made to them show up in later cached reads and in findRecordById.
                arrayList.add(this.historyMemoryRecords.get(i));
            }
            return arrayList;
        }
        List<String> arrayList2 = new ArrayList<>();
        String joinColumns = joinColumns(getRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        arrayList2.add(isDemo ? "1" : "0");
        if (!TextUtils.isEmpty(measureType)) {
            sb.append(buildTypeClause(measureType));
            if (!measureType.equals(String.valueOf(60))) {
                arrayList2.add(measureType);
            }
        }
        if (!TextUtils.isEmpty(measureType) && measureType.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" AND rec_deleted != 1 ");
        sb.append(" ORDER BY m_datetime DESC ");
        Cursor rawQuery = rawQuery(sb.toString(), arrayList2);
        while (rawQuery.moveToNext()) {
            MeasureRecord measureRecord = new MeasureRecord();
            measureRecord.setId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("_id")));
            measureRecord.setMeasureType(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("m_type")));
            measureRecord.setTimestamp(rawQuery.getLong(rawQuery.getColumnIndexOrThrow("m_datetime")));
            measureRecord.setValue1(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_1")));
            measureRecord.setValue2(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_2")));
            measureRecord.setValue3(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_3")));
            measureRecord.setValue4(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_4")));
            measureRecord.setValue5(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_5")));
            measureRecord.setMeasureSlot(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("measure_slot")));
            measureRecord.setMeterProfileId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("meter_profile_id")));
            measureRecord.setRawData(rawQuery.getString(rawQuery.getColumnIndexOrThrow("raw_data")));
            measureRecord.setRecStatus(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status")));
            measureRecord.setRecStatus2(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status2")));
            measureRecord.setDataSysId(rawQuery.getString(rawQuery.getColumnIndexOrThrow("data_sys_id")));
            measureRecord.setGid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("gid")));
            measureRecord.setPid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("pid")));
            measureRecord.setDemoFlag(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("isdemo")));
            measureRecord.setExtensionId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("extension_id")));
            measureRecord.setContent(rawQuery.getString(rawQuery.getColumnIndexOrThrow("content")));
            measureRecord.setRecDeleted(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_deleted")));
            arrayList.add(measureRecord);
        }
        rawQuery.close();
        // The cache is replaced after every query, demo or not, and also when the result is empty.
        this.historyMemoryDemo = isDemo;
        this.historyMemoryType = measureType;
        this.historyMemoryRecords = arrayList;
        return arrayList;
    }

    /**
     * Returns null when no row matches. In demo mode with a non-empty cache, an id that is not in
     * the cache returns null without querying. Integer.valueOf throws for a non-numeric id. An
     * empty id drops the _id filter, and then the first row of that demo flag is returned.
     */
    public MeasureRecord findRecordById(String id, boolean demo) {
        MeasureRecord measureRecord = null;
        if (demo && this.historyMemoryRecords.size() != 0 && !id.isEmpty()) {
            for (int i = 0; i < this.historyMemoryRecords.size(); i++) {
                // Integer.valueOf parses the id on each pass; "12" and "012" both match a record
                // whose id is 12.
                if (this.historyMemoryRecords.get(i).getId() == Integer.valueOf(id).intValue()) {
                    return this.historyMemoryRecords.get(i);
                }
            }
            return null;
        }
        List<String> arrayList = new ArrayList<>();
        String joinColumns = joinColumns(getRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        arrayList.add(demo ? "1" : "0");
        // No rec_deleted filter is applied here, so a soft-deleted record is still found by its
        // id.
        if (!TextUtils.isEmpty(id)) {
            sb.append(" AND _id = ? ");
            arrayList.add(id);
        }
        Cursor rawQuery = rawQuery(sb.toString(), arrayList);
        // Only the first row is read; with an _id filter there is at most one candidate per demo
        // flag.
        rawQuery.moveToFirst();
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            MeasureRecord measureRecord2 = new MeasureRecord();
            measureRecord2.setId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("_id")));
            measureRecord2.setMeasureType(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("m_type")));
            measureRecord2.setTimestamp(rawQuery.getLong(rawQuery.getColumnIndexOrThrow("m_datetime")));
            measureRecord2.setValue1(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_1")));
            measureRecord2.setValue2(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_2")));
            measureRecord2.setValue3(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_3")));
            measureRecord2.setValue4(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_4")));
            measureRecord2.setValue5(rawQuery.getDouble(rawQuery.getColumnIndexOrThrow("value_5")));
            measureRecord2.setMeasureSlot(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("measure_slot")));
            measureRecord2.setMeterProfileId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("meter_profile_id")));
            measureRecord2.setRawData(rawQuery.getString(rawQuery.getColumnIndexOrThrow("raw_data")));
            measureRecord2.setRecStatus(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status")));
            measureRecord2.setRecStatus2(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_status2")));
            measureRecord2.setDataSysId(rawQuery.getString(rawQuery.getColumnIndexOrThrow("data_sys_id")));
            measureRecord2.setGid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("gid")));
            measureRecord2.setPid(rawQuery.getString(rawQuery.getColumnIndexOrThrow("pid")));
            measureRecord2.setDemoFlag(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("isdemo")));
            measureRecord2.setExtensionId(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("extension_id")));
            measureRecord2.setContent(rawQuery.getString(rawQuery.getColumnIndexOrThrow("content")));
            measureRecord2.setRecDeleted(rawQuery.getInt(rawQuery.getColumnIndexOrThrow("rec_deleted")));
            measureRecord = measureRecord2;
        }
        rawQuery.close();
        return measureRecord;
    }

    /**
     * Same type, time, BG and rec_deleted filters as queryRecordsSorted, so for equal arguments
     * the count equals the size of that list.
     */
    public int countRecords(String type, String from, String to, boolean demo) {
        List<String> arrayList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT COUNT(*) AS _count");
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        arrayList.add(demo ? "1" : "0");
        if (!TextUtils.isEmpty(type)) {
            sb.append(buildTypeClause(type));
            if (!type.equals(String.valueOf(60))) {
                arrayList.add(type);
            }
        }
        if (!TextUtils.isEmpty(from)) {
            sb.append(" AND m_datetime >= ? ");
            arrayList.add(from);
        }
        if (!TextUtils.isEmpty(to)) {
            sb.append(" AND m_datetime <= ? ");
            arrayList.add(to);
        }
        sb.append(" AND rec_deleted != 1 ");
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append(" AND value_4 != 3 ");
        }
        Cursor rawQuery = rawQuery(sb.toString(), arrayList);
        // COUNT(*) yields exactly one row even when nothing matches, so moveToFirst always lands
        // on a row and 0 is read for no matches.
        rawQuery.moveToFirst();
        int i = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("_count"));
        rawQuery.close();
        return i;
    }

    /**
     * Returns readRecords arrays for rows not yet marked with rec_status 1, joined to the profile
     * table chosen by demo. Other filters: the same demo flag, value_1 below 1000, not
     * soft-deleted, and m_type other than 64 and 65. isdemo is the only placeholder, so the list
     * holds one value however the clauses are ordered.
     */
    public List<Object[]> readProfileRecords(boolean demo) {
        List<String> arrayList = new ArrayList<>();
        String joinColumns = joinColumns(getJoinedColumns(demo));
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        StringBuilder sb2 = new StringBuilder();
        sb2.append(" LEFT JOIN ");
        // The joined table and the table in the ON clause must be the same; both follow demo, as
        // do the profile columns from getJoinedColumns.
        sb2.append(demo ? "demo_meter_profile" : "meter_profile");
        sb.append(sb2.toString());
        StringBuilder sb3 = new StringBuilder();
        sb3.append(" ON medical_record.meter_profile_id = ");
        sb3.append(!demo ? "meter_profile" : "demo_meter_profile");
        sb3.append(".");
        sb3.append("_id");
        sb.append(sb3.toString());
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        sb.append(" AND value_1 < 1000 ");
        arrayList.add(demo ? "1" : "0");
        sb.append(" AND medical_record.rec_status != 1 ");
        sb.append(" AND rec_deleted != 1 ");
        sb.append(" AND m_type != 64 ");
        sb.append(" AND m_type != 65 ");
        return readRecords(rawQuery(sb.toString(), arrayList));
    }

    /**
     * Same join and filters as readProfileRecords, except that it skips rows whose rec_status2 is
     * 1 instead of rec_status; markStatus2Done and updateRecStatus can set that flag. A row stays
     * in each list until its own flag is set.
     */
    public List<Object[]> readUnsyncedRecords(boolean demo) {
        List<String> arrayList = new ArrayList<>();
        String joinColumns = joinColumns(getJoinedColumns(demo));
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + joinColumns);
        sb.append(" FROM medical_record");
        StringBuilder sb2 = new StringBuilder();
        sb2.append(" LEFT JOIN ");
        sb2.append(demo ? "demo_meter_profile" : "meter_profile");
        sb.append(sb2.toString());
        StringBuilder sb3 = new StringBuilder();
        sb3.append(" ON medical_record.meter_profile_id = ");
        sb3.append(!demo ? "meter_profile" : "demo_meter_profile");
        sb3.append(".");
        sb3.append("_id");
        sb.append(sb3.toString());
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        sb.append(" AND value_1 < 1000 ");
        arrayList.add(demo ? "1" : "0");
        sb.append(" AND rec_deleted != 1 ");
        sb.append(" AND medical_record.rec_status2 != 1 ");
        sb.append(" AND m_type != 64 ");
        sb.append(" AND m_type != 65 ");
        return readRecords(rawQuery(sb.toString(), arrayList));
    }
}
