/*
 * Draws a column of temperature labels for a chart's y axis, spread evenly from top to bottom. The
 * constructor reads the styled color and sizes, then picks the labels and the user's temperature
 * unit and builds the paint. onSizeChanged uses that paint and unit to place the labels, and
 * onDraw writes them right-aligned. With Fahrenheit the labels are reformatted through
 * MeasureUtils; otherwise the ChartLabels.temperatureLabels array is shown as it is.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyrobex.tdlink.mp.StyleableIds;
import com.cyrobex.tdlink.mp.common.ChartLabels;
import com.cyrobex.tdlink.mp.common.TemperatureUnit;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;

import java.util.Arrays;

public class TMYAixsView extends View{

	private int lineColor;
	
	private float topPadding, bottomPadding, textSize, labelGap;
	
	private float topY, bottomY;
	
	private float labelX;
	private float stepY;
	
	private Paint paint;
	
	private String[] yLabels;
	
	public TMYAixsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(context, attrs);
		
		initView();
	}

	private void initView() {
		this.yLabels = ChartLabels.temperatureLabels;
		unit = MeasureUtils.getTemperatureUnit(getContext());
		if(unit.equals(TemperatureUnit.Fahrenheit)){
			setYLabels(this.yLabels);
		}

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // textSize falls back to 14 when the attribute is absent, so the 10sp size applies only
        // when the attribute is set to zero or less.
        paint.setTextSize(textSize > 0 ? textSize : DialogUtils.toPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
        paint.setColor(lineColor);
	}
	
	private TemperatureUnit unit;
	
	private void readAttributes(Context context, AttributeSet attrs) {
    	// Attributes are read by their index in StyleableIds.attrsSmall: 1 is the line color, 3
    	// the text size, 2 the gap, 4 the top padding and 0 the bottom padding. The fallback
    	// values are raw pixels.
    	TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrsSmall, 0, 0);
		try {
			lineColor = a.getColor(1, Color.BLACK);
			textSize = a.getDimension(3, 14f);
			labelGap = a.getDimension(2, 2f);
			topPadding = a.getDimension(4, 5f);
			bottomPadding = a.getDimension(0, 5f);
			
		}finally{
			a.recycle();
		}
    }
	
	private void setYLabels(String[] yLabels) {
		System.arraycopy(yLabels, 0, this.yLabels, 0, yLabels.length) ;
		this.yLabels = Arrays.copyOf(yLabels, yLabels.length);

		if(unit.equals(TemperatureUnit.Fahrenheit)){
			for(int i=0, len=this.yLabels.length; i<len; i++){
				String text = yLabels[i];
				// Each label must parse as a number. A non-numeric label throws
				// NumberFormatException while the view is being constructed.
				double temp = Double.parseDouble(text);
				this.yLabels[i] = MeasureUtils.formatTemperature(temp, unit, getResources(),false);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only in the layout editor, guide lines mark the label band and the view edges.
		if(this.isInEditMode()){
			canvas.drawLine(0, topY, getWidth(), topY, paint);
			canvas.drawLine(0, bottomY, getWidth(), bottomY, paint);
			
			canvas.drawLine(0, 0, 0, getHeight(), paint);
			canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), paint);
		}
		
		for(int i=0, len=yLabels.length; i<len; i++){
			float y = topY + i * stepY;
			
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(yLabels[i], labelX, y, paint);
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float textHeight = DialogUtils.getTextHeight(paint);
		String testString = unit.equals(TemperatureUnit.Celsius) ? "99" : "99.9";
		
		float textWidth = DialogUtils.measureTextWidth(testString, paint);
		
		// labelX is the right edge for the right-aligned text: the width of the widest expected
		// label plus labelGap.
		labelX = textWidth + labelGap;
		
		topY = topPadding + textHeight;
		bottomY = h - textHeight - bottomPadding;
		
		// Labels are spaced evenly so the first sits at topY and the last at bottomY. For example,
		// with h 300, a text height of 20 and paddings of 5, topY is 25 and bottomY is 275; with 6
		// labels, stepY is 250 / 5 = 50.
		stepY = (bottomY - topY) / (yLabels.length - 1f);
	}	
}
