/*
 * Reads records with the base two-exchange pattern and parses each pair with parseRecordOrBp;
 * other operations are inherited.
 */
package app.lab.chart;

import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class MeterConnectionTypeB extends MeterConnection {

    public MeterConnectionTypeB(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }
    /**
     * Permission is checked before any traffic. Requests 37 and 38 use the same index and patient,
     * and their order matches the parser's arguments.
     */
    @Override
    public Result readRecord(int index,Patient patient) {
        checkUserPermission(patient);
        int[] bytes1 = connection.sendAndReceive(MeterCommands.buildUserRequest37(index, patient));
        int[] bytes2 = connection.sendAndReceive(MeterCommands.buildUserRequest38(index, patient));
        return MeterCommands.parseRecordOrBp(patient, bytes1, bytes2);
    }


}
