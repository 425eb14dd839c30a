/*
 * Turns device readings into measure records and stores them, and looks up, registers and updates
 * device profiles. toRecord picks the measure type and value columns from the runtime class of an
 * incoming Result. importResult then adds the demo flag and score and inserts the record. Device
 * lookups, searches and inserts go to the meter profile DAO, and a length of -1 is passed on as an
 * empty string. The constructor's context is kept for the BMI of weight records, apart from the
 * context passed to each call.
 */
package com.cyrobex.tdlink.mp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.lab.chart.model.CountResult;
import app.lab.chart.model.DateValueResult;
import app.lab.chart.model.ExtendedResult;
import app.lab.chart.model.MeasurementResult;
import app.lab.chart.model.Result;
import app.lab.chart.model.SampleRecord;
import app.model.HeartRateStatus;
import app.model.MeasureType;

import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.ImportResult;
import com.cyrobex.tdlink.mp.common.IntervalHours;
import com.cyrobex.tdlink.mp.common.MealPeriod;
import com.cyrobex.tdlink.mp.common.MeasureTiming;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.dao.MeterProfileDao;
import com.cyrobex.tdlink.mp.entity.DeviceInfo;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeasureRepository {

    private MedicalRecordDao medicalRecordDao;
    private MeterProfileDao meterProfileDao;
    /**
     * Used only for the BMI of weight records; the context arguments of toRecord and importResult
     * serve the preference reads instead.
     */
    private Context context;

    public MeasureRepository(SQLiteDatabase db, boolean hasDemo, Context context) {
        meterProfileDao = new MeterProfileDao(db, hasDemo);
        medicalRecordDao = new MedicalRecordDao(db);
        this.context = context;
    }

    /**
     * Builds one MeasureRecord from a device result. The branch is chosen by the runtime type of
     * the result. A type matching no branch yields a record with only meterProfileId, rawData and recStatus set.
     */
    public MeasureRecord toRecord(Context context, DeviceInfo device, Result result, Map<String, String> serialTypes) {

        MeasureRecord record = new MeasureRecord();
        // The device's result code is used as the meter profile id; findDeviceByResultCode matches
        // on this same code.
        record.setMeterProfileId(device.getResultCode());
        record.setRawData(result.joinValues());
        record.setRecStatus(0);

        if (result instanceof CountResult) {
            CountResult cr = (CountResult) result;
            record.setTimestamp(cr.getDate().getTime());
            record.setMeasureType(MeasureType.BG.getCode());
            record.setValue1(cr.getCount());
            record.setValue4(cr.getLowLevel().getCode());

            // The stored EAT_TIME float, or a default, is turned into hour intervals that place
            // the reading in a meal slot.
            IntervalHours hours = MeasureUtils.getTimeInterval((Float) PreferenceUtils.getPreference(context, "EAT_TIME", HealthRangeDefaults.defaultFloatOne));
            // Element 0 of the returned slot pair is written as value5 and element 1 as the
            // measure slot. Element 1 then selects the meal period below.
            int[] slotVal = MeasureUtils.getTimeSlot(cr.getLowLevel(), record.getTimestamp(), serialTypes, hours);
            record.setValue5(slotVal[0]);
            record.setMeasureSlot(slotVal[1]);

            MealPeriod period;
            // Offsets from BeforeBreakfast map the even steps 0, 2 and 4 to AC and the odd steps
            // 1, 3 and 5 to PC, then 6 to AM and 7 to PM. For example, a slot three above
            // BeforeBreakfast gives PC.
            switch (slotVal[1] - MeasureTiming.BeforeBreakfast.getCode()) {
                case 0:
                case 2:
                case 4:
                    period = MealPeriod.AC;
                    break;
                case 1:
                case 3:
                case 5:
                    period = MealPeriod.PC;
                    break;
                case 6:
                    period = MealPeriod.AM;
                    break;
                case 7:
                    period = MealPeriod.PM;
                    break;
                default:
                    // For an offset outside 0..7, the record is returned early and keeps
                    // slotVal[0] as its value5 instead of a period code.
                    return record;
            }

            // value5 is then replaced by the meal period code.
            record.setValue5(period.getCode());
        } else if (result instanceof SampleRecord) {
            SampleRecord lsr = (SampleRecord) result;
            record.setTimestamp(lsr.getDate().getTime());
            record.setMeasureType(MeasureType.BP.getCode());
            // value1 to value3 take the start, end and step values; value3 is also the figure
            // checked against the rate thresholds below.
            record.setValue1(lsr.getStartValue());
            record.setValue2(lsr.getEndValue());
            record.setValue3(lsr.getStepValue());

            if (lsr.getSampleType() == HeartRateStatus.Tachycardia_or_Bradycardia) {
                // The rate thresholds apply only to this status. A value3 from 51 to 109 leaves
                // value4 unset.
                if (record.getValue3() >= 110)
                    record.setValue4(2);
                else if (record.getValue3() <= 50)
                    record.setValue4(2);
            } else if (lsr.getSampleType() == HeartRateStatus.Varied_Heart_Rate) {
                record.setValue4(3);
            } else if (lsr.getSampleType() == HeartRateStatus.Atrail_Fibrillation) {
                record.setValue4(4);
            } else if (lsr.getSampleType() == HeartRateStatus.IHB) {
                record.setValue4(1);
            }

            // value5 is 1 when the sample is flagged and 0 otherwise.
            record.setValue5(lsr.isFlagged() ? 1 : 0);
        } else if (result instanceof ExtendedResult) {
            ExtendedResult ar = (ExtendedResult) result;
            record.setTimestamp(ar.getDate().getTime());
            record.setMeasureType(MeasureType.BodyWeight.getCode());
            record.setValue1(ar.getRatio());
            record.setValue2(ar.getMean());
            // BMI uses the constructor's context, not the context argument.
            record.setValue3(MeasureUtils.calculateBmi(this.context, ar.getRatio()));
            Log.e("8888", String.valueOf(MeasureUtils.calculateBmi(this.context, ar.getRatio())) + "|" + ar.getRatio() + "");
            int score;
            // A flagged result takes its score from the first element of the first value array and
            // stores both arrays joined, first then second, as raw data. value3 is replaced by the
            // sigma, dropping the BMI, and the measure slot is set to 1. Example: arrays {7, 2}
            // and {5} give raw {7, 2, 5} and score 7.
            if (ar.isFlagged()) {
                int[] part1 = (int[]) ar.getValues().get(0);
                int[] part2 = (int[]) ar.getValues().get(1);
                int[] raw = new int[part1.length + part2.length];
                int index = 0;
                for (int i = 0; i < part1.length; i++) {
                    raw[index++] = part1[i];
                }
                for (int i = 0; i < part2.length; i++) {
                    raw[index++] = part2[i];
                }
                score = part1[0];
                record.setRawData(ar.formatRow(raw));
                record.setMeasureSlot(1);
                record.setValue3(ar.getSigma());
            } else {
                // Otherwise the category is read as comma-separated integers and the tenth one is
                // the score, so it needs at least ten entries that each parse as an integer.
                String[] categorys = record.getCategory().split(",");
                List<Integer> categorysList = new ArrayList<>();
                for (int i = 0; i < categorys.length; i++) {
                    categorysList.add(Integer.valueOf(categorys[i]));
                }
                score = categorysList.get(9);
                if (device.getDeviceName().equals("2551")) {
                    record.setValue5(-1);
                } else if (device.getDeviceName().equals("2560")) {
                    // For this device, the raw data becomes the category, a tilde, and seven
                    // dash-separated figures, with the four decimals printed to one digit each.
                    record.setRawData(String.format("%s~%d-%.1f-%.1f-%.1f-%.1f-%d-%d", record.getCategory(), ar.getColumnIndex(), ar.getSpread(), ar.getUpper(), ar.getLower(), ar.getDeviation(), ar.getSampleCount(), ar.getRowIndex()));
                }
            }
            // The score is stored as the extension id, which importResult leaves in place for this
            // type.
            record.setExtensionId(score);
        } else if (result instanceof DateValueResult) {
            DateValueResult rvdr = (DateValueResult) result;
            record.setTimestamp(rvdr.getDate().getTime());
            record.setMeasureType(MeasureType.SpO2.getCode());
            record.setValue1(rvdr.getMinCount());
            record.setValue2(rvdr.getMaxCount());
        } else if (result instanceof MeasurementResult) {
            MeasurementResult vtr = (MeasurementResult) result;
            record.setTimestamp(vtr.getDate().getTime());
            MeasureType type;

            // Each unit maps to the matching temperature type (ForeHead to ForHead), and any other
            // unit becomes Children.
            switch (vtr.getUnit()) {
                case Ear:
                    type = MeasureType.Ear;
                    break;
                case ForeHead:
                    type = MeasureType.ForHead;
                    break;
                case Rectal:
                    type = MeasureType.Rectal;
                    break;
                case Armpit:
                    type = MeasureType.Armpit;
                    break;
                case Body:
                    type = MeasureType.Body;
                    break;
                case Room:
                    type = MeasureType.Room;
                    break;
                default:
                    type = MeasureType.Children;
                    break;
            }

            record.setMeasureType(type.getCode());
            record.setValue1(vtr.getMeasurement());
        }

        return record;
    }

    public DeviceInfo getDeviceByMac(String address) {
        DeviceInfo information = null;

        // A null or empty address returns null without a query.
        if (!TextUtils.isEmpty(address))
            information = meterProfileDao.getMeterProfileByMac(address);

        return information;
    }

    public List<DeviceInfo> searchDevices(String address, int length) {
        List<DeviceInfo> informationList = null;

        // -1 means no length and is passed to the DAO as an empty string.
        String lengthStr = "";
        if (length != -1)
            lengthStr = String.valueOf(length);

        // Returns null, not an empty list, when the address is empty.
        if (!TextUtils.isEmpty(address))
            informationList = meterProfileDao.searchMeterProfiles(address, lengthStr);

        return informationList;
    }

    public int countDevicesByMac(String address) {
        return meterProfileDao.countMeterProfilesByMac(address);
    }

    /**
     * Fetches all profiles with an empty address and length, then returns the first whose result
     * code matches; both -1 and no match give null.
     */
    public DeviceInfo findDeviceByResultCode(int code) {
        if (code == -1)
            return null;

        List<DeviceInfo> informationList = meterProfileDao.searchMeterProfiles("", "");

        for (int index = 0; index < informationList.size(); index++) {
            DeviceInfo information = informationList.get(index);
            if (information.getResultCode() == code)
                return informationList.get(index);
        }

        return null;
    }

    /**
     * Returns ImportSuccess when a record is inserted, and NoNeedImport when result is null.
     */
    public ImportResult importResult(Context context, Result result, DeviceInfo device, Map<String, String> serialTypes, boolean isDemo, int score) {

        ImportResult importResult = ImportResult.NoNeedImport;

        if (result != null) {
            MeasureRecord ms = toRecord(context, device, result, serialTypes);
            ms.setDemoFlag(isDemo ? 1 : 0);
            // ExtendedResult keeps the score toRecord took from its own data; every other type
            // takes the score argument.
            if (!(result instanceof ExtendedResult))
                ms.setExtensionId(score);
            medicalRecordDao.insertRecord(ms);
            importResult = ImportResult.ImportSuccess;
        }

        return importResult;
    }

    /**
     * Inserts a profile only when a search by code and length finds none. The serial joins code
     * and length with an underscore, so ABC and 4 give ABC_4, and it is the bare code when length
     * is -1.
     */
    public void addDeviceIfAbsent(String code, String name, String address, int length) {
        String lengthStr = "";
        if (length != -1)
            lengthStr = String.valueOf(length);
        List<DeviceInfo> informationList = meterProfileDao.searchMeterProfiles(code, lengthStr);
        if (informationList == null || informationList.size() == 0) {
            DeviceInfo information = new DeviceInfo();
            information.setDeviceName(name);
            information.setAddress(address);
            information.setSerial(code + (lengthStr.length() > 0 ? "_" : "") + lengthStr);
            information.setLength(length);
            meterProfileDao.insertMeterProfile(information);
        }
    }

    public void saveDevice(DeviceInfo information) {
        // Only a profile with a payload is written, through updateLastImport; null input is
        // ignored.
        if (information != null && information.getPayload() != null)
            meterProfileDao.updateLastImport(information);
    }
}
