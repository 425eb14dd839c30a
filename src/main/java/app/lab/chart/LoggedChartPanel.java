/*
 * Reads one stored record by exchanging two indexed requests for the same patient and parsing both
 * replies together, after first checking the user's permission; a delay step sends one fixed
 * request.
 */
package app.lab.chart;

import meter.cmd.parse.MeterCommands;
import app.lab.chart.model.Result;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class LoggedChartPanel extends MeterConnection {
    public LoggedChartPanel(DeviceProtocol connection, UserMode userMode, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, userMode, startIndex, endIndex, replyTimeout, retryCount);
    }

    @Override
    public Result readRecord(int index, Patient user){
        // The check runs first, so it happens before either request reaches the connection.
        checkUserPermission(user);
        return MeterCommands.parseSpO2Record(user, this.connection.sendAndReceive(MeterCommands.buildUserRequest37(index, user)), this.connection.sendAndReceive(MeterCommands.buildUserRequest38(index, user)));
    }

    @Override
    public void writeDelay(int stepNumber) {
        // stepNumber is ignored, and send is used here rather than sendAndReceive.
        this.connection.send(MeterCommands.buildRequest80());
    }
}
