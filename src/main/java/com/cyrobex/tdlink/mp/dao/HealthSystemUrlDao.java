/*
 * Reads every row of tele_health_system_url into SecurityInfo objects, with no filter and no ORDER
 * BY, so list order is whatever SQLite returns.
 */
package com.cyrobex.tdlink.mp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.entity.SecurityInfo;

import java.util.ArrayList;
import java.util.List;

public class HealthSystemUrlDao extends BaseTableDao {

    public HealthSystemUrlDao(SQLiteDatabase database) {
        super(database, "tele_health_system_url");
    }


    public List<SecurityInfo> getAllHealthSystemUrls() {
        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("site_name");
        columns.add("url");
        columns.add("encryption");
        columns.add("encryption_key");

        String selection = " SELECT " + joinColumns(columns);

        StringBuilder builder = new StringBuilder();
        builder.append(selection);
        builder.append(" FROM tele_health_system_url");
        builder.append(" WHERE 1 = 1 ");

        // Null args are fine here because the SQL has no placeholders.
        Cursor cursor = rawQuery(builder.toString(), null);
        List<SecurityInfo> urls = new ArrayList<>();
        while (cursor.moveToNext()) {
            SecurityInfo url = new SecurityInfo();
            // Columns map onto SecurityInfo as _id to padding, site_name to token, url to nonce,
            // encryption to connected and encryption_key to key.
            url.setPadding(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            url.setToken(cursor.getString(cursor.getColumnIndexOrThrow("site_name")));
            url.setNonce(cursor.getString(cursor.getColumnIndexOrThrow("url")));
            // Only a stored 1 counts as true; 0, 2 or any other integer gives false.
            url.setConnected(cursor.getInt(cursor.getColumnIndexOrThrow("encryption")) == 1 ? true : false);
            url.setKey(cursor.getBlob(cursor.getColumnIndexOrThrow("encryption_key")));
            urls.add(url);
        }
        cursor.close();

        return urls;
    }

}
