/*
 * Reads one stored record by exchanging two indexed requests for the same patient and parsing both
 * replies together, and handles a delay step with one fixed request.
 */
package app.lab.chart;

import meter.cmd.parse.MeterCommands;
import app.lab.chart.model.Result;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class ChartPanel extends MeterConnection {
    public ChartPanel(DeviceProtocol connection, UserMode userMode, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, userMode, startIndex, endIndex, replyTimeout, retryCount);
    }

    @Override
    public Result readRecord(int index, Patient user2){
        // Java evaluates arguments left to right, so the request 37 exchange finishes before
        // request 38 is sent.
        return MeterCommands.parseSpO2Record(user2, this.connection.sendAndReceive(MeterCommands.buildUserRequest37(index, user2)), this.connection.sendAndReceive(MeterCommands.buildUserRequest38(index, user2)));
    }

    @Override
    public void writeDelay(int stepNumber) {
        // stepNumber is ignored, and send is used here rather than sendAndReceive.
        this.connection.send(MeterCommands.buildRequest80());
    }
}
