package app.lab.chart.model;

import app.model.UserMode;
import java.util.List;

public class TextResult extends Result {
    private String text;
    private UserMode category;

    /**
     * The unit name is not stored.
     */
    public TextResult(List<int[]> values, String text, String unitName, UserMode category) {
        super(values);
        this.text = text;
        this.category = category;
    }

    public String getText() {
        return text;
    }

    public UserMode getCategory() {
        return category;
    }
}
