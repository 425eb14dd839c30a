/*
 * Measurement record for one glucose reading: the value, its meal context and a trend, added to
 * the shared time, note and ids from MeasurementRecord.
 */
package com.cyrobex.tdlink.mp.model;

import app.model.MeasureType;
import app.model.MeasurementType;

public class BloodGlucoseRecord extends MeasurementRecord {
    private double glucoseValue;
    /**
     * CsvExporter writes this in the Period column unless it is MeasurementType.General.
     */
    private MeasurementType mealContext;
    private MeasureType trend;

    public double getGlucoseValue() {
        return this.glucoseValue;
    }

    public MeasureType getTrend() {
        return this.trend;
    }

    public MeasurementType getMealContext() {
        return this.mealContext;
    }

    public void setGlucoseValue(double glucoseValue) {
        this.glucoseValue = glucoseValue;
    }

    public void setMealContext(MeasurementType mealContext) {
        this.mealContext = mealContext;
    }
}
