package app.bundle;

import android.app.Activity;

/**
 * Stand-in of the health data service (see HealthService): why a connection failed.
 */
public class ConnectionError {

    private final int errorCode;

    ConnectionError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Not installed (2), old version (4), disabled (6) and terms not agreed (9) can be resolved. */
    public boolean hasResolution() {
        return errorCode == 2 || errorCode == 4 || errorCode == 6 || errorCode == 9;
    }

    /** The user installs, updates or enables the service app or agrees to its terms. */
    public void resolve(Activity activity) {
        if (hasResolution() && HealthService.connectionError == errorCode) {
            HealthService.connectionError = 0;
        }
    }
}
