package app.bundle.result;

/**
 * Stand-in of the health data service (see app.bundle.HealthService): receives a result on the
 * main thread.
 */
public interface Callback<T> {
    void onResult(T result);
}
