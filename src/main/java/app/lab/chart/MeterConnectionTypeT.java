/*
 * Constructs a ChartView subclass by forwarding the protocol, user mode, index range, reply
 * timeout and retry count unchanged.
 */
package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class MeterConnectionTypeT extends ChartView {

    public MeterConnectionTypeT(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount){
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

}
