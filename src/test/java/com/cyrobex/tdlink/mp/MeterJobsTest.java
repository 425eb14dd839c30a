/*
 * Runs each meter job end to end. A StandInMeter is paired with the device at ADDRESS and serves
 * it over RFCOMM, over GATT after advertising, or by connecting to a server socket that
 * ListeningBluetoothAdapter kept. Robolectric only records started activities, so follow takes the
 * ImportActivity intent from that record, backgrounds MainActivity and builds the import screen,
 * and backToMain returns MainActivity with the intent ImportActivity sent. Import work runs beside
 * the test, so waitFor turns the main looper until a condition holds or 30 s pass. Results come
 * from IMPORT_MESSAGE broadcasts, preferences, the database, notifications and screen texts.
 */
package com.cyrobex.tdlink.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.mp.data.MeasureRepository;
import com.cyrobex.tdlink.mp.entity.DeviceInfo;
import com.cyrobex.tdlink.mp.fragment.SettingFragment;
import com.cyrobex.tdlink.mp.fragment.SettingHostFragment;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.SearchMeterDialog;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInMeter;

/**
 * The meter jobs as the app runs them from MainActivity against the stand-in meter: the meter
 * setting dialog, the import picked in the import dialog (classic), the import of a paired BLE
 * meter, the import of a meter that connects to the listening phone, the steps after an import,
 * and the error paths the import checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListeningBluetoothAdapter.class)
public class MeterJobsTest {

    /**
     * MAC address of the meter each test pairs; the profile lookup and the stored BLE address
     * checks compare against it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        // servers is static and keeps sockets from earlier tests, so it is emptied before each
        // test; the listening test takes its last entry.
        ListeningBluetoothAdapter.servers.clear();
        // The import and upload services keep their state in static fields, which would carry the
        // previous test's import over, so all are set back to 0 or false.
        ImportMeterRecordService.importRunning = false;
        ImportMeterRecordService.connectionBound = false;
        ImportMeterRecordService.lastMessageWhat = 0;
        ImportMeterRecordService.importState = 0;
        ImportActivity.is_backing = false;
        UploadActivity.uploadFinished = false;
        UploadRecordService.isBound = false;
        UploadRecordService.lastMessageType = 0;
        FreshDatabase.open(RuntimeEnvironment.getApplication());
        app = AppStart.preparePhone();
        // as on a phone, unbinding a service does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // BLE is reported as supported so that the app's LE scan and GATT paths run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice gives the device object for ADDRESS that StandInMeter pairs and serves.
        device = adapter.getRemoteDevice(ADDRESS);
    }

    private static Date date(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and each reading
        // lands on a whole minute, here :15.
        calendar.clear();
        calendar.set(2025, Calendar.MARCH, day, hour, 15);
        return calendar.getTime();
    }

    private StandInMeter glucoseMeter() {
        // Model 3250 with serial 0123456789ABCDEF; the import is expected to store that serial
        // lowercased in METER and to show 123 and 128/82 on the data tab.
        StandInMeter meter = new StandInMeter("3250", 1, "0123456789ABCDEF");
        meter.addGlucose(1, date(7, 8), 123, StandInMeter.AC);
        meter.addBloodPressure(1, date(8, 21), 128, 82, 97, 70);
        return meter;
    }

    /** Runs the main looper until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 30 s deadline caps each wait, and the final assert turns a timeout into a failure
        // instead of a hang.
        long end = System.currentTimeMillis() + 30000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The 5 ms sleep lets the import threads move between looper turns.
            Thread.sleep(5L);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The import texts the import service sent to the import screen, in order. */
    private List<String> importTexts() {
        List<String> texts = new ArrayList<>();
        // Every broadcast the app sent is scanned, so the list keeps send order and its last entry
        // is the final status.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("IMPORT_MESSAGE")) {
                texts.add(intent.getStringExtra("IMPORT_MESSAGE"));
            }
        }
        return texts;
    }

    private static SettingFragment settingTab(MainActivity main) {
        main.getTabHost().setCurrentTabByTag("TAB_SETTING");
        AppStart.idle();
        Fragment host = main.getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
        return (SettingFragment) host.getChildFragmentManager().findFragmentByTag("SettingFragment");
    }

    /** Waits for the app to start an activity of the class, sends the main screen to the background and runs it. */
    private <T extends FragmentActivity> ActivityController<T> follow(ActivityController<MainActivity> main, Class<T> cls)
            throws InterruptedException {
        // A one-element array lets the lambda hand out the intent it found.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity takes each intent off the record, so any start of another
            // class seen here is lost to later calls.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(cls.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        // MainActivity is paused and stopped before the new screen is built, as when it is covered
        // on a phone.
        main.pause().stop();
        return Robolectric.buildActivity(cls, started[0]).setup();
    }

    /** ImportActivity has finished: the main screen comes back with the intent it was sent. */
    private void backToMain(ActivityController<MainActivity> main) {
        Intent back = shadowOf(app).getNextStartedActivity();
        // Intents for other classes are skipped until MainActivity's; the check that follows
        // expects the BACK_FROM_IMPORT_ACTIVITY flag on it.
        while (back != null && !back.getComponent().getClassName().equals(MainActivity.class.getName())) {
            back = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(back.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
        // newIntent, restart and resume replay what the system does when the finished import
        // brings the existing MainActivity forward.
        main.newIntent(back).restart().resume();
        AppStart.idle();
    }

    /** Taps Import on the settings tab; with one bonded meter the dialog picks it at once. */
    private ActivityController<ImportActivity> importFromDialog(ActivityController<MainActivity> main)
            throws InterruptedException {
        settingTab(main.get()).getView().findViewById(R.id.iv_import).performClick();
        return follow(main, ImportActivity.class);
    }

    @Test
    public void importsTheMeterPickedInTheImportDialog() throws Exception {
        StandInMeter meter = glucoseMeter();
        StandInMeter.pair(device);
        // A second meter at another address is paired too, so the import dialog has more than one
        // meter to offer.
        StandInMeter.pair(adapter.getRemoteDevice("00:11:22:33:44:56"));
        // the phone is bonded with a headset too, which is no meter
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:57");
        shadowOf(headset).setName("Headset");
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(headset);
        // The headset is added to the adapter's bonded set, so the dialog has to filter it out;
        // the count of 2 below shows that it did.
        shadowOf(adapter).setBondedDevices(bonded);
        meter.serveRfcomm(device);
        ActivityController<MainActivity> main = AppStart.launch(app);

        settingTab(main.get()).getView().findViewById(R.id.iv_import).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.lv_content) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
        assertEquals(2, list.getCount());
        int position = 0;
        // position counts the bonded meters before ADDRESS, skipping the headset, on the basis
        // that the list keeps the adapter's order; for a bonded order of the other meter, the
        // headset, then ADDRESS, it ends at 1.
        for (BluetoothDevice each : adapter.getBondedDevices()) {
            if (each.getAddress().equals(ADDRESS)) {
                break;
            }
            position += each == headset ? 0 : 1;
        }
        // performItemClick gets the row's own view, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        ActivityController<ImportActivity> importing = follow(main, ImportActivity.class);
        waitFor(() -> importing.get().isFinishing());
        // the import's own connection asks for the import screen again: the screen on top takes it
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                app.getPackageManager().getActivityInfo(importing.get().getComponentName(), 0).launchMode);
        List<String> shown = importTexts();
        // The progress text is the importing plural for 2, the two readings the meter holds.
        assertTrue(shown.toString(), shown.contains(app.getResources().getQuantityString(R.plurals.importing, 2, 2)));
        assertEquals(app.getString(R.string.import_successful), shown.get(shown.size() - 1));
        // the meter's clock is set, its serial kept, and the records stored with its profile
        assertEquals("0123456789abcdef", PreferenceUtils.getPreference(app, "METER", ""));
        DeviceInfo profile = new MeasureRepository(DbHelper.getInstance(app).getDatabase(), false, app)
                .searchDevices(ADDRESS, -1).get(0);
        assertEquals("3250", profile.getDeviceName());
        assertTrue(profile.getPayload() != null);

        backToMain(main);
        assertEquals("TAB_DATA", main.get().getTabHost().getCurrentTabTag());
        List<String> texts = AppStart.screenTexts(main.get());
        // 123 is the glucose value and 128/82 the blood pressure pair from glucoseMeter, both
        // checked on the data tab.
        assertTrue(texts.toString(), texts.contains("123") && texts.toString().contains("128/82"));
    }

    @Test
    public void importsAPairedBleMeterWhenItAdvertises() throws Exception {
        // The meter holds a single glucose value, 98, so its appearance on the data tab proves the
        // BLE import.
        StandInMeter meter = new StandInMeter("3250", 1, "00000000000000FF");
        meter.addGlucose(1, date(9, 13), 98, StandInMeter.GENERAL);
        StandInMeter.pair(device);
        meter.serveGatt(device);
        PreferenceUtils.setPreference(app, "BLE_PAIRED_METER_NAME_0", StandInMeter.NAME);
        // Slot 0 of the BLE pairing list names this meter, which makes the app scan for it at
        // launch.
        PreferenceUtils.setPreference(app, "BLE_PAIRED_METER_ADDR_0", ADDRESS);
        ActivityController<MainActivity> main = AppStart.launch(app);
        // An advertisement sent before any scan callback is registered would go unseen, so the
        // test waits for one first.
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        meter.advertise(device);

        ActivityController<ImportActivity> importing = follow(main, ImportActivity.class);
        assertTrue(importing.getIntent().getBooleanExtra("BLE_MODE", false));
        // the user leaves the import screen: the import goes on and reports in its notification
        importing.pause().stop();
        // lastMessageWhat 16 is the message the test waits for before reading the notification
        // with id 13872013.
        waitFor(() -> ImportMeterRecordService.lastMessageWhat == 16);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(13872013);
        assertEquals(app.getString(R.string.import_successful), shadowOf(notification).getContentText());

        // a tap on the notification opens the import screen, which clears it and returns to the main screen
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        Robolectric.buildActivity(ImportActivity.class, tap[tap.length - 1]).setup();
        assertNull(shadowOf(notifications).getNotification(13872013));
        backToMain(main);
        assertTrue(AppStart.screenTexts(main.get()).toString(), AppStart.screenTexts(main.get()).contains("98"));
    }

    @Test
    public void importsTheMeterThatConnectsToTheListeningPhone() throws Exception {
        StandInMeter meter = glucoseMeter();
        StandInMeter.pair(device);
        ActivityController<MainActivity> main = AppStart.launch(app);
        // The phone must be listening before the meter connects, or there would be no server
        // socket to connect to.
        waitFor(() -> main.get().meterService.getConnection() != null && main.get().meterService.getConnection().isListening());
        // Each listen appends a socket, so the newest one is the socket the app is accepting on.
        meter.connectTo(ListeningBluetoothAdapter.servers.get(ListeningBluetoothAdapter.servers.size() - 1), device);

        ActivityController<ImportActivity> importing = follow(main, ImportActivity.class);
        assertTrue(importing.getIntent().getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        waitFor(() -> importing.get().isFinishing());
        assertEquals(app.getString(R.string.import_successful), importTexts().get(importTexts().size() - 1));
        backToMain(main);
        assertTrue(AppStart.screenTexts(main.get()).contains("123"));

        // the next meter that connects in the same app session is imported too
        StandInMeter next = new StandInMeter("3250", 1, "0000000000000002");
        next.addGlucose(1, date(9, 8), 141, StandInMeter.PC);
        // Waiting for the app to listen again makes the last socket in servers the new one before
        // the next meter connects.
        waitFor(() -> main.get().meterService.getConnection().isListening());
        next.connectTo(ListeningBluetoothAdapter.servers.get(ListeningBluetoothAdapter.servers.size() - 1), device);
        ActivityController<ImportActivity> again = follow(main, ImportActivity.class);
        waitFor(() -> again.get().isFinishing());
        backToMain(main);
        assertTrue(AppStart.screenTexts(main.get()).contains("141"));
    }

    @Test
    public void afterTheImportTheMeterIsClearedAndTheUploadStarts() throws Exception {
        StandInMeter meter = glucoseMeter();
        StandInMeter.pair(device);
        meter.serveRfcomm(device);
        // AUTO_DELETE and AUTO_UPLOAD turn on the steps after an import that are checked below.
        PreferenceUtils.setPreference(app, "AUTO_DELETE", true);
        PreferenceUtils.setPreference(app, "AUTO_UPLOAD", true);
        ActivityController<MainActivity> main = AppStart.launch(app);

        ActivityController<ImportActivity> importing = importFromDialog(main);
        waitFor(() -> importing.get().isFinishing());
        // storedReadings of 0 shows the readings were erased from the meter after the import.
        assertEquals(0, meter.storedReadings());
        // the upload service was bound and its upload ran
        waitFor(() -> UploadRecordService.lastMessageType != 0);
    }

    @Test
    public void aScaleReadingOffersToAdoptTheScaleUsersProfile() throws Exception {
        StandInMeter scale = new StandInMeter("2555", 1, "0000000000002555");
        // the scale's user 2: a man of 41, 178 cm, 80.5 kg
        scale.addScaleReading(1, date(10, 7), 2, 1, 41, 178, 805);
        StandInMeter.pair(device);
        scale.serveRfcomm(device);
        ActivityController<MainActivity> main = AppStart.launch(app);

        ActivityController<ImportActivity> importing = importFromDialog(main);
        // importState 2 is where the test expects the import to hold for the profile question.
        waitFor(() -> ImportMeterRecordService.importState == 2);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_new_profile), shadowOf(ask).getMessage().toString());
        // Yes adopts the scale user's profile into the app's preferences.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> importing.get().isFinishing());
        assertEquals(2, PreferenceUtils.getPreference(app, "USER_NO", 0));
        assertEquals(41, PreferenceUtils.getPreference(app, "AGE", 0));
        assertEquals(178, PreferenceUtils.getPreference(app, "HEIGHT", 0));
        // GENDER_TYPE is stored as a string, so the check compares it with the string 0.
        assertEquals("0", PreferenceUtils.getPreference(app, "GENDER_TYPE", ""));
        assertEquals(app.getString(R.string.import_successful), importTexts().get(importTexts().size() - 1));
    }

    @Test
    public void meterSettingRenamesDeletesAndAddsTheFoundAndTheScannedMeters() throws Exception {
        StandInMeter meter = new StandInMeter("3250", 1, "0000000000000001");
        StandInMeter.pair(device);
        // Two meters are already listed in slots 0 and 1 before the page opens, so the list starts
        // with 2 rows.
        PreferenceUtils.setPreference(app, "BLE_PAIRED_METER_NAME_0", "Kitchen meter");
        PreferenceUtils.setPreference(app, "BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:01");
        PreferenceUtils.setPreference(app, "BLE_PAIRED_METER_NAME_1", "Old meter");
        PreferenceUtils.setPreference(app, "BLE_PAIRED_METER_ADDR_1", "00:11:22:33:44:02");
        ActivityController<MainActivity> main = AppStart.launch(app);
        SettingFragment settings = settingTab(main.get());
        settings.getView().findViewById(R.id.meter_layout).performClick();
        AppStart.idle();
        View page = settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").getView();
        ListView list = page.findViewById(R.id.lv_content);
        assertEquals(2, list.getCount());

        AEditText name = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title);
        assertEquals("Kitchen meter", name.getText().toString());
        name.setText("Bedroom meter");
        // The back key sent to onKeyPreIme ends the edit, so the new name is taken.
        name.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Deleting row 1 frees slot 1, which the found meter fills below.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_del).performClick();

        // a BLE search finds the stand-in meter; picking it adds it
        page.findViewById(R.id.btn_search).performClick();
        // The advertisement comes after Search is tapped, so the search's scan is running to catch
        // it.
        meter.advertise(device);
        AppStart.idle();
        DialogFragment found = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
        ListView foundList = found.getView().findViewById(R.id.lv_content);
        foundList.getAdapter().getView(0, null, foundList).findViewById(R.id.btn_del).performClick();
        leaveSaving(page);

        // the scanner app's result: a meter address
        main.get().onActivityResult(0, Activity.RESULT_OK,
                new Intent("com.google.zxing.client.android.SCAN.iFORA_MP").putExtra("SCAN_RESULT", "001122334499"));
        // Pause and resume let the activity act on the result, which reopens the meter setting
        // with the new address.
        main.pause().resume();
        AppStart.idle();
        // The page is looked up again because the scan reopened the meter setting.
        leaveSaving(settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").getView());

        assertEquals("Bedroom meter", PreferenceUtils.getPreference(app, "BLE_PAIRED_METER_NAME_0", ""));
        assertEquals("00:11:22:33:44:01", PreferenceUtils.getPreference(app, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals(StandInMeter.NAME, PreferenceUtils.getPreference(app, "BLE_PAIRED_METER_NAME_1", ""));
        assertEquals(ADDRESS, PreferenceUtils.getPreference(app, "BLE_PAIRED_METER_ADDR_1", ""));
        // Final state: slot 0 keeps its address under the new name, slot 1 holds the found meter,
        // and slot 2 holds the scanned address in colon form.
        assertEquals("00:11:22:33:44:99", PreferenceUtils.getPreference(app, "BLE_PAIRED_METER_ADDR_2", ""));
    }

    /** Back on the meter setting page, then Yes to save. */
    private static void leaveSaving(View page) {
        // btn_back asks whether to save, and the positive button answers Yes.
        page.findViewById(R.id.btn_back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    /** Follows the import to the error it shows and returns the shown texts. */
    private List<String> importError(ActivityController<MainActivity> main) throws InterruptedException {
        ActivityController<ImportActivity> importing = follow(main, ImportActivity.class);
        // The error appears as FRAGMENT_ALERT_DIALOG on ImportActivity; idling afterwards lays out
        // its texts.
        waitFor(() -> importing.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null);
        AppStart.idle();
        return AppStart.screenTexts(importing.get());
    }

    @Test
    public void noMeterToChooseShowsThePairingMessage() throws Exception {
        ActivityController<MainActivity> main = AppStart.launch(app);
        settingTab(main.get()).getView().findViewById(R.id.iv_import).performClick();
        // With nothing paired, MainActivity shows the alert itself and no import screen starts.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null);
        AppStart.idle();
        assertTrue(AppStart.screenTexts(main.get()).contains(app.getString(R.string.confirm_pairing_and_selected_list)));
    }

    @Test
    public void bluetoothTurnedOffShowsItsMessage() throws Exception {
        StandInMeter.pair(device);
        ActivityController<MainActivity> main = AppStart.launch(app);
        settingTab(main.get()).getView().findViewById(R.id.iv_import).performClick();
        // peekNextStartedActivity leaves the intent in place for follow, so Bluetooth goes off
        // after ImportActivity is asked for but before it is built.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        shadowOf(adapter).setEnabled(false);
        assertTrue(importError(main).contains(app.getString(R.string.import_failed_confirm_bluetooth_turned_on)));
    }

    @Test
    public void meterNotPairedShowsThePairingMessage() throws Exception {
        ActivityController<MainActivity> main = AppStart.launch(app);
        // onMessage gets an address that no paired device has.
        main.get().onMessage("00:11:22:33:44");
        assertTrue(importError(main).contains(app.getString(R.string.confirm_pairing_and_selected_list)));
    }

    @Test
    public void unsupportedMeterShowsItsMessage() throws Exception {
        StandInMeter.pair(device);
        // Model 9000 is served over RFCOMM, and the import is expected to reject it.
        new StandInMeter("9000", 1, "0000000000000001").serveRfcomm(device);
        ActivityController<MainActivity> main = AppStart.launch(app);
        assertTrue(importFromDialogError(main).contains(
                app.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library)));
        // Besides the shown text, the app must have broadcast NOT_SUPPORT_METER.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.cyrobex.tdlink.mp.NOT_SUPPORT_METER".equals(intent.getAction())));
    }

    @Test
    public void silentMeterTimesOut() throws Exception {
        // The device is paired but nothing answers on it, so the import has to give up.
        StandInMeter.pair(device);
        ActivityController<MainActivity> main = AppStart.launch(app);
        assertTrue(importFromDialogError(main).contains(app.getString(R.string.import_failed_confirm_bluetooth_turned_on)));
        // lastMessageWhat 14 is the message the test expects this timeout to leave.
        assertEquals(14, ImportMeterRecordService.lastMessageWhat);
    }

    private List<String> importFromDialogError(ActivityController<MainActivity> main) throws InterruptedException {
        // Shared by the error tests that start from the Import button rather than from a message.
        settingTab(main.get()).getView().findViewById(R.id.iv_import).performClick();
        return importError(main);
    }
}
