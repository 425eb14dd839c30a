/*
 * Identifies where a temperature is taken, with codes 0 to 6 in declaration order.
 */
package app.model;

public enum TemperatureSite {
    Ear(0), ForeHead(1), Rectal(2), Armpit(3), Body(4), Room(5), Children(6);

    private final int code;

    TemperatureSite(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
