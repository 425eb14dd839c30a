/*
 * Unchecked exception for command failures, carrying only the caller's message.
 */
package meter.exception;

public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }
}
