/*
 * Drives the app's telehealth features end to end under Robolectric against a TelehealthServer
 * reached over HTTP: login and logout, registration, account withdrawal, manual and background
 * uploads (one to an encrypting site), automatic upload after a meter import, history sync, and
 * choosing the upload URL. Before each test, setUp resets the database and the upload service's
 * static fields, starts the server, stores its gateway URL in preferences and launches
 * MainActivity; tearDown stops the server. Tests reach the upload page through openUploadService
 * and seed readings with addReading. The app talks to the server on other threads, so tests poll
 * with waitFor, which idles the main looper between checks. They then assert on server records,
 * database counts, preferences and shown texts.
 */
package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.KeyEvent;

import app.lab.chart.model.CountResult;
import app.model.MeasurementType;
import app.model.Patient;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.ImportMeterRecordService;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.UploadActivity;
import com.cyrobex.tdlink.mp.UploadRecordService;
import com.cyrobex.tdlink.mp.data.MeasureRepository;
import com.cyrobex.tdlink.mp.data.UploadManager;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import telehealth.TelehealthServer;

@RunWith(RobolectricTestRunner.class)
public class TelehealthTest {
    private Application app;
    /**
     * Started in setUp and stopped in tearDown; tests add accounts to it and read back the records
     * it received.
     */
    private TelehealthServer server;
    /**
     * Controller of the MainActivity launched in setUp; tests switch its tabs and search its
     * fragment managers.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // As on a phone, a spinner reports a selection on layout, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The database is reset before the app is prepared, so no test sees readings or sites left
        // by another.
        FreshDatabase.open(RuntimeEnvironment.getApplication());
        app = AppStart.preparePhone();
        // These static fields are reset by hand: uploadNow waits for lastMessageType to become 10,
        // and a value left from an earlier test would end that wait at once.
        UploadRecordService.lastMessageType = 0;
        UploadRecordService.lastMessage = "";
        UploadRecordService.isBound = false;
        server = new TelehealthServer().start();
        // Written before launch so MainActivity starts with the EULA accepted and the server's
        // gateway URL stored as a custom URL.
        PreferenceUtils.setPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        PreferenceUtils.setPreference(app, "TELEHEALTH_URL", server.getGatewayUrl());
        PreferenceUtils.setPreference(app, "TEMP_TELEHEALTH_URL", server.getGatewayUrl());
        PreferenceUtils.setPreference(app, "IS_CUSTOM_TELEHEALTH_URL", Boolean.TRUE);
        main = AppStart.launch(app);
    }

    @After
    public void tearDown() {
        // The property is JVM-wide, so it is cleared to keep the real spinner selection from
        // carrying beyond this class.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    /**
     * Switches to the settings tab, then taps the upload-service entry of SettingFragment inside
     * SettingHostFragment and returns the page it opens; each idle lets pending fragment
     * transactions run, since the next lookup could otherwise find nothing.
     */
    private UploadServiceFragment openUploadService() {
        main.get().getTabHost().setCurrentTabByTag("TAB_SETTING");
        AppStart.idle();
        Fragment host = main.get().getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
        host.getChildFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(R.id.upload_service).performClick();
        AppStart.idle();
        return (UploadServiceFragment) host.getChildFragmentManager().findFragmentByTag("UploadServiceFragment");
    }

    /** A glucose reading as a meter import stores it, from the meter with serial SN0001. */
    private void addReading(int value, long time) {
        // The device is added under the bare MAC but looked up below under the MAC with _1
        // appended.
        SQLiteDatabase db = DbHelper.getInstance(app).getDatabase();
        MeasureRepository measures = new MeasureRepository(db, false, app);
        measures.addDeviceIfAbsent("00:11:22:33:44:55", "4279", "SN0001", 1);
        // The value goes in both as the one-element reading array and as a separate argument, at
        // the given epoch time and for the current user.
        measures.importResult(app, new CountResult(Collections.singletonList(new int[]{value}), new Date(time),
                        Patient.CurrentUser, false, value, 0, MeasurementType.AC, MeasurementType.General, 0),
                measures.getDeviceByMac("00:11:22:33:44:55_1"), UploadManager.getTimeSettings(app), false, 1);
    }

    /** Lets background work (HTTP calls on other threads) finish while the main looper runs. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with 25 ms sleeps, about 10 s in all, idling the main looper
        // each round so results posted back by worker threads get delivered; a timeout does not
        // fail here, so the caller's assertions must catch it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            AppStart.idle();
        }
        // A last idle delivers work posted just as the condition became true.
        AppStart.idle();
    }

    private int count(String sql) {
        // Expects a single-number query such as SELECT COUNT(*), which always yields one row;
        // try-with-resources closes the cursor.
        try (Cursor c = DbHelper.getInstance(app).getDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Taps Upload on the page and runs the upload screen it starts until the service is done; in
     * the background, the user leaves that screen as soon as it shows.
     */
    private ActivityController<UploadActivity> uploadNow(UploadServiceFragment page, boolean background) throws Exception {
        // The tap only starts UploadActivity; the intent is taken from the shadow application and
        // the activity built from it by hand, since Robolectric does not launch started activities
        // itself.
        page.getView().findViewById(R.id.btn_upload).performClick();
        AppStart.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<UploadActivity> upload;
        // The stand-in answers no upload while the test holds it, so the user leaves first.
        synchronized (server) {
            // Building the activity, and pausing and stopping it in the background case, all
            // inside the lock means the screen is gone before the server can answer.
            upload = Robolectric.buildActivity(UploadActivity.class, started).setup();
            if (background) {
                upload.pause().stop();
            }
        }
        // The wait ends when lastMessageType becomes 10, the point this helper treats as the
        // service being done.
        waitFor(() -> UploadRecordService.lastMessageType == 10);
        return upload;
    }

    @Test
    public void uploadToAnEncryptingSiteInTheBackgroundEndsWhenTheNotificationIsTapped() throws Exception {
        // The same 16 bytes go into the site row and to the server, so both sides use one key.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        ContentValues site = new ContentValues();
        site.put("site_name", "Stand-in AES");
        site.put("url", server.getGatewayUrl());
        site.put("encryption", 1);
        site.put("encryption_key", key);
        // The site row turns encryption on and carries the key, so uploads to this URL are
        // encrypted.
        DbHelper.getInstance(app).getDatabase().insert("tele_health_system_url", null, site);
        server.setEncryptionKey(key);
        // The account owns meter SN0001, the serial addReading uses, so the reading maps to this
        // account.
        server.addAccount("amy", "secret123", "Amy Lee", "SN0001");
        addReading(126, 1700000000000L);

        // With background true the upload screen is already stopped when the service ends, so the
        // result arrives as a notification.
        uploadNow(openUploadService(), true);

        assertEquals("126", server.getRecords().get(0).get("Value1"));
        // The uploaded row is marked rec_status 1 and tagged with the account's group id G1001.
        assertEquals(1, count("SELECT COUNT(*) FROM medical_record WHERE rec_status = 1 AND gid = 'G1001'"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.upload_message_upload_successful), shadowOf(shown).getContentText());
        // Building UploadActivity from the notification's saved content intent is how the tap is
        // simulated; opening that screen must clear the notification.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(UploadActivity.class, tapped).setup();
        AppStart.idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void uploadNowPostsEachNewReadingAndShowsTheResult() throws Exception {
        server.addAccount("amy", "secret123", "Amy Lee", "SN0001");
        addReading(126, 1700000000000L);
        addReading(140, 1700000100000L);
        // Collects the UPLOAD_MESSAGE of each per-record broadcast; with two readings the second
        // one is the plural message for count 2.
        List<String> progress = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra("UPLOAD_MESSAGE"));
            }
        }, new IntentFilter("com.cyrobex.tdlink.mp.ONE_RECORD_UPLOAD_DONE"));

        ActivityController<UploadActivity> upload = uploadNow(openUploadService(), false);

        // Readings go up in time order, so the later reading, 140, is the second record.
        assertEquals(2, server.getRecords().size());
        assertEquals("140", server.getRecords().get(1).get("Value1"));
        // Both rows must be marked uploaded and carry a non-empty data_sys_id.
        assertEquals(2, count("SELECT COUNT(*) FROM medical_record WHERE rec_status = 1 AND data_sys_id <> ''"));
        assertEquals(app.getResources().getQuantityString(R.plurals.upload_message_upload_records, 2, 2), progress.get(1));
        List<String> texts = AppStart.screenTexts(upload.get());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.upload_message_upload_successful)));
        // LAST_UPLOAD_TIME defaults to 0 here, so any positive value shows an upload time was
        // recorded.
        assertTrue((Long) PreferenceUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L) > 0);
        // The pass's worker thread ends with it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by class name; join waits up to 5 s before the liveness check.
            if (t.getClass().getName().endsWith("UploadRecordService$UploadThread")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    /**
     * Fills account and password and taps Login; the request runs off the main thread, so callers
     * waitFor its result.
     */
    private void logIn(UploadServiceFragment page, String account, String password) {
        ((EditText) page.getView().findViewById(R.id.tv_account)).setText(account);
        ((EditText) page.getView().findViewById(R.id.tv_password)).setText(password);
        page.getView().findViewById(R.id.btn_login).performClick();
    }

    /** The message of the alert dialog shown last. */
    private static String alertMessage() {
        // Throws if no alert dialog has been shown yet, so callers that may run before one appears
        // check for null first.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private Object pref(String key) {
        // Defaults to an empty string, so cleared keys and keys never set both equal "".
        return PreferenceUtils.getPreference(app, key, "");
    }

    @Test
    public void loginStoresTheAccountIdsAndLogoutClearsThem() throws Exception {
        server.addAccount("amy", "secret123", "Amy Lee", null);
        UploadServiceFragment page = openUploadService();
        // the white hints read on the fields' background
        for (int id : new int[]{R.id.tv_account, R.id.tv_password}) {
            TextView field = page.getView().findViewById(id);
            // Reads the fill colour of the field's GradientDrawable background; the hint colour
            // must reach a contrast ratio of at least 3:1 against it.
            int background = ((GradientDrawable) field.getBackground()).getColor().getDefaultColor();
            assertTrue(ColorUtils.calculateContrast(field.getCurrentHintTextColor(), background) >= 3);
        }
        logIn(page, "amy", "secret123");
        // Login finishes off the main thread; LOGIN_STATUS turning true marks its end.
        waitFor(() -> Boolean.TRUE.equals(PreferenceUtils.getPreference(app, "LOGIN_STATUS", false)));

        // The server gives the first account patient id P1001 and group id G1001.
        assertEquals("P1001", pref("USERID"));
        assertEquals("G1001", pref("USER_ON_TELHEALTH_GROUPID"));
        assertEquals("amy", pref("USERNAME"));
        assertEquals(app.getString(R.string.logged_in_successfully), alertMessage());

        // While logged in, the same button logs out: the status turns false and the ids and
        // password are cleared at once, with no wait.
        page.getView().findViewById(R.id.btn_login).performClick();
        AppStart.idle();
        assertEquals(false, PreferenceUtils.getPreference(app, "LOGIN_STATUS", true));
        assertEquals("", pref("USERID"));
        assertEquals("", pref("USER_ON_TELHEALTH_GROUPID"));
        assertEquals("", pref("PASSWORD"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        server.addAccount("amy", "secret123", "Amy Lee", null);
        logIn(openUploadService(), "amy", "wrong9999");
        // A refused login leaves the group id as Smart; the test waits on that value because
        // LOGIN_STATUS is false either way.
        waitFor(() -> "Smart".equals(pref("USER_ON_TELHEALTH_GROUPID")));

        assertEquals(false, PreferenceUtils.getPreference(app, "LOGIN_STATUS", true));
        assertEquals("", pref("USERID"));
        // The dialog text is the register_fail string, then the server's reason on a new line.
        assertEquals(app.getString(R.string.register_fail) + "\nWrong password", alertMessage());
    }

    /** Another phone of the same account uploads a reading ("Value1=..\r\n..." lines) to the gateway. */
    private void uploadFromAnotherPhone(int dataType, String values, Calendar at) throws Exception {
        // Posts straight to the gateway over HTTP, as a second device would, without going through
        // the app.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getGatewayUrl()).openConnection();
        c.setDoOutput(true);
        // %<t reuses the Calendar for every date part, so only the Calendar, data type and values
        // are passed; values must end with \r\n because ExtensionID follows directly, and
        // Locale.US keeps the digits ASCII.
        String body = String.format(Locale.US, "GatewayType=I_MP_A\r\nGatewayID=other-phone\r\nDeviceType=3128\r\n"
                + "DeviceID=SN0002\r\nFunctionName=AddNewData\r\nYear=%tY\r\nMonth=%<tm\r\nDay=%<td\r\nHour=%<tH\r\n"
                + "Minute=%<tM\r\nSecond=%<tS\r\nDataType=%d\r\n%sExtensionID=1\r\n"
                + "GroupID=G1001\r\nPatientID=P1001\r\n", at, dataType, values);
        c.getOutputStream().write(body.getBytes(StandardCharsets.US_ASCII));
        // The test requires the reply to begin with 2000.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).startsWith("2000"));
    }

    @Test
    public void afterLoginTheServerHistoryBecomesRowsInTheDataTab() throws Exception {
        server.addAccount("amy", "secret123", "Amy Lee", null);
        Calendar bpTime = Calendar.getInstance();
        bpTime.add(Calendar.HOUR, -2);
        // Milliseconds are zeroed because the request body carries the time only to the second, so
        // the server's copies of the pressure reading get exactly the local row's time.
        bpTime.set(Calendar.MILLISECOND, 0);
        // The phone holds a pressure reading that two phones sent to the server; a third reading is new.
        ContentValues bp = new ContentValues();
        bp.put("m_type", 2);
        bp.put("m_datetime", bpTime.getTimeInMillis());
        bp.put("value_1", 121);
        bp.put("value_2", 79);
        bp.put("value_3", 66);
        bp.put("meter_profile_id", 0);
        bp.put("rec_status", 1);
        // isdemo 0 and rec_status 1 make this a real reading already marked uploaded, the kind the
        // counts below include.
        bp.put("isdemo", 0);
        DbHelper.getInstance(app).getDatabase().insert("medical_record", null, bp);
        // Sent twice, so the server holds two copies of the reading the phone already has.
        uploadFromAnotherPhone(2, "Value1=121\r\nValue2=79\r\nValue3=66\r\n", bpTime);
        uploadFromAnotherPhone(2, "Value1=121\r\nValue2=79\r\nValue3=66\r\n", bpTime);
        Calendar bgTime = Calendar.getInstance();
        bgTime.add(Calendar.HOUR, -1);
        // The glucose reading from an hour ago is the only one the phone lacks.
        uploadFromAnotherPhone(1, "Value1=150\r\nValue4=1\r\n", bgTime);

        UploadServiceFragment page = openUploadService();
        logIn(page, "amy", "secret123");
        // The sync started by login ends when LASTED_SYNC_Q0001_DATE becomes non-zero.
        waitFor(() -> (Long) PreferenceUtils.getPreference(app, "LASTED_SYNC_Q0001_DATE", 0L) != 0L);

        // Two rows: the existing pressure row, with neither server copy added again, plus the new
        // glucose row.
        assertEquals(2, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 0 AND m_type = 1 AND value_1 = 150 AND value_4 = '1'"));
        main.get().getTabHost().setCurrentTabByTag("TAB_DATA");
        AppStart.idle();
        List<String> texts = AppStart.screenTexts(main.get());
        // The pressure row shows on the data tab as systolic/diastolic 121/79.
        assertTrue(texts.toString(), texts.contains("150") && texts.toString().contains("121/79"));

        // Logout after a sync removes the synced rows, as UploadServiceFragment.flushSyncedData does.
        openUploadService().getView().findViewById(R.id.btn_login).performClick();
        AppStart.idle();
        // Every non-demo row is gone, including the pressure row stored before the sync.
        assertEquals(0, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 0"));
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Types an account name and leaves the field, which asks the server whether it is free. */
    private static void leaveAccountField(View form, String account, int errorShown) throws Exception {
        type(form, R.id.et_account, account);
        // Focusing the account field and then the password field makes the account field lose
        // focus, which sends the availability check.
        form.findViewById(R.id.et_account).requestFocus();
        form.findViewById(R.id.et_password).requestFocus();
        // errorShown is the visibility the error row must reach: VISIBLE for a name already taken,
        // GONE for a free one.
        waitFor(() -> form.findViewById(R.id.ll_account_error).getVisibility() == errorShown);
    }

    @Test
    public void registrationRunsTheFiveStepsRegistersWithACaregiverAndLogsIn() throws Exception {
        server.addAccount("amy", "secret123", "Amy Lee", null);
        openUploadService().getView().findViewById(R.id.btn_register).performClick();
        AppStart.idle();
        Fragment host = main.get().getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
        View form = host.getChildFragmentManager().findFragmentByTag("RegisterFragment").getView();

        // The name of the existing account shows the error row; a new name hides it.
        leaveAccountField(form, "amy", View.VISIBLE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_account_error).getVisibility());
        leaveAccountField(form, "newbie", View.GONE);
        assertEquals(View.GONE, form.findViewById(R.id.ll_account_error).getVisibility());
        type(form, R.id.et_password, "secret123");
        type(form, R.id.et_password_again, "secret123");
        // Each Next tap moves the form to its next step, so each step's fields are filled before
        // the tap that leaves it.
        form.findViewById(R.id.btn_next).performClick();
        type(form, R.id.et_fname, "Nora");
        type(form, R.id.et_nname, "Bee");
        type(form, R.id.et_email, "nora@example.com");
        form.findViewById(R.id.btn_next).performClick();
        ((RadioGroup) form.findViewById(R.id.rg_gender)).check(R.id.rb_female);
        form.findViewById(R.id.btn_next).performClick();
        form.findViewById(R.id.et_birthday).performClick();
        AppStart.idle();
        // The birthday field opens a date picker as a DialogFragment of the host; the date is set
        // on its dialog and confirmed with the positive button.
        DialogFragment picker = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG");
        ((DatePickerDialog) picker.getDialog()).updateDate(1980, 4, 17);
        ((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        form.findViewById(R.id.btn_next).performClick();
        type(form, R.id.et_height, "165");
        // On the last step the action button reads Register.
        assertEquals("Register", ((TextView) form.findViewById(R.id.btn_registered)).getText().toString());
        form.findViewById(R.id.btn_registered).performClick();
        String created = app.getString(R.string.register_new_account_success);
        // The alert may not exist until the request returns, so null is checked before its message
        // is read.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && created.equals(alertMessage()));

        assertEquals("Nora Bee", server.getAccount("newbie").name);
        // The caregiver is the string Vendor followed by the account name.
        assertEquals("Vendornewbie", server.getAccount("newbie").caregiver);
        assertEquals(created, alertMessage());
        // Confirming the success dialog logs the new account in, and the stored user id must be
        // the patient id the server assigned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Boolean.TRUE.equals(PreferenceUtils.getPreference(app, "LOGIN_STATUS", false)));
        assertEquals(server.getAccount("newbie").patientId, pref("USERID"));
        assertEquals("newbie", pref("USERNAME"));
        assertEquals(1980, PreferenceUtils.getPreference(app, "BIRTHDAY_YEAR", 0));
    }

    @Test
    public void withdrawingRemovesTheAccountAndLogsOut() throws Exception {
        server.addAccount("amy", "secret123", "Amy Lee", null);
        UploadServiceFragment page = openUploadService();
        logIn(page, "amy", "secret123");
        waitFor(() -> Boolean.TRUE.equals(PreferenceUtils.getPreference(app, "LOGIN_STATUS", false)));

        // The withdraw button asks for confirmation; its positive button sends the request, and
        // the cleared USERID marks the end.
        page.getView().findViewById(R.id.btn_del_acc).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "".equals(pref("USERID")));

        assertTrue(server.getAccount("amy").withdrawn);
        assertEquals(false, PreferenceUtils.getPreference(app, "LOGIN_STATUS", true));
        // A later login with the same credentials is refused, with the withdrawAcc text as the
        // reason.
        logIn(page, "amy", "secret123");
        waitFor(() -> "Smart".equals(pref("USER_ON_TELHEALTH_GROUPID")));
        assertEquals(app.getString(R.string.register_fail) + "\n" + app.getString(R.string.withdrawAcc), alertMessage());
    }

    /** Taps Upload on the page and returns the message of the alert it shows, closing it. */
    private String uploadRefused(UploadServiceFragment page) {
        page.getView().findViewById(R.id.btn_upload).performClick();
        AppStart.idle();
        // The refusal is a DialogFragment tagged FRAGMENT_ALERT_DIALOG in the page's parent
        // manager; dismissing it lets the next tap show a new one.
        DialogFragment alert = (DialogFragment) page.getParentFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        String message = shadowOf((AlertDialog) alert.getDialog()).getMessage().toString();
        alert.dismiss();
        AppStart.idle();
        // With -1 as the default this passes only if the stored time is 0, so a refused tap must
        // not record an upload time.
        assertEquals(0L, PreferenceUtils.getPreference(app, "LAST_UPLOAD_TIME", -1L));
        return message;
    }

    /** Types into the URL field and closes the keyboard with Back, as the user leaves it. */
    private static void typeUrl(UploadServiceFragment page, String url) {
        EditText field = page.getView().findViewById(R.id.list_telehealth_url);
        field.setText(url);
        // Sending Back through onKeyPreIme tells the field the user has left it, which applies the
        // typed URL.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void uploadIsRefusedOfflineWithoutUrlWithoutReadingsWithABadUrlAndForAnUnknownMeter() throws Exception {
        // The URL is emptied so that, once online, the refusal is for the missing URL.
        PreferenceUtils.setPreference(app, "TELEHEALTH_URL", "");
        UploadServiceFragment page = openUploadService();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the offline message wins even though the URL is also empty; the
        // saved network info is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.connet_to_internet), uploadRefused(page));
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(app.getString(R.string.upload_message_url_is_empty), uploadRefused(page));
        typeUrl(page, server.getGatewayUrl());
        assertEquals(app.getString(R.string.upload_message_no_record_to_upload), uploadRefused(page));
        addReading(126, System.currentTimeMillis());
        // A reading is added first, so the malformed URL is the only fault left.
        typeUrl(page, "http//127.0.0.1 gateway");
        assertEquals(app.getString(R.string.upload_message_url_error), uploadRefused(page));

        // No account owns meter SN0001: the gateway answers 2002 and the screen names the meter.
        typeUrl(page, server.getGatewayUrl());
        // Nothing reaches the server and no row is marked uploaded; the second screen text starts
        // with the no-mapping message and names the meter as serial:1.
        ActivityController<UploadActivity> upload = uploadNow(page, false);
        assertEquals(0, server.getRecords().size());
        assertEquals(0, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 0 AND rec_status = 1"));
        List<String> texts = AppStart.screenTexts(upload.get());
        assertTrue(texts.toString(), texts.get(1).startsWith(app.getString(R.string.upload_message_no_mapping_result2)) && texts.get(1).contains("SN0001:1"));
    }

    @Test
    public void siteChosenOnThePageWithAutoUploadGetsTheReadingsOfAMeterImport() throws Exception {
        ContentValues site = new ContentValues();
        site.put("site_name", "Stand-in Site");
        site.put("url", server.getGatewayUrl());
        site.put("encryption", 0);
        DbHelper.getInstance(app).getDatabase().insert("tele_health_system_url", null, site);
        server.addAccount("amy", "secret123", "Amy Lee", "SN0001");
        // Clearing the URL and the custom flag leaves the choice of site to the site list.
        PreferenceUtils.setPreference(app, "TELEHEALTH_URL", "");
        PreferenceUtils.setPreference(app, "IS_CUSTOM_TELEHEALTH_URL", Boolean.FALSE);
        UploadServiceFragment page = openUploadService();
        assertEquals(app.getString(R.string.no_upload_records), ((TextView) page.getView().findViewById(R.id.tv_upload_status)).getText().toString());

        // The site list opens from the server field; the user taps the stand-in's row.
        SettingsPages.pick(page.getView().findViewById(R.id.list_telehealth_url), R.id.wv, "Stand-in Site");
        assertEquals("Stand-in Site", ((TextView) page.getView().findViewById(R.id.list_telehealth_url)).getText().toString());
        // Auto upload is switched on; leaving the page asks whether to save, and OK stores the
        // site's URL and the AUTO_UPLOAD flag.
        page.getView().findViewById(R.id.btn_autoupload).performClick();
        page.getView().findViewById(R.id.btn_back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(server.getGatewayUrl(), pref("TELEHEALTH_URL"));
        assertEquals(true, PreferenceUtils.getPreference(app, "AUTO_UPLOAD", false));

        // A meter import ends: the import service reports success, then the finish.
        addReading(126, System.currentTimeMillis());
        // resultHandler is read by reflection from the running ImportMeterRecordService instance
        // so the test can post the import's result messages to it.
        Field results = ImportMeterRecordService.class.getDeclaredField("resultHandler");
        results.setAccessible(true);
        Handler importResults = (Handler) results.get(AppStart.service(ImportMeterRecordService.class));
        importResults.sendEmptyMessage(12); // IMPORT_SUCCESSFUL
        importResults.sendEmptyMessage(16); // FINISH_IMPORT
        // When done, the upload service returns the user to MainActivity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("BACK_FROM_AUTO_UPLOAD", false));

        assertEquals("126", server.getRecords().get(0).get("Value1"));
        assertEquals(1, count("SELECT COUNT(*) FROM medical_record WHERE isdemo = 0 AND rec_status = 1"));
        // Reopening the page shows the last upload time in place of the no-records text.
        String status = ((TextView) openUploadService().getView().findViewById(R.id.tv_upload_status)).getText().toString();
        assertTrue(status, status.startsWith(app.getString(R.string.last_upload_time) + " "));
    }

    @Test
    public void pickingTheSiteAlreadyShownKeepsTheUserLoggedIn() throws Exception {
        ContentValues site = new ContentValues();
        site.put("site_name", "Stand-in Site");
        site.put("url", server.getGatewayUrl());
        site.put("encryption", 0);
        DbHelper.getInstance(app).getDatabase().insert("tele_health_system_url", null, site);
        server.addAccount("amy", "secret123", "Amy Lee", null);
        UploadServiceFragment page = openUploadService();
        logIn(page, "amy", "secret123");
        waitFor(() -> Boolean.TRUE.equals(PreferenceUtils.getPreference(app, "LOGIN_STATUS", false)));

        // Picking the site whose URL is already in use must leave LOGIN_STATUS and USERID as they
        // were.
        SettingsPages.pick(page.getView().findViewById(R.id.list_telehealth_url), R.id.wv, "Stand-in Site");
        assertEquals(true, PreferenceUtils.getPreference(app, "LOGIN_STATUS", false));
        assertEquals("P1001", pref("USERID"));
    }

    /** Opens the site list from the server field and taps its row "Other", to type a URL. */
    private static void chooseOther(UploadServiceFragment page) {
        SettingsPages.pick(page.getView().findViewById(R.id.list_telehealth_url), R.id.wv,
                page.getString(R.string.other));
    }

    @Test
    public void aTypedUrlIsSavedAndLeavingItUnchangedAsksNothing() throws Exception {
        PreferenceUtils.setPreference(app, "TELEHEALTH_URL", "");
        PreferenceUtils.setPreference(app, "IS_CUSTOM_TELEHEALTH_URL", Boolean.FALSE);
        UploadServiceFragment page = openUploadService();
        chooseOther(page);
        EditText field = page.getView().findViewById(R.id.list_telehealth_url);
        // Choosing Other focuses the URL field for typing.
        assertTrue(field.isFocused());
        field.setText(server.getGatewayUrl());
        page.getView().findViewById(R.id.btn_back).performClick();
        // Leaving with a changed URL asks to save; OK stores the URL and sets
        // IS_CUSTOM_TELEHEALTH_URL.
        assertEquals(app.getString(R.string.saveandleave), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(server.getGatewayUrl(), pref("TELEHEALTH_URL"));
        assertEquals(true, PreferenceUtils.getPreference(app, "IS_CUSTOM_TELEHEALTH_URL", false));

        // Back on the page, the user opens the field again and leaves it as it is.
        page = openUploadService();
        chooseOther(page);
        // The latest dialog is kept so the check below shows Back adds none when the URL is
        // unchanged.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        page.getView().findViewById(R.id.btn_back).performClick();
        AppStart.idle();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        Fragment host = main.get().getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
        // The page closed without asking anything.
        assertNull(host.getChildFragmentManager().findFragmentByTag("UploadServiceFragment"));
    }
}
