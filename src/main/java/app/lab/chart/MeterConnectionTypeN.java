/*
 * Reads each record from requests 37 and 38 and parses the pair with parseBloodPressureAverage.
 * Its readRecord matches MeterConnectionTypeM's step for step.
 */
package app.lab.chart;

import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class MeterConnectionTypeN extends MeterConnection {

    public MeterConnectionTypeN(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * The permission check precedes both exchanges, and the two replies reach the parser in the
     * order sent.
     */
    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        int[] bytes1 = connection.sendAndReceive(MeterCommands.buildUserRequest37(index, patient));
        int[] bytes2 = connection.sendAndReceive(MeterCommands.buildUserRequest38(index, patient));
        return MeterCommands.parseBloodPressureAverage(patient, bytes1, bytes2);
    }
}
