/*
 * Threshold result typed KETONE with bounds 0.1 and 8.0, so 0.05 is Low, 8.0 is Normal and 8.1 is
 * High.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class KetoneResult extends ThresholdResult {

    public KetoneResult(List<int[]> values, Date date, Patient user, boolean hasSchedule, double result, int storeType, MeasurementType test, int subType) {
        super(values, date, user, hasSchedule, result, storeType, test, MeasurementType.KETONE, subType, 0.1, 8.0);
    }

}
