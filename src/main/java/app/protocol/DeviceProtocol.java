package app.protocol;

import android.util.Log;

import meter.callback.MeterDataListener;
import meter.exception.RetryExceededException;

import java.util.Arrays;
import java.util.List;

/**
 * The base abstract class of device protocol.
 *
 */
public abstract class DeviceProtocol {

    public boolean enabled;

    /**
     *  The data buffer for read meter response data.
     */
    public List<Byte> buffer;

    /**
     * Send the byte buffer of request value.
     */
    public abstract void send(int[] value);

    /**
     * Receive the byte buffer of response value from meter.
     *
     */
    public abstract int[] receive(int length);

    /**
     * Delegates the meter send and receive data to listener.
     */
    protected MeterDataListener transport;

    protected int sendCount = 0;
    protected int receiveCount = 0;
    protected int timeoutCount = 0;
    protected int errorCount = 0;

    protected boolean checked = true;
    private int retryCount;

    private int replyTimeout;

    private int endIndex;

    private int startIndex;

    /**
     * Sends the byte buffer of request value and then receives the response
     * value.
     *
     * @param value the sent buffer of integer array.
     * @return the received buffer of integer array.
     */
    public int[] sendAndReceive(int[] value) {
        // The expected response length defaults to the request length.
        return sendAndReceiveWithRetry(value, value.length);
    }

    /**
     * Runs at most retryCount plus one attempts, so a retry count of 0 still sends once.
     */
    public int[] sendAndReceiveWithRetry(int[] value, int packetLength) {
        int[] response = null;
        // Example: with a retry count of 2, up to three send and receive pairs happen before
        // giving up.
        for (int i = 0; i <= retryCount; i++) {
            send(value);
            Log.e("aaa111", "sendAndReceive send=" + Arrays.toString(value));
            response = receive(packetLength);
            Log.e("aaa111", response != null ? "sendAndReceive receive=" + Arrays.toString(response) : "sendAndReceive receive=null");
            // A null from receive counts as a failed attempt; any non-null array ends the loop.
            if (response != null) { break; }
        }
        // Exhausting every attempt throws instead of returning null.
        if (response == null) {
            throw new RetryExceededException();
        }
        return response;
    }

    /**
     * Sets the transport of meter bluetooth communication.
     *
     * @param transport the transport of meter bluetooth communication.
     */
    public void setTransport(MeterDataListener transport) {
        this.transport = transport;
    }

    /**
     * Sets the retry count.
     *
     * @param retryCount the retry count.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Sets the reply timeout in milliseconds; sendAndReceive does not use it, the subclass's
     * receive does.
     */
    public void setReplyTimeout(int replyTimeout) {
        this.replyTimeout = replyTimeout;
    }

    public int getReplyTimeout() {
        return this.replyTimeout;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

}
