/*
 * Shows one blood pressure reading in a borderless dialog and lets the user edit its note or
 * delete it. onCreate reads the demo flag and opens the repository. onCreateView inflates and
 * wires the views. onStart reads the record id from the arguments and fills the views, so the
 * record is reloaded each time the dialog starts. A note edit is saved when the notes field
 * changes focus; hiding the keyboard and pressing IME back both clear focus to trigger that save.
 * Deletion goes through a confirmation dialog and reports the deleted record to the
 * ResultCallback, and onStop calls the RefreshCallback so the caller can reload.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.MeasureType;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.RefreshCallback;
import com.cyrobex.tdlink.mp.callback.ResultCallback;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.mp.widget.edittext.LinedEditText;

import java.util.Locale;

/**
 * Blood Pressure Detail Fragment
 * <p>
 * Shows measurement detail, and operations available
 * User can delete the measurements
 */

public class BpDetailFragment extends NoBorderDialogFragment implements View.OnClickListener {

    private TextView measureTimeText;
    private ImageView closeButton;
    private ImageView uploadStateIcon;
    private ImageView noteIcon;
    private TextView uploadMessageText;
    private TextView systolicText;
    private TextView diastolicText;
    private TextView unitText;
    private TextView pulseText;
    private KeyboardAwareRelativeLayout rootLayout;
    private LinedEditText notesEdit;
    private ImageView avgIcon;
    private Button deleteButton;

    //Object members
    private int recordId;
    /**
     * Read from the current configuration in onStart and passed to DateUtils to format the
     * measurement time.
     */
    private Locale locale;
    private RefreshCallback recordCallback;
    private ResultCallback recordUpdateListener;
    /**
     * Read in onStart. It decides how the systolic and diastolic values are formatted and which
     * unit label is shown.
     */
    private PressureUnit pressureUnit;

    //DB
    private ReadingRepository recordDao;
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Taken from the DEMO_MODE preference in onCreate and passed to the repository's getInstance,
     * find, get and update calls.
     */
    private boolean demoMode;

    /**
     * The last saved note text. focusListener compares the field against it to decide whether a
     * write is needed, so it is kept non-null from onCreateView onward.
     */
    private String notes;     // current entry
    /**
     * The confirmation dialog currently shown, or null. Each path that dismisses it also clears
     * it, so a later dismiss attempt skips it.
     */
    private AlertDialog deleteDialog;

    //Clear notes focus when the keyboard hides
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardStateListener
            = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int keyboardState) {
            if (keyboardState == -2) {
                //keyboard shrink
                notesEdit.clearFocus();
            }
        }
    };

    /**
     * Runs both when focus is gained and when it is lost. DialogUtils.toggleSoftKeyboard is called
     * only on loss, but the note is saved whenever the text differs from notes.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // lose focus
                DialogUtils.toggleSoftKeyboard(getActivity(), notesEdit, 4);
            }

            // notes is updated before the lookup, so if the record is missing, the same text is
            // not written again on the next focus change.
            if (!notes.equals(notesEdit.getText().toString())) {
                //update record notes
                notes = notesEdit.getText().toString();
                // The record is reread from the repository instead of being taken from
                // populateViews, so the update starts from the stored state.
                MeasureRecord measureRecord = recordDao.findRecord(recordId, demoMode);
                if (measureRecord == null) {
                    return;
                }
                measureRecord.setContent(notes);
                recordDao.updateContent(measureRecord, demoMode);
                // A recStatus or recStatus2 of 1 is moved to 2 and written again. The icon below shows
                // "uploaded" only when recStatus is 1, so any edited record shows as not uploaded.
                if (measureRecord.getRecStatus() == 1) {
                    measureRecord.setRecStatus(2);
                    recordDao.updateRecStatus(measureRecord, demoMode);
                }
                if (measureRecord.getRecStatus2() == 1) {
                    measureRecord.setRecStatus2(2);
                    recordDao.updateRecStatus(measureRecord, demoMode);
                }

                noteIcon.setVisibility(View.INVISIBLE);
                // The note marker follows the saved content, so clearing the text hides it.
                if (!TextUtils.isEmpty(measureRecord.getContent())) {
                    noteIcon.setVisibility(View.VISIBLE);
                }
                // Unlike populateViews, which picks the icon from the reading's source type, this
                // branch uses recStatus after the change above.
                if (measureRecord.getRecStatus() != 1) {
                    uploadStateIcon.setImageResource(R.drawable.data_unload);
                    uploadMessageText.setText(R.string.not_upload);
                } else {
                    uploadStateIcon.setImageResource(R.drawable.data_ok);
                    uploadMessageText.setText(R.string.uploaded);
                }
            }
        }
    };

    /**
     * Pressing back while the IME is up clears focus, which fires focusListener and saves the
     * note.
     */
    private LinedEditText.ImeBackListener imeBackListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText et, String text) {
            notesEdit.clearFocus();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteConfirmation();
        }
    };

    /**
     * Does nothing when no dialog is open. It nulls the field so later calls skip it.
     */
    private void dismissDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Dismisses the confirmation, marks the record (and possibly its paired entry) deleted, then
     * reports the deleted record. If the record can no longer be found, nothing is deleted or
     * reported.
     */
    private void deleteRecord(){
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        //Delete record and the related BP record with the same time
        MeasureRecord medicalRecord = recordDao.findRecord(recordId, demoMode);
        if (medicalRecord != null) {
            Log.e("BP", "medicalRecord " + medicalRecord.getMeasureType());
            // The related BP entry is looked up at recordId - 2. It is handled only when its measureType
            // equals the BP code and its timestamp matches this record exactly.
            MeasureRecord medicalRecord1 = recordDao.findRecord(recordId-2, demoMode);
            if(medicalRecord1 != null && medicalRecord1.getMeasureType() == MeasureType.BP.getCode()
                    && medicalRecord1.getTimestamp() == medicalRecord.getTimestamp()) {
                recordDao.markDeleted(medicalRecord1);
            }
            recordDao.markDeleted(medicalRecord);
            // recordUpdateListener is set only by newInstance, so it is null after the system
            // recreates the fragment.
            if (recordUpdateListener != null) {
                recordUpdateListener.onResult(medicalRecord);
            }
        }
    }

    private void bindViews(View view) {
        measureTimeText = view.findViewById(R.id.measure_time);
        closeButton = view.findViewById(R.id.close);
        uploadStateIcon = view.findViewById(R.id.upload_state);
        uploadMessageText = view.findViewById(R.id.upload_message);
        systolicText = view.findViewById(R.id.systolic);
        diastolicText = view.findViewById(R.id.diastolic);
        unitText = view.findViewById(R.id.measure_result_unit);
        pulseText = view.findViewById(R.id.pulse);
        rootLayout = view.findViewById(R.id.root_layout);
        noteIcon = view.findViewById(R.id.upload_state2);
        notesEdit = view.findViewById(R.id.lv_notes);
        avgIcon = view.findViewById(R.id.avg_icon);
        deleteButton = view.findViewById(R.id.ib_delete);
    }

    /**
     * Only the record id goes into the arguments bundle. The two callbacks live in fields, so they
     * do not survive recreation of the fragment.
     */
    public static BpDetailFragment newInstance(int recordId, RefreshCallback recordCallback,
                                               ResultCallback listener) {
        BpDetailFragment fragment = new BpDetailFragment();
        Bundle args = new Bundle();
        args.putInt("MEDICAL_RECORD_ID", recordId);
        fragment.setArguments(args);

        fragment.recordCallback = recordCallback;
        fragment.recordUpdateListener = listener;

        return fragment;
    }

    /**
     * The reading from getReading is cast to BloodPressureRecord, so recordId must name an
     * existing blood pressure reading.
     */
    private void populateViews() {
        // Load the record
        BloodPressureRecord medicalRecord = (BloodPressureRecord) recordDao.getReading(recordId, demoMode);
        measureTimeText.setText(DateUtils.formatDate(getActivity(), locale, medicalRecord.getMeasuredAt(), true, false));

        systolicText.setText(MeasureUtils.formatPressure(medicalRecord.getSystolic(), pressureUnit, getResources()));
        diastolicText.setText(MeasureUtils.formatPressure(medicalRecord.getDiastolic(), pressureUnit, getResources()));
        // Any unit other than mmHg or Kpa leaves the unit label as the layout set it.
        switch (pressureUnit) {
            case mmHg:
                unitText.setText(R.string.mm_hg);
                break;
            case Kpa:
                unitText.setText(R.string.kpa);
                break;
            default:
                break;
        }

        pulseText.setText(NumberUtils.formatDecimal(medicalRecord.getPulse(), "###"));

        avgIcon.setVisibility(medicalRecord.isIrregular() ? View.VISIBLE : View.INVISIBLE);
        // A null note becomes an empty string, so focusListener's equals comparison always has a
        // value.
        notes = medicalRecord.getNote();
        if (notes == null) {
            notes = "";
        }
        notesEdit.setText(notes);

        noteIcon.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(medicalRecord.getNote())) {
            noteIcon.setVisibility(View.VISIBLE);
        }

        // A source type of 1 shows the uploaded icon and message. Any other value shows not
        // uploaded.
        if (medicalRecord.getSourceType() != 1) {
            uploadStateIcon.setImageResource(R.drawable.data_unload);
            uploadMessageText.setText(R.string.not_upload);
        } else {
            uploadStateIcon.setImageResource(R.drawable.data_ok);
            uploadMessageText.setText(R.string.uploaded);
        }
    }

    private void initData() {
        // The stored value is converted through its text form, so demo mode is on only when that
        // text is "true" in any case; the default is false.
        demoMode = (Boolean.valueOf(PreferenceUtils.getPreference(getActivity(),
                "DEMO_MODE", Boolean.FALSE).toString())).booleanValue();
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        recordDao = ReadingRepository.getInstance(database, demoMode);
    }

    /**
     * Must run after bindViews, since every listener is attached to a view that bindViews looked
     * up.
     */
    private void setListeners() {
        closeButton.setOnClickListener(this);
        rootLayout.setOnKeyboardStateChangedListener(keyboardStateListener);
        notesEdit.setOnFocusChangeListener(focusListener);
        notesEdit.setOnEditTextImeBackListener(imeBackListener);
        deleteButton.setOnClickListener(deleteClickListener);
    }

    /**
     * Builds a non-cancelable confirmation, so only its two buttons close it: Delete runs
     * deleteRecord and Cancel dismisses it. The shown dialog is kept in deleteDialog for onStop.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(R.string.plan_delete_question)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteRecord();
                    }
                });

        deleteDialog = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismissDeleteDialog();
            }
        }).show();
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository is set up here, before onCreateView and onStart use recordDao.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bp_detail_record_dialog, container, false);
        bindViews(v);
        setListeners();
        // Reset until populateViews loads the saved notes in onStart, so focus changes before then
        // compare against an empty string.
        notes = "";
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Locale, unit and record id are reread on every start, so a changed unit setting shows
        // the next time the dialog starts.
        locale = getResources().getConfiguration().locale;
        pressureUnit = MeasureUtils.getPressureUnit(getActivity());
        Bundle args = getArguments();
        recordId = args.getInt("MEDICAL_RECORD_ID");
        populateViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing focus first saves any unsaved note through focusListener before the caller is
        // asked to refresh.
        notesEdit.clearFocus();
        // recordCallback is set only by newInstance; after the system recreates the fragment it is
        // null and the refresh is skipped.
        if (recordCallback != null) {
            recordCallback.onRefresh();
        }

        // The confirmation is dismissed here so it does not stay open after the fragment stops.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Only the close button uses this listener, so any click here closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
