/*
 * Shows a five-section expandable summary with one row each for blood glucose, blood pressure,
 * weight, ear temperature and SpO2, and opens a detailed analysis screen when a row is tapped.
 * onCreate opens the database and repository. onCreateView inflates the layout, binds the list and
 * its click listener, then calls populateSummary. populateSummary loads the display units into
 * fields, installs SummaryAdapter and, on the first view creation only, expands every group. The
 * adapter builds each row on demand by querying the repository for readings up to the end of today
 * and formatting them with those unit fields. A child click swaps the parent fragment's container
 * to the matching analysis fragment, and clickEnabled allows one such navigation per view
 * creation.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.data.ReadingRepository;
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

import app.model.MeasureType;
import app.model.MeasurementType;

import java.util.List;
import java.util.Locale;

public class AnalysisHomeFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; replaced each time the view is recreated.
     */
    private View viewById;
    // Allows one navigation per view creation, so repeated taps do not stack fragments
    private boolean clickEnabled;
    /**
     * Unit fields are written by populateSummary before the adapter is attached and are read by
     * SummaryAdapter.getChildView, so they must be set before any row renders.
     */
    private WeightUnit weightUnit;
    private TemperatureUnit temperatureUnit;
    private GlucoseUnit glucoseUnit;
    private PressureUnit pressureUnit;
    /**
     * Database helper from which onCreate obtains the SQLiteDatabase handed to the repository.
     */
    private DbHelper userManager;
    private ExpandableListView listView;
    /**
     * Built once in onCreate with the demo flag as it stood then; every query below passes the
     * flag again as read at call time.
     */
    private ReadingRepository measurementRepository;
    private SQLiteDatabase database;
    // Groups are expanded only the first time the view is created
    private boolean groupsExpanded;
    /**
     * Maps the tapped group position to its analysis fragment and back-stack tag; the child
     * position is ignored because every group has exactly one child.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView preferenceGroup, View view, int groupPosition, int childPosition, long l) {
            // A consumed click with no effect, so a second tap before the view is rebuilt does not
            // start another transaction.
            if (!clickEnabled) {
                return true;
            }

            // For a position outside 0 to 4 the fragment stays null and the tag empty, so the
            // guard below skips navigation.
            Fragment fragment = null;
            String tag = "";
            switch (groupPosition) {
                case 0:
                    fragment = PagerFragment.newInstance();
                    tag = PagerFragment.pagerTag;
                    break;
                case 1:
                    fragment = BPAnalysisPagerFragment.newInstance();
                    tag = BPAnalysisPagerFragment.TAG;
                    break;
                case 2:
                    fragment = WeightTrendFragment.newInstance();
                    tag = "WeightTrendFragment";
                    break;
                case 3:
                    fragment = TrendFragment.newInstance();
                    tag = "TMTrendFragment";
                    break;
                case 4:
                    fragment = PoTrendFragment.newInstance();
                    tag = "POTrendFragment";
                    break;
            }
            if (fragment != null && tag.length() > 0) {
                // Uses the parent fragment's child manager and its fragment_stack container, so
                // this fragment must be nested inside a parent fragment; when it is attached
                // straight to an activity, getParentFragment returns null and this line throws.
                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_stack, fragment, tag);
                // fade transition
                fragmentTransaction.setTransition(4099);
                // Adding to the back stack lets Back bring the summary back; its view is then
                // recreated, onCreateView runs populateSummary again, and that re-enables clicks.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // Stays false until populateSummary runs on the next view creation.
                clickEnabled = false;
            }
            return true;
        }
    };


    /**
     * Must run before bindListeners and populateSummary, which both use listView.
     */
    private void bindViews(View rootView) {
        listView = rootView.findViewById(R.id.analysis_summary);
    }

    /**
     * Rebuilds the adapter and unit settings every time the view is created, and re-enables
     * navigation. The demo flag is converted through toString and Boolean.valueOf, so only a
     * stored value reading "true" (any case) turns it on.
     */
    private void populateSummary() {
        clickEnabled = true;
        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());

        glucoseUnit = GlucoseUnit.mgdL;
        // A unit preference that is absent or equal to "0" keeps the default unit; any other
        // stored value selects the alternate one. For example, GLUCOSE_UNIT stored as 1 becomes
        // "1" through String.valueOf and selects mmol/L.
        if (PreferenceUtils.hasPreference(getActivity(), "GLUCOSE_UNIT") && !"0".equals(String.valueOf(PreferenceUtils.getPreference(getActivity(), "GLUCOSE_UNIT", "")))) {
            glucoseUnit = GlucoseUnit.mmolL;
        }
        pressureUnit = PressureUnit.mmHg;
        if (PreferenceUtils.hasPreference(getActivity(), "PRESSURE_UNIT") && !"0".equals(String.valueOf(PreferenceUtils.getPreference(getActivity(), "PRESSURE_UNIT", "")))) {
            pressureUnit = PressureUnit.Kpa;
        }
        weightUnit = WeightUnit.kg;
        if (PreferenceUtils.hasPreference(getActivity(), "WEIGHT_UNIT") && !"0".equals(String.valueOf(PreferenceUtils.getPreference(getActivity(), "WEIGHT_UNIT", "")))) {
            weightUnit = WeightUnit.lb;
        }
        temperatureUnit = MeasureUtils.getTemperatureUnit(getActivity());

        // Each call creates a new adapter, so rows are rebuilt with the unit fields just loaded.
        BaseExpandableListAdapter baseExpandableListAdapter = new SummaryAdapter();
        listView.setAdapter(baseExpandableListAdapter);
        baseExpandableListAdapter.notifyDataSetChanged();

        // Walks the five group positions, which match the order used by the adapter and the click
        // listener.
        for (int i = 0; i < 5; ++i) {
            switch (i) {
                case 0:
                    measurementRepository.countReadings(MeasureType.BG, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 1:
                    measurementRepository.countReadings(MeasureType.BP, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 2:
                    measurementRepository.countReadings(MeasureType.BodyWeight, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 3:
                    measurementRepository.countReadings(MeasureType.Ear, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 4:
                    measurementRepository.countReadings(MeasureType.SpO2, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
            }
            // groupsExpanded is still false only during the first onCreateView after onCreate,
            // because onCreateView sets it to true after this method returns; later view
            // recreations leave the groups as the new adapter presents them.
            if (!groupsExpanded) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Takes no arguments; all state is loaded from preferences and the database in the lifecycle
     * methods.
     */
    public static AnalysisHomeFragment newInstance() {
        AnalysisHomeFragment fragment = new AnalysisHomeFragment();
        return fragment;
    }

    /**
     * Reads the demo flag the same way as populateSummary and passes it with the database to
     * ReadingRepository.getInstance.
     */
    private void initDataSources() {
        boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
        userManager = DbHelper.getInstance(getActivity());
        database = userManager.getDatabase();
        measurementRepository = ReadingRepository.getInstance(database, demoMode);
    }

    private void bindListeners() {
        // The listener only receives clicks because isChildSelectable returns true for every
        // child.
        listView.setOnChildClickListener(childClickListener);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs once per fragment instance and before onCreateView, so the repository exists before
        // populateSummary or the adapter query it.
        super.onCreate(savedInstanceState);

        initDataSources();
        // Reset here rather than in onCreateView so that expansion happens only on the first view
        // this instance creates.
        groupsExpanded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view.
        viewById = inflater.inflate(R.layout.analysis_home, container, false);
        bindViews(viewById);
        bindListeners();
        populateSummary();
        // Marks expansion as done once populateSummary has run, so view recreations from the back
        // stack skip expandGroup.
        if (!groupsExpanded) {
            groupsExpanded = true;
        }
        return viewById;
    }

    /**
     * Fixed five groups with one child each; no backing data objects are kept, so getGroup and
     * getChild return null and all content is fetched when a view is requested.
     */
    private class SummaryAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        public SummaryAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getGroupCount() {
            return 5;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which the list is told not to treat as stable.
            return false;
        }

        /**
         * Reuses convertView through GroupViewHolder so lookups run only when a new header is
         * inflated. The background drawable is chosen by expansion state, with the variant ending
         * in 1 when expanded and in 2 when collapsed, so it is reset on every call.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                // Inflated with a null parent, so the list supplies the layout parameters when it
                // attaches the header.
                convertView = inflater.inflate(R.layout.analysis_home_group, null);
                holder = new GroupViewHolder();
                holder.backgroundImage = convertView.findViewById(R.id.title_bar_bg);
                holder.categoryText = convertView.findViewById(R.id.category);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            switch (groupPosition) {
                case 0:
                    holder.categoryText.setText(R.string.blood_glucose_data);
                    holder.backgroundImage.setImageResource(isExpanded ? R.drawable.analysis_block_bg1 : R.drawable.analysis_block_bg2);
                    break;
                case 1:
                    holder.categoryText.setText(R.string.blood_pressure_data);
                    holder.backgroundImage.setImageResource(isExpanded ? R.drawable.analysis_block_bp1 : R.drawable.analysis_block_bp2);
                    break;
                case 2:
                    holder.categoryText.setText(R.string.weight_data);
                    holder.backgroundImage.setImageResource(isExpanded ? R.drawable.analysis_block_weight1 : R.drawable.analysis_block_weight2);
                    break;
                case 3:
                    holder.categoryText.setText(R.string.tm_data);
                    holder.backgroundImage.setImageResource(isExpanded ? R.drawable.analysis_block_temp1 : R.drawable.analysis_block_temp2);
                    break;
                case 4:
                    holder.categoryText.setText(R.string.po_data);
                    holder.backgroundImage.setImageResource(isExpanded ? R.drawable.analysis_block_spo21 : R.drawable.analysis_block_spo22);
                    break;
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Reads the demo flag on every call so each row reflects the current preference.
            // convertView is never reused: each group has its own layout, so a new view is
            // inflated on every call.
            boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());

            // Stays 0 only for a group position outside 0 to 4, which getGroupCount never
            // produces.
            int layoutRes = 0;
            switch (groupPosition) {
                case 0:
                    layoutRes = R.layout.analysis_home_child_bg;
                    break;
                case 1:
                    layoutRes = R.layout.analysis_home_child_bp;
                    break;
                case 2:
                    layoutRes = R.layout.analysis_home_child_weight;
                    break;
                case 3:
                    layoutRes = R.layout.analysis_home_child_tm;
                    break;
                case 4:
                    layoutRes = R.layout.analysis_home_child_po;
                    break;
            }
            View view = inflater.inflate(layoutRes, null);

            // Count of readings of the group's type with no start bound and an end bound at the
            // end of today; it decides between filling the row and showing placeholders.
            int c = 0;
            switch (groupPosition) {
                case 0:
                    c = measurementRepository.countReadings(MeasureType.BG, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 1:
                    c = measurementRepository.countReadings(MeasureType.BP, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 2:
                    c = measurementRepository.countReadings(MeasureType.BodyWeight, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 3:
                    c = measurementRepository.countReadings(MeasureType.Ear, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
                case 4:
                    c = measurementRepository.countReadings(MeasureType.SpO2, null, DateUtils.endOfDay(DateUtils.today()), demoMode);
                    break;
            }
            // The reading branch indexes result.get(0), so it relies on getReadings returning at
            // least one item whenever countReadings is above zero.
            if (c > 0) {
                // The configuration locale is passed to DateUtils.formatDate for each measurement
                // time.
                Locale locale = getResources().getConfiguration().locale;
                switch (groupPosition) {
                    case 0: {
                        List<?> result = measurementRepository.getReadings(MeasureType.BG, null, DateUtils.endOfDay(DateUtils.today()), demoMode, true);
                        MeasurementRecord mr = (MeasurementRecord) result.get(0);

                        TextView textView = view.findViewById(R.id.bg_measure_time);
                        String date = DateUtils.formatDate(getActivity(), locale, mr.getMeasuredAt(), true, false);
                        textView.setText(date);

                        ImageView imageView = view.findViewById(R.id.slot);
                        // The meal context chooses the icon: AC and PC show their icon, General
                        // hides it while keeping its space.
                        MeasurementType type = ((BloodGlucoseRecord) mr).getMealContext();
                        switch (type) {
                            case AC:
                                imageView.setImageResource(R.drawable.ic_ac_white);
                                imageView.setVisibility(View.VISIBLE);
                                break;
                            case PC:
                                imageView.setImageResource(R.drawable.ic_pc_white);
                                imageView.setVisibility(View.VISIBLE);
                                break;
                            case General:
                                imageView.setVisibility(View.INVISIBLE);
                                break;
                        }

                        TextView textView1 = view.findViewById(R.id.bg_measure_result);
                        double result1 = ((BloodGlucoseRecord) mr).getGlucoseValue();
                        String result2 = MeasureUtils.formatGlucose(result1, glucoseUnit, getResources());
                        // The limits are compared with the raw value from getGlucoseValue, not the
                        // formatted text, so they are the same whichever unit is selected; for
                        // example 650 shows record_high and 15 shows record_low in place of the
                        // formatted number.
                        if (result1 > 600) {
                            result2 = getString(R.string.record_high);
                        } else if (result1 < 20) {
                            result2 = getString(R.string.record_low);
                        }
                        textView1.setText(result2);

                        TextView textView2 = view.findViewById(R.id.bg_measure_result_unit);
                        // The unit label always follows glucoseUnit, so it is filled in both this
                        // branch and the empty branch.
                        textView2.setText(getString(glucoseUnit == GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l));
                    }

                    break;
                    case 1: {
                        List<?> result = measurementRepository.getReadings(MeasureType.BP, null, DateUtils.endOfDay(DateUtils.today()), demoMode, true);
                        MeasurementRecord mr = (MeasurementRecord) result.get(0);
                        String date = DateUtils.formatDate(getActivity(), locale, mr.getMeasuredAt(), true, false);
                        TextView textView = view.findViewById(R.id.bp_measure_time);
                        textView.setText(date);

                        TextView textView1 = view.findViewById(R.id.systolic);
                        // Systolic and diastolic are formatted separately with the same
                        // pressureUnit and share one unit label.
                        String result2 = MeasureUtils.formatPressure(((BloodPressureRecord) mr).getSystolic(), pressureUnit, getResources());
                        textView1.setText(result2);

                        TextView textView2 = view.findViewById(R.id.diastolic);
                        result2 = MeasureUtils.formatPressure(((BloodPressureRecord) mr).getDiastolic(), pressureUnit, getResources());
                        textView2.setText(result2);

                        TextView textView3 = view.findViewById(R.id.bp_measure_result_unit);
                        textView3.setText(getString(pressureUnit == PressureUnit.mmHg ? R.string.mm_hg : R.string.kpa));
                    }
                    break;
                    case 2: {
                        List<?> result = measurementRepository.getReadings(MeasureType.BodyWeight, null, DateUtils.endOfDay(DateUtils.today()), demoMode, true);
                        MeasurementRecord mr = (MeasurementRecord) result.get(0);

                        TextView textView = view.findViewById(R.id.weight_measure_time);
                        String date = DateUtils.formatDate(getActivity(), locale, mr.getMeasuredAt(), true, false);
                        textView.setText(date);

                        TextView textView1 = view.findViewById(R.id.weight_result);
                        String result2 = MeasureUtils.formatWeight(((WeightRecord) mr).getWeight(), weightUnit, getResources());
                        textView1.setText(result2);

                        TextView textView2 = view.findViewById(R.id.bmi);
                        // A BMI of zero or below shows the no_value text; otherwise it is
                        // formatted with the one-decimal pattern "#0.0".
                        double bmi = ((WeightRecord) mr).getBmi();
                        result2 = getString(R.string.no_value);
                        if (bmi > 0) {
                            result2 = NumberUtils.formatDecimal(bmi, "#0.0");
                        }
                        textView2.setText(result2);

                        TextView textView3 = view.findViewById(R.id.weight_measure_result_unit);
                        textView3.setText(getString(weightUnit == WeightUnit.kg? R.string.kg: R.string.lb));
                    }
                    break;
                    case 3: {
                        List<?> result = measurementRepository.getReadings(MeasureType.Ear, null, DateUtils.endOfDay(DateUtils.today()), demoMode, true);
                        MeasurementRecord mr = (MeasurementRecord) result.get(0);

                        TextView textView = view.findViewById(R.id.tm_measure_time);
                        String date = DateUtils.formatDate(getActivity(), locale, mr.getMeasuredAt(), true, false);
                        textView.setText(date);

                        TextView textView1 = view.findViewById(R.id.tm_measure_result);
                        // Formatted in the selected temperature unit; the label below shows
                        // tm_unit for Celsius and tm_unit2 for any other unit.
                        String result2 = MeasureUtils.formatTemperature(((TemperatureRecord) mr).getTemperature(), temperatureUnit, getResources(), false);
                        textView1.setText(result2);

                        TextView textView3 = view.findViewById(R.id.tm_measure_result_unit);
                        textView3.setText(getString(temperatureUnit != TemperatureUnit.Celsius?R.string.tm_unit2:R.string.tm_unit));
                    }
                    break;
                    // SpO2 is shown as the plain integer text with no unit label set here, and a
                    // pulse rate of zero or below shows the no_value text.
                    case 4:
                        List<?> result = measurementRepository.getReadings(MeasureType.SpO2, null, DateUtils.endOfDay(DateUtils.today()), demoMode, true);
                        MeasurementRecord mr = (MeasurementRecord) result.get(0);

                        TextView textView = view.findViewById(R.id.po_measure_time);
                        String date = DateUtils.formatDate(getActivity(), locale, mr.getMeasuredAt(), true, false);
                        textView.setText(date);

                        TextView textView1 = view.findViewById(R.id.po_result);
                        textView1.setText(String.valueOf(((PulseOximeterRecord) mr).getSpo2()));

                        textView1 = view.findViewById(R.id.pulse);
                        int pulse = ((PulseOximeterRecord) mr).getPulseRate();
                        String pulseText = getString(R.string.no_value);
                        if (pulse > 0)
                            pulseText = String.valueOf(pulse);
                        textView1.setText(pulseText);
                        break;
                }


            } else {
                // With no readings, times and the meal icon are set INVISIBLE, so they keep their
                // layout space, while values show the no_value text and unit labels are still
                // filled.
                switch (groupPosition) {
                    case 0: {
                        TextView textView = view.findViewById(R.id.bg_measure_time);
                        textView.setVisibility(View.INVISIBLE);

                        ImageView imageView = view.findViewById(R.id.slot);
                        imageView.setVisibility(View.INVISIBLE);

                        TextView textView1 = view.findViewById(R.id.bg_measure_result);
                        textView1.setText(R.string.no_value);

                        TextView textView2 = view.findViewById(R.id.bg_measure_result_unit);
                        textView2.setText(getString(glucoseUnit == GlucoseUnit.mgdL ?R.string.mg_dl : R.string.mmol_l));
                    }
                    break;
                    case 1: {
                        TextView textView = view.findViewById(R.id.bp_measure_time);
                        textView.setVisibility(View.INVISIBLE);
                        TextView textView1 = view.findViewById(R.id.systolic);
                        textView1.setText(R.string.no_value);
                        TextView textView2 = view.findViewById(R.id.diastolic);
                        textView2.setText(R.string.no_value);

                        TextView textView3 = view.findViewById(R.id.bp_measure_result_unit);
                        textView3.setText(getString(pressureUnit == PressureUnit.mmHg? R.string.mm_hg:R.string.kpa));
                    }
                    break;
                    case 2: {
                        TextView textView = view.findViewById(R.id.weight_measure_time);
                        textView.setVisibility(View.INVISIBLE);
                        TextView textView1 = view.findViewById(R.id.weight_result);
                        textView1.setText(R.string.no_value);
                        TextView textView2 = view.findViewById(R.id.bmi);
                        textView2.setText(R.string.no_value);

                        TextView textView3 = view.findViewById(R.id.weight_measure_result_unit);
                        textView3.setText(getString(weightUnit == WeightUnit.kg? R.string.kg: R.string.lb));
                    }
                    break;
                    case 3:{
                        TextView textView = view.findViewById(R.id.tm_measure_time);
                        textView.setVisibility(View.INVISIBLE);
                        TextView textView1 = view.findViewById(R.id.tm_measure_result);
                        textView1.setText(R.string.no_value);

                        TextView textView3 = view.findViewById(R.id.tm_measure_result_unit);
                        textView3.setText(getString(temperatureUnit != TemperatureUnit.Celsius?R.string.tm_unit2:R.string.tm_unit));
                    }
                    break;
                    case 4:{
                        TextView textView = view.findViewById(R.id.po_measure_time);
                        textView.setVisibility(View.INVISIBLE);
                        TextView textView1 = view.findViewById(R.id.po_result);
                        textView1.setText(R.string.no_value);

                        TextView textView2 = view.findViewById(R.id.pulse);
                        textView2.setText(R.string.no_value);
                    }
                    break;
                }
            }

            // A freshly inflated view is returned on every call, so nothing from a previous row
            // carries over.
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds the two header widgets found once at inflation and stored in the view's tag for
         * reuse.
         */
        class GroupViewHolder {
            TextView categoryText;
            ImageView backgroundImage;
        }

    }


}
