/*
 * Decides whether the demo data is stale and, if it is, rebuilds it on a background thread and
 * then asks the main screen to reload its demo tabs. The constructor sets up an AccountRepository
 * over the shared database, using the stored DEMO_MODE flag. startDemoUpdate checks the static
 * demoUpdating flag and the expiry date, starts DemoUpdateThread and creates the DemoUiHandler
 * that receives message 1. The Context given to the constructor is later cast to MainActivity, so
 * it must be one.
 */
package com.cyrobex.tdlink.mp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.Calendar;

public class DemoManager {
    private Context context;
    private AccountRepository demoSource;
    private SQLiteDatabase database;
    private DbHelper databaseHelper;
    private DemoUpdateThread updateThread;
    private DemoUiHandler uiHandler;
    /**
     * Static, so every instance shares it. It is true while a thread is loading, and
     * startDemoUpdate will not start another thread while it is set.
     */
    public static boolean demoUpdating = false;


    public DemoManager(Context applicationContext) {
        this.context = applicationContext;
        initDemo(applicationContext);
    }

    private class DemoUpdateThread extends Thread{
        private Context context;

        public DemoUpdateThread(Context applicationContext) {
            this.context = applicationContext;
        }

        @Override
        public void run() {
            if (!demoUpdating) {
                demoUpdating = true;
                loadDemoData(context);
                Calendar calendar = Calendar.getInstance();
                // Saved after loading, so the next expiry check counts from when the data was
                // actually rebuilt.
                PreferenceUtils.setPreference(context, "DEMO_UPDATED_DATE", calendar.getTimeInMillis());
                uiHandler.sendEmptyMessage(1);
                demoUpdating = false;
            }
        }
    }

    private static class DemoUiHandler extends Handler {

        private Context context;

        public DemoUiHandler(Context context) {
            this.context = context;
        }

        /**
         * Casts the stored Context to MainActivity, so any other Context type throws
         * ClassCastException here.
         */
        public void refreshMainScreen() {
            ((MainActivity) context).reloadDemoTabs();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null || context == null) return;

            switch (msg.what) {
                // 1: demo data has been updated
                case 1:
                    refreshMainScreen();
                    break;
                default:
                    break;
            }
        }
    }

    private void loadDemoData(Context context) {
        demoSource.generateDemoRecords(context);
    }

    private boolean isDemoExpired() {
        // The stored value is a millisecond timestamp, and -1 means no update has ever been saved.
        long updateDateSeconds = Long.valueOf(PreferenceUtils.getPreference(context, "DEMO_UPDATED_DATE", -1L).toString());

        Calendar lastUpdateCalendar = Calendar.getInstance();
        Calendar currentDateCalendar = Calendar.getInstance();
        // With no saved update, the last update is taken as 30 days before now, and that moment is
        // stored as DEMO_CREATE_DATE.
        if (updateDateSeconds == -1) {
            lastUpdateCalendar.add(Calendar.DAY_OF_MONTH, -30);
            PreferenceUtils.setPreference(context, "DEMO_CREATE_DATE", lastUpdateCalendar.getTimeInMillis());
        } else {
            lastUpdateCalendar.setTimeInMillis(updateDateSeconds);
        }

        long differentDays = DateUtils.daysBetween(lastUpdateCalendar.getTime(), currentDateCalendar.getTime());
        // A one-day difference is forced to 0 when both dates fall on the same day of the month,
        // so that case does not count as expired.
        if (differentDays == 1 && lastUpdateCalendar.get(Calendar.DAY_OF_MONTH) == currentDateCalendar.get(Calendar.DAY_OF_MONTH)) {
            differentDays = 0;
        }

        return differentDays > 0;
    }

    private void initDemo(Context context) {
        this.context = context;
        databaseHelper = DbHelper.getInstance(context);
        database = databaseHelper.getDatabase();
        // The preference comes back as an Object, so it is turned into a Boolean through its
        // string form; a missing value defaults to false.
        Boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(context, "DEMO_MODE", false).toString());
        demoSource = AccountRepository.getInstance(database, demoMode);
    }

    public void refreshDemoMode(Context context) {
        Boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(context, "DEMO_MODE", false).toString());
        demoSource.setDemoMode(context, demoMode);
    }

    public void startDemoUpdate() {
        if (!demoUpdating && isDemoExpired()) {
            updateThread = new DemoUpdateThread(context);
            updateThread.start();
            uiHandler = new DemoUiHandler(context);
        }
    }

    public void stopDemoUpdate() {
        // Only a thread that is still alive is interrupted and forgotten; demoUpdating is left for
        // the thread itself to clear.
        if (demoUpdating && updateThread != null) {
            if (updateThread.isAlive()) {
                updateThread.interrupt();
                updateThread = null;
            }
        }
    }
}
