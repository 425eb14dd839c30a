/*
 * Holds a date and a minimum and maximum count beside the value rows. All are stored as given,
 * with no check that minCount does not exceed maxCount.
 */
package app.lab.chart.model;

import java.util.Date;
import java.util.List;

public class DateValueResult extends Result {
    private Date date;
    private int minCount, maxCount;

    public DateValueResult(List<int[]> values, Date date, int minCount, int maxCount) {
        super(values);

        this.date = date;

        this.minCount = minCount;
        this.maxCount = maxCount;
    }

    public Date getDate() {
        return date;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMinCount() {
        return minCount;
    }
}
