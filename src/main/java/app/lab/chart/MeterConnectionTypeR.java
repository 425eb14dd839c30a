/*
 * Reads records with parseRecordAuto, passing true, and reads the record count with
 * parseStorageRecord, passing false, in place of the base default parser.
 */
package app.lab.chart;

import app.lab.chart.model.PatientResult;
import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class MeterConnectionTypeR extends MeterConnection {

    public MeterConnectionTypeR(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * A refused patient throws before requests 37 and 38 are sent for the given index.
     */
    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        int[] bytes1 = connection.sendAndReceive(MeterCommands.buildUserRequest37(index, patient));
        int[] bytes2 = connection.sendAndReceive(MeterCommands.buildUserRequest38(index, patient));
        return MeterCommands.parseRecordAuto(patient, bytes1, bytes2, true);
    }

    /**
     * Identical to MeterConnectionTypeP's override: request 43, parsed by parseStorageRecord with
     * false.
     */
    @Override
    public PatientResult readRecordInfo(Patient patient) {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildRequest43(patient));
        return MeterCommands.parseStorageRecord(patient, bytes, false);
    }

}
