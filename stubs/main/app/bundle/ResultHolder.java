package app.bundle;

import android.os.Handler;
import android.os.Looper;

import app.bundle.result.Callback;
import app.bundle.result.Cancellable;

/**
 * Stand-in of the health data service (see HealthService): the pending result of a request.
 * The service has done the work when the holder is handed out; await() returns the result and
 * a listener gets it through the handler's thread (the main thread when none is given).
 */
public class ResultHolder<T extends Cancellable> {

    private final T result;
    private final Handler handler;

    ResultHolder(T result, Handler handler) {
        this.result = result;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public T await() {
        return result;
    }

    public void setResultListener(final Callback<T> listener) {
        handler.post(() -> {
            if (result.getStatus() != Cancellable.STATUS_CANCELED) {
                listener.onResult(result);
            }
        });
    }
}
