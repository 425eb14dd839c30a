/*
 * Adds nothing to its adaptive meter connection parent and passes every constructor argument
 * through unchanged, so all its behaviour is inherited.
 */
package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class ChartView extends AdaptiveMeterConnection {
    public ChartView(DeviceProtocol connection, UserMode userMode, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, userMode, startIndex, endIndex, replyTimeout, retryCount);
    }
}
