package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

/**
 * Adds no behaviour of its own; every call goes to the inherited connection logic.
 */
public class ChartView extends AdaptiveMeterConnection {
    public ChartView(DeviceProtocol dataCallback, UserMode userMode, int retryDelay, int maxRecords, int maxRuns, int dataType) {
        super(dataCallback, userMode, retryDelay, maxRecords, maxRuns, dataType);
    }
}
