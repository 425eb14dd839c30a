/*
 * Threshold result typed LACTATE with bounds 0.3 and 22.0, so 0.2 is Low, 22.0 is still Normal and
 * 22.5 is High.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LactateResult extends ThresholdResult {

    public LactateResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, int subType) {
        super(values, date, user, hasSchedule, result, storeType, test, MeasurementType.LACTATE, subType, 0.3, 22.0);
    }

}
