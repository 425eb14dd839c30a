/*
 * Adds status, settings and five-part measurement reads over the shared protocol object, each a
 * request built and parsed by MeterCommands, while refusing per-record reads. Every method is a
 * synchronous send-and-receive, and none depends on state set by another.
 */
package app.lab.chart;

import app.lab.chart.model.DeviceSettingsRecord;
import app.lab.chart.model.Result;
import app.lab.chart.model.StatusRecord;
import meter.cmd.parse.MeterCommands;
import meter.exception.FunctionNotSupportedException;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

public class ExtendedMeterConnection extends MeterConnection {

    public ExtendedMeterConnection(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * Always throws FunctionNotSupportedException, so record loops must not call this class's
     * readRecord.
     */
    @Override
    public Result readRecord(int index, Patient patient) {
        throw new FunctionNotSupportedException("");
    }

    /**
     * Status request 19 here and request 18 in readStatus both parse into StatusRecord.
     */
    public StatusRecord readVersion() {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildStatusRequest19());
        return MeterCommands.parseStatus19(bytes);
    }

    public DeviceSettingsRecord readSettings() {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildSettingsRequest32());
        return MeterCommands.parseSettings32(bytes);
    }

    public StatusRecord readStatus() {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildStatusRequest18());
        return MeterCommands.parseStatus18(bytes);
    }

    /**
     * Sends write commands 0x15 through 0x19 in order with the same two values. All five are sent
     * even when an early reply is null, and any null reply yields null.
     */
    public Result readProfile(int value1, int value2) {
        int[] bytes21 = connection.sendAndReceive(MeterCommands.buildWriteCmd((byte) 0x15, value1, value2));
        int[] bytes22 = connection.sendAndReceive(MeterCommands.buildWriteCmd((byte) 0x16, value1, value2));
        int[] bytes23 = connection.sendAndReceive(MeterCommands.buildWriteCmd((byte) 0x17, value1, value2));
        int[] bytes24 = connection.sendAndReceive(MeterCommands.buildWriteCmd((byte) 0x18, value1, value2));
        int[] bytes25 = connection.sendAndReceive(MeterCommands.buildWriteCmd((byte) 0x19, value1, value2));
        if (bytes21 != null && bytes22 != null && bytes23 != null && bytes24 != null && bytes25 != null) {
            return MeterCommands.parseMeasurement21to25(bytes21, bytes22, bytes23, bytes24, bytes25);
        }
        return null;
    }
}
