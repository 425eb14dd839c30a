/*
 * Holds one double measurement, its date and a TemperatureSite kept under the name unit. The user,
 * hasSchedule and subType arguments are accepted but dropped.
 */
package app.lab.chart.model;

import app.model.Patient;
import app.model.TemperatureSite;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class MeasurementResult extends Result {
    private double measurement;
    private TemperatureSite unit;

    private Date date;

    public MeasurementResult(List<int[]> values, Date date, Patient user, TemperatureSite unit, boolean hasSchedule, double measurement, double subType) {
        super(values);

        this.date = date;
        this.unit = unit;
        // The value is stored without any range check or classification, unlike the threshold
        // results.
        this.measurement = measurement;
    }

    public Date getDate() {
        return date;
    }

    public double getMeasurement() {
        return measurement;
    }

    public TemperatureSite getUnit() {
        return unit;
    }
}
