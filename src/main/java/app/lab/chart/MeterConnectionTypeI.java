/*
 * Reads each record from requests 37 and 38 and parses the pair with parseTotalTimeRecord.
 */
package app.lab.chart;

import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class MeterConnectionTypeI extends MeterConnection {

    public MeterConnectionTypeI(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * The patient is used for the permission check and both requests, but the parser receives only
     * the two replies.
     */
    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        int[] bytes1 = connection.sendAndReceive(MeterCommands.buildUserRequest37(index, patient));
        int[] bytes2 = connection.sendAndReceive(MeterCommands.buildUserRequest38(index, patient));
        return MeterCommands.parseTotalTimeRecord(bytes1, bytes2);
    }
}
