package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.bluetooth.scan.DeviceIdStore;
import app.bundle.result.Callback;
import app.bundle.result.Cancellable;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.Calendar;
import java.util.Locale;

public class AboutFragment extends Fragment {

    /**
     * Set just before the confirm dialog is shown and cleared by each of its outcomes;
     * handleAction also holds it true around a tab switch.
     */
    public boolean dialogPending;

    private ImageButton backButton;
    private ToggleButton demoSwitch;
    private ToggleButton autoDeleteSwitch;
    private TextView aboutText;
    private Button resetButton;
    private Button deleteShealthButton;
    private Button demoButton;
    private LinearLayout buttonLayout;
    private TextView privacyPolicyText;
    private TextView uuidText;

    /**
     * Baseline values from the last load or save; hasUnsavedChanges compares the switches against
     * these, so they must be updated whenever the preferences are written.
     */
    private boolean savedDemoMode;
    private boolean savedAutoDelete;
    /**
     * The most recently shown confirm dialog, kept so that dismissDialog can close it later.
     */
    private AlertDialog dialog;
    /**
     * Back goes through navigate rather than popping directly, so unsaved toggle changes get the
     * confirm dialog first.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigate(PageSource.Back, null);
        }
    };

    /**
     * Non-null only while a delete connection is open; the delete click checks it so that a second
     * tap does not open a second connection.
     */
    private SamsungHealthSync dataTask;
    private SamsungHealthSync.ConnectionListener taskListener = new SamsungHealthSync.ConnectionListener() {

        @Override
        public void onError() {
            if (dataTask != null) {
                dataTask.disconnect();
                dataTask = null;
            }
        }

        // Once connected, deletion is requested with taskCallback, and the task is then
        // disconnected and dropped so the next click starts a fresh connection.
        @Override
        public void onReady() {
            dataTask.deleteAllRecords(taskCallback);
            if (dataTask != null) {
                dataTask.disconnect();
                dataTask = null;
            }
        }

        // A permission result ends the connection without deleting anything, so the user has to
        // tap delete again to retry.
        @Override
        public void onPermissionResult() {
            if (dataTask != null) {
                dataTask.disconnect();
                dataTask = null;
            }
        }
    };
    /**
     * Receives the Cancellable handed back by the deletion request and cancels it straight away.
     */
    private Callback<Cancellable> taskCallback = new Callback<Cancellable>() {

        @Override
        public void onResult(Cancellable result) {
            result.cancel();
        }
    };

    private View.OnClickListener deleteShealthListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap is ignored while a previous task is still connected.
            if (dataTask == null) {
                SQLiteDatabase database = DbHelper.getInstance(getActivity()).getDatabase();
                dataTask = new SamsungHealthSync(getActivity(), database, taskListener);
                dataTask.connect();

            }
        }
    };

    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the stored account and meter, then applies the demo mode setting again.
            PreferenceUtils.setPreference(getActivity(), "USERID", "");
            PreferenceUtils.setPreference(getActivity(), "USERNAME", "");
            PreferenceUtils.setPreference(getActivity(), "PASSWORD", "");
            PreferenceUtils.setPreference(getActivity(), "METER", "");

            ((MainActivity) (getActivity())).getFragmentCache().refreshDemoMode(getActivity());

            // The cast makes the stored value a long -1 rather than an int.
            PreferenceUtils.setPreference(getActivity(), "DEMO_UPDATED_DATE", (long) (-1));
        }
    };

    /**
     * Performs the same demo refresh as reset but leaves the account, password and meter
     * preferences untouched.
     */
    private View.OnClickListener demoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) (getActivity())).getFragmentCache().refreshDemoMode(getActivity());
            PreferenceUtils.setPreference(getActivity(), "DEMO_UPDATED_DATE", (long) (-1));
        }
    };
    private View.OnClickListener aboutToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INVISIBLE hides the buttons but keeps their space, so tapping the about text shows
            // or hides them without the layout shifting.
            buttonLayout.setVisibility(buttonLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    };

    public AboutFragment() {
    }

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();

         return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.about, container, false);
        // Views must be bound before listeners are attached and settings are loaded, because both
        // of those steps use the view fields.
        bindViews(rootView);

        // Set the fragment's components event handlers
        setClickListeners();

        // Initialise your components here
        loadSettings();

        return rootView;
    }

    /**
     * The connection is closed so it does not outlive the visible page. The dialog is dismissed
     * here only when ImportActivity.is_backing is set; otherwise it stays open across the stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (dataTask != null) {
            dataTask.disconnect();
            dataTask = null;
        }
        if(ImportActivity.is_backing){
            dismissDialog();
        }
    }

    /**
     * Acts only when a dialog exists and is still pending, and it clears the flag, so a second
     * call does nothing.
     */
    public void dismissDialog(){
        if(dialog != null && dialogPending) {
            dialog.dismiss();
            dialogPending = false;
        }
    }

    private void bindViews(View v) {
        backButton = v.findViewById(R.id.btn_back);
        demoSwitch = v.findViewById(R.id.sw_demo);
        autoDeleteSwitch = v.findViewById(R.id.sw_auto_del);
        aboutText = v.findViewById(R.id.about);
        resetButton = v.findViewById(R.id.reset);
        deleteShealthButton = v.findViewById(R.id.delete_shealth);
        demoButton = v.findViewById(R.id.demo);
        buttonLayout = v.findViewById(R.id.button_layout);
        privacyPolicyText = v.findViewById(R.id.tv_privacy_policy);
        uuidText = v.findViewById(R.id.tv_uuid);
    }

    private String buildCopyright() {
        Locale locale = getActivity().getResources().getConfiguration().locale;
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        return Html.fromHtml(String.format(getActivity().getString(R.string.copyright),
                year, getAppVersionName(getActivity()), getAppVersionCode())).toString();
    }

    /**
     * Reads this app's own package info; if the package cannot be found, the result is an empty
     * string.
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to an empty name
        }

        return versionName;
    }

    /**
     * Works like getAppVersionName but needs an attached activity; -1 means the package info could
     * not be read.
     */
    public int getAppVersionCode() {
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();

        int versionCode = -1;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to -1
        }

        return versionCode;
    }

    // Load settings
    private void loadSettings() {

        // The stored object is turned into text and parsed, so only the text "true" (in any case)
        // gives true; any other value, including a stored string, gives false.
        savedDemoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        demoSwitch.setChecked(savedDemoMode);

        aboutText.setText(buildCopyright());

        savedAutoDelete = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "AUTO_DELETE", false).toString());
        autoDeleteSwitch.setChecked(savedAutoDelete);

        // Shows the ID that DeviceIdStore keeps under this key, prefixed with "UUID : ".
        uuidText.setText(String.format("UUID : %s", DeviceIdStore.getDeviceId(getActivity(), "iFORA_MP_UUID")));

        // On API levels below KitKat (19), the delete button keeps whatever visibility the layout
        // gives it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            deleteShealthButton.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(backListener);
        resetButton.setOnClickListener(resetListener);
        deleteShealthButton.setOnClickListener(deleteShealthListener);
        demoButton.setOnClickListener(demoListener);
        aboutText.setOnClickListener(aboutToggleListener);
        // Lets links in the privacy-policy text be followed when tapped.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public boolean hasUnsavedChanges() {

        // True if either switch differs from its baseline; for example, a saved demo mode of false
        // with the demo switch checked gives true.
        return savedDemoMode != demoSwitch.isChecked() || savedAutoDelete != autoDeleteSwitch.isChecked();
    }

    public void navigate(PageSource ps, Object param) {
        if (hasUnsavedChanges()) {
            showConfirmDialog(ps, getString(R.string.saveandleave), param);

        } else {
            // With nothing to save, the navigation goes through at once.
            handleAction(ps, R.string.no, param); // Indicate that it's a "No" action because there were no changes
        }
    }

    private void showConfirmDialog(final PageSource ps, String msg, final Object param) {
        // Show saving alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // The title depends on the source: the about title for Back and the settings-tab title
        // otherwise.
        dialogBuilder.setTitle(ps == PageSource.Back ? R.string.about : R.string.tab_setting)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save first
                        PreferenceUtils.setPreference(getActivity(), "DEMO_MODE", demoSwitch.isChecked());
                        PreferenceUtils.setPreference(getActivity(), "AUTO_DELETE", autoDeleteSwitch.isChecked());
                        // The baselines are updated together with the preferences, so
                        // hasUnsavedChanges returns false afterwards.
                        savedDemoMode = demoSwitch.isChecked();
                        savedAutoDelete = autoDeleteSwitch.isChecked();
                        handleAction(ps, R.string.yes, param);
                        dialogPending = false;
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel keeps the edited switches and stays on the page; handleAction is not
                    // called.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled
                        dialogPending = false;
                    }
                })
                .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Discard edits first
                        demoSwitch.setChecked(savedDemoMode);
                        autoDeleteSwitch.setChecked(savedAutoDelete);
                        handleAction(ps, R.string.no, param);
                        dialogPending = false;
                    }
                });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialogPending = false;
            }
        });
        // The flag is raised before show so that it is already true while the dialog is on screen.
        dialogPending = true;
        dialog = dialogBuilder.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Back pops the parent's child back stack, which requires a parent fragment. Tab either
     * reselects the settings tab when okId is R.string.cancel, or pops and then selects the tab
     * named by param. That path needs a non-null param, because param.toString() on null throws.
     */
    private void handleAction(PageSource ps, int okId, Object param) {
        switch (ps) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                // Navigate to the given tag accordingly
                TabHost th = ((MainActivity) (getActivity())).getTabHost();
                if (th != null) {
                    if (okId == R.string.cancel) {
                        th.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // dialogPending stays true while the page is popped and the tab changes,
                        // and is cleared once both steps are done.
                        dialogPending = true;
                        getParentFragment().getChildFragmentManager().popBackStack();
                        th.setCurrentTabByTag(param.toString());
                        dialogPending = false;
                    }
                }
                break;
        }
    }
}
