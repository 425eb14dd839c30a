package com.cyrobex.tdlink.mp.view;

import static org.junit.Assert.assertEquals;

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
public class TrendChartViewTest {

    private static void addReading(MedicalRecordDao dao, long time, double glucose, int mealCode) {
        MeasureRecord record = new MeasureRecord();
        record.setTotal(app.model.MeasureType.BG.getCode());
        record.setTimestamp(time);
        record.setAvgValue(glucose);
        record.setSumValue(mealCode);
        dao.insertRecord(record);
    }

    @Test
    public void laysOutAndDrawsTheStoredGlucoseReadings() {
        Context context = RuntimeEnvironment.getApplication();
        MedicalRecordDao dao = new MedicalRecordDao(FreshDatabase.open(context));
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        addReading(dao, now - 10 * day, 200, 2);
        addReading(dao, now - day, 150, 1);

        TrendChartView chart = new TrendChartView(context, null);
        chart.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        int width = chart.getMeasuredWidth();
        chart.layout(0, 0, width, 600);
        chart.draw(new Canvas(Bitmap.createBitmap(width, 600, Bitmap.Config.ARGB_8888)));

        // 270 is the first axis top at least 20 above the highest reading, 200.
        assertEquals("270", chart.getYLabels()[0]);
        float column = chart.getWidthInOnePage() / 7f;
        assertEquals(width - 8 * column, chart.getScrollToX(), 1);
        assertEquals(width - 18 * column, chart.getMinimizedDatePos(), column * 0.6f);
    }
}
