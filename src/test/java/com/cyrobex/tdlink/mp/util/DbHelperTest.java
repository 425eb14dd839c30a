/*
 * Checks the database that DbHelper hands out, both when it is made new and when an older file is
 * upgraded. Each test gets its handle through FreshDatabase.open, which clears the cached helper
 * and repositories so the helper binds to this test's own Robolectric application. The two upgrade
 * tests first write TDLinkHC.db by hand with the tables of an old schema, stamp it with an old
 * version and close it. Only then do they open it through the helper, so it finds an existing
 * older file rather than an empty path. They assume the helper uses that same file name.
 */
package com.cyrobex.tdlink.mp.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.data.ReadingRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void newDatabaseHoldsSeededSettingsAndSites() {
        // Going through FreshDatabase rather than DbHelper.getInstance directly keeps an instance
        // cached by an earlier test, and its database, from being reused here.
        SQLiteDatabase db = FreshDatabase.open(RuntimeEnvironment.getApplication());

        // On a new database the AGE setting is expected to be seeded as an integer 45.
        try (Cursor c = db.rawQuery("SELECT conf_int_value FROM setting WHERE conf_name = ?", new String[]{"AGE"})) {
            c.moveToFirst();
            assertEquals(45, c.getInt(0));
        }
        // The URL table holds one row per entry of AppConstants.regionNames, ordered by _id, and
        // row 0 pairs regionNames[0] with gatewayUrls[0].
        try (Cursor c = db.rawQuery("SELECT site_name, url FROM tele_health_system_url ORDER BY _id", null)) {
            assertEquals(AppConstants.regionNames.length, c.getCount());
            c.moveToFirst();
            assertEquals(AppConstants.regionNames[0], c.getString(0));
            assertEquals(AppConstants.gatewayUrls[0], c.getString(1));
        }
    }

    @Test
    public void version18DatabaseIsUpgradedKeepingItsRecordsAndSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // openOrCreateDatabase cannot create the file unless the databases folder already exists,
        // and under Robolectric it may not exist yet.
        context.getDatabasePath("TDLinkHC.db").getParentFile().mkdirs();
        // try-with-resources closes this raw handle before the helper opens the same file, so the
        // two never hold it at once.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("TDLinkHC.db"), null)) {
            // These are the version-18 tables: medical_record already has rec_status2, and both
            // meter profile tables have device_extension.
            old.execSQL("CREATE TABLE medical_record (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, m_type INTEGER NOT NULL DEFAULT 0,"
                    + " m_datetime INTEGER NOT NULL, value_1 REAL NOT NULL DEFAULT 0, value_2 REAL NOT NULL DEFAULT 0, value_3 REAL NOT NULL DEFAULT 0,"
                    + " value_4 REAL NOT NULL DEFAULT 0, value_5 REAL DEFAULT 0, measure_slot INTEGER, meter_profile_id INTEGER NOT NULL, raw_data TEXT,"
                    + " rec_status INTEGER NOT NULL DEFAULT 0, rec_status2 INTEGER NOT NULL DEFAULT 0, data_sys_id TEXT, isdemo INTEGER NOT NULL DEFAULT 0,"
                    + " extension_id INTEGER, content TEXT)");
            old.execSQL("CREATE TABLE setting (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, conf_name TEXT NOT NULL UNIQUE,"
                    + " conf_value_type INTEGER NOT NULL, conf_int_value INTEGER, conf_str_value TEXT, conf_ft_value REAL, conf_byte_value BLOB)");
            old.execSQL("CREATE TABLE meter_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT NOT NULL,"
                    + " device_id TEXT NOT NULL, device_mac TEXT NOT NULL UNIQUE, device_extension INTEGER, last_import BLOB)");
            old.execSQL("CREATE TABLE demo_meter_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT NOT NULL,"
                    + " device_id TEXT NOT NULL, device_mac TEXT NOT NULL UNIQUE, device_extension INTEGER, last_import BLOB)");
            old.execSQL("CREATE TABLE tele_health_system_url (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, site_name TEXT, url TEXT,"
                    + " encryption INTEGER DEFAULT 1, encryption_key BLOB)");
            // AGE is 61 here rather than the 45 a new database gets, so reading 61 afterwards
            // shows the row was kept and not reseeded.
            old.execSQL("INSERT INTO setting (conf_name, conf_value_type, conf_int_value) VALUES ('AGE', 0, 61)");
            // The asserts below expect this table to end up with exactly regionNames.length rows
            // starting at regionNames[0]. The table is therefore replaced by the region list, not
            // extended with it.
            old.execSQL("INSERT INTO tele_health_system_url (site_name, url) VALUES ('Old site', 'http://old.example/')");
            // The single reading must survive the upgrade, and the repository count below expects
            // exactly one.
            old.execSQL("INSERT INTO medical_record (m_type, m_datetime, value_1, meter_profile_id, isdemo, extension_id)"
                    + " VALUES (1, 1700000000000, 110, 1, 0, 1)");
            // setVersion writes SQLite's user_version, which is the number the helper reads as the
            // file's current schema version.
            old.setVersion(18);
        }

        // This open finds a version-18 file and is expected to migrate it in place.
        SQLiteDatabase db = FreshDatabase.open(context);

        // 34 is the version the database must report once the migration has finished.
        assertEquals(34, db.getVersion());
        assertEquals(1, new ReadingRepository(db, false).count(false));
        // Setting rows are read by _id. The kept AGE row comes first with 61, then a SHEALTH_SW
        // row whose string value is "0", three rows in all. The third row is not inspected.
        try (Cursor c = db.rawQuery("SELECT conf_name, conf_int_value, conf_str_value FROM setting ORDER BY _id", null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(61, c.getInt(1));
            c.moveToNext();
            assertEquals("SHEALTH_SW", c.getString(0));
            assertEquals("0", c.getString(2));
        }
        try (Cursor c = db.rawQuery("SELECT site_name FROM tele_health_system_url ORDER BY _id", null)) {
            assertEquals(AppConstants.regionNames.length, c.getCount());
            c.moveToFirst();
            assertEquals(AppConstants.regionNames[0], c.getString(0));
        }
    }

    @Test
    public void version13DatabaseIsUpgradedWithOneUserNoSetting() {
        Context context = RuntimeEnvironment.getApplication();
        context.getDatabasePath("TDLinkHC.db").getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("TDLinkHC.db"), null)) {
            // Before version 14: no device_extension columns, no USER_NO/AGE rows; before 18: no rec_status2.
            old.execSQL("CREATE TABLE medical_record (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, m_type INTEGER NOT NULL DEFAULT 0,"
                    + " m_datetime INTEGER NOT NULL, value_1 REAL NOT NULL DEFAULT 0, value_2 REAL NOT NULL DEFAULT 0, value_3 REAL NOT NULL DEFAULT 0,"
                    + " value_4 REAL NOT NULL DEFAULT 0, value_5 REAL DEFAULT 0, measure_slot INTEGER, meter_profile_id INTEGER NOT NULL, raw_data TEXT,"
                    + " rec_status INTEGER NOT NULL DEFAULT 0, data_sys_id TEXT, isdemo INTEGER NOT NULL DEFAULT 0, extension_id INTEGER, content TEXT)");
            old.execSQL("CREATE TABLE setting (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, conf_name TEXT NOT NULL UNIQUE,"
                    + " conf_value_type INTEGER NOT NULL, conf_int_value INTEGER, conf_str_value TEXT, conf_ft_value REAL, conf_byte_value BLOB)");
            old.execSQL("CREATE TABLE meter_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT NOT NULL,"
                    + " device_id TEXT NOT NULL, device_mac TEXT NOT NULL UNIQUE, last_import BLOB)");
            old.execSQL("CREATE TABLE demo_meter_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, device_type TEXT NOT NULL,"
                    + " device_id TEXT NOT NULL, device_mac TEXT NOT NULL UNIQUE, last_import BLOB)");
            old.execSQL("CREATE TABLE tele_health_system_url (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, site_name TEXT, url TEXT,"
                    + " encryption INTEGER DEFAULT 1, encryption_key BLOB)");
            // Only HEIGHT exists before the upgrade, so any USER_NO row found afterwards was added
            // by the migration.
            old.execSQL("INSERT INTO setting (conf_name, conf_value_type, conf_int_value) VALUES ('HEIGHT', 0, 170)");
            // Starting from 13 makes the migration pass through every step from version 14 on,
            // including the one that adds USER_NO.
            old.setVersion(13);
        }

        SQLiteDatabase db = FreshDatabase.open(context);

        assertEquals(34, db.getVersion());
        // A count of exactly 1 checks that USER_NO is inserted once, even though the upgrade
        // crosses many versions.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM setting WHERE conf_name = 'USER_NO'", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
