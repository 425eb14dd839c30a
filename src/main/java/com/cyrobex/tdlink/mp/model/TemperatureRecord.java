/*
 * Measurement record holding one temperature as a double; CsvExporter formats it in the user's
 * unit.
 */
package com.cyrobex.tdlink.mp.model;

public class TemperatureRecord extends MeasurementRecord {
    private double temperature;

    public double getTemperature() {
        return this.temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }
}
