/*
 * Turns stored measurement rows into typed reading objects, and passes filtered queries, counts,
 * lookups and updates through to one MedicalRecordDao. Every filtered query builds its arguments
 * the same way: the type code becomes a string tag (null when no type is given), and the dates
 * become strings from DateUtils' day-boundary helpers (empty when a date is null). toReading picks
 * a reading class from the row's measureType and copies the shared fields plus the kind-specific
 * values. toReadings applies it to a list and drops rows it cannot convert. getInstance hands out
 * a shared instance whose DAO serves every call.
 */
package com.cyrobex.tdlink.mp.data;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.model.MeasurementRecord;
import com.cyrobex.tdlink.mp.model.PulseOximeterRecord;
import com.cyrobex.tdlink.mp.model.TemperatureRecord;
import com.cyrobex.tdlink.mp.model.WeightRecord;
import com.cyrobex.tdlink.mp.report.ReportItem;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;

import app.model.MeasureType;
import app.model.MeasurementType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton access to stored measurement records and their typed readings.
 */
public class ReadingRepository {

    /**
     * Set by the first getInstance call and returned unchanged afterwards.
     */
    private static ReadingRepository instance;
    /**
     * Built once in the constructor over the given database; every public method below delegates
     * to it.
     */
    public MedicalRecordDao dao;

    /**
     * Creates the DAO over db and empties its historyMemoryRecords list before any query can run
     * through it.
     */
    public ReadingRepository(SQLiteDatabase db, boolean demo) {
        dao = new MedicalRecordDao(db);
        dao.historyMemoryRecords.clear();
    }

    /**
     * Maps a stored meal tag to a MeasurementType: 0 is General, 1 AC, 2 PC and 3 QC. Any other
     * value, for example 5 or -1, keeps the General default set before the switch.
     */
    private MeasurementType categoryOf(int tag) {
        MeasurementType category = MeasurementType.General;
        switch (tag) {
            case 0:
                category = MeasurementType.General;
                break;
            case 1:
                category = MeasurementType.AC;
                break;
            case 2:
                category = MeasurementType.PC;
                break;
            case 3:
                category = MeasurementType.QC;
                break;
        }
        return category;
    }

    /**
     * The record kind is read from the measureType field. A kind not listed here returns null.
     */
    private MeasurementRecord toReading(MeasureRecord row) {
        MeasurementRecord entry = null;
        // Kinds handled are 1 glucose, 2 blood pressure, 7 pulse oximeter, 8 weight, and 60
        // through 66, which all become temperature. Each case copies the id and the timestamp
        // (epoch millis wrapped in a Date). It also copies recStatus as source type, dataSysId as
        // label, extensionId as status and content as note, before the kind-specific values.
        switch (row.getMeasureType()) {
            case 1:
                BloodGlucoseRecord bg = new BloodGlucoseRecord();
                bg.setRecordId(row.getId());
                bg.setMeasuredAt(new Date(row.getTimestamp()));
                bg.setSourceType(row.getRecStatus());
                bg.setLabel(row.getDataSysId());
                bg.setStatus(row.getExtensionId());
                bg.setNote(row.getContent());
                bg.setGlucoseValue(row.getValue1());
                // The meal tag is kept in value4, like in the other typed readers.
                bg.setMealContext(categoryOf((int) row.getValue4()));
                entry = bg;
                break;
            case 2:
                BloodPressureRecord bp = new BloodPressureRecord();
                bp.setRecordId(row.getId());
                bp.setMeasuredAt(new Date(row.getTimestamp()));
                bp.setSourceType(row.getRecStatus());
                bp.setLabel(row.getDataSysId());
                bp.setStatus(row.getExtensionId());
                bp.setNote(row.getContent());
                // value1 to value3 hold systolic, diastolic and pulse in that order.
                bp.setSystolic(row.getValue1());
                bp.setDiastolic(row.getValue2());
                bp.setPulse(row.getValue3());
                bp.setRhythmFromRate(row.getValue4());
                // Any positive value5 marks the reading as irregular.
                bp.setIrregular(row.getValue5() > 0.0);
                entry = bp;
                break;
            case 7:
                PulseOximeterRecord spo2 = new PulseOximeterRecord();
                spo2.setRecordId(row.getId());
                spo2.setMeasuredAt(new Date(row.getTimestamp()));
                spo2.setSourceType(row.getRecStatus());
                spo2.setLabel(row.getDataSysId());
                spo2.setStatus(row.getExtensionId());
                spo2.setNote(row.getContent());
                // Both values are truncated toward zero, so a stored 97.9 becomes 97.
                spo2.setSpo2((int) row.getValue1());
                spo2.setPulseRate((int) row.getValue2());
                entry = spo2;
                break;
            case 8:
                WeightRecord wt = new WeightRecord();
                wt.setRecordId(row.getId());
                wt.setMeasuredAt(new Date(row.getTimestamp()));
                wt.setSourceType(row.getRecStatus());
                wt.setLabel(row.getDataSysId());
                wt.setStatus(row.getExtensionId());
                wt.setNote(row.getContent());
                // value1, value2 and value3 hold weight, body fat percent and BMI; value4 and
                // value5 are not read for this kind.
                wt.setWeight(row.getValue1());
                wt.setBodyFatPercent(row.getValue2());
                wt.setBmi(row.getValue3());
                // seven dash-separated values, decimal commas accepted
                if (row.getSubtitle().length() > 0) {
                    // The parts are, in order, metabolic age, muscle mass, bone mass, water
                    // percent, visceral fat, activity level and muscle score. With any other part
                    // count, such as six, none of these fields are set.
                    String[] parts = row.getSubtitle().split("-");
                    if (parts.length == 7) {
                        // Commas become dots before parsing, so "1,5" in a float slot parses as
                        // 1.5. Parts 0, 5 and 6 go through Integer.valueOf instead.
                        wt.setMetabolicAge(Integer.valueOf(parts[0].toString().replace(",", ".")));
                        wt.setMuscleMass(Float.valueOf(parts[1].toString().replace(",", ".")).floatValue());
                        wt.setBoneMass(Float.valueOf(parts[2].toString().replace(",", ".")).floatValue());
                        wt.setWaterPercent(Float.valueOf(parts[3].toString().replace(",", ".")).floatValue());
                        wt.setVisceralFat(Float.valueOf(parts[4].toString().replace(",", ".")).floatValue());
                        wt.setActivityLevel(Integer.valueOf(parts[5].toString().replace(",", ".")));
                        wt.setMuscleScore(Integer.valueOf(parts[6].toString().replace(",", ".")));
                    }
                }
                entry = wt;
                break;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                // All seven codes from 60 to 66 produce the same TemperatureRecord, and only
                // value1 is read.
                TemperatureRecord temp = new TemperatureRecord();
                temp.setRecordId(row.getId());
                temp.setMeasuredAt(new Date(row.getTimestamp()));
                temp.setSourceType(row.getRecStatus());
                temp.setLabel(row.getDataSysId());
                temp.setStatus(row.getExtensionId());
                temp.setNote(row.getContent());
                temp.setTemperature(row.getValue1());
                entry = temp;
                break;
        }
        // Still null for any measureType without a case above.
        return entry;
    }

    /**
     * Keeps one entry per row and in row order. A row of an unhandled kind (such as the HB and
     * hematocrit rows stored beside a glucose reading) is left out.
     */
    private List<MeasurementRecord> toReadings(List<MeasureRecord> rows) {
        List<MeasurementRecord> out = new ArrayList<>();
        for (MeasureRecord row : rows) {
            MeasurementRecord entry = toReading(row);
            // Null results are skipped, so the output can be shorter than rows but never longer.
            if (entry != null) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. db and demo only
     * matter on the call that creates it.
     */
    public static synchronized ReadingRepository getInstance(SQLiteDatabase db, boolean demo) {
        if (instance == null) {
            instance = new ReadingRepository(db, demo);
        }
        return instance;
    }

    /**
     * Hands the record straight to the DAO; unlike the two update methods, it takes no demo flag.
     */
    public void markDeleted(MeasureRecord record) {
        dao.markDeleted(record);
    }

    /**
     * Returns the DAO's report items without conversion. A null type becomes a null tag, and a
     * null date becomes an empty string; otherwise from and to go through the start-of-day and
     * end-of-day helpers.
     */
    public List<ReportItem> getEntries(MeasureType type, Date from, Date to, boolean demo) {
        String tag = type == null ? null : String.valueOf(type.getCode());
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        return dao.queryRecordItems(tag, fromStr, toStr, demo);
    }

    /**
     * Builds the same filter as getEntries. The rows come from queryRecordsSorted with the sorted
     * flag passed on, and toReadings converts them, so rows of unhandled kinds are dropped.
     */
    public List<MeasurementRecord> getReadings(MeasureType type, Date from, Date to, boolean demo, boolean sorted) {
        String tag = type == null ? null : String.valueOf(type.getCode());
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        return toReadings(dao.queryRecordsSorted(tag, fromStr, toStr, demo, sorted));
    }

    /**
     * Applies no date bounds: every row with the type tag (null when type is null) is fetched and
     * converted.
     */
    public List<MeasurementRecord> getAllReadings(MeasureType type, boolean demo) {
        String tag = type == null ? null : String.valueOf(type.getCode());
        return toReadings(dao.getRecordsByType(tag, demo));
    }

    /**
     * Looks up by the id in string form, through the same DAO call as findRecord.
     */
    public MeasureRecord getRecord(int index, boolean demo) {
        return dao.findRecordById(String.valueOf(index), demo);
    }

    public MeasureRecord findRecord(int index, boolean demo) {
        return dao.findRecordById(String.valueOf(index), demo);
    }

    /**
     * Passes null for the tag and both dates, whereas countReadings passes empty strings for
     * missing dates.
     */
    public int count(boolean demo) {
        return dao.countRecords(null, null, null, demo);
    }

    /**
     * Counts with the same tag and date strings that getReadings builds, without loading the rows.
     */
    public int countReadings(MeasureType type, Date from, Date to, boolean demo) {
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        String tag = type == null ? null : String.valueOf(type.getCode());
        return dao.countRecords(tag, fromStr, toStr, demo);
    }

    /**
     * Returns null both when no row has this id and when the row's kind has no case in toReading.
     */
    public MeasurementRecord getReading(int index, boolean demo) {
        MeasureRecord row = dao.findRecordById(String.valueOf(index), demo);
        return row == null ? null : toReading(row);
    }

    /**
     * Both updates hand the caller's record object to the DAO together with the demo flag.
     */
    public void updateRecStatus(MeasureRecord record, boolean demo) {
        dao.updateRecStatus(record, demo);
    }

    public void updateContent(MeasureRecord record, boolean demo) {
        dao.updateContent(record, demo);
    }
}
