/*
 * Unchecked exception with a fixed timeout message; takes no arguments.
 */
package meter.exception;

public class TimeoutException extends RuntimeException {

    public TimeoutException() {
        super("Communication timeout!!");
    }
}
