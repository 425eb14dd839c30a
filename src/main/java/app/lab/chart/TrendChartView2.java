/*
 * Extends ChartView without adding any members and forwards every constructor argument unchanged,
 * so it behaves exactly as ChartView does.
 */
package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class TrendChartView2 extends ChartView {
    public TrendChartView2(DeviceProtocol connection, UserMode userMode, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, userMode, startIndex, endIndex, replyTimeout, retryCount);
    }
}
