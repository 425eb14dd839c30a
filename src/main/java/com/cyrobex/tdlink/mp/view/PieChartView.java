/*
 * Draws a pie chart from a list of PieSlice values, starting at the top of the arc box and going
 * clockwise, with optional percentage labels and a drop shadow on the first slice. Callers feed it
 * through setData, setChartBounds and the flag setters, none of which trigger a redraw themselves,
 * and onDraw then reads that shared state. During one draw, onDraw fills each slice with drawArc
 * and works out label anchor points from pointOnEllipse and the running startAngle. It paints the
 * labels last, so they sit above every wedge. Labels and the shadow are tied to list positions 0,
 * 1 and 2.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;

import java.util.List;

/**
 * A view that displays a pie chart given a list of PieSlice's.
 */
public class PieChartView extends View
{
    /**
     * Slices in drawing order, kept by reference rather than copied, so the first three positions
     * decide which label each slice gets.
     */
    private List<PieSlice> slices;

    /**
     * Running start angle in Canvas degrees (0 at three o'clock, growing clockwise); each slice
     * advances it by its sweep, and onDraw resets it to 270, the top, before the loop.
     */
    private float startAngle;
    /**
     * Sweep of the slice being drawn, computed as value / total * 360.
     */
    private float sweepAngle;

    /**
     * 0 means no data yet, 1 means data set and ready to draw, 2 means drawn; onDraw paints in
     * states 1 and 2, so a redraw paints the same data again.
     */
    private int state;
    /**
     * The arc box spans from (leftInset, topInset) to (width - rightInset, height - bottomInset).
     */
    private int width, height;
    private int leftInset, rightInset;
    private int topInset, bottomInset;

    /**
     * Ellipse box shared by all slices and label points; it is null until setChartBounds, so that
     * call must come before any draw in state 1 or 2, and onDraw re-sets it at the start of each
     * draw because the shadow branch moves it.
     */
    private RectF arcBounds;
    private Paint slicePaint;
    private Paint textPaint;

    /**
     * Fill painted under the chart on every draw; it stays 0, a fully transparent colour, until
     * setSkinParams sets it.
     */
    private int backgroundColor;
    /**
     * Sum the slice values are divided by; at 0 or below every sweep is 0 and no wedge area is
     * drawn.
     */
    private double total;
    /**
     * When true, onDraw reads slices 0, 1 and 2, so the list must hold at least three entries.
     */
    private boolean drawPercentText;
    /**
     * Adds a grey shadow and an offset to slice 0 only.
     */
    private boolean drawShadow;

    public PieChartView(Context context)
    {
        super(context);

        // Paints and the start angle are set once here; setData and setChartBounds must still run
        // before the view draws anything.
        initPaints();
    }

    /**
     * Returns the point where a ray at the given angle meets the ellipse inscribed in bounds. The
     * angle is given in degrees and is converted to radians for both the radius term and the final
     * cos/sin.
     */
    private Point pointOnEllipse(RectF bounds, double angle) {
        // Example with bounds (0, 0, 200, 100): al = 100 and bl = 50; at 0 degrees the denominator
        // is 50 and r = 100, giving (200, 50), the right edge; at 270 degrees r = 50 and the point
        // is (100, 0), the top edge.
        Point point = new Point();

        //原点をbounding boxの中心に移動する．
        long al = (long)Math.abs((bounds.right - bounds.left) / 2);
        // Half sizes are cut to whole pixels, so a box 201 px wide gives al = 100.
        long bl = (long)Math.abs((bounds.bottom - bounds.top) / 2);

        double phi = angle;
        double radians = (Math.PI / 180) * phi;

        //中心から n 方向への半径を計算
        double denominator = Math.sqrt(Math.sin(radians) * Math.sin(radians) * (al * al) + Math.cos(radians) * Math.cos(radians) * (bl * bl));
        // Polar radius of an ellipse with semi-axes al and bl: al * bl / sqrt(bl² cos² + al²
        // sin²); the * 1.0 turns the long product into a double before the division.
        double r = al * bl * 1.0 / denominator;

        //線と楕円の交点を定義する．
        long dx0 = (long)(r * Math.cos(radians));
        // Casting to long truncates toward zero, so offsets are whole pixels and tiny values such
        // as 50 * cos(270 degrees) become 0.
        long dy0 = (long)(r * Math.sin(radians));

        //座標を戻す．
        point.x = (int)(bounds.left + al + dx0);
        point.y = (int)(bounds.top + bl + dy0);

        return point;
    }

    private void initPaints()
    {
        // Wedges are filled and stroked with the slice colour, which onDraw sets per slice.
        slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slicePaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.BLACK);

        // Text size is read in pixels from a dimension resource.
        textPaint.setTextSize(getResources().getDimension(R.dimen.PieChartView_paint_text_size));

        // 270 degrees is the top of the ellipse in Canvas angles, so the first slice starts at
        // twelve o'clock.
        startAngle = 270;
        state = 0;
    }

    /**
     * Stores the slices and their total and marks the chart ready (state 1); nothing here calls
     * invalidate, so a redraw has to be requested separately.
     */
    public void setData(List<PieSlice> slices, double total)
    {
        this.slices = slices;
        this.total = total;

        state = 1;
    }

    /**
     * Example: width 300, height 300 and all insets 10 give an arc box from (10, 10) to (290, 290)
     * with centre (150, 150).
     */
    public void setChartBounds(int width, int height, int leftInset, int rightInset, int topInset, int bottomInset)
    {
        this.width = width;
        this.height = height;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        this.topInset = topInset;
        this.bottomInset = bottomInset;

        arcBounds = new RectF(leftInset, topInset, this.width - this.rightInset, this.height - this.bottomInset);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Before setData, or after setState(0), nothing is painted, not even the background.
        if(state == 0)
        {
            return;
        }

        canvas.drawColor(backgroundColor);

        // Restores the box from the stored bounds, undoing the shadow shifts left by the previous
        // draw.
        arcBounds.set(leftInset, topInset, width - rightInset, height - bottomInset);

        // Rounded values shown as labels; they stay 0 when neither shadow nor percent text is on,
        // and value1 also picks the shadow offset.
        int value1 = 0, value2 = 0, value3 = 0;
        if(drawShadow && !slices.isEmpty()) {
            value1 = NumberUtils.roundToInt(NumberUtils.safeDivide(slices.get(0).value, total), 0);   //四捨五入
        }
        // Reads positions 0 to 2 without a size check, so percent text needs at least three
        // slices.
        if(drawPercentText) {
            value1 = NumberUtils.roundToInt(NumberUtils.safeDivide(slices.get(0).value, total), 0);   //四捨五入

            value2 = NumberUtils.roundToInt(NumberUtils.safeDivide(slices.get(1).value, total), 0);   //四捨五入

            value3 = NumberUtils.roundToInt(NumberUtils.safeDivide(slices.get(2).value, total), 0);  //四捨五入

            // Forces the three labels to add up to 100: when value2 is 0 the rest goes to value1,
            // otherwise value2 takes it; for example, value1 = 33 and value3 = 33 make value2 34.
            if(value2 == 0) {
                value1 = 100 - value3;
            }
            else if(value2 > 0){
                value2 = 100 - value1 - value3;
            }
        }

        // Each draw starts again from the top, since the loop below leaves startAngle at the end
        // of the last slice.
        startAngle = 270;

        // pt1 and pt2 are the start and end of slice 0, pt3 the end of slice 1 and pt4 the end of
        // slice 2; later slices read points set by earlier ones, and a point not yet set is still
        // (0, 0).
        Point pt1 = new Point(), pt2 = new Point(), pt3 = new Point(), pt4 = new Point();
        Point textPt1 = new Point(), textPt2 = new Point(), textPt3 = new Point();

        // These are the arc box's centre in view coordinates, including the left and top
        // insets.
        int centerX = (int)arcBounds.centerX();
        int centerY = (int)arcBounds.centerY();
        // An empty text means its label is not drawn after the loop.
        String text1 = "", text2 = "", text3 = "";
        for (PieSlice slice : slices) {
            slicePaint.setColor(slice.color);

            if (total > 0) {
                // Example: value 25 with total 100 gives 0.25 * 360 = 90 degrees.
                sweepAngle = (float)slice.value / (float)total * 360;
            }
            else {
                sweepAngle = 0;
            }

            // Plain slices are drawn with the shared box and paint; the shadow branch swaps in
            // copies for slice 0.
            RectF drawPieDraw = arcBounds;
            float drawingStartAngle = startAngle;
            float drawingSweepAngle = sweepAngle;
            Paint drawingSlicePaint = slicePaint;
            // PieSlice keeps Object.equals, so indexOf returns the first position holding this
            // exact object.
            if (drawShadow && (slices.indexOf(slice) == 0)) {
                if (value1 == 0) {
                    // With a zero first slice nothing is drawn for it, the shared bounds shift 6
                    // px right for all later slices, and startAngle is not advanced. The shift
                    // stays on arcBounds until the next draw resets it.
                    arcBounds.offset(6, 0);
                    continue;
                } else {
                    // A copy, so the shadow layer set below does not carry over to slicePaint and
                    // the later slices.
                    Paint shadowPaint = new Paint(slicePaint);
                    Point shadowOffset = new Point();
                    // A copy of the box, so the offsets below move only slice 0's wedge while the
                    // label points keep using arcBounds.
                    drawPieDraw = new RectF(arcBounds);

                    // value1 picks how far slice 0 is pushed and which way its shadow falls; for
                    // example, value1 = 40 moves the wedge 10 px right and casts the shadow 10 px
                    // left.
                    if(value1 < 38) {
                        if (drawShadow) {
                            // This changes the shared arcBounds, so all later slices and label
                            // points move too, until the next draw resets arcBounds.
                            arcBounds.left = arcBounds.left + 12;
                            arcBounds.top = arcBounds.top + 12;
                            drawPieDraw = new RectF(arcBounds);
                        }

                        // Below 38 the wedge shifts up and right after the 12 px trim, with the
                        // shadow thrown down and left.
                        if (value1 < 10) {
                            drawPieDraw.offset(3, -10);
                            shadowOffset.set(-10, 10);
                        }
                        else {
                            drawPieDraw.offset(5, -10);
                            shadowOffset.set(-10, 10);
                        }
                    }
                    else if(value1 < 50) {
                        drawPieDraw.offset(10, 0);
                        shadowOffset.set(-10, 0);
                    }
                    else if(value1 < 63) {
                        drawPieDraw.offset(10, 0);
                        shadowOffset.set(-10, 0);
                    }
                    else if(value1 < 75) {
                        drawPieDraw.offset(10, 10);
                        shadowOffset.set(-10, -10);
                    }
                    else if(value1 < 88) {
                        drawPieDraw.offset(5, 10);
                        shadowOffset.set(-5, -10);
                    }
                    else {
                        // At 88 or more the wedge stays in place and only the shadow drops 10 px.
                        shadowOffset.set(0, 10);
                    }

                    // Blur radius 5 with the chosen offset, in grey.
                    shadowPaint.setShadowLayer(5, shadowOffset.x, shadowOffset.y, Color.GRAY);

                    drawingStartAngle = startAngle;
                    drawingSweepAngle = sweepAngle;
                    drawingSlicePaint = shadowPaint;
                }
            }

            // useCenter true closes each arc to the centre, so a filled wedge is drawn.
            canvas.drawArc(drawPieDraw, drawingStartAngle, drawingSweepAngle, true, drawingSlicePaint);

            // Label positions are tuned by hand for each range of the slice's sweep.
            float endAngle = startAngle + sweepAngle;
            // Slices with zero sweep get no label, and their text stays empty.
            if (drawPercentText && sweepAngle != 0) {
                if (slices.indexOf(slice) == 0) {
                    text1 = String.valueOf(value1);
                    // pt2 also serves as the start point for slice 1's label below.
                    pt1 = pointOnEllipse(arcBounds, startAngle);
                    pt2 = pointOnEllipse(arcBounds, startAngle + sweepAngle);

                    if (endAngle - startAngle < 30) {
                        int x = (int)((pt1.x + centerX + pt2.x) / 2.7);
                        int y = (int)((pt1.y + centerY + pt2.y) / 1.5);
                        textPt1.set(x, y);
                    }
                    else if (endAngle - startAngle == 360) {
                        // A full circle puts the label at the centre.
                        textPt1.set(centerX, centerY);
                    }
                    else if (endAngle - startAngle > 180) {
                        // Three centres over two is 1.5 times the centre, so with centre (150,
                        // 150) the label sits at (225, 225).
                        int x = (centerX + centerX + centerX) / 2;
                        int y = (centerY + centerY + centerY) / 2;
                        textPt1.set(x, y);
                    }
                    else if (endAngle - startAngle == 180) {
                        int x = (centerX + centerX + centerX) / 2;
                        // Here y is 3 * centerY / 3, the centre line, giving (225, 150) for centre
                        // (150, 150).
                        int y = (centerY + centerY + centerY) / 3;
                        textPt1.set(x, y);
                    }
                    else if (endAngle - startAngle > 90) {
                        int x = (centerX + centerX + centerX) / 2;
                        int y = (pt1.y + pt2.y + centerY) / 3;
                        textPt1.set(x, y);
                    }
                    else if (endAngle - startAngle == 90) {
                        int x = (centerX + pt1.x + pt2.x) / 3;
                        int y = (pt1.y + pt2.y + centerY) / 3;
                        textPt1.set(x, y);
                    }
                    else {
                        int x = (int)((centerX + pt1.x + pt2.x) / 2.6);
                        int y = (pt1.y + pt2.y + centerY) / 3;
                        textPt1.set(x, y);
                    }
                }
                else if (slices.indexOf(slice) == 1) {
                    // text2 shows value2 as adjusted above.
                    text2 = String.valueOf(value2);
                    // pt3 ends slice 1 and is the start point for slice 2's label.
                    pt3 = pointOnEllipse(arcBounds, startAngle + sweepAngle);

                    // When value1 is 0 the spot is built from the centre and pt3, plus pt1 in some
                    // branches; pt1 is still (0, 0) if slice 0 got no label in this draw.
                    if (value1 == 0) {
                        if(endAngle - startAngle < 90) {
                            int x = (int)((centerX + pt3.x) / 2.1);
                            int y = (pt3.y + centerY) / 3;
                            textPt2.set(x, y);
                        }
                        else if(endAngle - startAngle == 360) {
                            textPt2.set(centerX, centerY);
                        }
                        else if (endAngle - startAngle > 180) {
                            int x = (centerX + centerX + centerX) / 2;
                            int y = (centerY + centerY + centerY) / 2;
                            textPt2.set(x, y);
                        }
                        else if (endAngle - startAngle == 180) {
                            int x = (centerX + centerX + centerX) / 2;
                            int y = (centerY + centerY + centerY) / 3;
                            textPt2.set(x, y);
                        }
                        else if (endAngle - startAngle > 90) {
                            int x = (centerX + centerX + centerX) / 2;
                            int y = (pt1.y + pt3.y + centerY) / 3;
                            textPt2.set(x, y);
                        }
                        else if (endAngle - startAngle == 90) {
                            int x = (int)((centerX + pt1.x + pt3.x) / 2.1);
                            int y = (pt1.y + pt3.y + centerY) / 3;
                            textPt2.set(x, y);
                        }
                        else {
                            int x = (int)((centerX + pt1.x + pt3.x) / 2.6);
                            int y = (pt1.y + pt3.y + centerY) / 3;
                            textPt2.set(x, y);
                        }
                    }
                    else {
                        // With slice 0 shown, the first split is on whether slice 1 covers at
                        // least half the circle.
                        if(endAngle - startAngle >= 180) {
                            if(endAngle - startAngle == 360) {
                                textPt2.set(centerX, centerY);
                            }
                            else if(endAngle - startAngle >= 180) {
                                // value1 picks the x position: 50 gives 0.7 * centerX, other
                                // values under 90 give centerX, and 90 or more give centerX / 1.5;
                                // with centerX 150 that is 105, 150 or 100.
                                if(value1 < 90) {
                                    if(value1 == 50) {
                                        int x = (int) (centerX * 0.7);
                                        int y = (centerY + centerY) / 2;
                                        textPt2.set(x, y);
                                    }
                                    else {
                                        int x = centerX;
                                        int y = (centerY + centerY + centerY) / 2;
                                        textPt2.set(x, y);
                                    }
                                }
                                else {
                                    int x = (int) (centerX / 1.5);
                                    int y = (centerY + centerY + centerY) / 2;
                                    textPt2.set(x, y);
                                }
                            }
                            else if(endAngle - startAngle >= 90) {
                                int x = (int)((centerX + pt2.x + pt3.x) / 3.4);
                                int y = (pt2.y + centerY + pt3.y) / 3;
                                textPt2.set(x, y);
                            }
                            else {
                                int x = (int)((pt2.x + centerX + pt3.x) / 2.7);
                                int y = (pt2.y + centerY + pt3.y) / 3;
                                textPt2.set(x, y);
                            }
                        }
                        else if(endAngle - startAngle >= 90) {
                            if(endAngle - startAngle == 360) {
                                textPt2.set(centerX, centerY);
                            }
                            else if(endAngle - startAngle > 180) {
                                int x = centerX / 2;
                                int y = (int)((pt2.y + centerY + pt3.y) / 2.3);
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle == 180) {
                                int x = (centerX + pt2.x + pt3.x) / 3;
                                int y = (pt2.y + centerY + pt3.y) / 3 + 20;
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle > 90) {
                                int x = (int)((centerX + pt2.x + pt3.x) / 2.5);
                                int y = (int)((pt2.y + centerY + pt3.y) / 2.6);
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle == 90) {
                                int x = (int)((centerX + pt2.x + pt3.x) / 2.8);
                                int y = (int)((pt2.y + centerY + pt3.y) / 2.6);
                                textPt2.set(x, y);
                            }
                            else {
                                int x = (centerX + pt2.x + pt3.x + 10) / 3;
                                int y = (pt2.y + centerY + pt3.y) / 3;
                                textPt2.set(x, y);
                            }
                        }
                        else if(endAngle - startAngle == 0) {
                            if(endAngle - startAngle == 360) {
                                textPt2.set(centerX, centerY);
                            }
                            else if (endAngle - startAngle > 180) {
                                int x = (centerX + centerX + centerX) / 2;
                                int y = (centerY + centerY + centerY) / 2;
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle == 180) {
                                int x = (centerX + centerX + centerX) / 2;
                                int y = (centerY + centerY + centerY) / 3;
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle > 90) {
                                int x = (centerX + centerX + centerX) / 2;
                                int y = (pt2.y / pt3.y + centerY) / 3;
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle == 90) {
                                int x = (int)((centerX + pt2.x + pt3.x) / 2.4);
                                int y = (pt2.y / pt3.y + centerY) / 3;
                                textPt2.set(x, y);
                            }
                            else {
                                int x = (int)((centerX + pt2.x + pt3.x) / 2.6);
                                int y = (pt2.y / pt3.y + centerY) / 3;
                                textPt2.set(x, y);
                            }
                        }
                        else {
                            if(endAngle - startAngle == 360) {
                                textPt2.set(centerX, centerY);
                            }
                            else if (endAngle - startAngle > 270) {
                                int x = (centerX + pt2.x + pt3.x) / 3;
                                int y = (centerY + centerY + centerY) / 2;
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle > 180) {
                                int x = (int)((centerX + pt2.x + pt3.x) / 2.5);
                                int y = (int)((pt2.y + centerY + pt3.y) / 1.5);
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle == 180) {
                                int x = (centerX + pt2.x + pt3.x) / 2;
                                int y = (int)((pt2.y + centerY + pt3.y) / 2.6);
                                textPt2.set(x, y);
                            }
                            else if (endAngle - startAngle >= 90) {
                                int x = (int)((centerX + pt2.x + pt3.x) / 1.5);
                                int y = (int)((pt2.y + centerY + pt3.y) / 2.2);
                                textPt2.set(x, y);
                            }
                            else {
                                int x = (int)((centerX + pt2.x + pt3.x) / 2.8);
                                int y = (pt2.y + centerY + pt3.y) / 3;
                                textPt2.set(x, y);
                            }
                        }
                    }
                }
                else if (slices.indexOf(slice) == 2) {
                    // text3 shows value3 as adjusted above.
                    text3 = String.valueOf(value3);
                    // pt4 is the end of slice 2 and the last point used.
                    pt4 = pointOnEllipse(arcBounds, startAngle + sweepAngle);

                    if(endAngle - startAngle >= 320)
                    {
                        int x = (int)((centerX + pt3.x + pt4.x) / 2.3);
                        int y = (int)((pt3.y + centerY + pt4.y) / 1.5);
                        textPt3.set(x, y);
                    }
                    else if(endAngle - startAngle == 360) {
                        textPt3.set(centerX, centerY);
                    }
                    else if (endAngle - startAngle > 180) {
                        // With centre (150, 150) this gives x = 75 and y = 450 / 2.7, cast to 166.
                        int x = centerX / 2;
                        int y = (int)((centerY + centerY + centerY) / 2.7);
                        textPt3.set(x, y);
                    }
                    else if (endAngle - startAngle == 180) {
                        int x = (centerX + centerX) / 3;
                        int y = (centerY + 0 + centerY + centerY) / 3;
                        textPt3.set(x, y);
                    }
                    else if (endAngle - startAngle > 90) {
                        int x = (centerX + pt3.x + pt4.x) / 4;
                        int y = (int)((pt3.y + centerY + pt4.y) / 2.5);
                        textPt3.set(x, y);
                    }
                    else if (endAngle - startAngle == 90) {
                        int x = (int)((centerX + pt3.x + pt4.x) / 3.4);
                        int y = (pt3.y + centerY + pt4.y) / 3;
                        textPt3.set(x, y);
                    }
                    else {
                        int x = (centerX + pt3.x + pt4.x) / 3;
                        int y = (int)((pt3.y + centerY + pt4.y) / 2.7);
                        textPt3.set(x, y);
                    }
                }
            }

            // The next slice starts where this one ended; a slice skipped by the shadow branch's
            // continue does not advance it.
            startAngle += sweepAngle;
        }

        // Every label is shifted left by half the width of "99%", whatever its own digit count;
        // for example, a 40 px measure moves each label 20 px left.
        float font_width = DialogUtils.measureTextWidth("99%", textPaint);   //select font width of biggest data
        float font_height = DialogUtils.getTextHeight(textPaint);

        // Label 1 has its baseline on textPt1, while labels 2 and 3 are moved down by half the
        // text height.
        if(text1.length() > 0) {
            canvas.drawText(text1 + "%", textPt1.x-font_width/2f, textPt1.y, textPaint);
        }

        if(text2.length() > 0) {
             canvas.drawText(text2 + "%", textPt2.x-font_width/2f, textPt2.y+font_height/2f, textPaint);
        }

        if(text3.length() > 0) {
            canvas.drawText(text3 + "%", textPt3.x-font_width/2f, textPt3.y+font_height/2f, textPaint);
        }

        // Marks the chart as drawn.
        state = 2;
    }

    /**
     * Takes effect on the next draw; nothing here requests one.
     */
    public void setDrawPercentText(boolean drawPercentText)
    {
        this.drawPercentText = drawPercentText;
    }

    /**
     * Read only by the next onDraw, like the other setters.
     */
    public void setDrawShadow(boolean drawShadow)
    {
        this.drawShadow = drawShadow;
    }

    /**
     * Colour painted over the whole view at the start of each draw.
     */
    public void setSkinParams(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Lets a caller set the state directly: 0 makes onDraw paint nothing, while 1 or 2 draws
     * whatever slices are stored.
     */
    public void setState(int state)
    {
        this.state = state;
    }
}
