/*
 * Measurement record for one blood-pressure reading: systolic, diastolic and pulse as doubles, an
 * irregular-beat flag and a rhythm status. The rhythm is set only through setRhythmFromRate, which
 * turns a numeric code into a HeartRateStatus.
 */
package com.cyrobex.tdlink.mp.model;

import app.model.HeartRateStatus;

public class BloodPressureRecord extends MeasurementRecord {
    private double diastolic;
    /**
     * Set on its own; setRhythmFromRate does not change it.
     */
    private boolean irregular;
    private double pulse;
    private HeartRateStatus rhythmType;
    private double systolic;

    public double getSystolic() {
        return this.systolic;
    }

    public double getDiastolic() {
        return this.diastolic;
    }

    public boolean isIrregular() {
        return this.irregular;
    }

    public double getPulse() {
        return this.pulse;
    }

    public HeartRateStatus getRhythmType() {
        return this.rhythmType;
    }

    public void setSystolic(double systolic) {
        this.systolic = systolic;
    }

    public void setPulse(double pulse) {
        this.pulse = pulse;
    }

    public void setIrregular(boolean irregular) {
        this.irregular = irregular;
    }

    public void setDiastolic(double diastolic) {
        this.diastolic = diastolic;
    }

    /**
     * Compares the code with each status's getCode() in the order IHB, Tachycardia_or_Bradycardia,
     * Varied_Heart_Rate, Atrail_Fibrillation and takes the first exact match; any other value,
     * including a fraction near a code, yields Normal, so rhythmType is never null after this
     * call.
     */
    public void setRhythmFromRate(double rate) {
        HeartRateStatus newRhythm = HeartRateStatus.Normal;
        if (rate == ((double) HeartRateStatus.IHB.getCode())) {
            newRhythm = HeartRateStatus.IHB;
        } else if (rate == ((double) HeartRateStatus.Tachycardia_or_Bradycardia.getCode())) {
            newRhythm = HeartRateStatus.Tachycardia_or_Bradycardia;
        } else if (rate == ((double) HeartRateStatus.Varied_Heart_Rate.getCode())) {
            newRhythm = HeartRateStatus.Varied_Heart_Rate;
        } else if (rate == ((double) HeartRateStatus.Atrail_Fibrillation.getCode())) {
            newRhythm = HeartRateStatus.Atrail_Fibrillation;
        }
        this.rhythmType = newRhythm;
    }
}
