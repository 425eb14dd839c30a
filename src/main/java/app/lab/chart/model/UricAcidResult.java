/*
 * Divides the raw reading by 10 before classifying it against 3.0 and 20.0, so a raw 250 becomes
 * 25.0 and is High.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UricAcidResult extends ThresholdResult {

    public UricAcidResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, int subType) {
        super(values, date, user, hasSchedule, result / 10.0, storeType, test, MeasurementType.UA, subType, 3.0, 20.0);
    }
}
