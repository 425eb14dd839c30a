/*
 * Settings menu page placed in the fragment_stack container of its parent fragment. One click
 * listener routes every item. The import and meter items open dialogs. The other items replace
 * this page in the parent's stack and block further clicks until onStart runs again. When the
 * static helpState is 1, the next onCreateView sets it to 2 and calls showHelpDialog. That method
 * shows the FAQ help and, outside demo mode, a meter settings dialog whose search starts when the
 * help is dismissed.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.BluetoothDeviceDialog;

/**
 * Setting
 */

public class SettingFragment extends Fragment {

    private ImageView importButton;                 // 导入
    private ImageView uploadServiceButton;          // 上传
    private ImageView profileButton;                // 基础信息
    private ImageView healthTargetButton;       //健康目标
    private RelativeLayout meterLayout;             // 测量仪
    private RelativeLayout dataExportLayout; //数据导出
    private ImageView aboutButton;                  // 关于
    /**
     * Kept so onStop can dismiss it. It is null when no import dialog has been opened since the
     * last stop.
     */
    BluetoothDeviceDialog importDialog;
    /**
     * The last meter settings dialog created by showMeterSettingDialog or showHelpDialog.
     * dismissMeterSettingDialog and the help dismiss listener act on it.
     */
    public MeterSettingFragment meterSettingFragment;
    private androidx.fragment.app.DialogFragment helpDialogFragment;

    /**
     * Only the value 1 has an effect here. onCreateView then sets it to 2 before calling
     * showHelpDialog, so one request is served once.
     */
    public static int helpState = 0;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 当 SettingFragment 不可用时,相关事件直接丢弃,不执行
            if (!clickable) {
                return;
            }

            int id = v.getId();
            Fragment f = null;
            String fragmentName = "";
            switch (id) {
                case R.id.iv_import:
                    showImportDialog();
                    break;
                case R.id.upload_service:
                    f = UploadServiceFragment.newInstance();
                    fragmentName = "UploadServiceFragment";
                    break;
                case R.id.profile:
                    f = ProfileFragment.newInstance();
                    fragmentName = "ProfileFragment";
                    break;
                case R.id.health_target:
                    f = HealthTargetFragment.newInstance();
                    fragmentName = "HealthTargetFragment";
                    break;
                case R.id.meter_layout:
                    showMeterSettingDialog("");
                    break;
                case R.id.about:
                    f = AboutFragment.newInstance();
                    fragmentName = "AboutFragment";
                    break;
                case R.id.data_export_layout:
                    f = ExportFragment.newInstance();
                    fragmentName = "ExportServiceFragment";
                    break;
                default:
                    break;
            }

            // Items that open dialogs leave f null, so only page items reach the transaction.
            if (f != null && fragmentName.length() > 0) {
                // The transaction goes to the parent's child manager, so the new page replaces
                // this fragment in the shared fragment_stack container, and popping the back stack
                // returns to it.
                androidx.fragment.app.FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_stack, f, fragmentName);
                // fade transition
                ft.setTransition(4099);
                ft.addToBackStack(null);
                ft.commit();

                // Further taps are ignored until onStart runs again and resets the flag, so a quick
                // second tap cannot stack a second page.
                clickable = false;
            }
        }
    };
    /**
     * Set true in onStart and false after a page transaction. While it is false, item clicks are
     * dropped.
     */
    private boolean clickable;

    private void showImportDialog() {
        importDialog = new BluetoothDeviceDialog(getActivity());
        importDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        importDialog.show();
    }

    private void bindViews(View views) {
        importButton = views.findViewById(R.id.iv_import);
        uploadServiceButton = views.findViewById(R.id.upload_service);
        profileButton = views.findViewById(R.id.profile);
        healthTargetButton = views.findViewById(R.id.health_target);
        meterLayout = views.findViewById(R.id.meter_layout);
        dataExportLayout = views.findViewById(R.id.data_export_layout);
        aboutButton = views.findViewById(R.id.about);
    }

    /**
     * Demo mode always gives true. Otherwise help is due only when no meter is paired and none is
     * nearby. For example, 0 paired and 0 nearby gives true, while 1 paired gives false without
     * counting nearby meters.
     */
    public static boolean shouldShowHelp(MainActivity activity, boolean demo) {
        boolean show;

        if (demo) {
            show = true;
        } else {
            int pairedMeters = 0;
            int nearbyMeters = 0;
            pairedMeters = MeterSettingFragment.countPairedMeters(activity);
            show = (pairedMeters > 0);
            if (!show) {
                nearbyMeters = MeterSettingFragment.countNearbyMeters(activity);
                show = (nearbyMeters > 0);
            }
            show = !show;
        }

        return show;
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    private void setClickListeners() {
        importButton.setOnClickListener(itemClickListener);
        uploadServiceButton.setOnClickListener(itemClickListener);
        profileButton.setOnClickListener(itemClickListener);
        healthTargetButton.setOnClickListener(itemClickListener);
        meterLayout.setOnClickListener(itemClickListener);
        aboutButton.setOnClickListener(itemClickListener);
        dataExportLayout.setOnClickListener(itemClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        clickable = true;
        // Without Bluetooth LE the meter item is disabled, so its clicks do not reach the
        // listener.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            meterLayout.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (importDialog != null) {
            importDialog.dismiss();
            importDialog = null;
        }
    }

    /**
     * Shows the meter settings dialog for the given address (the menu item passes an empty one),
     * then asks MainActivity for Bluetooth permissions if they are missing. The host activity must
     * be a MainActivity.
     */
    public void showMeterSettingDialog(String meterAddress) {
        meterSettingFragment = MeterSettingFragment.newInstance(this, true, meterAddress);
        meterSettingFragment.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");

        // 请求蓝牙权限
        if (!((MainActivity) getActivity()).hasBluetoothPermissions()) {
            ((MainActivity) getActivity()).requestBluetoothPermissions();
        }
    }

    /**
     * Calls triggerSearch on the last meter settings dialog if one was created. It does not
     * dismiss anything itself.
     */
    public void dismissMeterSettingDialog() {
        if (meterSettingFragment != null) {
            meterSettingFragment.triggerSearch();
        }
    }

    /**
     * Does nothing unless shouldShowHelp returns true. The confirmed flag is stored first. Outside
     * demo mode, the meter dialog is shown on the activity's manager before the help dialog, and
     * the help's dismiss listener later starts that dialog's search.
     */
    public void showHelpDialog(final MainActivity activity, final boolean demo) {

        if (shouldShowHelp(activity, demo)) {

            // mark help dialog as confirmed
            PreferenceUtils.setPreference(activity, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);

            // In demo mode no meter dialog is created, so confirming help starts no search.
            if (!demo) {
                meterSettingFragment = MeterSettingFragment.newInstance(this, false, "");
                meterSettingFragment.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
            }

            helpDialogFragment = FaqHelpFragment.newInstance
                    (new FaqHelpFragment.FaqHelpListener() {
                        @Override
                        public void onDismiss() {
                            if (!demo) {
                                // Reads the field when the help closes, so it acts on whichever
                                // meter dialog was created last.
                                meterSettingFragment.autoStartSearch();
                            }
                        }
                    }, R.layout.help_meter_lan);
            helpDialogFragment.show(activity.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    }

	/* Fragment lifecycle
    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.setting, container, false);
        bindViews(v);
        setClickListeners();

        //show Help dialog once when it was requested

        MainActivity activity = (MainActivity) getActivity();
        // Moving helpState to 2 first makes later view creations skip this block. Help is
        // requested with demo set to false, so a meter dialog is created whenever help is shown
        // from here.
        if (helpState == 1) {
            helpState = 2;
            showHelpDialog(activity, false);
        }
        return v;
    }
}
