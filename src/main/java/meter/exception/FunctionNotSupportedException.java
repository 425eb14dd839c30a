/*
 * Unchecked exception thrown when the meter or user mode cannot serve a request.
 */
package meter.exception;

public class FunctionNotSupportedException extends RuntimeException {

    public FunctionNotSupportedException(String message) {
        super(message);
    }
}
