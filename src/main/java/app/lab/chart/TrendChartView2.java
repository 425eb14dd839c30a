package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

/**
 * Adds nothing over ChartView; the constructor arguments pass through unchanged.
 */
public class TrendChartView2 extends ChartView {
    public TrendChartView2(DeviceProtocol dataCallback, UserMode userMode, int retryDelay, int maxRecords, int maxRuns, int dataType) {
        super(dataCallback, userMode, retryDelay, maxRecords, maxRuns, dataType);
    }
}
