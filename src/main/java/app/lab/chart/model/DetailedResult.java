/*
 * Carries a fixed set of integer statistics for one record beside its value rows. Each is stored
 * exactly as passed and returned unchanged by its getter.
 */
package app.lab.chart.model;

import java.util.Date;
import java.util.List;

public class DetailedResult extends Result {

    private int mid;
    private int low;
    private int high;
    private int peak;
    /**
     * minimum, maximum and average are private int fields that hide Result's public double fields
     * of the same names, and these getters return only the int ones.
     */
    private int minimum;
    private int maximum;
    private int average;
    private int code;
    private int count;

    /**
     * The date argument is not stored. Note the argument order: average comes before minimum and
     * maximum.
     */
    public DetailedResult(List<int[]> values, Date date, int code, int low, int mid, int high, int peak, int average, int minimum, int maximum, int count) {
        super(values);
        this.code = code;
        this.low = low;
        this.mid = mid;
        this.high = high;
        this.peak = peak;
        this.minimum = minimum;
        this.maximum = maximum;
        this.average = average;
        this.count = count;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getHigh() {
        return high;
    }

    public int getMid() {
        return mid;
    }

    public int getPeak() {
        return peak;
    }

    public int getLow() {
        return low;
    }

    public int getAverage() {
        return average;
    }

    public int getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public int getMinimum() {
        return minimum;
    }
}
