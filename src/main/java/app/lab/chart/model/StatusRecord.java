/*
 * Pairs an FEV1 standard with a PEF standard, both fixed at construction and returned unchanged by
 * their getters.
 */
package app.lab.chart.model;

public class StatusRecord {
    private final int fev1Standard;
    private final int pefStandard;

    public StatusRecord(int fev1Standard, int pefStandard) {
        this.fev1Standard = fev1Standard;
        this.pefStandard = pefStandard;
    }

    public int getFev1Standard() {
        return fev1Standard;
    }

    public int getPefStandard() {
        return pefStandard;
    }
}
