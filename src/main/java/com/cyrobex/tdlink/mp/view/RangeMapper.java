/*
 * Maps a value from the input range inMin to inMax linearly onto outStart to outEnd and clamps the
 * result to the output ends; scale is fixed once in the constructor.
 */
package com.cyrobex.tdlink.mp.view;

public class RangeMapper {
    private int outStart;//表现状态 最小
    private int outEnd;//表现状态 最大
    private double inMin;//范围最小
    private double inMax;//范围最大
    private double scale;

    public RangeMapper(int outStart, int outEnd, double inMin, double inMax) {
        this.outStart = outStart;
        this.outEnd = outEnd;
        this.inMin = inMin;
        this.inMax = inMax;

        //	表现的最大值>最小值
        //	范围最大值>最小值
        //	范围的比值不变
        scale = (double)(outEnd - outStart) / (inMax - inMin);
    }

    /**
     * isClose makes the top end exclusive; without it only the lower bound is checked.
     */
    public boolean inRange(double val, boolean isClose) {
        return val >= inMin && (!isClose || val < inMax);
    }

    public int getOutStart() {
        return outStart;
    }
    /**
     * Example: outputs 0 to 100 over inputs 0 to 50 give scale 2, so 30 maps to 60 and 80 maps to
     * 160, clamped to 100.
     */
    public float toOutput(double input) {

        //outputStart + ((value - inputStart) * scale)
        float val = (float) (outStart + (input - inMin) * scale);

        if (val > outEnd) {
            val = outEnd;
        }
        if (val < outStart) {
            val = outStart;
        }
        return val;
    }

    public int getOutEnd() {
        return outEnd;
    }
}
