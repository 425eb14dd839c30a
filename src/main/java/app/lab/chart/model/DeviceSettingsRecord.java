/*
 * Carries three FEV1 limit values, lower, mid and upper, fixed by the constructor in that argument
 * order and returned unchanged by the getters; the final fields keep an instance unchanged once
 * built.
 */
package app.lab.chart.model;

public class DeviceSettingsRecord {
    private final int fev1LowerLimit;
    private final int fev1MidLimit;
    private final int fev1UpperLimit;

    public DeviceSettingsRecord(int fev1LowerLimit, int fev1MidLimit, int fev1UpperLimit) {
        this.fev1LowerLimit = fev1LowerLimit;
        this.fev1MidLimit = fev1MidLimit;
        this.fev1UpperLimit = fev1UpperLimit;
    }

    public int getFev1LowerLimit() {
        return fev1LowerLimit;
    }

    public int getFev1MidLimit() {
        return fev1MidLimit;
    }

    public int getFev1UpperLimit() {
        return fev1UpperLimit;
    }
}
