/*
 * Adds nothing to AdaptiveMeterConnection: its constructor forwards the six connection settings,
 * so record reading and mode probing are inherited unchanged.
 */
package app.lab.chart;

import app.model.UserMode;
import app.protocol.DeviceProtocol;

/**
 * 适配仪器连接。
 *
 */
public class AdaptiveMeterConnectionV2 extends AdaptiveMeterConnection {

    public AdaptiveMeterConnectionV2(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

}
