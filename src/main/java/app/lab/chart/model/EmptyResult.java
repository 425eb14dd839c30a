/*
 * Keeps only the value rows, and storeType, subType and date are dropped.
 */
package app.lab.chart.model;

import java.util.Date;
import java.util.List;

public class EmptyResult extends Result {
    public EmptyResult(List<int[]> values, int storeType, int subType, Date date) {
        super(values);
    }
}
