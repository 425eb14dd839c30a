/*
 * Constructs a ChartPanel subclass by forwarding the protocol, user mode, index range, reply
 * timeout and retry count unchanged.
 */
package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class DefaultMeterConnection extends ChartPanel {

	public DefaultMeterConnection(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
		super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
	}

}
