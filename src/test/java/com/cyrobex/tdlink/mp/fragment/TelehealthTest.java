package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import app.lab.chart.model.CountResult;
import app.model.MeasurementType;
import app.model.Patient;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.AppStart;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import telehealth.TelehealthServer;

@RunWith(RobolectricTestRunner.class)
public class TelehealthTest {
    private Application app;
    private TelehealthServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.open(RuntimeEnvironment.getApplication());
        app = AppStart.preparePhone();
        UploadRecordService.lastMessageType = 0;
        UploadRecordService.lastMessage = "";
        UploadRecordService.isBound = false;
        server = new TelehealthServer().start();
        PreferenceUtils.setPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        PreferenceUtils.setPreference(app, "TELEHEALTH_URL", server.getGatewayUrl());
        PreferenceUtils.setPreference(app, "TEMP_TELEHEALTH_URL", server.getGatewayUrl());
        PreferenceUtils.setPreference(app, "IS_CUSTOM_TELEHEALTH_URL", Boolean.TRUE);
        main = AppStart.launch(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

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
        SQLiteDatabase db = DbHelper.getInstance(app).getDatabase();
        MeasureRepository measures = new MeasureRepository(db, false, app);
        measures.addDeviceIfAbsent("00:11:22:33:44:55", "4279", "SN0001", 1);
        measures.importResult(app, new CountResult(Collections.singletonList(new int[]{value}), new Date(time),
                        Patient.CurrentUser, false, value, 0, MeasurementType.AC, MeasurementType.General, 0),
                measures.getDeviceByMac("00:11:22:33:44:55_1"), UploadManager.getTimeSettings(app), false, 1);
    }

    /** Lets background work (HTTP calls on other threads) finish while the main looper runs. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            AppStart.idle();
        }
        AppStart.idle();
    }

    private int count(String sql) {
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
        page.getView().findViewById(R.id.btn_upload).performClick();
        AppStart.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class, started).setup();
        if (background) {
            upload.pause().stop();
        }
        waitFor(() -> UploadRecordService.lastMessageType == 10);
        return upload;
    }

    @Test
    public void uploadToAnEncryptingSiteInTheBackgroundEndsWhenTheNotificationIsTapped() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        ContentValues site = new ContentValues();
        site.put("site_name", "Stand-in AES");
        site.put("url", server.getGatewayUrl());
        site.put("encryption", 1);
        site.put("encryption_key", key);
        DbHelper.getInstance(app).getDatabase().insert("tele_health_system_url", null, site);
        server.setEncryptionKey(key);
        server.addAccount("amy", "secret123", "Amy Lee", "SN0001");
        addReading(126, 1700000000000L);

        uploadNow(openUploadService(), true);

        assertEquals("126", server.getRecords().get(0).get("Value1"));
        assertEquals(1, count("SELECT COUNT(*) FROM medical_record WHERE rec_status = 1 AND gid = 'G1001'"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.upload_message_upload_successful), shadowOf(shown).getContentText());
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
        List<String> progress = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra("UPLOAD_MESSAGE"));
            }
        }, new IntentFilter("com.cyrobex.tdlink.mp.ONE_RECORD_UPLOAD_DONE"));

        ActivityController<UploadActivity> upload = uploadNow(openUploadService(), false);

        assertEquals(2, server.getRecords().size());
        assertEquals("140", server.getRecords().get(1).get("Value1"));
        assertEquals(2, count("SELECT COUNT(*) FROM medical_record WHERE rec_status = 1 AND data_sys_id <> ''"));
        assertEquals(app.getResources().getQuantityString(R.plurals.upload_message_upload_records, 2, 2), progress.get(1));
        List<String> texts = AppStart.screenTexts(upload.get());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.upload_message_upload_successful)));
        assertTrue((Long) PreferenceUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L) > 0);
    }
}
