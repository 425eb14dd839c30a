/*
 * Pairs a temperature record with a low/high float range.
 */
package com.cyrobex.tdlink.mp.model;

public class TemperatureHolder {
    private float rangeHigh;
    private float rangeLow;
    private TemperatureRecord temperatureRecord;

    public TemperatureRecord getTemperatureRecord() {
        return this.temperatureRecord;
    }

    public float getRangeLow() {
        return this.rangeLow;
    }

    public float getRangeHigh() {
        return this.rangeHigh;
    }

    /**
     * Replaces both bounds at once, stored in the order given; before the first call both read
     * 0.0f.
     */
    public void setRange(float rangeLow, float rangeHigh) {
        this.rangeLow = rangeLow;
        this.rangeHigh = rangeHigh;
    }

    public void setTemperatureRecord(TemperatureRecord temperatureRecord) {
        this.temperatureRecord = temperatureRecord;
    }
}
