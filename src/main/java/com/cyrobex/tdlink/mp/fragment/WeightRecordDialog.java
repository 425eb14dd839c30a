/*
 * Shows one stored weight reading in a borderless dialog and lets the user edit its note or delete
 * it. newInstance puts the record id in the arguments and keeps both callbacks in fields. onCreate
 * opens the repository, onCreateView binds views and listeners, and onStart reads the locale, unit
 * and id before showRecord fills the views. A note is written back only when the notes editor
 * loses focus; hiding the keyboard, the IME back key and onStop all force that by clearing focus.
 * Deletion passes through a confirmation dialog held in confirmDialog, and onStop saves the note,
 * refreshes through pauseCallback and closes that dialog.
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

import app.model.MeasureType;
import com.cyrobex.tdlink.mp.ImportMeterRecordService;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.RefreshCallback;
import com.cyrobex.tdlink.mp.callback.ResultCallback;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.WeightRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.mp.widget.edittext.LinedEditText;

import java.util.List;
import java.util.Locale;

public class WeightRecordDialog extends NoBorderDialogFragment implements View.OnClickListener {


    private KeyboardAwareRelativeLayout rootLayout;
    private ImageView noteIcon;
    private LinedEditText notesEdit;
    /**
     * Holds the last note text written to or read from the store. The focus listener compares the
     * editor against it, so it must not be null, which onCreateView and showRecord ensure.
     */
    private String notes;
    /**
     * Re-read from the DEMO_MODE preference before each repository use and passed along to select
     * the data set.
     */
    private boolean demoMode;
    private int recordId;
    private TextView bodyFatText;
    private TextView bodyWaterText;
    private TextView bodyAgeText;
    private TextView boneText;
    private TextView boneUnitText;
    private TextView muscleText;

    private TextView muscleUnitText;
    private TextView offalFatText;
    private TextView bmrText;
    private TextView amrText;

    private TextView measureTimeText;
    private ImageView closeImage;
    private ImageView uploadStateImage;
    private TextView uploadMessageText;
    private TextView measureResultText;
    private TextView bmiResultText;
    private TextView measureResultUnitText;
    private TextView personText;
    private Locale locale;
    private WeightUnit weightUnit;
    private RefreshCallback pauseCallback;
    private ResultCallback deleteListener;
    private DbHelper databaseManager;
    private SQLiteDatabase database;
    private ReadingRepository recordDao;
    private Button deleteButton;
    /**
     * Non-null only while the delete confirmation is showing; each of its buttons, and onStop,
     * dismisses and clears it.
     */
    private AlertDialog confirmDialog;
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            // -2: keyboard hidden
            if (state == -2) {
                // Clearing focus makes focusChangeListener run with hasFocus false, which saves
                // any edited note.
                notesEdit.clearFocus();
            }
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (!hasFocus) {
                DialogUtils.toggleSoftKeyboard(getActivity(), notesEdit, 4);
            }


            // This runs on both gaining and losing focus, and it writes only when the text differs
            // from the last saved note. Example: notes is empty and the user typed a line, so the
            // line is stored and notes takes its value; refocusing without typing then writes
            // nothing.
            if (!notes.equals(notesEdit.getText().toString())) {


                notes = notesEdit.getText().toString();

                demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
                // If the record is gone, nothing else is updated, though notes already holds the
                // new text.
                MeasureRecord medicalRecord = recordDao.getRecord(recordId, demoMode);
                if (medicalRecord == null) {
                    return;
                }
                medicalRecord.setContent(notes);
                recordDao.updateContent(medicalRecord, demoMode);
                // An already uploaded record must be uploaded again after the note changed
                if (medicalRecord.getRecStatus() == 1) {
                    medicalRecord.setRecStatus(2);
                    recordDao.updateRecStatus(medicalRecord, demoMode);

                }
                // The second status is checked separately, and updateRecStatus is called once for
                // each status that changed from 1 to 2.
                if (medicalRecord.getRecStatus2() == 1) {
                    medicalRecord.setRecStatus2(2);
                    recordDao.updateRecStatus(medicalRecord, demoMode);

                }

                noteIcon.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(medicalRecord.getContent())) {
                    noteIcon.setVisibility(View.VISIBLE);
                }
                int messageRes;
                TextView textView;
                // A status of 1 was turned into 2 just above, so after a note edit this always
                // shows the not-uploaded image and text.
                if (medicalRecord.getRecStatus() != 1) {
                    uploadStateImage.setImageResource(R.drawable.data_unload);
                    textView = uploadMessageText;
                    messageRes = R.string.not_upload;
                } else {
                    uploadStateImage.setImageResource(R.drawable.data_ok);
                    messageRes = R.string.uploaded;
                    textView = uploadMessageText;
                }
                textView.setText(messageRes);

            }


        }
    };


    /**
     * Pressing back while editing clears focus, which saves the note through focusChangeListener.
     */
    private LinedEditText.ImeBackListener imeBackListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            notesEdit.clearFocus();
        }
    };




    private void dismissDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Closes the confirmation, then marks the record deleted; if no record has recordId, nothing
     * is marked and deleteListener is not called.
     */
    private void deleteRecord() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        MeasureRecord record = recordDao.getRecord(recordId, demoMode);
        if (record != null) {
            // The paired body weight record sits two ids earlier
            MeasureRecord previousRecord = recordDao.getRecord(recordId - 2, demoMode);
            // The earlier record is marked only when it is a BodyWeight entry with exactly the
            // same timestamp. For example, deleting record 12 also marks record 10 if 10 is a
            // BodyWeight entry taken at the same moment.
            if (previousRecord != null && previousRecord.getMeasureType() == MeasureType.BodyWeight.getCode() && previousRecord.getTimestamp() == record.getTimestamp()) {
                recordDao.markDeleted(previousRecord);
            }
            recordDao.markDeleted(record);
            if (deleteListener != null) {
                // The listener gets the record just marked deleted, not the paired one.
                deleteListener.onResult(record);
            }
        }
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteConfirm();
        }
    };

    private void bindViews(View view) {
        measureTimeText = view.findViewById(R.id.measure_time);
        closeImage = view.findViewById(R.id.close);
        uploadStateImage = view.findViewById(R.id.upload_state);
        uploadMessageText = view.findViewById(R.id.upload_message);
        measureResultText = view.findViewById(R.id.measure_result);
        bmiResultText = view.findViewById(R.id.bmi_result);
        measureResultUnitText = view.findViewById(R.id.measure_result_unit);
        personText = view.findViewById(R.id.person);

        rootLayout = view.findViewById(R.id.root_layout);
        noteIcon = view.findViewById(R.id.upload_state2);
        notesEdit = view.findViewById(R.id.lv_notes);
        bodyFatText = view.findViewById(R.id.tvBodyFat);
        bodyWaterText = view.findViewById(R.id.tvBodyWater);
        bodyAgeText = view.findViewById(R.id.tvBodyAge);
        boneText = view.findViewById(R.id.tvBone);
        boneUnitText = view.findViewById(R.id.tvBoneUnit);
        muscleText = view.findViewById(R.id.tvMuscle);
        muscleUnitText = view.findViewById(R.id.tvMuscleUnit);
        offalFatText = view.findViewById(R.id.tvOffalFat);
        bmrText = view.findViewById(R.id.tvBmr);
        amrText = view.findViewById(R.id.tvAmr);
        deleteButton = view.findViewById(R.id.ib_delete);

    }

    /**
     * The id goes into the arguments bundle so onStart can read it back even after the fragment is
     * recreated.
     */
    public static WeightRecordDialog newInstance(int recordId, RefreshCallback pauseCallback, ResultCallback deleteListener) {
        WeightRecordDialog dialog = new WeightRecordDialog();
        Bundle args = new Bundle();
        args.putInt("MEDICAL_RECORD_ID", recordId);
        dialog.setArguments(args);
        dialog.pauseCallback = pauseCallback;
        dialog.deleteListener = deleteListener;
        return dialog;
    }

    /**
     * Fills every field from the stored reading; expects recordId and weightUnit to be set, which
     * onStart does before calling this.
     */
    private void showRecord() {
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        // recordId must name a stored weight reading, because the result is cast to WeightRecord
        // and used without a null check.
        WeightRecord measureRecord = (WeightRecord) recordDao.getReading(recordId, demoMode);

        measureTimeText.setText(DateUtils.formatDate(getActivity(), locale, measureRecord.getMeasuredAt(), true, false));

        measureResultText.setText(MeasureUtils.formatWeight(measureRecord.getWeight(), weightUnit, getResources()));

        boneText.setText(MeasureUtils.formatWeight(measureRecord.getBoneMass(), weightUnit, getResources()));
        muscleText.setText(MeasureUtils.formatWeight(measureRecord.getMuscleMass(), weightUnit, getResources()));

        // kg and lb each set the same unit string on the weight, bone and muscle labels, matching
        // the unit used to format those three values above.
        switch (weightUnit) {
            case kg:
                int kgId = R.string.kg;
                measureResultUnitText.setText(kgId);
                boneUnitText.setText(kgId);
                muscleUnitText.setText(kgId);

                break;
            case lb:
                int lbId = R.string.lb;
                measureResultUnitText.setText(lbId);
                boneUnitText.setText(lbId);
                muscleUnitText.setText(lbId);

                break;
        }
        double bmiResult = measureRecord.getBmi();
        String noValues = getString(R.string.no_value);
        String bmiRst;
        // A BMI of zero or less shows the no-value text; a positive value is formatted with the
        // pattern #0.0.
        if (bmiResult > 0) {
            bmiRst = NumberUtils.formatDecimal(bmiResult, "#0.0");
        } else {
            bmiRst = noValues;
        }
        bmiResultText.setText(bmiRst);



        MeasureRecord measureRecordMu = recordDao.getRecord(measureRecord.getRecordId(), demoMode);
        boolean flag = true;
        int mem = 0;
        // The linked raw record is parsed, and only a result of exactly four values shows a person
        // label, taken from the first value; a parse starting with 3 shows #P3. Otherwise the
        // label is hidden and holds #P0.
        List<Object> params1 = ImportMeterRecordService.parseMeterRecord(measureRecordMu);
        if (params1.size() == 4) {
            mem = Integer.valueOf(params1.get(0).toString());
            flag = false;
        }

        personText.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
        personText.setText(String.format("#P%d", mem));


        // String.format without a locale uses the default locale, so the decimal separator follows
        // the device setting.
        bodyFatText.setText(String.format("%.1f",measureRecord.getBodyFatPercent()));
        bodyWaterText.setText(String.format("%.1f",measureRecord.getWaterPercent()));
        bodyAgeText.setText(String.format("%d",measureRecord.getMuscleScore()));
        offalFatText.setText(String.format("%.1f",measureRecord.getVisceralFat()));
        bmrText.setText(String.format("%d",measureRecord.getMetabolicAge()));
        amrText.setText(String.format("%d",measureRecord.getActivityLevel()));

        // A null note becomes empty so the focus listener can compare against it.
        notes = measureRecord.getNote();
        if (notes == null) {
            notes = "";
        }
        notesEdit.setText(notes);

        noteIcon.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(measureRecord.getNote())) {
            noteIcon.setVisibility(View.VISIBLE);
        }
        int messageRes;
        TextView textView;
        // Here the upload state comes from the reading's source type: 1 shows uploaded, and any
        // other value shows not uploaded.
        if (measureRecord.getSourceType() != 1) {
            uploadStateImage.setImageResource(R.drawable.data_unload);
            textView = uploadMessageText;
            messageRes = R.string.not_upload;
        } else {
            uploadStateImage.setImageResource(R.drawable.data_ok);
            messageRes = R.string.uploaded;
            textView = uploadMessageText;
        }
        textView.setText(messageRes);
    }

    private void initDatabase() {
        // demoMode is read first because the repository instance is fetched for that mode.
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        databaseManager = DbHelper.getInstance(getActivity());
        database = databaseManager.getDatabase();
        recordDao = ReadingRepository.getInstance(database, demoMode);
    }

    private void bindListeners() {
        // The dialog itself handles the close image, and its onClick dismisses the dialog.
        closeImage.setOnClickListener(this);

        rootLayout.setOnKeyboardStateChangedListener(keyboardListener);
        notesEdit.setOnFocusChangeListener(focusChangeListener);
        notesEdit.setOnEditTextImeBackListener(imeBackListener);

        deleteButton.setOnClickListener(deleteClickListener);
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the Delete or Cancel button closes it; the instance is kept so
        // onStop can close it too.
        builder.setCancelable(false);
        AlertDialog dialog = builder.setMessage(R.string.plan_delete_question).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRecord();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        }).show();
        confirmDialog = dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The locale and unit are read on every start, before showRecord, so changes made while
        // the dialog was stopped show on return.
        locale = getResources().getConfiguration().locale;
        weightUnit = MeasureUtils.getWeightUnit(getActivity());
        recordId = getArguments().getInt("MEDICAL_RECORD_ID");
        showRecord();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing focus first saves a pending note edit, so pauseCallback refreshes with the
        // stored note.
        notesEdit.clearFocus();
        // pauseCallback is set only by newInstance, so it is null after the system recreates the
        // fragment and the refresh is skipped.
        if (pauseCallback != null) {
            pauseCallback.onRefresh();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository must exist before onCreateView wires the listeners that use it.
        initDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weight_detail_record_dialog, container, false);
        bindViews(view);
        bindListeners();

        // Gives notes a non-null value before showRecord runs in onStart.
        notes = "";
        return view;
    }
}
