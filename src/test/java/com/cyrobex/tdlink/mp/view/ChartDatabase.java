package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.util.FreshDatabase;

import java.lang.reflect.Field;

/**
 * The charts read through the per-process ReadingStats; it is dropped along with DbHelper's, so
 * that the chart reads the database of this test's application.
 */
final class ChartDatabase {

    static SQLiteDatabase open(Context context) {
        try {
            Field instance = ReadingStats.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return FreshDatabase.open(context);
    }
}
