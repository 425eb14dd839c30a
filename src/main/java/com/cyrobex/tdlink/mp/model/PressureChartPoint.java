/*
 * Holds a blood-pressure record together with six float values. The values are set only in fixed
 * pairs, rangeMid with scaleX, stepStart with scaleY and rangeStart with stepEnd, so changing one
 * value means passing its partner again.
 */
package com.cyrobex.tdlink.mp.model;

/**
 * Any value whose pair setter has not been called reads as 0.0f.
 */
public class PressureChartPoint {
    private BloodPressureRecord pressureRecord;
    private float rangeMid;
    private float rangeStart;
    private float scaleX;
    private float scaleY;
    private float stepEnd;
    private float stepStart;

    public BloodPressureRecord getPressureRecord() {
        return this.pressureRecord;
    }

    public float getRangeMid() {
        return this.rangeMid;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getStepStart() {
        return this.stepStart;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getRangeStart() {
        return this.rangeStart;
    }

    public float getStepEnd() {
        return this.stepEnd;
    }

    public void setPressureRecord(BloodPressureRecord pressureRecord) {
        this.pressureRecord = pressureRecord;
    }

    public void setRangeMidAndScaleX(float rangeMid, float scaleX) {
        this.rangeMid = rangeMid;
        this.scaleX = scaleX;
    }

    public void setStepStartAndScaleY(float stepStart, float scaleY) {
        this.stepStart = stepStart;
        this.scaleY = scaleY;
    }

    public void setRangeStartAndStepEnd(float rangeStart, float stepEnd) {
        this.rangeStart = rangeStart;
        this.stepEnd = stepEnd;
    }
}
