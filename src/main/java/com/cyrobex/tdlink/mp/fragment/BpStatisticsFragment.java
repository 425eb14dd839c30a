/*
 * Shows a blood-pressure summary for the last 7, 14 or 30 days: counts of low, normal and high
 * readings, systolic, diastolic and pulse figures, and a pie chart of the three categories.
 * onCreate opens the repository and picks the seven-day range, and onCreateView inflates the
 * layout and attaches the listeners. The first global layout gives the chart width and runs
 * loadStatistics then updateViews. Later radio changes repeat that pair, but only once the width
 * is known. The listeners share scaleDays, statistics, chartWidth and chartBitmap.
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
import android.widget.Button;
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
import com.cyrobex.tdlink.mp.common.PageSource;
import com.cyrobex.tdlink.mp.common.PressureUnit;
import com.cyrobex.tdlink.mp.data.ReadingStats;
import com.cyrobex.tdlink.mp.model.SevenValueSet;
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
import java.util.List;

public class BpStatisticsFragment extends Fragment {
    private ImageButton backButton;
    private RelativeLayout rootLayout;
    private RadioGroup scaleDaysGroup;
    private TextView countText;
    private TextView lowText;
    private TextView normalText;
    private TextView highText;
    private ImageView totalGoalBackgroundImage;
    private ImageView pieChartMaskImage;
    private TextView bpUnitText;
    private TextView systolicText;
    private TextView diastolicText;
    private TextView pulseText;
    private Button moreButton;

    /**
     * Latest summary from the repository, or null. Slots: first is low, second normal, third high,
     * fourth the reading count, fifth systolic, sixth diastolic, seventh pulse.
     */
    private SevenValueSet statistics;
    /**
     * Stays 0 until the first layout gives the background image a width; the scale listener uses 0
     * to skip reloading before then.
     */
    private int chartWidth;
    /**
     * The chart bitmap owned by this fragment; it is recycled before each replacement and when the
     * view is destroyed.
     */
    private Bitmap chartBitmap;
    private PressureUnit pressureUnit;

    /**
     * Chosen day range; it starts as Seven in onCreate and is read by loadStatistics and the More
     * dialog.
     */
    private DayRange scaleDays;

    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private ReadingStats repository;

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            performAction(PageSource.Back, null);
        }
    };

    /**
     * Runs once, after the background image has a real width, so the chart bitmap is built at the
     * size it is shown.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Layout passes can run before the image is measured; returning here keeps the
            // listener attached for a later pass.
            if (totalGoalBackgroundImage == null || totalGoalBackgroundImage.getWidth() <= 0) {
                return;
            }
            chartWidth = totalGoalBackgroundImage.getWidth();

            loadStatistics();
            updateViews();

            // Removed after the first successful run, so later layout passes do not reload and
            // redraw.
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

    };

    private RadioGroup.OnCheckedChangeListener scaleChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.seven_days) {
                scaleDays = DayRange.Seven;
            } else if (checkedId == R.id.fourteenn_days) {
                scaleDays = DayRange.Foruteen;
            } else if (checkedId == R.id.thirty_days) {
                scaleDays = DayRange.Thirdty;
            }

            // Before the first layout only the range is stored; the layout listener then loads
            // data with it.
            if (chartWidth == 0) {
                return;
            }

            // Only the checked button is white and the rest gray.
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton button = (RadioButton) group.getChildAt(i);
                button.setTextColor(button.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
            loadStatistics();
            updateViews();
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog gets the current range as a day count and is shown in the child fragment
            // manager, so it belongs to this fragment.
            BpMoreFragment fragment = BpMoreFragment.newInstance(scaleDays.getDays());
            fragment.show(getChildFragmentManager(), "FRAGMENT_BP_MORE_BUTTON_DIALOG");
        }
    };

    /**
     * 处理动作
     */
    private void handleAction(PageSource source, int result, Object extras) {
        // Back pops the parent fragment's back stack. Tab with a cancel result switches to the
        // analysis tab and stays here. Any other result pops the back stack and switches to the
        // tab whose tag is extras.toString().
        switch (source) {
            case Back: {
                getParentFragment().getFragmentManager().popBackStack();
                break;
            }
            case Tab: {
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    String tabTag = (result == R.string.cancel ? "TAB_ANALYSIS" : extras.toString());
                    if (result != R.string.cancel) {
                        getParentFragment().getFragmentManager().popBackStack();
                    }
                    tabHost.setCurrentTabByTag(tabTag);
                }
                break;
            }
        }
    }

    /**
     * 装载统计信息
     */
    private void loadStatistics() {
        // Builds an inclusive range that ends today. For Seven, with today on the 10th, begin
        // becomes the 4th, and the 4th to the 10th is seven days.
        Date today = DateUtils.today();
        Calendar scaleBegin = Calendar.getInstance();
        scaleBegin.setTime(today);
        switch (scaleDays) {
            case Seven:
                scaleBegin.add(Calendar.DATE, -6);
                break;
            case Foruteen:
                scaleBegin.add(Calendar.DATE, -13);
                break;
            case Thirdty:
                scaleBegin.add(Calendar.DATE, -29);
                break;
        }
        Date begin = scaleBegin.getTime();
        // The DEMO_MODE preference is turned into a string and parsed, so only the text "true" (in
        // any case) turns demo data on; the flag is passed with each query.
        boolean show_simu_data = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        this.statistics = repository.getBloodPressureSummary(begin, today, getActivity(), show_simu_data);
    }

    private void bindViews(View root) {
        backButton = root.findViewById(R.id.btn_back);
        rootLayout = root.findViewById(R.id.root);
        scaleDaysGroup = root.findViewById(R.id.scale_days);

        countText = root.findViewById(R.id.count);
        lowText = root.findViewById(R.id.low);
        normalText = root.findViewById(R.id.normal);
        highText = root.findViewById(R.id.high);

        totalGoalBackgroundImage = root.findViewById(R.id.img_total_goal_background_down);
        pieChartMaskImage = root.findViewById(R.id.img_total_goal_pie_chart_mask);

        bpUnitText = root.findViewById(R.id.bp_unit);
        systolicText = root.findViewById(R.id.systolic);
        diastolicText = root.findViewById(R.id.diastolic);
        pulseText = root.findViewById(R.id.pulse);
        moreButton = root.findViewById(R.id.more);
    }

    public static BpStatisticsFragment newInstance() {
        BpStatisticsFragment fragment = new BpStatisticsFragment();
        return fragment;
    }

    /**
     * Called from onCreate, where the fragment already has its activity; the demo flag is read
     * here as well as on every load.
     */
    private void initRepository() {
        boolean show_simu_data = Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        repository = ReadingStats.getInstance(database, show_simu_data);
    }

    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        scaleDaysGroup.setOnCheckedChangeListener(scaleChangeListener);
        moreButton.setOnClickListener(moreClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Every call goes in with R.string.no, never cancel, so a Tab source always pops the back
     * stack and uses extras as the tab tag.
     */
    public void performAction(PageSource source, final Object extras) {
        handleAction(source, R.string.no, extras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository must exist before the first layout triggers loadStatistics.
        initRepository();

        scaleDays = DayRange.Seven;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.bp_statistics, container, false);
        bindViews(root);
        bindListeners();
        return root;
    }

    /**
     * 根据数据，刷新页面
     */
    private void updateViews() {
        // Defaults to mmHg. A stored PRESSURE_UNIT whose text is anything but "0" selects kPa, and
        // that unit then formats the systolic and diastolic values.
        pressureUnit = PressureUnit.mmHg;
        bpUnitText.setText(getString(R.string.mm_hg));
        if (PreferenceUtils.hasPreference(getActivity(), "PRESSURE_UNIT")) {
            Object value = PreferenceUtils.getPreference(getActivity(), "PRESSURE_UNIT", "");
            if (!"0".equals(String.valueOf(value))) {
                pressureUnit = PressureUnit.Kpa;
                bpUnitText.setText(getString(R.string.kpa));
            }
        }

        if (statistics != null) {
            countText.setText(NumberUtils.formatDecimal(statistics.getFourthValue(), "###"));
            lowText.setText(NumberUtils.formatDecimal(statistics.getFirstValue(), "###"));
            normalText.setText(NumberUtils.formatDecimal(statistics.getSecondValue(), "###"));
            highText.setText(NumberUtils.formatDecimal(statistics.getThirdValue(), "###"));
            systolicText.setText(MeasureUtils.formatPressure(statistics.getFifthValue(), pressureUnit, getResources()));
            diastolicText.setText(MeasureUtils.formatPressure(statistics.getSixthValue(), pressureUnit, getResources()));
            pulseText.setText(NumberUtils.formatDecimal(statistics.getSeventhValue(), "###"));

            // Slices are added in the order normal, low, high, each with the color used for its
            // category's text.
            List<PieSlice> slices = new ArrayList<PieSlice>(0);
            for (int i = 0; i < 3; i++) {
                PieSlice slice = new PieSlice();
                switch (i) {
                    case 0:
                        slice.value = statistics.getSecondValue();
                        slice.color = getResources().getColor(R.color.statistics_normal_text_color);
                        break;
                    case 1:
                        slice.value = statistics.getFirstValue();
                        slice.color = getResources().getColor(R.color.statistics_low_text_color);
                        break;
                    case 2:
                        slice.value = statistics.getThirdValue();
                        slice.color = getResources().getColor(R.color.statistics_high_text_color);
                        break;
                }
                slices.add(slice);
            }

            int chartWidth = this.chartWidth;

            // Recycling the old bitmap first frees its pixel memory instead of leaving it for the
            // collector on each range change.
            if (chartBitmap != null) {
                chartBitmap.recycle();
                chartBitmap = null;
            }

            // The reading count is passed with the slices; the two true flags go to the chart
            // utility as they are.
            chartBitmap = ChartBitmapUtils.createChartBitmap(getActivity(), chartWidth, slices, statistics.getFourthValue(), true, true);
            totalGoalBackgroundImage.setImageBitmap(chartBitmap);
            // With at least one reading the pie is kept and the mask hidden. With a count of zero
            // the code falls through, and the placeholder background and visible mask replace the
            // bitmap just set.
            if (statistics.getFourthValue() != 0) {
                pieChartMaskImage.setVisibility(View.INVISIBLE);
                return;
            }
        } else {
            countText.setText(R.string.no_value);
            lowText.setText(R.string.no_value);
            normalText.setText(R.string.no_value);
            highText.setText(R.string.no_value);
            systolicText.setText(R.string.no_value);
            diastolicText.setText(R.string.no_value);
            pulseText.setText(R.string.no_value);
        }

        totalGoalBackgroundImage.setImageResource(R.drawable.bg_sys_block3);
        pieChartMaskImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the chart's pixels when the view is destroyed; a later view gets a new bitmap from
        // its own first layout.
        if (chartBitmap != null) {
            chartBitmap.recycle();
            chartBitmap = null;
        }
    }
}
