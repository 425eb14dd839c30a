/*
 * Manages account settings, demo measurement data and the list of health system entries over one
 * SQLite database, through four DAOs built in the constructor and shared by the process-wide
 * instance from getInstance. generateDemoRecords produces the demo data. computeDemoDays turns two
 * stored preference timestamps into a position in a 30-day cycle and a day count, and the three
 * build methods walk that cycle over the ChartLabels tables and insert dated records. Settings
 * flow both ways: saveConfig stores typed values as ConfigInfo rows, getConfigValues reads them
 * back by mode, and syncPreferences copies them into preferences. The context field must be set by
 * setDemoMode or generateDemoRecords before weight records are built, since their BMI is computed
 * from it.
 */
package com.cyrobex.tdlink.mp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.model.MeasureType;

import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.dao.HealthSystemUrlDao;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.dao.MeterProfileDao;
import com.cyrobex.tdlink.mp.dao.SettingDao;
import com.cyrobex.tdlink.mp.entity.ConfigInfo;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.entity.SecurityInfo;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccountRepository {

    private SettingDao settingDao;
    private static AccountRepository instance = null;
    private HealthSystemUrlDao healthSystemUrlDao;
    private MedicalRecordDao medicalRecordDao;
    private MeterProfileDao meterProfileDao;
    /**
     * Set by setDemoMode and generateDemoRecords and read by buildTimedRecords for the BMI of
     * weight records; it stays null until one of them runs.
     */
    private Context context;

    /**
     * All four DAOs share the given database; hasDemo is passed only to the meter profile DAO.
     */
    public AccountRepository(SQLiteDatabase db, boolean hasDemo) {
        settingDao = new SettingDao(db);
        healthSystemUrlDao = new HealthSystemUrlDao(db);
        medicalRecordDao = new MedicalRecordDao(db);
        meterProfileDao = new MeterProfileDao(db, hasDemo);
    }

    /**
     * Returns two values. Element 0 is a cycle day in the repeating 30-day demo table, derived
     * from the days between the creation date and the last demo update. Element 1 is the number of
     * days to fill: the days from that update to now, less one.
     */
    private int[] computeDemoDays(Context context) {
        int days[] = new int[2];
        Calendar demoDate = Calendar.getInstance();
        Calendar createDate = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();

        Long demoUpdatedDate = Long.valueOf(PreferenceUtils.getPreference(context, "DEMO_UPDATED_DATE", (Long) (-1L)).toString());
        // Without a stored update date, the demo is treated as last updated 30 days ago, so the
        // day count is taken over the last 30 days.
        if (demoUpdatedDate == -1L)
            demoDate.add(Calendar.DATE, -30);
        else
            demoDate.setTimeInMillis(demoUpdatedDate);
        // A missing creation date (-1) is used as is, as a time just before the epoch.
        Long createdDate = Long.valueOf(PreferenceUtils.getPreference(context, "DEMO_CREATE_DATE", (Long) (-1L)).toString());
        createDate.setTimeInMillis(createdDate);

        // Example: a gap of 45 days gives (44 % 30) + 1 = 15, and a gap of 30 gives (29 % 30) + 1
        // = 30. The minus one and plus one keep day 30 from wrapping to 0.
        days[0] = ((int) DateUtils.daysBetween(createDate.getTime(), demoDate.getTime()) - 1) % 30 + 1;
        days[1] = (int) DateUtils.daysBetween(demoDate.getTime(), currentDate.getTime()) - 1;
        // A zero day count is raised to one when the update fell on an earlier calendar day, so
        // today's records are still generated: the build loops then run once, with i = 0.
        if (days[1] == 0 && (demoDate.get(Calendar.YEAR) < currentDate.get(Calendar.YEAR)
                || (demoDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                && demoDate.get(Calendar.DAY_OF_YEAR) < currentDate.get(Calendar.DAY_OF_YEAR))))
            days[1] = 1;

        return days;
    }

    /**
     * Generates glucose demo records for demoRecords days ending today, oldest first, starting at
     * cycle day currentDate. Each day takes every ChartLabels glucose row whose slot id equals
     * that day, and all rows are inserted in one batch at the end.
     */
    private void buildGlucoseRecords(int currentDate, int demoRecords, boolean isDemo) {
        List<MeasureRecord> records = new ArrayList<>();
        int glucoseCount = ChartLabels.glucoseSlotIds.length;
        // i is the number of days before today for this pass, so i = 0 is today.
        for (int i = demoRecords - 1; i >= 0; i--) {
            for (int j = 0; j < glucoseCount; j++) {
                if (ChartLabels.glucoseSlotIds[j] == currentDate) {
                    // When isDemo is set, skip glucose values above 200.
                    if (isDemo && ChartLabels.glucoseValues[j] > 200)
                        continue;

                    MeasureRecord record = new MeasureRecord();
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, i * -1);
                    String time = ChartLabels.glucoseTimes[j];
                    // Times are read as fixed-position HH:mm:ss text: characters 0-1 give the
                    // hour, 3-4 the minute and 6-7 the second.
                    cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                    cal.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                    cal.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                    cal.set(Calendar.MILLISECOND, 0);
                    record.setMeasureType(MeasureType.BG.getCode());
                    record.setTimestamp(cal.getTimeInMillis());
                    record.setValue1(ChartLabels.glucoseValues[j]);
                    record.setValue2(0);
                    record.setValue3(0);
                    // value4 holds the code of the row's glucose type; value2 and value3 are
                    // unused for glucose.
                    record.setValue4(ChartLabels.glucoseTypes[j].getCode());
                    record.setMeterProfileId(0);
                    record.setRecStatus(1);
                    // demoFlag 1 marks each generated row as demo data, and meter profile id 0
                    // ties it to no device.
                    record.setDemoFlag(1);
                    record.setExtensionId(1);
                    records.add(record);
                } else if (ChartLabels.glucoseSlotIds[j] > currentDate) {
                    break;
                }
            }
            // Advances to the next cycle day and wraps after 30: 29 becomes 30 through the zero
            // check, and 30 becomes 1.
            currentDate++;
            currentDate = currentDate % 30;
            if (currentDate == 0) {
                currentDate = 30;
            }
        }

        medicalRecordDao.insertRecords(records);
    }

    /**
     * Same day walk as buildGlucoseRecords over the pressure table, without the value filter;
     * value1, value2 and value3 take the row's average, max and min values.
     */
    private void buildPressureRecords(int currentDate, int demoRecords, boolean isDemo) {
        List<MeasureRecord> listMs = new ArrayList<>();
        int pressureCount = ChartLabels.pressureSlotIds.length;
        for (int i = demoRecords - 1; i >= 0; i--) {
            for (int j = 0; j < pressureCount; j++) {
                if (ChartLabels.pressureSlotIds[j] == currentDate) {
                    MeasureRecord ms = new MeasureRecord();
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, i * -1);
                    String time = ChartLabels.pressureTimes[j];
                    cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                    cal.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                    cal.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                    cal.set(Calendar.MILLISECOND, 0);
                    ms.setMeasureType(MeasureType.BP.getCode());
                    ms.setTimestamp(cal.getTimeInMillis());
                    ms.setValue1(ChartLabels.pressureAvgValues[j]);
                    ms.setValue2(ChartLabels.pressureMaxValues[j]);
                    ms.setValue3(ChartLabels.pressureMinValues[j]);
                    ms.setValue4(0);
                    ms.setMeterProfileId(0);
                    ms.setRecStatus(1);
                    ms.setDemoFlag(1);
                    ms.setExtensionId(1);
                    listMs.add(ms);
                    // A matching row continues the scan and a lower id is skipped; the first
                    // higher id ends the day's scan, which again relies on ascending ids.
                    continue;
                }
                if (ChartLabels.pressureSlotIds[j] <= currentDate)
                    continue;
                break;
            }

            currentDate++;
            currentDate = currentDate % 30;
            if (currentDate == 0) {
                currentDate = 30;
            }
        }

        medicalRecordDao.insertRecords(listMs);
    }

    /**
     * Same day walk over the timed table. flag selects the measure type and value columns: 0 gives
     * weight with BMI, 1 gives SpO2 and 2 gives ear temperature. Any other flag leaves the type
     * and values unset.
     */
    private void buildTimedRecords(int currentDate, int demoRecords, boolean isDemo, int flag) {
        List<MeasureRecord> records = new ArrayList<MeasureRecord>();
        int slotCount = ChartLabels.timedSlotIds.length;
        for (int i = demoRecords - 1; i >= 0; i--) {
            for (int j = 0; j < slotCount; j++) {
                if (ChartLabels.timedSlotIds[j] == currentDate) {
                    MeasureRecord ms = new MeasureRecord();
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, i * -1);
                    String time = ChartLabels.timedTimes[j];
                    cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(((String) time).substring(0, 2)));
                    cal.set(Calendar.MINUTE, Integer.valueOf(((String) time).substring(3, 5)));
                    cal.set(Calendar.SECOND, Integer.valueOf(((String) time).substring(6, 8)));
                    cal.set(Calendar.MILLISECOND, 0);
                    switch (flag)
                    {
                        case 0:
                        {
                            ms.setMeasureType(MeasureType.BodyWeight.getCode());
                            ms.setValue1(ChartLabels.weights[j]);
                            ms.setValue2(0);
                            // BMI is computed from the context field, so that field must already
                            // be set, as generateDemoRecords does before calling this.
                            ms.setValue3(MeasureUtils.calculateBmi(context, ChartLabels.weights[j]));
                            break;

                        }
                        case 1:
                        {
                            ms.setMeasureType(MeasureType.SpO2.getCode());
                            ms.setValue1(ChartLabels.spo2Values[j]);
                            ms.setValue2(ChartLabels.spo2MaxValues[j]);
                            ms.setValue3(0);
                            break;

                        }
                        case 2:
                        {
                            ms.setMeasureType(MeasureType.Ear.getCode());
                            ms.setValue1(ChartLabels.earTemps[j]);
                            ms.setValue2(0);
                            ms.setValue3(0);
                            break;
                        }
                    }



                    ms.setTimestamp(cal.getTimeInMillis());
                    ms.setValue4(0);
                    ms.setMeterProfileId(0);
                    ms.setRecStatus(1);
                    ms.setDemoFlag(1);
                    ms.setExtensionId(1);
                    records.add(ms);
                    continue;
                }
                if (ChartLabels.timedSlotIds[j] <= currentDate)
                    continue;
                break;
            }

            currentDate++;
            currentDate = currentDate % 30;
            if (currentDate == 0) {
                currentDate = 30;
            }
        }

        medicalRecordDao.insertRecords(records);
    }

    /**
     * Demo data counts as present once DEMO_UPDATED_DATE holds a value other than -1.
     */
    private boolean hasDemoData(Context context) {
        Long demoUpdatedDate = Long.valueOf(PreferenceUtils.getPreference(context, "DEMO_UPDATED_DATE", (Long) (-1L)).toString());
        return demoUpdatedDate != -1L;
    }

    /**
     * Creates the shared repository on the first call; later calls return it and ignore their db
     * and hasDemo arguments. synchronized keeps two concurrent first calls from building two
     * instances.
     */
    public static synchronized AccountRepository getInstance(SQLiteDatabase db, boolean hasDemo) {
        if (instance == null) {
            instance = new AccountRepository(db, hasDemo);
        }
        return instance;
    }

    /**
     * Removes records and meter profiles selected by isDemo through the DAOs, and stores the
     * context for later BMI calculations.
     */
    public void setDemoMode(Context context, boolean isDemo) {
        this.context = context;
        medicalRecordDao.deleteAllByDemo(isDemo);
        meterProfileDao.clearMeterProfiles(isDemo);
    }

    /**
     * Reads the demo state and day range before any insert, then fills glucose, pressure and the
     * three timed kinds, in that order and for the same days. DEMO_UPDATED_DATE is read here but
     * not written.
     */
    public void generateDemoRecords(Context context) {
        this.context = context;

        boolean isDemo = hasDemoData(context);
        int[] days = computeDemoDays(context);

        // isDemo is true when an update date is stored, which makes the glucose pass drop its high
        // values.
        buildGlucoseRecords(days[0], days[1], isDemo);

        buildPressureRecords(days[0], days[1], isDemo);

        for (int i = 0; i < 3; i++) {
            buildTimedRecords(days[0], days[1], isDemo, i);
        }
    }

    /**
     * Returns the stored health system entries, filtered by the country of the current locale.
     * Tokens are lowercased before comparison, so the loop's matching ignores case.
     */
    public List<SecurityInfo> getAvailableHealthSystems(Context context) {
        Locale currentLocale = context.getResources().getConfiguration().locale;
        List<SecurityInfo> systemUrls = healthSystemUrlDao.getAllHealthSystemUrls();
        Iterator<SecurityInfo> iterator = systemUrls.iterator();
        while (iterator.hasNext()) {
            SecurityInfo url = iterator.next();
            String token = url.getToken().toLowerCase(Locale.US);

            // For the Taiwan country code, the condition reduces to keeping every entry except the
            // one whose token equals regionNames[6]. The China and regionNames[5] checks cannot
            // change the result inside this branch.
            if (currentLocale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                if (currentLocale.getCountry().equals(Locale.CHINA.getCountry())
                        || (currentLocale.getCountry().equals(Locale.TAIWAN.getCountry())
                        || !AppConstants.regionNames[5].toLowerCase(Locale.US).equals(token))
                        && !AppConstants.regionNames[6].toLowerCase(Locale.US).equals(token))
                    continue;
            } else {
                // Outside Taiwan, the empty branches fall through to removal. Entries whose token
                // matches regionNames[11] to [16] are removed, and every other entry is kept by
                // continue.
                if (AppConstants.regionNames[11].toLowerCase(Locale.US).equals(token))
                    ;
                else if (AppConstants.regionNames[12].toLowerCase(Locale.US).equals(token))
                    ;
                else if (AppConstants.regionNames[13].toLowerCase(Locale.US).equals(token))
                    ;
                else if (AppConstants.regionNames[14].toLowerCase(Locale.US).equals(token))
                    ;
                else if (AppConstants.regionNames[15].toLowerCase(Locale.US).equals(token))
                    ;
                else if (AppConstants.regionNames[16].toLowerCase(Locale.US).equals(token))
                    ;
                else
                    continue;
            }
            iterator.remove();
        }

        // Outside Taiwan, the first entry whose token equals this fixed string is also removed;
        // unlike the loop above, this comparison is exact and case-sensitive.
        if (!currentLocale.getCountry().equals(Locale.TAIWAN.getCountry())) {
            int index = -1;
            for (int i = 0; i < systemUrls.size(); i++) {
                if (systemUrls.get(i).getToken().equals("福爾氧生村")) {
                    index = i;
                    break;
                }
            }
            if (index != -1)
                systemUrls.remove(index);
        }
        return systemUrls;
    }

    /**
     * For each setting whose model is in models, collects one field chosen by mode: 0 interval, 1
     * version, 2 weight, 3 data. Models with no setting are absent from the map, so get returns
     * null for them.
     */
    public Map<String, Object> getConfigValues(List<String> models, int mode) {
        List<ConfigInfo> configs = settingDao.getAllSettings();
        Map<String, Object> dic = new HashMap<>();
        for (ConfigInfo config : configs) {
            if (!models.contains(config.getModel()))
                continue;
            // With mode -1, the parameter is overwritten by the first matching setting's mode, and
            // that mode is then applied to every later setting as well.
            if (mode == -1)
                mode = config.getMode();

            // A mode outside 0..3 stores a plain Object for the model.
            Object obj = new Object();
            switch (mode) {
                case 0:
                    obj = config.getInterval();
                    break;
                case 1:
                    obj = config.getVersion();
                    break;
                case 2:
                    obj = config.getWeight();
                    break;
                case 3:
                    obj = config.getData();
                    break;
            }

            // A model that appears in more than one setting keeps the value of the last one read.
            dic.put(config.getModel(), obj);
        }

        return dic;
    }

    /**
     * Turns each map entry into a ConfigInfo whose mode records the value type. Boolean becomes
     * mode 0 with 1 or 0, Integer mode 0, String mode 1 and Float mode 2. Any other type, null
     * included, gives a setting with only the model set. Example: AGE 45 becomes mode 0 with
     * interval 45.
     */
    public void saveConfig(Map<String, ?> dic) {
        List<ConfigInfo> configs = new ArrayList<>();
        for (String key : dic.keySet()) {
            Object value = dic.get(key);
            ConfigInfo config = new ConfigInfo();
            config.setModel(key);
            if (value instanceof Boolean) {
                config.setMode(0);
                config.setInterval(((Boolean) value).booleanValue() ? 1 : 0);
            } else if (value instanceof Integer) {
                config.setMode(0);
                config.setInterval((Integer) value);
            } else if (value instanceof String) {
                config.setMode(1);
                config.setVersion((String) value);
            } else if (value instanceof Float) {
                config.setMode(2);
                config.setWeight((Float) value);
            }
            configs.add(config);
        }
        settingDao.saveSettings(configs);
    }

    /**
     * Copies settings into preferences in two groups: the first six keys are read with mode 1, as
     * versions, and the rest with mode 0, as intervals.
     */
    public void syncPreferences(Context context) {
        List<String> keys = new ArrayList<>();
        keys.add("GENDER_TYPE");
        keys.add("WEIGHT_UNIT");
        keys.add("GLUCOSE_UNIT");
        keys.add("PRESSURE_UNIT");
        keys.add("SHEALTH_SW");
        keys.add("SHEALTH_AUTO_SW");
        Map<String, Object> values = getConfigValues(keys, 1);
        PreferenceUtils.setPreference(context, "GENDER_TYPE", values.get("GENDER_TYPE"));
        PreferenceUtils.setPreference(context, "WEIGHT_UNIT", values.get("WEIGHT_UNIT"));
        PreferenceUtils.setPreference(context, "GLUCOSE_UNIT", values.get("GLUCOSE_UNIT"));
        PreferenceUtils.setPreference(context, "PRESSURE_UNIT", values.get("PRESSURE_UNIT"));
        PreferenceUtils.setPreference(context, "SHEALTH_SW", values.get("SHEALTH_SW"));
        PreferenceUtils.setPreference(context, "SHEALTH_AUTO_SW", values.get("SHEALTH_AUTO_SW"));

        // Both collections are cleared so the second group starts empty.
        values.clear();
        keys.clear();

        keys.add("USER_NO");
        keys.add("AGE");
        keys.add("HEIGHT");
        keys.add("AC_TARGET_LOW");
        keys.add("AC_TARGET_HIGH");
        keys.add("PC_TARGET_LOW");
        keys.add("PC_TARGET_HIGH");
        keys.add("GEN_TARGET_LOW");
        keys.add("GEN_TARGET_HIGH");
        keys.add("SYS_TARGET_LOW");
        keys.add("SYS_TARGET_HIGH");
        keys.add("DIA_TARGET_LOW");
        keys.add("DIA_TARGET_HIGH");
        keys.add("WEIGHT_TARGET");

        values = getConfigValues(keys, 0);
        // USER_NO and AGE fall back to 0 and 45 when no setting exists; the other keys are passed
        // on even when their value is null.
        PreferenceUtils.setPreference(context, "USER_NO", values.get("USER_NO") == null ? Integer.valueOf(0) : values.get("USER_NO"));
        PreferenceUtils.setPreference(context, "AGE", values.get("AGE") == null ? Integer.valueOf(45) : values.get("AGE"));
        PreferenceUtils.setPreference(context, "HEIGHT", values.get("HEIGHT"));
        PreferenceUtils.setPreference(context, "AC_TARGET_LOW", values.get("AC_TARGET_LOW"));
        PreferenceUtils.setPreference(context, "AC_TARGET_HIGH", values.get("AC_TARGET_HIGH"));
        PreferenceUtils.setPreference(context, "PC_TARGET_LOW", values.get("PC_TARGET_LOW"));
        PreferenceUtils.setPreference(context, "PC_TARGET_HIGH", values.get("PC_TARGET_HIGH"));
        PreferenceUtils.setPreference(context, "GEN_TARGET_LOW", values.get("GEN_TARGET_LOW"));
        PreferenceUtils.setPreference(context, "GEN_TARGET_HIGH", values.get("GEN_TARGET_HIGH"));
        PreferenceUtils.setPreference(context, "SYS_TARGET_LOW", values.get("SYS_TARGET_LOW"));
        PreferenceUtils.setPreference(context, "SYS_TARGET_HIGH", values.get("SYS_TARGET_HIGH"));
        PreferenceUtils.setPreference(context, "DIA_TARGET_LOW", values.get("DIA_TARGET_LOW"));
        PreferenceUtils.setPreference(context, "DIA_TARGET_HIGH", values.get("DIA_TARGET_HIGH"));

        // WEIGHT_TARGET must exist as a setting, since its value is turned into text and parsed as
        // an integer. It is written only when greater than zero, so a 0 leaves the stored
        // preference unchanged.
        if (Integer.valueOf(values.get("WEIGHT_TARGET").toString()) > 0)
            PreferenceUtils.setPreference(context, "WEIGHT_TARGET", values.get("WEIGHT_TARGET"));
    }
}
