package com.cyrobex.tdlink.mp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.bluetooth.BluetoothUtil;

import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.data.ReadingStats;

import java.lang.reflect.Field;

/**
 * The app keeps per process what a Robolectric test gives anew each time: DbHelper's one instance,
 * the repositories made on its database, and BluetoothUtil's cached adapter. A test forgets them,
 * then opens the database of its own application.
 */
public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static SQLiteDatabase open(Context context) {
        forgetSingletons();
        return DbHelper.getInstance(context).getDatabase();
    }

    public static void forgetSingletons() {
        for (Class<?> cls : new Class<?>[]{DbHelper.class, ReadingRepository.class, ReadingStats.class,
                AccountRepository.class, BluetoothUtil.class}) {
            try {
                Field cached = cls.getDeclaredField(cls == BluetoothUtil.class ? "adapter" : "instance");
                cached.setAccessible(true);
                cached.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
