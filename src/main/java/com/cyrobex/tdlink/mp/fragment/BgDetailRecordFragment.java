/*
 * Shows one blood glucose reading in a dialog fragment and lets the user edit its note or delete
 * it. onCreate reads the demo-mode preference and gets the repository, onCreateView binds the
 * views and listeners, and onStart reads the record id from the arguments and fills the views
 * through loadRecordData. A focus change on the notes field that leaves text different from the
 * loaded note writes it back through the repository and refreshes the upload display. Deleting
 * goes through a confirmation dialog, marks matching HB and hematocrit records and the record
 * itself deleted, and reports to deleteCallback; onStop calls stopCallback.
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

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.RefreshCallback;
import com.cyrobex.tdlink.mp.callback.ResultCallback;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.mp.widget.edittext.LinedEditText;
import app.model.MeasureType;

import java.util.Locale;

public class BgDetailRecordFragment extends NoBorderDialogFragment implements View.OnClickListener {
    /**
     * Copied from the arguments in onStart; every lookup in this class uses this id or an offset
     * from it.
     */
    private int recordId;
    /**
     * Called with the deleted record after deleteRecord marks it; set only through newInstance.
     */
    private ResultCallback deleteCallback;

    private TextView measureTimeView;
    private ImageView closeIcon;
    private ImageView uploadStateIcon;
    private TextView uploadMessageView;
    private ImageView slotIcon;
    private TextView measureResultView;
    private TextView measureResultUnitView;
    private KeyboardAwareRelativeLayout rootLayout;
    private ImageView noteIcon;
    private LinedEditText notesEditText;
    /**
     * The note as last loaded or saved; focusListener compares the field's text with it to decide
     * whether to write. Never null after onCreateView.
     */
    private String notes;
    private Button deleteButton;
    /**
     * The open delete confirmation, or null when none is showing; dismissDialog, deleteRecord and
     * onStop dismiss it and clear it.
     */
    private AlertDialog deleteDialog;

    /**
     * dbManager and database are used only to build recordDao in initManagers.
     */
    private DbHelper dbManager;
    private SQLiteDatabase database;
    private ReadingRepository recordDao;

    private RefreshCallback stopCallback;

    private Locale locale;
    /**
     * Read in onStart and used both to format the value and to choose the unit label.
     */
    private GlucoseUnit unitType;
    /**
     * Passed to every repository call, so reads and writes use the mode initManagers read from the
     * preferences.
     */
    private boolean demoMode;

    /**
     * A keyboard state of -2 clears focus from the notes field, which runs focusListener and so
     * saves any edit.
     */
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int keyboardState) {
            if (keyboardState == -2) {
                notesEditText.clearFocus();
            }
        }
    };
    /**
     * Runs on both gaining and losing focus; the write happens only when the text differs from
     * notes. Example: a stored note "fasting" edited to "fasting, tired" differs, so it is saved,
     * a recStatus of 1 becomes 2 and the label switches from uploaded to not uploaded.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // The keyboard is toggled only on focus loss; the save below runs in either case.
                DialogUtils.toggleSoftKeyboard(getActivity(), notesEditText, 4);
            }

            if (!notes.equals(notesEditText.getText().toString())) {
                notes = notesEditText.getText().toString();

                // A record that findRecord no longer finds gets no note.
                MeasureRecord medicalRecord = recordDao.findRecord( recordId, demoMode);
                if (medicalRecord == null) {
                    return;
                }
                medicalRecord.setContent(notes);

                recordDao.updateContent(medicalRecord, demoMode);
                // A recStatus or recStatus2 of 1 is raised to 2 after the note changes. Because recStatus then
                // differs from 1, the status below switches to "not uploaded".
                if (medicalRecord.getRecStatus() == 1) {
                    medicalRecord.setRecStatus(2);
                    recordDao.updateRecStatus(medicalRecord, demoMode);
                }

                if (medicalRecord.getRecStatus2() == 1) {
                    medicalRecord.setRecStatus2(2);
                    recordDao.updateRecStatus(medicalRecord, demoMode);
                }

                // The unit label is set again from unitType, which was read when onStart ran. A switch
                // on a null unitType would throw.
                switch(unitType) {
                    case mgdL:
                        measureResultUnitView.setText(R.string.mg_dl);
                        break;
                    case mmolL:
                        measureResultUnitView.setText(R.string.mmol_l);
                        break;
                }

                // The note marker follows the saved content: hidden for an empty note, shown
                // otherwise.
                noteIcon.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(medicalRecord.getContent())) {
                    noteIcon.setVisibility(View.VISIBLE);
                }
                int uploadStateStringId;
                if (medicalRecord.getRecStatus() != 1) {
                    uploadStateIcon.setImageResource(R.drawable.data_unload);
                    uploadStateStringId = R.string.not_upload;
                } else {
                    uploadStateIcon.setImageResource(R.drawable.data_ok);
                    uploadStateStringId = R.string.uploaded;
                }

                uploadMessageView.setText(uploadStateStringId);
            }
        }
    };
    /**
     * The IME back key also clears focus, so leaving the field this way goes through the same save
     * in focusListener.
     */
    private LinedEditText.ImeBackListener imeBackListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText editText, String text) {
            notesEditText.clearFocus();
        }
    };
    /**
     * The delete button only opens the confirmation; nothing is deleted until its positive button
     * is pressed.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    };

    /**
     * Nulling the reference keeps onStop and deleteRecord from dismissing the same dialog again.
     */
    private void dismissDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Runs from the dialog's positive button. Companion records are marked deleted with the main
     * record only when both their type code and their timestamp match.
     */
    private void deleteRecord() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        MeasureRecord medicalRecord = recordDao.findRecord(recordId, demoMode);

        if (medicalRecord != null) {
            Log.e("BG", "medicalRecord " + medicalRecord.getMeasureType());

            // HB and hematocrit records of the same measurement sit two and one ids before this one
            MeasureRecord hbRecord;
            // Example: for recordId 10 the HB check reads id 8 and the hematocrit check id 9; each
            // is marked deleted only if its type code matches and its timestamp equals that of
            // record 10.
            hbRecord = recordDao.findRecord(recordId - 2, demoMode);

            if (hbRecord != null) {
                if (hbRecord.getMeasureType() == MeasureType.HB.getCode()) {
                    if (hbRecord.getTimestamp() == medicalRecord.getTimestamp()) {
                        recordDao.markDeleted(hbRecord);
                    }
                }
            }

            MeasureRecord hctRecord;
            hctRecord = recordDao.findRecord( recordId - 1,demoMode);

            if (hctRecord != null) {
                if (hctRecord.getMeasureType() == MeasureType.HEMATOCRIT.getCode()) {
                    if (hctRecord.getTimestamp() == medicalRecord.getTimestamp()) {
                        recordDao.markDeleted(hctRecord);
                    }
                }
            }

            // The main record is marked deleted last. The callback fires only when the record was
            // found.
            recordDao.markDeleted(medicalRecord);

            if (deleteCallback != null) {
                deleteCallback.onResult(medicalRecord);
            }
        }
    }

    /**
     * Must run before bindListeners, which registers listeners on these views, and before
     * loadRecordData fills them.
     */
    private void bindViews(View view) {
        measureTimeView = view.findViewById(R.id.measure_time);
        closeIcon = view.findViewById(R.id.close);
        uploadStateIcon = view.findViewById(R.id.upload_state);
        uploadMessageView = view.findViewById(R.id.upload_message);
        slotIcon = view.findViewById(R.id.slot);
        measureResultView = view.findViewById(R.id.measure_result);
        measureResultUnitView = view.findViewById(R.id.measure_result_unit);

        rootLayout = view.findViewById(R.id.root_layout);
        noteIcon = view.findViewById(R.id.upload_state2);
        notesEditText = view.findViewById(R.id.lv_notes);
        deleteButton = view.findViewById(R.id.ib_delete);
    }

    /**
     * The id goes into the arguments Bundle, so it outlives a recreation of the fragment; the two
     * callbacks are plain fields and do not.
     */
    public static BgDetailRecordFragment newInstance(int recordId, RefreshCallback stopCallback, ResultCallback deleteCallback) {
        BgDetailRecordFragment fragment = new BgDetailRecordFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("MEDICAL_RECORD_ID", recordId);
        fragment.setArguments(bundle);
        fragment.stopCallback = stopCallback;
        fragment.deleteCallback = deleteCallback;

        return fragment;
    }

    private void loadRecordData() {
        // The result is cast to BloodGlucoseRecord, so recordId must name a glucose reading.
        BloodGlucoseRecord record = (BloodGlucoseRecord) recordDao.getReading(recordId, demoMode);

        measureTimeView.setText(DateUtils.formatDate(getActivity(), locale,
                record.getMeasuredAt(), true, false));

        // 0 means no meal-context icon; any context other than AC or PC leaves it 0 and hides the
        // icon.
        int slotIconResId = 0;

        switch(record.getMealContext()) {
            case AC:
                slotIconResId = R.drawable.ic_ac_white;
                break;
            case PC:
                slotIconResId = R.drawable.ic_pc_white;
                break;
        }

        if (slotIconResId != 0) {
            slotIcon.setImageResource(slotIconResId);
            slotIcon.setVisibility(View.VISIBLE);
        } else {
            slotIcon.setVisibility(View.INVISIBLE);
        }

        String bgValue = MeasureUtils.formatGlucose(record.getGlucoseValue(),
                unitType, getResources());

        // The limits are checked on the raw stored value, not the formatted text, so they do not
        // change with unitType. Example: 650 shows record_high, 15 shows record_low, and exactly
        // 600 or 20 are shown formatted.
        if (record.getGlucoseValue() > 600) {
            bgValue = getString(R.string.record_high);
        } else if (record.getGlucoseValue() < 20) {
            bgValue = getString(R.string.record_low);
        }

        measureResultView.setText(bgValue);

        // A unit other than these two cases leaves the label as it is.
        switch(unitType) {
            case mgdL:
                measureResultUnitView.setText(R.string.mg_dl);
                break;
            case mmolL:
                measureResultUnitView.setText(R.string.mmol_l);
                break;
        }

        notes = record.getNote();
        // A null note becomes "" so the equals check in focusListener always has a value to
        // compare.
        if (notes == null) {
            notes = "";
        }
        notesEditText.setText(notes);

        noteIcon.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(record.getNote())) {
            noteIcon.setVisibility(View.VISIBLE);
        }

        int uploadStateStringId;

        // Here the upload state comes from the source type, where 1 means uploaded. The save path
        // instead decides it from the record's recStatus.
        if (record.getSourceType() != 1) {
            uploadStateIcon.setImageResource(R.drawable.data_unload);
            uploadStateStringId = R.string.not_upload;
        } else {
            uploadStateIcon.setImageResource(R.drawable.data_ok);
            uploadStateStringId = R.string.uploaded;
        }

        uploadMessageView.setText(uploadStateStringId);

    }

    private void initManagers() {
        // The stored preference is turned into a string and parsed, so anything other than "true"
        // in any letter case reads as false.
        demoMode = Boolean.valueOf(PreferenceUtils.
                getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).
                toString());

        dbManager = DbHelper.getInstance(getActivity());
        database = dbManager.getDatabase();
        recordDao = ReadingRepository.getInstance(database, demoMode);

    }

    private void bindListeners() {
        // closeIcon is the only view that uses this fragment's own onClick.
        closeIcon.setOnClickListener(this);
        rootLayout.setOnKeyboardStateChangedListener(keyboardListener);
        notesEditText.setOnFocusChangeListener(focusListener);
        notesEditText.setOnEditTextImeBackListener(imeBackListener);
        deleteButton.setOnClickListener(deleteClickListener);
    }

    /**
     * The dialog is not cancelable, so it closes only through its buttons or through onStop. The
     * reference is kept so those paths can dismiss it.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);
        builder.setMessage(R.string.plan_delete_question)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // deleteRecord dismisses the dialog itself before it touches the data.
                        deleteRecord();
                    }
                });

        //Negative button press
        deleteDialog = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismissDialog();
            }
        }).show();
    }

    /**
     * Runs on every start, so returning to the dialog rereads the record and resets the views and
     * notes to the stored values.
     */
    @Override
    public void onStart() {
        super.onStart();
        locale = getResources().getConfiguration().locale;
        unitType = MeasureUtils.getGlucoseUnit(getActivity());
        recordId = getArguments().getInt("MEDICAL_RECORD_ID");

        loadRecordData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the notes field has focus, clearing it runs focusListener, so an edited note is saved
        // before stopCallback asks for a refresh.
        notesEditText.clearFocus();
        // stopCallback is set only by newInstance, so it is null after the system recreates the
        // fragment and the refresh is skipped.
        if (stopCallback != null) {
            stopCallback.onRefresh();
        }

        // A confirmation still open when the fragment stops is closed, so its delete button can no
        // longer run deleteRecord.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        // dismiss closes the dialog fragment; its onStop then saves a focused note and calls
        // stopCallback.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository and demoMode are set here, before the view exists and before onStart loads
        // data.
        initManagers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.bg_detail_record_dialog, container, false);

        bindViews(view);
        bindListeners();
        // notes starts as "" so focusListener never compares against null, even before onStart
        // loads the record.
        notes = "";
        return view;
    }
}
