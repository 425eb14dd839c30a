/*
 * Reads records with parseRecordOrBp over requests 37 and 38 and replaces the meter-info read with
 * a project-code request.
 */
package app.lab.chart;

import app.lab.chart.model.Result;
import app.lab.chart.model.TextResult;
import meter.cmd.parse.MeterCommands;
import meter.exception.CommandException;
import app.model.MeterCommand;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class MeterConnectionTypeQ extends MeterConnection {


    public MeterConnectionTypeQ(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * 读取信息
     *
     * @return
     */
    @Override
    public TextResult readMeterInfo() {
        try {
            int[] values = connection.sendAndReceive(MeterCommands.buildProjectRequest(MeterCommand.ProjectCode));
            return MeterCommands.parseProjectCode34(values);
        } catch (CommandException e) {
            return null;
        }
    }

    /**
     * Checks permission, then runs two exchanges for one index, both passed to the parser in
     * request order.
     */
    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        int[] bytes1 = connection.sendAndReceive(MeterCommands.buildUserRequest37(index, patient));
        int[] bytes2 = connection.sendAndReceive(MeterCommands.buildUserRequest38(index, patient));
        return MeterCommands.parseRecordOrBp(patient, bytes1, bytes2);
    }
}
