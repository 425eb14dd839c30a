package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import app.model.ResultLevel;
import java.util.Date;
import java.util.List;

/**
 * Stores a reading with its low and high limits and the two measurement types given.
 */
public class ThresholdResult extends Result {

    private double highThreshold;
    private double lowThreshold;
    private MeasurementType lowLevel;
    private MeasurementType highLevel;
    protected double result;

    /**
     * The test type is stored as the low level and the interval type as the high level.
     */
    public ThresholdResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, MeasurementType interval, int subType, double low, double high) {
        super(values);

        this.result = result;
        this.lowLevel = test;
        this.highLevel = interval;
        this.lowThreshold = low;
        this.highThreshold = high;

        // 65535 marks an invalid reading
        if (result == 65535.0) {
            // Each branch assigns only a local variable, so the category is not kept on the
            // object.
            ResultLevel thresholdCategory = ResultLevel.Invalid;
        } else if (result < low) {
            ResultLevel thresholdCategory = ResultLevel.Low;
        } else if (result > high) {
            ResultLevel thresholdCategory = ResultLevel.High;
        } else {
            ResultLevel thresholdCategory = ResultLevel.Normal;
        }
    }


    public double getHighThreshold(){
        return this.highThreshold;
    }
    public double getLowThreshold(){
        return this.lowThreshold;
    }

    public MeasurementType getLowLevel() {
        return this.lowLevel;
    }

    public MeasurementType getHighLevel() {
        return this.highLevel;
    }
}
