/*
 * Unchecked exception with a fixed message for exhausted retries; takes no arguments.
 */
package meter.exception;

public class RetryExceededException extends RuntimeException {

    public RetryExceededException() {
        super("Exceeded retry times!!");
    }
}
