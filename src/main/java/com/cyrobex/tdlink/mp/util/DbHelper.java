/*
 * SQLite open helper for the "TDLinkHC.db" database at schema version 34, shared through a
 * process-wide singleton. Creating the database runs the schema statements from AppConstants, then
 * seeds the setting table and one tele_health_system_url row per region. Upgrading runs each
 * version-gated step, from lowest to highest, that applies to the stored version, and then runs
 * onCreate again. Each seed step only inserts into an empty table, so the URL resets delete the
 * rows first to force new ones. The stored Context is used for the locale and for preference reads
 * and writes during seeding and upgrade.
 */
package com.cyrobex.tdlink.mp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.mp.common.AppConstants;

import java.util.List;
import java.util.Locale;

/**
 * SQLite helper for the database.
 * There should only be one instantiation of this per process.
 */
public final class DbHelper extends SQLiteOpenHelper {

    private Context context;
    /**
     * Singleton, set on the first getInstance call and kept for the life of the process.
     */
    private static DbHelper instance;

    private DbHelper(Context ctx) {
        super(ctx, "TDLinkHC.db", null, 34);
        context = ctx;
    }

    private void executeScripts(SQLiteDatabase db){
        for (String sql : AppConstants.tableSchemas) {
            // Blank entries are skipped because execSQL does not accept an empty statement.
            if (TextUtils.isEmpty(sql.trim())) {
                continue;
            }
            db.execSQL(sql);
        }
    }
    /**
     * synchronized, so two first callers cannot create two helpers. A later call with a different
     * Context still returns the helper holding the first Context.
     */
    public static synchronized DbHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new DbHelper(ctx);
            instance.context = ctx;
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // The first open runs onCreate or onUpgrade on the calling thread.
        return getWritableDatabase();
    }

    private void seedSettings(SQLiteDatabase db) {
        Cursor c = db.query("setting", new String[] {"_id"}, null, null, null, null, null);
        c.moveToFirst();
        int count = c.getCount();
        c.close();

        if (count <= 0) {
            // Splitting on ";" means no single statement may contain a semicolon inside a literal.
            // Pieces that are empty after the final ";" are skipped.
            for (String sql : AppConstants.settingsInsertSql.split(";")) {
                if (!"".equals(sql.trim())) {
                    db.execSQL(sql);
                }
            }

            // Runs only when the settings were just seeded, so it adjusts the new defaults.
            updateGlucoseUnit(db);
        }
    }

    private void seedSystemUrls(SQLiteDatabase db) {
        Cursor c = db.query("tele_health_system_url", new String[] {"_id"}, null, null, null, null, null);
        c.moveToFirst();
        int count = c.getCount();
        c.close();

        if (count <= 0) {

            // Four parallel lookups indexed by region: regionNames sets the row count, so the URL,
            // flag and key sequences need at least that many entries or the loop throws.
            int len = AppConstants.regionNames.length;
            List<byte[]> keys = AppConstants.keyBlobs;
            for (int i = 0; i < len; i++) {
                ContentValues cv = new ContentValues();

                cv.put("site_name", AppConstants.regionNames[i]);
                cv.put("url", AppConstants.gatewayUrls[i]);
                cv.put("encryption", AppConstants.regionFlags[i]);
                cv.put("encryption_key", keys.get(i));

                // Throws SQLException on a failed insert, which onCreate and onUpgrade log and
                // rethrow.
                db.insertOrThrow("tele_health_system_url", null, cv);
            }
        }
    }

    private void fillMedicalRecordContent(SQLiteDatabase db) {

        Cursor c = db.rawQuery(" SELECT * FROM medical_record;", null);

        // Sets content to an empty string on every row, one update per row, so rows added before
        // the column existed don't keep NULL.
        while (c.moveToNext()) {

            int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));

            ContentValues cv = new ContentValues();
            cv.put("content", "");

            db.update("medical_record", cv, "_id = " + rowId, null);
        }

        c.close();
    }

    private void fillDataSysId(SQLiteDatabase db) {

        Cursor c = db.rawQuery(" SELECT * FROM medical_record;", null);

        while (c.moveToNext()) {

            int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));

            ContentValues cv = new ContentValues();
            // Same per-row fill for data_sys_id, which is added as a nullable column.
            cv.put("data_sys_id", "");

            db.update("medical_record", cv, "_id = " + rowId, null);
        }

        c.close();
    }

    private void addExtensionColumns(SQLiteDatabase db) {

        // The URLs are reset before the columns are added. A failing ALTER, for example one on a
        // column that already exists, ends the whole upgrade with an exception.
        resetSystemUrls(db);

        db.execSQL(" ALTER TABLE medical_record ADD extension_id INTEGER;");
        db.execSQL(" ALTER TABLE medical_record ADD content TEXT;");

        fillMedicalRecordContent(db);
    }

    private void addDeviceExtensionColumns(SQLiteDatabase db) {

        // The same two rows that insertDefaultSettings adds. onUpgrade runs only one of the two
        // methods for any start version.
        db.execSQL(" INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'USER_NO', 0, '0');");

        db.execSQL(" INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'AGE', 0, '45');");

        db.execSQL(" ALTER TABLE meter_profile ADD device_extension INTEGER;");
        db.execSQL(" ALTER TABLE demo_meter_profile ADD device_extension INTEGER;");

    }

    private void updateGlucoseUnit(SQLiteDatabase db){
        // Applies only when the device locale's country matches Canada's. The setting row and the
        // stored preference are both set to "1", so they agree.
        if (context.getResources().getConfiguration().locale.getCountry().equals(Locale.CANADA.getCountry())) {
            db.execSQL(" UPDATE setting SET conf_str_value='1' WHERE conf_name='GLUCOSE_UNIT';");

            PreferenceUtils.setPreference(context, "GLUCOSE_UNIT", "1");
        }
    }


    private void insertDefaultSettings(SQLiteDatabase db){
        db.execSQL(" INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'USER_NO', 0, '0');");
        db.execSQL(" INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'AGE', 0, '45');");

    }

    private void addRecStatus2Column(SQLiteDatabase db) {
        db.execSQL(" ALTER TABLE medical_record ADD rec_status2 INTEGER NOT NULL DEFAULT 0;");
    }

    private void addSHealthColumns(SQLiteDatabase db) {

        db.execSQL(" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'SHEALTH_SW', 1, '0');");

        db.execSQL(" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES(  'SHEALTH_AUTO_SW', 1, '0');");

        db.execSQL(" ALTER TABLE medical_record ADD gid TEXT;");
        db.execSQL(" ALTER TABLE medical_record ADD pid TEXT;");
    }

    /**
     * Unlike the other column steps, a failure here is logged and the upgrade goes on. If the
     * first ALTER throws, the second is not tried.
     */
    private void addRecordDeletedColumns(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE medical_record ADD rec_deleted INTEGER NOT NULL DEFAULT 0;");
            db.execSQL(" ALTER TABLE medical_record ADD value_1_backup  REAL  NOT NULL DEFAULT 0;");
        } catch (Exception ex) {
            // failures are logged and the upgrade continues
            Log.e("update sql exception", ex.getMessage());
        }
    }

    private void resetSystemUrls(SQLiteDatabase db) {
        db.delete("tele_health_system_url", null, null);
        seedSystemUrls(db);
    }

    /**
     * If the third site is selected, set the stored telehealth URL to that site's URL when it differs.
     */
    private void updateTelehealthUrl(SQLiteDatabase db){
        // Index 2 picks the third entry of the region name and gateway URL lists. Both comparisons
        // ignore case.
        String teleHealthUrl = PreferenceUtils.getPreference(context, "TELEHEALTH_URL", "").toString();
        String siteName = PreferenceUtils.getPreference(context, "TELEHEALTH_SITE_NAME", "").toString();

        if(siteName.equalsIgnoreCase(AppConstants.regionNames[2])){
            if(!teleHealthUrl.equalsIgnoreCase(AppConstants.gatewayUrls[2])){
                PreferenceUtils.setPreference(context, "TELEHEALTH_URL", AppConstants.gatewayUrls[2]);
            }
        }
    }

    private void addDataSysId(SQLiteDatabase db){
        db.execSQL(" ALTER TABLE medical_record ADD data_sys_id TEXT;");

        fillDataSysId(db);
    }

    private void resetSystemUrlsV27(SQLiteDatabase db){
        db.delete("tele_health_system_url", null, null);
        seedSystemUrls(db);
    }

    private void resetSystemUrlsV34(SQLiteDatabase db){
        db.delete("tele_health_system_url", null, null);
        seedSystemUrls(db);
    }

    /**
     * Both seed steps check for existing rows, so this method can run on an existing database from
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            executeScripts(db);
            seedSettings(db);
            seedSystemUrls(db);
        }
        catch (SQLException e) {
            Log.e("DbHelper", e.getMessage(), e);
            // Rethrown so the helper does not finish opening a half-created database.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {

            if (oldVersion < 6) {
                resetSystemUrls(db);
            }

            if (oldVersion < 7) {
                addDataSysId(db);
            }

            if (oldVersion < 9) {
                resetSystemUrls(db);
            }

            if (oldVersion < 10) {
                addExtensionColumns(db);
            }

            if (oldVersion < 13) {
                resetSystemUrls(db);
            }

            if (oldVersion < 14) {
                addDeviceExtensionColumns(db);
            }

            if (oldVersion < 15) {
                updateGlucoseUnit(db);
            }

            if (oldVersion < 16) {
                resetSystemUrls(db);
            }

            // Paired with the oldVersion < 14 step. From 10 only addDeviceExtensionColumns adds
            // USER_NO and AGE. From 15 only this step does, so neither path adds them twice.
            if (oldVersion >= 14 && oldVersion < 17) {
                insertDefaultSettings(db);
            }
            if (oldVersion < 18) {
                addRecStatus2Column(db);
            }
            if (oldVersion < 19) {
                addSHealthColumns(db);
            }
            if (oldVersion < 23) {
                resetSystemUrls(db);
            }
            if (oldVersion < 24) {
                resetSystemUrls(db);
            }
            if (oldVersion < 25) {
                resetSystemUrls(db);
            }

            if (oldVersion < 26) {
                resetSystemUrls(db);
            }

            if (oldVersion < 27) {
                resetSystemUrlsV27(db);
            }
            if (oldVersion < 28) {
                addRecordDeletedColumns(db);
            }
            if (oldVersion < 29){
                resetSystemUrls(db);
            }
            if(oldVersion < 30){
                updateTelehealthUrl(db);
            }
            if (oldVersion < 34) {
                resetSystemUrlsV34(db);
            }

            // Reruns the creation path last. Both seed steps find rows in tables that already have
            // them and insert nothing there.
            onCreate(db);

        } catch (SQLException e) {
            Log.e("DbHelper", e.getMessage(), e);
            // Rethrown after logging, so a failed upgrade reaches the caller that opened the
            // database.
            throw e;
        }
    }
}
