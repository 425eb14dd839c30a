/*
 * Measurement record for one scale reading: weight plus body-composition values, with measured
 * amounts as doubles and the score, age and activity level as ints. Each field has its own setter
 * and none is derived from another, so setting weight leaves bmi unchanged.
 */
package com.cyrobex.tdlink.mp.model;

public class WeightRecord extends MeasurementRecord {
    private int activityLevel;
    /**
     * Stored as given, not computed from weight; CsvExporter writes it beside the weight in the
     * Value column and as RawValue2.
     */
    private double bmi;
    private double bodyFatPercent;
    private double boneMass;
    private int metabolicAge;
    private int muscleScore;
    private double muscleMass;
    private double visceralFat;
    private double waterPercent;
    /**
     * Only weight and bmi reach the CSV export; CsvExporter reads none of the other fields.
     */
    private double weight;

    public double getWeight() {
        return this.weight;
    }

    public double getBmi() {
        return this.bmi;
    }

    public double getBodyFatPercent() {
        return this.bodyFatPercent;
    }

    public double getMuscleMass() {
        return this.muscleMass;
    }

    public double getWaterPercent() {
        return this.waterPercent;
    }

    public int getMuscleScore() {
        return this.muscleScore;
    }

    public double getBoneMass() {
        return this.boneMass;
    }

    public int getMetabolicAge() {
        return this.metabolicAge;
    }

    public double getVisceralFat() {
        return this.visceralFat;
    }

    public int getActivityLevel() {
        return this.activityLevel;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public void setBodyFatPercent(double bodyFatPercent) {
        this.bodyFatPercent = bodyFatPercent;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public void setWaterPercent(double waterPercent) {
        this.waterPercent = waterPercent;
    }

    public void setMuscleScore(int muscleScore) {
        this.muscleScore = muscleScore;
    }

    public void setBoneMass(double boneMass) {
        this.boneMass = boneMass;
    }

    public void setMetabolicAge(int metabolicAge) {
        this.metabolicAge = metabolicAge;
    }

    public void setVisceralFat(double visceralFat) {
        this.visceralFat = visceralFat;
    }

    public void setActivityLevel(int activityLevel) {
        this.activityLevel = activityLevel;
    }
}
