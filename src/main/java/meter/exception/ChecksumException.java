/*
 * Unchecked exception with a fixed checksum-verification message and no cause.
 */
package meter.exception;

public class ChecksumException extends RuntimeException {

    public ChecksumException() {
        super("Verify check sum error!!");
    }
}
