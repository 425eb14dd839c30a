/*
 * Shows one pulse oximeter reading, its SpO2 and pulse values, in a dialog fragment and lets the
 * user edit its note or delete it. onCreate gets the repository, onCreateView binds views and
 * listeners, and onStart reads the record id from the arguments and fills the views through
 * loadRecordData, which also sets the demoMode field. A focus change on the notes field that
 * leaves text different from the loaded note writes it back and refreshes the upload display.
 * Deleting asks for confirmation, marks a matching ear record and the record itself deleted and
 * reports to deleteCallback; onStop calls stopCallback.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.RefreshCallback;
import com.cyrobex.tdlink.mp.callback.ResultCallback;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.PulseOximeterRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.mp.widget.edittext.LinedEditText;
import app.model.MeasureType;

import java.util.Locale;

public class PoDetailRecordFragment extends NoBorderDialogFragment implements View.OnClickListener {
    /**
     * Copied from the arguments in onStart; every lookup here uses this id or this id minus 2.
     */
    private int recordId;
    private ResultCallback deleteCallback;

    private TextView measureTimeView;
    private ImageView closeIcon;
    private ImageView uploadStateIcon;
    private TextView uploadMessageView;
    private TextView measureResultView;
    private TextView pulseResultView;

    private KeyboardAwareRelativeLayout rootLayout;
    private ImageView noteIcon;
    private LinedEditText notesEditText;
    /**
     * The note as last loaded or saved; focusListener writes only when the field's text differs
     * from it. Never null after onCreateView.
     */
    private String notes;
    private Button deleteButton;
    /**
     * The open delete confirmation, or null when none is showing; dismissDialog, deleteRecord and
     * onStop dismiss and clear it.
     */
    private AlertDialog deleteDialog;

    private DbHelper dbManager;
    private SQLiteDatabase database;
    private ReadingRepository recordDao;

    private RefreshCallback stopCallback;

    private Locale locale;
    /**
     * Set in loadRecordData, not in initManagers; deleteRecord reads this field, while
     * focusListener reads the preference again on each save.
     */
    private boolean demoMode;

    /**
     * A keyboard state of -2 clears focus from the notes field, which runs focusListener and saves
     * any edit.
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
     * Runs on both gaining and losing focus. Example: a stored note "" edited to "after walk"
     * differs, so it is saved, the note marker appears and a recStatus of 1 becomes 2.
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

                // This save reads demoMode from the preferences again rather than from the field.
                boolean demoMode = Boolean.valueOf(PreferenceUtils.
                        getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).
                        toString());
                // A record that findRecord no longer finds gets no note.
                MeasureRecord medicalRecord = recordDao.findRecord( recordId, demoMode);
                if (medicalRecord == null) {
                    return;
                }
                medicalRecord.setContent(notes);

                recordDao.updateContent(medicalRecord, demoMode);
                // A recStatus or recStatus2 of 1 is raised to 2 after the note changes. Because recStatus then
                // differs from 1, the refresh below shows "not uploaded" for any record that was
                // shown as uploaded.
                if (medicalRecord.getRecStatus() == 1) {
                    medicalRecord.setRecStatus(2);
                    recordDao.updateRecStatus(medicalRecord, demoMode);
                }
                if (medicalRecord.getRecStatus2() == 1) {
                    medicalRecord.setRecStatus2(2);
                    recordDao.updateRecStatus(medicalRecord, demoMode);
                }

                // The note marker is shown only for a non-empty content. Clearing the note to ""
                // hides it again.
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
     * The IME back key clears focus, so leaving the field this way goes through the same save in
     * focusListener.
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

    private void deleteRecord() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        MeasureRecord medicalRecord = recordDao.findRecord( recordId, demoMode);

        if (medicalRecord != null) {
            // The ear record of the same measurement sits two ids before this one
            MeasureRecord hbRecord;
            // Example: for recordId 10, id 8 is marked deleted only if it has the Ear type code
            // and the same timestamp as record 10; id 9 is not checked.
            hbRecord = recordDao.findRecord(recordId - 2, demoMode);

            if (hbRecord != null) {
                if (hbRecord.getMeasureType() == MeasureType.Ear.getCode()) {
                    if (hbRecord.getTimestamp() == medicalRecord.getTimestamp()) {
                        recordDao.markDeleted(hbRecord);
                    }
                }
            }

            // The main record is marked deleted after its companion. deleteCallback only fires when
            // the main record was found, so a missing id ends silently.
            recordDao.markDeleted(medicalRecord);

            if (deleteCallback != null) {
                deleteCallback.onResult(medicalRecord);
            }
        }
    }

    /**
     * Must run before bindListeners and loadRecordData, which use these views.
     */
    private void bindViews(View view) {
        measureTimeView = view.findViewById(R.id.measure_time);
        closeIcon = view.findViewById(R.id.close);
        uploadStateIcon = view.findViewById(R.id.upload_state);
        uploadMessageView = view.findViewById(R.id.upload_message);
        measureResultView = view.findViewById(R.id.measure_result);
        pulseResultView = view.findViewById(R.id.pulse_result);

        rootLayout = view.findViewById(R.id.root_layout);
        noteIcon = view.findViewById(R.id.upload_state2);
        notesEditText = view.findViewById(R.id.lv_notes);
        deleteButton = view.findViewById(R.id.ib_delete);
    }

    /**
     * The id goes into the arguments Bundle, so it outlives a recreation of the fragment; the two
     * callbacks are plain fields and do not.
     */
    public static PoDetailRecordFragment newInstance(int recordId, RefreshCallback stopCallback, ResultCallback deleteCallback) {
        PoDetailRecordFragment fragment = new PoDetailRecordFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("MEDICAL_RECORD_ID", recordId);
        fragment.setArguments(bundle);
        fragment.stopCallback = stopCallback;
        fragment.deleteCallback = deleteCallback;

        return fragment;
    }

    private void loadRecordData() {
        // The demoMode field is set here on each start, and deleteRecord later reads it.
        demoMode = Boolean.valueOf(PreferenceUtils.
                getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).
                toString());


        // The result is cast to PulseOximeterRecord, so recordId must name a pulse oximeter
        // reading.
        PulseOximeterRecord record = (PulseOximeterRecord) recordDao.getReading(recordId, demoMode);

        measureTimeView.setText(DateUtils.formatDate(getActivity(), locale,
                record.getMeasuredAt(), true, false));

        // SpO2 is shown as its plain number with no range check.
        measureResultView.setText(String.valueOf(record.getSpo2()));

        int pulse = record.getPulseRate();
        String pulseStr = getString(R.string.no_value);
        // Example: a pulse of 72 shows "72"; 0 or a negative value shows no_value.
        if (pulse > 0) {
            pulseStr = String.valueOf(pulse);
        }
        pulseResultView.setText(pulseStr);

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
        // This local value only picks the repository instance; the demoMode field stays false
        // until loadRecordData sets it.
        boolean demoMode = Boolean.valueOf(PreferenceUtils.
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
     * The dialog is not cancelable, so it closes only through its two buttons or through dismissal
     * in onStop. The reference is kept so those paths can dismiss it.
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
        // Runs before the view exists, so recordDao is ready before onStart loads the record.
        initManagers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.po_detail_record_dialog, container, false);

        bindViews(view);
        bindListeners();
        // notes starts as "" so focusListener never compares against null, even before onStart
        // loads the record.
        notes = "";
        return view;
    }
}
