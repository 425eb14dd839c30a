/*
 * Renders a pie chart into an offscreen bitmap without putting a view on screen. It builds a
 * PieChartView, hands it the slices and drawing options, and draws it straight onto a Canvas
 * backed by the new bitmap. The caller receives and owns that bitmap.
 */
package com.cyrobex.tdlink.mp.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.mp.view.PieChartView;
import com.cyrobex.tdlink.mp.view.PieSlice;

import java.util.List;

public class ChartBitmapUtils {

	public static Bitmap createChartBitmap(Context context, int size, List<PieSlice> slices, double total,
			boolean drawPercentText, boolean drawShadow) {
		Resources r = context.getResources();

		int transparent = r.getColor(android.R.color.transparent);
		// The shadow adds 12 pixels to the bitmap's width and height, so size 100 with a shadow
		// gives a 112 by 112 bitmap.
		int canvasSize = (drawShadow ? 12 : 0) + size;
		Bitmap bitmapResult = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);

		PieChartView chartView = new PieChartView(context);

		// the view takes the full bitmap size, including room for the shadow
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(canvasSize, canvasSize);
		chartView.setLayoutParams(params);

		// The chart bounds keep the requested size rather than canvasSize, which leaves the extra
		// shadow pixels outside the chart area.
		chartView.setChartBounds(size, size, 0, 0, 0, 0);
		chartView.setSkinParams(transparent);
		chartView.setData(slices, total);
		chartView.setDrawPercentText(drawPercentText);
		chartView.setDrawShadow(drawShadow);
		chartView.invalidate();

		// The view is drawn directly without being attached to a window; its output goes into
		// bitmapResult through this Canvas.
		chartView.draw(new Canvas(bitmapResult));
		return bitmapResult;
	}

}
