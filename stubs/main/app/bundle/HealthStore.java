package app.bundle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in of the health data service (see HealthService): the connection of one app to the
 * service. Connecting is answered on the main thread, through the listener.
 */
public class HealthStore {

    public interface ConnectionListener {
        void onConnectionFailed(ConnectionError error);

        void onDisconnected();

        void onConnected();
    }

    private final Context context;
    private final ConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public HealthStore(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connectService() {
        final int error = HealthService.initialized ? HealthService.connectionError : 1;
        handler.post(() -> {
            if (error != 0) {
                connected = false;
                listener.onConnectionFailed(new ConnectionError(error));
            } else {
                connected = true;
                listener.onConnected();
            }
        });
    }

    public void disconnectService() {
        connected = false;
    }

    Context getContext() {
        return context;
    }

    /** Every call on the service needs an open connection. */
    void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("The health data service is not connected");
        }
    }
}
