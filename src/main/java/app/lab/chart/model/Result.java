/*
 * Base for every parsed record. It holds the raw value rows as a list of int arrays and renders
 * them as comma-separated text, either one row at a time or all rows joined. Subclasses add their
 * own decoded fields.
 */
package app.lab.chart.model;

import app.model.MeasurementType;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class Result{

    private List<int[]> values;

    public MeasurementType unitType;
    public double spread;
    public double minimum;
    public double maximum;
    public double average;
    public MeasurementType criticalType;
    public MeasurementType referenceType;

    public final List<int[]> getValues() {
        return values;
    }

    /**
     * Creates a result holding the given values
     * @param values result values
     */
    public Result(List<int[]> values) {
        // The list is kept by reference, so later changes by the caller show through getValues and
        // joinValues.
        this.values = values;
    }

    public String formatRow(int[] data){
        // Arrays.toString gives "[1, 2, 3]", and removing the brackets and spaces leaves "1,2,3".
        return Arrays.toString(data).replace("[","").replace("]","").replaceAll(" ","");
    }

    /**
     * Returns result values as comma separated string
     * @return joined string
     */
    public final String joinValues() {

        StringBuilder valueText = new StringBuilder("");

        for (int[] valueData : values) {
            // rows of eight contribute only their middle values
            if (valueData.length == 8) {
                // For an eight-element row only indices 2 to 5 are appended, so {9,9,1,2,3,4,9,9}
                // contributes 1,2,3,4.
                for (int r = 2; r < valueData.length - 2; ++r) {
                    valueText.append(valueData[r]);
                    valueText.append(",");
                }
            } else {
                for (int r = 0; r < valueData.length; ++r) {
                    valueText.append(valueData[r]);
                    valueText.append(",");
                }
            }
        }

        // This drops the trailing comma. If nothing was appended, for example from an empty list,
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        return valueText.substring(0, valueText.length() - 1);
    }
}
