/*
 * Draws the weight labels of a trend chart's y axis, spread evenly from top to bottom and
 * right-aligned. The constructor reads the styled color and sizes, copies the default kg labels,
 * reformats them when the user's unit is pounds, and builds the paint. onSizeChanged uses the
 * paint and unit to place the labels for onDraw. setYLabels replaces the labels with new kg values
 * and formats them the same way.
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
import com.cyrobex.tdlink.mp.common.WeightUnit;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;

import java.util.Arrays;
import java.util.List;

public class WeightTrendChartYAixsView extends View {

	private int lineColor;
	
	private float topPadding, bottomPadding, textSize, labelGap;
	
	private float topY, bottomY;
	
	private float labelX;
	private float stepY;
	
	private Paint paint;
	
	private String[] yLabels;
	
	
	public WeightTrendChartYAixsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(context, attrs);
		
		initView();
	}

	private void initView() {
		if(this.isInEditMode()){
			// These are fixed kg labels for the layout editor, where ChartLabels and the stored
			// unit are not read.
			this.yLabels = new String[] { "96", "86", "76", "66", "56", "46", "36" };
		}else{
			// Copy so the unit conversion below does not change the shared labels
			List<String[]> labels = ChartLabels.weightLabels;
			// A copy of the last entry of ChartLabels.weightLabels, so the pound formatting below
			// does not change the shared array.
			this.yLabels = Arrays.copyOf(labels.get(labels.size()-1), labels.get(labels.size()-1).length);
		}
		
		this.unit = !this.isInEditMode() ? MeasureUtils.getWeightUnit(this.getContext()) : WeightUnit.kg;
		if(unit.equals(WeightUnit.lb)){
			for(int i=0, len=yLabels.length; i<len; i++){
				String text = yLabels[i];
				double weight = Double.parseDouble(text);
				// Each label is handed over with WeightUnit.lb and the "###" pattern, which has no
				// decimal part, so pound labels show whole numbers.
				yLabels[i] = MeasureUtils.formatWeightWithPattern(weight, WeightUnit.lb, getResources(), "###");
			}
		}		
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize > 0 ? textSize : DialogUtils.toPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));       
        paint.setColor(lineColor);
	}
	
	private WeightUnit unit;

	private void readAttributes(Context context, AttributeSet attrs) {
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

	@Override
	protected void onDraw(Canvas canvas) {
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
		// The width is measured on the widest label expected for each unit, leaving one more digit
		// for pounds than for kilograms.
		String testString = unit.equals(WeightUnit.kg) ? "99.9" : "999.9";
		
		float textWidth = DialogUtils.measureTextWidth(testString, paint);
		
		labelX = textWidth + labelGap;
		
		topY = topPadding + textHeight;
		bottomY = h - textHeight - bottomPadding;
		
		// For example, with h 300, a text height of 20 and paddings of 5, topY is 25 and bottomY
		// is 275. With 7 labels, stepY is 250 / 6 ≈ 41.7.
		stepY = (bottomY - topY) / (yLabels.length - 1f);
	}
	
	/**
	 * Values must be numeric kg text. This does not redraw or recompute stepY.
	 */
	public void setYLabels(String[] yLabels) {
		System.arraycopy(yLabels, 0, this.yLabels, 0, Math.min(yLabels.length, this.yLabels.length)) ;
		this.yLabels = Arrays.copyOf(yLabels, yLabels.length);
		
		if(unit.equals(WeightUnit.lb)){
			for(int i=0, len=this.yLabels.length; i<len; i++){
				String text = this.yLabels[i];
				double weight = Double.parseDouble(text);
				this.yLabels[i] = MeasureUtils.formatWeightWithPattern(weight, WeightUnit.lb, getResources(), "###");
			}
		}
	}
}
