/*
 * Dialog for one temperature reading, chosen by the "MEDICAL_RECORD_ID" argument. It shows the
 * time, the formatted value, the unit label, the note and the upload state, with an editable note
 * and a delete button. onCreate opens the repository, onCreateView inflates and wires the
 * listeners, and onStart reads locale, unit and id, then fills the views. When the note field
 * loses focus, a changed note is saved, a status of 1 is raised to 2, and the indicators are
 * redrawn. Delete asks for confirmation, then marks the record and a matching ear reading deleted
 * and reports to deleteListener.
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
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.callback.RefreshCallback;
import com.cyrobex.tdlink.mp.callback.ResultCallback;
import com.cyrobex.tdlink.mp.model.TemperatureRecord;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.mp.widget.edittext.LinedEditText;

import app.model.MeasureType;

import java.util.Locale;

public class TmRecordDetailFragment extends NoBorderDialogFragment implements View.OnClickListener {

    //bind views
    private ImageView uploadStateIcon;
    private TextView measureTimeView;
    private TextView uploadMessageView;
    private TextView resultView;
    private KeyboardAwareRelativeLayout rootLayout;

    private ImageView notesIndicator;
    private LinedEditText  notesEdit;
    private ImageView closeButton;
    private TextView resultUnitView;
    private Button deleteButton;

    /**
     * Parsed from the "DEMO_MODE" preference's string form and passed to each repository call;
     * initStores, refreshViews and the note save re-read it, while deleteRecord uses the last
     * value read.
     */
    private boolean demoMode;
    //database stuff
    private ReadingRepository measureStore;
    private DbHelper databaseHelper;
    private SQLiteDatabase database;

    //logic stuff
    private RefreshCallback closeListener;
    /**
     * Read from the "MEDICAL_RECORD_ID" argument in onStart, so it holds 0 until then.
     */
    private int recordId;
    /**
     * Set only by newInstance and called from deleteRecord with the deleted record; null after the
     * system recreates the fragment.
     */
    private ResultCallback deleteListener;
    /**
     * Non-null only while the delete confirmation is showing; every path that dismisses it also
     * nulls it, so a second dismiss is never attempted.
     */
    private AlertDialog confirmDialog;
    private Locale locale;
    private TemperatureUnit temperatureUnit;

    /**
     * Last note text loaded or saved; the focus listener compares the edit text against it so an
     * unchanged note causes no write. Starts as "" in onCreateView, and refreshViews turns a null
     * note into "", so equals is never called on null.
     */
    private String notes;

    //listeners
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            // A state of -2 from the layout clears the note's focus, and losing focus runs the
            // save in focusListener.
            if (state == -2) {
                notesEdit.clearFocus();
            }
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Flag 4 is passed through to DialogUtils as given.
                DialogUtils.toggleSoftKeyboard(getActivity(), notesEdit, 4);
            }
            // Runs on focus gain as well as loss, but only a text differing from the last loaded
            // or saved note reaches the repository.
            if (!notes.equals(notesEdit.getText().toString())) {
                // Updated before the lookup, so if the record is missing and the method returns,
                // the same text is not retried on the next focus change.
                notes = notesEdit.getText().toString();
                demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
                MeasureRecord measureRecord = measureStore.findRecord(recordId,demoMode);
                if (measureRecord == null) {
                    return;
                }
                measureRecord.setContent(notes);

                // The note is written by updateContent before the status updates below; keep this
                // order when changing how the note is saved.
                measureStore.updateContent(measureRecord,demoMode);

                // A recStatus or recStatus2 of 1 is raised to 2, and each change triggers its own update
                // call, so two writes can happen for one save.
                if (measureRecord.getRecStatus() == 1) {
                    measureRecord.setRecStatus(2);
                    measureStore.updateRecStatus(measureRecord,demoMode);
                }
                if (measureRecord.getRecStatus2() == 1) {
                    measureRecord.setRecStatus2(2);
                    measureStore.updateRecStatus(measureRecord,demoMode);
                }

                // The note marker is visible only when the saved note is non-empty.
                notesIndicator.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(measureRecord.getContent())) {
                    notesIndicator.setVisibility(View.VISIBLE);
                }

                // After the changes above the recStatus is never 1 here, so the "not uploaded" branch
                // is the one taken.
                if (measureRecord.getRecStatus() != 1) {
                    uploadStateIcon.setImageResource(R.drawable.data_unload);
                    uploadMessageView.setText(R.string.not_upload);
                } else {
                    uploadStateIcon.setImageResource(R.drawable.data_ok);
                    uploadMessageView.setText(R.string.uploaded);
                }
            }
        }
    };

    private LinedEditText.ImeBackListener imeBackListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            // Pressing back while the keyboard is up clears focus, which saves the note through
            // focusListener.
            notesEdit.clearFocus();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteConfirm();
        }
    };

    private DialogInterface.OnClickListener deleteYesClickPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteRecord();
        }
    };

    private DialogInterface.OnClickListener deleteCancelClickPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissConfirmDialog();
        }
    };

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Confirm-dialog handler. It closes the dialog first so it cannot stay on screen after the
     * record is gone, then marks the record deleted and reports it to deleteListener.
     */
    private void deleteRecord() {
        // Same steps as dismissConfirmDialog, done first so the dialog cannot stay on screen once
        // the record is gone.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        MeasureRecord record = measureStore.findRecord(recordId,demoMode);
        if (record != null) {

            // an ear reading taken at the same time is stored two ids earlier and goes with it
            MeasureRecord earRecord = measureStore.findRecord(recordId - 2,demoMode);
            if (earRecord != null) {
                // The partner record counts only when its measureType equals the Ear type code and its
                // timestamp matches exactly; otherwise only this record is handled.
                if (earRecord.getMeasureType() == MeasureType.Ear.getCode()) {
                    if (earRecord.getTimestamp() == record.getTimestamp()) {
                        measureStore.markDeleted(earRecord);
                    }
                }
            }

            // The main record is marked after its partner, and only the main record is passed to
            // deleteListener.
            measureStore.markDeleted(record);
            if (deleteListener != null) {
                deleteListener.onResult(record);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initStores();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tm_detail_record_dialog, container, false);

        bindViews(view);
        bindListeners();

        notes = "";
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Locale and unit are read on every onStart call, so setting changes show up the next time the
        // dialog runs onStart.
        locale = getResources().getConfiguration().locale;
        temperatureUnit = MeasureUtils.getTemperatureUnit(getActivity());
        // getArguments must be non-null; newInstance always supplies the bundle with this key.
        recordId=  getArguments().getInt("MEDICAL_RECORD_ID");
        refreshViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing focus before notifying closeListener lets a pending note edit be saved before
        // the caller refreshes.
        notesEdit.clearFocus();
        // closeListener is set only in newInstance, so it is null after the system recreates the fragment.
        if (closeListener != null) {
            closeListener.onRefresh();
        }
        if(confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button registers this fragment as its click listener, so every click here
        // closes the dialog.
        dismiss();
    }

    private void bindListeners() {
        closeButton.setOnClickListener(this);
        rootLayout.setOnKeyboardStateChangedListener(keyboardListener);
        notesEdit.setOnFocusChangeListener(focusListener);
        notesEdit.setOnEditTextImeBackListener(imeBackListener);
        deleteButton.setOnClickListener(deleteClickListener);
    }

    private void bindViews(View view) {
         measureTimeView = view.findViewById(R.id.measure_time);
         closeButton = view.findViewById(R.id.close);
         uploadStateIcon = view.findViewById(R.id.upload_state);
         uploadMessageView = view.findViewById(R.id.upload_message);
         resultView = view.findViewById(R.id.measure_result);
        resultUnitView = view.findViewById(R.id.measure_result_unit);
         rootLayout = view.findViewById(R.id.root_layout);
        notesIndicator = view.findViewById(R.id.upload_state2);
        notesEdit = view.findViewById(R.id.lv_notes);

        deleteButton = view.findViewById(R.id.ib_delete);
    }

    /**
     * The id goes in the arguments bundle and survives recreation; the two listeners are plain
     * fields and do not.
     */
    public static TmRecordDetailFragment newInstance(int recordId, RefreshCallback refreshListener, ResultCallback resultListener) {
        TmRecordDetailFragment f = new TmRecordDetailFragment();
        Bundle args = new Bundle();
        args.putInt("MEDICAL_RECORD_ID", recordId);
        f.setArguments(args);
        f.closeListener = refreshListener;
        f.deleteListener = resultListener;
        return f;
    }

    private void refreshViews() {
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(),"DEMO_MODE",false).toString());
        // The reading is cast to TemperatureRecord, so the id must refer to a temperature reading.
        TemperatureRecord temperatureRecord = (TemperatureRecord) measureStore.getReading(recordId,demoMode);

        measureTimeView.setText(DateUtils.formatDate(getActivity(), locale, temperatureRecord.getMeasuredAt(),true,false));
        resultView.setText(MeasureUtils.formatTemperature(temperatureRecord.getTemperature(), temperatureUnit,getResources(),false));

        // Only Celsius and Fahrenheit set a label; any other unit leaves the label text as it was.
        switch (temperatureUnit) {
            case Celsius:
                resultUnitView.setText(R.string.tm_unit);
                break;
            case Fahrenheit:
                resultUnitView.setText(R.string.tm_unit2);
                break;
        }

        notes =  temperatureRecord.getNote();
        notes = notes == null ? "" : notes;
        notesEdit.setText(notes);

        notesIndicator.setVisibility(View.INVISIBLE);

        if (!TextUtils.isEmpty(temperatureRecord.getNote())) {
            notesIndicator.setVisibility(View.VISIBLE);
        }

        // Here the upload state comes from the reading's sourceType being 1, while the note save
        // uses the record's recStatus.
        if (temperatureRecord.getSourceType() != 1) {
            uploadStateIcon.setImageResource(R.drawable.data_unload);
            uploadMessageView.setText(R.string.not_upload);
        } else {
            uploadStateIcon.setImageResource(R.drawable.data_ok);
            uploadMessageView.setText(R.string.uploaded);
        }
    }

    /**
     * Runs in onCreate, before any view exists; the repository singleton is obtained with the demo
     * flag read at that moment.
     */
    private void initStores()
    {
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(),"DEMO_MODE",false).toString());
        databaseHelper = DbHelper.getInstance(getActivity());
        database = databaseHelper.getDatabase();
        measureStore = ReadingRepository.getInstance(database,demoMode);
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the Delete or Cancel button closes it, and both paths clear
        // confirmDialog.
        builder.setCancelable(false);
        builder.setMessage(R.string.plan_delete_question)
                .setPositiveButton(R.string.delete, deleteYesClickPositiveListener);

        AlertDialog alertDialog = builder.setNegativeButton(R.string.cancel, deleteCancelClickPositiveListener).show();
        // Kept so onStop and deleteRecord can dismiss the dialog.
        confirmDialog = alertDialog;
    }
}
