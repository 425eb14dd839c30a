package com.cyrobex.tdlink.mp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * DbHelper keeps one instance per process; each test has its own application and files, so a
 * test opens the database of its own application.
 */
public final class FreshDatabase {

    public static SQLiteDatabase open(Context context) {
        try {
            Field instance = DbHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return DbHelper.getInstance(context).getDatabase();
    }
}
