/*
 * Reads records from meters that may store each logical record as two device records, the second
 * holding hematocrit data, and merges each pair into one result. paramMode starts unknown.
 * readRecordInfo settles it by probing the last stored record, and readRecord runs that probe
 * first when needed.
 */
package app.lab.chart;

import app.lab.chart.model.HematocritResult;
import app.lab.chart.model.PatientResult;
import app.lab.chart.model.Result;
import meter.cmd.parse.MeterCommands;
import app.model.MeasurementType;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;

/**
 * 适配仪器连接。
 * 兼容一条记录上传两个参数(含血细胞参数)的仪器
 *
 */
public class AdaptiveMeterConnection extends MeterConnection {

    public AdaptiveMeterConnection(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex, int replyTimeout, int retryCount) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
    }

    /**
     * Checks the patient against the user mode, then sends requests 37 and 38 for one device index
     * and parses both replies together.
     */
    private Result readRecordWithUser(int index, Patient patient) {
        checkUserPermission(patient);
        int[] bytes1 = connection.sendAndReceive(MeterCommands.buildUserRequest37(index, patient));
        int[] bytes2 = connection.sendAndReceive(MeterCommands.buildUserRequest38(index, patient));
        return MeterCommands.parseGlucoseRecord(patient, bytes1, bytes2);
    }

    @Override
    public Result readRecord(int index, Patient patient) {
        if (paramMode == ParamMode.UNKNOW.getValue()) {
            readRecordInfo(patient);
        }
        // In multi-parameter mode logical index 3 reads device record 6, with its companion at 7.
        // An unknown mode, as after an empty count, keeps the index unchanged.
        index = paramMode == ParamMode.MULTI_PARAMS.getValue() ? index * 2 : index;
        Result r = readRecordWithUser(index, patient);
        if (paramMode == ParamMode.MULTI_PARAMS.getValue()) {
            // A hematocrit result already in the first slot gets its spread from scale of its own
            // rounded result and the HB unit, and is returned alone. Otherwise the next slot is
            // read and its hematocrit fields are copied in.
            if (r instanceof HematocritResult) {
                HematocritResult hr = (HematocritResult) r;
                hr.spread = hr.scale(hr.getRoundedResult());
                hr.unitType = MeasurementType.HB;
            } else {
                Result rs = readRecordWithUser(index + 1, patient);
                if (rs instanceof HematocritResult) {
                    HematocritResult hr = (HematocritResult) rs;
                    r.maximum = hr.maximum;
                    r.average = hr.average;
                    r.referenceType = hr.referenceType;
                    r.criticalType = hr.criticalType;
                    r.minimum = hr.getRoundedResult();
                    // A rounded result of 0xffff still lands in minimum but leaves spread and unit
                    // untouched.
                    if (hr.getRoundedResult() != 0xffff) {
                        r.spread = hr.scale(hr.getRoundedResult());
                        r.unitType = MeasurementType.HB;
                    }
                }
            }
        }
        return r;
    }

    private int paramMode = ParamMode.UNKNOW.getValue();

    @Override
    public PatientResult readRecordInfo(Patient patient) {
        PatientResult pr = super.readRecordInfo(patient);
        if (pr.getRecordCount() == 0) {
            return pr;
        }
        if (paramMode == ParamMode.UNKNOW.getValue()) {
            Result r = readRecordWithUser(pr.getRecordCount() - 1, patient);
            paramMode = r instanceof HematocritResult ? ParamMode.MULTI_PARAMS.getValue() : ParamMode.SINGLE_PARAMS.getValue();
        }
        // Ten device records give size 5 in multi mode with last index 4, and an odd count such as
        // 9 gives size 4.
        int size = paramMode == ParamMode.SINGLE_PARAMS.getValue() ? pr.getRecordCount() : pr.getRecordCount() / 2;
        return new PatientResult(pr.getValues(), pr.getPatient(), size, size - 1);
    }

    public enum ParamMode {
        UNKNOW(-1),
        SINGLE_PARAMS(1),
        MULTI_PARAMS(2);

        private final int value;

        ParamMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
