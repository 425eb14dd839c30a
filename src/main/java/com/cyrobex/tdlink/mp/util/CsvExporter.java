/*
 * Builds a CSV export of measurement records on a background thread and hands the finished file to
 * an email chooser. sendCsvByEmail checks the network, shows a progress dialog tagged
 * FRAGMENT_PROCESS_DIALOG and starts CsvWriterThread. That thread writes a header line and one
 * quoted row per record, gives the file and recipient to EmailSendHandler and posts a message. The
 * handler, bound to the caller's thread, dismisses the dialog and attaches the file to a
 * SEND_MULTIPLE intent. It then stores the file path in the SEND_CSV_FILE preference, which the
 * next export reads to delete the old file before writing a new one.
 */
package com.cyrobex.tdlink.mp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.dao.MeterProfileDao;
import com.cyrobex.tdlink.mp.entity.DeviceInfo;
import com.cyrobex.tdlink.mp.fragment.AboutFragment;
import com.cyrobex.tdlink.mp.fragment.ProgressDialogFragment;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.model.MeasurementRecord;
import com.cyrobex.tdlink.mp.model.PulseOximeterRecord;
import com.cyrobex.tdlink.mp.model.TemperatureRecord;
import com.cyrobex.tdlink.mp.model.WeightRecord;

import app.model.MeasurementType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Only sendCsvByEmail is public; the two private nested classes carry the work from the worker
 * thread back to the caller's thread.
 */
public class CsvExporter {
    /**
     * Runs the database reads in buildRows and the file writes in writeCsvFile away from the
     * thread that called sendCsvByEmail.
     */
    private static class CsvWriterThread extends Thread {
        private Context context;
        /**
         * Recipient address passed on to the handler; when it is empty the intent carries no EMAIL
         * extra.
         */
        private String emailTarget;
        private EmailSendHandler handler;
        /**
         * Records to export, written in list order; a null list yields a file with only the header
         * line.
         */
        private List<MeasurementRecord> records;

        public CsvWriterThread(Context context, FragmentManager nVar, EmailSendHandler eh, List<MeasurementRecord> rec, String em) {
            this.context = context;
            this.handler = eh;
            this.records = rec;
            this.emailTarget = em;
        }

        @Override
        public void run() {
            // On success the file and recipient are stored in the handler before the message is
            // posted, so handleMessage finds a non-null file; when writeCsvFile returns null
            // nothing is posted and no chooser opens.
            File result = writeCsvFile();
            if (result != null) {
                handler.setFileAndEmail(result, this.emailTarget);
                // handleMessage does not read the code -1; it acts on any message once a file has
                // been set.
                handler.sendEmptyMessage(-1);
            }
        }

        // Turns decimal commas into points and drops a trailing ".0".
        private String formatNumber(String num) {
            // Null and empty input both give an empty field.
            if (TextUtils.isEmpty(num)) {
                return "";
            }
            String f = num.replace(",", ".");
            // Example: "72,0" becomes "72.0" and then "72"; "36,55" only becomes "36.55" because
            // its last two characters are not ".0"; a one-character string such as "0" is returned
            // unchanged.
            return (f.length() > 1 && f.charAt(f.length() - 1) == '0' && f.charAt(f.length() - 2) == '.') ? f.replace(".0", "") : f;
        }

        /**
         * Builds one quoted CSV line per record with 13 fields in the same order as buildHeader's
         * columns: index, date, time, type, display value, unit, period, three raw values, meter,
         * note and app version.
         */
        private List<String> buildRows(Context context, final List<MeasurementRecord> list) {
            SQLiteDatabase db = DbHelper.getInstance(context).getDatabase();
            // Demo mode comes from the DEMO_MODE preference, false when unset, and is passed to
            // the repository, the meter-profile DAO and every getRecord lookup below.
            boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(context, "DEMO_MODE", Boolean.valueOf(false)).toString());
            ReadingRepository readingRepository = ReadingRepository.getInstance(db, isDemo);
            MeterProfileDao meterProfileDao = new MeterProfileDao(db, isDemo);
            // Profiles are loaded once here and searched for each record by findLabelForCode.
            List<DeviceInfo> meterProfiles = meterProfileDao.getAllMeterProfiles();
            // Each unit label is a two-way choice: the named unit picks the first string and any
            // other setting picks the second, so a glucose unit other than mgdL labels rows with
            // R.string.mmol_l.
            GlucoseUnit gu = MeasureUtils.getGlucoseUnit(context);
            String str_msg_glucoseUnit = context.getResources().getString(gu.equals(GlucoseUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l);
            PressureUnit pu = MeasureUtils.getPressureUnit(context);
            String str_msg_pressureUnit = context.getResources().getString(pu.equals(PressureUnit.mmHg) ? R.string.mm_hg : R.string.kpa);
            WeightUnit wu = MeasureUtils.getWeightUnit(context);
            String str_msg_weightUnit = context.getResources().getString(wu.equals(WeightUnit.kg) ? R.string.kg : R.string.lb);
            TemperatureUnit tu = MeasureUtils.getTemperatureUnit(context);
            String str_msg_temperatureUnit = context.getResources().getString(tu.equals(TemperatureUnit.Celsius) ? R.string.tm_unit : R.string.tm_unit2);
            String str_msg_po = context.getResources().getString(R.string.po);
            // The AppVersion column is the version name prefixed with "A_", identical on every
            // row.
            String str_msg_appversion = "A_" + AboutFragment.getAppVersionName(context);
            List<String> csv_data = new ArrayList();
            if (list != null) {
                // Row numbers start at 1 and rise by one per record, records of unknown type
                // included.
                int index = 1;
                for (MeasurementRecord msr : list) {
                    String str_data_msr_type;
                    String str_data_unit;
                    String str_data_value;
                    String str_data_value2;
                    String str_data_value3;
                    String str_data_value4;
                    // Period starts as the R.string.gen text; only the glucose branch can replace
                    // it.
                    String str_data_context = context.getString(R.string.gen);
                    String str_data_note = "";
                    // A null note is written as an empty field, never as the text "null".
                    if (msr.getNote() == null) {
                        str_data_note = "";
                    } else {
                        str_data_note = msr.getNote();
                    }
                    // SimpleDateFormat uses the default locale and time zone here, so a reading at
                    // 7:05 in the evening gets the time "19:05".
                    String str_data_date = new SimpleDateFormat("yyyy/MM/dd").format(msr.getMeasuredAt()).toString();
                    String str_data_time = new SimpleDateFormat("HH:mm").format(msr.getMeasuredAt()).toString();
                    // Device column: the record id is looked up in the repository to get its meter
                    // profile id, which is then matched against the loaded profiles; no match
                    // leaves the field empty.
                    String str_data_device = findLabelForCode(
                            meterProfiles, readingRepository.getRecord(msr.getRecordId(), isDemo).getMeterProfileId());
                    // Each branch fills the type, display value, unit and up to three raw values;
                    // raw fields a type does not use stay empty.
                    if (msr instanceof BloodGlucoseRecord) {

                        str_data_msr_type = context.getResources().getString(R.string.blood_glucose_data_export);
                        double gluvalue = ((BloodGlucoseRecord) msr).getGlucoseValue();
                        str_data_unit = str_msg_glucoseUnit;
                        str_data_value3 = "";
                        str_data_value4 = "";
                        // Raw glucose is the stored value truncated toward zero and not converted,
                        // so 105.7 gives "105", while the Value column goes through formatGlucose
                        // in the user's unit.
                        str_data_value2 = String.valueOf((int) gluvalue);
                        str_data_value = String.format("%s", new Object[]{String.valueOf(MeasureUtils.formatGlucose(gluvalue, gu, context.getResources()))});
                        // A meal context other than General replaces the period with the enum's
                        // toString text.
                        if (((BloodGlucoseRecord) msr).getMealContext() != MeasurementType.General) {
                            str_data_context = (((BloodGlucoseRecord) msr).getMealContext()).toString();
                        }
                    } else if (msr instanceof BloodPressureRecord) {

                        str_data_msr_type = context.getResources().getString(R.string.blood_pressure_data_export);
                        double non_data_bpsvalue = ((BloodPressureRecord) msr).getSystolic();
                        double non_data_bpdvalue = ((BloodPressureRecord) msr).getDiastolic();
                        int non_data_pvalue = (int) ((BloodPressureRecord) msr).getPulse();
                        str_data_unit = str_msg_pressureUnit;
                        // The formatted systolic and diastolic are joined by "/" and followed by
                        // two spaces and the pulse, so formatter outputs "120" and "80" with pulse
                        // 72 give "120/80  72".
                        str_data_value = String.format("%s  %s", new Object[]{
                                MeasureUtils.formatPressure(non_data_bpsvalue, pu, context.getResources()) + "/" + MeasureUtils.formatPressure(non_data_bpdvalue, pu, context.getResources()), Integer.valueOf(non_data_pvalue)});
                        // Raw pressures are the stored numbers truncated to int, so 120.9 gives
                        // "120"; the pulse was already truncated when read.
                        str_data_value2 = String.valueOf((int) non_data_bpsvalue);
                        str_data_value3 = String.valueOf((int) non_data_bpdvalue);
                        str_data_value4 = String.valueOf(non_data_pvalue);
                    } else if (msr instanceof WeightRecord) {

                        str_data_msr_type = context.getResources().getString(R.string.weight_data_export);
                        double non_data_wvalue = ((WeightRecord) msr).getWeight();
                        str_data_unit = str_msg_weightUnit;
                        // Value is the formatted weight, one space, then the BMI formatted with
                        // "#0.0"; raw weight and BMI use the same pattern and pass through
                        // formatNumber, so a raw "70,0" ends up as "70".
                        str_data_value = String.format("%s %s", new Object[]{MeasureUtils.formatWeight(non_data_wvalue, wu, context.getResources())
                                , NumberUtils.formatDecimal(((WeightRecord) msr).getBmi(), "#0.0")});
                        str_data_value2 = NumberUtils.formatDecimal(non_data_wvalue, "#0.0");
                        str_data_value3 = NumberUtils.formatDecimal(((WeightRecord) msr).getBmi(), "#0.0");
                        str_data_value4 = "";
                    } else if (msr instanceof TemperatureRecord) {

                        str_data_msr_type = context.getResources().getString(R.string.tm_data_export);
                        double non_data_tmValue = ((TemperatureRecord) msr).getTemperature();
                        str_data_unit = str_msg_temperatureUnit;
                        // Display temperature uses the user's unit with false as the last
                        // argument; the raw value is the stored temperature formatted with "#0.0".
                        str_data_value = String.format("%s", new Object[]{MeasureUtils.formatTemperature(non_data_tmValue, tu, context.getResources(), false)});
                        str_data_value3 = "";
                        str_data_value4 = "";
                        str_data_value2 = NumberUtils.formatDecimal(non_data_tmValue, "#0.0");
                    } else if (msr instanceof PulseOximeterRecord) {

                        str_data_msr_type = context.getResources().getString(R.string.po_data_export);
                        int non_data_spo2 = ((PulseOximeterRecord) msr).getSpo2();
                        int non_data_pr = ((PulseOximeterRecord) msr).getPulseRate();
                        str_data_unit = str_msg_po;
                        // SpO2 and pulse rate joined by "/", e.g. 98 and 72 give "98/72"; the raw
                        // fields hold the two integers.
                        str_data_value = String.format("%d/%d", new Object[]{Integer.valueOf(non_data_spo2), Integer.valueOf(non_data_pr)});
                        str_data_value2 = String.valueOf(non_data_spo2);
                        str_data_value3 = String.valueOf(non_data_pr);
                        str_data_value4 = "";
                    } else {
                        // Any other record subtype still gets a row with index, date, time,
                        // period, meter and note, but empty type, value, unit and raw fields.
                        str_data_msr_type = "";
                        str_data_value = "";
                        str_data_unit = "";
                        str_data_value2 = "";
                        str_data_value3 = "";
                        str_data_value4 = "";
                    }
                    // Any "General" text in the period becomes "GEN", so a period string "General"
                    // exports as "GEN".
                    str_data_context = str_data_context.replace("General", "GEN");
                    int index2 = index + 1;
                    // Every field is wrapped in double quotes so a comma inside a display value,
                    // such as "1,5" from a comma-decimal locale, stays in one column; only the raw
                    // fields pass through formatNumber.
                    csv_data.add("\"" + index + "\",\"" + str_data_date + "\",\"" + str_data_time
                            + "\",\"" + str_data_msr_type + "\",\"" + str_data_value + "\",\"" + str_data_unit
                            + "\",\"" + str_data_context + "\",\"" + formatNumber(str_data_value2) + "\",\"" + formatNumber(str_data_value3)
                            + "\",\"" + formatNumber(str_data_value4) + "\",\"" + str_data_device + "\",\"" + str_data_note
                            + "\",\"" + str_msg_appversion + "\"");
                    index = index2;
                }
            }
            return csv_data;
        }

        /**
         * Returns the 13 column names that writeCsvFile joins with commas, unquoted, as the first
         * line; their order must stay in step with the fields buildRows writes.
         */
        private static List<String> buildHeader(Context ctx_csv) {
            String[] header = {"No", "Date", "Time", "Type", "Value", "Unit",
                    "Period", "RawValue", "RawValue2", "RawValue3", "MeterSN", "Note", "AppVersion"};
            List<String> head = new ArrayList();
            for (String s : header) {
                head.add(s);
            }
            return head;
        }

        /**
         * Returns the address of the first profile whose result code equals the given id, or ""
         * when none match or the list is empty, which leaves the MeterSN field blank.
         */
        private String findLabelForCode(List<DeviceInfo> deviceInfos, int resultCode) {
            for (DeviceInfo item : deviceInfos) {
                if (item.getResultCode() == resultCode) {
                    return item.getAddress();
                }
            }
            return "";
        }

        /**
         * Writes the header and rows to a fixed-name file and returns it, or returns null after an
         * IOException.
         */
        private File writeCsvFile() {
            // Deletes the file from the previous export, whose path handleMessage saved in
            // SEND_CSV_FILE; an empty preference skips this step.
            String fileName = String.valueOf(PreferenceUtils.getPreference(context, "SEND_CSV_FILE", ""));
            if (fileName.length() > 0) {
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
            File fileDir = null;
            // From API 19 the file goes in the app's own external Documents directory; older
            // versions use a Documents folder at the root of shared external storage.
            if (Build.VERSION.SDK_INT >= 19) {
                fileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            } else {
                fileDir = new File(Environment.getExternalStorageDirectory() + "/Documents");
            }
            // Creates the directory and any missing parents before the file is opened.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // The name is fixed, so each export replaces the last one; an existing file is deleted
            // first.
            File outFile = new File(fileDir, " iFora_MP.csv");
            if (outFile.exists()) {
                outFile.delete();
            }
            try {
                List<String> header_list = buildHeader(this.context);
                // Rows are built before the output stream opens, so all database lookups finish
                // before any bytes are written.
                List<String> row_list = buildRows(this.context, this.records);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF8"));
                // The output starts with a UTF-8 byte-order mark so readers such as spreadsheet
                // programs can detect the encoding of non-ASCII text.
                bw.write("\ufeff");
                // Header names are joined with commas and no trailing comma,
                // "No,Date,...,AppVersion", then a line break.
                for (int i = 0; i < header_list.size(); i++) {
                    bw.write(header_list.get(i) + ((i == header_list.size() - 1) ? "" : ","));
                }
                bw.newLine();
                // An empty row list leaves a file with only the byte-order mark and the header
                // line.
                if (row_list.size() > 0) {
                    for (String line : row_list) {
                        bw.write(line);
                        bw.newLine();
                    }
                }
                bw.flush();
                bw.close();
                return outFile;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Finishes the export on the thread whose looper it was created on: dismisses the progress
     * dialog and opens an email chooser with the file attached.
     */
    private static class EmailSendHandler extends Handler {
        private Context context;
        /**
         * Set by CsvWriterThread through setFileAndEmail before the message is posted; while it is
         * null, handleMessage does nothing.
         */
        private File file;
        private FragmentManager fragmentManager;
        /**
         * Recipient given at construction; setFileAndEmail overwrites it with the same value,
         * since sendCsvByEmail passes em to both.
         */
        private String email;

        public EmailSendHandler(Context context, FragmentManager nVar, String em) {
            this.context = context;
            this.fragmentManager = nVar;
            this.email = em;
        }

        public void setFileAndEmail(File f, String em) {
            this.file = f;
            this.email = em;
        }

        @Override
        public void handleMessage(Message message) {
            // A message that arrives before setFileAndEmail leaves the dialog showing and opens
            // nothing.
            if (this.file != null) {
                // The tag matches the one sendCsvByEmail used to show the dialog.
                DialogUtils.dismissFragmentByTag(fragmentManager, "FRAGMENT_PROCESS_DIALOG");
                List<Uri> filesToSend = new ArrayList();
                // SEND_MULTIPLE with a STREAM list lets the receiving email app attach the file.
                Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                intent.setType("application/csv");
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", (ArrayList) filesToSend);
                intent.putExtra("android.intent.extra.TITLE", context.getString(R.string.email_title));
                intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.email_title));
                intent.putExtra("android.intent.extra.TEXT", context.getString(R.string.email_content));
                // The EMAIL extra is added only for a non-empty recipient; otherwise the user
                // enters one in the email app.
                if (!TextUtils.isEmpty(this.email)) {
                    intent.putExtra("android.intent.extra.EMAIL", new String[]{this.email});
                }
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        filesToSend.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", this.file));
                        intent.addFlags(1);
                    } else {
                        filesToSend.add(Uri.fromFile(this.file));
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                context.startActivity(Intent.createChooser(intent, "Send email..."));
                // Saving the path lets the next writeCsvFile call delete this file before it
                // writes a new one.
                PreferenceUtils.setPreference(this.context, "SEND_CSV_FILE", this.file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns true once the export has been launched; the file is written and the chooser opened
     * later. Returns false when the context is null, or when there is no network, after showing an
     * alert.
     */
    public static boolean sendCsvByEmail(Context ct, FragmentManager nvg, List<MeasurementRecord> rc, String em) {
        if (NetworkUtils.isNetworkAvailable(ct)) {
            if (ct != null) {
                // The dialog is shown before the thread starts so it already exists when the
                // handler dismisses it by this tag.
                ProgressDialogFragment.newInstance().show(nvg, "FRAGMENT_PROCESS_DIALOG");
                // The handler is created here, on the caller's thread, so handleMessage runs
                // there; the call needs a thread with a Looper, such as the main thread, because
                // Handler's no-argument constructor throws otherwise.
                new CsvWriterThread(ct, nvg, new EmailSendHandler(ct, nvg, em), rc, em).start();
                return true;
            }
            return false;
        }
        // Without a network connection no file is written; an alert asks the user to connect.
        new AlertDialog.Builder(ct).setTitle(R.string.confirm).setMessage(R.string.connet_to_internet).show();
        return false;
    }
}
