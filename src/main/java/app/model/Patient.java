package app.model;

public enum Patient {
    /**
     * The user slot a record request names: 0 is the meter's current user, 1..4 its stored users.
     */
    CurrentUser(0), User1(1), User2(2), User3(3), User4(4), AllUser(5);

    private final int code;

    Patient(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
