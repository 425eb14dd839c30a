/*
 * Reads a patient's storage-record summary: it builds one request for that patient, sends it over
 * the inherited connection and turns the reply into a PatientResult.
 */
package app.lab.chart;

import meter.cmd.parse.MeterCommands;
import app.lab.chart.model.PatientResult;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class BarChartView extends AdaptiveMeterConnection {
    public BarChartView(DeviceProtocol connection, UserMode userMode, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, userMode, startIndex, endIndex, replyTimeout, retryCount);
    }

    @Override
    public PatientResult readRecordInfo(Patient user) {
        // The request is sent and its reply read in this one call, and the reply goes straight to
        // the parser together with the fixed true flag.
        return MeterCommands.parseStorageRecord(user, this.connection.sendAndReceive(MeterCommands.buildRequest43(user)), true);
    }
}
