/*
 * Reads glucose, blood pressure, SpO2, ear temperature and weight rows for a date range into lean
 * typed records, and builds range summaries for glucose and blood pressure. Each summary method
 * first calls its reader and returns null when it yields nothing. It then reads low and high
 * targets from preferences, with HealthRangeDefaults values as fallbacks. tallyBucket or
 * tallyBloodPressure counts each reading as low, in range or high in the first, second and third
 * slots, with the total in the fourth. roundedRatio then turns the running sums into means. The
 * readers fill only id, time and the measured values, not labels, notes or status.
 */
package com.cyrobex.tdlink.mp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.MeasureFilter;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.model.FiveValueSet;
import com.cyrobex.tdlink.mp.model.PulseOximeterRecord;
import com.cyrobex.tdlink.mp.model.SevenValueSet;
import com.cyrobex.tdlink.mp.model.TemperatureRecord;
import com.cyrobex.tdlink.mp.model.WeightRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Summary helpers and typed reads over stored measurement records.
 */
public class ReadingStats {

    /**
     * Set by the first getInstance call and kept; the arguments of later calls are ignored.
     */
    private static ReadingStats instance;
    /**
     * Built in the constructor over the given database; every reader queries through it.
     */
    private MedicalRecordDao dao;

    public ReadingStats(SQLiteDatabase db, boolean demo) {
        dao = new MedicalRecordDao(db);
    }

    /**
     * Divides, then rounds. With decimals 1 the scale is 10: 301 over 3 is 100.333, times 10 is
     * 1003.33, which rounds to 1003 and gives 100.3. With decimals 0 or below the quotient is
     * rounded to a whole number, for example 1505 / 12 = 125.42, which becomes 125. Every caller
     * checks that the denominator is above zero first.
     */
    private double roundedRatio(double numerator, double denominator, int decimals) {
        double value = numerator / denominator;
        if (decimals > 0) {
            double scale = decimals * 10;
            value = Math.round(value * scale) / scale;
        } else {
            value = Math.round(value);
        }
        return value;
    }

    /**
     * A reading is low only when both systolic and diastolic are under their minimums. It is high
     * when either reaches one above its maximum, and normal otherwise. With sysMax 120, a systolic
     * of 120.5 stays normal because it is below 121, while 121 counts as high. Systolic 95 with
     * diastolic 70, against minimums 100 and 60, counts as normal, not low. Every call adds one to
     * the fourth slot.
     */
    private void tallyBloodPressure(double sysMin, double sysMax, double systolic,
            double diaMin, double diaMax, double diastolic, SevenValueSet stats) {
        if (systolic < sysMin && diastolic < diaMin) {
            stats.setFirstValue(stats.getFirstValue() + 1.0);
        } else if (systolic >= sysMax + 1.0 || diastolic >= diaMax + 1.0) {
            stats.setThirdValue(stats.getThirdValue() + 1.0);
        } else {
            stats.setSecondValue(stats.getSecondValue() + 1.0);
        }
        stats.setFourthValue(stats.getFourthValue() + 1.0);
    }

    /**
     * Low means strictly below lowMin and high means strictly above highMax, so both limits count
     * as in range. With a range of 70 to 130, the values 70 and 130 go to the second slot, 69.9 to
     * the first and 130.1 to the third. The fourth slot counts every call.
     */
    private void tallyBucket(double lowMin, double highMax, double value, FiveValueSet stats) {
        if (value < lowMin) {
            stats.setFirstValue(stats.getFirstValue() + 1.0);
        } else if (value > highMax) {
            stats.setThirdValue(stats.getThirdValue() + 1.0);
        } else {
            stats.setSecondValue(stats.getSecondValue() + 1.0);
        }
        stats.setFourthValue(stats.getFourthValue() + 1.0);
    }

    /**
     * Synchronized so that simultaneous first calls build only one instance.
     */
    public static synchronized ReadingStats getInstance(SQLiteDatabase db, boolean demo) {
        if (instance == null) {
            instance = new ReadingStats(db, demo);
        }
        return instance;
    }

    /**
     * Returns null when there are no readings; otherwise returns a map with AC, PC, Gen and All
     * entries. Each entry's fifth slot holds its mean rounded to one decimal, or 0 when that
     * bucket is empty.
     */
    public HashMap<MeasureFilter, FiveValueSet> getGlucoseSummaries(Date from, Date to, Context ctx, boolean demo) {
        List<BloodGlucoseRecord> readings = getGlucoseReadings(from, to, demo);
        if (readings.size() == 0) return null;
        // Each target is read as an Integer preference, with the HealthRangeDefaults value passed
        // as the fallback.
        int acMin = ((Integer) PreferenceUtils.getPreference(ctx, "AC_TARGET_LOW", HealthRangeDefaults.acTargetLow)).intValue();
        int acMax = ((Integer) PreferenceUtils.getPreference(ctx, "AC_TARGET_HIGH", HealthRangeDefaults.acTargetHigh)).intValue();
        int pcMin = ((Integer) PreferenceUtils.getPreference(ctx, "PC_TARGET_LOW", HealthRangeDefaults.pcTargetLow)).intValue();
        int pcMax = ((Integer) PreferenceUtils.getPreference(ctx, "PC_TARGET_HIGH", HealthRangeDefaults.pcTargetHigh)).intValue();
        int genMin = ((Integer) PreferenceUtils.getPreference(ctx, "GEN_TARGET_LOW", HealthRangeDefaults.genTargetLow)).intValue();
        int genMax = ((Integer) PreferenceUtils.getPreference(ctx, "GEN_TARGET_HIGH", HealthRangeDefaults.genTargetHigh)).intValue();
        FiveValueSet allStats = new FiveValueSet();
        FiveValueSet genStats = new FiveValueSet();
        FiveValueSet acStats = new FiveValueSet();
        FiveValueSet pcStats = new FiveValueSet();
        double genSum = 0.0;
        double acSum = 0.0;
        double pcSum = 0.0;
        for (BloodGlucoseRecord entry : readings) {
            // readings outside 20..600 are left out of every tally
            if (!(entry.getGlucoseValue() < 20.0) && !(entry.getGlucoseValue() > 600.0)) {
                // Readings with a meal context other than AC, PC or General are not tallied into
                // any bucket or the overall mean.
                switch (entry.getMealContext()) {
                    case AC:
                        acSum += entry.getGlucoseValue();
                        tallyBucket(acMin, acMax, entry.getGlucoseValue(), acStats);
                        break;
                    case PC:
                        pcSum += entry.getGlucoseValue();
                        tallyBucket(pcMin, pcMax, entry.getGlucoseValue(), pcStats);
                        break;
                    case General:
                        genSum += entry.getGlucoseValue();
                        tallyBucket(genMin, genMax, entry.getGlucoseValue(), genStats);
                        break;
                }
            }
        }
        // All is built from the three bucket counts rather than from the reading list, so readings
        // skipped by the range check or the meal switch appear in no count. For example, bucket
        // totals of 3 AC, 2 PC and 5 General give All a fourth slot of 10.
        int total = (int) (acStats.getFourthValue() + pcStats.getFourthValue() + genStats.getFourthValue());
        int lows = (int) (acStats.getFirstValue() + pcStats.getFirstValue() + genStats.getFirstValue());
        int inRange = (int) (acStats.getSecondValue() + pcStats.getSecondValue() + genStats.getSecondValue());
        int highs = (int) (acStats.getThirdValue() + pcStats.getThirdValue() + genStats.getThirdValue());
        allStats.setFourthValue(total);
        allStats.setFirstValue(lows);
        allStats.setSecondValue(inRange);
        allStats.setThirdValue(highs);
        double value = 0.0;
        if (acStats.getFourthValue() > 0.0) {
            value = roundedRatio(acSum, acStats.getFourthValue(), 1);
        }
        acStats.setFifthValue(value);
        value = 0.0;
        if (pcStats.getFourthValue() > 0.0) {
            value = roundedRatio(pcSum, pcStats.getFourthValue(), 1);
        }
        pcStats.setFifthValue(value);
        value = 0.0;
        if (genStats.getFourthValue() > 0.0) {
            value = roundedRatio(genSum, genStats.getFourthValue(), 1);
        }
        genStats.setFifthValue(value);
        // The overall mean divides the combined sum by the combined count, so buckets are weighted
        // by size. An AC mean of 100 over 3 readings and a General value of 130 over 1 reading
        // give 430 / 4 = 107.5, not 115.
        allStats.setFifthValue(total > 0 ? roundedRatio(acSum + pcSum + genSum, total, 1) : 0.0);
        HashMap<MeasureFilter, FiveValueSet> result = new HashMap<>();
        result.put(MeasureFilter.AC, acStats);
        result.put(MeasureFilter.PC, pcStats);
        result.put(MeasureFilter.Gen, genStats);
        result.put(MeasureFilter.All, allStats);
        return result;
    }

    /**
     * Returns null when there are no readings. Otherwise the first three slots count low, normal
     * and high readings, and the fourth holds their total. The fifth, sixth and seventh hold the
     * mean systolic, diastolic and pulse, rounded to whole numbers. Unlike the glucose summary, no
     * reading is dropped by a value range.
     */
    public SevenValueSet getBloodPressureSummary(Date from, Date to, Context ctx, boolean demo) {
        double systolicSum;
        double diastolicSum;
        double pulseSum;
        List<BloodPressureRecord> readings = getBloodPressureReadings(from, to, demo);
        if (readings.size() == 0) return null;
        int sysMin = ((Integer) PreferenceUtils.getPreference(ctx, "SYS_TARGET_LOW", HealthRangeDefaults.sysTargetLow)).intValue();
        int sysMax = ((Integer) PreferenceUtils.getPreference(ctx, "SYS_TARGET_HIGH", HealthRangeDefaults.sysTargetHigh)).intValue();
        int diaMin = ((Integer) PreferenceUtils.getPreference(ctx, "DIA_TARGET_LOW", HealthRangeDefaults.diaTargetLow)).intValue();
        int diaMax = ((Integer) PreferenceUtils.getPreference(ctx, "DIA_TARGET_HIGH", HealthRangeDefaults.diaTargetHigh)).intValue();
        SevenValueSet stats = new SevenValueSet();
        systolicSum = 0.0;
        diastolicSum = 0.0;
        pulseSum = 0.0;
        for (BloodPressureRecord entry : readings) {
            tallyBloodPressure(sysMin, sysMax, entry.getSystolic(), diaMin, diaMax, entry.getDiastolic(), stats);
            systolicSum += entry.getSystolic();
            diastolicSum += entry.getDiastolic();
            pulseSum += entry.getPulse();
        }
        double value = 0.0;
        if (stats.getFourthValue() > 0.0) {
            // For example, systolic values 118, 121 and 125 sum to 364, and 364 / 3 = 121.33,
            // which rounds to 121.
            value = roundedRatio(systolicSum, stats.getFourthValue(), 0);
        }
        stats.setFifthValue(value);
        value = 0.0;
        if (stats.getFourthValue() > 0.0) {
            value = roundedRatio(diastolicSum, stats.getFourthValue(), 0);
        }
        stats.setSixthValue(value);
        value = 0.0;
        if (stats.getFourthValue() > 0.0) {
            value = roundedRatio(pulseSum, stats.getFourthValue(), 0);
        }
        stats.setSeventhValue(value);
        return stats;
    }

    /**
     * Reads only BG-coded rows, through queryRecordsSorted with sorting on. Each row keeps its id,
     * its time and value1 as glucose. The meal context comes from MeasureUtils.getMealType, not
     * from the categoryOf mapping in ReadingRepository.
     */
    public List<BloodGlucoseRecord> getGlucoseReadings(Date from, Date to, boolean demo) {
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        String tag = String.valueOf(app.model.MeasureType.BG.getCode());
        List<MeasureRecord> rows = dao.queryRecordsSorted(tag, fromStr, toStr, demo, true);
        List<BloodGlucoseRecord> out = new ArrayList<>();
        for (MeasureRecord row : rows) {
            BloodGlucoseRecord item = new BloodGlucoseRecord();
            item.setRecordId(row.getId());
            item.setMeasuredAt(new Date(row.getTimestamp()));
            item.setGlucoseValue(row.getValue1());
            // The meal context is stored in value4 of the row.
            item.setMealContext(MeasureUtils.getMealType((int) row.getValue4()));
            out.add(item);
        }
        return out;
    }

    /**
     * Reads only SpO2-coded rows with sorting on, keeping id, time, oxygen saturation and pulse
     * rate.
     */
    public List<PulseOximeterRecord> getSpO2Readings(Date from, Date to, boolean demo) {
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        String tag = String.valueOf(app.model.MeasureType.SpO2.getCode());
        List<MeasureRecord> rows = dao.queryRecordsSorted(tag, fromStr, toStr, demo, true);
        List<PulseOximeterRecord> out = new ArrayList<>();
        for (MeasureRecord row : rows) {
            PulseOximeterRecord item = new PulseOximeterRecord();
            item.setRecordId(row.getId());
            item.setMeasuredAt(new Date(row.getTimestamp()));
            // SpO2 is stored in value1 and pulse rate in value2. Both are
            // truncated to int.
            item.setSpo2((int) row.getValue1());
            item.setPulseRate((int) row.getValue2());
            out.add(item);
        }
        return out;
    }

    /**
     * Reads BP-coded rows with sorting on; getBloodPressureSummary tallies these. Rhythm and
     * irregular flags are not filled here.
     */
    public List<BloodPressureRecord> getBloodPressureReadings(Date from, Date to, boolean demo) {
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        String tag = String.valueOf(app.model.MeasureType.BP.getCode());
        List<MeasureRecord> rows = dao.queryRecordsSorted(tag, fromStr, toStr, demo, true);
        List<BloodPressureRecord> out = new ArrayList<>();
        for (MeasureRecord row : rows) {
            BloodPressureRecord item = new BloodPressureRecord();
            item.setRecordId(row.getId());
            item.setMeasuredAt(new Date(row.getTimestamp()));
            item.setSystolic(row.getValue1());
            item.setDiastolic(row.getValue2());
            item.setPulse(row.getValue3());
            out.add(item);
        }
        return out;
    }

    /**
     * Queries only the Ear type code, so temperature rows stored under other codes are not
     * returned; value1 becomes the temperature.
     */
    public List<TemperatureRecord> getEarReadings(Date from, Date to, boolean demo) {
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        String tag = String.valueOf(app.model.MeasureType.Ear.getCode());
        List<MeasureRecord> rows = dao.queryRecordsSorted(tag, fromStr, toStr, demo, true);
        List<TemperatureRecord> out = new ArrayList<>();
        for (MeasureRecord row : rows) {
            TemperatureRecord item = new TemperatureRecord();
            item.setRecordId(row.getId());
            item.setMeasuredAt(new Date(row.getTimestamp()));
            item.setTemperature(row.getValue1());
            out.add(item);
        }
        return out;
    }

    public List<WeightRecord> getWeightReadings(Date from, Date to, boolean demo) {
        String fromStr = from == null ? "" : DateUtils.startOfDayMillis(from);
        String toStr = to == null ? "" : DateUtils.endOfDayMillis(to);
        String tag = String.valueOf(app.model.MeasureType.BodyWeight.getCode());
        // Weight uses the time-based query rather than the sorted one used by the other readers.
        // Weight comes from value1 and BMI from value3.
        List<MeasureRecord> rows = dao.queryRecordsByTime(tag, fromStr, toStr, demo);
        // Body fat and the subtitle-based fields are not filled here, unlike the conversion in
        // ReadingRepository.
        List<WeightRecord> out = new ArrayList<>();
        for (MeasureRecord row : rows) {
            WeightRecord item = new WeightRecord();
            item.setRecordId(row.getId());
            item.setMeasuredAt(new Date(row.getTimestamp()));
            item.setWeight(row.getValue1());
            item.setBmi(row.getValue3());
            out.add(item);
        }
        return out;
    }
}
