/*
 * Imports meter results through MeasureRepository and reads them back from medical_record. It
 * checks a glucose count and its duplicate lookup, maps each thermometer site to its own record
 * type, and round-trips blood pressure rhythm status through ReadingRepository. setUp registers
 * one device and fetches it for every import.
 */
package com.cyrobex.tdlink.mp.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.lab.chart.model.CountResult;
import app.lab.chart.model.MeasurementResult;
import app.lab.chart.model.SampleRecord;
import app.model.HeartRateStatus;
import app.model.MeasurementType;
import app.model.Patient;
import app.model.TemperatureSite;

import com.cyrobex.tdlink.mp.common.ImportResult;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.entity.DeviceInfo;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.util.FreshDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MeasureRepositoryTest {

    private Context context;
    private SQLiteDatabase db;
    private MeasureRepository repository;
    private DeviceInfo device;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = FreshDatabase.open(context);
        repository = new MeasureRepository(db, false, context);
        repository.addDeviceIfAbsent("00:11:22:33:44:55", "4279", "SN0001", 1);
        // Adding the same device twice checks that addDeviceIfAbsent keeps a single entry, and the
        // first test asserts a count of 1.
        repository.addDeviceIfAbsent("00:11:22:33:44:55", "4279", "SN0001", 1);
        // Looked up under the MAC with "_1" appended, the same key countDevicesByMac is given
        // below.
        device = repository.getDeviceByMac("00:11:22:33:44:55_1");
    }

    @Test
    public void meterResultIsStoredOnceAndFoundAgainAsDuplicate() {
        assertEquals(1, repository.countDevicesByMac("00:11:22:33:44:55_1"));
        Date measured = new Date(1700000000000L);
        CountResult result = new CountResult(Collections.singletonList(new int[]{126, 1}), measured,
                Patient.CurrentUser, false, 126, 0, MeasurementType.AC, MeasurementType.General, 0);

        // A null result stores nothing and returns NoNeedImport. The real result then gives
        // exactly one row.
        assertEquals(ImportResult.NoNeedImport, repository.importResult(context, null, device, UploadManager.getTimeSettings(context), false, 2));
        assertEquals(ImportResult.ImportSuccess, repository.importResult(context, result, device, UploadManager.getTimeSettings(context), false, 2));

        // Expected row: type 1, the measured time in milliseconds, value 126, the AC code in
        // value_4 and the device's result code as its profile. raw_data is "126,1", the raw ints
        // joined by a comma, isdemo is 0 and extension_id is 2, the last argument to importResult.
        try (Cursor c = db.rawQuery("SELECT m_type, m_datetime, value_1, value_4, meter_profile_id, raw_data, isdemo, extension_id FROM medical_record", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertEquals(measured.getTime(), c.getLong(1));
            assertEquals(126.0, c.getDouble(2), 0);
            assertEquals(MeasurementType.AC.getCode(), c.getInt(3));
            assertEquals(device.getResultCode(), c.getInt(4));
            assertEquals("126,1", c.getString(5));
            assertEquals(0, c.getInt(6));
            assertEquals(2, c.getInt(7));
        }
        MedicalRecordDao dao = new MedicalRecordDao(db);
        // A match needs the same type, value and time: 127 gives 0, and so does true as the second
        // argument for the same reading.
        assertEquals(1, dao.hasMatchingRecord("1", false, 126, 0, 0, measured.getTime()));
        assertEquals(0, dao.hasMatchingRecord("1", false, 127, 0, 0, measured.getTime()));
        assertEquals(0, dao.hasMatchingRecord("1", true, 126, 0, 0, measured.getTime()));
    }

    @Test
    public void eachThermometerSiteIsStoredUnderItsOwnTypeInSiteOrder() {
        for (TemperatureSite site : TemperatureSite.values()) {
            // Each time is offset by the site's code, so ordering by m_datetime returns the rows
            // in site order.
            repository.importResult(context, new MeasurementResult(Collections.singletonList(new int[]{365}),
                    new Date(1700000000000L + site.getCode()), Patient.CurrentUser, site, false, 36.5, 0), device, null, false, 1);
        }
        try (Cursor c = db.rawQuery("SELECT m_type FROM medical_record ORDER BY m_datetime", null)) {
            for (TemperatureSite site : TemperatureSite.values()) {
                c.moveToNext();
                // The stored type is 60 plus the site code; a site with code 2 would be stored as
                // type 62.
                assertEquals(site.name(), 60 + site.getCode(), c.getInt(0));
            }
        }
    }

    /**
     * Clears the table first, so the single row found afterwards is this reading. It imports
     * 128/84 with the given pulse and status, then reads the rhythm back through
     * ReadingRepository.
     */
    private HeartRateStatus storedRhythm(HeartRateStatus status, int pulse) {
        db.delete("medical_record", null, null);
        repository.importResult(context, new SampleRecord(Collections.singletonList(new int[]{128, 84, pulse}), new Date(),
                Patient.CurrentUser, 128, 84, 0, pulse, false, status, Patient.CurrentUser), device, null, false, 1);
        int id;
        try (Cursor c = db.rawQuery("SELECT _id FROM medical_record", null)) {
            c.moveToFirst();
            id = c.getInt(0);
        }
        return ((BloodPressureRecord) new ReadingRepository(db, false).getReading(id, false)).getRhythmType();
    }

    @Test
    public void bloodPressureRhythmReadsBackAsStored() {
        // The same status reads back for a fast pulse of 120 and a slow one of 45. The other
        // statuses use a pulse of 80.
        assertEquals(HeartRateStatus.Tachycardia_or_Bradycardia, storedRhythm(HeartRateStatus.Tachycardia_or_Bradycardia, 120));
        assertEquals(HeartRateStatus.Tachycardia_or_Bradycardia, storedRhythm(HeartRateStatus.Tachycardia_or_Bradycardia, 45));
        assertEquals(HeartRateStatus.IHB, storedRhythm(HeartRateStatus.IHB, 80));
        assertEquals(HeartRateStatus.Varied_Heart_Rate, storedRhythm(HeartRateStatus.Varied_Heart_Rate, 80));
        assertEquals(HeartRateStatus.Atrail_Fibrillation, storedRhythm(HeartRateStatus.Atrail_Fibrillation, 80));
    }
}
