/*
 * Checks how SamsungHealthSync copies medical_record rows into HealthService, whose state the
 * tests set and read directly, and how it reports connection problems. setUp resets that service
 * and empties medical_record. connect builds the sync with a listener that logs its ready,
 * permission and error events in order, connects it and idles the main looper so asynchronous
 * callbacks arrive before the assertions. Rows are added straight into the database, and the
 * callback passed to insertRecords records each row id with its success flag.
 */
package com.cyrobex.tdlink.mp.health;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.bundle.HealthService;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.DbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SamsungHealthSyncTest {

    /**
     * Data type names under which HealthService keeps entries; tests read back what was written
     * for each.
     */
    private static final String BG = "com.samsung.health.blood_glucose";
    private static final String BP = "com.samsung.health.blood_pressure";
    private static final String WEIGHT = "com.samsung.health.weight";
    private static final String SPO2 = "com.samsung.health.oxygen_saturation";
    private static final String TEMP = "com.samsung.health.body_temperature";

    private Activity activity;
    private SQLiteDatabase db;
    private final List<String> events = new ArrayList<>();
    /**
     * Row id to success flag, filled by the insertRecords callback and compared whole with Map.of.
     */
    private final Map<Integer, Boolean> inserted = new TreeMap<>();

    private final SamsungHealthSync.ConnectionListener listener = new SamsungHealthSync.ConnectionListener() {
        public void onReady() { events.add("ready"); }
        public void onPermissionResult() { events.add("permission"); }
        public void onError() { events.add("error"); }
    };

    @Before
    public void setUp() {
        // HealthService keeps static state, such as connectionError and its stored entries, so it
        // is reset before each test.
        HealthService.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DbHelper.getInstance(activity).getDatabase();
        // The table is emptied so only the rows a test adds are there to sync.
        db.delete("medical_record", null, null);
    }

    private SamsungHealthSync connect() {
        SamsungHealthSync sync = new SamsungHealthSync(activity, db, listener);
        sync.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return sync;
    }

    /**
     * Inserts a reading with extension id 3 and returns its row id, the id insertRecords reports
     * back.
     */
    private int addRow(int type, long time, double v1, double v2, double v3, int v4, int v5, String comment) {
        ContentValues row = new ContentValues();
        row.put("m_type", type);
        row.put("m_datetime", time);
        row.put("value_1", v1);
        row.put("value_2", v2);
        row.put("value_3", v3);
        row.put("value_4", v4);
        row.put("value_5", v5);
        row.put("meter_profile_id", 0);
        row.put("extension_id", 3);
        row.put("content", comment);
        return (int) db.insert("medical_record", null, row);
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void insertRecordsWritesEachUnsyncedReadingThenUpdatesAnEditedOne() {
        SamsungHealthSync sync = connect();
        // m_type 1, 2, 8, 7 and 60 become glucose, pressure, weight, oxygen saturation and
        // temperature entries, as the checks below read them back.
        int bg = addRow(1, 1700000000000L, 90, 0, 0, 1, 0, null);
        int bp = addRow(2, 1700000060000L, 120, 80, 70, 0, 1, "rest");
        int weight = addRow(8, 1700000120000L, 70.5, 0, 22.5, 0, 0, null);
        int spo2 = addRow(7, 1700000180000L, 98, 65, 0, 0, 0, null);
        int temp = addRow(60, 1700000240000L, 36.6, 0, 0, 0, 0, null);

        sync.insertRecords((success, id) -> inserted.put(id, success));

        assertEquals(Map.of(bg, true, bp, true, weight, true, spo2, true, temp, true), inserted);
        assertEquals(5, sync.getRecordCount());
        ContentValues glucose = HealthService.getData(BG).get(0);
        // The stored glucose 90 comes back as 5.0, so the value is converted, not copied.
        assertEquals(5.0f, glucose.getAsFloat("glucose"), 0.001f);
        assertEquals(80011, (int) glucose.getAsInteger("meal_type"));
        ContentValues pressure = HealthService.getData(BP).get(0);
        assertEquals(120f, pressure.getAsFloat("systolic"), 0.001f);
        assertEquals(70, (int) pressure.getAsInteger("pulse"));
        // value_5 = 1 becomes AVG 1 and extension id 3 becomes Ext ID 3 in the custom JSON; the
        // temperature entry instead carries DATA TYPE 60 and no Ext ID.
        assertEquals("{\"Ext ID\":3,\"AVG\":1,\"IHB\":0}\n", pressure.getAsString("custom"));
        assertEquals("rest", pressure.getAsString("comment"));
        assertEquals("{\"Ext ID\":3,\"BMI\":22.5}\n", HealthService.getData(WEIGHT).get(0).getAsString("custom"));
        // For oxygen saturation, value_2 (65) becomes heart_rate.
        assertEquals(65f, HealthService.getData(SPO2).get(0).getAsFloat("heart_rate"), 0.001f);
        assertEquals("{\"DATA TYPE\":60}\n", HealthService.getData(TEMP).get(0).getAsString("custom"));

        // An edited reading (rec_status2 = 2) rewrites the comment of its entry, adding none.
        ContentValues edit = new ContentValues();
        edit.put("content", "after lunch");
        edit.put("rec_status2", 2);
        db.update("medical_record", edit, "_id = ?", new String[]{String.valueOf(bg)});
        inserted.clear();
        sync.insertRecords((success, id) -> inserted.put(id, success));

        // The edited row is reported as a success again, yet each type still holds one entry.
        assertEquals(true, inserted.get(bg));
        assertEquals(1, HealthService.getData(BG).size());
        assertEquals("after lunch", HealthService.getData(BG).get(0).getAsString("comment"));
        assertEquals(1, HealthService.getData(BP).size());
    }

    @Test
    public void aFailedWriteIsReportedToTheCallback() {
        SamsungHealthSync sync = connect();
        // Disconnecting first makes the write fail, so the row is reported with false.
        sync.disconnect();
        int bg = addRow(1, 1700000000000L, 90, 0, 0, 1, 0, null);

        sync.insertRecords((success, id) -> inserted.put(id, success));

        assertEquals(Map.of(bg, false), inserted);
    }

    @Test
    public void unavailableServiceShowsWhyAndItsResolution() {
        // Connection error 2 shows the install message; error 1, set below, shows the
        // not-available message.
        HealthService.connectionError = 2;
        connect();
        assertEquals(List.of("error"), events);
        assertEquals(activity.getString(R.string.msg_req_install), latestMessage());

        // OK starts the resolution (installing the service app), after which it connects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        connect();
        assertEquals(List.of("error", "ready"), events);

        HealthService.connectionError = 1;
        connect();
        assertEquals(activity.getString(R.string.msg_conn_not_available), latestMessage());
    }

}
