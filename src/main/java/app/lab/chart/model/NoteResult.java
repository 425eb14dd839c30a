/*
 * Wraps a note string beside the value rows, and a null note is kept without any check.
 */
package app.lab.chart.model;

import java.util.List;

public class NoteResult extends Result {
    private String note;

    public NoteResult(List<int[]> values, String note) {
        super(values);
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
