package app.model;

public enum MeasurementType {
    /**
     * Meal context (General, AC, PC, QC) and test kind of a strip reading, by the meter's codes.
     */
    General(0), AC(1), PC(2), QC(3), HEMATOCRIT(6), KETONE(7), UA(8), CHOL(9), HB(11), LACTATE(12), TG(13);

    private final int code;

    MeasurementType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
