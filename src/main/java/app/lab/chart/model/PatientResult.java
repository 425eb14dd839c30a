package app.lab.chart.model;

import app.model.Patient;
import java.util.List;

/** Patient result **/
public class PatientResult extends Result {
    private int rating;
    private Patient patient;
    private int score;

    /**
     * The score and rating are kept exactly as passed, with no range checks.
     */
    public PatientResult(List<int[]> values, Patient patient, int score, int rating) {
        super(values);
        this.patient = patient;
        this.score = score;
        this.rating = rating;
    }

    public int getRating() {
        return rating;
    }

    public int getScore() {
        return score;
    }

    public Patient getPatient() {
        return patient;
    }
}
