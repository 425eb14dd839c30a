/*
 * Checks jobs MainActivity runs beyond its tabs by launching it through AppStart and then
 * answering what it asks for. Robolectric records each activity started for a result and each
 * permission request, and the test replies itself through onActivityResult, receiveResult or
 * onRequestPermissionsResult. setUp resets the static flags kept by the activity and by the import
 * and upload screens, and startedForResult drains the queue of started intents to find one by
 * action. Outcomes are read back from those static fields, the adapter state, the latest dialog,
 * the current tab and the texts on screen.
 */
package com.cyrobex.tdlink.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.bluetooth.BluetoothUtil;

import com.cyrobex.tdlink.mp.fragment.RecordFragment;
import com.cyrobex.tdlink.mp.fragment.SettingHostFragment;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.FreshDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** MainActivity's own jobs: location readiness, the Bluetooth-on watch, permissions, return routing, QR pairing. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    private Application app;

    @Before
    public void setUp() {
        // The database first: the services that preparePhone creates open it.
        FreshDatabase.open(RuntimeEnvironment.getApplication());
        app = AppStart.preparePhone();
        // locationStatus, is_backing and uploadFinished are static and keep their values across
        // tests, so each test starts them at 0 or false here.
        MainActivity.locationStatus = 0;
        ImportActivity.is_backing = false;
        UploadActivity.uploadFinished = false;
    }

    /** Drops a class's process-wide instance, which would hold an earlier test's database or adapter. */
    /** The next activity MainActivity started for a result with this action, or null. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        // Each call to getNextStartedActivityForResult takes one entry off the queue, so requests
        // with another action are dropped for good, and a second search for the same action finds
        // only later ones.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        // null when the queue runs dry without a match.
        return null;
    }

    @Test
    public void gpsOffAtStartAsksForTheLocationSettingsAndTheirResultSetsTheStatus() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before launch so that the start-up location check finds it off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = AppStart.launch(app).get();

        ShadowActivity.IntentForResult request = startedForResult(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertNotNull(request);
        // Request code 2 is the one fed back to onActivityResult below.
        assertEquals(2, request.requestCode);
        assertEquals(3, MainActivity.locationStatus);

        // Coming back without turning location on keeps the request on record.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, MainActivity.locationStatus);

        // GPS turned on in the settings: location is on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Calling onActivityResult directly with code 2 and RESULT_OK re-runs the check, now with
        // GPS on, and the test expects the status to become 1.
        main.onActivityResult(2, Activity.RESULT_OK, null);
        AppStart.idle();
        assertEquals(1, MainActivity.locationStatus);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalTurnsItOff() throws Exception {
        MainActivity main = AppStart.launch(app).get();
        BluetoothAdapter adapter = BluetoothUtil.getAdapter();
        shadowOf(adapter).setEnabled(false);

        ShadowActivity.IntentForResult request = null;
        // The watch notices the change on its own schedule, so the loop sleeps 100 ms and idles up
        // to 30 times, about 3 s, before giving up with null.
        for (int i = 0; i < 30 && request == null; i++) {
            Thread.sleep(100);
            AppStart.idle();
            request = startedForResult(main, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        }
        assertNotNull(request);
        // enableIntentPending is true while the enable request waits for its answer.
        assertTrue(main.enableIntentPending);

        // Bluetooth came on meanwhile, but the request is refused: the app turns it off again.
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(adapter.isEnabled());
        assertFalse(main.enableIntentPending);
    }

    @Test
    public void missingPermissionsAreRequestedThenBluetoothsInTurn() {
        // All five location and Bluetooth permissions are denied before launch, so the start-up
        // check has to request them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = AppStart.launch(app).get();

        ShadowActivity.PermissionsRequest location = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, location.requestCode);
        assertTrue(Arrays.asList(location.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Location granted: the Bluetooth permissions are asked for next.
        shadowOf(app).grantPermissions(location.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // reports as granted.
        int[] granted = new int[location.requestedPermissions.length];
        main.onRequestPermissionsResult(1, location.requestedPermissions, granted);
        ShadowActivity.PermissionsRequest bluetooth = shadowOf(main).getLastRequestedPermission();
        // Code 3, holding exactly BLUETOOTH_SCAN and BLUETOOTH_CONNECT in that order, is the
        // Bluetooth request that follows the location request's code 1.
        assertEquals(3, bluetooth.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(bluetooth.requestedPermissions));

        // Bluetooth refused: listening stays off and the user is told why.
        main.onRequestPermissionsResult(3, bluetooth.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppStart.idle();
        // The refusal is kept in the static bluetoothPermissionMissing and shown in an AlertDialog
        // with the not-granted message.
        assertTrue(MainActivity.bluetoothPermissionMissing);
        assertEquals(app.getString(R.string.error_bluetooth_not_granted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Background location is asked for on its own, after the Bluetooth request.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void returnFromImportShowsTheDataTabAfresh() {
        ActivityController<MainActivity> controller = AppStart.launch(app);
        MainActivity main = controller.get();
        // Leaving the setting tab current means the later TAB_DATA check proves that the return
        // switched tabs.
        main.getTabHost().setCurrentTabByTag("TAB_SETTING");
        AppStart.idle();

        // The import stored a reading while MainActivity was in the background.
        controller.pause().stop();
        ContentValues row = new ContentValues();
        row.put("m_type", 1);
        row.put("m_datetime", System.currentTimeMillis());
        row.put("value_1", 110);
        row.put("meter_profile_id", 0);
        // The row goes straight into medical_record through DbHelper, so only the return path can
        // make it appear on the data tab.
        DbHelper.getInstance(app).getDatabase().insert("medical_record", null, row);
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("BACK_FROM_IMPORT_ACTIVITY", true));
        // newIntent before restart and resume hands MainActivity the BACK_FROM_IMPORT_ACTIVITY
        // extra that its restart path reads.
        controller.restart().resume();
        AppStart.idle();

        assertEquals("TAB_DATA", main.getTabHost().getCurrentTabTag());
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("DataFragment");
        assertTrue(page instanceof RecordFragment && page.isAdded());
        // The default here is true, so the check passes only if the extra is still in the intent
        // and now set to false after being handled.
        assertFalse(main.getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", true));
    }

    @Test
    public void scannedMeterCodeOpensTheMeterSettingWithItsAddress() {
        ActivityController<MainActivity> controller = AppStart.launch(app);
        MainActivity main = controller.get();
        main.getTabHost().setCurrentTabByTag("TAB_SETTING");
        AppStart.idle();

        // Meter setting, Scan: the scanner app answers with the 12-digit code of the meter's label.
        Fragment setting = main.getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG)
                .getChildFragmentManager().findFragmentByTag("SettingFragment");
        // Clicking meter_layout opens the meter setting dialog in the SettingFragment's child
        // fragment manager.
        setting.getView().findViewById(R.id.meter_layout).performClick();
        AppStart.idle();
        DialogFragment meterSetting = (DialogFragment) setting.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        meterSetting.getDialog().findViewById(R.id.btn_scan).performClick();
        AppStart.idle();
        ShadowActivity.IntentForResult scan = startedForResult(main, "com.google.zxing.client.android.SCAN.iFORA_MP");
        // Pausing first makes the result arrive while the activity is paused, as Android delivers
        // results before onResume.
        controller.pause();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(scan.intent.getAction()).putExtra("SCAN_RESULT", "001A2B3C4D5E"));
        controller.resume();
        AppStart.idle();

        assertNotNull(setting.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));
        // The 12 scanned digits are expected back grouped in pairs with colons, for example 00
        // then 1A at the start.
        assertTrue(AppStart.screenTexts(main).toString(), AppStart.screenTexts(main).contains("00:1A:2B:3C:4D:5E"));
    }
}
