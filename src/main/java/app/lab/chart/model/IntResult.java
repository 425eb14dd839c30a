/*
 * Holds one integer beside the value rows, and storeType and date are accepted but not stored.
 */
package app.lab.chart.model;

import java.util.Date;
import java.util.List;

public class IntResult extends Result {
    private int value;

    public IntResult(List<int[]> values, int value, int storeType, Date date) {
        super(values);
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
