/*
 * Plain holder for five double slots named by position, each with its own getter and setter and no
 * logic linking them.
 */
package com.cyrobex.tdlink.mp.model;

/**
 * A slot never set reads as 0.0, Java's default for double, so a stored zero cannot be told apart
 * from an unset slot.
 */
public class FiveValueSet {
    private double fifthValue;
    private double secondValue;
    private double thirdValue;
    private double fourthValue;
    private double firstValue;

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

    public void setFifthValue(double fifthValue) {
        this.fifthValue = fifthValue;
    }

    public double getFifthValue() {
        return fifthValue;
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
