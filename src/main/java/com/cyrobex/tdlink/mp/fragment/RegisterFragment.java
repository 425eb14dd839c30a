/*
 * Collects a new account's username, password, email, gender and birthday into an in-memory string
 * map seeded from stored preferences, and on submit saves any changed values and sends an
 * add-patient SOAP request. formValues holds the live edits, and originalValues is a snapshot that
 * hasUnsavedChanges compares against to decide whether saveFormValues must write back to
 * preferences and the account repository. The birthday picker dialog writes into the same shared
 * map and posts message 1 to WeakHandler, which redraws the birthday field. onCreate sets up the
 * handler, locale and repository before onCreateView binds views, attaches listeners, seeds the
 * map and takes the first snapshot, in that order. A request is built only when a telehealth
 * server preference is set.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.StartCallback;
import com.cyrobex.tdlink.mp.callback.TextEditSpan;
import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.data.UploadManager;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.NetworkUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.webservice.AddNewDataRequest;
import com.cyrobex.tdlink.mp.webservice.SoapRequest;
import com.cyrobex.tdlink.mp.webservice.WebServiceResultHandler;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterFragment extends Fragment {

    // elements
    public ImageButton backButton;
    private RadioGroup genderGroup;
    private AEditText usernameEdit;
    private AEditText passwordEdit;
    private AEditText birtydayEdit;
    private AEditText emailEdit;
    private Button createButton;
    /**
     * Assigned in onAttach only when the host activity implements StartCallback; the back button
     * and the no-network dialog call onStart on it to leave this screen.
     */
    private StartCallback navigator;

    private Locale locale;
    private WeakHandler handler;
    /**
     * Edits keyed by their preference names, all stored as strings: gender is "0" for male and "1"
     * for female, and the birthday month is zero-based as in Calendar.MONTH.
     */
    private HashMap<String, String> formValues;
    /**
     * Copy of the seven form keys taken after seeding and after each save; it is null when
     * formValues is null.
     */
    private HashMap<String, String> originalValues;
    private DbHelper databaseHelper;
    private SQLiteDatabase database;
    protected AccountRepository accountRepository;

    private WebServiceResultHandler apiClient;
    private SoapRequest request;


    public View.OnClickListener  backClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigator.onStart();
        }
    };

    private RadioGroup.OnCheckedChangeListener genderChangedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            if (usernameEdit.isFocused()) usernameEdit.clearFocus();
            if (passwordEdit.isFocused()) passwordEdit.clearFocus();
            if (birtydayEdit.isFocused()) birtydayEdit.clearFocus();
            if (emailEdit.isFocused()) emailEdit.clearFocus();

            // Starts as female, so any checked id other than male, such as -1 when the group is
            // cleared, is stored as "1".
            boolean selectedMale = false;
            switch (checkedId) {
                case R.id.female:
                    selectedMale = false;
                    break;
                case R.id.male:
                    selectedMale = true;
                    break;
            }

            // update map
            formValues.put("TEMP_GENDER_TYPE", selectedMale ? "0" : "1");
        }
    };

    // Opens the birthday date picker.
    private View.OnClickListener birthdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // clear focus
            if (usernameEdit.isFocused()) usernameEdit.clearFocus();
            if (passwordEdit.isFocused()) passwordEdit.clearFocus();
            if (birtydayEdit.isFocused()) birtydayEdit.clearFocus();
            if (emailEdit.isFocused()) emailEdit.clearFocus();

            // pass values
            BirthdayPickerDialog dialog = BirthdayPickerDialog.newInstance(handler, formValues);
            // The tag lets onStop find and dismiss this dialog when the fragment stops.
            dialog.show(getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
        }
    };

    /**
     * Clears the focus of the edit text when the IME back key is pressed.
     */
    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {

        @Override
        public void onImeBack(AEditText view, String editText) {
            view.clearFocus();
        }
    };


    /**
     * Stores the edited username, password and email into the form values.
     */
    private TextEditSpan textChangedListener = new TextEditSpan() {

        @Override
        public void onBeforeChange(View textView, CharSequence textRangeText, int start, int count, int after) {}
        @Override
        public void onChange(View textView, CharSequence textRangeText, int start, int before, int count) {}

        @Override
        public void onAfterChange(View textView, Editable edt) {

            // Routes the text into the map by view id; the birthday field is not watched here
            // because only the picker changes it.
            int id = textView.getId();
            switch (id) {
                case R.id.et_account:
                    formValues.put("TEMP_USERNAME", edt.toString());
                    break;
                case R.id.et_password:
                    formValues.put("TEMP_PASSWORD", edt.toString());
                    break;
                case R.id.et_email:
                    formValues.put("TEMP_EMAIL", edt.toString());
                    break;

            }

        }
    };


    /** date picker dialog for the birthday; reports the picked date to the handler */
    public static class BirthdayPickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * The fragment's own formValues map, not a copy, so onDateSet writes the picked date
         * straight into the form.
         */
        private HashMap<String, String> values;

        /**
         * The fragment's WeakHandler, which is told to redraw the birthday field after a pick.
         */
        private Handler callback;

        /**
         * creates an instance
         */
        public static BirthdayPickerDialog newInstance(Handler value , HashMap<String, String> values) {
            // Both references are kept in plain fields and read only by onCreateDialog and
            // onDateSet.
            BirthdayPickerDialog dlg = new BirthdayPickerDialog();
            dlg.callback = value;
            dlg.values = values;
            return dlg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the date in the map; initBirthday has already filled these keys with
            // integer strings, and the month is zero-based as DatePickerDialog expects.
            final int y = Integer.valueOf(values.get("TEMP_BIRTHDAY_YEAR"));
            final int m = Integer.valueOf(values.get("TEMP_BIRTHDAY_MONTH"));
            final int d = Integer.valueOf(values.get("TEMP_BIRTHDAY_DAY"));
            final DatePickerDialog dlg = new DatePickerDialog(getActivity(), this, y, m, d);
            return dlg;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Values are stored as picked, so choosing 15 March 1990 stores "1990", "2" and "15",
            // with the month zero-based.
            values.put("TEMP_BIRTHDAY_YEAR", String.valueOf(year));
            values.put("TEMP_BIRTHDAY_MONTH", String.valueOf(monthOfYear));
            values.put("TEMP_BIRTHDAY_DAY", String.valueOf(dayOfMonth));
            // WeakHandler acts only on message 1, and rebuilds the displayed date from the map.
            callback.sendEmptyMessage(1);
        }
    }

    /**
     * sign up button click listener
     */
    private View.OnClickListener  submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // With no network, a confirm dialog is shown whose button goes back to the start
            // screen; nothing is saved or sent.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration,
                        R.string.connet_to_internet, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navigator.onStart();
                            }
                        });
                return;
            }
            // force clear focus
            if (usernameEdit.isFocused()) usernameEdit.clearFocus();
            if (passwordEdit.isFocused()) passwordEdit.clearFocus();
            if (birtydayEdit.isFocused()) birtydayEdit.clearFocus();
            if (emailEdit.isFocused()) emailEdit.clearFocus();

            // Username and password must both be non-empty; the birthday and gender are not
            // checked here.
            if (usernameEdit.getText().length() == 0 || passwordEdit.getText().length() == 0) {
                DialogUtils.showConfirmDialogById(
                        getActivity(), R.string.registeration, R.string.callwebservice_fill_field_error, false,
                        null);
                return;
            }


            // Any non-zero result, either -1 for empty or -2 for a malformed address, shows the
            // same fill-field error.
            if(validateEmail(emailEdit.getText()) != 0) {
                DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration,
                        R.string.callwebservice_fill_field_error, false, null);
                return;
            }

            // The request fields below are read back from preferences, so edits must be written
            // there first; unchanged values already match preferences because the map was seeded
            // from them.
            if(hasUnsavedChanges()) {
                saveFormValues();
                snapshotFormValues(); // clear the flag
            }
            boolean isTelehealth = false;
            // Height, glucose type and first and last name come from preference keys that this
            // screen never edits.
            String username = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
            String password = PreferenceUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
            String email = PreferenceUtils.getPreference(getActivity(), "TEMP_EMAIL", "").toString();
            String height = PreferenceUtils.getPreference(getActivity(), "TEMP_HEIGHT", "").toString();
            String glucoseType = PreferenceUtils.getPreference(getActivity(), "TEMP_GLUCOSE_TYPE", "").toString();
            String firstname = PreferenceUtils.getPreference(getActivity(), "TEMP_REGISTER_FIRSTNAME", "").toString();
            String lastname = PreferenceUtils.getPreference(getActivity(), "TEMP_REGISTER_LASTNAME", "").toString();

            // The casts rely on these preferences being stored as Integer, which saveFormValues
            // does.
            int birthYear = (Integer) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", HealthRangeDefaults.defaultBirthYear);
            int birthMonth = (Integer) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", HealthRangeDefaults.defaultIntZero);
            int birthDay = (Integer) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", HealthRangeDefaults.defaultIntOne);

            Calendar cal = Calendar.getInstance();

            // When the year is not positive the calendar keeps today's date, so today becomes the
            // birthday that is sent.
            if (birthYear > 0) {
                cal.set(Calendar.YEAR, birthYear);
                cal.set(Calendar.MONTH, birthMonth);
                cal.set(Calendar.DAY_OF_MONTH, birthDay);
            }

            // Gender "0" means male; a missing preference falls back to "INIT", which counts as
            // female.
            boolean isMale = PreferenceUtils.getPreference(getActivity(), "TEMP_GENDER_TYPE", "INIT").toString().equals("0");

            // Locale.US keeps the digits ASCII, and MM turns the zero-based month into a one-based
            // one: year 1990, month 2 and day 15 format as "1990/03/15".
            String strBirthDay = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(cal.getTime());

            Map<String, String> settings = UploadManager.getTimeSettings(getActivity());

            String telehealthUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
            // An empty telehealth server preference ends the submit here, after any saving, with
            // no request sent.
            if(!telehealthUrl.isEmpty()) {
                String[] names = AppConstants.regionNames;
                String psaID = null, username1  = null, password1 = null;

                boolean isPostmen = false, isTW = false;

                // the service account depends on the selected telehealth server
                if (telehealthUrl.equalsIgnoreCase(names[5])) {
                    isTelehealth = true;
                    password1 = "PLACEHOLDER_PASSWORD_1";
                    username1 = "PLACEHOLDER_ACCOUNT_1";
                } else if (telehealthUrl.equalsIgnoreCase(names[6])) {
                    isPostmen = true;
                    password1 = "PLACEHOLDER_PASSWORD_2";
                    username1 = "PLACEHOLDER_ACCOUNT_2";
                } else {
                    if (telehealthUrl.equalsIgnoreCase(names[7]) ||
                            telehealthUrl.equalsIgnoreCase(names[2])) {
                        isTW = true;
                    }
                    username1 = "PLACEHOLDER_ACCOUNT_3";
                    password1 = "PLACEHOLDER_PASSWORD_3";
                }

                // The registered PSA id from preferences, with a fixed fallback, is passed into
                // the XML built below.
                psaID = PreferenceUtils.getPreference(getActivity(), "AP_PSAID_REGISTERED", "E01").toString();
                // The service account pair goes first, then the username twice and the password,
                // followed by the birthday string, gender, email, height, the five daily times
                // from settings, names, glucose type, two false flags and isTW.
                AddNewDataRequest addNewDataRequest = new AddNewDataRequest(username1, password1, username, username, password,
                        strBirthDay, isMale? "0" : "1", email, height,
                        settings.get("GET_UP_TIME"), settings.get("BREAKFAST_TIME"), settings.get("LUNCH_TIME"),
                        settings.get("DINNER_TIME"), settings.get("SLEEP_TIME"),
                        firstname, lastname,
                        glucoseType, false, false, isTW);
                // The SOAP envelope authenticates with the registered AP account from preferences,
                // while the service account pair travels inside the add-new-data XML; both reads
                // fall back to fixed strings.
                String userId = PreferenceUtils.getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "PLACEHOLDER_ACCOUNT").toString();
                String psa_password = PreferenceUtils.getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "PLACEHOLDER_PASSWORD").toString();

                request = new SoapRequest(userId, psa_password, "A0001", addNewDataRequest.buildAddNewDataXml(psaID), false, false);
                String soapEnvelope = request.toSoapEnvelope();
                // Passes the two branch flags from the server match so that addPatient knows which
                // case was chosen.
                apiClient.addPatient(soapEnvelope, isTelehealth, isPostmen);
            }
        }
    };


    /**
     * Holds the fragment weakly so a pending message does not keep a destroyed fragment alive;
     * once the fragment is collected, messages are ignored.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<RegisterFragment> fragmentRef;

        public WeakHandler(RegisterFragment frag) {
            fragmentRef = new WeakReference<RegisterFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterFragment frag = fragmentRef.get();
            // Only message 1, posted by BirthdayPickerDialog.onDateSet, is handled.
            if ((frag != null) && (msg.what == 1)) {
                int y = Integer.valueOf(frag.formValues.get("TEMP_BIRTHDAY_YEAR"));
                int m = Integer.valueOf(frag.formValues.get("TEMP_BIRTHDAY_MONTH"));
                int d = Integer.valueOf(frag.formValues.get("TEMP_BIRTHDAY_DAY"));
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, y);
                cal.set(Calendar.MONTH, m);
                cal.set(Calendar.DAY_OF_MONTH, d);
                // The field shows the date in the locale captured in onCreate, while the request
                // uses the fixed yyyy/MM/dd form.
                frag.birtydayEdit.setText(
                        DateUtils.formatDate(frag.getActivity(), frag.locale, cal.getTime(), false, false));
            }
        }
    };


    /**
     * Copies the seven keys one by one; the values are immutable strings, so later puts into
     * formValues leave the snapshot unchanged.
     */
    private void snapshotFormValues() {
        if(formValues != null) {
            originalValues = new HashMap<String, String>();
            this.originalValues.put("TEMP_GENDER_TYPE", formValues.get("TEMP_GENDER_TYPE"));
            this.originalValues.put("TEMP_BIRTHDAY_YEAR", formValues.get("TEMP_BIRTHDAY_YEAR"));
            this.originalValues.put("TEMP_BIRTHDAY_MONTH", formValues.get("TEMP_BIRTHDAY_MONTH"));
            this.originalValues.put("TEMP_BIRTHDAY_DAY", formValues.get("TEMP_BIRTHDAY_DAY"));
            this.originalValues.put("TEMP_USERNAME", formValues.get("TEMP_USERNAME"));
            this.originalValues.put("TEMP_PASSWORD", formValues.get("TEMP_PASSWORD"));
            this.originalValues.put("TEMP_EMAIL", formValues.get("TEMP_EMAIL"));
        }
        else {
            this.originalValues = null;
        }
    }


    private void bindViews (View view) {
        backButton		=(ImageButton ) view.findViewById(R.id.btn_back);
        genderGroup 	= view.findViewById(R.id.gender_type);
        usernameEdit 	= view.findViewById(R.id.et_account);
        passwordEdit 	= view.findViewById(R.id.et_password);
        birtydayEdit 	= view.findViewById(R.id.et_birthday);
        emailEdit 		= view.findViewById(R.id.et_email);
        createButton 	= view.findViewById(R.id.btn_create);
    }

    /**
     * Reads the stored date and shows it only when it differs from the HealthRangeDefaults values,
     * so an unset birthday leaves the field blank while the map still gets a date. The map takes
     * the calendar's recomputed fields: a year of 0 or less gives today's date, and a lenient
     * overflow such as 2021, month 1 and day 31 becomes month 2 and day 3.
     */
    private void initBirthday() {
        int y = (Integer) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", HealthRangeDefaults.defaultBirthYear);
        int m = (Integer) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", HealthRangeDefaults.defaultIntZero);
        int d = (Integer) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", HealthRangeDefaults.defaultIntOne);
        Calendar cal = Calendar.getInstance();
        if (y > 0) {
            cal.set(Calendar.YEAR, y);
            cal.set(Calendar.MONTH, m);
            cal.set(Calendar.DAY_OF_MONTH, d);
        }
        if(y != HealthRangeDefaults.defaultBirthYear || m != HealthRangeDefaults.defaultIntZero || d != HealthRangeDefaults.defaultIntOne) {
            birtydayEdit.setText(
                    DateUtils.formatDate(getActivity(), locale, cal.getTime(), false, false));
        }
        formValues.put("TEMP_BIRTHDAY_YEAR", String.valueOf(cal.get(Calendar.YEAR)));
        formValues.put("TEMP_BIRTHDAY_MONTH", String.valueOf(cal.get(Calendar.MONTH)));
        formValues.put("TEMP_BIRTHDAY_DAY", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * setListeners has already run, so check may fire genderChangedListener, which writes the same
     * key; formValues must exist first.
     */
    private void initGender() {
        boolean isMale = PreferenceUtils.getPreference(getActivity(), "TEMP_GENDER_TYPE", "INIT").toString().equals("0");
        genderGroup.check((isMale) ? R.id.male : R.id.female);
        formValues.put("TEMP_GENDER_TYPE", (isMale) ? "0" : "1");
    }

    /**
     * Creates the map before initGender and initBirthday, which both write into it and may trigger
     * listeners that do too.
     */
    private void initFormValues() {
        formValues = new HashMap<String, String>();
        String username = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
        String password = PreferenceUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
        String email = PreferenceUtils.getPreference(getActivity(), "TEMP_EMAIL", "").toString();
        formValues.put("TEMP_USERNAME", username);
        formValues.put("TEMP_PASSWORD", password);
        formValues.put("TEMP_EMAIL", email);
        initGender();
        initBirthday();
    }

    /*
     * return: 0 for valid, -1 for empty, -2 for invalid
     */
    private int validateEmail(CharSequence email) {
        if (TextUtils.isEmpty(email))
            return -1;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return -2;

        return 0;
    }


    /**
     * Birthday parts are stored as Integer to match the casts on later reads; Integer.valueOf
     * would throw on a non-numeric value, but initBirthday and onDateSet only store numbers.
     */
    private void saveFormValues() {
        PreferenceUtils.setPreference(getActivity(), "TEMP_GENDER_TYPE", formValues.get("TEMP_GENDER_TYPE"));
        PreferenceUtils.setPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", Integer.valueOf(formValues.get("TEMP_BIRTHDAY_YEAR")));
        PreferenceUtils.setPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", Integer.valueOf(formValues.get("TEMP_BIRTHDAY_MONTH")));
        PreferenceUtils.setPreference(getActivity(), "TEMP_BIRTHDAY_DAY", Integer.valueOf(formValues.get("TEMP_BIRTHDAY_DAY")));
        PreferenceUtils.setPreference(getActivity(), "TEMP_USERNAME", formValues.get("TEMP_USERNAME"));
        PreferenceUtils.setPreference(getActivity(), "TEMP_PASSWORD", formValues.get("TEMP_PASSWORD"));
        PreferenceUtils.setPreference(getActivity(), "TEMP_EMAIL", formValues.get("TEMP_EMAIL"));
        // Re-snapshotting makes hasUnsavedChanges return false until the next edit.
        snapshotFormValues();
        // update patient gender
        HashMap<String, String> params = new HashMap<>();
        params.put("TEMP_GENDER_TYPE", formValues.get("TEMP_GENDER_TYPE"));
        accountRepository.saveConfig(params);
    }

    private void initDependencies() {
        // DEMO_MODE is read through toString, so a stored Boolean or the string "true" both enable
        // demo mode.
        boolean demo = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        databaseHelper = DbHelper.getInstance(getActivity());
        database = databaseHelper.getDatabase();
        accountRepository = new AccountRepository(database, demo);
    }

    /**
     * Runs before initFormValues in onCreateView, so listeners are already live while the form is
     * being seeded.
     */
    private void setListeners() {
        backButton.setOnClickListener(backClickListener);
        this.genderGroup 			.setOnCheckedChangeListener(genderChangedListener);
        this.birtydayEdit			.setOnClickListener(birthdayClickListener);
        this.usernameEdit 			.setOnEditTextImeBackListener(imeBackListener);
        this.passwordEdit 			.setOnEditTextImeBackListener(imeBackListener);
        this.emailEdit 				.setOnEditTextImeBackListener(imeBackListener);
        usernameEdit 	.setTextWatcherExtendedListener(textChangedListener);
        passwordEdit	.setTextWatcherExtendedListener(textChangedListener);
        emailEdit		.setTextWatcherExtendedListener(textChangedListener);
        createButton.setOnClickListener(submitClickListener);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StartCallback) {
            navigator = (StartCallback) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses an open birthday picker so it is not left showing after the fragment stops.
        DialogUtils.dismissFragmentByTag(getChildFragmentManager() , "FRAGMENT_DATE_PICKER_DIALOG");
        if(ImportActivity.is_backing){

        }
    }


    /**
     * Each equal pair falls through its empty if, and the first key that differs returns true;
     * with no formValues, a change is reported only when a snapshot exists. The string values are
     * never null after initFormValues, since each comes from toString or String.valueOf.
     */
    public boolean hasUnsavedChanges() {
        if(formValues != null){
            if (originalValues.get("TEMP_GENDER_TYPE").equals(formValues.get("TEMP_GENDER_TYPE")));
            else    return true;

            if (originalValues.get("TEMP_BIRTHDAY_YEAR").equals(formValues.get("TEMP_BIRTHDAY_YEAR")));
            else    return true;

            if (originalValues.get("TEMP_BIRTHDAY_MONTH").equals(formValues.get("TEMP_BIRTHDAY_MONTH")));
            else    return true;

            if (originalValues.get("TEMP_BIRTHDAY_DAY").equals(formValues.get("TEMP_BIRTHDAY_DAY")));
            else    return true;

            if (originalValues.get("TEMP_USERNAME").equals(formValues.get("TEMP_USERNAME")));
            else    return true;

            if (originalValues.get("TEMP_PASSWORD").equals(formValues.get("TEMP_PASSWORD")));
            else    return true;

            if (originalValues.get("TEMP_EMAIL").equals(formValues.get("TEMP_EMAIL")));
            else    return true;
        }
        else {
            if (originalValues != null)
                return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates accountRepository, which saveFormValues uses, choosing demo or normal mode from
        // preferences.
        initDependencies();
        this.locale = getResources().getConfiguration().locale;
        // The handler exists before any view does, so birthdayClickListener always passes a live
        // handler to the picker.
        this.handler = new WeakHandler(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // Inflated with attachToRoot false so that the fragment manager adds the view to its
        // container.
        View view = inflater.inflate(R.layout.new_account, parent, false);
        bindViews(view);
        setListeners();
        initFormValues();
        // Snapshotting right after seeding means a freshly opened form reports no unsaved changes.
        snapshotFormValues();

        return view;
    }

}
