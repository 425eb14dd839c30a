/*
 * Robolectric tests of the analysis tab, run with native graphics so drawn bitmaps hold real
 * pixels. A Readings object seeds measurements, openAnalysis launches the activity on
 * TAB_ANALYSIS, and tapBlock opens one category from the summary list. Other helpers find a page
 * inside a pager, run frames so smooth scrolls finish, drag the vertical pager to bring up the
 * floating switch, and compare chart scroll and layout against the chart's own values. The tests
 * cover glucose and blood-pressure statistics per period and meal, the BP detail dialog, trend
 * pages for every category, and back navigation. Readings.forget runs after every test.
 */
package com.cyrobex.tdlink.mp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.AppStart;
import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.view.BPTrendChartYAixsView2;
import com.cyrobex.tdlink.mp.view.HScrollView;
import com.cyrobex.tdlink.mp.view.PieChartView;
import com.cyrobex.tdlink.mp.view.PieSlice;
import com.cyrobex.tdlink.mp.view.POYAixsView;
import com.cyrobex.tdlink.mp.view.POYAixsView2;
import com.cyrobex.tdlink.mp.view.TMYAixsView;
import com.cyrobex.tdlink.mp.view.TrendChartYAixsView;
import com.cyrobex.tdlink.mp.view.ViewPagerVertical;
import com.cyrobex.tdlink.mp.view.WeightTrendChartYAixsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.model.MeasureType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisTest {

    @After
    public void forgetTheDatabase() {
        // JUnit calls this after each test even when an assertion failed, so the Readings cleanup
        // is never skipped.
        Readings.forget();
    }

    private static FragmentManager analysisStack(MainActivity activity) {
        // The category pages are added to AnalysisFragment's child manager, not the activity's, so
        // every lookup of a page tag goes through here.
        return activity.getSupportFragmentManager().findFragmentByTag("AnalysisFragment").getChildFragmentManager();
    }

    private static MainActivity openAnalysis(Readings r) {
        MainActivity activity = r.launch().get();
        activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
        // Idling runs the pending fragment transactions of the tab change, so the summary list
        // exists when the test next looks it up.
        AppStart.idle();
        return activity;
    }

    /** Taps the summary of one category on the analysis home page. */
    private static void tapBlock(MainActivity activity, int group) {
        ExpandableListView list = activity.findViewById(R.id.analysis_summary);
        // The child index is packed with getPackedPositionForChild and then turned into a row
        // index of the list as displayed. performItemClick needs that flat row, not the group
        // number.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        list.performItemClick(list, flat, 0);
        AppStart.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page fragment of the given class inside an analysis pager. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(Fragment pager, Class<T> cls) {
        // The first fragment of the requested class wins. A missing page fails with a readable
        // AssertionError instead of a later NullPointerException.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not in the pager");
    }

    /**
     * Draws the screen frame by frame for a while, as the display would: smooth scrolls run, and
     * after each frame the scroll listeners hear of it (the window's draw pass does that; under
     * Robolectric the window has no surface, so its draw pass stops before).
     */
    private static void frames(MainActivity activity) throws ReflectiveOperationException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, because a bitmap cannot be created with a zero width
        // or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // dispatchOnScrollChanged is not public, so it is called by reflection to stand in for the
        // window's draw pass.
        Method scrollChanged = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrollChanged.setAccessible(true);
        // Twenty frames 50 ms apart advance the shadow clock by one second in total, which gives
        // smooth-scroll animations time to end. Each frame draws the decor, notifies the scroll
        // listeners, and runs the main-looper work they post.
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            decor.draw(canvas);
            scrollChanged.invoke(decor.getViewTreeObserver());
            AppStart.idle();
        }
    }

    private static int scrollX(Fragment trendPage) {
        return ((HScrollView) trendPage.getView().findViewById(R.id.trend_chart_horizontal_scorll_view)).getScrollX();
    }

    /** Where the page's chart puts its latest reading, as far as the scroll view can go. */
    private static int latestX(Fragment trendPage) throws ReflectiveOperationException {
        HScrollView scroll = trendPage.getView().findViewById(R.id.trend_chart_horizontal_scorll_view);
        View chart = trendPage.getView().findViewById(R.id.trend_chart_view);
        // getScrollToX is looked up on the chart's runtime class, because each page uses its own
        // chart type.
        float target = (Float) chart.getClass().getMethod("getScrollToX").invoke(chart);
        // The target is rounded and clamped to the furthest scroll: content width minus viewport
        // width. For example, a target of 1234.6 with a 2000 px child in a 600 px view gives
        // min(1235, 1400) = 1235, while a target of 1500 gives 1400.
        return Math.min(Math.round(target), scroll.getChildAt(0).getWidth() - scroll.getWidth());
    }

    /** One page of the trend page's chart fills its scroll view, beside the value axes the page shows. */
    private static void axesBesideChart(Fragment trendPage, Class<?>... axes) throws ReflectiveOperationException {
        View chart = trendPage.getView().findViewById(R.id.trend_chart_view);
        // getWidthInOnePage is read reflectively and must equal the viewport width, so exactly one
        // page of chart fills the view. Each listed axis class must then be found shown with a
        // non-zero width.
        int onePage = (Integer) chart.getClass().getMethod("getWidthInOnePage").invoke(chart);
        assertEquals(onePage, trendPage.getView().findViewById(R.id.trend_chart_horizontal_scorll_view).getWidth());
        for (Class<?> axis : axes) {
            assertTrue(axis.getSimpleName(), shown(trendPage.getView(), axis));
        }
    }

    private static boolean shown(View view, Class<?> cls) {
        // A view of the class answers for its branch without its children being searched. A hidden
        // or zero-width match returns false, but the search carries on through its siblings.
        if (cls.isInstance(view)) {
            return view.isShown() && view.getWidth() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), cls)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The checked option's white text and the others' grey read on the background each shows. */
    private static void optionsRead(RadioGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton option = (RadioButton) group.getChildAt(i);
            // The background's current drawable is the state-list entry for the button's present
            // state. Its GradientDrawable default colour is the fill behind the text.
            int background = ((GradientDrawable) option.getBackground().getCurrent()).getColor().getDefaultColor();
            assertEquals(option.isChecked() ? Color.WHITE : Color.GRAY, option.getCurrentTextColor());
            // A contrast ratio of at least 3 between text colour and fill is required; the
            // option's label is the failure message.
            assertTrue(option.getText().toString(), ColorUtils.calculateContrast(option.getCurrentTextColor(), background) >= 3);
        }
    }

    /** Whether a y in the label's parent falls on the label's text as drawn, to a pixel. */
    private static boolean onText(TextView label, float y) {
        Paint.FontMetrics metrics = label.getPaint().getFontMetrics();
        // The baseline is moved into the parent's coordinates. The ascent is negative, so baseline
        // plus ascent is the top of the glyphs. For example, top 100, baseline 30, ascent -25 and
        // descent 7 accept y from 104 to 138, with one pixel of slack each side.
        float baseline = label.getTop() + label.getBaseline();
        return baseline + metrics.ascent - 1 <= y && y <= baseline + metrics.descent + 1;
    }

    /** A finger drag on the vertical pager, down from the first page. */
    private static void dragPager(Fragment pager) {
        ViewPagerVertical vp = pager.getView().findViewById(R.id.vp_analysis);
        // The drag starts at a third of the height, moves five times 40 px down at 20 ms steps,
        // and lifts 200 px lower at 200 ms. On a 900 px pager, that runs from y 300 to 500.
        float x = vp.getWidth() / 2f;
        float y = vp.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        vp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
        }
        vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 200, 0));
        AppStart.idle();
    }

    @Test
    public void trendAxesTakeALongerLabelSetAndThePieIsDrawnAgainOnARedraw() {
        Context c = RuntimeEnvironment.getApplication();
        // The three axis views must accept an eleven-label set without throwing; nothing else is
        // asserted for them.
        String[] eleven = {"200", "180", "160", "140", "120", "100", "80", "60", "40", "20", "0"};
        new BPTrendChartYAixsView2(c, null).setYLabels(eleven);
        new TrendChartYAixsView(c, null).setYLabels(eleven);
        new WeightTrendChartYAixsView(c, null).setYLabels(eleven);

        PieSlice slice = new PieSlice();
        slice.color = Color.RED;
        slice.value = 1;
        PieChartView pie = new PieChartView(c);
        pie.setChartBounds(40, 40, 0, 0, 0, 0);
        pie.setSkinParams(Color.WHITE);
        pie.setData(Collections.singletonList(slice), 1);
        // The chart is drawn twice into fresh bitmaps. The centre pixel (20, 20) must be red both
        // times, so a second draw still paints the single slice.
        for (int i = 0; i < 2; i++) {
            Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            pie.draw(new Canvas(drawn));
            assertEquals(Color.RED, drawn.getPixel(20, 20));
        }
    }

    @Test
    public void glucoseStatisticsCountAndAverageByRangeAndMealAndTheFloatingSwitchOpensTheTrend() throws Exception {
        Readings r = new Readings();
        r.add(MeasureType.BG, Readings.daysAgo(0, 7), 60, 0, 0, 1);    // AC, low
        r.add(MeasureType.BG, Readings.daysAgo(1, 7), 90, 0, 0, 1);    // AC, normal
        r.add(MeasureType.BG, Readings.daysAgo(2, 13), 200, 0, 0, 2);  // PC, high
        r.add(MeasureType.BG, Readings.daysAgo(3, 16), 100, 0, 0, 0);  // general, normal
        r.add(MeasureType.BG, Readings.daysAgo(10, 7), 130, 0, 0, 1);  // AC, high, only in 14 days
        MainActivity activity = openAnalysis(r);
        tapBlock(activity, 0);
        Fragment pager = analysisStack(activity).findFragmentByTag(PagerFragment.pagerTag);
        View stats = page(pager, StatisticsFragment.class).getView();

        // The default period holds the day 0 to 3 readings. The average is (60 + 90 + 200 + 100) /
        // 4 = 112.5, shown as "113".
        assertEquals("4", text(stats, R.id.count));
        assertEquals("1", text(stats, R.id.low));
        assertEquals("2", text(stats, R.id.normal));
        assertEquals("1", text(stats, R.id.high));
        assertEquals("113", text(stats, R.id.avg));
        assertTrue(((ImageView) stats.findViewById(R.id.img_total_goal_background_down)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.img_total_goal_pie_chart_mask).getVisibility());

        // the count and average show above the tab bar
        View average = stats.findViewById(R.id.avg);
        int[] avg = new int[2];
        int[] tabs = new int[2];
        average.getLocationOnScreen(avg);
        activity.getTabHost().getTabWidget().getLocationOnScreen(tabs);
        // The average's bottom edge on screen must sit at or above the top of the tab bar, and its
        // height must be non-zero so it was laid out.
        assertTrue(average.getHeight() > 0 && avg[1] + average.getHeight() <= tabs[1]);

        stats.findViewById(R.id.fourteenn_days).performClick();
        optionsRead(stats.findViewById(R.id.scale_days));
        // Fourteen days add the day 10 reading of 130, giving 5 readings, 2 of them high.
        assertEquals("5", text(stats, R.id.count));
        assertEquals("2", text(stats, R.id.high));
        stats.findViewById(R.id.ac).performClick();
        assertEquals("3", text(stats, R.id.count));
        // Limiting the 14 days to AC leaves 60, 90 and 130, whose average is 280 / 3 = 93.3, shown
        // as "93".
        assertEquals("93", text(stats, R.id.avg));

        dragPager(pager);
        // The drag shows a popup with the page switch; Robolectric's shadow records it as the
        // latest popup window.
        PopupWindow floating = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(floating.isShowing());
        floating.getContentView().findViewById(R.id.rb_trend).performClick();
        AppStart.idle();
        ViewPagerVertical vp = pager.getView().findViewById(R.id.vp_analysis);
        // The trend option moves the vertical pager to item 1, which must be the glucose trend
        // page.
        assertEquals(1, vp.getCurrentItem());
        Fragment trend = page(pager, GlucoseTrendFragment.class);
        frames(activity);
        // After the frames the smooth scroll has settled, so the view must rest on the chart's
        // latest-reading position.
        assertEquals(latestX(trend), scrollX(trend));

        trend.getView().findViewById(R.id.btn_back).performClick();
        AppStart.idle();
        // The trend page's back button removes the whole pager from the analysis stack, not just
        // the trend page.
        assertEquals(null, analysisStack(activity).findFragmentByTag(PagerFragment.pagerTag));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bloodPressureStatisticsTheirMoreDialogAndTheTrendFromTheFloatingSwitch() throws Exception {
        Readings r = new Readings();
        r.add(MeasureType.BP, Readings.daysAgo(0, 8), 110, 70, 60, 0);
        r.add(MeasureType.BP, Readings.daysAgo(2, 8), 150, 95, 70, 0);
        r.add(MeasureType.BP, Readings.daysAgo(4, 8), 85, 55, 80, 0);
        r.add(MeasureType.BP, Readings.daysAgo(20, 8), 120, 80, 90, 0);
        r.add(MeasureType.BP, Readings.daysAgo(25, 8), 140, 90, 75, 0);
        MainActivity activity = openAnalysis(r);
        tapBlock(activity, 1);
        Fragment pager = analysisStack(activity).findFragmentByTag(BPAnalysisPagerFragment.TAG);
        BpStatisticsFragment statistics = page(pager, BpStatisticsFragment.class);
        View stats = statistics.getView();
        // The default period covers days 0, 2 and 4. Systolic (110 + 150 + 85) / 3 = 115,
        // diastolic 220 / 3 = 73.3 shown as "73", and pulse 210 / 3 = 70.
        assertEquals("3", text(stats, R.id.count));
        assertEquals("1", text(stats, R.id.low));
        assertEquals("1", text(stats, R.id.normal));
        assertEquals("1", text(stats, R.id.high));
        assertEquals("115", text(stats, R.id.systolic));
        assertEquals("73", text(stats, R.id.diastolic));
        assertEquals("70", text(stats, R.id.pulse));
        stats.findViewById(R.id.thirty_days).performClick();
        // Thirty days also take in the day 20 and 25 readings.
        assertEquals("5", text(stats, R.id.count));

        stats.findViewById(R.id.more).performClick();
        AppStart.idle();
        BpMoreFragment more = (BpMoreFragment) statistics.getChildFragmentManager().findFragmentByTag("FRAGMENT_BP_MORE_BUTTON_DIALOG");
        assertTrue(more.getDialog().isShowing());
        assertEquals("5", text(more.getView(), R.id.count));
        assertEquals("3", text(more.getView(), R.id.high));
        // 140/90 is drawn on the "140" row's text and at the right end of the "90" column's text
        View chart = more.getView().findViewById(R.id.img_points);
        Field field = chart.getClass().getDeclaredField("points");
        field.setAccessible(true);
        // points is a private field of the chart and is read reflectively. Its coordinates are
        // relative to the chart, so the chart's top and left move each point into the parent
        // coordinates the labels' positions use.
        List<PointF> points = (List<PointF>) field.get(chart);
        TextView row140 = more.getView().findViewById(R.id.yaxis_3);
        TextView column90 = more.getView().findViewById(R.id.xaxis_2);
        assertEquals("140", row140.getText().toString());
        assertEquals("90", column90.getText().toString());
        // A point matches when its y lies on the "140" row's glyphs and its x is within a pixel of
        // the right end of the first text line of the "90" column.
        assertTrue(points.stream().anyMatch(p -> onText(row140, p.y + chart.getTop())
                && Math.abs(p.x + chart.getLeft() - (column90.getLeft() + column90.getLayout().getLineRight(0))) < 1));
        assertTrue(text(more.getView(), R.id.duration).contains("~"));
        // Tapping the dialog's root view dismisses it, and its fragment must then be gone from the
        // statistics page's child manager.
        more.getView().findViewById(R.id.root).performClick();
        AppStart.idle();
        assertEquals(null, statistics.getChildFragmentManager().findFragmentByTag("FRAGMENT_BP_MORE_BUTTON_DIALOG"));

        dragPager(pager);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rb_trend).performClick();
        AppStart.idle();
        Fragment trend = page(pager, BpTrendFragment.class);
        frames(activity);
        assertEquals(latestX(trend), scrollX(trend));
        axesBesideChart(trend, BPTrendChartYAixsView2.class);
        // Changing the period to 30 days rebuilds the chart, so the frames run again and the
        // scroll must land on the new latest position.
        trend.getView().findViewById(R.id.thirty_days).performClick();
        frames(activity);
        assertEquals(latestX(trend), scrollX(trend));
    }

    @Test
    public void weightTemperatureAndSpo2TrendsScrollToTheLatestReading() throws Exception {
        Readings r = new Readings();
        // A height of 170 and a target of 65 go into the account config. TM_UNIT "1" selects the
        // temperature unit shown by tm_unit2.
        AccountRepository.getInstance(r.db, false).saveConfig(Map.of("HEIGHT", 170, "WEIGHT_TARGET", 65));
        PreferenceUtils.setPreference(r.app, "TM_UNIT", "1");
        r.add(MeasureType.BodyWeight, Readings.daysAgo(3, 7), 80, 20, 27.7, 0);
        r.add(MeasureType.BodyWeight, Readings.daysAgo(1, 7), 68, 20, 23.5, 0);
        // Days run from 5 down to 1, so readings are added oldest first. The latest is 36.6 for
        // temperature and 94 for SpO2, with pulse 70.
        for (int day = 5; day >= 1; day--) {
            r.add(MeasureType.Ear, Readings.daysAgo(day, 20), 36.5 + day / 10.0, 0, 0, 0);
            r.add(MeasureType.SpO2, Readings.daysAgo(day, 10), 93 + day, 70, 0, 0);
        }
        MainActivity activity = openAnalysis(r);

        tapBlock(activity, 2);
        Fragment weight = analysisStack(activity).findFragmentByTag("WeightTrendFragment");
        frames(activity);
        View page = weight.getView();
        // The day 1 weight of 68 is the latest, so its value and its stored BMI of 23.5 are shown,
        // not the older 80.
        assertEquals("68.0", text(page, R.id.weight));
        assertEquals("23.5", text(page, R.id.bmi));
        // For a height of 1.7 m these equal BMI 18.5, 25 and 30 times 1.7² = 2.89. For example,
        // 18.5 × 2.89 = 53.465, shown as 53.5.
        assertEquals(List.of("53.5", "72.3", "86.7"), List.of(text(page, R.id.low), text(page, R.id.medium), text(page, R.id.high)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.target_background).getVisibility());
        assertEquals("65 kg", text(page, R.id.target));
        // Weight is left with its own back button, temperature below with the system Back; both
        // must leave the summary tappable for the next block.
        page.findViewById(R.id.btn_back).performClick();
        AppStart.idle();

        tapBlock(activity, 3);
        Fragment temperature = analysisStack(activity).findFragmentByTag("TMTrendFragment");
        frames(activity);
        assertEquals(activity.getString(R.string.tm_unit2), text(temperature.getView(), R.id.tv_unit));
        assertEquals(latestX(temperature), scrollX(temperature));
        axesBesideChart(temperature, TMYAixsView.class);
        activity.onBackPressed();
        AppStart.idle();

        tapBlock(activity, 4);
        Fragment spo2 = analysisStack(activity).findFragmentByTag("POTrendFragment");
        frames(activity);
        assertEquals(latestX(spo2), scrollX(spo2));
        // The SpO2 page must show both of its value axes beside the chart.
        axesBesideChart(spo2, POYAixsView.class, POYAixsView2.class);
        assertEquals("90 %", text(spo2.getView(), R.id.target));
    }

    @Test
    public void homeShowsTheLatestReadingOfEachCategoryAndEachBlockOpensItsPageAndBackReturns() {
        Readings r = new Readings();
        r.add(MeasureType.BG, Readings.daysAgo(2, 8), 150, 0, 0, 2);
        r.add(MeasureType.BG, Readings.daysAgo(1, 8), 95, 0, 0, 1);
        r.add(MeasureType.BP, Readings.daysAgo(1, 9), 128, 82, 70, 0);
        r.add(MeasureType.BodyWeight, Readings.daysAgo(1, 7), 72.5, 20, 25.1, 0);
        r.add(MeasureType.Ear, Readings.daysAgo(1, 20), 37.2, 0, 0, 0);
        r.add(MeasureType.SpO2, Readings.daysAgo(1, 10), 96, 66, 0, 0);
        MainActivity activity = openAnalysis(r);

        ExpandableListView list = activity.findViewById(R.id.analysis_summary);
        // A null convertView makes the adapter build a fresh row for each group's first child,
        // independent of what the list has on screen.
        View bg = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // The day 1 value of 95 is shown, not the older 150, so the newest glucose reading wins.
        assertEquals("95", text(bg, R.id.bg_measure_result));
        View bp = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals("128", text(bp, R.id.systolic));
        assertEquals("82", text(bp, R.id.diastolic));
        View weight = list.getExpandableListAdapter().getChildView(2, 0, true, null, list);
        assertEquals("72.5", text(weight, R.id.weight_result));
        assertEquals("25.1", text(weight, R.id.bmi));
        assertEquals("37.2", text(list.getExpandableListAdapter().getChildView(3, 0, true, null, list), R.id.tm_measure_result));
        View po = list.getExpandableListAdapter().getChildView(4, 0, true, null, list);
        assertEquals("96", text(po, R.id.po_result));
        assertEquals("66", text(po, R.id.pulse));

        // The tags are in summary-group order 0 to 4: glucose and BP open pagers, and the other
        // three open trend pages directly.
        String[] pages = {PagerFragment.pagerTag, BPAnalysisPagerFragment.TAG, "WeightTrendFragment", "TMTrendFragment", "POTrendFragment"};
        for (int group = 0; group < pages.length; group++) {
            tapBlock(activity, group);
            Fragment page = analysisStack(activity).findFragmentByTag(pages[group]);
            assertNotNull(pages[group], page);
            assertTrue(pages[group], page.isResumed());
            activity.onBackPressed();
            AppStart.idle();
            // Back must both remove the category page and resume the analysis home again before
            // the next group is tapped.
            assertEquals(pages[group], null, analysisStack(activity).findFragmentByTag(pages[group]));
            assertTrue(analysisStack(activity).findFragmentByTag("AnalysisFragment").isResumed());
        }
    }
}
