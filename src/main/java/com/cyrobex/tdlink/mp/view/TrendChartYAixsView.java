/*
 * Draws the glucose labels of a trend chart's y axis, spread evenly from top to bottom and
 * right-aligned. The constructor reads the styled color and sizes, copies the default labels,
 * converts them when the user's unit is mmol/L, and builds the paint. onSizeChanged then uses the
 * paint and unit to place the labels for onDraw. setYLabels replaces the labels with new mg/dL
 * values and converts them the same way.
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
import com.cyrobex.tdlink.mp.common.GlucoseUnit;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;

import java.util.Arrays;
import java.util.List;

public class TrendChartYAixsView extends View {

	private int lineColor;
	
	private float topPadding, bottomPadding, textSize, labelGap;
	
	private float topY, bottomY;
	
	private float labelX;
	private float stepY;
	
	private Paint paint;
	
	private String[] yLabels;
	
	
	public TrendChartYAixsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(context, attrs);
		
		initView();
	}

	private void initView() {
		if(this.isInEditMode()){
			// These are fixed mg/dL labels for the layout editor, where ChartLabels and the stored
			// unit are not read.
			this.yLabels = new String[] { "450", "400", "350", "300", "250", "200", "150", "100", "50", "0" };
		}else{
			// Copy so the unit conversion below does not change the shared labels
			List<String[]> labels = ChartLabels.glucoseLabels;
			// The last entry of ChartLabels.glucoseLabels supplies the default labels, ordered
			// from top to bottom.
			this.yLabels = Arrays.copyOf(labels.get(labels.size()-1), labels.get(labels.size()-1).length);
		}
		// In the editor the unit is fixed to mg/dL, so the sample labels stay as written.
		this.unit = !this.isInEditMode() ? MeasureUtils.getGlucoseUnit(this.getContext()) : GlucoseUnit.mgdL;
		if(this.unit.equals(GlucoseUnit.mmolL)){
			for(int i=0, len=this.yLabels.length; i<len; i++){
				double mgdl = Double.parseDouble(this.yLabels[i]);
				// Labels are stored in mg/dL and converted one by one. The "#0.0" pattern keeps
				// one decimal and a leading zero, so half a unit shows as "0.5".
				this.yLabels[i] = NumberUtils.formatDecimal(MeasureUtils.mgdLToMmolL(mgdl), "#0.0");
			}
		}		
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize > 0 ? textSize : DialogUtils.toPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));       
        paint.setColor(lineColor);
	}
	
	private GlucoseUnit unit;
	
	private void readAttributes(Context context, AttributeSet attrs) {
    	TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrsSmall, 0, 0);
		try {
			lineColor = a.getColor(1, Color.BLACK);
			// textSize defaults to 14, so the 10sp fallback in initView applies only when the
			// attribute is set to zero or less.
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
		// The width is measured on the widest label expected for each unit: three digits in mg/dL
		// and one decimal in mmol/L.
		String testString = unit.equals(GlucoseUnit.mgdL) ? "999" : "99.9";
		
		float textWidth = DialogUtils.measureTextWidth(testString, paint);
		
		// Labels are drawn right-aligned, so they end at this x, just left of the gap.
		labelX = textWidth + labelGap;
		
		topY = topPadding + textHeight;
		bottomY = h - textHeight - bottomPadding;
		
		// For example, with h 300, a text height of 20 and paddings of 5, topY is 25 and bottomY
		// is 275. With 10 labels, stepY is 250 / 9 ≈ 27.8, so the last label sits at 25 + 9 × 27.8
		// = 275.
		stepY = (bottomY - topY) / (yLabels.length - 1f);
	}
	
	/**
	 * Values must be in mg/dL, since they are converted again for mmol/L. This does not redraw
	 * or recompute stepY.
	 */
	public void setYLabels(String[] yLabels) {
		System.arraycopy(yLabels, 0, this.yLabels, 0, Math.min(yLabels.length, this.yLabels.length)) ;
		this.yLabels = Arrays.copyOf(yLabels, yLabels.length);
		
		if(unit.equals(GlucoseUnit.mmolL)){
			for(int i=0, len=this.yLabels.length; i<len; i++){
				double mgdl = Double.parseDouble(this.yLabels[i]);
				this.yLabels[i] = NumberUtils.formatDecimal(MeasureUtils.mgdLToMmolL(mgdl), "#0.0");
			}
		}		
	}
}
