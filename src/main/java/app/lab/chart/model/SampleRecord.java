/*
 * Holds one sample record with its date, an index, an end value, a sample count, a flag and a
 * heart-rate status. Either of two constructors fills the same set of fields, and each ignores
 * several of its arguments.
 */
package app.lab.chart.model;

import app.model.HeartRateStatus;
import app.model.Patient;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class SampleRecord extends Result {

    private boolean flagged;
    private Date date;
    private int stepValue;
    private int startValue;
    private int endValue;
    private HeartRateStatus sampleType;

    /**
     * Of the four booleans only isBatteryLow is kept, as flagged. user, storeType and the probe,
     * measurement and heart-rate validity flags are dropped.
     */
    public SampleRecord(List<int[]> values, Date date, Patient user, int index, int endValue, int storeType, int sampleCount, boolean isProbePresent, boolean isMeasurementValid, boolean isBatteryLow, boolean isHeartRateValid, HeartRateStatus heartRateStatus) {
        super(values);
        this.date = date;
        // Parameter and field names differ: index is stored as startValue and sampleCount as
        // stepValue, and the getters return them under those names.
        this.startValue = index;
        this.endValue = endValue;
        this.stepValue = sampleCount;
        this.flagged = isBatteryLow;
        this.sampleType = heartRateStatus;
    }

    /**
     * The flag is taken directly here, and user2, storeType and owner are not stored.
     */
    public SampleRecord(List<int[]> values, Date date, Patient user2, int index, int endValue, int storeType, int sampleCount, boolean flagged, HeartRateStatus status, Patient owner) {
        super(values);
        this.date = date;
        this.startValue = index;
        this.endValue = endValue;
        this.stepValue = sampleCount;
        this.flagged = flagged;
        this.sampleType = status;
    }

    public int getEndValue() {
        return endValue;
    }

    public HeartRateStatus getSampleType() {
        return sampleType;
    }

    public Date getDate() {
        return date;
    }

    public int getStepValue() {
        return stepValue;
    }

    public int getStartValue() {
        return startValue;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
