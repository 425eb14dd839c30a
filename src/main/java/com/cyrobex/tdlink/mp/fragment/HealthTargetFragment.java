/*
 * Edits the user's health targets and the display unit for each measure: three glucose low/high
 * pairs, systolic and diastolic pairs, one weight, one PO lower bound and a temperature pair.
 * Values are loaded from preferences into settingsMap as strings that do not depend on the chosen
 * unit: integers for glucose, pressure, weight and PO, and floats for temperature. The wheel
 * buttons and unit radio groups change only how those values are shown. Each wheel listener writes
 * its picked value back to both the text views and settingsMap. savedSettings is a copy of
 * settingsMap taken at load, after a save and after a discard, and hasUnsavedChanges compares the
 * two so that requestLeave can ask before leaving. Saving writes every value to preferences and to
 * the account repository.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.widget.actionsheet.BPWheelButton;
import com.cyrobex.tdlink.mp.widget.actionsheet.BPWheelButton.OnBpResultListener;
import com.cyrobex.tdlink.mp.widget.actionsheet.GlucoseWheelButton;
import com.cyrobex.tdlink.mp.widget.actionsheet.GlucoseWheelButton.GlucoseResultListener;
import com.cyrobex.tdlink.mp.widget.actionsheet.POWheelButton;
import com.cyrobex.tdlink.mp.widget.actionsheet.POWheelButton.PoResultListener;
import com.cyrobex.tdlink.mp.widget.actionsheet.TMWheelButton;
import com.cyrobex.tdlink.mp.widget.actionsheet.TMWheelButton.OnResultListener;
import com.cyrobex.tdlink.mp.widget.actionsheet.WeightWheelButton;
import com.cyrobex.tdlink.mp.widget.actionsheet.WeightWheelButton.WeightResultListener;

import java.util.HashMap;

/**
 * Screen whose views are all looked up in onCreateView; every listener below reads view fields and
 * settingsMap, so none of them may run before findViews and initSettings have filled those in.
 */
public class HealthTargetFragment extends Fragment {
	/**
	 * Public flag that is true while the confirm dialog is up and around the tab switch in
	 * navigate; every dialog path in this class clears it again.
	 */
	public boolean dialogShowing;
	private SQLiteDatabase database;
	private DbHelper dbHelper;
	/**
	 * Built in initDataAccess and used only by saveSettings, which persists units and targets here
	 * as well as in the preferences.
	 */
	protected AccountRepository targetRepository;
	private ImageButton backButton;
	private GlucoseWheelButton acTargetLow;
	private GlucoseWheelButton acTargetHigh;
	private GlucoseWheelButton pcTargetLow;
	private GlucoseWheelButton pcTargetHigh;
	private GlucoseWheelButton genTargetLow;
	private GlucoseWheelButton genTargetHigh;
	private BPWheelButton sysTargetLow;
	private BPWheelButton sysTargetHigh;
	private BPWheelButton diaTargetLow;
	private BPWheelButton diaTargetHigh;	
	private WeightWheelButton weightTarget;
	private POWheelButton poTargetLow;
	private TMWheelButton tmTargetLow;
	private TMWheelButton tmTargetHigh;
	private RadioGroup bgUnitGroup;
	private RadioGroup bpUnitGroup;
	private RadioGroup weightUnitGroup;
	private RadioGroup tmUnitGroup;
	private TextView acTargetUnit;
	private TextView pcTargetUnit;
	private TextView genTargetUnit;
	private TextView sysTargetUnit;
	private TextView diaTargetUnit;
	private TextView weightTargetUnit;
	private TextView tmTargetUnit;
    /**
     * Last confirm dialog built by showConfirmDialog, kept so that onPause can dismiss it.
     */
    private AlertDialog dialog;

	/**
	 * Working values keyed by preference name, all stored as strings: unit codes "0" or "1",
	 * integer text for glucose, pressure, PO and weight, and float text for temperature; changing
	 * the display unit never changes what is stored here.
	 */
	private HashMap<String, String> settingsMap;
    /**
     * Copy of settingsMap made by snapshotSettings; any difference between the two is what
     * hasUnsavedChanges reports.
     */
    private HashMap<String, String> savedSettings;

	public static HealthTargetFragment newInstance() {
	    return new HealthTargetFragment();
	}

	/**
	 * Back goes through requestLeave, so unsaved edits prompt before the back stack is popped.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            requestLeave(PageSource.Back, null);
        }
    };
	
	/**
	 * Shared by all six glucose wheels; the low and high buttons of one context are handled as a
	 * single pair, whichever of the two was tapped.
	 */
	private GlucoseResultListener glucoseWheelListener = new GlucoseResultListener() {
		
		@Override
		public void onValueSelected(GlucoseWheelButton wheelButton, int lowLeftValue, int highRightValue, double lowLeftMmolValue, double highRightMmolValue) {
	        // If any of the four values is zero or less, the whole selection is dropped and the
	        // text and settingsMap stay unchanged.
	        if (wheelButton != null && lowLeftValue > 0 && highRightValue > 0 && lowLeftMmolValue > 0 && highRightMmolValue > 0) {
	        	String tempLow = NumberUtils.formatDecimal(lowLeftValue,"###");
				String tTempHigh = NumberUtils.formatDecimal(highRightValue,"###");
				// Shows whole numbers from the integer pair by default, or one decimal from the
				// mmol pair when mmol is checked.
				if (bgUnitGroup.getCheckedRadioButtonId()==R.id.mmol){
					tempLow = NumberUtils.formatDecimal(lowLeftMmolValue, "#0.0");
					tTempHigh = NumberUtils.formatDecimal(highRightMmolValue, "#0.0");
				}
				String tempHigh = tTempHigh;

	        	int targetId = wheelButton.getId();
	        	
	        	String tempLowKey = "";
	        	String tempHighKey = "";
	        	
				// Both buttons of the pair are rewritten because the wheel returns low and high
				// together; only the six glucose buttons carry this listener, so one case always
				// matches.
				switch (targetId) {
				case R.id.ac_target_low:
				case R.id.ac_target_high:
					acTargetLow.setText(tempLow);
					acTargetHigh.setText(tempHigh);
					tempLowKey = "AC_TARGET_LOW";
					tempHighKey = "AC_TARGET_HIGH";
					break;
				case R.id.pc_target_low:
				case R.id.pc_target_high:
					pcTargetLow.setText(tempLow);
					pcTargetHigh.setText(tempHigh);
					tempLowKey = "PC_TARGET_LOW";
					tempHighKey = "PC_TARGET_HIGH";
					break;
				case R.id.gen_target_low:
				case R.id.gen_target_high:
					genTargetLow.setText(tempLow);
					genTargetHigh.setText(tempHigh);
					tempLowKey = "GEN_TARGET_LOW";
					tempHighKey = "GEN_TARGET_HIGH";
					break;
				}
	        	// The map always receives the integer pair, never the mmol text, so a later unit
	        	// switch re-renders from the same numbers.
	        	settingsMap.put(tempLowKey, String.valueOf(lowLeftValue));
	        	settingsMap.put(tempHighKey, String.valueOf(highRightValue));
	        }
		}
		
		// Seeds the wheel from the visible text rather than settingsMap, so in mmol mode it passes
		// decimals such as 4.4 along with the mmol flag; if either value parses to zero or less,
		// the wheel keeps its own starting position.
		@Override
		public void onOpen(GlucoseWheelButton wheelButton) {
			double lowLeft = 0;
			double highLeft = 0;
			int targetId = wheelButton.getId();
			switch (targetId) {
			case R.id.ac_target_low:
			case R.id.ac_target_high:
				lowLeft = NumberUtils.parseNumber(acTargetLow.getText().toString());
				highLeft = NumberUtils.parseNumber(acTargetHigh.getText().toString());
				break;
			case R.id.pc_target_low:
			case R.id.pc_target_high:
				lowLeft = NumberUtils.parseNumber(pcTargetLow.getText().toString());
				highLeft = NumberUtils.parseNumber(pcTargetHigh.getText().toString());
				break;
			case R.id.gen_target_low:
			case R.id.gen_target_high:
				lowLeft = NumberUtils.parseNumber(genTargetLow.getText().toString());
				highLeft = NumberUtils.parseNumber(genTargetHigh.getText().toString());
				break;
			}
			if (lowLeft > 0 && highLeft > 0) {
				wheelButton.setRange(lowLeft, highLeft, bgUnitGroup.getCheckedRadioButtonId() == R.id.mmol);
			}
		}
	};
	
	/**
	 * Shared by the four pressure wheels; the sys pair and the dia pair are each set as one unit,
	 * with the callback's first value used as the low and its second as the high.
	 */
	private OnBpResultListener bpWheelListener = new OnBpResultListener() {
		
		@Override
		public void onBpSelected(BPWheelButton view, int systolic, int diastolic, double systolicKpa, double diastolicKpa) {
	        if (view != null && systolic > 0 && diastolic > 0 && systolicKpa > 0 && diastolicKpa > 0) {
	        	String tempLow = NumberUtils.formatDecimal(systolic,"###");
	        	String tempHigh = NumberUtils.formatDecimal(diastolic,"###");
				// kPa mode shows the kPa pair with one decimal; otherwise whole numbers are shown.
				if (bpUnitGroup.getCheckedRadioButtonId() == R.id.kpa) {
					tempLow = NumberUtils.formatDecimal(systolicKpa,"#0.0");
					tempHigh = NumberUtils.formatDecimal(diastolicKpa,"#0.0");
				}
				
				int targetId = view.getId();
	        	
	        	String tempLowKey = "";
	        	String tempHighKey = "";
	        	
				switch (targetId) {
				case R.id.sys_target_low:
				case R.id.sys_target_high:
					sysTargetLow.setText(tempLow);
					sysTargetHigh.setText(tempHigh);
					tempLowKey = "SYS_TARGET_LOW";
					tempHighKey = "SYS_TARGET_HIGH";
					break;
				case R.id.dia_target_low:
				case R.id.dia_target_high:
					diaTargetLow.setText(tempLow);
					diaTargetHigh.setText(tempHigh);
					tempLowKey = "DIA_TARGET_LOW";
					tempHighKey = "DIA_TARGET_HIGH";
					break;
				}
	        	// Stores the integer pair, so the map stays in the integer unit whatever is
	        	// displayed; only the four pressure buttons carry this listener, so the keys are
	        	// always set.
	        	settingsMap.put(tempLowKey, String.valueOf(systolic));
	        	settingsMap.put(tempHighKey, String.valueOf(diastolic));
	        }
		}
		
		// Unlike the glucose wheels, these are seeded from the settingsMap integers rather than
		// the text, along with the kPa flag and whether the pair is diastolic; Integer.valueOf
		// works because these keys only ever hold integer strings.
		@Override
		public void onDialogShown(BPWheelButton view) {
			double lowLeft = 0;
			double highLeft = 0;
			boolean isDiastolic = false;
			int targetId = view.getId();
			switch (targetId) {
			case R.id.sys_target_low:
			case R.id.sys_target_high:
				lowLeft = Integer.valueOf(settingsMap.get("SYS_TARGET_LOW"));
				highLeft = Integer.valueOf(settingsMap.get("SYS_TARGET_HIGH"));
				break;
			case R.id.dia_target_low:
			case R.id.dia_target_high:
				lowLeft = Integer.valueOf(settingsMap.get("DIA_TARGET_LOW"));
				highLeft = Integer.valueOf(settingsMap.get("DIA_TARGET_HIGH"));
				isDiastolic = true;
				break;
			}
			if (lowLeft > 0 && highLeft > 0) {
				view.setValues(lowLeft, highLeft, bpUnitGroup.getCheckedRadioButtonId() == R.id.kpa, isDiastolic);
			}
		}
	};
	
	/**
	 * Weight picker that keeps kilograms in settingsMap and shows pounds only when lb is checked.
	 */
	private WeightResultListener weightWheelListener = new WeightResultListener() {
		
		@Override
		public void onValueSelected(WeightWheelButton view, int kgValue, int lbValue) {
			if (view != null && kgValue > 0 && lbValue > 0) {
				String tempValueStr = String.valueOf(kgValue);
				if (weightUnitGroup.getCheckedRadioButtonId() == R.id.lb) {
					tempValueStr = String.valueOf(lbValue);
				}

				int targetId = view.getId();
	        	
	        	String tempKey = "";
	        	
				switch (targetId) {
				case R.id.weight_target:
					weightTarget.setText(tempValueStr);
					tempKey = "WEIGHT_TARGET";
					break;
				}
	        	// Only weight_target uses this listener, so tempKey is always set; the map
	        	// receives kgValue even when lbValue was displayed.
	        	settingsMap.put(tempKey, String.valueOf(kgValue));
	        }
		}
		
		// Reads the displayed number, which is in pounds when lb is checked, and passes it with
		// the lb flag; Integer.valueOf throws on text that is not a plain integer, so the weight
		// text must keep being formatted without decimals, as the "###" pattern elsewhere does.
		@Override
		public void onOpen(WeightWheelButton view) {
			int gWeightTarget = 0;
			int targetId = view.getId();
			switch (targetId) {
			case R.id.weight_target:
				gWeightTarget = Integer.valueOf(weightTarget.getText().toString());
				break;
			}
			if (gWeightTarget > 0) {
				view.setValues(gWeightTarget, weightUnitGroup.getCheckedRadioButtonId() == R.id.lb);
			}
		}
	};

	/**
	 * The PO target has only a lower bound; the id check means that only po_target_low updates the
	 * text and the map.
	 */
	private PoResultListener poWheelListener = new PoResultListener() {
		
		@Override
		public void onValueSelected(POWheelButton view, int value) {
			if (view != null && value > 0 && view.getId() == R.id.po_target_low) {
				poTargetLow.setText(String.valueOf(value));
	        	settingsMap.put("PO_TARGET_LOW", String.valueOf(value));
	        }
		}
		
		// Seeded from settingsMap, which loadTargets has filled before any wheel can be opened.
		@Override
		public void onOpen(POWheelButton view) {
			int spo2Low = 0;
			int targetId = view.getId();
			switch (targetId) {
			case R.id.po_target_low:
				spo2Low = Integer.valueOf(settingsMap.get("PO_TARGET_LOW"));
				break;
			}
			if (spo2Low > 0) {
				view.setCurrentValues(spo2Low);
			}
		}
	};
	
	/**
	 * Temperature pair listener; the map keeps the unrounded float values as text while the
	 * displayed text follows the selected unit.
	 */
	private OnResultListener tmWheelListener = new OnResultListener() {
		
		@Override
		public void onResult(TMWheelButton view, float centValue, float fahrenValue, int centValueRound, int fahrenValueRound) {
			// All four numbers must be positive; a zero or negative value anywhere discards the
			// whole selection.
			if (view != null && centValue > 0 && fahrenValue > 0 && centValueRound > 0 && fahrenValueRound > 0) {
				String tTempLow = NumberUtils.formatDecimal(centValue,"#0.0");
				String tTempHigh = NumberUtils.formatDecimal(fahrenValue,"#0.0");

				// Fahrenheit mode displays the two rounded integers; Celsius shows the floats with
				// one decimal.
				if (tmUnitGroup.getCheckedRadioButtonId() == R.id.tm_f) {
					tTempLow = NumberUtils.formatDecimal(centValueRound, "###");
					tTempHigh = NumberUtils.formatDecimal(fahrenValueRound, "###");
				}

				String tempLow = tTempLow;
				String tempHigh = tTempHigh;
				
				int targetId = view.getId();
	        	
	        	String tempLowKey = "";
	        	String tempHighKey = "";
	        	
				switch (targetId) {
				case R.id.tm_target_low:
				case R.id.tm_target_high:
					tmTargetLow.setText(tempLow);
					tmTargetHigh.setText(tempHigh);
					tempLowKey = "TM_TARGET_LOW";
					tempHighKey = "TM_TARGET_HIGH";
					break;
				}
				// Floats go into the map as String.valueOf text, for example 36.5f becomes "36.5",
				// which Float.valueOf in saveSettings and the unit listener read back.
				settingsMap.put(tempLowKey, String.valueOf(centValue));
	        	settingsMap.put(tempHighKey, String.valueOf(fahrenValue));
	        }
		}
		
		// Parses the displayed text, so the numbers passed are in the unit given by the Fahrenheit
		// flag.
		@Override
		public void onOpen(TMWheelButton view) {
			float lowLeft = 0;
			float highLeft = 0;
			int targetId = view.getId();
			switch (targetId) {
			case R.id.tm_target_low:
			case R.id.tm_target_high:
				lowLeft = (float) NumberUtils.parseNumber(tmTargetLow.getText().toString());
				highLeft = (float) NumberUtils.parseNumber(tmTargetHigh.getText().toString());
				break;
			}
			if (lowLeft > 0 && highLeft > 0) {
				view.setValues(lowLeft, highLeft, tmUnitGroup.getCheckedRadioButtonId() == R.id.tm_f);
			}
		}
	};
	
	/**
	 * Runs on every change of selection, including the check() calls made by loadUnits, and
	 * re-renders all six glucose targets from the integers in settingsMap.
	 */
	private OnCheckedChangeListener glucoseUnitListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	// Starts as mg/dL, so an id outside the two cases is formatted as mg/dL and
        	// GLUCOSE_UNIT is left untouched.
        	GlucoseUnit unit = GlucoseUnit.mgdL;
        	switch (checkedId){
            case R.id.mgdl:
            	acTargetUnit.setText(R.string.mg_dl);
                pcTargetUnit.setText(R.string.mg_dl);
                genTargetUnit.setText(R.string.mg_dl);
                settingsMap.put("GLUCOSE_UNIT", "0");
                break;
            case R.id.mmol:
            	unit = GlucoseUnit.mmolL;
            	acTargetUnit.setText(R.string.mmol_l);
                pcTargetUnit.setText(R.string.mmol_l);
                genTargetUnit.setText(R.string.mmol_l);
                settingsMap.put("GLUCOSE_UNIT", "1");
                break;
            }
        	// Integer.valueOf needs the target keys to be present already, since a missing key
        	// throws; this is why initSettings runs loadTargets before loadUnits.
        	acTargetLow.setText(MeasureUtils.formatGlucose(Integer.valueOf(settingsMap.get("AC_TARGET_LOW")), unit, getResources()));
        	acTargetHigh.setText(MeasureUtils.formatGlucose(Integer.valueOf(settingsMap.get("AC_TARGET_HIGH")), unit, getResources()));
        	pcTargetLow.setText(MeasureUtils.formatGlucose(Integer.valueOf(settingsMap.get("PC_TARGET_LOW")), unit, getResources()));
        	pcTargetHigh.setText(MeasureUtils.formatGlucose(Integer.valueOf(settingsMap.get("PC_TARGET_HIGH")), unit, getResources()));
        	genTargetLow.setText(MeasureUtils.formatGlucose(Integer.valueOf(settingsMap.get("GEN_TARGET_LOW")), unit, getResources()));
        	genTargetHigh.setText(MeasureUtils.formatGlucose(Integer.valueOf(settingsMap.get("GEN_TARGET_HIGH")), unit, getResources()));
        	
        	//highlight the selection
            for(int i = 0; i < group.getChildCount();i++){
                // Every child of the group is cast to RadioButton, so the layout must hold only
                // radio buttons inside it; the checked button turns white and the others gray.
                final RadioButton radio = (RadioButton) group.getChildAt(i);
                radio.setTextColor(radio.getId()==checkedId?Color.WHITE:Color.GRAY);
            }
        }
    };

    /**
     * Same pattern for pressure: the unit code goes to PRESSURE_UNIT, and all four pressure
     * targets are redrawn from their stored integers.
     */
    private OnCheckedChangeListener bpUnitListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	PressureUnit unit = PressureUnit.mmHg;
        	switch (checkedId){
	        	case R.id.mmhg:
	        		sysTargetUnit.setText(R.string.mm_hg);
		            diaTargetUnit.setText(R.string.mm_hg);
		            settingsMap.put("PRESSURE_UNIT", "0");
		            break;
	        	case R.id.kpa:
	        		unit = PressureUnit.Kpa;
	        		sysTargetUnit.setText(R.string.kpa);
		            diaTargetUnit.setText(R.string.kpa);
		            settingsMap.put("PRESSURE_UNIT", "1");
		            break;
        	}
        	// formatPressure receives the stored integer and the chosen unit, so showing kPa never
        	// alters what gets saved.
        	sysTargetLow.setText(MeasureUtils.formatPressure(Integer.valueOf(settingsMap.get("SYS_TARGET_LOW")), unit, getResources()));
        	sysTargetHigh.setText(MeasureUtils.formatPressure(Integer.valueOf(settingsMap.get("SYS_TARGET_HIGH")), unit, getResources()));
        	diaTargetLow.setText(MeasureUtils.formatPressure(Integer.valueOf(settingsMap.get("DIA_TARGET_LOW")), unit, getResources()));
        	diaTargetHigh.setText(MeasureUtils.formatPressure(Integer.valueOf(settingsMap.get("DIA_TARGET_HIGH")), unit, getResources()));
        	//highlight the selection
            for(int i = 0; i < group.getChildCount(); i++){
                final RadioButton radio = (RadioButton) group.getChildAt(i);
                radio.setTextColor(radio.getId() == checkedId?Color.WHITE:Color.GRAY);
            }
        }
    };
	
    /**
     * Stores "0" for kg or "1" for lb, then redraws the target from the stored kilograms with the
     * whole-number pattern "###", which keeps the text parseable by the weight wheel's onOpen.
     */
    private OnCheckedChangeListener weightUnitListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	WeightUnit unit = WeightUnit.kg;
        	switch (checkedId){
        	case R.id.kg:
        		weightTargetUnit.setText(R.string.kg);
        		settingsMap.put("WEIGHT_UNIT", "0");
        		break;
        	case R.id.lb:
        		unit = WeightUnit.lb;
        		weightTargetUnit.setText(R.string.lb);
        		settingsMap.put("WEIGHT_UNIT", "1");
        		break;
        	}
        	weightTarget.setText(MeasureUtils.formatWeightWithPattern(Integer.valueOf(settingsMap.get("WEIGHT_TARGET")), unit, getResources(),"###"));
        	//highlight the selection
            for(int i = 0; i < group.getChildCount();i++){
                final RadioButton radio = (RadioButton) group.getChildAt(i);
                radio.setTextColor(radio.getId()==checkedId?Color.WHITE:Color.GRAY);
            }
        }
    };
    
    /**
     * Temperature unit switch; the targets are read with Float.valueOf because the map holds float
     * text for them.
     */
    private OnCheckedChangeListener tmUnitListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	 TemperatureUnit unit = TemperatureUnit.Celsius;
        	 switch (checkedId){
        	 case R.id.tm_c:
        		 tmTargetUnit.setText(R.string.tm_unit);
        		 settingsMap.put("TM_UNIT", "0");
        		 break;
        	 case R.id.tm_f:
        		 unit = TemperatureUnit.Fahrenheit;
        		 tmTargetUnit.setText(R.string.tm_unit2);
        		 settingsMap.put("TM_UNIT", "1");
        		 break;
        	 }
        	 // Passes false in the same way loadTargets does, so the text looks the same after a
        	 // switch as it does after loading.
        	 tmTargetLow.setText(MeasureUtils.formatTemperature(Float.valueOf(settingsMap.get("TM_TARGET_LOW")), unit, getResources(), false));
        	 tmTargetHigh.setText(MeasureUtils.formatTemperature(Float.valueOf(settingsMap.get("TM_TARGET_HIGH")), unit, getResources(), false));
        	//highlight the selection
            for(int i = 0; i < group.getChildCount();i++){
                final RadioButton radio = (RadioButton) group.getChildAt(i);
                radio.setTextColor(radio.getId()==checkedId?Color.WHITE:Color.GRAY);
            }
        }
    };
	
	/**
	 * Persists the working values in two places; settingsMap must be complete, because every
	 * Integer.valueOf or Float.valueOf here throws on a missing key.
	 */
	private void saveSettings() {
		// Unit codes are stored as strings, matching the string defaults that loadUnits reads
		// with.
		PreferenceUtils.setPreference(getContext(), "GLUCOSE_UNIT", settingsMap.get("GLUCOSE_UNIT"));
		PreferenceUtils.setPreference(getContext(), "PRESSURE_UNIT", settingsMap.get("PRESSURE_UNIT"));
		PreferenceUtils.setPreference(getContext(), "WEIGHT_UNIT", settingsMap.get("WEIGHT_UNIT"));
		PreferenceUtils.setPreference(getContext(), "TM_UNIT", settingsMap.get("TM_UNIT"));

        // Targets are stored as Integer objects so that the (Integer) casts in loadTargets and
        // getWeightTarget succeed on the next load.
        PreferenceUtils.setPreference(getContext(), "AC_TARGET_LOW", Integer.valueOf(settingsMap.get("AC_TARGET_LOW")));
        PreferenceUtils.setPreference(getContext(), "AC_TARGET_HIGH", Integer.valueOf(settingsMap.get("AC_TARGET_HIGH")));
        PreferenceUtils.setPreference(getContext(), "PC_TARGET_LOW", Integer.valueOf(settingsMap.get("PC_TARGET_LOW")));
        PreferenceUtils.setPreference(getContext(), "PC_TARGET_HIGH", Integer.valueOf(settingsMap.get("PC_TARGET_HIGH")));
        PreferenceUtils.setPreference(getContext(), "GEN_TARGET_LOW", Integer.valueOf(settingsMap.get("GEN_TARGET_LOW")));
        PreferenceUtils.setPreference(getContext(), "GEN_TARGET_HIGH", Integer.valueOf(settingsMap.get("GEN_TARGET_HIGH")));
        
        PreferenceUtils.setPreference(getContext(), "SYS_TARGET_LOW", Integer.valueOf(settingsMap.get("SYS_TARGET_LOW")));
        PreferenceUtils.setPreference(getContext(), "SYS_TARGET_HIGH", Integer.valueOf(settingsMap.get("SYS_TARGET_HIGH")));
        PreferenceUtils.setPreference(getContext(), "DIA_TARGET_LOW", Integer.valueOf(settingsMap.get("DIA_TARGET_LOW")));
        PreferenceUtils.setPreference(getContext(), "DIA_TARGET_HIGH", Integer.valueOf(settingsMap.get("DIA_TARGET_HIGH")));
        
        PreferenceUtils.setPreference(getContext(), "WEIGHT_TARGET", Integer.valueOf(settingsMap.get("WEIGHT_TARGET")));
        
        PreferenceUtils.setPreference(getContext(), "PO_TARGET_LOW", Integer.valueOf(settingsMap.get("PO_TARGET_LOW")));
        
        // Temperature is stored as Float to match the (Float) casts in loadTargets.
        PreferenceUtils.setPreference(getContext(), "TM_TARGET_LOW", Float.valueOf(settingsMap.get("TM_TARGET_LOW")));
        PreferenceUtils.setPreference(getContext(), "TM_TARGET_HIGH", Float.valueOf(settingsMap.get("TM_TARGET_HIGH")));

        //update the snapshot each time user saved the settings.
        snapshotSettings();

        // The snapshot is already updated at this point, so a failure in the repository calls
        // below does not make hasUnsavedChanges report changes again; the units map keeps the
        // "0"/"1" strings unchanged.
        HashMap<String, Object>units=new HashMap<>();
        units.put("WEIGHT_UNIT", settingsMap.get("WEIGHT_UNIT"));
        units.put("TM_UNIT", settingsMap.get("TM_UNIT"));
        units.put("GLUCOSE_UNIT", settingsMap.get("GLUCOSE_UNIT"));
        units.put("PRESSURE_UNIT", settingsMap.get("PRESSURE_UNIT"));
        // Units, integer targets and temperature targets are passed to the repository as three
        // separate updateSettings calls.
        targetRepository.saveConfig(units);
        // Integer targets are sent in one map and temperatures in their own map below, each typed
        // like its matching preference.
        HashMap<String,Object> targets=new HashMap<>();
        targets.put("AC_TARGET_LOW", Integer.valueOf(settingsMap.get("AC_TARGET_LOW")));
        targets.put("AC_TARGET_HIGH", Integer.valueOf(settingsMap.get("AC_TARGET_HIGH")));
        targets.put("PC_TARGET_LOW", Integer.valueOf(settingsMap.get("PC_TARGET_LOW")));
        targets.put("PC_TARGET_HIGH", Integer.valueOf(settingsMap.get("PC_TARGET_HIGH")));
        targets.put("GEN_TARGET_LOW", Integer.valueOf(settingsMap.get("GEN_TARGET_LOW")));
        targets.put("GEN_TARGET_HIGH", Integer.valueOf(settingsMap.get("GEN_TARGET_HIGH")));

        targets.put("SYS_TARGET_LOW", Integer.valueOf(settingsMap.get("SYS_TARGET_LOW")));
        targets.put("SYS_TARGET_HIGH", Integer.valueOf(settingsMap.get("SYS_TARGET_HIGH")));
        targets.put("DIA_TARGET_LOW", Integer.valueOf(settingsMap.get("DIA_TARGET_LOW")));
        targets.put("DIA_TARGET_HIGH", Integer.valueOf(settingsMap.get("DIA_TARGET_HIGH")));

        targets.put("WEIGHT_TARGET", Integer.valueOf(settingsMap.get("WEIGHT_TARGET")));

        targets.put("PO_TARGET_LOW", Integer.valueOf(settingsMap.get("PO_TARGET_LOW")));
        targetRepository.saveConfig(targets);

        HashMap<String, Object>floatTargets=new HashMap<>();
        floatTargets.put("TM_TARGET_LOW", Float.valueOf(settingsMap.get("TM_TARGET_LOW")));
        floatTargets.put("TM_TARGET_HIGH", Float.valueOf(settingsMap.get("TM_TARGET_HIGH")));
        targetRepository.saveConfig(floatTargets);
	}
    /**
     * Builds the repository over the shared DbHelper database; the DEMO_MODE preference is read
     * with a false default, turned into a boolean through its text, and passed to the repository.
     */
    private void initDataAccess() {
        boolean demo = Boolean.valueOf(PreferenceUtils.getPreference(getContext(),"DEMO_MODE",false).toString());
        dbHelper = DbHelper.getInstance(getContext());
        database = dbHelper.getDatabase();
        targetRepository = new AccountRepository(database,demo);
    }
    /**
     * Wires every view to its listener; the radio groups must be wired before initSettings so that
     * the check() calls in loadUnits reach the unit listeners and re-render the targets in the
     * saved unit.
     */
    private void bindListeners(){
    	backButton.setOnClickListener(backClickListener);
    	
    	acTargetLow.setOnResultListener(glucoseWheelListener);
    	acTargetHigh.setOnResultListener(glucoseWheelListener);
    	pcTargetLow.setOnResultListener(glucoseWheelListener);
    	pcTargetHigh.setOnResultListener(glucoseWheelListener);
    	genTargetLow.setOnResultListener(glucoseWheelListener);
    	genTargetHigh.setOnResultListener(glucoseWheelListener);
    	
    	sysTargetLow.setOnResultListener(bpWheelListener);
    	sysTargetHigh.setOnResultListener(bpWheelListener);
    	diaTargetLow.setOnResultListener(bpWheelListener);
    	diaTargetHigh.setOnResultListener(bpWheelListener);
    	
    	weightTarget.setOnResultListener(weightWheelListener);
    	poTargetLow.setOnResultListener(poWheelListener);
    	tmTargetLow.setOnResultListener(tmWheelListener);
    	tmTargetHigh.setOnResultListener(tmWheelListener);
    	
    	bgUnitGroup.setOnCheckedChangeListener(glucoseUnitListener);
    	bpUnitGroup.setOnCheckedChangeListener(bpUnitListener);
    	weightUnitGroup.setOnCheckedChangeListener(weightUnitListener);
    	tmUnitGroup.setOnCheckedChangeListener(tmUnitListener);
    }

	/**
	 * The positive button saves and then leaves, the neutral button leaves without saving, and
	 * cancel only closes the dialog. dialogShowing is set before show() and cleared in every
	 * button handler and on cancel.
	 */
	private void showConfirmDialog(final PageSource source, final String message, final Object param){
		// The title names the health target screen when leaving by Back, and the settings tab
		// otherwise.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle((source == PageSource.Back)?R.string.health_target:R.string.tab_setting)
        .setMessage(message)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	saveSettings();
            	snapshotSettings();
            	navigate(source, R.string.yes, param);
            	dialogShowing = false;
            }
        });
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialogShowing = false;
            }
        });
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				// Discarding does not restore the old values; it snapshots the current ones, so
				// hasUnsavedChanges then reports nothing and a later leave request does not prompt
				// again.
				snapshotSettings();
            	navigate(source, R.string.no, param);
            	dialogShowing = false;
            }
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialogShowing = false;
			}
		});
		// Raised before show() so the flag is already true by the time the dialog is visible.
		dialogShowing = true;
		dialog = builder.show();
	}

	/**
	 * Back pops the parent fragment's child back stack. Tab requires the host context to be
	 * MainActivity and, except for the cancel option, uses the text of param as the tag of the tab
	 * to open, so param must be non-null in that case.
	 */
	private void navigate(PageSource source, int option, Object param){
		switch (source){
		case Back:
			getParentFragment().getChildFragmentManager().popBackStack();
			break;
		case Tab:
			TabHost tab = ((MainActivity)getContext()).getTabHost();
			if (tab != null) {
				// Returns to the settings tab when the cancel option is passed; the calls made in
				// this class pass only yes or no.
				if (option == R.string.cancel) {
					tab.setCurrentTabByTag("TAB_SETTING");
				}
				else {
					// dialogShowing stays true only while the back stack pop and the tab change
					// run, and is cleared right after.
					dialogShowing = true;
					getParentFragment().getChildFragmentManager().popBackStack();
					tab.setCurrentTabByTag(param.toString());
					dialogShowing = false;
				}
			}
			break;
		}
	}

    /**
     * Copies the eighteen keys from settingsMap into a fresh map, so later edits to settingsMap do
     * not touch the copy; these keys must match the ones compared in hasUnsavedChanges, and a null
     * settingsMap gives a null snapshot.
     */
    private void snapshotSettings(){
        if (settingsMap != null) {
            savedSettings = new HashMap<>();

            savedSettings.put("GLUCOSE_UNIT", settingsMap.get("GLUCOSE_UNIT"));
            savedSettings.put("PRESSURE_UNIT", settingsMap.get("PRESSURE_UNIT"));
            savedSettings.put("WEIGHT_UNIT", settingsMap.get("WEIGHT_UNIT"));
            savedSettings.put("TM_UNIT", settingsMap.get("TM_UNIT"));

            savedSettings.put("AC_TARGET_LOW", settingsMap.get("AC_TARGET_LOW"));
            savedSettings.put("AC_TARGET_HIGH", settingsMap.get("AC_TARGET_HIGH"));
            savedSettings.put("PC_TARGET_LOW", settingsMap.get("PC_TARGET_LOW"));
            savedSettings.put("PC_TARGET_HIGH", settingsMap.get("PC_TARGET_HIGH"));
            savedSettings.put("GEN_TARGET_LOW", settingsMap.get("GEN_TARGET_LOW"));
            savedSettings.put("GEN_TARGET_HIGH", settingsMap.get("GEN_TARGET_HIGH"));

            savedSettings.put("SYS_TARGET_LOW", settingsMap.get("SYS_TARGET_LOW"));
            savedSettings.put("SYS_TARGET_HIGH", settingsMap.get("SYS_TARGET_HIGH"));
            savedSettings.put("DIA_TARGET_LOW", settingsMap.get("DIA_TARGET_LOW"));
            savedSettings.put("DIA_TARGET_HIGH", settingsMap.get("DIA_TARGET_HIGH"));

            savedSettings.put("WEIGHT_TARGET", settingsMap.get("WEIGHT_TARGET"));

            savedSettings.put("PO_TARGET_LOW", settingsMap.get("PO_TARGET_LOW"));

            savedSettings.put("TM_TARGET_LOW", settingsMap.get("TM_TARGET_LOW"));
            savedSettings.put("TM_TARGET_HIGH", settingsMap.get("TM_TARGET_HIGH"));
        }
        else{
            savedSettings = null;
        }
    }

	/**
	 * Looks up every view by id; later code uses these fields without null checks, so each id must
	 * exist in the health_target layout.
	 */
	private void findViews(View view){
		backButton = view.findViewById(R.id.btn_back);
		
		acTargetLow = view.findViewById(R.id.ac_target_low);
		acTargetHigh = view.findViewById(R.id.ac_target_high);

		pcTargetLow = view.findViewById(R.id.pc_target_low);
		pcTargetHigh = view.findViewById(R.id.pc_target_high);

		genTargetLow = view.findViewById(R.id.gen_target_low);
		genTargetHigh = view.findViewById(R.id.gen_target_high);
		
		sysTargetLow = view.findViewById(R.id.sys_target_low);		
		sysTargetHigh = view.findViewById(R.id.sys_target_high);
		
		diaTargetLow = view.findViewById(R.id.dia_target_low);
		diaTargetHigh = view.findViewById(R.id.dia_target_high);
		
		weightTarget = view.findViewById(R.id.weight_target);
		
		poTargetLow = view.findViewById(R.id.po_target_low);
		
		tmTargetLow = view.findViewById(R.id.tm_target_low);
    	tmTargetHigh = view.findViewById(R.id.tm_target_high);
    	
		bgUnitGroup = view.findViewById(R.id.bg_unit);
		bpUnitGroup = view.findViewById(R.id.bp_unit);
        weightUnitGroup = view.findViewById(R.id.weight_unit);
        tmUnitGroup = view.findViewById(R.id.tm_unit);
        
        acTargetUnit = view.findViewById(R.id.ac_target_unit);
        pcTargetUnit = view.findViewById(R.id.pc_target_unit);
        genTargetUnit = view.findViewById(R.id.gen_target_unit);
        sysTargetUnit = view.findViewById(R.id.sys_target_unit);
        diaTargetUnit = view.findViewById(R.id.dia_target_unit);
        weightTargetUnit = view.findViewById(R.id.weight_target_unit);
        tmTargetUnit = view.findViewById(R.id.tm_target_unit);
	}
	
	/**
	 * Weight in kg for a BMI of 18.5 at the stored HEIGHT in centimetres, with 170 as the default:
	 * 1.70² × 18.5 = 53.465, which NumberUtils.roundTo rounds to zero places before the cast to
	 * int.
	 */
	public static int getMinHealthyWeight(Context context) {
		int height = (Integer) PreferenceUtils.getPreference(context, "HEIGHT", 170);
		return (int) NumberUtils.roundTo(Math.pow(height / 100.0, 2.0) * 18.5, 0);
	}
	
	/**
	 * Same formula with a BMI of 24.9; for 170 cm this is 2.89 × 24.9 = 71.961 before rounding.
	 */
	public static int getMaxHealthyWeight(Context context) {
		int height = (Integer) PreferenceUtils.getPreference(context, "HEIGHT", 170);
		return (int) NumberUtils.roundTo(Math.pow(height / 100.0, 2.0) * 24.9, 0);
	}
	
	/**
	 * Uses the saved WEIGHT_TARGET when one exists, in which case the 72 fallback never applies;
	 * otherwise it uses the upper healthy weight for the stored height. The cast requires an
	 * Integer preference, which saveSettings writes.
	 */
	public static int getWeightTarget(Context context) {
		int weightTarget = 0;
		if (PreferenceUtils.hasPreference(context, "WEIGHT_TARGET")) {
			weightTarget = (Integer) PreferenceUtils.getPreference(context, "WEIGHT_TARGET", 72);
		} else {
			weightTarget = getMaxHealthyWeight(context);
		}
		return weightTarget;
	}

	/**
	 * Reads each unit preference as text, and any value other than "0" selects the second unit.
	 * When check() changes a group's selection it notifies the bound listener, which re-renders
	 * the targets loaded just before; the unit labels set here match what that listener sets.
	 */
	private void loadUnits(){
		String bgUnit = String.valueOf(PreferenceUtils.getPreference(getContext(), "GLUCOSE_UNIT", "0"));
		if ("0".equals(bgUnit)) {
			bgUnitGroup.check(R.id.mgdl);
			acTargetUnit.setText(R.string.mg_dl);
	        pcTargetUnit.setText(R.string.mg_dl);
	        genTargetUnit.setText(R.string.mg_dl);
	        settingsMap.put("GLUCOSE_UNIT", "0");
		} else {
			bgUnitGroup.check(R.id.mmol);
			acTargetUnit.setText(R.string.mmol_l);
	        pcTargetUnit.setText(R.string.mmol_l);
	        genTargetUnit.setText(R.string.mmol_l);
	        settingsMap.put("GLUCOSE_UNIT", "1");
		}
		String pressureUnit = String.valueOf(PreferenceUtils.getPreference(getContext(), "PRESSURE_UNIT", "0"));
		String weightUnit = String.valueOf(PreferenceUtils.getPreference(getContext(), "WEIGHT_UNIT", "0"));
		String tmUnit = String.valueOf(PreferenceUtils.getPreference(getContext(), "TM_UNIT", "0"));
		
		if(("0").equals(pressureUnit)){
        	bpUnitGroup.check(R.id.mmhg);
        	sysTargetUnit.setText(R.string.mm_hg);
        	diaTargetUnit.setText(R.string.mm_hg);
        	settingsMap.put("PRESSURE_UNIT", "0");
        }
        else{
        	bpUnitGroup.check(R.id.kpa);
        	sysTargetUnit.setText(R.string.kpa);
        	diaTargetUnit.setText(R.string.kpa);
        	settingsMap.put("PRESSURE_UNIT", "1");
        }
		
		if ("0".equals(weightUnit)) {
			weightUnitGroup.check(R.id.kg);
			weightTargetUnit.setText(R.string.kg);
			settingsMap.put("WEIGHT_UNIT", "0");
		} else {
			weightUnitGroup.check(R.id.lb);
			weightTargetUnit.setText(R.string.lb);
			settingsMap.put("WEIGHT_UNIT", "1");
		}
		
		if ("0".equals(tmUnit)) {
			tmUnitGroup.check(R.id.tm_c);
			tmTargetUnit.setText(R.string.tm_unit);
			settingsMap.put("TM_UNIT", "0");
		} else {
			tmUnitGroup.check(R.id.tm_f);
			tmTargetUnit.setText(R.string.tm_unit2);
			settingsMap.put("TM_UNIT", "1");
		}
	}

	/**
	 * Loads every target from preferences, falling back to HealthRangeDefaults, and sets both the
	 * text and the settingsMap entry; glucose and pressure are shown here as plain integers and
	 * then redrawn by the unit listeners in the chosen unit.
	 */
	private void loadTargets(){
		int target = 0;
		target = (Integer) PreferenceUtils.getPreference(getContext(), "AC_TARGET_LOW", HealthRangeDefaults.acTargetLow);
		acTargetLow.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("AC_TARGET_LOW", String.valueOf(target));
        
        target = (Integer) PreferenceUtils.getPreference(getContext(), "AC_TARGET_HIGH", HealthRangeDefaults.acTargetHigh);
        acTargetHigh.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("AC_TARGET_HIGH", String.valueOf(target));
        target = (Integer) PreferenceUtils.getPreference(getContext(), "PC_TARGET_LOW", HealthRangeDefaults.pcTargetLow);
        pcTargetLow.setText(NumberUtils.formatDecimal(target, "###"));
        
        settingsMap.put("PC_TARGET_LOW", String.valueOf(target));
        
        target = (Integer) PreferenceUtils.getPreference(getContext(), "PC_TARGET_HIGH", HealthRangeDefaults.pcTargetHigh);
        pcTargetHigh.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("PC_TARGET_HIGH", String.valueOf(target));

        target = (Integer) PreferenceUtils.getPreference(getContext(), "GEN_TARGET_LOW", HealthRangeDefaults.genTargetLow);
        genTargetLow.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("GEN_TARGET_LOW", String.valueOf(target));
        
        target = (Integer) PreferenceUtils.getPreference(getContext(), "GEN_TARGET_HIGH", HealthRangeDefaults.genTargetHigh);
        genTargetHigh.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("GEN_TARGET_HIGH", String.valueOf(target));

        target = (Integer) PreferenceUtils.getPreference(getContext(), "SYS_TARGET_LOW", HealthRangeDefaults.sysTargetLow);
        sysTargetLow.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("SYS_TARGET_LOW", String.valueOf(target));

        target = (Integer) PreferenceUtils.getPreference(getContext(), "SYS_TARGET_HIGH", HealthRangeDefaults.sysTargetHigh);
        sysTargetHigh.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("SYS_TARGET_HIGH", String.valueOf(target));

        target = (Integer) PreferenceUtils.getPreference(getContext(), "DIA_TARGET_LOW", HealthRangeDefaults.diaTargetLow);
        diaTargetLow.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("DIA_TARGET_LOW", String.valueOf(target));

        target = (Integer) PreferenceUtils.getPreference(getContext(), "DIA_TARGET_HIGH", HealthRangeDefaults.diaTargetHigh);
        diaTargetHigh.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("DIA_TARGET_HIGH", String.valueOf(target));

        // Weight comes from getWeightTarget, so a user who never saved one starts at the upper
        // healthy weight for their height.
        target = getWeightTarget(getContext());
        weightTarget.setText(NumberUtils.formatDecimal(target, "###"));
        settingsMap.put("WEIGHT_TARGET", String.valueOf(target));

        target = (Integer) PreferenceUtils.getPreference(getContext(), "PO_TARGET_LOW", HealthRangeDefaults.sysTargetLowDefault);
        poTargetLow.setText(String.valueOf(target));
        settingsMap.put("PO_TARGET_LOW", String.valueOf(target));
        
        // Temperature text is formatted in the unit that MeasureUtils reports, while the map keeps
        // the raw float value.
        TemperatureUnit unit = MeasureUtils.getTemperatureUnit(getContext());
        float temperatureTarget = (Float) PreferenceUtils.getPreference(getContext(), "TM_TARGET_LOW", HealthRangeDefaults.defaultTemperatureLow);
        tmTargetLow.setText(MeasureUtils.formatTemperature(temperatureTarget, unit, getResources(), false));
        settingsMap.put("TM_TARGET_LOW", String.valueOf(temperatureTarget));
        
        temperatureTarget = (Float) PreferenceUtils.getPreference(getContext(), "TM_TARGET_HIGH", HealthRangeDefaults.defaultTemperatureHigh);
        tmTargetHigh.setText(MeasureUtils.formatTemperature(temperatureTarget, unit, getResources(), false));
        settingsMap.put("TM_TARGET_HIGH", String.valueOf(temperatureTarget));
	}

    /**
     * Creates a fresh working map each time the view is made; targets must load before units,
     * because the unit listeners fired by check() read the target keys.
     */
    private void initSettings(){
        settingsMap = new HashMap<>();

        loadTargets();
        loadUnits();
    }

    /**
     * Compares the snapshot with the working map key by key using String.equals, so text that
     * differs counts as a change even when the numbers are equal, for example "36.5" against
     * "36.50". When settingsMap exists, savedSettings must also be non-null, which onCreateView
     * ensures by snapshotting right after initSettings. With no working map, a leftover snapshot
     * counts as a change.
     */
    public boolean hasUnsavedChanges(){
        if(settingsMap != null) {
            if (!savedSettings.get("GLUCOSE_UNIT").equals(settingsMap.get("GLUCOSE_UNIT"))) return true;
            else if (!savedSettings.get("PRESSURE_UNIT").equals(settingsMap.get("PRESSURE_UNIT")))
                return true;
            else if (!savedSettings.get("WEIGHT_UNIT").equals(settingsMap.get("WEIGHT_UNIT")))
                return true;
            else if (!savedSettings.get("TM_UNIT").equals(settingsMap.get("TM_UNIT"))) return true;

            else if (!savedSettings.get("AC_TARGET_LOW").equals(settingsMap.get("AC_TARGET_LOW")))
                return true;
            else if (!savedSettings.get("AC_TARGET_HIGH").equals(settingsMap.get("AC_TARGET_HIGH")))
                return true;
            else if (!savedSettings.get("PC_TARGET_LOW").equals(settingsMap.get("PC_TARGET_LOW")))
                return true;
            else if (!savedSettings.get("PC_TARGET_HIGH").equals(settingsMap.get("PC_TARGET_HIGH")))
                return true;
            else if (!savedSettings.get("GEN_TARGET_LOW").equals(settingsMap.get("GEN_TARGET_LOW")))
                return true;
            else if (!savedSettings.get("GEN_TARGET_HIGH").equals(settingsMap.get("GEN_TARGET_HIGH")))
                return true;

            else if (!savedSettings.get("SYS_TARGET_LOW").equals(settingsMap.get("SYS_TARGET_LOW")))
                return true;
            else if (!savedSettings.get("SYS_TARGET_HIGH").equals(settingsMap.get("SYS_TARGET_HIGH")))
                return true;
            else if (!savedSettings.get("DIA_TARGET_LOW").equals(settingsMap.get("DIA_TARGET_LOW")))
                return true;
            else if (!savedSettings.get("DIA_TARGET_HIGH").equals(settingsMap.get("DIA_TARGET_HIGH")))
                return true;

            else if (!savedSettings.get("WEIGHT_TARGET").equals(settingsMap.get("WEIGHT_TARGET")))
                return true;

            else if (!savedSettings.get("PO_TARGET_LOW").equals(settingsMap.get("PO_TARGET_LOW")))
                return true;

            else if (!savedSettings.get("TM_TARGET_LOW").equals(settingsMap.get("TM_TARGET_LOW")))
                return true;
            else if (!savedSettings.get("TM_TARGET_HIGH").equals(settingsMap.get("TM_TARGET_HIGH")))
                return true;
        }
        else{
            if(savedSettings != null) return true;
        }

        return false;
    }

    /**
     * Entry point for leaving, used by the back button and callable with PageSource.Tab plus a tab
     * tag; it prompts only when something is unsaved, and otherwise navigates as if the user had
     * answered no.
     */
    public void requestLeave(PageSource source, Object param){
        if (hasUnsavedChanges()){
        	showConfirmDialog(source, getString(R.string.saveandleave), param);
        }
        else{
        	navigate(source, R.string.no, param);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Closes any open wheel picker so none outlives the paused view; the confirm dialog is closed
     * only while ImportActivity.is_backing is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        acTargetLow.dismiss();
        acTargetHigh.dismiss();
        pcTargetLow.dismiss();
        pcTargetHigh.dismiss();
        genTargetLow.dismiss();
        genTargetHigh.dismiss();
        
        sysTargetLow.dismissDialog();
        sysTargetHigh.dismissDialog();
        diaTargetLow.dismissDialog();
        diaTargetHigh.dismissDialog();
        
        weightTarget.dismiss();
        
        poTargetLow.dismiss();
        
        tmTargetLow.dismiss();
        tmTargetHigh.dismiss();

        if (ImportActivity.is_backing && dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * The order matters: views are found before listeners are bound, listeners are bound before
     * initSettings so the unit re-rendering runs, and the snapshot is taken last so the freshly
     * loaded values count as saved.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.health_target, container, false);
        initDataAccess();
        findViews(v);
        bindListeners();

        initSettings();
        snapshotSettings();

        return v;
    }

}
