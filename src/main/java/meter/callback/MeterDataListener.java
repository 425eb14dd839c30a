/*
 * Receives meter status, a date, raw data, error codes and progress.
 */
package meter.callback;

public interface MeterDataListener {

    void onStatus(int status);

    void onTime(int year, int month, int day);

    void onData(byte[] data);

    void onError(int reason);

    void onProgress(int progress);
}
