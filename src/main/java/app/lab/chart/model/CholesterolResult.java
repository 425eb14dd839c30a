/*
 * Threshold result that fixes the second measurement type to CHOL and classifies against 100.0 and
 * 500.0, so 99 is Low, 500 is Normal and 520 is High.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CholesterolResult extends ThresholdResult {

    public CholesterolResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, int subType) {
        super(values, date, user, hasSchedule, result, storeType, test, MeasurementType.CHOL, subType, 100.0, 500.0);
    }
}
