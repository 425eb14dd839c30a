/*
 * Unchecked exception for protocol errors, carrying only the caller's message.
 */
package meter.exception;

public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }
}
