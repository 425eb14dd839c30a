/*
 * Reads each record with one request 113 exchange through sendAndReceiveWithRetry, and checks user
 * support with a request 82 that carries no patient.
 */
package app.lab.chart;

import android.util.Log;

import java.util.Arrays;

import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class StorageMeterConnection extends MeterConnection {

    public StorageMeterConnection(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * The patient argument is ignored, so the answer is the same for every patient.
     */
    @Override
    public boolean isUserSupported(Patient patient) {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildRequest82());
        return MeterCommands.parseAck82(bytes);
    }

    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        // Passes 34 as the second argument to sendAndReceiveWithRetry, and the reply is logged
        // before parsing.
        int[] bytes = connection.sendAndReceiveWithRetry(MeterCommands.buildRecordRequest113(index), 34);
        Log.e("aaa111", "15:getStorageDataRecord");
        Log.e("aaa111", "16:" + Arrays.toString(bytes));
        return MeterCommands.parseRecordCmd113(bytes);
    }
}
