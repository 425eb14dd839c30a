/*
 * Pairs a weight record with a low/high float range.
 */
package com.cyrobex.tdlink.mp.model;

public class WeightHolder {
    private float rangeHigh;
    private float rangeLow;
    private WeightRecord weightRecord;

    public WeightRecord getWeightRecord() {
        return this.weightRecord;
    }

    public float getRangeLow() {
        return this.rangeLow;
    }

    public float getRangeHigh() {
        return this.rangeHigh;
    }

    /**
     * Sets both bounds together, as given; until then both read 0.0f.
     */
    public void setRange(float rangeLow, float rangeHigh) {
        this.rangeLow = rangeLow;
        this.rangeHigh = rangeHigh;
    }

    public void setWeightRecord(WeightRecord weightRecord) {
        this.weightRecord = weightRecord;
    }
}
