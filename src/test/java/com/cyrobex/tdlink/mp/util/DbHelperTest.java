package com.cyrobex.tdlink.mp.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.common.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void newDatabaseHoldsSeededSettingsAndSites() {
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase();

        try (Cursor c = db.rawQuery("SELECT conf_int_value FROM setting WHERE conf_name = ?", new String[]{"AGE"})) {
            c.moveToFirst();
            assertEquals(45, c.getInt(0));
        }
        try (Cursor c = db.rawQuery("SELECT site_name, url FROM tele_health_system_url ORDER BY _id", null)) {
            assertEquals(AppConstants.regionNames.length, c.getCount());
            c.moveToFirst();
            assertEquals(AppConstants.regionNames[0], c.getString(0));
            assertEquals(AppConstants.gatewayUrls[0], c.getString(1));
        }
    }
}
