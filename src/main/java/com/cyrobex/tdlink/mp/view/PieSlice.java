/*
 * Holds one pie segment's fill colour and value for PieChartView.
 */
package com.cyrobex.tdlink.mp.view;

public class PieSlice
{
    public int color;
    public double value;

    public PieSlice()
    {
        super();
    }
}
