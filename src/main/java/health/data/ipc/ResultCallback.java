package health.data.ipc;

import health.sdk.android.lib.data.result.Cancellable;

/**
 * Receives an int code together with a Cancellable result.
 */
public interface ResultCallback<T extends Cancellable> {
    void onResult(int i, T t);
}
