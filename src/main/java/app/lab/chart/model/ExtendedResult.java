/*
 * Holds a record's date, a row and column index and several statistical figures, and either of two
 * constructors fills them. The flag records which constructor was used: the shorter one sets it
 * true and never assigns lower, deviation or sampleCount, so those read as 0, and the longer one
 * sets it false and fills them.
 */
package app.lab.chart.model;

import app.model.Gender;
import java.util.Date;
import java.util.List;

public class ExtendedResult extends Result {
    private int rowIndex, columnIndex;
    private int sampleCount;
    private double upper, lower;
    /**
     * spread here is private and hides Result's public spread field, so getSpread returns this one
     * and never Result's.
     */
    private double mean, ratio, spread, deviation, sigma;
    private Date date;
    private boolean flagged;

    /**
     * subType, gender, startValue, endValue and text are accepted but not stored.
     */
    public ExtendedResult(List<int[]> values, Date date, int subType, Gender gender, int startValue, double ratio, int rowIndex, double sigma, int columnIndex, double mean, int endValue, double text, double spread, double upper) {
        super(values);

        this.date = date;
        this.ratio = ratio;
        this.rowIndex = rowIndex;
        this.sigma = sigma;
        this.columnIndex = columnIndex;
        this.mean = mean;
        this.spread = spread;
        this.upper = upper;

        // true tells readers that lower, deviation and sampleCount were never assigned and hold 0.
        this.flagged = true;
    }


    /**
     * storeType, stepValue, gender and endValue are accepted but not stored.
     */
    public ExtendedResult(List<int[]> values, int storeType, Date date, int stepValue, Gender gender, int endValue, double ratio, int rowIndex, double sigma, int columnIndex, double mean, double spread, double upper, double lower, double deviation, int sampleCount) {
        super(values);

        this.date = date;
        this.ratio = ratio;
        this.rowIndex = rowIndex;
        this.sigma = sigma;
        this.columnIndex = columnIndex;
        this.mean = mean;
        this.spread = spread;
        this.upper = upper;
        this.lower = lower;
        this.deviation = deviation;

        this.sampleCount = sampleCount;

        // false marks that lower, deviation and sampleCount hold passed values.
        this.flagged = false;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public double getMean() {
        return mean;
    }

    public double getSigma() {
        return sigma;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public double getLower() {
        return lower;
    }

    public Date getDate() {
        return date;
    }

    public double getSpread() {
        return spread;
    }

    public double getDeviation() {
        return deviation;
    }

    public double getUpper() {
        return upper;
    }

    public double getRatio() {
        return ratio;
    }
}
