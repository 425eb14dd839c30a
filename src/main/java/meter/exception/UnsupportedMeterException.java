/*
 * Unchecked exception with a fixed unsupported-model message; takes no arguments.
 */
package meter.exception;

public class UnsupportedMeterException extends RuntimeException {

    public UnsupportedMeterException() {
        super("Not support specified meter model!!");
    }
}
