/*
 * Receives an int code and a cancellable result object of type T.
 */
package health.data.ipc;

import app.bundle.result.Cancellable;

public interface ResultCallback<T extends Cancellable> {
    void onResult(int i, T t);
}
