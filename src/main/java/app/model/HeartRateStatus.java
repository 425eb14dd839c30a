/*
 * Classifies a heart-rate reading as normal or one of four irregular patterns, each exposing a
 * code.
 */
package app.model;

public enum HeartRateStatus {
    Normal(0), IHB(1), Tachycardia_or_Bradycardia(2), Varied_Heart_Rate(3), Atrail_Fibrillation(4);

    private final int code;

    HeartRateStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
