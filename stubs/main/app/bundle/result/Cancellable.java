package app.bundle.result;

/**
 * Stand-in of the health data service (see app.bundle.HealthService): the result of a request,
 * with its status and the number of entries it concerned.
 */
public class Cancellable {

    public static final int STATUS_SUCCESSFUL = 1;
    public static final int STATUS_CANCELED = 2;

    private int status;
    private final int count;

    public Cancellable(int status, int count) {
        this.status = status;
        this.count = count;
    }

    public int getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    /** A result cancelled before it reaches its listener is not handed to it. */
    public void cancel() {
        status = STATUS_CANCELED;
    }
}
