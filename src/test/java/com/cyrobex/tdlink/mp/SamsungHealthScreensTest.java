/*
 * Drives the app's real screens under Robolectric to check the Samsung Health features: the
 * settings switch that connects and asks for permissions, the import screen that waits for the
 * service, the upload that also writes readings to the service, and About's delete. Each test
 * starts from a fresh database and a prepared phone. HealthService's static state and
 * UploadRecordService's static flags are cleared before each test, so what one test sets cannot
 * carry into the next. Before an action, a test sets HealthService.connectionError or
 * refusePermissions to choose how the service answers. It then checks the outcome through the
 * latest alert dialog, the setting table and preferences, the record status columns and
 * HealthService.getData.
 */
package com.cyrobex.tdlink.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.bundle.HealthService;
import app.bundle.HealthStore;
import app.bundle.ConnectionError;
import app.bundle.PermissionManager;

import com.cyrobex.tdlink.mp.fragment.SettingHostFragment;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/** Samsung Health on the app's screens: the switch, import and upload, About's delete. */
@RunWith(RobolectricTestRunner.class)
public class SamsungHealthScreensTest {

    /**
     * Data type names used both to build the permission keys and to read back what was written to
     * the service through HealthService.getData.
     */
    private static final String BG = "com.samsung.health.blood_glucose";
    private static final String BP = "com.samsung.health.blood_pressure";

    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The database first: the services that preparePhone creates open it.
        db = FreshDatabase.open(RuntimeEnvironment.getApplication());
        app = AppStart.preparePhone();
        // These are static fields, so they keep their values across tests unless they are reset
        // here.
        HealthService.reset();
        UploadRecordService.uploading = false;
        UploadRecordService.isBound = false;
        UploadRecordService.lastMessageType = 0;
        UploadRecordService.lastMessage = "";
    }

    /**
     * Switches to the settings tab and idles so the settings host fragment exists. It clicks the
     * item with itemId in that host's SettingFragment child, idles again so the opened page is
     * added, and returns the child registered under tag. The result is null if that page was never
     * added.
     */
    private static Fragment openSettingPage(MainActivity main, int itemId, String tag) {
        main.getTabHost().setCurrentTabByTag("TAB_SETTING");
        AppStart.idle();
        Fragment host = main.getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
        host.getChildFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(itemId).performClick();
        AppStart.idle();
        return host.getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Clicks one button of the most recent alert dialog, for example
     * DialogInterface.BUTTON_POSITIVE, then idles so the work the click posts has run before the
     * next assertion.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppStart.idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Joins the SHEALTH_SW preference and the setting table's stored value as "pref/table", so one
     * assertion checks that both agree, for example "1/1" after switching on. It expects the
     * setting row to exist; moveToFirst is not checked.
     */
    private String storedSwitch() {
        try (Cursor c = db.rawQuery("SELECT conf_str_value FROM setting WHERE conf_name = ?", new String[]{"SHEALTH_SW"})) {
            c.moveToFirst();
            return PreferenceUtils.getPreference(app, "SHEALTH_SW", "") + "/" + c.getString(0);
        }
    }

    /** Whether the service holds every grant the app asks for, read through a connection of its own. */
    private boolean appPermissionsGranted() {
        // The listener does nothing, because the result is read only after idling once the
        // connection has started.
        HealthStore store = new HealthStore(app, new HealthStore.ConnectionListener() {
            public void onConnectionFailed(ConnectionError error) { }
            public void onDisconnected() { }
            public void onConnected() { }
        });
        store.connectService();
        AppStart.idle();
        // Five types, each with a READ and a WRITE key, give ten keys.
        Set<PermissionManager.PermissionKey> keys = new HashSet<>();
        for (String type : new String[]{BG, BP, "com.samsung.health.weight", "com.samsung.health.body_temperature",
                "com.samsung.health.oxygen_saturation"}) {
            keys.add(new PermissionManager.PermissionKey(type, PermissionManager.PermissionType.READ));
            keys.add(new PermissionManager.PermissionKey(type, PermissionManager.PermissionType.WRITE));
        }
        // True when no key in the returned map is marked false.
        return !new PermissionManager(store).isPermissionAcquired(keys).containsValue(false);
    }

    /**
     * Inserts a row straight into medical_record, bypassing the meter import path, and returns its
     * _id. In the tests below, type 1 comes back as a glucose entry and type 2 as a blood pressure
     * entry.
     */
    private int addReading(int type, long time, double v1, double v2, double v3) {
        ContentValues row = new ContentValues();
        row.put("m_type", type);
        row.put("m_datetime", time);
        row.put("value_1", v1);
        row.put("value_2", v2);
        row.put("value_3", v3);
        row.put("meter_profile_id", 0);
        return (int) db.insert("medical_record", null, row);
    }

    /**
     * The upload test treats 1 in rec_status2 as written to the health service.
     */
    private int status2(int id) {
        try (Cursor c = db.rawQuery("SELECT rec_status2 FROM medical_record WHERE _id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void healthSwitchConnectsOrDisconnectsAndIsStoredWithThePage() {
        MainActivity main = AppStart.launch(app).get();
        Fragment page = openSettingPage(main, R.id.upload_service, "UploadServiceFragment");
        ToggleButton healthSwitch = page.getView().findViewById(R.id.sw_shealth);

        // Switching on connects and requests permissions, and the state is only stored when the
        // page is left and the save prompt is answered.
        healthSwitch.performClick();
        AppStart.idle();
        assertTrue(healthSwitch.isChecked());
        assertTrue(appPermissionsGranted());
        // Leaving the page brings up a confirmation dialog, and its positive button writes the
        // switch to both the preference and the table.
        main.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1/1", storedSwitch());

        page = openSettingPage(main, R.id.upload_service, "UploadServiceFragment");
        healthSwitch = page.getView().findViewById(R.id.sw_shealth);
        assertTrue(healthSwitch.isChecked());
        // Turning the switch off needs no idle before leaving, because the assertion only checks
        // what the save prompt stores.
        healthSwitch.performClick();
        main.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0/0", storedSwitch());
    }

    @Test
    public void healthSwitchFallsBackWhenTheServiceIsMissingOrRefuses() {
        MainActivity main = AppStart.launch(app).get();
        Fragment page = openSettingPage(main, R.id.upload_service, "UploadServiceFragment");
        ToggleButton healthSwitch = page.getView().findViewById(R.id.sw_shealth);

        // A nonzero connectionError makes the connection fail, so the switch must fall back to off
        // and show the connection message.
        HealthService.connectionError = 1;
        healthSwitch.performClick();
        AppStart.idle();
        assertFalse(healthSwitch.isChecked());
        assertEquals(app.getString(R.string.msg_conn_not_available), latestMessage());

        // The connection error is cleared first, so that the second case reaches the permission
        // request instead of failing at connect.
        HealthService.connectionError = 0;
        HealthService.refusePermissions = true;
        healthSwitch.performClick();
        AppStart.idle();
        assertFalse(healthSwitch.isChecked());
        assertEquals("Health data permissions are needed and were not granted.", latestMessage());
    }

    @Test
    public void importScreenWaitsForTheServiceToConnect() {
        MainActivity main = AppStart.launch(app).get();
        // The import screen is only chosen when SHEALTH_SW is "1" at the time the meter message
        // arrives.
        PreferenceUtils.setPreference(app, "SHEALTH_SW", "1");
        main.onMessage("00:11:22:33:44:55");
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), start.getComponent().getClassName());

        // The service is not there: no import.
        HealthService.connectionError = 1;
        // Both activities are built from the same intent, so the only difference between the two
        // attempts is the service's connection error.
        ImportActivity importScreen = Robolectric.buildActivity(ImportActivity.class, start).create().get();
        AppStart.idle();
        assertNull(importScreen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG"));
        assertEquals(app.getString(R.string.msg_conn_not_available), latestMessage());

        HealthService.connectionError = 0;
        importScreen = Robolectric.buildActivity(ImportActivity.class, start).create().get();
        AppStart.idle();
        assertNotNull(importScreen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG"));
        assertTrue(appPermissionsGranted());
    }

    @Test
    public void uploadAlsoWritesEachUnsyncedReadingToTheService() throws Exception {
        PreferenceUtils.setPreference(app, "SHEALTH_SW", "1");
        // Stored glucose of 90 comes back from the service as 5.0, which is 90 divided by 18.
        int bg = addReading(1, 1700000000000L, 90, 0, 0);
        int bp = addReading(2, 1700000060000L, 120, 80, 70);

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        // The upload finishes on another thread. The loop idles and sleeps up to 50 times at 100
        // ms, about five seconds, until the blood pressure row, the later of the two, has
        // rec_status2 set to 1.
        for (int i = 0; i < 50 && status2(bp) != 1; i++) {
            AppStart.idle();
            Thread.sleep(100);
        }

        assertNotNull(upload.getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG"));
        assertEquals(1, status2(bg));
        assertEquals(1, status2(bp));
        assertEquals(5.0f, HealthService.getData(BG).get(0).getAsFloat("glucose"), 0.001f);
        assertEquals(120f, HealthService.getData(BP).get(0).getAsFloat("systolic"), 0.001f);
    }

    @Test
    public void aboutsDeleteRemovesTheAppsDataFromTheService() {
        MainActivity main = AppStart.launch(app).get();
        addReading(1, 1700000000000L, 90, 0, 0);
        // A sync of its own with no-op listeners puts one glucose entry in the service, so the
        // delete has something to remove.
        SamsungHealthSync sync = new SamsungHealthSync(main, db, new SamsungHealthSync.ConnectionListener() {
            public void onReady() { }
            public void onPermissionResult() { }
            public void onError() { }
        });
        sync.connect();
        AppStart.idle();
        sync.insertRecords((success, id) -> { });
        assertEquals(1, HealthService.getData(BG).size());

        // Opening About and clicking its delete item must empty the glucose data that the sync
        // above wrote.
        Fragment about = openSettingPage(main, R.id.about, "AboutFragment");
        about.getView().findViewById(R.id.delete_shealth).performClick();
        AppStart.idle();
        assertEquals(0, HealthService.getData(BG).size());
    }
}
