/*
 * Runs the telehealth upload settings screen, where the user picks a server site from a wheel
 * button or types a custom URL, sets the auto-upload and health-sync switches, and logs in, logs
 * out, registers or deletes an account. Two maps hold the settings: currentSettings follows the
 * on-screen choices and savedSettings is a snapshot from the last save, and hasUnsavedChanges
 * compares them to decide whether leaving the page asks to save. Login and delete requests go out
 * as SOAP envelopes through WebServiceResultHandler, and the server's answers come back through
 * webServiceCallback, which writes preferences and redraws the account views. onCreate must run
 * initServices before onCreateView, which loads telehealthSites before loadSettings and
 * saveTempSettings fill both maps.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.UploadActivity;
import com.cyrobex.tdlink.mp.callback.StopCallback;
import com.cyrobex.tdlink.mp.callback.SyncCallback;
import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.common.UploadResult;
import com.cyrobex.tdlink.mp.common.YesNo;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.dao.MeterProfileDao;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.entity.SecurityInfo;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.report.ReportItem;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.NetworkUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.webservice.FunctionRequest;
import com.cyrobex.tdlink.mp.webservice.LoginRequest;
import com.cyrobex.tdlink.mp.webservice.SoapRequest;
import com.cyrobex.tdlink.mp.webservice.WebServiceResultHandler;
import com.cyrobex.tdlink.mp.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lives inside a parent fragment, and all navigation goes through the parent's child fragment
 * manager: going back pops its back stack, and the register page replaces this fragment in
 * R.id.fragment_stack of that same manager.
 */
public class UploadServiceFragment extends Fragment {

    /**
     * Set to true while the save prompt is showing and for the length of a tab switch in
     * handleNavigation. Every button of the prompt, cancelling the prompt and the health-sync
     * error paths set it back to false. It is public so other code can read it.
     */
    public boolean dialogActive;
    private FragmentActivity hostActivity;

    private DbHelper dbHelper;
    private SQLiteDatabase database;
    private AccountRepository telehealthStore;
    private MedicalRecordDao measurementDao;
    private MeterProfileDao readingDao;
    private SamsungHealthSync healthSync;

    private ImageButton backButton;
    private Button uploadButton;
    private Button registerButton;
    private Button deleteAccountButton;
    private Button syncButton;
    private TextView loginButton;
    private ToggleButton shealthToggle;
    private ToggleButton shealthAutoToggle;
    private ToggleButton autoUploadToggle;

    private TeleHealthWheelButton telehealthUrlButton;
    private TextView uploadStatusText;
    private LinearLayout accountLayout;
    private AEditText usernameEdit;
    private AEditText passwordEdit;
    private TextView emailText;
    private TextView meterText;

    /**
     * Keys are TELEHEALTH_URL, TELEHEALTH_SITE_NAME, IS_CUSTOM_TELEHEALTH_URL, AUTO_UPLOAD,
     * SHEALTH_SW and SHEALTH_AUTO_SW. The flag values are stored as the strings "0" and "1", not
     * as booleans.
     */
    private HashMap<String, String> currentSettings;
    /**
     * Snapshot of the same six keys taken by saveTempSettings. It is null only if currentSettings
     * was null when the snapshot was taken, and saveSettings and clearUploadTimeIfSiteChanged read
     * it without a null check.
     */
    private HashMap<String, String> savedSettings;
    private RegisterFragment2 registerFragment;
    private List<SecurityInfo> telehealthSites;
    /**
     * The save prompt built by showSaveDialog. The health-sync listener also dismisses it, and
     * onStop dismisses it when ImportActivity.is_backing is set.
     */
    private AlertDialog dialog;
    /**
     * Set to true by the timeout, begin, status-error and update callbacks, and nothing in this
     * class sets it back to false. Once it is true, navigateWithSaveCheck saves pending changes
     * without asking.
     */
    boolean connectionFailed = false;
    /**
     * loginClickListener compares this to 0 to choose between logging in and logging out.
     * loadSettings, loginUser and logoutUser set it from the YesNo values.
     */
    private int loginStatus = YesNo.Not.getValue();
    /**
     * When true, loginUser sends a server request even if the typed credentials match the stored
     * ones. The registration-success path sets it, and onUpdate clears it.
     */
    private boolean fromRegistration = false;

    /**
     * Created lazily in onStart or loadSettings and passed to RegisterFragment2, so the register
     * page's requests report back through this fragment's webServiceCallback.
     */
    private WebServiceResultHandler webService;

    /**
     * Given to RegisterFragment2 as its stop hook. In the middle of a registration step it goes
     * back one step; otherwise it pops the parent's child back stack at once, which removes the
     * register page.
     */
    private StopCallback backListener = new StopCallback() {
        @Override
        public void onStop() {
            if (isRegisterFlowActive()) {
                closeRegisterStep();
            } else {
                getParentFragment().getChildFragmentManager().popBackStackImmediate();
            }
        }
    };

    private TeleHealthWheelButton.OnSelectionListener telehealthResultListener = new TeleHealthWheelButton.OnSelectionListener() {
        @Override
        public void onResult(TeleHealthWheelButton wheelButton, String result) {
            // A selection with no button or no text changes nothing, and it does not trigger the
            // logout below.
            if (wheelButton == null || result == null) {
                return;
            }

            // Picking the localized "other" entry switches the button into free-text URL entry;
            // any other entry is a preset site.
            boolean selectedOther = result.equals(getActivity().getResources().getString(R.string.other));
            if (!selectedOther) {
                telehealthUrlButton.setText(result);
                String selectedNonce = result;
                // Turns the shown site name (getToken) into the value stored as TELEHEALTH_URL
                // (getNonce). If no site's getToken matches, the shown text itself is stored as
                // the URL.
                for (SecurityInfo site : telehealthSites) {
                    if (result.equals(site.getToken())) {
                        selectedNonce = site.getNonce();
                        break;
                    }
                }

                currentSettings.put("TELEHEALTH_URL", selectedNonce);
                // A wheel pick always counts as a preset, so the custom flag becomes "0" even if
                // the same URL was typed in earlier.
                currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                // Gives the site name the exact casing used in AppConstants.regionNames. If the
                // button text is not a known region name, it falls back to a reverse lookup of the
                // URL in gatewayUrls, and the name can end up empty.
                String siteName = normalizeSiteName(wheelButton.getText().toString());
                if (TextUtils.isEmpty(siteName)) {
                    siteName = siteNameForUrl(selectedNonce);
                }
                currentSettings.put("TELEHEALTH_SITE_NAME", siteName);
                // The TEMP_ keys hold the pending choice before a save; onStart,
                // openRegisterFragment and the register flow read them, while the non-TEMP keys
                // change only in saveSettings.
                PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_URL", selectedNonce);
                PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", siteName);
                // Auto-upload can only be switched on when some site text is shown.
                autoUploadToggle.setEnabled(telehealthUrlButton.getText().length() > 0);
            } else {
                // Auto-upload stays disabled until a typed URL is committed through onUrlChanged.
                autoUploadToggle.setEnabled(false);
                wheelButton.setFocusable(true);
                wheelButton.setFocusableInTouchMode(true);
                // The text is cleared only when the previous choice was a preset, so a custom URL
                // typed earlier stays in place for editing.
                if ("0".equals(currentSettings.get("IS_CUSTOM_TELEHEALTH_URL"))) {
                    wheelButton.setText("");
                }
                // After 200 ms, sends the button a synthetic down-and-up touch at (0,0), so the
                // tap arrives after the text and focus changes above have taken effect.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        telehealthUrlButton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        telehealthUrlButton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                }, 200);
            }

            // Any site change logs the user out, since the account belongs to the old site. It
            // also drops locally synced data if any exists, and it recomputes the per-site
            // credential preferences for the new button text.
            logoutUser();
            flushSyncedData();
            enableUploadIfLoggedIn();
            applyRegionAccounts();
        }

        @Override
        public void onOpen(TeleHealthWheelButton wheelButton) {
            // Passes the current text to the wheel as its value before the wheel opens.
            telehealthUrlButton.setValue(telehealthUrlButton.getText().toString());
        }
    };

    private SyncCallback webServiceCallback = new SyncCallback() {

        @Override
        public void onMessage(String resultCode, String message) {
            ((MainActivity) getActivity()).dismissAlertDialog();
            // On result "00" the account is treated as gone, so the user is logged out and local
            // synced data is flushed; on any other code the server's message is shown as is.
            if (resultCode.equals("00")) {
                logoutUser();
                flushSyncedData();
            } else {
                DialogUtils.showConfirmDialog(getActivity(), R.string.registeration, message, false, null);
            }
            // Turned back on in both branches, since the delete confirmation disabled it.
            deleteAccountButton.setEnabled(true);
            ((MainActivity) hostActivity).dismissAlertDialog();
        }

        @Override
        public void onQuery(String resultCode, String message, String deviceSN, String deviceSecret) {
            ((MainActivity) hostActivity).dismissAlertDialog();
            // On "00", the OK button of the success dialog copies the TEMP_ registration fields
            // into the permanent preferences, then logs in with them. Any other code shows the
            // mapping failure together with the server message.
            if (resultCode.equals("00")) {
                DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.register_new_account_success, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String username = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
                            String password = PreferenceUtils.getPreference(getActivity(), "TEMP_PASSWORD", "").toString();
                            String email = PreferenceUtils.getPreference(getActivity(), "TEMP_EMAIL", "").toString();
                            PreferenceUtils.getPreference(getActivity(), "TEMP_METER", "").toString();
                            PreferenceUtils.getPreference(getActivity(), "TEMP_REGISTER_EXTENSION", "").toString();
                            // If the birth-date preferences are missing, the HealthRangeDefaults
                            // values are used. The calendar is set only when the year is positive.
                            int birthYear = (int) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_YEAR", HealthRangeDefaults.defaultBirthYear);
                            int birthMonth = (int) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_MONTH", HealthRangeDefaults.defaultIntZero);
                            int birthDay = (int) PreferenceUtils.getPreference(getActivity(), "TEMP_BIRTHDAY_DAY", HealthRangeDefaults.defaultIntOne);
                            Calendar currentDate = Calendar.getInstance();
                            if (birthYear > 0) {
                                currentDate.set(Calendar.YEAR, birthYear);
                                currentDate.set(Calendar.MONTH, birthMonth);
                                currentDate.set(Calendar.DATE, birthDay);
                            }
                            // GENDER_TYPE becomes "0" only when TEMP_GENDER_TYPE is exactly "0". A
                            // missing value (the "INIT" default) or any other value is stored as
                            // "1".
                            boolean selectedGender = PreferenceUtils.getPreference(getActivity(), "TEMP_GENDER_TYPE", "INIT").toString().equals("0");
                            PreferenceUtils.setPreference(getActivity(), "USERNAME", username);
                            PreferenceUtils.setPreference(getActivity(), "PASSWORD", password);
                            PreferenceUtils.setPreference(getActivity(), "EMAIL", email);
                            PreferenceUtils.setPreference(getActivity(), "BIRTHDAY_YEAR", birthYear);
                            PreferenceUtils.setPreference(getActivity(), "BIRTHDAY_MONTH", birthMonth);
                            PreferenceUtils.setPreference(getActivity(), "BIRTHDAY_DAY", birthDay);
                            PreferenceUtils.setPreference(getActivity(), "GENDER_TYPE", selectedGender ? "0" : "1");
                            HashMap<String, String> m = new HashMap<>();
                            m.put("USERNAME", username);
                            m.put("PASSWORD", password);
                            // Saves the new credentials to the account repository as well as to
                            // the preferences, as the login path in onUpdate also does.
                            telehealthStore.saveConfig(m);
                            // With the step set to InqryAccountPassword, isRegisterFlowActive
                            // reports false. So if the back click reaches backListener, the
                            // register page is popped instead of going back one step.
                            registerFragment.setCurrentStep(RegisterFragment2.RegisterStep.InqryAccountPassword);
                            registerFragment.backButton.performClick();
                            ((MainActivity)getActivity()).dismissAlertDialog();
                            // Waits 500 ms for the register page to close, then fills the fields
                            // with the new account. If a user is still logged in, it logs them out
                            // and calls loginUser directly; otherwise it clicks the login button,
                            // which also shows the processing dialog and saves settings first.
                            // Because fromRegistration is true, both paths send a real login
                            // request.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if ((boolean) PreferenceUtils.getPreference(getActivity(), "LOGIN_STATUS", false)) {
                                        UploadServiceFragment.this.logoutUser();
                                        fromRegistration = true;
                                        usernameEdit.setText(username);
                                        passwordEdit.setText(password);
                                        emailText.setText(email);
                                        loginUser();
                                    } else {
                                        fromRegistration = true;
                                        usernameEdit.setText(username);
                                        passwordEdit.setText(password);
                                        emailText.setText(email);
                                        loginButton.performClick();
                                    }
                                }
                            }, 500);
                        }
                    }
                );
            } else {
                ((MainActivity)getActivity()).dismissAlertDialog();
                DialogUtils.showConfirmDialog(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_map_fail), message), false, null);
            }
        }

        @Override
        public void onList(ArrayList<ReportItem> items) {

        }

        // Shows "server not supported" only while the delete button is disabled, that is, while a
        // delete request confirmed by the user is still pending. Otherwise it only dismisses the
        // processing dialog.
        @Override
        public void onClear() {
            ((MainActivity) getActivity()).dismissAlertDialog();
            if (!deleteAccountButton.isEnabled()) {
                deleteAccountButton.setEnabled(true);
                String message = getString(R.string.server_no_support);
                DialogUtils.showConfirmDialog(getActivity(), R.string.registeration, message, false, null);
            }
        }

        @Override
        public void onStatus(int statusCode) {
            ((MainActivity)getActivity()).dismissAlertDialog();
            String strMessage = "";
            String[] strings = getResources().getStringArray(R.array.forget_err);
            // Codes 4001 to 4012 map to indexes 0 to 11 of R.array.forget_err; for example, 4003
            // shows strings[2]. The array must have at least 12 entries.
            if (statusCode >= 4001 && statusCode <= 4012){
                strMessage = strings[statusCode - 4001];
            }
            // A code outside that range, or one whose string is empty, is handled as a timeout by
            // onComplete.
            if (!TextUtils.isEmpty(strMessage)) {
                connectionFailed = true;
                DialogUtils.showConfirmDialog(getActivity(), R.string.registeration, strMessage, false, null);
            } else {
                onComplete();
            }
        }

        @Override
        public void onBegin() {
            ((MainActivity) getActivity()).dismissAlertDialog();
            // Handled the same way as a connection timeout.
            onComplete();
            connectionFailed = true;
        }

        @Override
        public void onUpdate(String resultCode, String message, String accountName, String groupId, String userId, String extension) {
            ((MainActivity)hostActivity).dismissAlertDialog();
            connectionFailed = true;
            // Once the fragment is detached, the response is dropped, and the processing dialog is
            // dismissed again after one second.
            if (getFragmentManager() == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)hostActivity).dismissAlertDialog();
                    }
                }, 1000);
                return;
            }
            // While the register page is in the same manager under the tag "RegisterFragment", the
            // response belongs to it and is passed on unchanged.
            RegisterFragment2 f = (RegisterFragment2)getFragmentManager().findFragmentByTag("RegisterFragment");
            if (f != null) {
                f.handleRegisterResponse(resultCode, message, accountName, groupId, userId, extension);
            } else {
                fromRegistration = false;
                // Only a response to this fragment's own sendLoginRequest or
                // sendDeleteAccountRequest, which set awaitingResponse, changes the account state.
                if (awaitingResponse) {
                    // On success, the user id, the group id and the typed credentials are stored
                    // before loginUser runs. Because fromRegistration was just cleared and
                    // USERNAME and PASSWORD now equal the fields, loginUser takes its
                    // local-success branch and sends no second request.
                    if (resultCode.equals("00")) {
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        PreferenceUtils.setPreference(getActivity(), "USERID", userId);
                        PreferenceUtils.setPreference(getActivity(), "USERNAME", username);
                        PreferenceUtils.setPreference(getActivity(), "PASSWORD", password);
                        PreferenceUtils.setPreference(getActivity(), "USER_ON_TELHEALTH_GROUPID", groupId);
                        HashMap<String, String> m = new HashMap<>();
                        m.put("USERNAME", username);
                        m.put("PASSWORD", password);
                        telehealthStore.saveConfig(m);
                        awaitingResponse = false;
                        loginUser();
                    } else {
                        awaitingResponse = false;
                        logoutUser();
                        PreferenceUtils.setPreference(getActivity(), "USER_ON_TELHEALTH_GROUPID", "Smart");
                        PreferenceUtils.setPreference(getActivity(), "TEMP_USERNAME", usernameEdit.getText().toString());
                        PreferenceUtils.setPreference(getActivity(), "TEMP_PASSWORD", passwordEdit.getText().toString());
                        ((MainActivity)getActivity()).dismissAlertDialog();
                        String msg = String.format("%s\n%s", getString(R.string.register_fail), message);
                        DialogUtils.showConfirmDialog(getActivity(), R.string.registeration, msg, false, null);
                    }
                } else {
                    ((MainActivity)getActivity()).dismissAlertDialog();
                    resultCode.equals("00");
                }
            }
        }

        @Override
        public void onSave(String resultCode, String message, String userId, String savedDeviceSn) {
            // Success moves registration on to registerFragment.registerTelehealth, so
            // registerFragment must already exist when this arrives.
            if (resultCode.equals("00")) {
                registerFragment.registerTelehealth();
            } else {
                ((MainActivity)getActivity()).dismissAlertDialog();
                DialogUtils.showConfirmDialog(getActivity(), R.string.registeration, String.format("%s\n%s", getString(R.string.register_fail), message), false, null);
            }
        }

        @Override
        public void onComplete() {
            // Shows the connection-timeout dialog; its button logs the user out, so a login that
            // timed out does not stay half-applied.
            connectionFailed = true;
            ((MainActivity)getActivity()).dismissAlertDialog();
            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.upload_message_connection_timeout, false, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    logoutUser();
                }
            });
        }

        // Upload, record and device-info results need no handling on this screen.
        @Override
        public void onUpload(String date, String resultCode, String message, String batchId) {

        }

        @Override
        public void onRecord(String username, String password, String record, String recordScheme, String dataSource, String deviceMac, String deviceSN, String data, String error) {
        }

        @Override
        public void onDeviceInfo(String model, String sn, String mac, String token, String hV, String fV, String sV) {

        }
    };

    private SamsungHealthSync.ConnectionListener healthSyncListener =
            new SamsungHealthSync.ConnectionListener() {

                @Override
                public void onReady() {
                }

                // An error or a permission result both turn the switch off. That re-enters
                // shealthCheckListener with false, which disconnects healthSync and sets it to
                // null.
                @Override
                public void onError() {
                    shealthToggle.setChecked(false);
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                        dialogActive = false;
                    }
                }

                @Override
                public void onPermissionResult() {
                    shealthToggle.setChecked(false);
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                        dialogActive = false;
                    }
                }
            };

    private CompoundButton.OnCheckedChangeListener shealthCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A URL still being typed is committed before the switch changes, so currentSettings
            // reflects it.
            if (telehealthUrlButton.isFocused()) {
                imeBackListener.onImeBack(telehealthUrlButton, telehealthUrlButton.getText().toString());
            }
            if (isChecked) {
                // Below KitKat the switch turns itself back off. The nested call arrives with
                // false and finds healthSync already null, so it does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    shealthToggle.setChecked(false);
                } else {
                    // Each time the switch is turned on, a new connection is made on the shared
                    // database, and healthSyncListener reports the outcome.
                    healthSync = new SamsungHealthSync(getActivity(), database, healthSyncListener);
                    healthSync.connect();
                }
            } else {
                if (healthSync != null) {
                    healthSync.disconnect();
                    healthSync = null;
                }
            }
        }
    };

    private View.OnFocusChangeListener urlFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus commits the typed text as a custom URL through onUrlChanged.
            if (!hasFocus) {
                String url = telehealthUrlButton.getText().toString();
                onUrlChanged(url);
            }
        }
    };

    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText editText, String text) {
            // The field is locked against further typing, the soft keyboard is toggled, and the
            // text is committed as a custom URL.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            DialogUtils.toggleSoftKeyboard(getActivity(), editText, 4);
            String url = editText.getText().toString();
            onUrlChanged(url);
        }
    };

    /**
     * Shared by the register and delete buttons, which it tells apart by view identity. A missing
     * network connection stops both. Unsaved changes bring up the save prompt with isRegister
     * true, and after Yes or No that prompt opens the register page.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
                ((MainActivity)getActivity()).dismissAlertDialog();
                return;
            }
            if (hasUnsavedChanges()) {
                showSaveDialog(PageSource.Register, getString(R.string.saveandleave), null, true);
            } else {
                if (v == deleteAccountButton) {
                    DialogUtils.showYesNoDialog(getActivity(), R.string.registeration, getString(R.string.withdrawTip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete request goes out only when DialogUtils reports which ==
                            // 1. The button stays disabled until onMessage or onClear turns it
                            // back on, so it cannot be pressed twice.
                            if (which == 1) {
                                deleteAccountButton.setEnabled(false);
                                String username = usernameEdit.getText().toString();
                                String password = passwordEdit.getText().toString();
                                sendDeleteAccountRequest(username, password);
                            }
                        }
                    });
                } else {
                    openRegisterFragment();
                }
            }
        }
    };

    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks the rest of the app to sync by broadcast. The button is hidden in bindViews, so
            // this listener only fires if the button is made visible again.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("TELE_HEALTH_Q0001_SYNC_DATA");
            getActivity().sendBroadcast(broadcastIntent);
        }
    };
    
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)hostActivity).showProcessingDialog();
            loginButton.setEnabled(false);
            // Logging in saves the screen settings first, so the per-site credential preferences
            // and TELEHEALTH_URL match the chosen site before the request is built.
            if (loginStatus == 0) {
                saveSettings();
                loginUser();
            } else {
                // Logging out also drops locally synced data, if any exists.
                logoutUser();
                flushSyncedData();
                ((MainActivity)hostActivity).dismissAlertDialog();
            }

            enableUploadIfLoggedIn();
        }
    };

    private CompoundButton.OnCheckedChangeListener autoUploadCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the background changes here; the checked state is read into AUTO_UPLOAD by
            // hasUnsavedChanges.
            autoUploadToggle.setBackgroundResource(isChecked ? R.drawable.setting_button_on : R.drawable.setting_button_off);
        }
    };

    /**
     * Set to true when a login or delete request is sent. onUpdate only applies the account result
     * while it is true, and loginUser and onUpdate clear it.
     */
    private boolean awaitingResponse = false;

    private View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (telehealthUrlButton.isFocused()) {
                imeBackListener.onImeBack(telehealthUrlButton, telehealthUrlButton.getText().toString());
            }
            // Must run before saveSettings, because saveSettings refreshes savedSettings to the
            // current values, and after that the old URL could no longer be compared.
            clearUploadTimeIfSiteChanged();
            saveSettings();
            if (healthSync != null) {
                healthSync.disconnect();
                healthSync = null;
            }

            // Checks run in this order: network, then an empty URL, then whether there are records
            // to upload, then the URL format. The first failure found decides the message; for
            // example, a URL of "   " gives UnknownURL even when there are no records.
            UploadResult result = UploadResult.NoError;
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                result = UploadResult.NoInternet;
            } else {
                // The preference is turned into text and parsed, so the result is the same whether
                // it is stored as a Boolean or as a String.
                boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
                String nonce = currentSettings.get("TELEHEALTH_URL");
                if (TextUtils.isEmpty(nonce.trim())) {
                    result = UploadResult.UnknownURL;
                } else {
                    // Records are counted before the URL format is checked, so a malformed URL
                    // with nothing to upload reports NoUploadRecord.
                    if (measurementDao.readProfileRecords(demoMode).size() == 0) {
                        result = UploadResult.NoUploadRecord;
                    } else if (!isValidUrl(nonce)) {
                        result = UploadResult.InvalidURL;
                    }
                }
            }

            String msg = "";
            switch (result) {
                case UnknownURL:
                    msg = getActivity().getString(R.string.upload_message_url_is_empty);
                    break;
                case NoUploadRecord:
                    msg = getString(R.string.upload_message_no_record_to_upload);
                    break;
                case InvalidURL:
                    msg = getActivity().getString(R.string.upload_message_url_error);
                    break;
                case NoInternet:
                    msg = getActivity().getString(R.string.connet_to_internet);
                    break;
            }

            // An empty message means NoError, and UploadActivity is launched with fixed intent
            // flags.
            if (TextUtils.isEmpty(msg)) {
                Intent intent = new Intent(getActivity(), UploadActivity.class);
                intent.setFlags(272629760);
                getActivity().startActivity(intent);
            } else {
                ((MainActivity)getActivity()).dismissAlertDialog();
                // The alert is shown through the manager of the SettingFragment inside the setting
                // host. If either fragment is missing, neither the message nor the
                // LAST_UPLOAD_TIME reset happens.
                Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentByTag(SettingHostFragment.TAG);
                if (fragmentById != null) {
                    Fragment settingFragment = fragmentById.getChildFragmentManager().findFragmentByTag("SettingFragment");
                    if (settingFragment != null) {
                        FragmentManager fm = settingFragment.getFragmentManager();
                        UploadServiceFragment.AlertMessageDialog dialog = AlertMessageDialog
                                .withMessage(msg);
                        dialog.show(fm, "FRAGMENT_ALERT_DIALOG");
                        PreferenceUtils.setPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
                    }
                }
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back goes through the unsaved-changes check, and only then is the stack popped.
            navigateWithSaveCheck(PageSource.Back, null);
        }
    };

    public static UploadServiceFragment newInstance() {
        UploadServiceFragment fragment = new UploadServiceFragment();
        return fragment;
    }

    public UploadServiceFragment() {

    }

    /**
     * Writes a default set of per-site credential preferences, then overrides some of them when
     * the button text exactly matches one of four site names, with case counted. The first three
     * matches replace the group account, group password, app password and PSAID keys; the fourth
     * replaces only the app account and password. sendLoginRequest and sendDeleteAccountRequest
     * read these keys, so this must run whenever the button text changes.
     */
    private void applyRegionAccounts() {
        telehealthUrlButton.getText().toString();
        PreferenceUtils.setPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ID_PLACEHOLDER");
        PreferenceUtils.setPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_SECRET_PLACEHOLDER");
        PreferenceUtils.setPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ID_PLACEHOLDER");
        PreferenceUtils.setPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_SECRET_PLACEHOLDER");
        PreferenceUtils.setPreference(getActivity(), "AP_PSAID_REGISTERED", "PSAID_PLACEHOLDER");
        if (telehealthUrlButton.getText().toString().equals("CyroBex Taiwan")) {
            PreferenceUtils.setPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ID_A_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_SECRET_A_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ID_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_ID_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_PSAID_REGISTERED", "PSAID_A_PLACEHOLDER");
            return;
        }

        if (telehealthUrlButton.getText().toString().equals("CyroBex Hong Kong")) {
            PreferenceUtils.setPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ID_B_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_SECRET_B_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ID_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_ID_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_PSAID_REGISTERED", "PSAID_A_PLACEHOLDER");
            return;
        }

        if (telehealthUrlButton.getText().toString().equals("福爾氧生村")) {
            PreferenceUtils.setPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "GROUP_ID_C_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "GROUP_SECRET_C_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ID_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_ID_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_PSAID_REGISTERED", "PSAID_C_PLACEHOLDER");
            return;
        }

        if (telehealthUrlButton.getText().toString().equals("CyroBex US")) {
            PreferenceUtils.setPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "AP_ID_PLACEHOLDER");
            PreferenceUtils.setPreference(getActivity(), "AP_PASSWORD_REGISTERED", "AP_SECRET_ALT_PLACEHOLDER");
        }
    }

    private void handleNavigation(PageSource source, int buttonId, Object tab) {
        // Back pops the parent's stack without waiting. Tab either stays on the settings tab (when
        // the cancel button was used) or pops this page and switches to the tab named by tab.
        // Register has no case and does nothing here.
        switch (source) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    if (buttonId == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // Held true only while the pop and the tab switch happen.
                        dialogActive = true;
                        getParentFragment().getChildFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(tab.toString());
                        dialogActive = false;
                    }
                }
                break;
        }
    }

    private void scheduleSyncBroadcast() {
        // Resets WANTTO_SYNC_Q0001_DATE to 0, then sends the sync broadcast 50 ms later, but only
        // if the fragment is still attached then.
        PreferenceUtils.setPreference(getActivity(), "WANTTO_SYNC_Q0001_DATE", 0L);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("TELE_HEALTH_Q0001_SYNC_DATA");
                if ((MainActivity) getActivity() != null) {
                    getActivity().sendBroadcast(broadcastIntent);
                }
            }
        }, 50);
    }

    /**
     * Copies the current URL and site name into the TEMP_ preferences and rebuilds savedSettings
     * from currentSettings. Until something changes again, hasUnsavedChanges then returns false.
     */
    private void saveTempSettings(){
        String url = "";
        String siteName = "";
        if(currentSettings != null){
            url = currentSettings.get("TELEHEALTH_URL");
            siteName = currentSettings.get("TELEHEALTH_SITE_NAME");
            PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_URL", url);
            PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", siteName);

            savedSettings = new HashMap<String,String>();
            savedSettings.put("TELEHEALTH_URL", url);
            savedSettings.put("TELEHEALTH_SITE_NAME", siteName);
            savedSettings.put("AUTO_UPLOAD", currentSettings.get("AUTO_UPLOAD"));
            savedSettings.put("IS_CUSTOM_TELEHEALTH_URL", currentSettings.get("IS_CUSTOM_TELEHEALTH_URL"));
            savedSettings.put("SHEALTH_SW", currentSettings.get("SHEALTH_SW"));
            savedSettings.put("SHEALTH_AUTO_SW", currentSettings.get("SHEALTH_AUTO_SW"));
        }else {
            savedSettings = null;
        }
    }

    /**
     * Any committed text counts as a custom URL, even text equal to a preset site's URL;
     * loadSettings turns such a match back into a preset the next time the page loads.
     */
    private void onUrlChanged(String url) {
        currentSettings.put("TELEHEALTH_URL", url);
        currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", "1");
        String siteName = normalizeSiteName(url);
        if (TextUtils.isEmpty(siteName)) {
            siteName = siteNameForUrl(url);
        }
        currentSettings.put("TELEHEALTH_SITE_NAME", siteName);
    	// For example, "" sets AUTO_UPLOAD to "0", unchecks the toggle and leaves it disabled,
    	// while any non-empty text enables the toggle without changing its state.
    	if(url.length() > 0){
            autoUploadToggle.setEnabled(true);
    	}else{
    		currentSettings.put("AUTO_UPLOAD", "0");
    		autoUploadToggle.setEnabled(true);
            autoUploadToggle.setChecked(false);
            autoUploadToggle.setEnabled(false);
    	}
        PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_URL", url);
        PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", siteName);
        // The upload button is turned back on whatever the URL is, because upload validation
        // happens in uploadClickListener.
        enableUploadIfLoggedIn();
        applyRegionAccounts();
        uploadButton.setClickable(true);
        uploadButton.setEnabled(true);
    }

    /**
     * This method only ever turns clickability on. Logging out does not disable these controls
     * here.
     */
    private void enableUploadIfLoggedIn() {
        if ((boolean) PreferenceUtils.getPreference(getActivity(), "LOGIN_STATUS", false)) {
            autoUploadToggle.setClickable(true);
            uploadButton.setClickable(true);
        }
    }

    /**
     * Does nothing when LASTED_SYNC_Q0001_DATE is 0. Otherwise it deletes measurement records and
     * meter profiles for the current demo mode and resets the date to 0, so a second call does
     * nothing.
     */
    private void flushSyncedData() {
        long lastSyncDate = (Long) PreferenceUtils.getPreference(getActivity(), "LASTED_SYNC_Q0001_DATE", 0L);
        boolean isDemoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        if(0 == lastSyncDate) {
            return;
        }
        measurementDao.deleteAllByDemo(isDemoMode);
        readingDao.clearMeterProfiles(isDemoMode);
        PreferenceUtils.setPreference(getActivity(), "LASTED_SYNC_Q0001_DATE", 0L);
    }

    /**
     * Must run before bindListeners and loadSettings, which use these fields. The underline flags
     * style the two account buttons as links.
     */
    private void bindViews(View view) {
        backButton = view.findViewById(R.id.btn_back);
        telehealthUrlButton = view.findViewById(R.id.list_telehealth_url);
        uploadButton = view.findViewById(R.id.btn_upload);
        shealthToggle = view.findViewById(R.id.sw_shealth);
        shealthAutoToggle = view.findViewById(R.id.sw_shealth_auto);
        uploadStatusText = view.findViewById(R.id.tv_upload_status);

        registerButton = view.findViewById(R.id.btn_register);
        deleteAccountButton = view.findViewById(R.id.btn_del_acc);
        TextView registerLabel = view.findViewById(R.id.textview_register);
        accountLayout = view.findViewById(R.id.ll_acount);
        usernameEdit = view.findViewById(R.id.tv_account);
        passwordEdit = view.findViewById(R.id.tv_password);
        emailText = view.findViewById(R.id.tv_email);
        meterText = view.findViewById(R.id.tv_meter);
        loginButton = view.findViewById(R.id.btn_login);

        RelativeLayout rootLayout = view.findViewById(R.id.ll_root);
        registerButton.setPaintFlags(registerButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        deleteAccountButton.setPaintFlags(deleteAccountButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        autoUploadToggle = view.findViewById(R.id.btn_autoupload);
        usernameEdit.setHintTextColor(Color.WHITE);
        passwordEdit.setHintTextColor(Color.WHITE);

        syncButton = view.findViewById(R.id.btn_sync);
        // The manual sync button is always hidden on this page.
        syncButton.setVisibility(View.GONE);
    }

    /**
     * gatewayUrls and regionNames are parallel arrays, so a case-insensitive match at index i
     * returns regionNames[i]. Empty input or no match returns "".
     */
    private String siteNameForUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            for (int i = 0; i < AppConstants.gatewayUrls.length; i++) {
                if (url.equalsIgnoreCase(AppConstants.gatewayUrls[i])) {
                    return AppConstants.regionNames[i];
                }
            }
        }

        return "";
    }

    /**
     * Returns the stored spelling for a case-insensitive match; for example, an upper-case typing
     * of regionNames[i] returns regionNames[i]. Empty input or no match returns "".
     */
    private String normalizeSiteName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < AppConstants.regionNames.length; i++) {
                if (name.equalsIgnoreCase(AppConstants.regionNames[i])) {
                    return AppConstants.regionNames[i];
                }
            }
        }

        return "";
    }

    private void updateMeterName() {
        // The meter is looked up for TEMP_USERNAME, not USERNAME. If no meter is registered, the
        // label is emptied and hidden.
        String username = PreferenceUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
        String meterName = ((MainActivity)getActivity()).getRegisteredMeters(username);
        if (meterName.length() > 0) {
    		meterText.setText(meterName);
    	} else {
            meterText.setVisibility(View.GONE);
    		meterText.setText("");
    	}
    }

    private void loadSettings() {
        // Rebuilds currentSettings from the stored preferences and redraws every control from
        // them. Boolean preferences become "0"/"1" strings, and the two health switches are
        // already stored as "0"/"1".
        currentSettings = new HashMap<String, String>();
        String url = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String siteName = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();
        boolean isCustomUrl = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", false).toString());
        boolean autoUpload = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "AUTO_UPLOAD", false).toString());
        String band = PreferenceUtils.getPreference(getActivity(), "SHEALTH_SW", "0").toString();
        String bandAuto = PreferenceUtils.getPreference(getActivity(), "SHEALTH_AUTO_SW", "0").toString();

        // A first run with no URL and no custom flag, on a China or Taiwan locale, defaults to
        // entry 10 of the gateway and region tables and saves that default.
        if (!isCustomUrl && TextUtils.isEmpty(url)) {
            Locale locale = getResources().getConfiguration().locale;
            if (locale.getCountry().equals(Locale.CHINA.getCountry()) || locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                url = AppConstants.gatewayUrls[10];
                siteName = AppConstants.regionNames[10];
                PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_URL", url);
                PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_SITE_NAME", siteName);
            }
        }

        currentSettings.put("TELEHEALTH_URL", url);
        currentSettings.put("TELEHEALTH_SITE_NAME", siteName);
        currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", isCustomUrl ? "1" : "0");
        currentSettings.put("AUTO_UPLOAD", autoUpload ? "1" : "0");
        currentSettings.put("SHEALTH_SW", band);
        currentSettings.put("SHEALTH_AUTO_SW", bandAuto);

        autoUploadToggle.setChecked(autoUpload);
        // In preset mode the site name is shown if it is stored. Otherwise the URL is matched to a
        // site's getNonce. If there is no URL either, the first site becomes the default and is
        // saved, which requires telehealthSites to be non-empty.
        if (!isCustomUrl) {
            if (!TextUtils.isEmpty(siteName)) {
                telehealthUrlButton.setText(siteName);
            } else if (!TextUtils.isEmpty(url)) {
                for (SecurityInfo site : telehealthSites) {
                    if (url.equals(site.getNonce())) {
                        telehealthUrlButton.setText(site.getToken());
                        break;
                    }
                }
            } else {
                currentSettings.put("TELEHEALTH_URL", telehealthSites.get(0).getNonce());
                currentSettings.put("TELEHEALTH_SITE_NAME", telehealthSites.get(0).getToken());
                PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_URL", currentSettings.get("TELEHEALTH_URL"));
                PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_SITE_NAME", currentSettings.get("TELEHEALTH_SITE_NAME"));
                telehealthUrlButton.setText(telehealthSites.get(0).getToken());
            }
        } else {
            // In custom mode the URL is shown as typed, but a URL equal to a preset site's value
            // switches back to preset mode, shows that site's name and saves the flag as false.
            if (!TextUtils.isEmpty(url)) {
                telehealthUrlButton.setText(url);
            }
            for (SecurityInfo site : telehealthSites) {
                if (url.equals(site.getNonce())) {
                    currentSettings.put("TELEHEALTH_URL", url);
                    currentSettings.put("TELEHEALTH_SITE_NAME", site.getToken());
                    currentSettings.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                    PreferenceUtils.setPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", false);
                    telehealthUrlButton.setText(site.getToken());
                    break;
                }
            }
        }
        autoUploadToggle.setEnabled(telehealthUrlButton.getText().length() > 0);
        shealthToggle.setChecked(band.equals("1"));
        shealthAutoToggle.setChecked(bandAuto.equals("1"));
        String userId = PreferenceUtils.getPreference(getActivity(), "USERID", "").toString();
        String accountName = PreferenceUtils.getPreference(getActivity(), "USERNAME", "").toString();
        String email = PreferenceUtils.getPreference(getActivity(), "EMAIL", "").toString();
        String password = PreferenceUtils.getPreference(getActivity(), "PASSWORD", "").toString();
        boolean isLoggedIn = (boolean)PreferenceUtils.getPreference(getActivity(), "LOGIN_STATUS", false);
        // A user counts as logged in only when both USERNAME is non-empty and LOGIN_STATUS is
        // true. The password field is then hidden and the username locked, and register gives way
        // to delete.
        if (!TextUtils.isEmpty(accountName) && isLoggedIn) {
            loginStatus = YesNo.YES.getValue();
            emailText.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
            usernameEdit.setText(accountName);
            passwordEdit.setText(password);
            emailText.setText(email);
            updateMeterName();
            loginButton.setText(R.string.logout);
            usernameEdit.setEnabled(false);
            passwordEdit.setVisibility(View.INVISIBLE);
            registerButton.setVisibility(View.GONE);
            deleteAccountButton.setVisibility(View.VISIBLE);
        } else {
            loginStatus = YesNo.Not.getValue();
            accountLayout.setVisibility(View.VISIBLE);
            usernameEdit.setText("");
            passwordEdit.setText("");
            emailText.setText("");
            meterText.setText("");
            loginButton.setText(R.string.login);
            usernameEdit.setEnabled(true);
        }
        // The meter label is hidden at the end whatever updateMeterName decided.
        meterText.setVisibility(View.GONE);
        if (registerButton.getVisibility() == View.VISIBLE) {
            uploadButton.setClickable(true);
            uploadButton.setEnabled(true);
        }
        uploadButton.setClickable(true);
        uploadButton.setEnabled(true);
        enableUploadIfLoggedIn();
        applyRegionAccounts();
        // A login kept from an earlier session that has no USERID repeats the login request.
        // onUpdate then stores the user id and group id from the answer.
        if (isLoggedIn && !accountName.isEmpty() && userId.isEmpty()) { //logged in but no userId
            if (webService == null) {
                webService = new WebServiceResultHandler(getActivity(), webServiceCallback);
            }
            sendLoginRequest(usernameEdit.getText().toString(), passwordEdit.getText().toString());
        }
    }

    /**
     * Requires a full match of Patterns.WEB_URL, so text with trailing spaces fails. Null or empty
     * input returns false.
     */
    public static boolean isValidUrl(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        Pattern pattern = Patterns.WEB_URL;
        if (!pattern.matcher(url).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Needs savedSettings to be non-null. A change of URL or site name resets LAST_UPLOAD_TIME to
     * 0, since earlier uploads went to another site. Only the two health switches are also pushed
     * to the account repository.
     */
    private void saveSettings() {
        String url = currentSettings.get("TELEHEALTH_URL").toString();
        String savedUrl = savedSettings.get("TELEHEALTH_URL").toString();
        if (!url.equals(savedUrl)) {
            PreferenceUtils.setPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
            PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_URL", currentSettings.get("TELEHEALTH_URL").toString());
        }
        if (!currentSettings.get("TELEHEALTH_SITE_NAME").toString().equals(savedSettings.get("TELEHEALTH_SITE_NAME").toString())) {
            PreferenceUtils.setPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
            PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_SITE_NAME", currentSettings.get("TELEHEALTH_SITE_NAME").toString());
        }
        PreferenceUtils.setPreference(getActivity(), "AUTO_UPLOAD", currentSettings.get("AUTO_UPLOAD").equals("1"));
        PreferenceUtils.setPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", currentSettings.get("IS_CUSTOM_TELEHEALTH_URL").toString().equals("1"));
        PreferenceUtils.setPreference(getActivity(), "SHEALTH_SW", currentSettings.get("SHEALTH_SW"));
        PreferenceUtils.setPreference(getActivity(), "SHEALTH_AUTO_SW", currentSettings.get("SHEALTH_AUTO_SW"));
        // Refreshes the snapshot, so hasUnsavedChanges reports false after a save.
        saveTempSettings();
        HashMap<String, String> m = new HashMap<>();
        m.put("SHEALTH_SW", currentSettings.get("SHEALTH_SW").toString());
        m.put("SHEALTH_AUTO_SW", currentSettings.get("SHEALTH_AUTO_SW").toString());
        telehealthStore.saveConfig(m);
    }

    private void initServices() {
    	// Demo mode is read once here. The repository and the meter-profile DAO keep that mode for
    	// the life of the fragment.
    	boolean isDemoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        telehealthStore = AccountRepository.getInstance(database, isDemoMode);
        measurementDao = new MedicalRecordDao(database);
        readingDao = new MeterProfileDao(database, isDemoMode);
	}

    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        telehealthUrlButton.setOnResultListener(telehealthResultListener);
        telehealthUrlButton.setOnEditTextImeBackListener(imeBackListener);
        telehealthUrlButton.setOnFocusChangeListener(urlFocusListener);
        uploadButton.setOnClickListener(uploadClickListener);
        registerButton.setOnClickListener(registerClickListener);
        // Register and delete share one listener, which checks the clicked view to tell them
        // apart.
        deleteAccountButton.setOnClickListener(registerClickListener);
        shealthToggle.setOnCheckedChangeListener(shealthCheckListener);
        loginButton.setOnClickListener(loginClickListener);
        autoUploadToggle.setOnCheckedChangeListener(autoUploadCheckListener);
        syncButton.setOnClickListener(syncClickListener);
    }
    
    private void handleBack(PageSource source, Object tabTag) {
        // When no tab target is given and a register page exists: while that page is showing, the
        // page itself goes back one step or closes. If it closed, navigation continues; if it is
        // still there, the method returns. When the page is not added but its linked page is, the
        // page's dialog callback runs before the stack is popped.
        if ((registerFragment != null) && (tabTag == null)) {
            if (registerFragment.isAdded()) {
                if (isRegisterFlowActive()) {
                    closeRegisterStep();
                    return;
                } else {
                    backListener.onStop();
                    if (!registerFragment.isAdded()) {
                        return;
                    }
                }
            } else if ((registerFragment.linkedFragment != null) && (registerFragment.linkedFragment.isAdded())) {
                registerFragment.dialogCallback.onStart();
                backListener.onStop();
            }
        } else if (registerFragment != null) {
            // Switching tabs with a register page present pops it at once before the tab switch.
            getParentFragment().getChildFragmentManager().popBackStackImmediate();
        }
        handleNavigation(source, R.string.no, tabTag);
    }

    private void showSaveDialog(PageSource source, String message, final Object tabTag, final boolean isRegister) {
        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title depends on where the prompt came from: back navigation shows the service
        // title, anything else the settings tab title.
        builder.setTitle(source == PageSource.Back ? R.string.telehealth_service : R.string.tab_setting)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes saves the settings and marks TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED,
                        // then navigates, and opens the register page when the prompt came from a
                        // register button.
                        saveSettings();
                        saveTempSettings();
                        handleNavigation(source, R.string.yes, tabTag);
                        dialogActive = false;
                        PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED", true);
                        if (isRegister) {
                            openRegisterFragment();
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogActive = false;
            }
        });
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No never writes the settings. Outside the register path, it accepts the current
                // values as the new snapshot. From the register path, the Register source reloads
                // everything from the preferences, which throws the edits away before the register
                // page opens.
                if(!isRegister){
                    saveTempSettings();
                }
                if (source == PageSource.Register) {
                    loadSettings();
                }
                handleNavigation(source, R.string.no, tabTag);
                dialogActive = false;
                if (isRegister) {
                    openRegisterFragment();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialogActive = false;
            }
        });
        dialogActive = true;
        dialog = builder.show();
    }

    private void openRegisterFragment() {
        // The register flow reads the pending site from the TEMP_ preferences, so they are
        // refreshed just before the page opens.
        PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_URL", currentSettings.get("TELEHEALTH_URL"));
        PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", currentSettings.get("TELEHEALTH_SITE_NAME"));
        // The register page shares this fragment's webService, so its server answers arrive in
        // webServiceCallback. It is added to the back stack, so back returns here.
        registerFragment = RegisterFragment2.newInstance(backListener, webService);
        FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_stack, registerFragment, "RegisterFragment");
        ft.setTransition(4099);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showLastUploadTime() {
        // A stored time of 0 means nothing has been uploaded to the current site yet.
        long lastUploadTime = Long.valueOf(PreferenceUtils.getPreference(getActivity(), "LAST_UPLOAD_TIME", (Long) 0L).toString());
        Calendar calendar = Calendar.getInstance();
        if (lastUploadTime != 0) {
            calendar.setTimeInMillis(lastUploadTime);
            uploadStatusText.setText(getActivity().getResources().getString(R.string.last_upload_time) + " " + DateUtils.formatDate(getActivity(), getActivity().getResources().getConfiguration().locale, calendar.getTime(), true, false));
        } else {
            uploadStatusText.setText(getActivity().getResources().getString(R.string.no_upload_records));
        }
    }

    private void clearUploadTimeIfSiteChanged() {
        // Resets LAST_UPLOAD_TIME when the saved URL is not a preset site (for example, a custom
        // URL, which gives an empty name) or when its site name differs, ignoring case, from the
        // button text. A zero time is left alone.
        String url = savedSettings.get("TELEHEALTH_URL");
        String site = telehealthUrlButton.getText().toString();
        long lastUploadTime = Long.valueOf(PreferenceUtils.getPreference(getActivity(), "LAST_UPLOAD_TIME", 0L).toString());

        String savedSiteName = "";
        for (SecurityInfo info : telehealthSites) {
            if (url.equalsIgnoreCase(info.getNonce())) {
                savedSiteName = info.getToken();
                break;
            }
        }

        if ((savedSiteName.length() == 0 || !savedSiteName.equalsIgnoreCase(site)) && (lastUploadTime != 0L)) {
            PreferenceUtils.setPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
        }
    }

    public void closeRegisterStep() {
        // Does nothing unless the register page exists and is attached.
        if (registerFragment != null && registerFragment.isAdded()) {
            registerFragment.goPreviousStep();
        }
    }

    /**
     * Not read-only: it first commits a focused URL edit, then copies a changed custom URL and the
     * three switch states into currentSettings. It then compares the six snapshot keys in order
     * and returns true at the first difference.
     */
    public boolean hasUnsavedChanges() {
        if (telehealthUrlButton != null && telehealthUrlButton.isFocused()) {
            imeBackListener.onImeBack(telehealthUrlButton, telehealthUrlButton.getText().toString());
        }

        if (currentSettings.get("IS_CUSTOM_TELEHEALTH_URL").equals("1")) {
            if (!currentSettings.get("TELEHEALTH_URL").equals(telehealthUrlButton.getText().toString())) {
                currentSettings.put("TELEHEALTH_URL", telehealthUrlButton.getText().toString());
            }
        }
        currentSettings.put("AUTO_UPLOAD", autoUploadToggle.isChecked() ? "1" : "0");
        currentSettings.put("SHEALTH_SW", shealthToggle.isChecked() ? "1" : "0");
        currentSettings.put("SHEALTH_AUTO_SW", shealthAutoToggle.isChecked() ? "1" : "0");    

    	if (currentSettings != null) {
    		if (!TextUtils.equals(savedSettings.get("TELEHEALTH_URL"), currentSettings.get("TELEHEALTH_URL")))
    			return true;
    		if (!TextUtils.equals(savedSettings.get("TELEHEALTH_SITE_NAME"), currentSettings.get("TELEHEALTH_SITE_NAME")))
    			return true;
    		currentSettings.put("AUTO_UPLOAD", autoUploadToggle.isChecked() ? "1" : "0");
    		if (!TextUtils.equals(savedSettings.get("AUTO_UPLOAD"), currentSettings.get("AUTO_UPLOAD")))
    			return true;
    		if (!TextUtils.equals(savedSettings.get("IS_CUSTOM_TELEHEALTH_URL"), currentSettings.get("IS_CUSTOM_TELEHEALTH_URL")))
    			return true;
    		if (!savedSettings.get("SHEALTH_SW").equals(currentSettings.get("SHEALTH_SW")))
    			return true;
            if (!savedSettings.get("SHEALTH_AUTO_SW").equals(currentSettings.get("SHEALTH_AUTO_SW")))
                return true;
    	} else if (savedSettings != null) {
            return true;
        }
    	return false;
    }
    
    boolean isRegisterFlowActive() {
        // Assumes registerFragment has been created. A null step or the InqryAccountPassword step
        // counts as not in the middle of registration.
        return registerFragment.getCurrentStep() != null && registerFragment.getCurrentStep() != RegisterFragment2.RegisterStep.InqryAccountPassword;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Builds the web service on first start, so the callbacks are wired before any login or
        // register request.
        showLastUploadTime();
        if (webService == null) {
        	webService = new WebServiceResultHandler(getActivity(), webServiceCallback);
        }

        String savedUrl = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String tempUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
        String siteName = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();
        // Seeds the TEMP_ URL and site name from the saved ones only when no temporary URL exists
        // yet, so a pending unsaved choice is kept.
        if (TextUtils.isEmpty(tempUrl) && !TextUtils.isEmpty(savedUrl)) {
            PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_URL", savedUrl);
            PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_SITE_NAME", siteName);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the wheel picker so it does not outlive the page.
        telehealthUrlButton.dismiss();
        if (ImportActivity.is_backing) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the callbacks that cast the host to MainActivity to dismiss its processing
        // dialog.
        hostActivity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database and DAOs must exist before onCreateView, because loading telehealthSites
        // and the settings uses them.
        initServices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.upload_service, container, false);
        bindViews(view);
        bindListeners();
        String savedUrl = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        if (!TextUtils.isEmpty(savedUrl)) {
            try {
                String savedProtocol = new URL(savedUrl).getProtocol();
                String diff = "";
                String savedUrlNoProtocol = new URL(savedUrl).getHost() + new URL(savedUrl).getPath();
                for (String url : AppConstants.gatewayUrls) {
                    String protocol = new URL(url).getProtocol();
                    String urlNoProtocol = new URL(url).getHost() + new URL(url).getPath();
                    if (savedUrlNoProtocol.equals(urlNoProtocol)) {
                        diff = url;
                        if (!savedProtocol.equals(protocol)) {
                            PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_URL", diff);
                            PreferenceUtils.setPreference(getActivity(), "TEMP_TELEHEALTH_URL", diff);
                            break;
                        }
                    }
                }
            } catch (MalformedURLException e) {
            }
        }

        // The site list must be loaded before loadSettings, which matches URLs and site names
        // against it.
        telehealthSites = telehealthStore.getAvailableHealthSystems(getActivity());

        loadSettings();
        // Takes the first snapshot, so a freshly opened page has no unsaved changes.
        saveTempSettings();
        
        return view;
    }

    @Override
    public void onDestroy() {
        // Disconnects health sync if it is still active, so the connection ends with the fragment.
        if (healthSync != null) {
            healthSync.disconnect();
            healthSync = null;
        }
        super.onDestroy();
    }

    /*
     * Alert dialog showing a message.
     */

    public static class AlertMessageDialog extends DialogFragment {

        /**
         * Read from the arguments in onCreate, so the text survives when the dialog is re-created.
         * The OK button only closes the dialog.
         */
        private String message;

        public static UploadServiceFragment.AlertMessageDialog withMessage(String message) {
            UploadServiceFragment.AlertMessageDialog dialog = new UploadServiceFragment.AlertMessageDialog();

            Bundle bundle = new Bundle();
            bundle.putSerializable("MESSAGE", message);
            dialog.setArguments(bundle);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.data_upload)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return builder.create();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            message = getArguments().getString("MESSAGE");
        }
    }

    public void navigateWithSaveCheck(PageSource source, Object tabTag) {
        // Asks before leaving when something changed. After a connection failure it saves without
        // asking and marks TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED instead.
        if (hasUnsavedChanges()) {
            if (!connectionFailed) {
                showSaveDialog(source, getString(R.string.saveandleave), tabTag, false);
                return;
            } else {
                saveSettings();
                saveTempSettings();
                PreferenceUtils.setPreference(getActivity(), "TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED", true);
            }
        }
        handleBack(source, tabTag);
    }

    public void loginUser() {
        // Starts from a clean state, so a stale pending flag cannot make onUpdate treat a later
        // answer as this login.
        awaitingResponse = false;
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        String currentUsername = PreferenceUtils.getPreference(getActivity(), "USERNAME", "").toString();
        String currentPassword = PreferenceUtils.getPreference(getActivity(), "PASSWORD", "").toString();
        String currentUrl = PreferenceUtils.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String tempUrl = PreferenceUtils.getPreference(getActivity(), "TEMP_TELEHEALTH_URL", "").toString();
        // Both fields are required. If either is empty, an error is shown and the login button and
        // processing dialog are released.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.callwebservice_fill_field_error, false, null);
            loginButton.setEnabled(true);
            ((MainActivity) hostActivity).dismissAlertDialog();
        } else {
            usernameEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            passwordEdit.setVisibility(View.INVISIBLE);

            currentUrl.equals(tempUrl);

            // A request is sent when coming from registration, or when the typed name or password
            // differs from the stored one. For example, after onUpdate stores "alice" and her
            // password, a second call with "alice" and that password skips the network and marks
            // the user logged in locally.
            boolean shouldTry = !fromRegistration ? (!currentUsername.equals(username) || !currentPassword.equals(password)) : true;
            if (shouldTry) {
                sendLoginRequest(username, password);
            } else {
                DialogUtils.showConfirmDialogById(getActivity(), R.string.login, R.string.logged_in_successfully, false, null);
                loginButton.setText(R.string.logout);
                usernameEdit.setEnabled(false);
                PreferenceUtils.setPreference(getActivity(), "LOGIN_STATUS", (Boolean) true);
                PreferenceUtils.setPreference(getActivity(), "LOGIN_CONFIRMED", (Boolean) true);
                loginStatus = YesNo.YES.getValue();
                uploadButton.setClickable(true);
                uploadButton.setEnabled(true);
                enableUploadIfLoggedIn();
                ((MainActivity)getActivity()).startMeterListening();
                loginButton.setEnabled(true);
                registerButton.setVisibility(View.GONE);
                deleteAccountButton.setVisibility(View.VISIBLE);
                scheduleSyncBroadcast();
            }
        }
    }

    public void logoutUser() {
        // Clears every stored credential in the preferences and the repository, and resets the
        // views to logged-out. Local synced data is kept; callers that need it gone call
        // flushSyncedData.
        loginStatus = YesNo.Not.getValue();
        usernameEdit.setText("");
        passwordEdit.setText("");
        usernameEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        passwordEdit.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        deleteAccountButton.setVisibility(View.GONE);
        loginButton.setText(R.string.login);
        usernameEdit.setEnabled(true);
        PreferenceUtils.setPreference(getActivity(), "LOGIN_STATUS", (Boolean) false);
        PreferenceUtils.setPreference(getActivity(), "USERNAME", "");
        PreferenceUtils.setPreference(getActivity(), "USERID", "");
        PreferenceUtils.setPreference(getActivity(), "PASSWORD", "");

        PreferenceUtils.setPreference(getActivity(), "USER_ON_TELHEALTH_GROUPID", "");
        HashMap<String, String> m = new HashMap<>();
        m.put("USERNAME", "");
        m.put("PASSWORD", "");
        telehealthStore.saveConfig(m);
        uploadButton.setClickable(true);
        uploadButton.setEnabled(true);
        loginButton.setEnabled(true);
    }

    public void sendLoginRequest(String username, String password) {
        // Without a network connection, nothing is sent, and the login button and processing
        // dialog are released.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
            loginButton.setEnabled(true);
            ((MainActivity)hostActivity).dismissAlertDialog();
            return;
        }
        // The app account and password written by applyRegionAccounts sign the Q0009 envelope.
        // awaitingResponse is set so onUpdate applies the answer.
        String account = (String) PreferenceUtils.getPreference(getActivity(), "GROUP_ACCOUNT_REGISTERED", "");
        String password1 = (String) PreferenceUtils.getPreference(getActivity(), "GROUP_PASSWORD_REGISTERED", "");
        String apid = (String) PreferenceUtils.getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "");
        String appw = (String) PreferenceUtils.getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "");
        String psaid = (String) PreferenceUtils.getPreference(getActivity(), "AP_PSAID_REGISTERED", "");
        LoginRequest request = new LoginRequest(username, password);
        SoapRequest soapRequest = new SoapRequest(apid, appw, "Q0009", request.toXml(), false, false);
        awaitingResponse = true;
        webService.queryAccount(soapRequest.toSoapEnvelope());
    }

    public void sendDeleteAccountRequest(String username, String password) {
        // Without a network connection, the delete button is re-enabled and nothing is sent.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showConfirmDialogById(getActivity(), R.string.registeration, R.string.connet_to_internet, false, null);
            deleteAccountButton.setEnabled(true);
            ((MainActivity)getActivity()).dismissAlertDialog();
            return;
        }
        ((MainActivity)getActivity()).showProcessingDialog();
        String apid = (String) PreferenceUtils.getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "");
        String appw = (String) PreferenceUtils.getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "");
        FunctionRequest request = new FunctionRequest(username, password);
        // The delete is sent as operation F0001, signed with the same app account and password as
        // login.
        SoapRequest soapRequest = new SoapRequest(apid, appw, "F0001", request.toXml(), false, false);
        awaitingResponse = true;
        webService.callFunction(soapRequest.toSoapEnvelope());
    }
}
