/*
 * Unchecked exception for response errors, carrying only the caller's message.
 */
package meter.exception;

public class ResponseException extends RuntimeException {

    public ResponseException(String message) {
        super(message);
    }
}
