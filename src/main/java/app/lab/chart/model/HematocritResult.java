/*
 * Hematocrit threshold result whose bounds are both 0.0, so any positive reading is High.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class HematocritResult extends ThresholdResult {

    public HematocritResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, int subType) {
        super(values, date, user, hasSchedule, result, storeType, test, MeasurementType.HEMATOCRIT, subType, 0.0, 0.0);
    }

    public int getRoundedResult() {
        // The cast drops the fraction, so 42.9 gives 42.
        return (int) this.result;
    }

    public float scale(float f) {
        // Multiplies by 0.34 and floors to one decimal place, so 100 gives 34.0.
        float floating_point_number = (float) (Math.floor(f * 0.34f * 10.0f) / 10.0f);
        return floating_point_number;
    }
}
