package com.cyrobex.tdlink.mp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BPTrendChartView2Test {

    private static void addReading(MedicalRecordDao dao, long time, double sys, double dia, double pulse) {
        MeasureRecord record = new MeasureRecord();
        record.setTotal(app.model.MeasureType.BP.getCode());
        record.setTimestamp(time);
        record.setAvgValue(sys);
        record.setMaxValue(dia);
        record.setMinValue(pulse);
        dao.insertRecord(record);
    }

    @Test
    public void laysOutAndDrawsTheStoredReadings() {
        Context context = RuntimeEnvironment.getApplication();
        MedicalRecordDao dao = new MedicalRecordDao(FreshDatabase.open(context));
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        addReading(dao, now - 20 * day, 128, 84, 70);
        addReading(dao, now - day, 135, 88, 75);

        BPTrendChartView2 chart = new BPTrendChartView2(context, null);
        chart.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        int width = chart.getMeasuredWidth();
        chart.layout(0, 0, width, 600);
        Bitmap bitmap = Bitmap.createBitmap(width, 600, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        // Thirteen seven-day pages; the 0..200 axis fits a highest systolic of 135.
        assertEquals(13 * chart.getWidthInOnePage(), width);
        assertEquals("200", chart.getYLabels()[0]);
        // A day column is a seventh of a page; the axis ends half a column after tomorrow's
        // start. The page shown ends just after the day of the newest reading (yesterday), and
        // scrolling stops one page left of the oldest one (20 days back).
        float column = chart.getWidthInOnePage() / 7f;
        assertEquals(width - 8 * column, chart.getScrollToX(), 1);
        assertEquals(width - 28 * column, chart.getMinimizedDatePos(), column * 0.6f);
        assertTrue(chart.getMinimizedDatePos() < chart.getScrollToX());
    }
}
