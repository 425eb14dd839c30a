/*
 * Lets the user email a CSV of their readings for a chosen period. onCreateView binds the views
 * and listeners and creates the repositories. onStart restores the saved period onto the wheel
 * and, 50 ms later, starts a background thread that loads every reading into records and attaches
 * labels; a Handler closes the progress dialog when the thread finishes. Picking a period on the
 * wheel stores its day count in the "EXPORT_TIME_PEROID" preference. Tapping export re-reads that
 * preference, copies matching records into filteredRecords and passes them with the typed address
 * to CsvExporter.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.DateFilter;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.model.MeasurementRecord;
import com.cyrobex.tdlink.mp.util.CsvExporter;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.widget.actionsheet.ExportSlotWheelImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExportFragment  extends Fragment {
    private SQLiteDatabase database;
    
    private TextView emailField;
    private Button exportButton;
    private ExportSlotWheelImageView timePeriodWheel;
    
    private RelativeLayout topBarBackground;
    private ImageButton backButton;
    
    /**
     * Written by the loader thread and read by the export click on the UI thread; volatile makes
     * the finished list visible there. It stays null until the first load completes.
     */
    private volatile List<MeasurementRecord> records;

    private GlucoseUnit profile;
    
    private boolean demoMode;

    private ReadingRepository recordRepository;

    private DbHelper dbHelper;
    private DialogFragment progressDialog;

    /**
     * Reused on every export: it is cleared and refilled in place, so the list handed to
     * CsvExporter is overwritten by the next tap.
     */
    private List<MeasurementRecord> filteredRecords = new ArrayList<MeasurementRecord>();

    public static ExportFragment newInstance() {
        ExportFragment f = new ExportFragment();

        return f;
    }

    /**
     * Callers must ensure records is non-null, because the loop reads it without a check.
     */
    private void filterRecordsByPeriod() {
        filteredRecords.clear();

        // The preference holds a day count, not a label. It defaults to the ALL count when the
        // user has never picked a period.
        int selectedDays = (Integer)PreferenceUtils.getPreference(getActivity(),
                                                                  "EXPORT_TIME_PEROID",
                                                                  DateFilter.ALL.getDays());

        Calendar cal = Calendar.getInstance();
        // The window ends at the end of today, so readings taken later today are still included.
        Date endDate = DateUtils.endOfDay(cal.getTime());

        cal = Calendar.getInstance();
        cal.setTime(endDate);
        if(selectedDays == DateFilter.ALL.getDays()) {
            // 如果为所有的记录, 则往前推3650天
            cal.add(Calendar.DAY_OF_MONTH, -3650);
        } else {
            // Example: with 7 selected, the start is the end of the day seven days ago, so the
            // window covers today and the six days before it.
            cal.add(Calendar.DAY_OF_MONTH, 0-selectedDays);
        }
        Date startDate = cal.getTime();

        // Both bounds are inclusive; a reading stamped exactly at startDate or endDate is kept.
        for(int i = 0; i < records.size(); i++) {
            MeasurementRecord r = records.get(i);

            Date d = r.getMeasuredAt();

            // 在用户指定的时间范围之内
            if(d.getTime() >= startDate.getTime() && d.getTime() <= endDate.getTime()) {
            	filteredRecords.add(r);
            }
        }
    }
    
    private android.view.View.OnClickListener exportClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (records == null) {
                return;
            }
            filterRecordsByPeriod();

            // If the button is tapped before the background load sets records, nothing is sent.
            CsvExporter.sendCsvByEmail(getActivity(), getParentFragment().getChildFragmentManager(), filteredRecords, emailField.getText().toString());
        }
    };
    
    private android.view.View.OnClickListener backClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            onNavigate(PageSource.Back, null);
        }
    };
    
    
    /**
     * Receives wheel picks and turns the chosen label back into a day count for the preference, so
     * onStart and the export read the same value.
     */
    private ExportSlotWheelImageView.OnSlotResultListener wheelResultListener = new ExportSlotWheelImageView.OnSlotResultListener() {

        @Override
        public void onSlotSelected(ExportSlotWheelImageView slotWheelImageView, String result, int selectedIndex) {
            // An index of -1 means the wheel closed with nothing chosen; the text and the stored
            // period stay unchanged.
            if (selectedIndex == -1) {
                return;
            }

            if (result.equals(null)) {
                return;
            }

            timePeriodWheel.setText(result);

            DateFilter filter = periodFromLabel(result);
            // Saving the day count rather than the label keeps the stored choice independent of
            // the display language.
            PreferenceUtils.setPreference(getActivity(), "EXPORT_TIME_PEROID", filter.getDays());
        }

        @Override
        public void onDialogShown(ExportSlotWheelImageView slotWheelImageView) {
        }
    };

    /**
     * Maps a stored day count to its display label. Any count not matching a known filter shows
     * the "all" label.
     */
    private String periodLabel(int selectedDays) {
        if (selectedDays == DateFilter.ALL.getDays()) {
            return getContext().getString(R.string.all);
        } else if (selectedDays == DateFilter.SEVENDays.getDays()) {
            return getContext().getString(R.string.seven_days);
        } else if (selectedDays == DateFilter.FOURTEENDays.getDays()) {
            return getContext().getString(R.string.fourteen_days);
        } else if (selectedDays == DateFilter.THIRTYDays.getDays()) {
            return getContext().getString(R.string.thirty_days);
        } else if (selectedDays == DateFilter.NINETYDays.getDays()) {
            return getContext().getString(R.string.ninety_days);
        } else {
            return getContext().getString(R.string.all);
        }
    }

    /**
     * Reverses periodLabel by comparing against the same string resources. A label matching none
     * of them falls back to ALL, which stores the ALL day count.
     */
    private DateFilter periodFromLabel(String lable) {
        if (lable.equals(getContext().getString(R.string.all))) {
            return DateFilter.ALL;
        } else if (lable.equals(getContext().getString(R.string.seven_days))) {
            return DateFilter.SEVENDays;
        } else if (lable.equals(getContext().getString(R.string.fourteen_days))) {
            return DateFilter.FOURTEENDays;
        } else if (lable.equals(getContext().getString(R.string.thirty_days))) {
            return DateFilter.THIRTYDays;
        } else if (lable.equals(getContext().getString(R.string.ninety_days))) {
            return DateFilter.NINETYDays;
        } else {
            return DateFilter.ALL;
        }
    }
    
    private TextWatcher periodTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    };
    
    private void bindViews(View parent) {
        emailField = parent.findViewById(R.id.tv_email);
        exportButton = parent.findViewById(R.id.btn_export);
        timePeriodWheel = parent.findViewById(R.id.list_time_peroid);
        
        topBarBackground = parent.findViewById(R.id.top_button_bar_background);
        backButton = parent.findViewById(R.id.btn_back);
    }
    
    public void bindListeners() {
    	timePeriodWheel.setOnResultListener(wheelResultListener);
        emailField.addTextChangedListener(periodTextWatcher);
        exportButton.setOnClickListener(exportClickListener);
        
        topBarBackground.setOnClickListener(backClickListener);
        backButton.setOnClickListener(backClickListener);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Runs on the thread that created the fragment, so the dialog is dismissed on the UI thread
     * even though the loader runs elsewhere.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 111 is the completion signal the loader thread sends. Clearing progressDialog lets
            // loadRecordsInBackground start another load later.
            if (msg.what == 111) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }

    };
    
    private void loadRecordsInBackground() {
        // A non-null dialog means a load is already running, so a second onStart before it
        // finishes does not start another thread.
        if (progressDialog != null) {
            return;
        }
        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.show(getActivity().getSupportFragmentManager(), "FRAGMENT_PROCESS_DIALOG");

        new Thread(new Runnable() {
            @Override
            public void run() {
                profile = MeasureUtils.getGlucoseUnit(getActivity());

                // Passes null as the first argument and the demo flag read in onViewCreated. A
                // null result leaves records null, so export stays inert.
                records = recordRepository.getAllReadings(null, demoMode);

                if (records != null) {
                    for (int i = 0; i < records.size(); i++) {
                        MeasurementRecord r = records.get(i);

                        if (r instanceof BloodGlucoseRecord) {
                            ((BloodGlucoseRecord) r).getTrend();
                            // Looks up each glucose reading's full record by id and stores its
                            // data-system id as the reading's label. This is one repository call
                            // per glucose reading, all on the background thread.
                            String placeHolder = recordRepository.getRecord(r.getRecordId(), demoMode).getDataSysId();
                            r.setLabel(placeHolder);
                        }
                    }
                }

                // Sent whether or not records were found, so the progress dialog is always closed
                // once the thread reaches here.
                Message msg = new Message();
                msg.what = 111;
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored value is turned into a string and parsed, so a stored Boolean or a "true"
        // string both give true.
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE",
                Boolean.FALSE).toString());
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // 设置当前的时间段
        int selectedDays = (Integer)PreferenceUtils.getPreference(getActivity(), "EXPORT_TIME_PEROID", DateFilter.ALL.getDays());
        timePeriodWheel.setText(periodLabel(selectedDays));
        // Sets both the shown text and the wheel's current value so the wheel opens on the saved
        // period.
        timePeriodWheel.setValue(periodLabel(selectedDays));

        // The load is posted with a 50 ms delay rather than started inline, after super.onStart
        // has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRecordsInBackground();
            }
        }, 50);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View parent = inflater.inflate(R.layout.export_service, container, false);
        
        bindViews(parent);
        bindListeners();

        // Creates the repositories before onStart starts the load, which uses recordRepository.
        initDatabase();
        return parent;
    }

    private void initDatabase() {
        // Reads the demo flag separately from onViewCreated because this runs earlier, inside
        // onCreateView. The same flag selects which data the repositories use.
        boolean demo = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();

        // The account repository is obtained here only for its getInstance call; its result is not
        // kept.
        AccountRepository.getInstance(database, demo);
        recordRepository = ReadingRepository.getInstance(database, demo);
    }


    /**
     * Back pops the parent fragment's child back stack. Tab pops it and then switches tabs by
     * destination.toString(), so destination must be non-null for Tab.
     */
    public void onNavigate(PageSource source, Object destination) {
        switch (source) {
            case Back: {
                getParentFragment().getChildFragmentManager().popBackStack();
            }
            break;
            case Tab: {
                // Assumes the hosting activity is MainActivity; if it has no TabHost, the Tab case
                // does nothing.
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    getParentFragment().getChildFragmentManager().popBackStack();
                    tabHost.setCurrentTabByTag(destination.toString());
                }
            }
            break;

            default:
                break;
        }
    }

}
