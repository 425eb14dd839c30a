/*
 * Robolectric tests of the data tab. Each test builds a Readings helper that writes medical_record
 * rows through the app's DAO, sometimes adjusts columns with raw SQL, and launches the app on
 * them. The list is read by asking its adapter for each row view. A tapped row's detail dialog is
 * found in DataFragment's child fragment manager by tag. Database effects are checked with raw
 * column queries. The @After hook calls Readings.forget, so the singletons and start flags of one
 * test do not reach the next.
 */
package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.data.AccountRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.model.MeasureType;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    @After
    public void forgetTheDatabase() {
        // The repositories are held on this test's database, so they must be dropped before the
        // next test opens its own.
        Readings.forget();
    }

    /** The rows the list's adapter gives, blank filler rows included. */
    private static List<View> rows(ListView list) {
        // Each position is built with a null convertView, so each row is inflated fresh, including
        // the blank filler rows.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView t = row.findViewById(id);
            // Hidden or empty text views are skipped, so filler rows and rows without that field
            // add nothing. For example, only the weight row yields a person text, "#P3".
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    private static int icon(View row, int id) {
        // The Robolectric shadow gives the resource id the drawable was made from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordListShowsEachReadingInTheUsersUnitsAndTheFilterNarrowsIt() {
        Readings r = new Readings();
        // The units as the health-target page saves them; the start copies them into the prefs.
        AccountRepository.getInstance(r.db, false).saveConfig(Map.of("GLUCOSE_UNIT", "1", "WEIGHT_UNIT", "1"));
        // With GLUCOSE_UNIT 1, the value 180 is expected to read "10.0" in the list.
        int bg = r.add(MeasureType.BG, Readings.daysAgo(0, 8), 180, 0, 0, 1);
        // rec_status 1 and a note give this row the data_ok icon and the visible second upload
        // marker.
        r.db.execSQL("UPDATE medical_record SET rec_status = 1, content = ? WHERE _id = ?", new Object[]{"after breakfast", bg});
        // The HB row a multi-function meter stores beside its glucose reading.
        r.add(MeasureType.HB, Readings.daysAgo(0, 8), 14, 0, 0, 0);
        // This reading is expected to show as "130/85" with 72 on a second line.
        r.add(MeasureType.BP, Readings.daysAgo(1, 9), 130, 85, 72, 0);
        // With WEIGHT_UNIT 1, the value 70 is expected to read "154.0".
        int weight = r.add(MeasureType.BodyWeight, Readings.daysAgo(2, 7), 70, 20, 24.2, 0);
        r.db.execSQL("UPDATE medical_record SET measure_slot = 1, raw_data = ? WHERE _id = ?",
                new Object[]{"3,1,30,170,0,0,0,0,0,0,0,0,0,0,0", weight});
        // This reading shows as "36.8" and is expected to be filtered by the tm category.
        r.add(MeasureType.Ear, Readings.daysAgo(3, 20), 36.8, 0, 0, 0);
        // This reading is 400 days old, so it falls in an earlier year, which the year title shows
        // when it is the only row.
        r.add(MeasureType.SpO2, Readings.daysAgo(400, 10), 97, 65, 0, 0);

        MainActivity activity = r.launch().get();
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        ListView list = activity.findViewById(R.id.record_list);
        // The results are newest first. The HB row stored beside the glucose reading has no row of
        // its own, which leaves five results for six rows.
        assertEquals(List.of("10.0", "130/85\r\n72", "154.0", "36.8", "97/65"), rowTexts(list, R.id.result));
        View first = rows(list).get(0);
        assertEquals(R.drawable.ic_bg_green, icon(first, R.id.category));
        assertEquals(R.drawable.data_ok, icon(first, R.id.upload_state));
        assertEquals(View.VISIBLE, first.findViewById(R.id.upload_state2).getVisibility());
        // The blood-pressure row keeps the default rec_status, so it shows the not-uploaded icon.
        assertEquals(R.drawable.data_unload, icon(rows(list).get(1), R.id.upload_state));
        // The only person text comes from the first raw_data field of the weight row, which is 3.
        assertEquals(List.of("#P3"), rowTexts(list, R.id.person));
        TextView year = activity.findViewById(R.id.title_measure_result_year);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), year.getText().toString());

        List<String> all = rowTexts(list, R.id.result);
        // The filters are listed in the same order as the rows, so filter i must leave exactly
        // result i.
        int[] categories = {R.id.bg, R.id.bp, R.id.weight, R.id.tm, R.id.po};
        for (int i = 0; i < categories.length; i++) {
            activity.findViewById(categories[i]).performClick();
            AppStart.idle();
            assertEquals(List.of(all.get(i)), rowTexts(list, R.id.result));
        }
        Calendar spo2Time = Calendar.getInstance();
        spo2Time.setTimeInMillis(Readings.daysAgo(400, 10));
        // The last filter leaves only the reading from 400 days ago, and the year title follows
        // it.
        assertEquals(String.valueOf(spo2Time.get(Calendar.YEAR)), year.getText().toString());
        // The all filter must bring back the full list in the same order.
        activity.findViewById(R.id.all).performClick();
        AppStart.idle();
        assertEquals(all, rowTexts(list, R.id.result));
    }

    @Test
    public void withNoReadingsTheDataTabShowsTheNoDataPage() {
        Readings r = new Readings();
        MainActivity activity = r.launch().get();
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        // With an empty database, the data tab shows NoDataFragment and never adds DataFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NoDataFragment").isResumed());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("DataFragment"));
    }

    /** Taps the list row at the given position. */
    private static void tapRow(ListView list, int position) {
        // A freshly built row view is passed as the clicked view, and idle lets the detail dialog
        // fragment be added.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStart.idle();
    }

    private static DialogFragment detail(MainActivity activity) {
        Fragment data = activity.getSupportFragmentManager().findFragmentByTag("DataFragment");
        // This returns null once the dialog has been dismissed, which the tests use to check that
        // it closed.
        return (DialogFragment) data.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowOpensTheDetailOfItsKindAndItsDeleteAsksThenRemovesTheReading() {
        Readings r = new Readings();
        // The readings are one day apart, so they list in this order, and each delete removes the
        // top row.
        int[] ids = {
                r.add(MeasureType.BG, Readings.daysAgo(0, 8), 650, 0, 0, 2),
                r.add(MeasureType.BP, Readings.daysAgo(1, 8), 135, 88, 75, 0),
                r.add(MeasureType.SpO2, Readings.daysAgo(2, 8), 95, 71, 0, 0),
                r.add(MeasureType.Ear, Readings.daysAgo(3, 8), 37.4, 0, 0, 0),
                r.add(MeasureType.BodyWeight, Readings.daysAgo(4, 8), 64.2, 18.5, 22.2, 0)};
        // A 2560 scale's extras as the import stores them: BMR-muscle-bone-water-visceral fat-AMR-age.
        r.db.execSQL("UPDATE medical_record SET raw_data = ? WHERE _id = ?",
                new Object[]{"3,1,30,170,0,0,0,0,0,0,0,0,0,0,0~1640-30.1-2.9-55.0-8.0-2540-45", ids[4]});
        // The raw_data extras after the "~" give BMR 1640, AMR 2540 and age 45, which the weight
        // dialog must show.
        MainActivity activity = r.launch().get();
        ListView list = activity.findViewById(R.id.record_list);

        Class<?>[] kinds = {BgDetailRecordFragment.class, BpDetailFragment.class, PoDetailRecordFragment.class,
                TmRecordDetailFragment.class, WeightRecordDialog.class};
        int[] valueViews = {R.id.measure_result, R.id.systolic, R.id.measure_result, R.id.measure_result, R.id.measure_result};
        // A glucose value of 650 is expected to show the record_high text and not a number.
        String[] values = {activity.getString(R.string.record_high), "135", "95", "37.4", "64.2"};
        for (int i = 0; i < kinds.length; i++) {
            // Row 0 is tapped each time, because the previous delete removed the row above it.
            tapRow(list, 0);
            DialogFragment dialog = detail(activity);
            assertEquals(kinds[i], dialog.getClass());
            assertTrue(dialog.getDialog().isShowing());
            assertEquals(values[i], text(dialog, valueViews[i]));
            if (kinds[i] == WeightRecordDialog.class) {
                assertEquals(List.of("45", "1640", "2540"),
                        List.of(text(dialog, R.id.tvBodyAge), text(dialog, R.id.tvBmr), text(dialog, R.id.tvAmr)));
            }
            // The delete asks first; the positive button confirms it.
            dialog.getDialog().findViewById(R.id.ib_delete).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.idle();
            // The row is marked with rec_deleted = 1 and is not removed from the table.
            assertEquals("1", column(r, "rec_deleted", ids[i]));
            assertEquals(null, detail(activity));
            // One fewer result is listed after each delete: 4 after the first, 0 after the fifth.
            assertEquals(kinds.length - i - 1, rowTexts(list, R.id.result).size());
        }
    }

    @Test
    public void aNoteSavedMarksTheRecordForUploadAgainAndDeleteTakesItsCompanionRowsWithIt() {
        Readings r = new Readings();
        long time = Readings.daysAgo(0, 9);
        // The HB, hematocrit and glucose rows share one timestamp, and the later delete takes all
        // three together.
        int hb = r.add(MeasureType.HB, time, 14, 0, 0, 0);
        int hct = r.add(MeasureType.HEMATOCRIT, time, 42, 0, 0, 0);
        int bg = r.add(MeasureType.BG, time, 110, 0, 0, 1);
        r.add(MeasureType.BG, Readings.daysAgo(1, 9), 98, 0, 0, 1);
        // With rec_status 1, the detail dialog opens with the uploaded message.
        r.db.execSQL("UPDATE medical_record SET rec_status = 1 WHERE _id = ?", new Object[]{bg});
        MainActivity activity = r.launch().get();
        ListView list = activity.findViewById(R.id.record_list);

        tapRow(list, 0);
        DialogFragment dialog = detail(activity);
        assertEquals(activity.getString(R.string.uploaded), text(dialog, R.id.upload_message));
        EditText note = dialog.getDialog().findViewById(R.id.lv_notes);
        // The note field is focused before typing, as it would be when a user edits it.
        note.requestFocus();
        note.setText("before breakfast");
        // Closing stores the note and sets rec_status to 2, which switches the row back to the
        // not-uploaded icon.
        dialog.getDialog().findViewById(R.id.close).performClick();
        AppStart.idle();
        assertEquals(null, detail(activity));
        assertEquals("before breakfast", column(r, "content", bg));
        assertEquals("2", column(r, "rec_status", bg));
        assertEquals(R.drawable.data_unload, icon(rows(list).get(0), R.id.upload_state));
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.upload_state2).getVisibility());

        tapRow(list, 0);
        detail(activity).getDialog().findViewById(R.id.ib_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.plan_delete_question), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Each of the three rows with the shared timestamp must be marked deleted, not only the
        // tapped glucose row.
        for (int id : new int[]{hb, hct, bg}) {
            assertEquals("1", column(r, "rec_deleted", id));
        }
        assertEquals(null, detail(activity));
        // Only the reading from the day before remains, as "98".
        assertEquals(List.of("98"), rowTexts(list, R.id.result));
    }

    private static String column(Readings r, String column, int id) {
        // The column name is joined into the SQL text, so only the fixed names these tests pass
        // are used. try-with-resources closes the cursor after the one value is read.
        try (Cursor c = r.db.rawQuery("SELECT " + column + " FROM medical_record WHERE _id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            // getString returns the value as text, so numeric columns are compared with strings
            // such as "1".
            return c.getString(0);
        }
    }
}
