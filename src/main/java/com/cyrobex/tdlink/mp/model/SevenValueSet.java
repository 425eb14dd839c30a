/*
 * Plain holder for seven double slots named by position; each slot has its own getter and setter,
 * and no method reads or combines more than one slot.
 */
package com.cyrobex.tdlink.mp.model;

/**
 * Unset slots read as 0.0, the default for double, so a caller cannot tell a stored zero from a
 * slot never written and must set every slot it relies on.
 */
public class SevenValueSet {
    private double firstValue;
    private double secondValue;
    private double thirdValue;
    private double fourthValue;
    private double fifthValue;
    private double sixthValue;
    private double seventhValue;

    public double getSixthValue() {
        return sixthValue;
    }

    public void setSixthValue(double sixthValue) {
        this.sixthValue = sixthValue;
    }

    public double getSeventhValue() {
        return seventhValue;
    }

    public void setSeventhValue(double seventhValue) {
        this.seventhValue = seventhValue;
    }

    public void setFifthValue(double fifthValue) {
        this.fifthValue = fifthValue;
    }

    public double getFifthValue() {
        return fifthValue;
    }

    public double getThirdValue() {
        return thirdValue;
    }

    public void setThirdValue(double thirdValue) {
        this.thirdValue = thirdValue;
    }
    public void setFirstValue(double firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondValue(double secondValue) {
        this.secondValue = secondValue;
    }

    public void setFourthValue(double fourthValue) {
        this.fourthValue = fourthValue;
    }

    public double getFirstValue() {
        return firstValue;
    }

    public double getSecondValue() {
        return secondValue;
    }

    public double getFourthValue() {
        return fourthValue;
    }
}
