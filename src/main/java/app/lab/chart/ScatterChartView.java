package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

/**
 * Adds no behaviour of its own; all logic is inherited from the adaptive connection.
 */
public class ScatterChartView extends AdaptiveMeterConnection {
    public ScatterChartView(DeviceProtocol dataCallback, UserMode userMode, int retryDelay, int maxRecords, int maxRuns, int dataType) {
        super(dataCallback, userMode, retryDelay, maxRecords, maxRuns, dataType);
    }
}
