package com.cyrobex.tdlink.mp.fragment;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.DemoManager;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import app.model.MeasureType;

/**
 * Readings put into this test's database through the app's own DAO, and the app started on them
 * with the EULA accepted and the first-start redirect to the settings already done.
 */
public final class Readings {

    public final Application app;
    public final SQLiteDatabase db;
    public final MedicalRecordDao dao;

    public Readings() {
        forget();
        app = AppStart.preparePhone();
        db = DbHelper.getInstance(app).getDatabase();
        dao = new MedicalRecordDao(db);
        PreferenceUtils.setPreference(app, "EULA_CONFIRMED", true);
        SettingFragment.helpState = 1;
    }

    /**
     * Drops what the app keeps per process (the repositories on the last test's database, the
     * start flags), so that the next test starts as a fresh install. Tests call it when done.
     */
    public static void forget() {
        FreshDatabase.forgetSingletons();
        SettingFragment.helpState = 0;
        MainActivity.startDialog = null;
        DemoManager.demoUpdating = false;
    }

    public static long daysAgo(int days, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** One row of medical_record as the meter import stores it; returns its _id. */
    public int add(MeasureType type, long time, double v1, double v2, double v3, double v4) {
        MeasureRecord row = new MeasureRecord();
        row.setMeasureType(type.getCode());
        row.setTimestamp(time);
        row.setValue1(v1);
        row.setValue2(v2);
        row.setValue3(v3);
        row.setValue4(v4);
        row.setExtensionId(1);
        return (int) dao.insertRecord(row);
    }

    public ActivityController<MainActivity> launch() {
        return AppStart.launch(app);
    }
}
