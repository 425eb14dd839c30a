/*
 * Pairs a pulse-oximeter record with a float ratio.
 */
package com.cyrobex.tdlink.mp.model;

public class PulseOximeterHolder {
    private PulseOximeterRecord oximeterRecord;
    /**
     * Reads 0.0f until setRatioWithScale is called.
     */
    private float ratio;

    public PulseOximeterRecord getOximeterRecord() {
        return this.oximeterRecord;
    }

    public float getRatio() {
        return this.ratio;
    }

    public void setRatioWithScale(float ratio, float scale) {
        this.ratio = ratio;
    }

    public void setOximeterRecord(PulseOximeterRecord oximeterRecord) {
        this.oximeterRecord = oximeterRecord;
    }
}
