/*
 * Threshold result typed HB with bounds 6.8 and 24.0, so 6.7 is Low, 24.0 is Normal and 24.1 is
 * High.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class HemoglobinResult extends ThresholdResult {

    public HemoglobinResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, int subType) {
        super(values, date, user, hasSchedule, result, storeType, test, MeasurementType.HB, subType, 6.8, 24.0);
    }
}
