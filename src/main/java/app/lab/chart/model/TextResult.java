/*
 * Holds a text string and a UserMode beside the value rows, both stored as passed, without checks.
 */
package app.lab.chart.model;

import app.model.UserMode;
import java.util.List;

public class TextResult extends Result {
    private String text;
    private UserMode userMode;

    /**
     * The revision number is not stored.
     */
    public TextResult(List<int[]> values, String text, String revisionNumber, UserMode userMode) {
        super(values);
        this.text = text;
        this.userMode = userMode;
    }

    public String getText() {
        return text;
    }

    public UserMode getUserMode() {
        return userMode;
    }
}
