/*
 * Draws a red-line marker bitmap at a horizontal position set by the chart, and redraws whenever
 * that position changes.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.cyrobex.tdlink.mp.R;

public class WeightTrendChartBottomView extends View {

	private Bitmap redlineBitmap;
	
	private float indicatorX;
	
	public WeightTrendChartBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadBitmap();
	}

	private void loadBitmap() {
		redlineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.weight_redline);
	}
	
	public void setIndicatorX(float indicatorX){
		this.indicatorX = indicatorX;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		 super.onDraw(canvas);
		 
		 
		 // indicatorX starts at 0, so nothing is drawn until a positive position is set. The
		 // bitmap is centered with integer division; for example, a width of 9 puts its left edge
		 // at indicatorX − 4.
		 if(indicatorX > 0){
			 canvas.drawBitmap(redlineBitmap, indicatorX - redlineBitmap.getWidth() / 2, 0, null);
		 }
	}

}
