/*
 * Holds an integer count, its date and two measurement types, and classifies the count once in the
 * constructor as Invalid, Low, High or Normal. The bounds are fixed at 20 and 600 rather than
 * passed in.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import app.model.ResultLevel;
import java.util.Date;
import java.util.List;

public class CountResult extends Result {
    private double highThreshold, lowThreshold;
    private MeasurementType lowLevel, highLevel;
    private int count;
    private Date date;
    private ResultLevel thresholdCategory;

    public CountResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, int count, int storeType, MeasurementType test, MeasurementType interval, int subType) {
        super(values);
        this.date = date;
        this.count = count;
        // lowLevel takes the test argument and highLevel the interval argument exactly as given,
        // with no checks.
        this.lowLevel = test;
        this.highLevel = interval;
        this.lowThreshold = 20.0;
        this.highThreshold = 600.0;

        // 65535 marks an invalid reading
        if (count == 65535) {
            // The category is kept on the result.
            this.thresholdCategory = ResultLevel.Invalid;
        } else if (count < lowThreshold) {
            // This test is reached only after the sentinel check, and 65535 would otherwise be
            // High because it exceeds 600. A count of 19 is Low, while 20 is not, because the
            // comparison is strict.
            this.thresholdCategory = ResultLevel.Low;
        } else if (count > highThreshold) {
            // A count of 601 is High. Both 20 and 600 fall in Normal, so the Normal range includes
            // its bounds.
            this.thresholdCategory = ResultLevel.High;
        } else {
            this.thresholdCategory = ResultLevel.Normal;
        }
    }

    public int getCount() {
        return count;
    }

    public Date getDate() {
        return date;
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
