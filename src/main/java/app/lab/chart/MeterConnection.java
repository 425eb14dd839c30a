/*
 * Abstract base for meter links: it pushes index range, timeout and retry settings into the shared
 * DeviceProtocol at construction, then offers requests common to every meter type. Subclasses
 * supply readRecord and may override readRecordInfo, readMeterInfo or isUserSupported. The
 * subclass record reads that contact the meter call checkUserPermission first, which rejects
 * patients the configured user mode cannot serve.
 */
package app.lab.chart;

import android.util.Log;

import java.util.Date;

import app.lab.chart.model.NoteResult;
import app.lab.chart.model.PatientResult;
import app.lab.chart.model.Result;
import app.lab.chart.model.TextResult;
import meter.cmd.parse.MeterCommands;
import meter.exception.FunctionNotSupportedException;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

/**
 * 仪器连接
 * 封装了读仪器具体指令口
 *
 */
public abstract class MeterConnection {

    /**
     * Protected so subclasses send their own requests; set once and shared by every method.
     */
    protected final DeviceProtocol connection;
    private UserMode meterModel;

    public MeterConnection(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        this.connection = connection;
        this.meterModel = meterModel;
        connection.setStartIndex(startIndex);
        connection.setEndIndex(endIndex);
        connection.setReplyTimeout(replyTimeout);
        connection.setRetryCount(retryCount);
        // Logs the retry count.
        Log.d("TD4143Connection", "Retry times777:" + retryCount);
    }

    public boolean isUserSupported(Patient patient) {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildRequest82(patient));
        return MeterCommands.parseAck82(bytes);
    }

    /**
     * 检查用户权限，不支持时抛出异常
     *
     * @param patient
     */
    protected void checkUserPermission(Patient patient) {
        boolean supported = true;
        // TwoUsers accepts CurrentUser, User1 and User2, and FourUsers accepts any patient but
        // AllUser. Both single-user modes accept CurrentUser and User1, and any other mode refuses
        // every patient. These branches call patient.equals, so patient must not be null.
        switch (meterModel) {
            case TwoUsers:
                supported = patient.equals(Patient.CurrentUser) || patient.equals(Patient.User1) || patient.equals(Patient.User2);
                break;
            case FourUsers:
                supported = !patient.equals(Patient.AllUser);
                break;
            case SingleUserTypeOne:
            case SingleUserTypeZero:
                supported = patient.equals(Patient.CurrentUser) || patient.equals(Patient.User1);
                break;
            default:
                supported = false;
                break;
        }
        if (!supported) {
            throw new FunctionNotSupportedException("Meter is not support the function");
        }
    }


    /**
     * 读取仪器信息，失败时返回null
     *
     * @return
     */
    public TextResult readMeterInfo() {
        TextResult textResult = null;
        // Any exception from the exchange or the parsing is swallowed, so a null return covers
        // every failure.
        try {
            int[] values = connection.sendAndReceive(MeterCommands.buildRequest36());
            textResult = MeterCommands.parseProjectInfo36(values);
        } catch (Exception e) {

        }
        return textResult;
    }

    public NoteResult readSerialNumber() {
        // Two exchanges, requests 39 then 40, are parsed together into one serial number.
        int[] value39 = connection.sendAndReceive(MeterCommands.buildRequest39());
        int[] value40 = connection.sendAndReceive(MeterCommands.buildRequest40());
        return MeterCommands.parseSerialNumber(value39, value40);
    }

    /**
     * 写入仪器时间
     * @param date
     * @return
     */
    public boolean writeDate(Date date) {
        int[] bytes = connection.sendAndReceive(MeterCommands.buildSetTimeCmd(date));
        return MeterCommands.parseAck51(bytes);
    }

    public void writeDelay(int overtime) {
        // Uses send rather than sendAndReceive and returns nothing, so the caller gets no
        // acknowledgement.
        connection.send(MeterCommands.buildRequest80(overtime));
    }

    public PatientResult readRecordInfo(Patient patient) {
        // Request 43 for the patient, parsed with the default storage layout; subclasses may swap
        // the parser.
        int[] bytes = connection.sendAndReceive(MeterCommands.buildRequest43(patient));
        return MeterCommands.parseStorageRecordDefault(patient, bytes);
    }


    /**
     * 读取记录
     *
     * @param index
     * @param patient
     * @return
     */

    public abstract Result readRecord(int index, Patient patient);

}
