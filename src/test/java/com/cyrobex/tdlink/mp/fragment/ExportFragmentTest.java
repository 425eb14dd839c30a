/*
 * Robolectric tests of the data export page in settings. Glucose rows are put straight into the
 * database through MedicalRecordDao, the page is opened, and awaitWorkers polls until the progress
 * dialog fragment leaves, so the background work has finished. The main test picks a seven-day
 * period, enters a mail address and exports. It then checks the chooser that wraps a multi-file
 * send, the file-provider URI of the CSV and the file's contents, and that a tab change closes the
 * page without asking. The other tests check that an export tapped before loading, or without a
 * network, starts no activity.
 */
package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportFragmentTest {

    private static void insertGlucose(MedicalRecordDao dao, int daysAgo, double value) {
        MeasureRecord row = new MeasureRecord();
        row.setMeasureType(1);
        // The long literal keeps the product in long arithmetic; as int, 25 days (2,160,000,000
        // ms) would already pass the int limit. Three days ago is 259,200,000 ms before now.
        row.setTimestamp(System.currentTimeMillis() - daysAgo * 86_400_000L);
        row.setValue1(value);
        row.setExtensionId(1);
        dao.insertRecord(row);
    }

    /** Lets the page's and the exporter's worker threads finish and their messages arrive. */
    private static void awaitWorkers(FragmentManager fm) throws InterruptedException {
        AppStart.idle();
        // Worker threads run for real, so the wait sleeps in wall-clock time: at most 100 rounds
        // of 50 ms, about 5 seconds. Idling between sleeps delivers the messages the workers post.
        // The loop gives up without failing, leaving the later assertions to catch a stuck export.
        for (int i = 0; i < 100 && fm.findFragmentByTag("FRAGMENT_PROCESS_DIALOG") != null; i++) {
            Thread.sleep(50);
            AppStart.idle();
        }
    }

    private static View openExport(MainActivity activity) throws InterruptedException {
        View page = SettingsPages.open(activity, R.id.data_export_layout, "ExportServiceFragment").getView();
        // The progress dialog shown while the page loads is looked up in the activity-level
        // manager.
        awaitWorkers(activity.getSupportFragmentManager());
        return page;
    }

    @Test
    public void theChosenRangeIsMailedAsCsvThroughTheFileProvider() throws Exception {
        Application app = AppStart.preparePhone();
        MainActivity activity = SettingsPages.start(app).get();
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getInstance(app).getDatabase());
        insertGlucose(dao, 3, 123);
        // Only the reading from 3 days ago falls inside the seven-day period picked below; the one
        // from 20 days ago must be left out of the CSV.
        insertGlucose(dao, 20, 95);

        View page = openExport(activity);
        SettingsPages.pick(page.findViewById(R.id.list_time_peroid), R.id.wv, app.getString(R.string.seven_days));
        // Choosing the seven-day entry in the wheel stores the number 7 under EXPORT_TIME_PEROID.
        assertEquals(7, PreferenceUtils.getPreference(app, "EXPORT_TIME_PEROID", 0));
        ((EditText) page.findViewById(R.id.tv_email)).setText("doctor@example.org");
        page.findViewById(R.id.btn_export).performClick();
        // The export's own progress dialog is looked up on the settings stack rather than the
        // activity's manager.
        awaitWorkers(SettingsPages.stack(activity));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("doctor@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The attachment is a content URI under the app's file-provider authority, not a file
        // path.
        assertEquals("com.cyrobex.tdlink.mp.fileprovider", files.get(0).getAuthority());
        File csv = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), " iFora_MP.csv");
        assertEquals(csv.getAbsolutePath(), PreferenceUtils.getPreference(app, "SEND_CSV_FILE", ""));

        // The attachment resolves to that file; it holds the header and the one reading of the
        // last 7 days.
        try (Cursor attached = app.getContentResolver().query(files.get(0), null, null, null, null)) {
            // Querying the URI must report the CSV's name and exact byte length, so the provider
            // serves that very file.
            attached.moveToFirst();
            assertEquals(csv.getName(), attached.getString(attached.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(csv.length(), attached.getLong(attached.getColumnIndex(OpenableColumns.SIZE)));
        }
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // One header line plus the single reading from 3 days ago makes two lines.
        assertEquals(lines.toString(), 2, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith("No,Date,Time,Type,Value,Unit,Period,RawValue,RawValue2,RawValue3,MeterSN,Note,AppVersion"));
        assertTrue(lines.get(1), lines.get(1).startsWith("\"1\",") && lines.get(1).contains(",\"GEN\",\"123\","));

        // A tab change leaves the page without a question.
        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        AppStart.idle();
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        assertNull(SettingsPages.stack(activity).findFragmentByTag("ExportServiceFragment"));
    }

    @Test
    public void exportTappedBeforeTheReadingsAreLoadedSendsNothing() throws Exception {
        Application app = AppStart.preparePhone();
        MainActivity activity = SettingsPages.start(app).get();
        activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
        AppStart.idle();
        // The page is opened by clicking the settings row directly, without awaitWorkers, so its
        // load has not yet run.
        SettingsPages.stack(activity).findFragmentByTag("SettingFragment").getView().findViewById(R.id.data_export_layout).performClick();
        // Export is tapped as soon as the page shows, before its load starts 50 ms later.
        new Handler(Looper.getMainLooper()).post(() -> SettingsPages.stack(activity)
                .findFragmentByTag("ExportServiceFragment").getView().findViewById(R.id.btn_export).performClick());
        awaitWorkers(activity.getSupportFragmentManager());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkItSaysSo() throws Exception {
        Application app = AppStart.preparePhone();
        MainActivity activity = SettingsPages.start(app).get();
        // With no active network info, the export must stop at the connect-to-internet dialog and
        // start no chooser.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View page = openExport(activity);
        page.findViewById(R.id.btn_export).performClick();
        AppStart.idle();
        assertEquals(app.getString(R.string.connet_to_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
