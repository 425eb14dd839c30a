package app.lab.chart.model;

import app.model.Patient;
import java.util.List;

/** Patient result **/
public class PatientResult extends Result {
    private int newestIndex;
    private Patient patient;
    private int recordCount;

    /**
     * The record count and newest index are kept exactly as passed, with no range checks.
     */
    public PatientResult(List<int[]> values, Patient patient, int recordCount, int newestIndex) {
        super(values);
        this.patient = patient;
        this.recordCount = recordCount;
        this.newestIndex = newestIndex;
    }

    public int getNewestIndex() {
        return newestIndex;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public Patient getPatient() {
        return patient;
    }
}
