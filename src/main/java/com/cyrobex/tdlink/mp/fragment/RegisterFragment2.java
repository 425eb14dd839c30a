/*
 * Drives a five-step sign-up form (account and password, names and email, gender, birthday,
 * height) inside one layout, showing one section at a time according to currentStep and moving
 * between sections through goNextStep and goPreviousStep. Text watchers, focus, radio and spinner
 * listeners copy entries into the shared formValues map and run per-field checks that add or
 * remove Byte ids in errorFields, which updateErrorHighlights turns into red borders and error
 * rows. Leaving the account field sends a remote account query. Once validateForm passes and a
 * telehealth URL is stored, the register button copies formValues into TEMP_ preferences, reads
 * them back and sends an add-patient SOAP request through the injected WebServiceResultHandler.
 * The fragment must be built through newInstance so its callback and service are set, and it casts
 * its host to MainActivity for the progress dialog.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.StartCallback;
import com.cyrobex.tdlink.mp.callback.StopCallback;
import com.cyrobex.tdlink.mp.callback.TextEditSpan;
import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.data.MeasureRepository;
import com.cyrobex.tdlink.mp.data.UploadManager;
import com.cyrobex.tdlink.mp.entity.DeviceInfo;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.NetworkUtils;
import com.cyrobex.tdlink.mp.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.mp.webservice.AddNewDataRequest;
import com.cyrobex.tdlink.mp.webservice.CaregiverRequest;
import com.cyrobex.tdlink.mp.webservice.LoginRequest;
import com.cyrobex.tdlink.mp.webservice.SoapRequest;
import com.cyrobex.tdlink.mp.webservice.WebServiceResultHandler;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.cyrobex.tdlink.mp.util.DateUtils.formatDateTime;
import static com.cyrobex.tdlink.mp.util.PreferenceUtils.getPreference;
import static com.cyrobex.tdlink.mp.util.PreferenceUtils.setPreference;

/**
 * Keeps the live form (formValues) and its last saved copy (savedFormValues) side by side;
 * hasFormChanged compares the two to decide whether the TEMP_ preferences must be rewritten before
 * submitting.
 */
public class RegisterFragment2 extends Fragment {
	
	/**
	 * Filled by snapshotFormValues and null only when formValues was null at that moment;
	 * hasFormChanged reads every key from it, so it must be filled before that call.
	 */
	private HashMap<String, String> savedFormValues;
	/**
	 * Holds the last SOAP request built, either by the register submit or by registerTelehealth;
	 * each of them overwrites it.
	 */
	private SoapRequest apiRequest;
	private Button registerButton;
	private RelativeLayout accountLayout, genderLayout,heightLayout;
	/**
	 * Receives message 1 from BirthdayPickerFragment once a date is picked; it is created in
	 * onCreateView.
	 */
	private RegisterHandler registerHandler;
	private ImageView pageIndicator1, pageIndicator2,pageIndicator3, pageIndicator4,pageIndicator5;

	private Button nextButton;
    private AEditText heightInput;
	private ImageView topBarBackground;
	private AlertDialog alertDialog;
	public Fragment linkedFragment;

	/**
	 * Steps in the order the form shows them. The empty constructor drops the int given to each
	 * constant, so the order comes from the switches in showCurrentStep, goNextStep and
	 * goPreviousStep.
	 */
	public enum RegisterStep
	{
		InqryAccountPassword(1),
		InqryNameEmail(2),
		InqryGender(3),
		InqryBirthday(4),
		InqryHeight(5);
		private RegisterStep(int value){}
	}
	
	// UI Controls
    private Spinner glucoseSpinner;

    /**
     * Set in onCreate through initDatabase; of the three, only dataAccess is read later, by
     * restoreForm.
     */
    private DbHelper databaseHelper;
    private SQLiteDatabase database;
    private MeasureRepository dataAccess;
    private KeyboardAwareRelativeLayout keyboardLayout;

    private Locale currentLocale;
    private WebServiceResultHandler registerService;
    private HashMap<String, String> formValues;
    /**
     * Raw set of Byte ids from the Field_ constants. Every entry must be a Byte because
     * updateErrorHighlights casts each one to Byte; a plain int literal would be boxed as an
     * Integer and fail that cast.
     */
    private Set errorFields = new HashSet();
    private RelativeLayout basicInfoLayout,birthdayLayout;
    private TextView termsView,passwordComment;
    private AEditText accountInput,passwordInput,passwordAgainInput,meterInput,firstNameInput;
	private AEditText emailInput, lastNameInput,birthdayInput;
    /**
     * Receives onStop when the user presses back or when dialogCallback finds no network; only
     * newInstance sets it.
     */
    private StopCallback registerCallback;
    private RadioGroup genderGroup;
    private LinearLayout firstNameErrorLayout,lastNameErrorLayout,accountErrorLayout,passwordErrorLayout,emailErrorLayout,emailEmptyErrorLayout;
    /**
     * Starts on the first step; onStart redraws whichever step this holds.
     */
    private RegisterStep currentStep = RegisterStep.InqryAccountPassword;
	private TextView welcomeTitle;

    /**
     * Shows the EULA dialog on each touch event delivered to the terms text. It is non-cancelable,
     * so back and outside taps do not close it. Returning false leaves the event unconsumed.
     */
    private View.OnTouchListener termsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event){

            DialogFragment fragement = EulaDialog.newInstance(null);
            fragement.setCancelable(false);
            fragement.show(getFragmentManager(), "FRAGMENT_EULA_DIALOG");

            return false;
        }
    };

    /**
     * When there is no network, the flow is stopped right after popBackStack.
     */
    public StartCallback dialogCallback = new StartCallback() {

        // getParentFragment() is used without a check, so this callback assumes the fragment is
        // hosted as a child fragment.
        @Override
        public void onStart() {
            getParentFragment().getChildFragmentManager().popBackStack();

            // The flow ends only when the network is gone; otherwise the user stays on the form
            // after the pop.
            if(!NetworkUtils.isNetworkAvailable(getActivity())) {

                registerCallback.onStop();
            }
        }
    };

    public View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

			// Back leaves the whole flow instead of going one step back; stepping back is the
			// separate public goPreviousStep.
			registerCallback.onStop();

		}
    };

	public View.OnClickListener nextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			goNextStep();

		}
	};

    /**
     * Runs for user taps and also for programmatic check and clearCheck calls in restoreGender and
     * goPreviousStep. For -1 (nothing checked) or any id other than rb_male, the local gender
     * stays 0.
     */
    private RadioGroup.OnCheckedChangeListener genderChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            clearInputFocus();
            validateField(radioGroup);

            byte gender = (byte)0;

            switch (i) {

                case R.id.rb_male:
                    gender = (byte)1;
                    break;

            }

			// The stored code is the inverse of the local byte: male (1) becomes "0", anything
			// else "1". restoreGender and the submit path both read "0" as male.
			String genderCode = gender == 1 ? "0" : "1";

            formValues.put("GENDER_TYPE", genderCode);
			// Next is enabled on every change, including the -1 sent by clearCheck;
			// showCurrentStep later resets it from the group's checked id.
			nextButton.setEnabled(true);

        }
    };
    /**
     * Shared by the birthday field and the register button. Clearing focus first fires
     * focusListener for the text field being left, so that field is validated before the checks
     * below run.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			clearInputFocus();

			switch (v.getId()) {
				case R.id.et_birthday:
					// The picker receives this same formValues map, so its onDateSet writes the
					// birthday straight into the form before sending message 1 to registerHandler.
					BirthdayPickerFragment pickerFragment = BirthdayPickerFragment.newInstance(registerHandler, formValues);
					pickerFragment.show(getFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
					break;

				case R.id.btn_registered:
					// Without network only a dialog is shown; nothing is validated or saved.
					if (!NetworkUtils.isNetworkAvailable(getActivity())) {
						DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
					} else {
						// An empty height returns silently with no dialog, unlike the checks
						// inside validateForm.
						if (TextUtils.isEmpty(heightInput.getText())) return;
						// validate account information
						final boolean formIsValid = validateForm();

						// When this is false, validateForm has already shown its own dialog.
						if (formIsValid) {

							// Preferences are rewritten only when formValues differs from the last
							// snapshot. Either way, the values below are read back from the TEMP_
							// preferences, not from formValues.
							if (hasFormChanged()) {
								saveTempValues();
								snapshotFormValues();
							}

							String username = getPreference(getActivity(), "TEMP_USERNAME", "").toString();
							String password = getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
							String email = getPreference(getActivity(), "TEMP_EMAIL", "").toString();
							String height = getPreference(getActivity(), "TEMP_HEIGHT", "").toString();
							String glucoseType = getPreference(getActivity(), "TEMP_GLUCOSE_TYPE", "").toString();
							String registerFirstName = getPreference(getActivity(), "TEMP_REGISTER_FIRSTNAME", "").toString();
							String registerLastName = getPreference(getActivity(), "TEMP_REGISTER_LASTNAME", "").toString();
							// Birthday parts fall back to the HealthRangeDefaults values when
							// nothing was stored; the month is zero-based, as Calendar expects.
							int birthdayYear = (Integer) getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", HealthRangeDefaults.defaultBirthYear);
							int birthdayMonth = (Integer) getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", HealthRangeDefaults.defaultIntZero);
							int birthdayDay = (Integer) getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", HealthRangeDefaults.defaultIntOne);
							Calendar calendar = Calendar.getInstance();

							// A year of 0 or less leaves the calendar at the current date.
							if (birthdayYear > 0) {
								calendar.set(Calendar.YEAR, birthdayYear);
								calendar.set(Calendar.MONTH, birthdayMonth);
								calendar.set(Calendar.DAY_OF_MONTH, birthdayDay);
							}

							// Only "0" counts as male; both "INIT" and "1" send "1".
							String gender = getPreference(getActivity(), "TEMP_GENDER_TYPE", "INIT").toString();
							boolean isMale = gender.equals("0");
							String genderParam = isMale ? "0" : "1";

							// Worked example: year 1980, month 0 and day 5 format as 1980/01/05,
							// because Calendar.MONTH 0 is January and the MM pattern is one-based.
							// Locale.US keeps the digits ASCII.
							String birthday = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(calendar.getTime());
							// The five schedule fields of the request are looked up by key in this
							// map.
							Map<String, String> timeInfo = UploadManager.getTimeSettings(getActivity());
							String url = getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
							String psaId = getPreference(getActivity(), "AP_PSAID_REGISTERED", "E01").toString();

							// With an empty URL, a valid form ends here with no request and no
							// dialog.
							if (!TextUtils.isEmpty(url)) {
								// do have additional Telehealth account to register
								String groupAccount = getPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "groupuser").toString(),
										groupPassword = getPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_PASSWORD_PLACEHOLDER").toString();

								AddNewDataRequest addNewDataRequest;
                                // The username is passed in two positions, and the three trailing
                                // flags are fixed at false, false, true.
                                addNewDataRequest = new AddNewDataRequest(groupAccount, groupPassword, username,
                                        username, password, birthday, genderParam, email, height,
                                        timeInfo.get("GET_UP_TIME"),
                                        timeInfo.get("BREAKFAST_TIME"),
                                        timeInfo.get("LUNCH_TIME"),
                                        timeInfo.get("DINNER_TIME"),
                                        timeInfo.get("SLEEP_TIME"),
                                        registerFirstName,
                                        registerLastName,
                                        glucoseType,
                                        false,
                                        false,
                                        true);

								String apAccount = getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "apuser").toString(),
										apPassword = getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_PASSWORD_PLACEHOLDER").toString();
								// The code string A0001 sits where registerAccount passes Q0009
								// and registerTelehealth passes A0005. psaId falls back to E01
								// when no value is stored.
								apiRequest = new SoapRequest(apAccount, apPassword, "A0001", addNewDataRequest.buildAddNewDataXml(psaId), false, false);

								String soapXml = apiRequest.toSoapEnvelope();

								((MainActivity) getActivity()).showProcessingDialog();
								registerService.addPatient(soapXml, false, false);
							}
						}
					}
					break;
			}

		}

	};

    /**
     * For state -2, drops focus from the account, password and meter fields; that fires
     * focusListener, and so validation, for whichever field lost focus.
     */
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            switch (state) {
                case -2:
                    if (accountInput.isFocused()) accountInput.clearFocus();
                    if (passwordInput.isFocused()) passwordInput.clearFocus();
                    if (meterInput.isFocused()) meterInput.clearFocus();
                    break;
            }
        }
    };

    /**
     * Validation runs only on focus loss. Four of the fields also get a keyboard toggle, while
     * validateField runs for every view this listener is attached to.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (!isFocused) {
                switch (view.getId()) {
                    case R.id.et_account:

                        DialogUtils.toggleSoftKeyboard(getActivity(), accountInput, 4);

                        break;
                    case R.id.et_password:

                        DialogUtils.toggleSoftKeyboard(getActivity(), passwordInput, 4);

                        break;

                    case R.id.et_meter:

                        DialogUtils.toggleSoftKeyboard(getActivity(), meterInput, 4);

                        break;

                    case R.id.et_email:

                        DialogUtils.toggleSoftKeyboard(getActivity(), emailInput, 4);

                        break;

                }
                //validate form
                validateField(view);
            }
        }
    };
    /**
     * Only onAfterChange does work; the two earlier hooks are left empty.
     */
    private TextEditSpan textChangedListener = new TextEditSpan() {

        @Override
        public void onBeforeChange(View v, CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onChange(View v, CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onAfterChange(View v, Editable editable) {
            onFormChanged();

            switch (v.getId()) {

                case R.id.et_account:
                    // The username is stored but not validated here; the account check runs on
                    // focus loss because it sends a network query.
                    formValues.put("USERNAME", editable.toString());
                    break;

                case R.id.et_password:
                    formValues.put("PASSWORD", editable.toString());
                    validateField(passwordInput);
                    break;

                case R.id.et_password_again:
                    // The confirmation field writes the same PASSWORD key, so that key holds the
                    // text of whichever password field changed last.
                    formValues.put("PASSWORD", editable.toString());
                    validateField(passwordAgainInput);
                    break;

                case R.id.et_email:
                    formValues.put("EMAIL", editable.toString());
                    validateField(emailInput);
                    break;

                case R.id.et_fname:
                    formValues.put("REGISTER_FIRSTNAME", editable.toString());
                    validateField(firstNameInput);
                    break;
                case R.id.et_nname:
                    formValues.put("REGISTER_LASTNAME", editable.toString());
                    validateField(lastNameInput);
                    break;
				// validateField enables or disables both Next and Register from whether the height
				// is empty.
				case R.id.et_height:
					formValues.put("HEIGHT", editable.toString());
					validateField(heightInput);
					break;
            }
        }
    };
    /**
     * Maps spinner positions to type codes: position 0 gives "1", 1 gives "2", 2 gives "3".
     */
    private AdapterView.OnItemSelectedListener glucoseSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

            String gluType = String.valueOf(glucoseSpinner.getSelectedItemPosition() + 1);

            if (glucoseSpinner.getSelectedItemPosition() == 2)
                gluType = "3";

            formValues.put("GLUCOSE_TYPE", gluType);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
	/**
	 * The keyboard back key on the meter field drops its focus, which fires focusListener's
	 * validation.
	 */
	private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {

		@Override
		public void onImeBack(AEditText ctrl, String text) {
			ctrl.clearFocus();
		}
	};
	public ImageButton backButton;

	/**
	 * Hides every section, error row and the register button and disables Next, then shows only
	 * the section for currentStep and re-enables Next from what that step already holds.
	 */
	private void showCurrentStep()
	{
		// set default UI component state

		nextButton.setEnabled(false);
		accountLayout.setVisibility(RelativeLayout.GONE);
		basicInfoLayout.setVisibility(RelativeLayout.GONE);
		genderLayout.setVisibility(RelativeLayout.GONE);
		birthdayLayout.setVisibility(RelativeLayout.GONE);
		heightLayout.setVisibility(RelativeLayout.GONE);
		registerButton.setVisibility(Button.GONE);
		nextButton.setVisibility(Button.VISIBLE);

		registerButton.setEnabled(false);
		accountErrorLayout.setVisibility(LinearLayout.GONE);
		passwordErrorLayout.setVisibility(LinearLayout.GONE);
		lastNameErrorLayout.setVisibility(LinearLayout.GONE);
		emailErrorLayout.setVisibility(LinearLayout.GONE);
		firstNameErrorLayout.setVisibility(LinearLayout.GONE);
		emailEmptyErrorLayout.setVisibility(LinearLayout.GONE);

		// show current step
		switch (currentStep)
		{
			case InqryAccountPassword:
				accountLayout.setVisibility(RelativeLayout.VISIBLE);
				nextButton.setEnabled(true);
				break;

			case InqryNameEmail:
				basicInfoLayout.setVisibility(RelativeLayout.VISIBLE);
				nextButton.setEnabled(true);
				welcomeTitle.setText(R.string.register_basicinfo_title);
				break;

			case InqryGender:
				genderLayout.setVisibility(RelativeLayout.VISIBLE);
				welcomeTitle.setText(R.string.register_gender_title);

				// On the gender step, Next is enabled only when a button is already checked, for
				// example when the user comes back to this step.
				if(genderGroup.getCheckedRadioButtonId()!=-1)nextButton.setEnabled(true);
				break;

			case InqryBirthday:
				birthdayLayout.setVisibility(RelativeLayout.VISIBLE);

				if(!TextUtils.isEmpty(birthdayInput.getText()))nextButton.setEnabled(true);
				welcomeTitle.setText(R.string.register_birthday_title);
				break;

			case InqryHeight:
				heightLayout.setVisibility(RelativeLayout.VISIBLE);

				// The last step swaps Next for the register button, which is enabled only if a
				// height is already typed; later typing enables it through validateField.
				nextButton.setEnabled(false);
				nextButton.setVisibility(Button.GONE);
				registerButton.setVisibility(Button.VISIBLE);
				if(!TextUtils.isEmpty(heightInput.getText()))registerButton.setEnabled(true);
				welcomeTitle.setText(R.string.register_height_title);
				break;
		}

		updatePageIndicators();
	}

	/**
	 * Resets all five dots to the inactive image and stops their animations, then marks the
	 * current step's dot with a pulse. The alpha goes from 0.1 to 1.0 over 800 ms, reversed and
	 * repeated without end, so one full cycle takes 1.6 s.
	 */
	private void updatePageIndicators()
	{
		pageIndicator1.setImageResource(R.drawable.creat_point_page_other);
		pageIndicator2.setImageResource(R.drawable.creat_point_page_other);
		pageIndicator3.setImageResource(R.drawable.creat_point_page_other);
		pageIndicator4.setImageResource(R.drawable.creat_point_page_other);
		pageIndicator5.setImageResource(R.drawable.creat_point_page_other);
		pageIndicator1.clearAnimation();
		pageIndicator2.clearAnimation();
		pageIndicator3.clearAnimation();
		pageIndicator4.clearAnimation();
		pageIndicator5.clearAnimation();

		AlphaAnimation flashAnimation = new AlphaAnimation(0.1f, 1.0f);
		flashAnimation.setDuration(800);
		flashAnimation.setRepeatCount(Animation.INFINITE);
		flashAnimation.setRepeatMode(Animation.REVERSE);

		switch (currentStep)
		{
			case InqryAccountPassword:
				pageIndicator1.setImageResource(R.drawable.creat_point_page);
				pageIndicator1.setAnimation(flashAnimation);
				break;

			case InqryNameEmail:
				pageIndicator2.setImageResource(R.drawable.creat_point_page);
				pageIndicator2.setAnimation(flashAnimation);
				break;

			case InqryGender:
				pageIndicator3.setImageResource(R.drawable.creat_point_page);
				pageIndicator3.setAnimation(flashAnimation);
				break;

			case InqryBirthday:
				pageIndicator4.setImageResource(R.drawable.creat_point_page);
				pageIndicator4.setAnimation(flashAnimation);
				break;

			case InqryHeight:
				pageIndicator5.setImageResource(R.drawable.creat_point_page);
				pageIndicator5.setAnimation(flashAnimation);
				break;
		}

		// The animation is attached to the dot by setAnimation above and started here.
		flashAnimation.start();
	}

    /**
     * Clears every error row and red border, then redraws only what errorFields holds, so callers
     * can change the set freely and call this once at the end. Field_HKPassword has no error row
     * and recolours the password comment text instead. Field_Password marks the confirmation
     * field, not the first password field.
     */
    private void updateErrorHighlights() {
        accountErrorLayout.setVisibility(LinearLayout.GONE);
        passwordErrorLayout.setVisibility(LinearLayout.GONE);
        lastNameErrorLayout.setVisibility(LinearLayout.GONE);
        firstNameErrorLayout.setVisibility(LinearLayout.GONE);
        emailEmptyErrorLayout.setVisibility(LinearLayout.GONE);

        emailErrorLayout.setVisibility(LinearLayout.GONE);
        firstNameErrorLayout.setVisibility(LinearLayout.GONE);
        emailEmptyErrorLayout.setVisibility(LinearLayout.GONE);

        accountInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
        passwordAgainInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
        passwordInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
        lastNameInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
        firstNameInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);

        emailInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
        passwordComment.setTextColor(getResources().getColor(R.color.new_account_content_text));

        for (Object fieldType : errorFields) {
            switch ((Byte) fieldType) {
                case Field_Account:
                    accountErrorLayout.setVisibility(LinearLayout.VISIBLE);
                    accountInput.setBackgroundResource(R.drawable.creat_point_block_text_red);

                    break;
                case Field_LastName:
                    lastNameErrorLayout.setVisibility(LinearLayout.VISIBLE);
                    lastNameInput.setBackgroundResource(R.drawable.creat_point_block_text_red);

                    break;

                case Field_FirstName:
                    firstNameErrorLayout.setVisibility(LinearLayout.VISIBLE);
                    firstNameInput.setBackgroundResource(R.drawable.creat_point_block_text_red);
                    break;

                case Field_Password:
                    passwordErrorLayout.setVisibility(LinearLayout.VISIBLE);
                    passwordAgainInput.setBackgroundResource(R.drawable.creat_point_block_text_red);
                    break;

                case Field_HKPassword:
                    passwordInput.setBackgroundResource(R.drawable.creat_point_block_text_red);
                    passwordComment.setTextColor(Color.RED);
                    break;

                case Field_Email:
                    emailErrorLayout.setVisibility(LinearLayout.VISIBLE);
                    emailInput.setBackgroundResource(R.drawable.creat_point_block_text_red);

                    break;

                case Field_EmailEmpty:
                    emailEmptyErrorLayout.setVisibility(LinearLayout.VISIBLE);
                    emailInput.setBackgroundResource(R.drawable.creat_point_block_text_red);
                    break;
            }
        }
    }

    /**
     * Copies formValues into the TEMP_ preferences. Birthday parts are stored as Integers, which
     * needs the numeric strings that loadBirthday puts in formValues. It ends with a snapshot, so
     * hasFormChanged reports false until the next edit.
     */
    private void saveTempValues() {
        setPreference(getActivity(), "TEMP_GENDER_TYPE", formValues.get("GENDER_TYPE"));
        setPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", Integer.valueOf(formValues.get("BIRTHDAY_YEAR")));
        setPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", Integer.valueOf(formValues.get("BIRTHDAY_MONTH")));
        setPreference(getActivity(), "TEMP_BIRTHDAY_DAY", Integer.valueOf(formValues.get("BIRTHDAY_DAY")));
        setPreference(getActivity(), "TEMP_USERNAME", formValues.get("USERNAME"));
        setPreference(getActivity(), "TEMP_PASSWORD", formValues.get("PASSWORD"));
        setPreference(getActivity(), "TEMP_EMAIL", formValues.get("EMAIL"));
        setPreference(getActivity(), "TEMP_METER", formValues.get("METER"));
        setPreference(getActivity(), "TEMP_REGISTER_EXTENSION", formValues.get("REGISTER_EXTENSION"));
        setPreference(getActivity(), "TEMP_GLUCOSE_TYPE", formValues.get("GLUCOSE_TYPE"));
        setPreference(getActivity(), "TEMP_REGISTER_FIRSTNAME", formValues.get("REGISTER_FIRSTNAME"));
        setPreference(getActivity(), "TEMP_REGISTER_LASTNAME", formValues.get("REGISTER_LASTNAME"));
		setPreference(getActivity(), "TEMP_HEIGHT", formValues.get("HEIGHT"));

        snapshotFormValues();
    }

    /**
     * DEMO_MODE is read as an object and parsed from its string form, so a missing value gives
     * false. This must run before restoreForm, which queries dataAccess; onCreate runs it before
     * onCreateView.
     */
    private void initDatabase() {
        String demoModeSetting = getPreference(getActivity(), "DEMO_MODE", false).toString();
        boolean isDemoMode = Boolean.valueOf(demoModeSetting);
        databaseHelper = DbHelper.getInstance(getActivity());
        database = databaseHelper.getDatabase();
        dataAccess = new MeasureRepository(database, isDemoMode, getActivity());
    }

    /**
     * Must follow bindViews, because every field used here is assigned there.
     */
    private void bindListeners() {
        keyboardLayout.setOnKeyboardStateChangedListener(keyboardListener);

		backButton.setOnClickListener(backClickListener);
		topBarBackground.setOnClickListener(backClickListener);

		meterInput.setOnEditTextImeBackListener(imeBackListener);
        meterInput.setTextWatcherExtendedListener(textChangedListener);
        accountInput.setTextWatcherExtendedListener(textChangedListener);
        passwordInput.setTextWatcherExtendedListener(textChangedListener);
        passwordAgainInput.setTextWatcherExtendedListener(textChangedListener);
        emailInput.setTextWatcherExtendedListener(textChangedListener);
        meterInput.setTextWatcherExtendedListener(textChangedListener);
        firstNameInput.setTextWatcherExtendedListener(textChangedListener);
        lastNameInput.setTextWatcherExtendedListener(textChangedListener);
		heightInput.setTextWatcherExtendedListener(textChangedListener);
        registerButton.setOnClickListener(submitClickListener);

        accountInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnFocusChangeListener(focusListener);
        passwordAgainInput.setOnFocusChangeListener(focusListener);
        meterInput.setOnFocusChangeListener(focusListener);
        firstNameInput.setOnFocusChangeListener(focusListener);
        lastNameInput.setOnFocusChangeListener(focusListener);
        emailInput.setOnFocusChangeListener(focusListener);

        genderGroup.setOnCheckedChangeListener(genderChangedListener);

		birthdayInput.setOnClickListener(submitClickListener);
        glucoseSpinner.setOnItemSelectedListener(glucoseSelectedListener);

        termsView.setOnTouchListener(termsTouchListener);

        nextButton.setOnClickListener(nextClickListener);

        // Both password fields accept only ASCII letters and digits, through InputCharFilter.
        passwordInput.setFilters(new InputFilter[]{new InputCharFilter()});
        passwordAgainInput.setFilters(new InputFilter[]{new InputCharFilter()});
    }

    private void onFormChanged() {
    }

    /**
     * Tests in a fixed order and shows one dialog, for the first failure only: any recorded field
     * error, no gender checked, any empty text field, an email status below 0, then mismatched
     * passwords. Height is not tested here; the submit path tests it first.
     */
    private boolean validateForm()
    {
        // The email status is computed up front but consulted only after the earlier tests pass.
        int status = checkEmail(emailInput.getText());
        boolean isValid = false;

        if (errorFields.size() != 0) {

            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.callwebservice_fill_field_error, false, null);

        } else if (genderGroup.getCheckedRadioButtonId() == -1) {

            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.callwebservice_fill_field_error, false, null);

        } else if (accountInput.getText().length() == 0 || passwordInput.getText().length() == 0 ||
                passwordAgainInput.length() == 0 || firstNameInput.getText().length() == 0 ||
                lastNameInput.getText().length() == 0 || emailInput.getText().length() == 0) {

            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.callwebservice_fill_field_error, false, null);

        } else if (status < 0) {
            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.incorrect_email, false, null);
        } else if (!passwordInput.getText().toString().equals(passwordAgainInput.getText().toString())) {
            DialogUtils.showConfirmDialogById(getActivity(), R.string.confirm, R.string.register_pass_no_match, false, null);
        } else
            isValid = true;

        return isValid;
    }

    /**
     * An empty email passes here and clears both email ids; emptiness is reported by
     * validateNameErrors through Field_EmailEmpty. The method returns false only for a non-empty
     * address that fails checkEmail.
     */
    private boolean validateEmailError() {

        if (!TextUtils.isEmpty(emailInput.getText())) {
            if (TextUtils.isEmpty(emailInput.getText()) || checkEmail(emailInput.getText()) < 0) {
                errorFields.add(Field_Email);
                return false;
            }
        }
        errorFields.remove(Field_Email);
        errorFields.remove(Field_EmailEmpty);
        return true;
    }

	/**
	 * Recomputes three ids from scratch: all three are removed, then each is added back if its
	 * field is empty.
	 */
	private void validateNameErrors() {

        errorFields.remove(Field_LastName);
        errorFields.remove(Field_FirstName);
        errorFields.remove(Field_EmailEmpty);

        if (TextUtils.isEmpty(lastNameInput.getText()))
            errorFields.add(Field_LastName);

        if (TextUtils.isEmpty(firstNameInput.getText()))
            errorFields.add(Field_FirstName);

        if (TextUtils.isEmpty(emailInput.getText()))
            errorFields.add(Field_EmailEmpty);
    }

    /**
     * Compares the exact strings of both fields; two empty fields count as a match.
     */
    private void validatePasswordMatch() {

        boolean isPasswordMatch = passwordInput.getText().toString().equals(passwordAgainInput.getText().toString());

        if (!isPasswordMatch)
            errorFields.add(Field_Password);
        else
            errorFields.remove(Field_Password);
    }

    /**
     * Accepts 8 to 20 characters inclusive; 7 or 21 characters add Field_HKPassword.
     */
    private void validatePasswordLength() {

        if (passwordInput.getText().length() < 8 || passwordInput.getText().length() > 20)
            errorFields.add(Field_HKPassword);
        else
            errorFields.remove(Field_HKPassword);
    }

    /**
     * Copies the thirteen keys one by one. A key added to formValues must also be added here, in
     * saveTempValues and in hasFormChanged to be saved and tracked.
     */
    private void snapshotFormValues() {
        if (formValues != null) {
            savedFormValues = new HashMap<String, String>();
            savedFormValues.put("GENDER_TYPE", formValues.get("GENDER_TYPE"));
            savedFormValues.put("BIRTHDAY_YEAR", formValues.get("BIRTHDAY_YEAR"));
            savedFormValues.put("BIRTHDAY_MONTH", formValues.get("BIRTHDAY_MONTH"));
            savedFormValues.put("BIRTHDAY_DAY", formValues.get("BIRTHDAY_DAY"));
            savedFormValues.put("USERNAME", formValues.get("USERNAME"));
            savedFormValues.put("PASSWORD", formValues.get("PASSWORD"));
            savedFormValues.put("EMAIL", formValues.get("EMAIL"));
            savedFormValues.put("METER", formValues.get("METER"));
            savedFormValues.put("REGISTER_EXTENSION", formValues.get("REGISTER_EXTENSION"));
            savedFormValues.put("GLUCOSE_TYPE", formValues.get("GLUCOSE_TYPE"));
            savedFormValues.put("REGISTER_FIRSTNAME", formValues.get("REGISTER_FIRSTNAME"));
            savedFormValues.put("REGISTER_LASTNAME", formValues.get("REGISTER_LASTNAME"));
			savedFormValues.put("HEIGHT", formValues.get("HEIGHT"));
        } else {
            savedFormValues = null;
        }
    }

	/**
	 * Dispatches on the view id, updates errorFields for that field, and always ends with
	 * updateErrorHighlights; views with other ids, such as the gender group, get only the redraw.
	 */
	private void validateField(View view) {

		switch (view.getId()) {
            case R.id.et_account:

                // An empty account skips the remote query.
                if (TextUtils.isEmpty(accountInput.getText().toString())) break;

                String username = accountInput.getText().toString();
                // When no password has been typed yet, a fixed non-empty placeholder is sent with
                // the query.
                String password = TextUtils.isEmpty(passwordInput.getText().toString()) ? "???" : passwordInput.getText().toString();

                registerAccount(username, password);

                break;

            case R.id.et_password:

                // The length check runs only once the first password field has text, while the
                // match check always runs.
                if (passwordInput.length() != 0)
                    validatePasswordLength();

                validatePasswordMatch();

                break;

            case R.id.et_password_again:

                if (passwordInput.length() != 0)
                    validatePasswordLength();

                validatePasswordMatch();
                break;

            case R.id.et_email:

                validateEmailError();
                // falls through to the name checks

            case R.id.et_fname:
            case R.id.et_nname:

                // Because Field_EmailEmpty is removed and rechecked here, an email edit leaves all
                // three ids matching the current texts.
                validateNameErrors();

                break;

			case R.id.et_height:

				// Both buttons are toggled together; showCurrentStep decides which one is visible.
				if(heightInput.getText().length()!=0){

					nextButton.setEnabled(true);
					registerButton.setEnabled(true);
				}else{

					nextButton.setEnabled(false);
					registerButton.setEnabled(false);
				}
		}

		updateErrorHighlights();
	}
    /**
     * Bit flags select the accepted character classes: 0x01 for the CJK and punctuation blocks,
     * 0x02 for ASCII letters and 0x04 for ASCII digits. This constructor sets 0x06.
     */
    private class InputCharFilter implements InputFilter {

        private int flags;

        public InputCharFilter() {

            this.flags = 0x04 + 0x02;
        }

        public boolean isLatinLetter(char ch) {

            if (ch >= 'a' && ch <= 'z')
                return true;
            else if (ch >= 'A' && ch <= 'Z')
                return true;
            else
                return false;
        }

        public boolean isCjkChar(char ch) {

            Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);
            return unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                    unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                    unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                    unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION ||
                    unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                    unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
        }

        public boolean isDigit(char ch) {

            if (ch >= '0' && ch <= '9')
                return true;
            else
                return false;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Boolean isValid;
            SpannableStringBuilder builder = new SpannableStringBuilder();

            for (int i = start; i < end; i++) {

                isValid = false;
                char ch = source.charAt(i);

                // Each enabled class is ORed into isValid, so a character passes if any enabled
                // class accepts it.
                if ((this.flags & 0x01) == 0x01) {
                    isValid = isCjkChar(ch);
                }

                if ((this.flags & 0x02) == 0x02) {
                    isValid = (isLatinLetter(ch)) || (isValid);
                }

                if ((this.flags & 0x04) == 0x04) {
                    isValid = (isDigit(ch)) || (isValid);
                }

                if (isValid) {
                    builder.append(ch);
                }
            }

            return builder;
        }
    }

	/**
	 * Looks up every view in the inflated register layout; it must run before bindListeners and
	 * restoreForm, which use these fields.
	 */
	private void bindViews(View targetView) {
		keyboardLayout = targetView.findViewById(R.id.root);
		TextView title_new = targetView.findViewById(R.id.tv_new);
		backButton = targetView.findViewById(R.id.btn_back);
		accountInput = targetView.findViewById(R.id.et_account);
		passwordInput = targetView.findViewById(R.id.et_password);
		passwordAgainInput = targetView.findViewById(R.id.et_password_again);
		emailInput = targetView.findViewById(R.id.et_email);
		meterInput = targetView.findViewById(R.id.et_meter);
        birthdayInput = targetView.findViewById(R.id.et_birthday);
        genderGroup = targetView.findViewById(R.id.rg_gender);
        registerButton = targetView.findViewById(R.id.btn_registered);
        glucoseSpinner = targetView.findViewById(R.id.sp_gluecose_type);

        firstNameInput = targetView.findViewById(R.id.et_fname);
        lastNameInput = targetView.findViewById(R.id.et_nname);

        TextView registerTitle = targetView.findViewById(R.id.tv_title);
        termsView = targetView.findViewById(R.id.title_terms);
        accountErrorLayout = targetView.findViewById(R.id.ll_account_error);
        passwordErrorLayout = targetView.findViewById(R.id.ll_password_error);
        lastNameErrorLayout = targetView.findViewById(R.id.ll_lastname_error);
        emailErrorLayout = targetView.findViewById(R.id.ll_email_error);

        firstNameErrorLayout = targetView.findViewById(R.id.ll_firstname_error);
        emailEmptyErrorLayout = targetView.findViewById(R.id.ll_email_empty_error);

		accountLayout = targetView.findViewById(R.id.rl_account);
		basicInfoLayout=targetView.findViewById(R.id.rl_basic_info);
		genderLayout=targetView.findViewById(R.id.rl_gender);
		birthdayLayout=targetView.findViewById(R.id.rl_birthday);
        heightLayout=targetView.findViewById(R.id.rl_height);
		nextButton =targetView.findViewById(R.id.btn_next);
		heightInput =targetView.findViewById(R.id.et_height);
		pageIndicator1=targetView.findViewById(R.id.im_pg1);
		pageIndicator2=targetView.findViewById(R.id.im_pg2);
		pageIndicator3=targetView.findViewById(R.id.im_pg3);
		pageIndicator4=targetView.findViewById(R.id.im_pg4);
		pageIndicator5=targetView.findViewById(R.id.im_pg5);

		welcomeTitle=targetView.findViewById(R.id.title_welcome);
		passwordComment=targetView.findViewById(R.id.et_passwrod_comment);
		topBarBackground=targetView.findViewById(R.id.top_iv_bar_background);
	}

	/**
	 * Reads the stored birthday, falling back to the defaults. The text field is filled only when
	 * at least one part differs from its default, so a fresh form shows an empty birthday and step
	 * 4 keeps Next disabled until a date is picked. formValues is filled either way from the
	 * calendar, which holds today's date when the year is 0 or less.
	 */
	private void loadBirthday()
	{
		int birthdayYear = (Integer) getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", HealthRangeDefaults.defaultBirthYear);
		int birthdayMonth = (Integer) getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", HealthRangeDefaults.defaultIntZero);
		int birthdayDay = (Integer) getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", HealthRangeDefaults.defaultIntOne);
		Calendar calendar = Calendar.getInstance();

		if (birthdayYear > 0) {
			calendar.set(Calendar.YEAR, birthdayYear);
			calendar.set(Calendar.MONTH, birthdayMonth);
			calendar.set(Calendar.DAY_OF_MONTH, birthdayDay);
		}

		if (birthdayYear != HealthRangeDefaults.defaultBirthYear || birthdayMonth != HealthRangeDefaults.defaultIntZero || birthdayDay != HealthRangeDefaults.defaultIntOne)
			birthdayInput.setText(formatDateTime(getActivity(), currentLocale, calendar.getTime(), false, false, false));

		formValues.put("BIRTHDAY_YEAR", String.valueOf(calendar.get(Calendar.YEAR)));
		formValues.put("BIRTHDAY_MONTH", String.valueOf(calendar.get(Calendar.MONTH)));
		formValues.put("BIRTHDAY_DAY", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) );
	}

	/**
	 * INIT means nothing was chosen, and the group stays unchecked. Otherwise "0" checks rb_male
	 * and any other value checks rb_female; that check fires genderChangedListener, which writes
	 * the same code.
	 */
	private void restoreGender()
	{
        String gender = getPreference(getActivity(), "TEMP_GENDER_TYPE", "INIT").toString();

        if(gender.equals("INIT")){

            formValues.put("GENDER_TYPE", "INIT");
            return;
        }

        boolean isMale = gender.equals("0");
        int genderGroupId = isMale ? R.id.rb_male : R.id.rb_female;
        genderGroup.check(genderGroupId);
		formValues.put("GENDER_TYPE", isMale ? "0" : "1");
	}

    /**
     * Resets every TEMP_ preference to empty or default values, so each new view starts from an
     * empty form, then rebuilds formValues. The meter address comes from the device found for
     * METER_PROFILE_MID and is replaced by a non-empty stored METER.
     */
    private void restoreForm() {

        setPreference(getActivity(), "TEMP_USERNAME", "");
        setPreference(getActivity(), "TEMP_PASSWORD", "");
        setPreference(getActivity(), "TEMP_EMAIL", "");
        setPreference(getActivity(), "TEMP_REGISTER_FIRSTNAME", "");
        setPreference(getActivity(), "TEMP_REGISTER_LASTNAME", "");
        setPreference(getActivity(), "TEMP_GLUCOSE_TYPE", "");
        setPreference(getActivity(), "TEMP_GENDER_TYPE", "INIT");
		setPreference(getActivity(), "TEMP_HEIGHT", "");

        setPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", HealthRangeDefaults.defaultBirthYear);
        setPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", HealthRangeDefaults.defaultIntZero);
        setPreference(getActivity(), "TEMP_BIRTHDAY_DAY", HealthRangeDefaults.defaultIntOne);

        // Stored type "" selects position 2, "1" selects position 0, and anything else selects
        // position 1.
        String value = getPreference(getActivity(), "GLUCOSE_TYPE", "").toString();

        if (value.equals(""))
            glucoseSpinner.setSelection(2);

        else if (value.equals("1"))
            glucoseSpinner.setSelection(0);

        else
            glucoseSpinner.setSelection(1);

        // formValues is replaced before restoreGender and loadBirthday write into it, and before
        // the gender check there fires a listener that writes into it too.
        formValues = new HashMap<String, String>();

        int lastRegisteredMemberId = (Integer) getPreference(getActivity(), "METER_PROFILE_MID", -1);
        DeviceInfo lastRegisterDeviceInfo = dataAccess.findDeviceByResultCode(lastRegisteredMemberId);
        String meter = lastRegisterDeviceInfo != null ? lastRegisterDeviceInfo.getAddress() : "";

        // REGISTER_EXTENSION is read as an object and parsed from its string form, with 0 as the
        // default.
        int storedExtension = Integer.valueOf(getPreference(getActivity(), "REGISTER_EXTENSION", Integer.valueOf(0)).toString());

        String storedMeter = getPreference(getActivity(), "METER", "").toString();

        if (!TextUtils.isEmpty(storedMeter)) meter = storedMeter;

        if (!TextUtils.isEmpty(meter)) meterInput.setText(meter);

        formValues.put("USERNAME", "");
        formValues.put("PASSWORD", "");
        formValues.put("EMAIL", "");
        formValues.put("METER", meter);
        formValues.put("REGISTER_EXTENSION", String.valueOf(storedExtension));
        formValues.put("GLUCOSE_TYPE", "");
        formValues.put("REGISTER_FIRSTNAME", "");
        formValues.put("REGISTER_LASTNAME", "");
		formValues.put("HEIGHT", "");

		restoreGender();
		loadBirthday();
    }

    /**
     * Returns 0 when the text matches the Android email pattern, -1 when it is empty and -2 when
     * it is non-empty but does not match; callers test only for values below 0.
     */
    private int checkEmail(CharSequence email) {

        int status = 0;

        if (TextUtils.isEmpty(email))
            status = -1;
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            status = -2;

        return status;
    }

    /**
     * Only this factory sets registerCallback and registerService; they are plain fields, not
     * fragment arguments.
     */
    public static RegisterFragment2 newInstance(StopCallback callback, WebServiceResultHandler registerService) {

        RegisterFragment2 registerFragment = new RegisterFragment2();
        registerFragment.registerCallback = callback;
        registerFragment.registerService = registerService;
        return registerFragment;
    }

    /**
     * Does not move while errorFields holds anything and only redraws the highlights. Otherwise
     * each step re-runs its own checks and needs its fields non-empty before advancing; the result
     * tells whether the step moved.
     */
    private boolean goNextStep() {

		if (errorFields.size() != 0) {
			updateErrorHighlights();
			return false;
		}

		switch (currentStep) {
			case InqryAccountPassword:
				// Both password checks run and are redrawn before the emptiness test.
				validatePasswordMatch();
				validatePasswordLength();
				updateErrorHighlights();

				if (TextUtils.isEmpty(accountInput.getText()) ||
						TextUtils.isEmpty(passwordInput.getText()) ||
						TextUtils.isEmpty(passwordAgainInput.getText())) return false;

				currentStep = RegisterStep.InqryNameEmail;
				break;

			case InqryNameEmail:
				validateEmailError();
				validateNameErrors();
				updateErrorHighlights();

				if (TextUtils.isEmpty(firstNameInput.getText()) ||
						TextUtils.isEmpty(lastNameInput.getText()) ||
						TextUtils.isEmpty(emailInput.getText())) return false;

				currentStep = RegisterStep.InqryGender;
				break;

			// Gender is not rechecked here; on this step, Next is enabled only by a checked button
			// or a change event.
			case InqryGender:
				currentStep = RegisterStep.InqryBirthday;
				break;

			case InqryBirthday:
				if(TextUtils.isEmpty(birthdayInput.getText()))return false;
				currentStep = RegisterStep.InqryHeight;
				break;

			// The last step never advances; it only reports whether a height is present, and
			// submitting goes through the register button.
			case InqryHeight:
				return !TextUtils.isEmpty(heightInput.getText());
		}

        showCurrentStep();
		return true;
    }

	/**
	 * Changes the step without redrawing; the new step is shown on the next onStart.
	 */
	public void setCurrentStep(RegisterStep step)
	{
		currentStep = step;
	}

    /**
     * Shares the caller's map by reference, so the values written in onDateSet land directly in
     * the caller's formValues.
     */
    public static class BirthdayPickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private Handler callback;
        private HashMap<String, String> birthdayValues;

        public static BirthdayPickerFragment newInstance(Handler callback, HashMap<String, String> birthdayValues) {

            BirthdayPickerFragment pickerFragment = new BirthdayPickerFragment();
            pickerFragment.callback = callback;
            pickerFragment.birthdayValues = birthdayValues;
            return pickerFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the stored birthday as the initial date in the picker
            final int year = Integer.valueOf(birthdayValues.get("BIRTHDAY_YEAR"));
            // The month is zero-based both in Calendar and in DatePickerDialog, so it is passed
            // through unchanged.
            final int monthOfYear = Integer.valueOf(birthdayValues.get("BIRTHDAY_MONTH"));
            final int dayOfMonth = Integer.valueOf(birthdayValues.get("BIRTHDAY_DAY"));

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, monthOfYear, dayOfMonth);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            birthdayValues.put("BIRTHDAY_YEAR", String.valueOf(year));
            birthdayValues.put("BIRTHDAY_MONTH", String.valueOf(month));
            birthdayValues.put("BIRTHDAY_DAY", String.valueOf(day));
            // 1 is the only message value that RegisterHandler acts on.
            callback.sendEmptyMessage(1);
        }
    }

    /**
     * Shows the processing dialog, then sends a LoginRequest for the typed username, wrapped with
     * code Q0009, through registerService.queryAccount. The host must be a MainActivity.
     */
    public void registerAccount(String username, String password) {

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
        } else {

            ((MainActivity) getActivity()).showProcessingDialog();
            String groupAccount = (String) getPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "");
            String groupPassword = (String) getPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "");
            String apAccount = (String) getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "");
            String apPassword = (String) getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "");
            String psaId = (String) getPreference(getActivity(), "AP_PSAID_REGISTERED", "");

            LoginRequest request = new LoginRequest(username, password);
            SoapRequest soapRequest = new SoapRequest(apAccount, apPassword, "Q0009", request.toXml(), false, false);
            String soapXml = soapRequest.toSoapEnvelope();

            registerService.queryAccount(soapXml);
        }
    }

    @Override
    public void onStart() {
		
        // The step view is redrawn on every onStart call, so the shown step follows currentStep,
        // including a value set through setCurrentStep.
        super.onStart();
		showCurrentStep();
    }

    /**
     * Dismisses the picker by the tag it was shown under. The alert dialog is dismissed only while
     * ImportActivity.is_backing is set.
     */
    @Override
    public void onStop() {

        super.onStop();

        DialogUtils.dismissFragmentByTag(getParentFragment().getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");

        if (ImportActivity.is_backing && alertDialog != null) alertDialog.dismiss();

    }

    /**
     * If several fields report focus, the last match in this list wins. Meter and height are not
     * in the list. Clearing focus fires focusListener, so the field is validated before the
     * keyboard is toggled.
     */
    public void clearInputFocus() {
        EditText editText = null;

        if (accountInput.isFocused()) editText = accountInput;
        if (passwordInput.isFocused()) editText = passwordInput;
        if (passwordAgainInput.isFocused()) editText = passwordAgainInput;
        if (emailInput.isFocused()) editText = emailInput;
        if (firstNameInput.isFocused()) editText = firstNameInput;
        if (lastNameInput.isFocused()) editText = lastNameInput;

        if (editText != null) {
            editText.clearFocus();

            DialogUtils.toggleSoftKeyboard(getActivity(), editText, 8);
        }
    }

	public RegisterStep getCurrentStep()
	{
		return currentStep;
	}

    /**
     * Opens the database before onCreateView, where restoreForm needs dataAccess.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDatabase();
    }

    /**
     * Compares the thirteen keys in order and stops at the first difference. When formValues is
     * null, it reports a change only if a snapshot exists. Each savedFormValues entry is
     * dereferenced, so every snapshot value must be non-null.
     */
    public boolean hasFormChanged() {
        boolean isFormChanged = false;

        if (formValues != null) {
            isFormChanged = !savedFormValues.get("GENDER_TYPE").equals(formValues.get("GENDER_TYPE"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("BIRTHDAY_YEAR").equals(formValues.get("BIRTHDAY_YEAR"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("BIRTHDAY_MONTH").equals(formValues.get("BIRTHDAY_MONTH"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("BIRTHDAY_DAY").equals(formValues.get("BIRTHDAY_DAY"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("USERNAME").equals(formValues.get("USERNAME"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("PASSWORD").equals(formValues.get("PASSWORD"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("EMAIL").equals(formValues.get("EMAIL"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("METER").equals(formValues.get("METER"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("REGISTER_EXTENSION").equals(formValues.get("REGISTER_EXTENSION"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("GLUCOSE_TYPE").equals(formValues.get("GLUCOSE_TYPE"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("REGISTER_FIRSTNAME").equals(formValues.get("REGISTER_FIRSTNAME"));

            if (!isFormChanged)
                isFormChanged = !savedFormValues.get("REGISTER_LASTNAME").equals(formValues.get("REGISTER_LASTNAME"));
			if (!isFormChanged)
				isFormChanged = !savedFormValues.get("HEIGHT").equals(formValues.get("HEIGHT"));
        } else {

            if (savedFormValues != null) isFormChanged = true;
        }

        return isFormChanged;
    }

    /**
     * Order matters: views, then listeners, then the handler and locale, then restoreForm, and
     * last the snapshot of the freshly restored form. currentLocale must be set before restoreForm
     * because loadBirthday formats the date with it, and the gender check inside restoreForm
     * already runs the bound listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View targetView = inflater.inflate(R.layout.register, container, false);
        bindViews(targetView);
        bindListeners();

		registerHandler = new RegisterHandler(this);

        currentLocale = getResources().getConfiguration().locale;

        restoreForm();
        snapshotFormValues();

        return targetView;
    }

	/**
	 * Any status outside 00, 40, 42, 43 and 44 clears the account error and moves the user on to
	 * the password field; those five mark the account field red and reselect its text. Both
	 * follow-ups run 500 ms later on a new Handler tied to the calling thread's looper, so this
	 * must be called on a thread that has one.
	 */
	public void handleRegisterResponse(String statusCode, String followed, String mainAccount, String password, String psaid, String telehealthUrl) {

		boolean needTypePassword;

		if (!statusCode.equals("00") && !statusCode.equals("42") && !statusCode.equals("43") && !statusCode.equals("44") && !statusCode.equals("40")) {
			// account name is free, continue with the password
			errorFields.remove(Field_Account);
			needTypePassword = true;
		} else {
			errorFields.add(Field_Account);
			needTypePassword = false;
		}

		// That's all the processing we'll do, so stop the spinner
		((MainActivity) getActivity()).dismissAlertDialog();

		// Update the error widgets
		updateErrorHighlights();

		if (needTypePassword) {

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					passwordInput.performClick();
					DialogUtils.toggleSoftKeyboard(getActivity(), passwordInput, 0);
				}
			}, 500);

		} else {

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					accountInput.selectAll();
					accountInput.requestFocus();
				}
			}, 500);
		}
	}

	/**
	 * Does nothing without a stored TEMP_TELEHEALTH_URL. A URL equal, ignoring case, to
	 * regionNames entry 5 or 6 swaps in other group credentials and sets the matching flag, which
	 * goes to both SoapRequest and addCase. The caregiver request uses Vendor followed by the
	 * username in two positions; username abc gives Vendorabc.
	 */
	public void registerTelehealth() {

		String url = getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();

		if (!TextUtils.isEmpty(url)) {

			boolean isTaiwan = false, isHongkong = false;

			String groupAccount = getPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "groupuser").toString(),
					groupPassword = getPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_PASSWORD_PLACEHOLDER").toString(),
					apAccount = getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "apuser").toString(),
					apPassword = getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_PASSWORD_PLACEHOLDER").toString(),
					mainAccount = formValues.get("USERNAME");

			if (url.equalsIgnoreCase(AppConstants.regionNames[5])) {
				groupAccount = "regionuser5";
				groupPassword = "REGION5_PASSWORD_PLACEHOLDER";
				isTaiwan = true;
			} else if (url.equalsIgnoreCase(AppConstants.regionNames[6])) {
				groupAccount = "regionuser6";
				groupPassword = "REGION6_PASSWORD_PLACEHOLDER";
				isHongkong = true;
			}

			CaregiverRequest caregiverRequest = new CaregiverRequest(
					groupAccount,
					groupPassword,
					String.format("Vendor%s", mainAccount),
					"Caregiver01",
					String.format("Vendor%s", mainAccount));

			apiRequest = new SoapRequest(apAccount, apPassword, "A0005", caregiverRequest.toXml(), isTaiwan, isHongkong);

			String soapXml = apiRequest.toSoapEnvelope();

			registerService.addCase(soapXml, isTaiwan, isHongkong);
		}
	}

	/**
	 * Returns false on the first step so the caller can leave the flow. Otherwise it clears the
	 * inputs of the step being left, moves back one step and redraws.
	 */
	public boolean goPreviousStep()
	{
		clearInputFocus();

		switch (currentStep)
		{
			case InqryAccountPassword:
				return false;

			// Leaving names and email empties them and drops their error ids, so the errorFields
			// check in goNextStep does not block the account step.
			case InqryNameEmail:
				emailInput.setText("");
				firstNameInput.setText("");
				lastNameInput.setText("");
				errorFields.remove(Field_LastName);
				errorFields.remove(Field_FirstName);
				errorFields.remove(Field_EmailEmpty);
				errorFields.remove(Field_Email);
				lastNameInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
				firstNameInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
				emailInput.setBackgroundResource(R.drawable.creat_point_block_text_gray);
				currentStep = RegisterStep.InqryAccountPassword;
				break;

			case InqryGender:
                errorFields.remove((byte) 5);
				genderGroup.clearCheck();
				currentStep = RegisterStep.InqryNameEmail;
				break;

			// Clearing and re-checking the same gender id fires genderChangedListener twice,
			// ending with the code for the kept selection. The birthday text is cleared, but
			// formValues keeps the picked date, so the picker reopens on it.
			case InqryBirthday:
				currentStep = RegisterStep.InqryGender;
				int selectedGenderId = genderGroup.getCheckedRadioButtonId();
				genderGroup.clearCheck();
				genderGroup.check(selectedGenderId);
				nextButton.setEnabled(true);
				birthdayInput.setText("");
				break;

			// Clearing the height fires the text watcher, which stores an empty HEIGHT and
			// disables both buttons.
			case InqryHeight:
				currentStep = RegisterStep.InqryBirthday;
                heightInput.setText("");
				break;
		}

		showCurrentStep();
		return true;
	}
    /**
     * Holds the fragment weakly so pending messages do not keep it alive. Messages that arrive
     * after it is gone, or that carry a value other than 1, are dropped.
     */
    private static class RegisterHandler extends Handler {
        private final WeakReference<RegisterFragment2> fragmentRef;

        public RegisterHandler(RegisterFragment2 fragment) {
            fragmentRef = new WeakReference<RegisterFragment2>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            RegisterFragment2 registerFragment = fragmentRef.get();

            if (registerFragment != null && (msg.what == 1)) {

                // Rebuilds the date from formValues, which BirthdayPickerFragment has just
                // updated, and shows it in the locale captured in onCreateView.
                int year = Integer.valueOf(registerFragment.formValues.get("BIRTHDAY_YEAR"));
                int month = Integer.valueOf(registerFragment.formValues.get("BIRTHDAY_MONTH"));
                int day = Integer.valueOf(registerFragment.formValues.get("BIRTHDAY_DAY"));
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                registerFragment.birthdayInput.setText(formatDateTime(registerFragment.getActivity(), registerFragment.currentLocale, calendar.getTime(), false, false, false));
                registerFragment.nextButton.setEnabled(true);
            }
        }
    }

    // ids of the fields kept in errorFields
    private static final byte Field_Account = 2;
    private static final byte Field_Password = 3;
    private static final byte Field_LastName = 4;
    private static final byte Field_Email = 6;
    /**
     * Set for a password shorter than 8 or longer than 20 characters; drawn as a red comment text
     * rather than an error row.
     */
    private static final byte Field_HKPassword = 7;
    private static final byte Field_FirstName = 8;
    private static final byte Field_EmailEmpty = 9;
}
