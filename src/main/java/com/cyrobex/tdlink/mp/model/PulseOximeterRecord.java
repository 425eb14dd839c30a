/*
 * Measurement record for one oximeter reading, holding SpO2 and pulse rate as integers;
 * CsvExporter writes them as "spo2/pulse".
 */
package com.cyrobex.tdlink.mp.model;

public class PulseOximeterRecord extends MeasurementRecord {
    private int pulseRate;
    private int spo2;

    public int getSpo2() {
        return this.spo2;
    }

    public int getPulseRate() {
        return this.pulseRate;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }
}
