/*
 * Replaces the record read with request 119 and its parser, keeping the inherited patient-free
 * support check.
 */
package app.lab.chart;

import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class StorageMeterConnectionV2 extends StorageMeterConnection {

    public StorageMeterConnectionV2(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        // Passes 0x28 where the base passes 34; permission is still checked before any traffic.
        int[] bytes = connection.sendAndReceiveWithRetry(MeterCommands.buildRecordRequest119(index), 0x28);
        return MeterCommands.parseRecordCmd119(bytes);
    }
}
