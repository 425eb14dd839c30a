/*
 * Maps each measurement kind to an integer code from getCode.
 */
package app.model;

public enum MeasureType {
    BG(1), BP(2),
    /**
     * The seven temperature kinds take consecutive codes 60 to 66.
     */
    Ear(60), ForHead(61), Rectal(62), Armpit(63), Body(64), Room(65), Children(66),
    SpO2(7), BodyWeight(8),
    Step(9),

    /**
     * These seven kinds take consecutive codes 0x5A to 0x60, that is 90 to 96.
     */
    HEMATOCRIT(0x5A), HB(0x5B), KT(0x5C), LACTATE(0x5D), UA(0x5E), CHOL(0x5F), TG(0x60);

    private final int code;

    MeasureType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
