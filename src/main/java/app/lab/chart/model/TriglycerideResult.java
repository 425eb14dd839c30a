/*
 * Threshold result typed TG that receives the caller's type as unit and uses bounds 70.0 and
 * 600.0, so 69 is Low, 600 is Normal and 601 is High.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TriglycerideResult extends ThresholdResult {

    public TriglycerideResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType unit, int subType) {
        super(values, date, user, hasSchedule, result, storeType, unit, MeasurementType.TG, subType, 70.0, 600.0);
    }
}
