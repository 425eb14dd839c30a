/*
 * Profile settings screen for user number, age, three extension choices, gender, birthday, unit
 * system and height. onCreateView loads each setting from preferences into the values map and the
 * widgets, then snapshotValues copies values into savedValues as the baseline; listeners update
 * values as the user edits. Leaving through the back button or a tab goes through requestLeave,
 * which compares the two maps and, on a difference, asks whether to save. saveValues writes
 * preferences, refreshes value3 of the user's body-weight records and hands the settings to
 * AccountRepository.saveConfig.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.ImportMeterRecordService;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.ScrollCallback;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.HeightPickerScrollView;
import com.cyrobex.tdlink.mp.widget.actionsheet.AgeWheelButton;
import com.cyrobex.tdlink.mp.widget.actionsheet.ExtensionWheelButton;
import com.cyrobex.tdlink.mp.widget.actionsheet.WSExtWheelButton;
import app.model.MeasureType;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProfileFragment extends Fragment implements ScrollCallback {
   /**
    * Created in initDatabase over the shared database; saveValues sends the settings to it.
    */
   protected AccountRepository syncManager;
   private DbHelper dbHelper;
   private MedicalRecordDao recordDao;
   private SQLiteDatabase database;

   private ImageButton backButton;
   private RadioGroup genderGroup;
   /**
    * Read by HeightTouchListener to choose the metric or imperial mapping.
    */
   RadioGroup heightUnitGroup;
   private TextView birthdayText;
   private TextView heightText;
   private RelativeLayout heightPickerLayout;
   HeightPickerScrollView heightPickerScrollView;

   private ExtensionWheelButton extensionD40Button;
   private ExtensionWheelButton extensionP20Button;
   private ExtensionWheelButton extensionP60Button;
   private WSExtWheelButton userNoButton;
   private AgeWheelButton ageButton;
   private AlertDialog leaveDialog;

   private Paint textPaint;
   private Locale locale;
   private ProfileHandler handler;
   /**
    * Working copy of all edited settings keyed by preference name; METRIC_UNIT is 0 for metric and
    * 1 for imperial, GENDER_TYPE 0 for male and 1 for female. BirthdayPickerDialog holds this same
    * map and writes into it.
    */
   HashMap<String, Integer> values;
   /**
    * Filled in onCreate; half of its SCREEN_WIDTH entry is the point on the ruler where the height
    * is read.
    */
   HashMap<String, Integer> screenSizes;
   /**
    * Baseline from the last load, save or No answer; hasUnsavedChanges compares values against it.
    */
   private HashMap<String, Integer> savedValues;

   /**
    * True while the leave dialog is showing and during the tab switch in handleNavigation.
    */
   public boolean isLeaving;

   private View.OnClickListener backClickListener = new View.OnClickListener() {
      public void onClick(View view) {
         ProfileFragment.this.requestLeave(PageSource.Back, null);
      }
   };

   private AgeWheelButton.OnAgeResultListener ageWheelListener = new AgeWheelButton.OnAgeResultListener() {
      @Override
      public void onAgeSelected(AgeWheelButton ageWheelButton, int age) {
         // Zero or negative ages are ignored.
         if (ageWheelButton != null && age > 0) {
            Calendar calendar = Calendar.getInstance();
            int curYear = calendar.get(Calendar.YEAR);

            String text = String.valueOf(age);
            String key = "";
            switch (ageWheelButton.getId()) {
               case R.id.btn_age:
                  ageButton.setText(text);
                  key = "AGE";
                  break;
            }

            ProfileFragment.this.values.put(key, age);
         }
      }

      @Override
      public void onDialogShown(AgeWheelButton ageWheelButton) {
         int age = 0;
         switch (ageWheelButton.getId()) {
            case R.id.btn_age:
               // Parses the decimal text written by loadUserAndAge or onAgeSelected; non-numeric
               // text throws NumberFormatException.
               age = Integer.valueOf(ProfileFragment.this.ageButton.getText().toString());
               break;
         }
         if (age > 0)
            ageWheelButton.setCurrentValues(age);
      }
   };

   private ExtensionWheelButton.ExtensionResultListener extensionWheelListener = new ExtensionWheelButton.ExtensionResultListener() {
      public void onValueSelected(ExtensionWheelButton extensionWheelButton, int value) {
         // -1 means no choice; any other value is an index into extension_list, stored under the
         // key for the button that was used.
         if (extensionWheelButton == null || value == -1) return;

         Resources res = getResources();
         String[] extensionList = res.getStringArray(R.array.extension_list);
         switch (extensionWheelButton.getId()) {
            case R.id.extension_d40:
               ProfileFragment.this.values.put("IMPORT_EXTENSION", value);
               extensionD40Button.setText(extensionList[value]);
               break;
            case R.id.extension_p20:
               ProfileFragment.this.values.put("IMPORT_EXTENSION2", value);
               extensionP20Button.setText(extensionList[value]);
               break;
            case R.id.extension_p60:
               ProfileFragment.this.values.put("IMPORT_EXTENSION3", value);
               extensionP60Button.setText(extensionList[value]);
               break;
         }
      }

      public void onOpen(ExtensionWheelButton extensionWheelButton) {
         String buttonText = "null";
         Resources res = getResources();
         String[] extensionList = res.getStringArray(R.array.extension_list);
         switch (extensionWheelButton.getId()) {
            case R.id.extension_d40:
               buttonText = extensionD40Button.getText().toString();
               break;
            case R.id.extension_p20:
               buttonText = extensionP20Button.getText().toString();
               break;
            case R.id.extension_p60:
               buttonText = extensionP60Button.getText().toString();
               break;
         }
         // Opens the wheel at the list position whose text equals the button's label; with no
         // match the wheel's current value is not set.
         if (!TextUtils.isEmpty(buttonText)) {
            for (int i = 0; i < extensionList.length; i++) {
               if (((String) extensionList[i]).equals(buttonText)) {
                  extensionWheelButton.setCurrentValues(i);
                  return;
               }
            }
         }
      }

   };

   private WSExtWheelButton.OnResultListener userNoWheelListener = new WSExtWheelButton.OnResultListener() {
      public void onOpen(WSExtWheelButton wsExtWheelButton) {
         String buttonText = ProfileFragment.this.userNoButton.getText().toString();
         int value = 0;
         // Labels have the form P followed by the number, e.g. P3 opens the wheel at 3; any other
         // text, or a failed parse, opens it at 0.
         if (!TextUtils.isEmpty(buttonText) && buttonText.startsWith("P")) {
            try {
               value = Integer.parseInt(buttonText.substring(1));
            } catch (NumberFormatException e) {
               value = 0;
            }
         }

         wsExtWheelButton.setCurrentValues(value);
      }

      public void onResult(WSExtWheelButton wsExtWheelButton, int value) {
         if (wsExtWheelButton == null || value == -1) return;
         ProfileFragment.this.values.put("USER_NO", value);
         userNoButton.setText(String.format("P%d", value));
      }

   };

   private RadioGroup.OnCheckedChangeListener genderChangeListener = new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
         boolean male = false;
         // Any id other than male, including -1 when nothing is checked, is stored as female (1).
         if (checkedId != R.id.female && checkedId == R.id.male) male = true;
         ProfileFragment.this.values.put("GENDER_TYPE", male ? 0 : 1);
      }
   };

   private RadioGroup.OnCheckedChangeListener unitChangeListener = new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
         boolean metric = false;
         // Only R.id.metric is stored as 0 (metric); any other id is stored as 1 (imperial).
         if (checkedId != R.id.imperial && checkedId == R.id.metric) metric = true;
         ProfileFragment.this.values.put("METRIC_UNIT", metric ? 0 : 1);
         // Refreshes the text, rebuilds the ruler labels for the new unit, then scrolls to the
         // stored HEIGHT on the new scale, which also rewrites HEIGHT_X_POSITION. HEIGHT itself
         // stays in centimetres across a switch.
         ProfileFragment.this.updateHeightText(metric);
         ProfileFragment.this.buildHeightRuler(metric);
         ProfileFragment.this.scrollToHeight(true, metric);
      }
   };

   private View.OnClickListener birthdayClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         // The dialog receives the handler and the values map itself, so a chosen date lands in
         // values and the handler then redraws birthdayText.
         BirthdayPickerDialog.newInstance(handler, values).show(getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
      }
   };

   private View.OnTouchListener heightTouchListener = new HeightTouchListener(this);

   /**
    * Set by loadUnit so the next onScrolled keeps the text from updateHeightText; onScrolled
    * clears it.
    */
   private boolean skipHeightText;

   /**
    * Yes saves (saveValues also snapshots) and navigates; No takes the current values as the new
    * baseline without writing preferences, then navigates; Cancel or dismissing the dialog only
    * clears isLeaving.
    */
   private void showLeaveConfirm(final PageSource source, String message, final Object extra) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle((source == PageSource.Back) ? R.string.profile : R.string.tab_setting).setMessage(message)
         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               ProfileFragment.this.saveValues();
               ProfileFragment.this.snapshotValues();
               ProfileFragment.this.handleNavigation(source, R.string.yes, extra);
               ProfileFragment.this.isLeaving = false;
            }
         });
      builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            ProfileFragment.this.isLeaving = false;
         }
      });
      builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            ProfileFragment.this.snapshotValues();
            ProfileFragment.this.handleNavigation(source, R.string.no, extra);
            ProfileFragment.this.isLeaving = false;
         }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            ProfileFragment.this.isLeaving = false;
         }
      });
      // Set before show so the flag is true while the dialog is up; leaveDialog is kept so
      // onDestroyView and onStop can dismiss it.
      this.isLeaving = true;
      this.leaveDialog = builder.show();
   }

   /**
    * For each body-weight record in the current demo or normal set whose parsed first field equals
    * the stored USER_NO, recomputes value3 with MeasureUtils.calculateBmi from value1 and writes
    * it back; records that parse to an empty list are skipped. USER_NO comes from preferences, so
    * it must be written before this runs, as saveValues does.
    */
   public static void assignRecordsToUser(Context context, MedicalRecordDao recordDao) {
      boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(context, "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
      List<MeasureRecord> records = recordDao.getRecordsByType(String.valueOf(MeasureType.BodyWeight.getCode()), demoMode);
      int userNo = Integer.valueOf(PreferenceUtils.getPreference(context, "USER_NO", Integer.valueOf(0)).toString()).intValue();
      for (MeasureRecord record : records) {
         List<Object> data = ImportMeterRecordService.parseMeterRecord(record);
         if (data.size() > 0 && Integer.valueOf(data.get(0).toString()).intValue() == userNo) {
            record.setValue3(MeasureUtils.calculateBmi(context, record.getValue1()));
            recordDao.updateValue3(record);
         }
      }
   }

   /**
    * Back pops the parent fragment's child back stack. Tab with R.string.cancel reselects
    * TAB_SETTING; any other resId pops the back stack and switches to the tab tagged
    * extra.toString(), so extra must be non-null for tab navigation. isLeaving stays true across
    * the pop and switch.
    */
   private void handleNavigation(PageSource source, int resId, Object extra) {
      switch (source) {
         case Back:
            getParentFragment().getChildFragmentManager().popBackStack();
            break;
         case Tab:
            TabHost tabHost = ((MainActivity)getActivity()).getTabHost();
            if (tabHost != null) {
               if (resId == R.string.cancel) {
                  tabHost.setCurrentTabByTag("TAB_SETTING");
                  break;
               }
               this.isLeaving = true;
               getParentFragment().getChildFragmentManager().popBackStack();
               tabHost.setCurrentTabByTag(extra.toString());
               this.isLeaving = false;
            }
            break;
      }
   }

   /**
    * Copies the twelve keys hasUnsavedChanges compares; a null values map leaves savedValues null.
    */
   private void snapshotValues() {
      if (this.values != null) {
         this.savedValues = new HashMap<String, Integer>();
         this.savedValues.put("IMPORT_EXTENSION", this.values.get("IMPORT_EXTENSION"));
         this.savedValues.put("IMPORT_EXTENSION2", this.values.get("IMPORT_EXTENSION2"));
         this.savedValues.put("IMPORT_EXTENSION3", this.values.get("IMPORT_EXTENSION3"));
         this.savedValues.put("USER_NO", this.values.get("USER_NO"));
         this.savedValues.put("AGE", this.values.get("AGE"));

         this.savedValues.put("GENDER_TYPE", this.values.get("GENDER_TYPE"));
         this.savedValues.put("BIRTHDAY_YEAR", this.values.get("BIRTHDAY_YEAR"));
         this.savedValues.put("BIRTHDAY_MONTH", this.values.get("BIRTHDAY_MONTH"));
         this.savedValues.put("BIRTHDAY_DAY", this.values.get("BIRTHDAY_DAY"));
         this.savedValues.put("METRIC_UNIT", this.values.get("METRIC_UNIT"));
         this.savedValues.put("HEIGHT", this.values.get("HEIGHT"));
         this.savedValues.put("HEIGHT_X_POSITION", this.values.get("HEIGHT_X_POSITION"));
      } else
         this.savedValues = null;
   }

   /**
    * Inverse of the reading in onScrolled and snapToNearestHeight: returns the scroll offset that
    * puts height (cm) at the centre of the screen.
    */
   final int heightToScrollX(int height, boolean metric) {
      int centerScrollX = this.screenSizes.get("SCREEN_WIDTH").intValue() / 2;
      if (metric) {
         ContextCompat.getDrawable(this.getActivity(), R.drawable.bg_setting_unit_cm).getIntrinsicWidth();
         // Metric: (height + 30) cm at a tenth of a 60 dp unit each, minus half the screen width,
         // rounded up. E.g. 12 px per cm, height 165, 1080 px screen: 195 * 12 - 540 = 1800.
         centerScrollX = (int)Math.ceil(((height + 30) * (DialogUtils.toPixels(this.getActivity(), 60.0f, 1) / 10.0f) - centerScrollX));
      } else {
         int von = 36;
         float unitWidth = DialogUtils.toPixels(this.getActivity(), 72.0f, 1);
         // Imperial: height is converted to feet and inches and offset by 36 inches, then placed
         // at whole units plus twelfths of the 72 dp unit. E.g. 4 ft 11 in, 144 px unit, 1080 px
         // screen: 95 inches gives 7 * 144 + 11 * 12 - 540 = 600.
         HashMap<String, Integer> feetInches = NumberUtils.cmToFeetInches(height);
         int inches = von + (feetInches.get("FT").intValue() * 12) + feetInches.get("IN").intValue();
         centerScrollX = (int)((inches / 12) * unitWidth + (inches % 12) * (unitWidth / 12.0f) - centerScrollX);
      }
      return centerScrollX;
   }

   private void bindViews(View view) {
      this.backButton = view.findViewById(R.id.btn_back);
      this.heightPickerLayout = view.findViewById(R.id.height_picker_layout);
      this.genderGroup = view.findViewById(R.id.gender_type);
      this.heightUnitGroup = view.findViewById(R.id.height_unit);
      this.heightText = view.findViewById(R.id.height);
      this.birthdayText = view.findViewById(R.id.birthday);
      this.heightPickerScrollView = view.findViewById(R.id.height_picker_scroll_view);

      this.extensionD40Button = view.findViewById(R.id.extension_d40);
      this.extensionP20Button = view.findViewById(R.id.extension_p20);
      this.extensionP60Button = view.findViewById(R.id.extension_p60);
      this.userNoButton = view.findViewById(R.id.wb_ws_user_no);
      this.ageButton = view.findViewById(R.id.btn_age);
   }

   /**
    * Uses the stored date when the stored year is positive, otherwise today's date; the month is
    * zero-based as in Calendar. The date shown is the one put into values, so the picker and
    * saveValues see it.
    */
   private void loadBirthday() {
      Context context = this.getActivity();
      int year = ((Integer)PreferenceUtils.getPreference(context, "BIRTHDAY_YEAR", HealthRangeDefaults.defaultBirthYear)).intValue();
      int month = ((Integer)PreferenceUtils.getPreference(context, "BIRTHDAY_MONTH", HealthRangeDefaults.defaultIntZero)).intValue();
      int day = ((Integer)PreferenceUtils.getPreference(context, "BIRTHDAY_DAY", HealthRangeDefaults.defaultIntOne)).intValue();
      Calendar c = Calendar.getInstance();
      if (year > 0) {
         c.set(Calendar.YEAR, year);
         c.set(Calendar.MONTH, month);
         c.set(Calendar.DATE, day);
      }
      this.birthdayText.setText(DateUtils.formatDate(this.getActivity(), this.locale, c.getTime(), false, false));
      this.values.put("BIRTHDAY_YEAR", c.get(Calendar.YEAR));
      this.values.put("BIRTHDAY_MONTH", c.get(Calendar.MONTH));
      this.values.put("BIRTHDAY_DAY", c.get(Calendar.DATE));
   }

   private void loadExtensions() {
      Resources res = getResources();
      String[] extensionList = res.getStringArray(R.array.extension_list);
      // Each stored value is an index into extension_list and must be a valid position in it.
      int d40 = Integer.valueOf(PreferenceUtils.getPreference(this.getActivity(), "IMPORT_EXTENSION", Integer.valueOf(0)).toString()).intValue();
      int p20 = Integer.valueOf(PreferenceUtils.getPreference(this.getActivity(), "IMPORT_EXTENSION2", Integer.valueOf(0)).toString()).intValue();
      int p60 = Integer.valueOf(PreferenceUtils.getPreference(this.getActivity(), "IMPORT_EXTENSION3", Integer.valueOf(0)).toString()).intValue();
      extensionD40Button.setText(extensionList[d40]);
      extensionP20Button.setText(extensionList[p20]);
      extensionP60Button.setText(extensionList[p60]);
      this.values.put("IMPORT_EXTENSION", d40);
      this.values.put("IMPORT_EXTENSION2", p20);
      this.values.put("IMPORT_EXTENSION3", p60);
   }

   private void loadGender() {
      // Only a stored "0" means male; the "INIT" default or any other value selects female.
      boolean male = PreferenceUtils.getPreference(this.getActivity(), "GENDER_TYPE", "INIT").toString().equals("0") ? true : false;
      this.genderGroup.check(male ? R.id.male : R.id.female);
      this.values.put("GENDER_TYPE", male ? 0 : 1);
   }

   private void loadUnit() {
      // Defaults are metric ("0") and 170 cm; HEIGHT is kept in centimetres whatever the unit.
      boolean metric = String.valueOf(PreferenceUtils.getPreference(this.getActivity(), "METRIC_UNIT", "0")).equals("0") ? true : false;
      int height = ((Integer)PreferenceUtils.getPreference(this.getActivity(), "HEIGHT", Integer.valueOf(170))).intValue();
      this.skipHeightText = true;
      int position = heightToScrollX(height, metric);
      // These keys go into values before check(), because a resulting unit-change callback reads
      // HEIGHT and HEIGHT_X_POSITION through updateHeightText and scrollToHeight.
      this.values.put("METRIC_UNIT", metric ? 0 : 1);
      this.values.put("HEIGHT", height);
      this.values.put("HEIGHT_X_POSITION", position);
      this.heightUnitGroup.check(metric ? R.id.metric : R.id.imperial);
      this.updateHeightText(metric);
      this.buildHeightRuler(metric);
      this.scrollToHeight(true, metric);
   }

   private void loadUserAndAge() {
      // USER_NO defaults to 0 and AGE to 45.
      int userNo = Integer.valueOf(PreferenceUtils.getPreference(this.getActivity(), "USER_NO", Integer.valueOf(0)).toString()).intValue();
      int age = Integer.valueOf(PreferenceUtils.getPreference(this.getActivity(), "AGE", Integer.valueOf(45)).toString()).intValue();
      this.values.put("USER_NO", userNo);
      this.values.put("AGE", age);

      this.userNoButton.setText(String.format("P%d", userNo));
      Calendar c = Calendar.getInstance();
      int year = c.get(Calendar.YEAR);
      this.ageButton.setText(String.valueOf(this.values.get("AGE").intValue()));
   }

   private void loadValues() {
      // A fresh map on every view creation; loadUnit runs last and needs screenSizes from
      // onCreate.
      this.values = new HashMap<String, Integer>();
      loadUserAndAge();
      loadExtensions();
      loadGender();
      loadBirthday();
      loadUnit();
   }

   public static ProfileFragment newInstance() {
      return new ProfileFragment();
   }

   /**
    * Writes every setting to preferences, copying METRIC_UNIT to TM_UNIT and WEIGHT_UNIT and
    * storing gender and unit as strings. It then re-snapshots, updates body-weight records, and
    * sends two saveConfig maps: gender and unit keys as strings, and user number, age, extensions
    * and height as integers.
    */
   private void saveValues() {
      PreferenceUtils.setPreference(this.getActivity(), "IMPORT_EXTENSION", this.values.get("IMPORT_EXTENSION"));
      PreferenceUtils.setPreference(this.getActivity(), "IMPORT_EXTENSION2", this.values.get("IMPORT_EXTENSION2"));
      PreferenceUtils.setPreference(this.getActivity(), "IMPORT_EXTENSION3", this.values.get("IMPORT_EXTENSION3"));
      PreferenceUtils.setPreference(this.getActivity(), "USER_NO", this.values.get("USER_NO"));
      PreferenceUtils.setPreference(this.getActivity(), "AGE", this.values.get("AGE"));
      PreferenceUtils.setPreference(this.getActivity(), "GENDER_TYPE", this.values.get("GENDER_TYPE").toString());
      PreferenceUtils.setPreference(this.getActivity(), "BIRTHDAY_YEAR", this.values.get("BIRTHDAY_YEAR"));
      PreferenceUtils.setPreference(this.getActivity(), "BIRTHDAY_MONTH", this.values.get("BIRTHDAY_MONTH"));
      PreferenceUtils.setPreference(this.getActivity(), "BIRTHDAY_DAY", this.values.get("BIRTHDAY_DAY"));
      PreferenceUtils.setPreference(this.getActivity(), "METRIC_UNIT", this.values.get("METRIC_UNIT").toString());
      PreferenceUtils.setPreference(this.getActivity(), "TM_UNIT", this.values.get("METRIC_UNIT").toString());
      PreferenceUtils.setPreference(this.getActivity(), "WEIGHT_UNIT", this.values.get("METRIC_UNIT").toString());
      PreferenceUtils.setPreference(this.getActivity(), "HEIGHT", this.values.get("HEIGHT"));
      PreferenceUtils.setPreference(this.getActivity(), "HEIGHT_X_POSITION", this.values.get("HEIGHT_X_POSITION"));
      snapshotValues();

      // Runs after USER_NO is written because assignRecordsToUser reads it from preferences.
      assignRecordsToUser(this.getActivity(), this.recordDao);

      HashMap unitParamMap = new HashMap<>();
      unitParamMap.put("GENDER_TYPE", this.values.get("GENDER_TYPE").toString());
      unitParamMap.put("METRIC_UNIT", this.values.get("METRIC_UNIT").toString());
      unitParamMap.put("TM_UNIT", this.values.get("METRIC_UNIT").toString());
      unitParamMap.put("WEIGHT_UNIT", this.values.get("METRIC_UNIT").toString());
      this.syncManager.saveConfig(unitParamMap);

      HashMap paramMap = new HashMap<>();
      paramMap.put("USER_NO", this.values.get("USER_NO"));
      paramMap.put("AGE", this.values.get("AGE"));
      paramMap.put("IMPORT_EXTENSION", this.values.get("IMPORT_EXTENSION"));
      paramMap.put("IMPORT_EXTENSION2", this.values.get("IMPORT_EXTENSION2"));
      paramMap.put("IMPORT_EXTENSION3", this.values.get("IMPORT_EXTENSION3"));
      paramMap.put("HEIGHT", this.values.get("HEIGHT"));
      this.syncManager.saveConfig(paramMap);
   }

   /**
    * Rebuilds the ruler for the chosen unit: the background drawable changes, the layout is at
    * least 30 units wide (60 dp per 10 cm, or 72 dp per foot), and labels 1 to 29 are placed at
    * unit i, shifted left by half the label width to centre on the tick.
    */
   private void buildHeightRuler(boolean metric) {
      int resourceId;
      float unitWidth;
      if (metric) {
         resourceId = R.drawable.bg_weight_unit_cm;
         unitWidth = DialogUtils.toPixels(this.getActivity(), 60.0f, 1);
      } else {
         resourceId = R.drawable.bg_weight_unit_ft;
         unitWidth = DialogUtils.toPixels(this.getActivity(), 72.0f, 1);
      }

      int x = (int)unitWidth;
      this.heightPickerLayout.setBackgroundResource(resourceId);
      this.heightPickerLayout.setMinimumWidth(x * 30);
      // Drops the labels of the previous unit before new ones are added.
      this.heightPickerLayout.removeAllViews();

      for (int i = 1; i < 30; i++) {
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
         lp.topMargin = (int)DialogUtils.toPixels(this.getActivity(), 20.0f, 1);

         int textWidth = 0;
         String display = "";
         if (metric) {
            if (i == 3)
               textWidth = (int) DialogUtils.measureTextWidth("0", this.textPaint);
            else
               textWidth = (int) DialogUtils.measureTextWidth("100", this.textPaint);
            lp.leftMargin = (int)((i == 1) ? (x - textWidth / 2) : (x * i - textWidth / 2));
            // Metric labels: unit 3 shows 0, unit 4 shows 10, up to 260 at unit 29.
            display = "" + ((i > 3) ? ((i - 3) * 10) : 0);
         } else {
            if (i < 10)
               textWidth = (int) DialogUtils.measureTextWidth("0", this.textPaint);
            else
               textWidth = (int) DialogUtils.measureTextWidth("00", this.textPaint);
            lp.leftMargin = (int)((i == 1) ? (x - textWidth / 2) : (x * i - textWidth / 2));
            // Imperial labels: unit 3 shows 0, then one foot per unit up to 26 at unit 29.
            display = "" + ((i > 3) ? (i - 3) : 0);
         }

         TextView tv = new TextView(this.getActivity());
         // Units 1 and 2 get empty labels, so the first visible label is the 0 at unit 3.
         if (i > 2)
            tv.setText(display);
         // Colour -1 is opaque white; size unit 2 is scaled pixels.
         tv.setTextColor(-1);
         tv.setTextSize(2, 16.0f);
         this.heightPickerLayout.addView(tv, lp);
      }
   }

   /**
    * Posted to the scroll view, so the scroll runs later on the UI thread rather than inside the
    * current call. With forceHeightScroll the target is recomputed from HEIGHT; otherwise the
    * stored HEIGHT_X_POSITION is reused. Either way the target is written back to
    * HEIGHT_X_POSITION.
    */
   private void scrollToHeight(final boolean forceHeightScroll, final boolean metric) {
      heightPickerScrollView.post(new Runnable() {
         public void run() {
            int position = values.get("HEIGHT_X_POSITION");
            if (forceHeightScroll) {
               int height = values.get("HEIGHT");
               position = heightToScrollX(height, metric);
            }
            values.put("HEIGHT_X_POSITION", position);
            heightPickerScrollView.smoothScrollTo(position, 0);
         }
      });
   }

   /**
    * Shows HEIGHT as centimetres, or as feet and inches from NumberUtils.cmToFeetInches.
    */
   private void updateHeightText(boolean metric) {
      String display = "";
      int height = this.values.get("HEIGHT").intValue();
      if (!metric) {
         HashMap<String, Integer> feetInches = NumberUtils.cmToFeetInches(height);
         display = feetInches.get("FT") + " " + getString(R.string.ft) + " " + feetInches.get("IN") + " " + getString(R.string.in);
      } else {
         display = height + " " + getString(R.string.cm);
      }
      this.heightText.setText(display);
   }

   /**
    * The DEMO_MODE preference is passed to AccountRepository when it is created.
    */
   private void initDatabase() {
      boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(this.getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();

      this.dbHelper = DbHelper.getInstance(this.getActivity());
      this.database = this.dbHelper.getDatabase();
      this.recordDao = new MedicalRecordDao(this.database);
      this.syncManager = new AccountRepository(this.database, demoMode);
   }

   /**
    * The fragment is the ruler's scroll listener (onScrolled) and HeightTouchListener its touch
    * listener; the three extension buttons share one listener that tells them apart by view id.
    */
   private void bindListeners() {
      this.backButton.setOnClickListener(this.backClickListener);
      this.genderGroup.setOnCheckedChangeListener(this.genderChangeListener);
      this.heightUnitGroup.setOnCheckedChangeListener(this.unitChangeListener);
      this.birthdayText.setOnClickListener(this.birthdayClickListener);
      this.heightPickerScrollView.setScrollViewListener(this);
      this.heightPickerScrollView.setOnTouchListener(this.heightTouchListener);

      this.extensionD40Button.setOnResultListener(this.extensionWheelListener);
      this.extensionP20Button.setOnResultListener(this.extensionWheelListener);
      this.extensionP60Button.setOnResultListener(this.extensionWheelListener);
      this.userNoButton.setOnResultListener(this.userNoWheelListener);
      this.ageButton.setOnResultListener(this.ageWheelListener);
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onDestroyView() {
      // A dialog still showing when the view goes away is dismissed and isLeaving cleared, since
      // none of its buttons will run.
      if (this.leaveDialog != null && this.leaveDialog.isShowing()) {
         this.leaveDialog.dismiss();
         this.isLeaving = false;
      }
      super.onDestroyView();
   }

   @Override
   public void onStop() {
      super.onStop();
      // Closes the birthday picker and the age wheel dialog on stop; the leave dialog is closed
      // here only when ImportActivity.is_backing is set.
      DialogUtils.dismissFragmentByTag(this.getChildFragmentManager(), "FRAGMENT_DATE_PICKER_DIALOG");
      if (this.ageButton != null) {
         if (this.ageButton.isShown())
            this.ageButton.dismissDialog();
      }

      if (ImportActivity.is_backing) {
         if (this.leaveDialog != null)
            this.leaveDialog.dismiss();
      }
   }

   /**
    * Turns the scroll offset into a live height label with the same formulas as
    * snapToNearestHeight but with no limits, so readings outside the allowed range can appear
    * while dragging. Nothing is written to values here.
    */
   public void onScrolled(View view, int x, int y, int oldX, int oldY) {
      if (this.getActivity() == null) return;

      String display = "";
      int centerX = this.screenSizes.get("SCREEN_WIDTH").intValue() / 2;
      int centerScrollX = x + centerX;
      int checkedId = this.heightUnitGroup.getCheckedRadioButtonId();
      switch (checkedId) {
         case R.id.imperial:
            int von = 36;
            float dpWidth = 72.0f;
            float unitWidth = DialogUtils.toPixels(this.getActivity(), dpWidth, 1);
            int inches = ((int)(centerScrollX / unitWidth) * 12) + (int)((centerScrollX % unitWidth) / (unitWidth / 12.0f)) - von;
            display = (inches / 12) + " " + getString(R.string.ft) + " " + inches % 12 + " " + getString(R.string.in);
            break;
         case R.id.metric:
            int cm = (int)(centerScrollX / (DialogUtils.toPixels(this.getActivity(), 60.0f, 1) / 10.0f)) - 30;
            display = cm + " " + getString(R.string.cm);
            break;
      }
      if (!skipHeightText)
         this.heightText.setText(display);
      // skipHeightText suppresses a single callback.
      skipHeightText = false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // screenSizes and handler must exist before onCreateView, where loadUnit reads screenSizes
      // and the birthday listener passes handler.
      initDatabase();
      // Used only to measure label widths in buildHeightRuler.
      this.textPaint = new Paint();
      this.textPaint.setTextSize(DialogUtils.toPixels(this.getActivity(), 16.0f, 2));
      this.locale = this.getResources().getConfiguration().locale;
      this.handler = new ProfileHandler(this);
      this.screenSizes = DialogUtils.getScreenSize(this.getActivity());
   }

   /**
    * Integer fields are compared with equals. Throws if savedValues is null while values is not.
    */
   public boolean hasUnsavedChanges() {
      // The first key whose saved and current values differ returns true.
      if (this.values != null) {
         if (!this.savedValues.get("IMPORT_EXTENSION").equals(this.values.get("IMPORT_EXTENSION")))
            return true;
         if (!this.savedValues.get("IMPORT_EXTENSION2").equals(this.values.get("IMPORT_EXTENSION2")))
            return true;
         if (!this.savedValues.get("IMPORT_EXTENSION3").equals(this.values.get("IMPORT_EXTENSION3")))
            return true;

         if (!this.savedValues.get("USER_NO").equals(this.values.get("USER_NO")))
            return true;
         if (!this.savedValues.get("AGE").equals(this.values.get("AGE")))
            return true;

         if (!this.savedValues.get("GENDER_TYPE").equals(this.values.get("GENDER_TYPE")))
            return true;
         if (!this.savedValues.get("BIRTHDAY_YEAR").equals(this.values.get("BIRTHDAY_YEAR")))
            return true;
         if (!this.savedValues.get("BIRTHDAY_MONTH").equals(this.values.get("BIRTHDAY_MONTH")))
            return true;
         if (!this.savedValues.get("BIRTHDAY_DAY").equals(this.values.get("BIRTHDAY_DAY")))
            return true;
         if (!this.savedValues.get("METRIC_UNIT").equals(this.values.get("METRIC_UNIT")))
            return true;
         if (!this.savedValues.get("HEIGHT").equals(this.values.get("HEIGHT")))
            return true;
         if (!this.savedValues.get("HEIGHT_X_POSITION").equals(this.values.get("HEIGHT_X_POSITION")))
            return true;
      } else {
         // No values but an existing snapshot still counts as a change.
         if (this.savedValues != null)
            return true;
      }

      return false;
   }

   /**
    * extra carries the target tab tag when source is PageSource.Tab.
    */
   public void requestLeave(PageSource source, Object extra) {
      if (hasUnsavedChanges())
         showLeaveConfirm(source, getString(R.string.saveandleave), extra);
      else
         handleNavigation(source, R.string.no, extra);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      View view = inflater.inflate(R.layout.profile, container, false);
      // Listeners are attached before loadValues, so the check() calls in loadGender and loadUnit
      // may fire the change listeners; loadUnit fills values first so those callbacks find the
      // keys they read.
      bindViews(view);
      bindListeners();
      loadValues();
      // The freshly loaded state becomes the baseline, so an untouched screen reports no unsaved
      // changes.
      snapshotValues();
      return view;
   }

   /**
    * Holds the fragment weakly so a queued message doesn't keep it reachable; a cleared reference
    * drops the message.
    */
   private static class ProfileHandler extends Handler {
      private final WeakReference<ProfileFragment> profileRef;

      public ProfileHandler(ProfileFragment fragment) {
         this.profileRef = new WeakReference<ProfileFragment>(fragment);
      }

      public void handleMessage(Message msg) {
         ProfileFragment profile = profileRef.get();
         if (profile == null) return;

         switch (msg.what) {
            // Message 1 comes from BirthdayPickerDialog.onDateSet and redraws birthdayText from
            // the birthday in values.
            case 1:
               int year = profile.values.get("BIRTHDAY_YEAR").intValue();
               int month = profile.values.get("BIRTHDAY_MONTH").intValue();
               int day = profile.values.get("BIRTHDAY_DAY").intValue();
               Calendar c = Calendar.getInstance();
               c.set(Calendar.YEAR, year);
               c.set(Calendar.MONTH, month);
               c.set(Calendar.DATE, day);
               profile.birthdayText.setText(DateUtils.formatDate(profile.getActivity(), profile.locale, c.getTime(), false, false));
               break;
         }
      }
   }

   /**
    * Writes the chosen date straight into the values map it was given, with a zero-based month as
    * DatePickerDialog reports it, then sends message 1 to the handler.
    */
   public static class BirthdayPickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
      private Handler updateHandler;
      private HashMap<String, Integer> values;

      public static BirthdayPickerDialog newInstance(Handler updateHandler, HashMap<String, Integer> values) {
         BirthdayPickerDialog d = new BirthdayPickerDialog();
         d.updateHandler = updateHandler;
         d.values = values;
         return d;
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Opens at the birthday currently in values.
         int year = this.values.get("BIRTHDAY_YEAR").intValue();
         int month = this.values.get("BIRTHDAY_MONTH").intValue();
         int day = this.values.get("BIRTHDAY_DAY").intValue();
         return new DatePickerDialog(getActivity(), this, year, month, day);
      }

      public void onDateSet(DatePicker view, int year, int month, int day) {
         this.values.put("BIRTHDAY_YEAR", year);
         this.values.put("BIRTHDAY_MONTH", month);
         this.values.put("BIRTHDAY_DAY", day);
         this.updateHandler.sendEmptyMessage(1);
      }
   }
}
