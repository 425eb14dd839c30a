/*
 * Shows glucose reading statistics for a day window of 7, 14 or 30 days that ends today, filtered
 * by meal type. It fills count, low, normal, high and average text views and draws a pie chart
 * bitmap from the same figures. Data is first loaded by a one-shot global layout listener, once
 * the background image has a width to size the chart. After that, a period change reloads from the
 * repository, while a meal-type change re-renders only from the cached dataMap. The fragment owns
 * chartBitmap: it recycles it before each replacement, on an empty result and when the view is
 * destroyed.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.DayRange;
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.common.MeasureFilter;
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.model.FiveValueSet;
import com.cyrobex.tdlink.mp.util.ChartBitmapUtils;
import com.cyrobex.tdlink.mp.util.DateUtils;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.PieSlice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StatisticsFragment extends Fragment {
    private DbHelper dbManager;
    private SQLiteDatabase database;
    private ImageButton backButton;
    private RelativeLayout rootLayout;
    private RadioGroup scaleDaysGroup;
    private RadioGroup topSlotGroup;
    private RadioGroup bottomSlotGroup;
    private RadioButton allRadio;
    private RadioButton genRadio;
    private RadioButton acRadio;
    private RadioButton pcRadio;
    private TextView countText;
    private TextView lowText;
    private TextView normalText;
    private TextView highText;
    private TextView avgText;
    private TextView avgUnitText;
    private ImageView backgroundImage;
    private ImageView pieMaskImage;

    /**
     * Summaries keyed by meal filter. loadData replaces the map with the one the repository
     * returns, and updateViews reads from it.
     */
    private HashMap<MeasureFilter, FiveValueSet> dataMap;
    private DayRange period;
    private MeasureFilter mealType;
    /**
     * Stays 0 until the first layout where the background image has a width. periodChangeListener
     * treats 0 as "not laid out yet".
     */
    private int chartWidth;
    private ReadingStats statisticsRepository;
    /**
     * Bitmap shown in backgroundImage. It is recycled and set to null before it is replaced, so
     * only one bitmap is live at a time.
     */
    private Bitmap chartBitmap;
    private GlucoseUnit glucoseUnit;

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    /**
     * With Back, pops the parent fragment's fragment manager stack. With Tab, it switches the
     * TabHost tab, popping first and using param.toString() as the tag unless paramId is
     * R.string.cancel.
     */
    private void handleAction(PageSource pageSource, int paramId, Object param) {
        switch (pageSource) {
            case Back:
                getParentFragment().getFragmentManager().popBackStack();
                break;
            case Tab:
                MainActivity main = (MainActivity) getActivity();
                TabHost tabHost = main.getTabHost();
                if (tabHost != null) {
                    String tag;
                    if (paramId == R.string.cancel) {
                        tag = "TAB_ANALYSIS";
                    } else {
                        getParentFragment().getFragmentManager().popBackStack();
                        tag = param.toString();
                    }
                    tabHost.setCurrentTabByTag(tag);
                }
                break;
        }
    }

    /**
     * Builds an inclusive window that ends today. Seven steps back 6 days, so day 10 to day 4
     * covers 7 calendar days. Fourteen steps back 13 and Thirty steps back 29. The demo-mode flag
     * is passed to the repository with the range.
     */
    private void loadData() {
        Date endDate = DateUtils.today();
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(endDate);
        switch (period) {
            case Seven:
                rightNow.add(Calendar.DATE, -6);
                break;
            case Foruteen:
                rightNow.add(Calendar.DATE, -13);
                break;
            case Thirdty:
                rightNow.add(Calendar.DATE, -29);
                break;
        }
        Date startDate = rightNow.getTime();

        if (dataMap == null) {
            dataMap = new HashMap<MeasureFilter, FiveValueSet>();
        } else {
            dataMap.clear();
        }

        // The preference is read as an Object and parsed through toString, so a stored Boolean or
        // the text "true" both count as demo mode.
        boolean isDummyData = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        dataMap = statisticsRepository.getGlucoseSummaries(startDate, endDate, getActivity(), isDummyData);
    }

    private void bindViews(View rootView) {
        backButton = rootView.findViewById(R.id.btn_back);
        rootLayout = rootView.findViewById(R.id.root);
        scaleDaysGroup = rootView.findViewById(R.id.scale_days);
        topSlotGroup = rootView.findViewById(R.id.rg_top_slot);
        bottomSlotGroup = rootView.findViewById(R.id.rg_bottom_slot);
        allRadio = rootView.findViewById(R.id.all);
        genRadio = rootView.findViewById(R.id.gen);
        acRadio = rootView.findViewById(R.id.ac);
        pcRadio = rootView.findViewById(R.id.pc);
        countText = rootView.findViewById(R.id.count);
        lowText = rootView.findViewById(R.id.low);
        normalText = rootView.findViewById(R.id.normal);
        highText = rootView.findViewById(R.id.high);
        avgText = rootView.findViewById(R.id.avg);
        avgUnitText = rootView.findViewById(R.id.avg_unit);
        backgroundImage = rootView.findViewById(R.id.img_total_goal_background_down);
        pieMaskImage = rootView.findViewById(R.id.img_total_goal_pie_chart_mask);
    }

    private void updateViews() {
        // The unit defaults to mg/dL. Any stored GLUCOSE_UNIT value other than "0" switches both
        // the unit and its label to mmol/L.
        glucoseUnit = GlucoseUnit.mgdL;
        avgUnitText.setText(getString(R.string.mg_dl));
        if (PreferenceUtils.hasPreference(getActivity(), "GLUCOSE_UNIT")) {
            String pref = String.valueOf(PreferenceUtils.getPreference(getActivity(), "GLUCOSE_UNIT", ""));
            if (!"0".equals(pref)) {
                glucoseUnit = GlucoseUnit.mmolL;
                avgUnitText.setText(getString(R.string.mmol_l));
            }
        }
        // As this method reads the set, the first value is the low count, the second normal, the
        // third high, the fourth the total count and the fifth the average glucose.
        if (dataMap != null) {
            FiveValueSet fiveValueSet = null;
            switch (this.mealType) {
                case All:
                    fiveValueSet = this.dataMap.get(MeasureFilter.All);
                    break;
                case Gen:
                    fiveValueSet = this.dataMap.get(MeasureFilter.Gen);
                    break;
                case AC:
                    fiveValueSet = this.dataMap.get(MeasureFilter.AC);
                    break;
                case PC:
                    fiveValueSet = this.dataMap.get(MeasureFilter.PC);
                    break;
            }

            // With zero readings, every field shows the no-value text. The previous chart bitmap
            // is freed and the static background with its pie mask is shown in place of a chart.
            if (fiveValueSet.getFourthValue() == 0) {
                countText.setText(R.string.no_value);
                lowText.setText(R.string.no_value);
                normalText.setText(R.string.no_value);
                highText.setText(R.string.no_value);
                avgText.setText(R.string.no_value);

                if (chartBitmap != null) {
                    chartBitmap.recycle();
                    chartBitmap = null;
                }

                backgroundImage.setImageResource(R.drawable.bg_sys_block3);
                pieMaskImage.setVisibility(View.VISIBLE);
            } else {
                countText.setText(NumberUtils.formatDecimal(fiveValueSet.getFourthValue(), "###"));
                lowText.setText(NumberUtils.formatDecimal(fiveValueSet.getFirstValue(), "###"));
                normalText.setText(NumberUtils.formatDecimal(fiveValueSet.getSecondValue(), "###"));
                highText.setText(NumberUtils.formatDecimal(fiveValueSet.getThirdValue(), "###"));

                avgText.setText(MeasureUtils.formatGlucose(fiveValueSet.getFifthValue(), glucoseUnit, getResources()));

                // Three slices in the order normal, low, high, each colored like its matching text
                // view.
                List<PieSlice> pieSlices = new ArrayList<>(0);
                for (int index = 0; index < 3; index++) {
                    PieSlice pieSlice = new PieSlice();
                    switch (index) {
                        case 0:
                            pieSlice.value = fiveValueSet.getSecondValue();
                            pieSlice.color = getResources().getColor(R.color.statistics_normal_text_color);
                            break;
                        case 1:
                            pieSlice.value = fiveValueSet.getFirstValue();
                            pieSlice.color = getResources().getColor(R.color.statistics_low_text_color);
                            break;
                        case 2:
                            pieSlice.value = fiveValueSet.getThirdValue();
                            pieSlice.color = getResources().getColor(R.color.statistics_high_text_color);
                            break;
                    }
                    pieSlices.add(pieSlice);
                }
                // The old bitmap is recycled before the new one is built. The new one uses the
                // measured background width as its size and the total count as the whole of the
                // pie.
                int chartSize = chartWidth;
                if (chartBitmap != null) {
                    chartBitmap.recycle();
                    chartBitmap = null;
                }
                chartBitmap = ChartBitmapUtils.createChartBitmap(getActivity(), chartSize, pieSlices, fiveValueSet.getFourthValue(), true, true);

                backgroundImage.setImageBitmap(chartBitmap);
                // Hidden so the mask does not cover the freshly drawn chart.
                pieMaskImage.setVisibility(View.INVISIBLE);
            }
        } else {
            countText.setText(R.string.no_value);
            lowText.setText(R.string.no_value);
            normalText.setText(R.string.no_value);
            highText.setText(R.string.no_value);
            avgText.setText(R.string.no_value);

            backgroundImage.setImageResource(R.drawable.bg_sys_block3);
            pieMaskImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the database from the shared DbHelper and a ReadingStats instance built with the
     * current demo-mode flag.
     */
    private void initData() {
        dbManager = DbHelper.getInstance(getActivity());
        database = dbManager.getDatabase();
        boolean isDummyData = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        statisticsRepository = ReadingStats.getInstance(database, isDummyData);
    }

    private void setListeners() {
        backButton.setOnClickListener(backClickListener);
        // The layout listener removes itself after its first successful load, so it does not
        // reload on every layout pass.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        scaleDaysGroup.setOnCheckedChangeListener(periodChangeListener);

        allRadio.setOnCheckedChangeListener(mealTypeChangeListener);
        genRadio.setOnCheckedChangeListener(mealTypeChangeListener);
        acRadio.setOnCheckedChangeListener(mealTypeChangeListener);
        pcRadio.setOnCheckedChangeListener(mealTypeChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void dispatchAction(PageSource pageSource, Object param) {
        handleAction(pageSource, R.string.no, param);
    }

    /**
     * Sets the 7-day window and the All filter before any view exists, so the first load in the
     * layout listener has both values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        this.period = DayRange.Seven;
        this.mealType = MeasureFilter.All;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dispatchAction(PageSource.Back, null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        super.onCreateView(inflater, parent, bundle);
        View mView = inflater.inflate(R.layout.bg_statistics, parent, false);
        bindViews(mView);
        setListeners();

        return mView;
    }

    /**
     * Runs on every global layout until backgroundImage reports a nonzero width. It then stores
     * that width, loads, renders and unregisters itself. Without the width check, the chart would
     * be built at size 0.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (backgroundImage != null && backgroundImage.getWidth() > (0)) {
                chartWidth = backgroundImage.getWidth();
                loadData();
                updateViews();
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    };

    /**
     * Stores the chosen window first. If chartWidth is still 0 it stops there, because the pending
     * layout listener will load with the stored period. Otherwise it colors the checked button
     * white and the others gray, then reloads and re-renders.
     */
    private RadioGroup.OnCheckedChangeListener periodChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.seven_days:
                    period = DayRange.Seven;
                    break;
                case R.id.fourteenn_days:
                    period = DayRange.Foruteen;
                    break;
                case R.id.thirty_days:
                    period = DayRange.Thirdty;
                    break;
            }

            if ((0) == chartWidth) {
                return;
            }

            for (int index = 0; index < group.getChildCount(); index++) {
                RadioButton rb = (RadioButton) group.getChildAt(index);
                if (rb.getId() == checkedId) {
                    rb.setTextColor(Color.WHITE);
                } else {
                    rb.setTextColor(Color.GRAY);
                }
            }

            loadData();
            updateViews();
        }
    };

    /**
     * The four buttons sit in two RadioGroups but act as one choice. Checking All or Gen clears
     * the bottom group, and checking AC or PC clears the top group. The resulting uncheck events
     * come back here and only reset that button's text color. A checked event sets mealType and
     * re-renders from the cached dataMap, without querying again.
     */
    private CompoundButton.OnCheckedChangeListener mealTypeChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int checkedId = buttonView.getId();
            switch (checkedId) {
                case R.id.all:
                case R.id.gen:
                    bottomSlotGroup.clearCheck();
                    break;
                case R.id.ac:
                case R.id.pc:
                    topSlotGroup.clearCheck();
                    break;
            }

            if (isChecked) {
                switch (checkedId) {
                    case R.id.all:
                        mealType = MeasureFilter.All;
                        break;
                    case R.id.gen:
                        mealType = MeasureFilter.Gen;
                        break;
                    case R.id.ac:
                        mealType = MeasureFilter.AC;
                        break;
                    case R.id.pc:
                        mealType = MeasureFilter.PC;
                        break;
                }

                buttonView.setTextColor(Color.WHITE);
                updateViews();
            } else {
                buttonView.setTextColor(getResources().getColor(R.color.statistics_radio_group_text_color));
            }
        }
    };

    /**
     * Frees the chart bitmap along with the view. A later view gets a new one from the layout
     * listener and updateViews.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (chartBitmap != null) {
            chartBitmap.recycle();
            chartBitmap = null;
        }
    }
}
