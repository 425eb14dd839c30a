/*
 * Reads records with parseRecordAutoAverage and reads the record count with parseStorageRecord,
 * passing false, instead of the base default parser.
 */
package app.lab.chart;

import app.lab.chart.model.PatientResult;
import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class MeterConnectionTypeP extends MeterConnection {

    public MeterConnectionTypeP(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * Checks permission, then sends requests 37 and 38 for one index and parses both replies
     * together.
     */
    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        int[] bytes1 = connection.sendAndReceive(MeterCommands.buildUserRequest37(index, patient));
        int[] bytes2 = connection.sendAndReceive(MeterCommands.buildUserRequest38(index, patient));
        return MeterCommands.parseRecordAutoAverage(patient, bytes1, bytes2);
    }

    /**
     * Sends the same request 43 as the base, but the reply goes to parseStorageRecord with false,
     * so any difference from the base count lies in that parser.
     */
    @Override
    public PatientResult readRecordInfo(Patient patient) {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildRequest43(patient));
        return MeterCommands.parseStorageRecord(patient, bytes, false);
    }
}
