/*
 * Tests the meter import path over Bluetooth under Robolectric. Each test makes a StandInMeter
 * serve one device, over RFCOMM or GATT. It then opens an ImportSession from ProtocolFactory and
 * lets MeterManager.createMeter choose a MeterConnection from what the session reads, or give
 * null. The session reports to a Handler on the main looper, which appends the arg1 of every
 * message with what 1 to a shared list. A test idles the main looper before comparing that list.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.lab.chart.ChartPanel;
import app.lab.chart.MeterConnection;
import app.lab.chart.model.CountResult;
import app.lab.chart.model.SampleRecord;
import app.meter.detect.MeterManager;
import app.model.MeasurementType;
import app.model.Patient;
import app.protocol.factory.ProtocolFactory;
import standin.StandInMeter;

/**
 * The import as ImportMeterRecordService joins it: a session to the stand-in meter, MeterManager
 * picks the handler, and the handler reads identity and records over the session.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportSessionTest {

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Filled only on the main looper, in the order the session sent the messages.
     */
    private final List<Integer> states = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any session is made, so the Bluetooth calls are
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    states.add(msg.arg1);
                }
            }
        };
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so two calls with the same arguments give
        // equal Dates for assertEquals.
        calendar.clear();
        // Takes months from 1; Calendar counts them from 0.
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    private ImportSession connect(BluetoothDevice device) throws InterruptedException {
        ImportSession session = ProtocolFactory.create(handler);
        session.connect(device);
        long start = System.currentTimeMillis();
        // Polls every 10 ms for up to 10 seconds. On timeout it returns the session anyway, so
        // callers that care assert the state themselves.
        while (session.getState() != 3 && System.currentTimeMillis() - start < 10000L) {
            Thread.sleep(10L);
        }
        return session;
    }

    @Test
    public void importsTheRecordsOfTheUserOverRfcomm() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        StandInMeter meter = new StandInMeter("3250", 2, "0123456789ABCDEF");
        meter.addGlucose(1, date(2024, 11, 7, 8, 30), 123, StandInMeter.AC);
        meter.addBloodPressure(1, date(2024, 11, 8, 21, 5), 128, 82, 97, 70);
        meter.addGlucose(2, date(2024, 11, 9, 7, 0), 250, StandInMeter.PC);
        // The meter must be serving before connect, so the session finds it on the first attempt.
        meter.serveRfcomm(device);

        ImportSession session = connect(device);
        assertEquals(3, session.getState());
        MeterConnection meterSession = MeterManager.createMeter(session);
        assertTrue(meterSession.writeDate(new Date()));
        assertEquals("3250", meterSession.readMeterInfo().getText());
        // The meter was given an upper-case serial, and the session reports it in lower case.
        assertEquals("0123456789abcdef", meterSession.readSerialNumber().getNote());
        // Only the two records added for user 1 count here; the record added for user 2 is left
        // out.
        assertEquals(2, meterSession.readRecordInfo(Patient.User1).getRecordCount());

        // Index 0 is the pressure record, which was added after the glucose one and carries the
        // later date.
        SampleRecord pressure = (SampleRecord) meterSession.readRecord(0, Patient.User1);
        assertEquals(date(2024, 11, 8, 21, 5), pressure.getDate());
        assertEquals(128, pressure.getStartValue());
        assertEquals(82, pressure.getEndValue());
        // The step value matches the last argument given to addBloodPressure.
        assertEquals(70, pressure.getStepValue());
        CountResult glucose = (CountResult) meterSession.readRecord(1, Patient.User1);
        assertEquals(date(2024, 11, 7, 8, 30), glucose.getDate());
        assertEquals(123, glucose.getCount());
        assertEquals(MeasurementType.AC, glucose.getLowLevel());

        // clear the user's memory, then power the meter off: the link drops
        assertTrue(meterSession.isUserSupported(Patient.User1));
        assertEquals(0, meterSession.readRecordInfo(Patient.User1).getRecordCount());
        // User 2 keeps its record, so clearing touched only user 1.
        assertEquals(1, meterSession.readRecordInfo(Patient.User2).getRecordCount());
        meterSession.writeDelay(0);
        long start = System.currentTimeMillis();
        // The drop shows up on another thread, so the state is polled for up to 5 seconds.
        while (session.getState() != 0 && System.currentTimeMillis() - start < 5000L) {
            Thread.sleep(10L);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The states arrive in exactly this order, with the connect steps before the drop.
        assertEquals(List.of(2, 3, 0), states);
    }

    @Test
    public void findsThePairedBleMeterAndReadsItOverGatt() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        StandInMeter meter = new StandInMeter("3250", 1, "00000000000000FF");
        meter.addGlucose(1, date(2025, 1, 2, 13, 45), 98, StandInMeter.GENERAL);
        meter.serveGatt(device);

        ImportSession session = ProtocolFactory.create(handler);
        Map<String, String> paired = new HashMap<>();
        // The key ends in index 0 and the count passed below is 1, so this one entry is restored.
        paired.put("BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:66");
        session.restorePairedMeters(paired, 1);
        session.startBleScan();
        // The meter advertises only after the scan has started, so the scan sees it.
        meter.advertise(device);
        shadowOf(Looper.getMainLooper()).idle();
        // The scan reports only this state, and the session takes the paired address.
        assertEquals(List.of(6), states);
        assertEquals("00:11:22:33:44:66", session.getMeterAddress());

        session.connectGatt(app, device);
        // Checked at once, with no polling, because connectGatt has already brought the session to
        // this state.
        assertEquals(3, session.getState());
        session.prepareGatt(device);
        MeterConnection meterSession = MeterManager.createMeter(session);
        assertEquals(1, meterSession.readRecordInfo(Patient.User1).getRecordCount());
        CountResult glucose = (CountResult) meterSession.readRecord(0, Patient.User1);
        assertEquals(date(2025, 1, 2, 13, 45), glucose.getDate());
        assertEquals(98, glucose.getCount());
        assertEquals(MeasurementType.General, glucose.getLowLevel());
    }

    @Test
    public void meterWithoutModelCodeIsKnownByItsProjectCode() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:88");
        new StandInMeter("0000", "8002", 1, "0000000000000002").serveRfcomm(device);
        // Picked by the project code when the model code gives no match.
        assertTrue(MeterManager.createMeter(connect(device)) instanceof ChartPanel);
    }

    @Test
    public void unknownModelGivesNoMeter() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        new StandInMeter("9000", 1, "0000000000000001").serveRfcomm(device);
        // A model that MeterManager does not know yields null, not an error.
        assertNull(MeterManager.createMeter(connect(device)));
    }
}
