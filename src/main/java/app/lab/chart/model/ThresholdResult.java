/*
 * Stores a double reading with two measurement types and a low and high bound, and classifies the
 * reading once in the constructor. The fixed-type subclasses supply their own type and bounds.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import app.model.ResultLevel;
import java.util.Date;
import java.util.List;

public class ThresholdResult extends Result {

    private double highThreshold;
    private double lowThreshold;
    private MeasurementType lowLevel;
    private MeasurementType highLevel;
    /**
     * This is protected so subclasses can read it, as HematocritResult does, but changing it later
     * would not recompute thresholdCategory.
     */
    protected double result;
    private ResultLevel thresholdCategory;

    public ThresholdResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, MeasurementType interval, int subType, double low, double high) {
        super(values);

        this.result = result;
        // lowLevel takes the test argument and highLevel the interval argument, which the
        // subclasses fix to their own type.
        this.lowLevel = test;
        this.highLevel = interval;
        this.lowThreshold = low;
        this.highThreshold = high;

        // 65535 marks an invalid reading
        if (result == 65535.0) {
            // The category is kept on the result.
            this.thresholdCategory = ResultLevel.Invalid;
        } else if (result < low) {
            // The sentinel is tested first with exact equality, so 65535.0 is Invalid even when it
            // lies above high.
            this.thresholdCategory = ResultLevel.Low;
        } else if (result > high) {
            // With bounds 3.0 and 20.0, 20.0 is Normal and 20.1 is High. Equal bounds, as in
            // hematocrit, leave only that single value Normal.
            this.thresholdCategory = ResultLevel.High;
        } else {
            this.thresholdCategory = ResultLevel.Normal;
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

    public ResultLevel getThresholdCategory() {
        return this.thresholdCategory;
    }
}
