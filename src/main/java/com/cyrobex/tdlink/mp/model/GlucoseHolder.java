/*
 * Pairs a glucose record with a low/high float range.
 */
package com.cyrobex.tdlink.mp.model;

public class GlucoseHolder {
    private BloodGlucoseRecord glucoseRecord;
    private float rangeHigh;
    private float rangeLow;

    public BloodGlucoseRecord getGlucoseRecord() {
        return this.glucoseRecord;
    }

    public float getRangeLow() {
        return this.rangeLow;
    }

    public float getRangeHigh() {
        return this.rangeHigh;
    }

    public void setGlucoseRecord(BloodGlucoseRecord glucoseRecord) {
        this.glucoseRecord = glucoseRecord;
    }

    /**
     * Both bounds are replaced together and stored in the order given; until this is called both
     * read 0.0f.
     */
    public void setRange(float rangeLow, float rangeHigh) {
        this.rangeLow = rangeLow;
        this.rangeHigh = rangeHigh;
    }
}
