/*
 * Shows stored measurement readings (glucose, blood pressure, weight, temperature, pulse oximetry)
 * in a list, with a radio group that filters by type and a tap that opens a detail dialog for one
 * reading. onCreate opens the database and repository; onCreateView binds views and listeners,
 * loads display units and fills the list with readings of every type. A category change re-queries
 * the repository for one type, and a tap opens a type-specific DialogFragment that reports back
 * through two callbacks. The refresh callback re-reads only the selected row, while the result
 * callback reloads the whole list. selectedIndex, dialogFragment and demoMode are shared by the
 * listeners, the callbacks and the adapter.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.ImportActivity;
import com.cyrobex.tdlink.mp.ImportMeterRecordService;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.RefreshCallback;
import com.cyrobex.tdlink.mp.callback.ResultCallback;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.model.BloodGlucoseRecord;
import com.cyrobex.tdlink.mp.model.BloodPressureRecord;
import com.cyrobex.tdlink.mp.model.MeasurementRecord;
import com.cyrobex.tdlink.mp.model.PulseOximeterRecord;
import com.cyrobex.tdlink.mp.model.TemperatureRecord;
import com.cyrobex.tdlink.mp.model.WeightRecord;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import app.model.HeartRateStatus;
import app.model.MeasureType;

import java.util.Calendar;
import java.util.List;

/**
 * Must be hosted by MainActivity, because onStart and dialogListener cast getActivity() to it.
 */
public class RecordFragment extends Fragment {

	/**
	 * Read from the DEMO_MODE preference in loadSettings and again in onViewCreated, and passed
	 * with every repository query.
	 */
	private boolean demoMode;

	private DbHelper pageHelper;
	private SQLiteDatabase database;
	private ReadingRepository repository;
	private RecordAdapter adapter;
	private RadioGroup categoryGroup;
	private ListView recordList;
	/**
	 * List position of the highlighted row, or -1 for none; reset whenever the list contents are
	 * replaced so the highlight cannot land on another record.
	 */
	private int selectedIndex;
	private TextView yearText;

	private GlucoseUnit glucoseUnit;
	private PressureUnit pressureUnit;
	private WeightUnit weightUnit;
	private TemperatureUnit temperatureUnit;

	/**
	 * Non-null while a detail dialog is open; showRecordDialog does nothing while it is set, so
	 * taps cannot stack dialogs; cleared in dialogCallback.onRefresh.
	 */
	private DialogFragment dialogFragment = null;

	/**
	 * Dismissed in onStop and in onRefresh while ImportActivity.is_backing is set.
	 */
	private AlertDialog dialog;

	private RadioGroup.OnCheckedChangeListener categoryListener = new RadioGroup.OnCheckedChangeListener() {

        // Maps the checked radio id to a measure type; any other id, such as R.id.all, leaves
        // measureType null, the same value refreshList passes to load every type.
        public void onCheckedChanged(RadioGroup arg0, int category) {
        	MeasureType measureType = null;

        	switch (category) {
        	case R.id.bg:
        		measureType = MeasureType.BG;
        		break;
        	case R.id.bp:
        		measureType = MeasureType.BP;
        		break;
        	case R.id.weight:
        		measureType = MeasureType.BodyWeight;
        		break;
        	case R.id.tm:
        		measureType = MeasureType.Ear;
        		break;
        	case R.id.po:
        		measureType = MeasureType.SpO2;
        		break;
        	default:
        		break;
        	}
        	
        	// Positions now refer to a different list, so the old highlight is dropped.
        	selectedIndex = -1;
        	
        	List<MeasurementRecord> records = repository.getAllReadings(measureType, demoMode);
        	adapter.setRecords(records);
        	adapter.notifyDataSetChanged();
        }
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// getCount pads the list to at least 10 rows, so taps on blank padding rows only clear
			// the highlight; with 3 records, tapping position 5 gives 5 < 3 false and
			// selectedIndex becomes -1.
			if (position < adapter.getRecordCount()) {
				// The ViewHolder tag is filled in getView with the id and type of the record bound
				// to this row.
				int recordId = ((RecordAdapter.ViewHolder)v.getTag()).recordId;
				MeasureType measureType = ((RecordAdapter.ViewHolder)v.getTag()).category;
				showRecordDialog(recordId, measureType);
				
				// Stored so onRefresh can later re-fetch this row after the dialog edits it.
				selectedIndex = position;
			} else {
				selectedIndex = -1;
			}
			// Redraws rows so getView moves the data_selected background to the new position.
			adapter.notifyDataSetChanged();
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Cleared first so an empty list or a failed lookup leaves no stale year.
			yearText.setText("");
			if (adapter == null || adapter.getCount() == 0) {
				return;
			}
			// getRecord returns null for padding positions; the resulting exception inside the try
			// is caught and the year simply stays blank.
			MeasurementRecord record = (MeasurementRecord) adapter.getRecord(firstVisibleItem);
			try {
				Calendar c = Calendar.getInstance();
				c.setTime(record.getMeasuredAt());
				String year = NumberUtils.formatDecimal(c.get(Calendar.YEAR), "###");
				yearText.setText(year);
			} catch (Exception e) {
			}
		}
	};

	private RefreshCallback dialogCallback = new RefreshCallback() {
		
		@Override
		public void onRefresh() {
			dialogFragment = null;
			
			// Bounds are re-checked because the list may have been replaced since the tap; with
			// selectedIndex 7 and a new list of 5, nothing is re-read.
			if (selectedIndex != -1 && adapter.records != null && selectedIndex < adapter.records.size()) {
				MeasurementRecord record = adapter.records.get(selectedIndex);
				int recordId = record.getRecordId();
				// Re-reads only this record by id, so edits made in the dialog show without
				// reloading the whole list.
				record = repository.getReading(recordId, demoMode);
				if (record != null) {
					adapter.setRecord(selectedIndex, record);
				}
				adapter.notifyDataSetChanged();
			}

			if (ImportActivity.is_backing) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
	};
	
	private ResultCallback dialogListener = new ResultCallback() {
		 @Override
	        public void onResult(MeasureRecord record) {
	            if (dialogFragment != null) {
	                dialogFragment.dismiss();
	            }

	            // Rebuilds the whole list, keeping the current category and scroll position.
	            reload();
	            // Runs 200 ms later, after reload has swapped the list contents.
	            new Handler().postDelayed(new Runnable() {
	                public void run() {
	                    ((MainActivity) getActivity()).applyDemoMode();
	                }
	            }, 200);
	        }
	};

	private void loadSettings() {
		// toString then Boolean.valueOf accepts the preference whether stored as a Boolean or a
		// String; only "true" in any letter case gives true.
		demoMode = Boolean.valueOf(PreferenceUtils.getPreference(this.getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
		
		pageHelper = DbHelper.getInstance(this.getActivity());
		// The database handle is shared by the repositories created below.
		database = pageHelper.getDatabase();

		repository = ReadingRepository.getInstance(database, demoMode);
		
		AccountRepository.getInstance(database, demoMode);
	}
	
	//Binding table controls
	private void bindViews(View v) {
		categoryGroup = v.findViewById(R.id.measure_category);
		recordList = v.findViewById(R.id.record_list);
		yearText = v.findViewById(R.id.title_measure_result_year);
	}
	
	private void bindListeners() {
		categoryGroup.setOnCheckedChangeListener(categoryListener);
		recordList.setOnItemClickListener(itemClickListener);
		recordList.setOnScrollListener(scrollListener);
	}
	
	/**
	 * Each unit starts at its default and switches only when the preference exists and its string
	 * form is not "0"; WEIGHT_UNIT stored as 1 gives lb, stored as "0" or absent gives kg. Called
	 * before every refreshList so rows format with current settings.
	 */
	private void loadUnits() {
		glucoseUnit = GlucoseUnit.mgdL;
		if (PreferenceUtils.hasPreference(getActivity(), "GLUCOSE_UNIT")) {
			Object value = PreferenceUtils.getPreference(getActivity(), "GLUCOSE_UNIT", "");
			if (!"0".equals(String.valueOf(value))) {
				glucoseUnit = GlucoseUnit.mmolL;
			}
		}
		pressureUnit = PressureUnit.mmHg;
		if (PreferenceUtils.hasPreference(getActivity(), "PRESSURE_UNIT")) {
			Object value = PreferenceUtils.getPreference(getActivity(), "PRESSURE_UNIT", "");
			if (!"0".equals(String.valueOf(value))) {
				pressureUnit = PressureUnit.Kpa;
			}
		}
		weightUnit = WeightUnit.kg;
		if (PreferenceUtils.hasPreference(getActivity(), "WEIGHT_UNIT")) {
			Object weightUnitStr = PreferenceUtils.getPreference(getActivity(), "WEIGHT_UNIT", "");
			if (!"0".equals(String.valueOf(weightUnitStr))) {
				weightUnit = WeightUnit.lb;
			}
		}

		temperatureUnit = TemperatureUnit.Celsius;
		if (PreferenceUtils.hasPreference(getActivity(), "TM_UNIT")) {
			Object value = PreferenceUtils.getPreference(getActivity(), "TM_UNIT", "");
			if (!"0".equals(String.valueOf(value))) {
				temperatureUnit = TemperatureUnit.Fahrenheit;
			}
		}
	}

	/**
	 * Holds the readings currently shown; getCount and getView need records to be non-null, while
	 * getRecordCount tolerates null.
	 */
	private class RecordAdapter extends BaseAdapter {

		private List<MeasurementRecord> records;
		private LayoutInflater inflater;

		public RecordAdapter(Context context, List<MeasurementRecord> records, MeasureType category) {
			inflater = LayoutInflater.from(context);
			this.records = records;
			setCategory(category);
		}

		public Object getRecord(int position) {
			// Returns null for positions past the end, which includes every padding row.
			return position < records.size() ? records.get(position) : null;
		}
		
		public int getRecordCount() {
			return records != null ? records.size() : 0;
		}

		/**
		 * Ignores positions outside the current list, so a stale selection cannot write past the
		 * end.
		 */
		public void setRecord(int position, MeasurementRecord record) {
			if (records != null && position < records.size()) {
				records.set(position, record);
			}
		}

		public void setRecords(List<MeasurementRecord> records) {
			this.records = records;
		}

		public void setCategory(MeasureType category) {
		}

		// Always shows at least 10 rows; rows past the records stay blank
		public int getCount() {
			return records.size() >= 10 ? records.size() : 10;
		}

		/**
		 * Returns the position, not the reading; getRecord gives the reading itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row view is inflated only once and its holder stored as the tag; recycled views
			// reuse it, and itemClickListener reads it back.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_content, null);

				holder = new ViewHolder();

				holder.categoryIcon = convertView.findViewById(R.id.category);
				holder.dateText = convertView.findViewById(R.id.tv_date);
				holder.timeText = convertView.findViewById(R.id.tv_time);
				holder.resultText = convertView.findViewById(R.id.result);
				holder.personText = convertView.findViewById(R.id.person);
				holder.uploadStateIcon = convertView.findViewById(R.id.upload_state);
				holder.noteIcon = convertView.findViewById(R.id.upload_state2);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Background
			convertView.setBackgroundResource((position + 1) % 2 == 0 ? R.color.list_row_even : R.color.list_row_odd);
			if (position == selectedIndex) {
				convertView.setBackgroundResource(R.drawable.data_selected);
			}
			// Real reading versus blank padding row added by getCount.
			if (position < records.size()) {
				MeasurementRecord record = records.get(position);
				MeasurementRecord reading = records.get(position);
				holder.recordId = reading.getRecordId();

				holder.personText.setVisibility(View.INVISIBLE);
				
				// Date and time are both formatted from the same timestamp using the device's
				// current locale.
				String date = DateUtils.formatDateTime(getActivity(), getActivity().getResources().getConfiguration().locale, record.getMeasuredAt(), false, false, true);
				String time = DateUtils.formatLocalizedDate(getActivity(), getActivity().getResources().getConfiguration().locale, record.getMeasuredAt());

				holder.dateText.setText(date);
				holder.timeText.setText(time);
				
				if (reading instanceof BloodGlucoseRecord) {
					holder.category = MeasureType.BG;
					holder.categoryIcon.setImageResource(R.drawable.ic_bg_green);

					BloodGlucoseRecord bgRecord = (BloodGlucoseRecord) reading;

                    double glucoseValue = bgRecord.getGlucoseValue();

					String value = String.valueOf(MeasureUtils.formatGlucose(glucoseValue, glucoseUnit, getResources()));
                    // The raw stored value is compared regardless of glucoseUnit and replaces the
                    // formatted text; 650 shows record_high, 15 shows record_low, while exactly
                    // 600 or 20 still show the number.
                    if (glucoseValue > 600.0) {
                        value = getString(R.string.record_high);
                    } else if (glucoseValue < 20.0) {
                        value = getString(R.string.record_low);
                    }
					
					holder.resultText.setText(value);
				} else if (reading instanceof BloodPressureRecord) {
					holder.category = MeasureType.BP;
					holder.categoryIcon.setImageResource(R.drawable.ic_bp_green);
					BloodPressureRecord bpRecord = (BloodPressureRecord) reading;

					double systolic = bpRecord.getSystolic();
					double diastolic = bpRecord.getDiastolic();
					int pulse = (int) bpRecord.getPulse();
					
					reading.getStatus();
					
					// Systolic/diastolic, a CRLF line break, then pulse cut to an int; a pulse of
					// 72.6 shows as 72.
					String value = MeasureUtils.formatPressure(systolic, pressureUnit, getResources()) + "/" + MeasureUtils.formatPressure(diastolic, pressureUnit, getResources()) + "\r\n" + String.valueOf(pulse);
					
					holder.resultText.setText(value);

					// Only a set, non-Normal rhythm changes the icon: atrial fibrillation wins
					// first, then pulse 110 or more shows hi, 50 or less shows lo, anything else
					// irb; an irregular rhythm with pulse 50 shows lo.
					if (bpRecord.getRhythmType() != null && bpRecord.getRhythmType() != HeartRateStatus.Normal) {
						if(bpRecord.getRhythmType() ==HeartRateStatus.Atrail_Fibrillation){
							holder.categoryIcon.setImageResource(R.drawable.af);

						}else if (bpRecord.getPulse() >= 110) {
								holder.categoryIcon.setImageResource(R.drawable.hi);
							} else if (bpRecord.getPulse() <= 50) {
								holder.categoryIcon.setImageResource(R.drawable.lo);
							} else {
								holder.categoryIcon.setImageResource(R.drawable.irb);
							}
					}
				} else if (reading instanceof WeightRecord) {
					holder.category = MeasureType.BodyWeight;
					holder.categoryIcon.setImageResource(R.drawable.ic_weight_green);

					WeightRecord weightRecord = (WeightRecord) reading;
                    double weightValue = weightRecord.getWeight();
					String value = MeasureUtils.formatWeight(weightValue, weightUnit, getResources());
					holder.resultText.setText(value);
					
					// Reads DEMO_MODE again for each row instead of using the demoMode field.
					boolean multiUser = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());

					// Only a four-element parse result marks the row with a person; its first
					// element becomes the number, so a first element of 2 shows "#P2", and any
					// other size keeps the person label hidden.
					List<Object> info = ImportMeterRecordService.parseMeterRecord(repository.findRecord(reading.getRecordId(), multiUser));
					
					int user = 0;
					int status = 1;
					
					if (info.size() == 4) {
						user = Integer.valueOf(info.get(0).toString());
						status = 0;
					}
					
					holder.personText.setVisibility(status == 1 ? View.INVISIBLE : View.VISIBLE);

					// The text is set even when the label stays hidden.
					holder.personText.setText(String.format("#P%d", user));
				} else if (reading instanceof TemperatureRecord) {
					holder.category = MeasureType.Ear;
					holder.categoryIcon.setImageResource(R.drawable.common_temp_green);

					TemperatureRecord tmRecord = (TemperatureRecord) reading;
                    double temperatureValue = tmRecord.getTemperature();
					String value = MeasureUtils.formatTemperature(temperatureValue, temperatureUnit, getResources(), false);
					holder.resultText.setText(value);
				} else if (reading instanceof PulseOximeterRecord) {
					holder.category = MeasureType.SpO2;
					holder.categoryIcon.setImageResource(R.drawable.common_spo2_green);
					
					PulseOximeterRecord poRecord = (PulseOximeterRecord) reading;

					int spo2 = poRecord.getSpo2();
                    int pulseRate = poRecord.getPulseRate();
					// Shows SpO2 then pulse rate, e.g. 98 and 72 give "98/72".
					String value = String.format("%d/%d", spo2, pulseRate);

					holder.resultText.setText(value);
				}
				
				// Reset first because a recycled row may still show the note icon of an earlier
				// reading.
				holder.noteIcon.setVisibility(View.INVISIBLE);
				
				if (!TextUtils.isEmpty(reading.getNote())) {
					holder.noteIcon.setVisibility(View.VISIBLE);
				}

				// Source type 1 shows data_ok; every other value shows data_unload.
				if (reading.getSourceType() == 1) {
					holder.uploadStateIcon.setImageResource(R.drawable.data_ok);
				} else {
					holder.uploadStateIcon.setImageResource(R.drawable.data_unload);
				}
				
				// Made visible again since a recycled view may have last been a blank padding row.
				holder.categoryIcon.setVisibility(View.VISIBLE);
				holder.resultText.setVisibility(View.VISIBLE);
				holder.uploadStateIcon.setVisibility(View.VISIBLE);
			} else {
				// Blank padding row: everything hidden and cleared; the holder keeps an older
				// recordId, but itemClickListener never uses padding positions.
				holder.categoryIcon.setVisibility(View.INVISIBLE);
				holder.resultText.setVisibility(View.INVISIBLE);
				holder.personText.setVisibility(View.INVISIBLE);
				holder.uploadStateIcon.setVisibility(View.INVISIBLE);
				holder.noteIcon.setVisibility(View.INVISIBLE);
				holder.dateText.setText("");
				holder.timeText.setText("");
			}

			return convertView;
		}

		class ViewHolder {
			MeasureType category;
			int recordId;
			ImageView categoryIcon;
			TextView dateText;
			TextView timeText;
			TextView resultText;
			TextView personText;
			ImageView uploadStateIcon;
			ImageView noteIcon;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before onCreateView, since refreshList there needs the repository.
		loadSettings();
	}

    @Override
    public void  onStart() {
        super.onStart();
        Log.e("DataFragment", "+++ onStart " + demoMode);
        MainActivity activity = ((MainActivity) getActivity());
        //Check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.locationPermissionStep == 0) {
            int step;
            if (!activity.hasLocationPermissions()) {
                step = 1;
            } else {
                step = 2;
            }
            activity.locationPermissionStep = step;

            if (step == 1) {
                activity.requestLocationPermissions();
            }
        }
    }

    @Override
    public void onStop() {
        Log.e("DataFragment", "+++ onStop " + demoMode);

        //Dialog is closed when exiting interface
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("DataFragment", "+++ onViewCreated");

        // Runs after onCreateView, so the list is loaded a second time here, after the demo
        // in-memory history is cleared; the repository keeps the demoMode it was created with in
        // loadSettings.
        demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        if (demoMode) {
            repository.dao.historyMemoryRecords.clear();
        }
        loadUnits();
        refreshList();
    }

	/**
	 * Remembers the first visible row and checked category, clears the demo history, reloads every
	 * type, then re-applies the category. Checking R.id.all first makes the second check a real
	 * change, so categoryListener re-queries for that type; if R.id.all was already the choice,
	 * the second check changes nothing and the full list from refreshList stays.
	 */
	public void reload() {
		final int toPosition = recordList.getFirstVisiblePosition();
		final int category = categoryGroup.getCheckedRadioButtonId();
		
		try {
			if (demoMode) {
				repository.dao.historyMemoryRecords.clear();
			}
		} finally {
			loadUnits();
			refreshList();
			categoryGroup.check(R.id.all);
			categoryGroup.check(category);
		}
        //After refreshing
        new Handler().postDelayed(new Runnable() {
            public void run() {
                recordList.smoothScrollToPosition(toPosition);
            }
        }, 100);
	}
	
	/**
	 * Always loads readings of every type, whatever category is checked; the adapter is created
	 * once and later only given the new list.
	 */
	public void refreshList() {
		selectedIndex = -1;

		MeasureType measureType = MeasureType.BG;
        List<MeasurementRecord> records = repository.getAllReadings(null, demoMode);

		if (adapter == null) {
			adapter = new RecordAdapter(getActivity(), records, measureType);
			recordList.setAdapter(adapter);
		} else {
			adapter.setRecords(records);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Picks the detail dialog by reading type and shows it in the child fragment manager, handing
	 * it both callbacks.
	 */
	private void showRecordDialog(int recordId, MeasureType measureType) {
		if (dialogFragment == null) {
			switch (measureType) {
			case BG:
				dialogFragment = BgDetailRecordFragment.newInstance(recordId, dialogCallback, dialogListener);
				break;
			case BP:
				dialogFragment = BpDetailFragment.newInstance(recordId, dialogCallback, dialogListener);
				break;
			case BodyWeight:
				dialogFragment = WeightRecordDialog.newInstance(recordId, dialogCallback, dialogListener);
				break;
			case Ear:
				dialogFragment = TmRecordDetailFragment.newInstance(recordId, dialogCallback, dialogListener);
				break;
			case SpO2:
				dialogFragment = PoDetailRecordFragment.newInstance(recordId, dialogCallback, dialogListener);
				break;
			// An unmatched measureType leaves dialogFragment null, and the show call below would
			// then throw.
			default:
				break;
			}
			dialogFragment.show(getChildFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated without attaching; bindViews must run before bindListeners and refreshList,
		// which use the bound views.
		View v = inflater.inflate(R.layout.data, container, false);
		
		bindViews(v);
		bindListeners();
		loadUnits();
		refreshList();
		
		return v;
	}
}
