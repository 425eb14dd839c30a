/*
 * Builds the request packets sent to a measuring meter and decodes its reply packets into result
 * model objects. Most requests are 0x51, a command code, parameter bytes and 0xA3, followed by the
 * 8-bit sum checksum that appendChecksum adds. Each parser lists its packets with the command code
 * expected at each position and passes both to checkResponse, which throws ChecksumException or
 * CommandException before any field is read. Fields are then taken from fixed byte positions:
 * two-byte values are mostly little-endian, dates are unpacked by parseMeasureTime, and the
 * results usually carry the raw packets. Stored records arrive as a CMD_37 packet followed by a
 * CMD_38 packet, and parseRecordAuto picks the blood pressure or glucose parser from a flag bit.
 */
package meter.cmd.parse;

import android.util.Log;

import app.model.Gender;
import app.model.HeartRateStatus;
import app.model.MeasureType;
import app.model.MeasurementType;
import app.model.MeterCommand;
import app.model.Patient;
import app.model.TemperatureSite;
import app.model.UserMode;
import app.lab.chart.model.CholesterolResult;
import app.lab.chart.model.CountResult;
import app.lab.chart.model.DateValueResult;
import app.lab.chart.model.DetailedResult;
import app.lab.chart.model.DeviceSettingsRecord;
import app.lab.chart.model.EmptyResult;
import app.lab.chart.model.ExtendedResult;
import app.lab.chart.model.HematocritResult;
import app.lab.chart.model.HemoglobinResult;
import app.lab.chart.model.IntResult;
import app.lab.chart.model.KetoneResult;
import app.lab.chart.model.LactateResult;
import app.lab.chart.model.MeasurementResult;
import app.lab.chart.model.NoteResult;
import app.lab.chart.model.PatientResult;
import app.lab.chart.model.Result;
import app.lab.chart.model.SampleRecord;
import app.lab.chart.model.StatusRecord;
import app.lab.chart.model.TextResult;
import app.lab.chart.model.TriglycerideResult;
import app.lab.chart.model.UricAcidResult;
import meter.exception.ChecksumException;
import meter.exception.CommandException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every member is static and the only fields are constants, so no call depends on an earlier call
 * except through the packets the caller passes in.
 */
public class MeterCommands {

    /**
     * Builds the request for one CMD_113 record. The count goes in as two bytes, low first, and
     * the packet has six bytes before the checksum instead of the seven most other requests carry,
     * so the result is seven ints long. checkIndex rejects counts outside 0..65535 with a
     * RuntimeException before any byte is built.
     */
    public static int[] buildRecordRequest113(int recordCount) {
        checkIndex(recordCount);
        int[] send = new int[] {
                0x51,               //Header CMD
                CMD_113,            //00  Command  Code
                0x02,               //01  Data Index Low Byte
                lowByte(recordCount),
                highByte(recordCount),
                0xA3                //04  Reserved
        };
        return appendChecksum(send);
    }

    /**
     * Recomputes the 8-bit sum over every element but the last and compares it with the last,
     * which is the layout appendChecksum produces. The comparison is exact, so a trailing value
     * above 0xFF never matches, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static boolean verifyChecksum(int[] rx) {
        int checksum = rx[rx.length - 1];
        int sum = sumBytes(rx, 0, rx.length - 2);
        return checksum == sum;
    }

    /**
     * Reads a 16-bit checksum little-endian from rx[2] and rx[3], then sums indices 4 up to
     * length-3: even indices add as low bytes and odd indices are shifted left 8. The sum is
     * masked to 16 bits before the comparison. Example: for a 10-int packet the loop covers
     * indices 4..7, so rx[4]=0x01, rx[5]=0x02, rx[6]=0x03, rx[7]=0x00 sum to 0x0201 + 0x0003 =
     * 0x0204, matching rx[2]=0x04 and rx[3]=0x02.
     */
    public static boolean verifyTwoByteChecksum(int[] rx) {
        int checkSumHight = (( rx[3]<<8 ) + rx[2]);
        int sum = 0;
        for(int i=4; i< rx.length - 2; i++){
            sum = i%2 == 0 ? sum + rx[i] : sum + (rx[i]<<8);
        }
        if(checkSumHight == (sum & 0xFFFF) ? true : false)
            return true;
        else
            return false;
    }

    /**
     * Guards every index or count that is later split by lowByte and highByte. The two-byte packet
     * fields can only carry 0..0xFFFF, and a value outside that range throws rather than being
     * truncated.
     */
    private static void checkIndex(int dataIndex) {
        if (dataIndex > 0xFFFF || dataIndex < 0) {
            throw new RuntimeException("Data index must between 0 and 65535.");
        }
    }

    /**
     * After checkResponse confirms the checksum and that byte 1 is CMD_18, bytes 2..3 give the
     * record count and bytes 4..5 the newest index, each little-endian. Example: rx[2]=0x2C and
     * rx[3]=0x01 give 0x012C = 300.
     */
    public static StatusRecord parseStatus18(int[] rx) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(rx);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_18);

        checkResponse(rxList, cmdList, false);

        int recordCount = (rx[3] << 8) + rx[2];
        int newestIndex = (rx[5] << 8) + rx[4];

        return new StatusRecord(recordCount, newestIndex);
    }

    /**
     * Status query with all parameter bytes zero. The appended checksum is (0x51 + 0x12 + 0xA3) &
     * 0xFF = 0x106 & 0xFF = 0x06, so the packet sent is 51 12 00 00 00 00 A3 06.
     */
    public static int[] buildStatusRequest18() {
        return appendChecksum(new int[]{
                0x51,
                CMD_18,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Same layout as buildStatusRequest18 except for the command byte, so the checksum also
     * differs: (0x51 + 0x13 + 0xA3) & 0xFF = 0x07.
     */
    public static int[] buildStatusRequest19() {
        return appendChecksum(new int[]{
                0x51,
                CMD_19,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Decodes exactly like parseStatus18; only the expected command code differs, so a CMD_18
     * reply passed here throws CommandException.
     */
    public static StatusRecord parseStatus19(int[] rx) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(rx);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_19);

        checkResponse(rxList, cmdList, false);

        int recordCount = (rx[3] << 8) + rx[2];
        int newestIndex = (rx[5] << 8) + rx[4];

        return new StatusRecord(recordCount, newestIndex);
    }

    /**
     * Settings query with zero parameters; parseSettings32 decodes the reply.
     */
    public static int[] buildSettingsRequest32() {
        return appendChecksum(new int[]{
                0x51,
                CMD_32,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * The three settings are returned as raw single bytes from positions 2, 3 and 4. Byte 5 is not
     * read and no bit fields are split out here.
     */
    public static DeviceSettingsRecord parseSettings32(int[] rx) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(rx);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_32);

        checkResponse(rxList, cmdList, false);

        int meterStatus = rx[2];
        int functionSettings1 = rx[3];
        int functionSettings2 = rx[4];

        return new DeviceSettingsRecord(meterStatus, functionSettings1, functionSettings2);
    }

    /**
     * The five packets must come in CMD_21..CMD_25 order, because checkResponse compares each list
     * position with its own expected code and any swap throws CommandException. The time comes
     * from CMD_21; sequence, patient and meter status from CMD_22; four little-endian two-byte
     * values from CMD_23 and CMD_24; and two single-byte values from CMD_25.
     */
    public static DetailedResult parseMeasurement21to25(int[] cmd21, int[] cmd22,
                                                        int[] cmd23, int[] cmd24,
                                                        int[] cmd25) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd21);
        rxList.add(cmd22);
        rxList.add(cmd23);
        rxList.add(cmd24);
        rxList.add(cmd25);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_21);
        cmdList.add(CMD_22);
        cmdList.add(CMD_23);
        cmdList.add(CMD_24);
        cmdList.add(CMD_25);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd21);

        int recordSeq = (cmd22[3] << 8) + cmd22[2];
        int patient = cmd22[4];
        int meterStatus = cmd22[5];

        int glucoseValue1 = (cmd23[3] << 8) + cmd23[2];
        int glucoseValue2 = (cmd23[5] << 8) + cmd23[4];

        int glucoseValue3 = (cmd24[3] << 8) + cmd24[2];
        int glucoseValue4 = (cmd24[5] << 8) + cmd24[4];

        int glucoseValue5 = cmd25[2];
        int glucoseValue6 = cmd25[3];

        // Only the CMD_21 packet becomes the raw data of the result; the other four are used for
        // decoding and not kept.
        List<int[]> rawRx = new ArrayList<>();
        rawRx.add(cmd21);

        return new DetailedResult(rawRx, measureTime, recordSeq, patient, meterStatus, glucoseValue1,
                glucoseValue2, glucoseValue3, glucoseValue4, glucoseValue5, glucoseValue6);
    }

    /**
     * Maps the requested item to the parameter byte at position 2. WakeUpMeter and any unlisted
     * command send 0, ProjectCode and GetsSystemClockYear both send 2, the month/day item sends 4
     * and the hour/minute item sends 6. All of them go out as CMD_34 packets.
     */
    public static int[] buildProjectRequest(MeterCommand req) {
        int[] tmp = null;
        int v = 0;

        if (req == MeterCommand.WakeUpMeter)
            v = 0;
        else if (req == MeterCommand.ProjectCode) v = 2;
        else if (req == MeterCommand.GetsSystemClockYear)
            v = 2;
        else if (req == MeterCommand.GetsSystemClockMonthAndDay)
            v = 4;
        else if (req == MeterCommand.GetsSystemClockHourAndMinute)
            v = 6;
        else v = 0;

        tmp = new int[]{
                0x51,
                CMD_34,
                v,
                0x00,
                0x00,
                0x00,
                0xA3
        };
        return appendChecksum(tmp);
    }

    /**
     * Forms the project code from bytes 5 and 4, high byte first, as four uppercase hex digits:
     * rx[5]=0x42 and rx[4]=0x07 give "4207". The revision stays empty and the user mode is always
     * SingleUserTypeOne, because neither is read from this reply.
     */
    public static TextResult parseProjectCode34(int[] rx) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(rx);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_34);

        checkResponse(rxList, cmdList, false);

        String projectCode = String.format("%02X%02X", rx[5], rx[4]);
        String revisionNumber = "";
        UserMode mode = UserMode.SingleUserTypeOne;

        Log.d(TAG, "Project Code : " + projectCode);
        Log.d(TAG, "Revision No. : " + revisionNumber);
        Log.d(TAG, "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : " + mode.getCode());

        return new TextResult(rxList, projectCode, revisionNumber, mode);
    }

    /**
     * Query for CMD_36 project info, decoded by parseProjectInfo36.
     */
    public static int[] buildRequest36() {
        return appendChecksum(new int[]{
                0x51,
                CMD_36,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Requests the first half of a stored record, with the index little-endian in bytes 2..3 and
     * the patient code in byte 5. It pairs with buildUserRequest38 for the same index and patient,
     * and the two replies go together into one of the record parsers.
     */
    public static int[] buildUserRequest37(int index, Patient patient) {
        checkIndex(index);
        return appendChecksum(new int[]{
                0x51,
                CMD_37,
                lowByte(index),
                highByte(index),
                0x00,
                patient.getCode(),
                0xA3
        });
    }

    /**
     * Second half of the record pair; it differs from buildUserRequest37 only in the command byte.
     */
    public static int[] buildUserRequest38(int index, Patient patient) {
        checkIndex(index);
        return appendChecksum(new int[]{
                0x51,
                CMD_38,
                lowByte(index),
                highByte(index),
                0x00,
                patient.getCode(),
                0xA3
        });
    }

    /**
     * The project code is read from bytes 3 and 2 here, not 5 and 4 as in parseProjectCode34. The
     * revision letter is '@' plus byte 4, so 1 gives "A", 2 gives "B" and 0 gives "@". Byte 5
     * selects the user mode for 0, 1, 2 and 4; any other value keeps the SingleUserTypeOne
     * default.
     */
    public static TextResult parseProjectInfo36(int[] rx) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(rx);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_36);

        checkResponse(rxList, cmdList, false);

        String projectCode = String.format("%02X%02X", rx[3], rx[2]);
        String revisionNumber = "" + ((char) ('@' + rx[4]));
        UserMode mode = UserMode.SingleUserTypeOne;
        switch (rx[5]) {
            case 0:
                mode = UserMode.SingleUserTypeZero;
                break;
            case 1:
                mode = UserMode.SingleUserTypeOne;
                break;
            case 2:
                mode = UserMode.TwoUsers;
                break;
            case 4:
                mode = UserMode.FourUsers;
                break;
        }

        Log.d(TAG, "Project Code : " + projectCode);
        Log.d(TAG, "Revision No. : " + revisionNumber);
        Log.d(TAG, "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : " + mode.getCode());

        return new TextResult(rxList, projectCode, revisionNumber, mode);
    }

    /**
     * Returns the analyte-specific result class chosen from the type code, never the limited
     * CountResult-only form.
     */
    public static Result parseGlucoseRecord(Patient patient, int[] cmd37, int[] cmd38) {
        return parseGlucoseRecordTyped(patient, cmd37, cmd38, false);
    }

    /**
     * After validating the CMD_37/CMD_38 pair, the time and the transmitted flag come from CMD_37
     * and the reading from CMD_38. Byte 5 of CMD_38 is split three ways: bits 0..5 are the code
     * number, bits 6..7 the meal type, and bits 2..5 again the analyte code for getGlucoseType, so
     * the fields overlap. With limitType set the method returns a CountResult whatever the
     * analyte; otherwise the analyte picks the result class.
     */
    public static Result parseGlucoseRecordTyped(Patient patient, int[] cmd37, int[] cmd38, boolean limitType) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        rxList.add(cmd38);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        cmdList.add(CMD_38);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd37);

        // Bit 6 of CMD_37 byte 5.
        boolean dataTransmitted = ((cmd37[5] >> 6) & 1) == 1;

        // Little-endian: cmd38[2]=0x78 and cmd38[3]=0x00 give 120.
        int glucoseValue = (cmd38[3] << 8) + cmd38[2];
        int ambientValue = cmd38[4];
        // Example: cmd38[5]=0x5C gives code number 0x1C = 28, meal bits 1 (AC) and analyte bits 7
        // (KETONE).
        int codeNo = cmd38[5] & 0x3F;
        MeasurementType type = MeasurementType.General;
        // The top two bits give 0..3 for a byte value; 0 keeps General.
        switch (cmd38[5] >> 6) {
            case 1:
                type = MeasurementType.AC;
                break;
            case 2:
                type = MeasurementType.PC;
                break;
            case 3:
                type = MeasurementType.QC;
                break;
        }

        MeasurementType type2 = getGlucoseType((cmd38[5] & 0x3C) >> 2);

        Log.d(TAG, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "The reading has been transmitted or not : " + dataTransmitted);
        Log.d(TAG, "Glucose Value : " + glucoseValue);
        Log.d(TAG, "Ambient Value : " + ambientValue);
        Log.d(TAG, "Code No : " + codeNo);
        Log.d(TAG, "Type (0:General , 1:AC , 2:PC , 3:QC) : " + type.getCode());
        Log.d(TAG, "Type2 (0:General , 6:HEMATOCRIT , 7:KETONE) : " + type2.getCode());


        if(limitType) return new CountResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, type2, ambientValue);

        Result result;
        // General, and any analyte without its own case, falls to default and gives a CountResult
        // carrying both types. HEMATOCRIT results are built with General instead of the decoded
        // meal type.
        switch (type2) {
            case HB:
                result = new HemoglobinResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, ambientValue);
                break;
            case TG:
                result = new TriglycerideResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, ambientValue);
                break;
            case CHOL:
                result = new CholesterolResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, ambientValue);
                break;
            case UA:
                result = new UricAcidResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, ambientValue);
                break;
            case KETONE:
                result = new KetoneResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, ambientValue);
                break;
            case HEMATOCRIT:
                result = new HematocritResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, MeasurementType.General, ambientValue);
                break;
            case LACTATE:
                result = new LactateResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, ambientValue);
                break;
            default:
                result = new CountResult(rxList, measureTime, patient, dataTransmitted, glucoseValue, codeNo, type, type2, ambientValue);
                break;
        }
        return result;
    }

    /**
     * Auto-detects blood pressure or glucose and returns the full analyte-specific glucose result.
     */
    public static Result parseRecordOrBp(Patient patient, int[] cmd37, int[] cmd38) {
        return parseRecordAuto(patient, cmd37, cmd38, false);
    }

    /**
     * The flag bit is read before any validation. The chosen parser then runs checkResponse on
     * both packets, so a bad checksum still throws, but only after the branch. Example:
     * cmd37[4]=0x85 goes to parseBloodPressureRecord, while 0x05 goes to the glucose parser.
     */
    public static Result parseRecordAuto(Patient patient, int[] cmd37, int[] cmd38, boolean limitType) {
        // bit 7 of byte 4 marks a blood pressure record
        MeasureType measureType;
        measureType = (cmd37[4] >> 7) == 1 ? MeasureType.BP : MeasureType.BG;

        Result result;
        if (measureType == MeasureType.BP) {
            result = parseBloodPressureRecord(patient, cmd37, cmd38);
        } else {
            result = parseGlucoseRecordTyped(patient, cmd37, cmd38, limitType);
        }

        return result;
    }

    /**
     * Detects the record kind like parseRecordAuto, but blood pressure goes through
     * parseBloodPressureChecked with average set, and glucose always comes back as a CountResult
     * because limitType is true.
     */
    public static Result parseRecordAutoAverage(Patient patient, int[] cmd37, int[] cmd38) {
        MeasureType measureType;
        measureType = (cmd37[4] >> 7) == 1 ? MeasureType.BP : MeasureType.BG;

        Result result;
        if (measureType == MeasureType.BP) {
            result = parseBloodPressureChecked(patient, cmd37, cmd38, true);
        } else {
            result = parseGlucoseRecordTyped(patient, cmd37, cmd38, true);
        }

        return result;
    }

    /**
     * #39 read meter serial number
     */
    public static NoteResult parseSerialNumber(int[] cmd39, int[] cmd40) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd39);
        rxList.add(cmd40);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_39);
        cmdList.add(CMD_40);

        // Both packets must be in CMD_39, CMD_40 order.
        checkResponse(rxList, cmdList, false);

        // The serial is sixteen lowercase hex characters: bytes 5 down to 2 of CMD_40 first, then
        // bytes 5 down to 2 of CMD_39, each padded to two digits. Example: CMD_40 bytes 5..2 of
        // 0x12, 0x03, 0xAB, 0x00 contribute "1203ab00".
        StringBuilder builder = new StringBuilder();
        for (int i = 5; i >= 2; --i) {
            if (cmd40[i] < 0x10) {
                builder.append("0");
            }
            String value = Integer.toHexString(cmd40[i]);
            builder.append(value);
        }
        for (int i = 5; i >= 2; --i) {
            if (cmd39[i] < 0x10) {
                builder.append("0");
            }
            String value = Integer.toHexString(cmd39[i]);
            builder.append(value);
        }
        Log.d(TAG, "Serial Number : " + builder);
        return new NoteResult(rxList, builder.toString());
    }

    /**
     * First of the two serial-number queries; its reply is the cmd39 argument of
     * parseSerialNumber.
     */
    public static int[] buildRequest39() {
        return appendChecksum(new int[]{
                0x51,
                CMD_39,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * #40 read meter serial number
     */
    public static int[] buildRequest40() {
        // Its reply supplies the leading eight hex digits of the serial in parseSerialNumber.
        return appendChecksum(new int[]{
                0x51,
                CMD_40,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Adds src[from] through src[to], both ends inclusive, and keeps the low 8 bits; a to below
     * from yields 0. Example: 0x51 + 0x29 + 0xA3 = 0x11D, returned as 0x1D.
     */
    public static int sumBytes(int[] src, int from, int to) {
        int c = 0;
        for (int i = from; i <= to; i++) {
            c += src[i];
        }
        return c & 0xFF;
    }

    /**
     * Query for CMD_41 device info; its checksum is (0x51 + 0x29 + 0xA3) & 0xFF = 0x1D, as in the
     * sumBytes example.
     */
    public static int[] buildRequest41() {
        return appendChecksum(new int[]{
                0x51,
                CMD_41,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Returns a new array one element longer, with the input copied unchanged and the 8-bit sum of
     * all its elements at the end; the input array is not modified. The request builders rely on
     * this, except buildSetTimeCmd, which sums inline.
     */
    public static int[] appendChecksum(int[] src) {
        int c = sumBytes(src, 0, src.length - 1);
        int[] result = new int[src.length + 1];
        System.arraycopy(src, 0, result, 0, src.length);
        result[result.length - 1] = c;
        return result;
    }

    /**
     * The manufacture date uses the CMD_41 case of parseMeasureTime, which reads only bytes 2..3,
     * so hour and minute are zero. Mask and firmware versions are single raw bytes from positions
     * 4 and 5.
     */
    public static IntResult parseDeviceInfo(int[] rx) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(rx);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_41);

        checkResponse(rxList, cmdList, false);

        Date createDate = parseMeasureTime(rx);
        int maskVersion = rx[4];
        int frVersion = rx[5];

        Log.d(TAG, "Create Date : " + createDate);
        Log.d(TAG, "Mask Version : " + maskVersion);
        Log.d(TAG, "Firmware Version : " + frVersion);
        return new IntResult(rxList, maskVersion, frVersion, createDate);
    }

    /**
     * Storage query for one user. Unlike the CMD_37/38 requests, the patient code goes in byte 2
     * and the other parameter bytes stay zero.
     */
    public static int[] buildRequest43(Patient patient) {
        return appendChecksum(new int[]{
                0x51,
                CMD_43,
                patient.getCode(),
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * For 0..0xFFFF returns bits 8..15, and values up to 0xFF give 0. Example: 0x1234 gives 0x12.
     * Index inputs are kept in range by checkIndex.
     */
    private static int highByte(int value) {
        return value > 0xFF ? (value >> 8) : 0x00;
    }

    /**
     * Returns the count and index exactly as the meter reports them, without the loop adjustment.
     */
    public static PatientResult parseStorageRecordDefault(Patient patient, int[] rx) {
        return parseStorageRecord(patient, rx, false);
    }

    /**
     * Keeps the low 8 bits of values above 0xFF and passes smaller values through unchanged, so
     * 0x1234 gives 0x34 and 0x7F gives 0x7F.
     */
    private static int lowByte(int value) {
        return value > 0xFF ? (value & 0xFF) : value;
    }

    /**
     * Reads the stored-record count and the newest index little-endian from bytes 2..3 and 4..5 of
     * the CMD_43 reply. With loop set, 0xFFFF in the count resets both to 0, and any other count
     * adds one to both: a count of 4 with newest index 3 becomes 5 and 4. The 0xFFFF test looks
     * only at the count.
     */
    public static PatientResult parseStorageRecord(Patient patient, int[] rx, boolean loop) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(rx);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_43);

        checkResponse(rxList, cmdList, false);

        int storageNumber = (rx[3] << 8) + rx[2];
        int newestIndex = (rx[5] << 8) + rx[4];
        if (loop) {
            if (storageNumber == 0xFFFF) {
                storageNumber = 0;
                newestIndex = 0;
            } else {
                storageNumber++;
                newestIndex++;
            }
        }

        Log.d(TAG, "User(0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Storage Number : " + storageNumber);
        Log.d(TAG, "Newest Index : " + newestIndex);
        return new PatientResult(rxList, patient, storageNumber, newestIndex);
    }

    /**
     * #51 re-/set date/time 8-byte
     */
    public static int[] buildSetTimeCmd(Date date) {
        Log.d(TAG, "Date : " + date);

        // Fields are taken in the default time zone of Calendar.getInstance, so the meter receives
        // local wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The year goes in as an offset from 2000 shifted left one bit in data[3], so the offset
        // must be 0..127 to share one byte with the month bit.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        int code = 0x51;        //CMD[0]
        int cmd = CMD_51;       //CMD[1]
        int corrKey = 0xa3;

        int[] data = new int[8];
        data[0] = code;
        data[1] = cmd;
        // Packs the day into bits 0..4 of data[2], the low three month bits into bits 5..7, and
        // the fourth month bit into bit 0 of data[3]; this is the layout parseMeasureTime decodes
        // for CMD_37. Example: month 11 (binary 1011) and day 15 give data[2] = (3 << 5) + 15 =
        // 0x6F, with bit 0 of data[3] set.
        data[2] = ((month & 7) << 5) + day;
        data[3] = (year << 1) + (month >> 3);
        data[4] = minute;
        data[5] = hour;
        data[6] = corrKey;
        // The checksum is summed inline over the first seven bytes instead of through
        // appendChecksum, which gives the same eight-byte shape.
        data[7] = sumBytes(data, 0, 6);
        return data;
    }

    // The date fields are packed differently depending on the command code in rx[1].
    private static Date parseMeasureTime(int[] rx) {
        Date date;
        Calendar calendar = Calendar.getInstance();
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int min = 0;
        int sec = 0;
        switch (rx[1]) {
            case CMD_21:
                year = 2000 + (rx[3] >> 1);
                // For CMD_21 the month is bits 5..8 of the little-endian word built from bytes 2
                // and 3, which equals the CMD_37 formula below. Example: rx[2]=0x6F with bit 0 of
                // rx[3] set gives word bits 5..8 = 1011, so month 11, and day 0x0F = 15.
                month = (((rx[3] << 8) + rx[2]) & 0x01F0) >> 5;
                day = rx[2] & 0x1F;
                // The minute keeps six bits and the hour five. The upper bits of bytes 4 and 5
                // hold flags that the record parsers read, such as the transmitted flag in bit 6
                // of byte 5.
                min = rx[4] & 0x3F;
                hour = rx[5] & 0x1F;
                break;
            case CMD_35:
            case CMD_37:
                day = rx[2] & 0x1F;
                month = (rx[2] >> 5) + ((rx[3] & 0x01) << 3);
                year = 2000 + (rx[3] >> 1);
                min = rx[4] & 0x3F;
                hour = rx[5] & 0x1F;
                break;
            case CMD_41:
                day = rx[2] & 0x1F;
                month = (rx[2] >> 5) + ((rx[3] & 0x01) << 3);
                year = 2000 + (rx[3] >> 1);
                break;
            // Same bit packing two bytes later; the year mask 0x1E leaves four bits, so the offset
            // is 0..15.
            case 132:
                day = rx[4] & 0x1F;
                month = (rx[4] >> 5) + ((rx[5] & 0x01) << 3);
                year = 2000 + ((rx[5] & 0x1E) >> 1);
                min = rx[6] & 0x3F;
                hour = rx[7] & 0x1F;
                break;
            // Fields are plain binary values; the month is 1-based in the packet and is converted
            // to Calendar's 0-based month.
            case CMD_113:
                calendar.set(Calendar.YEAR, 2000 + rx[4]);
                calendar.set(Calendar.MONTH, rx[5] - 1);
                calendar.set(Calendar.DAY_OF_MONTH, rx[6]);
                calendar.set(Calendar.HOUR_OF_DAY, rx[7]);
                calendar.set(Calendar.MINUTE, rx[8]);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                date = calendar.getTime();
                return date;
            case CMD_119:
                calendar.set(Calendar.YEAR, 2000 + rx[4]);
                calendar.set(Calendar.MONTH, rx[5] - 1);
                calendar.set(Calendar.DAY_OF_MONTH, rx[6]);
                calendar.set(Calendar.HOUR_OF_DAY, rx[7]);
                calendar.set(Calendar.MINUTE, rx[8]);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                date = calendar.getTime();
                return date;
        }
        // Calendar is lenient by default, so out-of-range fields roll over instead of throwing; a
        // day of 0, for instance, lands on the last day of the previous month.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        date = calendar.getTime();
        return date;
    }

    /**
     * Returns true once the reply passes checkResponse; a bad checksum or command byte throws
     * instead, so false is never returned.
     */
    public static boolean parseAck51(int[] rx) {
        ArrayList<int[]> byteList = new ArrayList<>();
        byteList.add(rx);

        ArrayList<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_51);

        checkResponse(byteList, cmdList, false);
        return true;
    }

    /**
     * Used for exception messages. Elements print in lowercase hex without padding, so {0x51,
     * 0x0A, 0x05} becomes "[51, a, 5]".
     */
    public static String bytesToHex(int[] src) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < src.length; i++) {
            sb.append(i != (src.length - 1) ? Integer.toHexString(src[i]) + ", " : Integer.toHexString(src[i]));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The date is the device clock at the moment of the call, with seconds and milliseconds
     * cleared; the packet carries no timestamp. SpO2 is little-endian from bytes 2..3 and pulse is
     * byte 5.
     */
    public static DateValueResult parseSpO2Time(int[] cmd73) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd73);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_73);

        checkResponse(rxList, cmdList, false);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        int spO2 = (cmd73[3] << 8) + cmd73[2];
        int pulse = cmd73[5];

        Log.d(TAG, "SpO2 : " + spO2);
        Log.d(TAG, "Pulse : " + pulse);

        return new DateValueResult(rxList, date, spO2, pulse);
    }

    /**
     * Differs from the other zero-parameter queries only in byte 4, which is set to 0x04.
     */
    public static int[] buildRequest73() {
        return appendChecksum(new int[]{
                0x51,
                CMD_73,
                0x00,
                0x00,
                0x04,
                0x00,
                0xA3
        });
    }

    /**
     * Translates the 4-bit analyte field from CMD_38 byte 5. Codes 1..5, 10, 14 and 15 have no
     * case and map to General, as do negative or larger values.
     */
    public static MeasurementType getGlucoseType(int code) {
        MeasurementType type = MeasurementType.General;
        switch (code) {
            case 0:
                type = MeasurementType.General;
                break;
            case 6:
                type = MeasurementType.HEMATOCRIT;
                break;
            case 7:
                type = MeasurementType.KETONE;
                break;
            case 8:
                type = MeasurementType.UA;
                break;
            case 9:
                type = MeasurementType.CHOL;
                break;
            case 11:
                type = MeasurementType.HB;
                break;
            case 12:
                type = MeasurementType.LACTATE;
                break;
            case 13:
                type = MeasurementType.TG;
                break;
        }
        return type;
    }

    /**
     * Same contract as parseAck51, for CMD_82 replies.
     */
    public static boolean parseAck82(int[] cmd82) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd82);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_82);

        checkResponse(rxList, cmdList, false);
        return true;
    }

    /**
     * Only the five measurement command codes 21..25 are accepted; any other byte throws
     * CommandException with an empty message. The index is range-checked, and data must lie in
     * 0..0xFFFF to be carried exactly in bytes 4..5.
     */
    public static int[] buildWriteCmd(byte cmd, int index, int data) {
        checkIndex(index);
        if (!(cmd == CMD_21 || cmd == CMD_22 || cmd == CMD_23 || cmd == CMD_24 || cmd == CMD_25))
            throw new CommandException("");
        return appendChecksum(new int[]{
                0x51,
                cmd,
                lowByte(index),
                highByte(index),
                lowByte(data),
                highByte(data),
                0xA3
        });
    }

    /**
     * After validation the single CMD_113 packet is decoded by parseBodyComposition; the Log.e
     * calls only trace progress.
     */
    public static ExtendedResult parseRecordCmd113(int[] cmd113) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd113);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_113);
        Log.e("aaa111", "17:verifyRxCmd before");
        checkResponse(rxList, cmdList, false);
        Log.e("aaa111", "17:verifyRxCmd after");
        return parseBodyComposition(rxList, cmd113);
    }

    /**
     * Works like parseRecordCmd113 for CMD_119. parseBodyComposition also reads the extra CMD_119
     * fields, so the packet must be at least 37 ints long.
     */
    public static ExtendedResult parseRecordCmd119(int[] cmd119) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd119);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_119);

        checkResponse(rxList, cmdList, false);
        return parseBodyComposition(rxList, cmd119);
    }

    /**
     * Same six-bytes-plus-checksum layout as buildRecordRequest113, with CMD_119 in byte 1.
     */
    public static int[] buildRecordRequest119(int recordCount) {
        checkIndex(recordCount);
        return appendChecksum(new int[]{0x51, CMD_119, 0x02, lowByte(recordCount), highByte(recordCount), 0xA3});
    }

    /**
     * Unlike the other parsers here, its two-byte fields are big-endian, high byte first. Weight,
     * BMI, body fat, muscle and body water are scaled by 0.1, so rx[16]=0x02 and rx[17]=0xBC give
     * 700 * 0.1 = 70.0, while BMR stays an integer. The time is read from bytes 4..8, so the
     * packet must be CMD_113 or CMD_119; a CMD_113 packet needs at least 31 ints.
     */
    private static ExtendedResult parseBodyComposition(List<int[]> rxList, int[] rx) {
        Date measureTime = parseMeasureTime(rx);

        int recordSeq = (rx[3]);
        int code = rx[9];
        Gender gender = Gender.NotDefined;
        // 0 is Female and 1 is Male; any other value leaves NotDefined.
        switch (rx[10]) {
            case 0:
                gender = Gender.Female;
                break;
            case 1:
                gender = Gender.Male;
                break;
        }

        int height = rx[11];
        double weight = ((rx[16] << 8) + rx[17]) * 0.1;
        double bmi = ((rx[20] << 8) + rx[21]) * 0.1;
        int bmr = (rx[22] << 8) + rx[23];
        double bodyFat = ((rx[24] << 8) + rx[25]) * 0.1;
        double muscle = ((double)((rx[26] << 8) + rx[27])) * 0.1;
        double bone = ((double)(rx[28])) * 0.1;
        double bodyWater = ((double)((rx[29] << 8) + rx[30])) * 0.1;
        double offFat = 0;
        int amr = 0;
        int age = 0;

        // These fields exist only in CMD_119 replies. For CMD_113 they stay 0, and nothing past
        // index 30 is read.
        if( rx[1] == CMD_119)
        {
            offFat = ((double)(rx[32])) * 0.1;
            amr = (rx[34] << 8) + rx[35];
            age = rx[36];
        }

        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "Code : " + code);
        Log.d(TAG, "Gender : " + gender.toString());
        Log.d(TAG, "Height : " + height);
        Log.d(TAG, "Weight : " + weight);
        Log.d(TAG, "Age : " + age);
        Log.d(TAG, "BMI : " + bmi);
        Log.d(TAG, "BMR : " + bmr);
        Log.d(TAG, "BF : " + bodyFat);
        Log.d(TAG, "muscle : " + muscle);
        Log.d(TAG, "bone : " + bone);
        Log.d(TAG, "bw : " + bodyWater);
        Log.d(TAG, "offFat : " + offFat);
        Log.d(TAG, "amr" + amr);

        return new ExtendedResult(rxList, recordSeq, measureTime, code, gender, height, weight, age,
                bmi, bmr, bodyFat, muscle, bone, bodyWater, offFat, amr);
    }

    // Verifies the checksum of each packet and that it carries the expected command code.
    private static void checkResponse(List<int[]> rxList, List<Integer> cmdList, boolean checkTwoByte) {
        // The two lists are parallel: rxList.get(i) must carry cmdList.get(i) in byte 1, so order
        // matters and cmdList needs at least as many entries. The checksum is tested first, so a
        // corrupted packet raises ChecksumException even if its command byte is also wrong. With
        // checkTwoByte set, verifyTwoByteChecksum must pass too. An empty rxList passes with no
        // checks.
        for (int i = 0; i < rxList.size(); i++) {
            int[] rx = rxList.get(i);
            if (!verifyChecksum(rx)) {
                Log.e("aaa111", "19:CheckSumErrException");
                throw new ChecksumException();
            }
            if (checkTwoByte && !verifyTwoByteChecksum(rx)) {
                Log.e("aaa111", "20:!isDoTwoByteCheckSumSuccess");
                throw new ChecksumException();
            }
            if (rx[1] != cmdList.get(i)) {
                String message = String.format("%s content incorrect.", bytesToHex(rx));
                Log.e("aaa111", "18:" + message);
                throw new CommandException(message);
            }
        }
    }

    /**
     * The flags come from CMD_37: bit 6 of byte 4 is arrhythmia, and bits 5, 6 and 7 of byte 5 are
     * evening, transmitted and average. CMD_38 bytes 2..5 hold systolic, MAP, diastolic and pulse
     * as single bytes; the constructor takes diastolic before MAP.
     */
    public static SampleRecord parseBloodPressureRecord(Patient patient, int[] cmd37, int[] cmd38) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        rxList.add(cmd38);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        cmdList.add(CMD_38);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd37);

        boolean hasArrhythmia = ((cmd37[4] >> 6) & 1) == 1;

        boolean isEvening = ((cmd37[5] >> 5) & 1) == 1;

        boolean dataTransmitted = ((cmd37[5] >> 6) & 1) == 1;

        boolean average = (cmd37[5] >> 7) == 1;

        int bpSystolic = cmd38[2];
        int bpMAP = cmd38[3];
        int bpDiastolic = cmd38[4];
        int pulse = cmd38[5];

        Log.d(TAG, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "Is Arrhythmia or not(true:Arrhythmia , false:Normal) : " + hasArrhythmia);
        Log.d(TAG, "Is evening time measurement(true:Evening time measurement, false:Day time measurement) : " + isEvening);
        Log.d(TAG, "The reading has been transmitted or not : " + dataTransmitted);
        Log.d(TAG, "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + average);
        Log.d(TAG, "Systolic Value : " + bpSystolic);
        Log.d(TAG, "MAP Value : " + bpMAP);
        Log.d(TAG, "Diastolic Value : " + bpDiastolic);
        Log.d(TAG, "Pulse Value : " + pulse);

        // The status index reuses bits 5..6 of byte 5, the same bits as the evening and
        // transmitted flags, giving 0..3. Arrhythmia turns 0 into 1 and otherwise adds one.
        // Example: byte 5 = 0x60 gives 3, or 4 with arrhythmia. HeartRateStatus needs enough
        // values for the largest index, or values()[index] throws.
        int heartRateStatusIndex = (cmd37[5] & 0x60) >> 5;
        if (hasArrhythmia) {
            if (heartRateStatusIndex == 0) {
                heartRateStatusIndex = 1;
            } else {
                heartRateStatusIndex++;
            }
        }

        HeartRateStatus status = HeartRateStatus.values()[heartRateStatusIndex];

        return new SampleRecord(rxList, measureTime, patient, bpSystolic, bpDiastolic, bpMAP, pulse, hasArrhythmia,
                dataTransmitted, average, isEvening, status);
    }

    /**
     * Builds a SampleRecord whose arrhythmia, transmitted, average and evening flags are all
     * false, whatever the packet holds. The status index is 0 unless average is set, in which case
     * it is bit 6 of CMD_37 byte 4, giving 0 or 1.
     */
    public static SampleRecord parseBloodPressureChecked(Patient patient, int[] cmd37, int[] cmd38, boolean average) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        rxList.add(cmd38);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        cmdList.add(CMD_38);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd37);

        int bpSystolic = cmd38[2];
        int bpMAP = cmd38[3];
        int bpDiastolic = cmd38[4];
        int pulse = cmd38[5];

        int statusIndex = 0;

        if (average) {
            statusIndex = (cmd37[4] & 0x40) >> 6;
            if (statusIndex == 1) {
                statusIndex = 1;
            }
        }

        HeartRateStatus status = HeartRateStatus.values()[statusIndex];

        return new SampleRecord(rxList, measureTime, patient, bpSystolic, bpDiastolic, bpMAP, pulse, false,
                false, false, false, status);
    }

    /**
     * Passes average as true, so the status bit is always read.
     */
    public static SampleRecord parseBloodPressureAverage(Patient patient, int[] cmd37, int[] cmd38) {
        return parseBloodPressureChecked(patient, cmd37, cmd38, true);
    }

    /**
     * The IHB value is the top two bits of CMD_37 byte 4, 0..3. The status index skips 1: 0 stays
     * 0, and 1, 2, 3 become 2, 3, 4. Only the average flag is taken from the packet; the other
     * three flags are passed as false.
     */
    public static SampleRecord parseHeartRateRecord(Patient patient, int[] cmd37, int[] cmd38) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        rxList.add(cmd38);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        cmdList.add(CMD_38);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd37);

        int ihb = (cmd37[4] >> 6);

        boolean average = (cmd37[5] >> 7) == 1;

        int bpSystolic = cmd38[2];
        int bpMAP = cmd38[3];
        int bpDiastolic = cmd38[4];
        int pulse = cmd38[5];

        Log.d(TAG, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "IHB : " + ihb);
        Log.d(TAG, "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + average);
        Log.d(TAG, "Systolic Value : " + bpSystolic);
        Log.d(TAG, "MAP Value : " + bpMAP);
        Log.d(TAG, "Diastolic Value : " + bpDiastolic);
        Log.d(TAG, "Pulse Value : " + pulse);

        int heartRateStatusIndex = ihb;
        if (ihb > 0) {
            ++heartRateStatusIndex;
        }

        HeartRateStatus heartRateStatus = HeartRateStatus.values()[heartRateStatusIndex];

        return new SampleRecord(rxList, measureTime, patient, bpSystolic, bpDiastolic, bpMAP, pulse, false,
                false, average, false, heartRateStatus);
    }

    /**
     * Uses the same IHB-to-status mapping as parseHeartRateRecord. Bits 5..6 of CMD_37 byte 5
     * select a user, shifted by one before indexing Patient.values(), so user field 0..3 maps to
     * Patient positions 1..4 and position 0 is never chosen here. The record also keeps the
     * patient argument.
     */
    public static SampleRecord parseArrhythmiaRecord(Patient patient, int[] cmd37, int[] cmd38) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        rxList.add(cmd38);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        cmdList.add(CMD_38);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd37);

        int ihb = (cmd37[4] >> 6);

        // Two bits here, 0..3; the average flag at bit 7 is masked off before Patient.values() is
        // indexed.
        int userNumber = (cmd37[5] >> 5) & 0x03;

        boolean average = (cmd37[5] >> 7) == 1;

        int bpSystolic = (cmd38[2]);
        int bpMAP = (cmd38[3]);
        int bpDiastolic = (cmd38[4]);
        int pulse = (cmd38[5]);

        Log.d(TAG, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( \u00b120%) , 3:Atrail Fibrillation (AF)) : " + ihb);
        Log.d(TAG, "User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : " + patient);
        Log.d(TAG, "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + average);
        Log.d(TAG, "Systolic Value : " + bpSystolic);
        Log.d(TAG, "MAP Value : " + bpMAP);
        Log.d(TAG, "Diastolic Value : " + bpDiastolic);
        Log.d(TAG, "Pulse Value : " + pulse);

        int heartRateStatusIndex = ihb;
        if (ihb > 0) {
            ++heartRateStatusIndex;
        }
        HeartRateStatus status = HeartRateStatus.values()[heartRateStatusIndex];

        Patient powerUser= Patient.values()[userNumber+1];

        return new SampleRecord(rxList, measureTime, patient, bpSystolic, bpDiastolic, bpMAP, pulse,
                average, status, powerUser);
    }

    /**
     * SpO2 is little-endian from CMD_38 bytes 2..3, and the second value is byte 5; byte 4 is not
     * read. The patient argument is only logged, not stored in the result.
     */
    public static DateValueResult parseSpO2Record(Patient patient, int[] cmd37, int[] cmd38) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        rxList.add(cmd38);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        cmdList.add(CMD_38);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd37);

        int spO2Value = (cmd38[3] << 8) + cmd38[2];
        int pVRIValue = (cmd38[5]);

        Log.d(TAG, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "spO2 Value : " + spO2Value);
        Log.d(TAG, "pulse Value : " + pVRIValue);
        return new DateValueResult(rxList, measureTime, spO2Value, pVRIValue);
    }

    /**
     * The site is decoded from CMD_37 by resolveObjectType. Both temperatures are little-endian
     * tenths, bytes 2..3 for the object and 4..5 for ambient, so 0x72, 0x01 gives 370 * 0.1 =
     * 37.0.
     */
    public static MeasurementResult parseTemperatureRecord(Patient patient, int[] cmd37, int[] cmd38) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        rxList.add(cmd38);

        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        cmdList.add(CMD_38);

        checkResponse(rxList, cmdList, false);

        Date measureTime = parseMeasureTime(cmd37);

        TemperatureSite temperatureType = resolveObjectType(cmd37[4], cmd37[5]);

        boolean dataTransmitted = ((cmd37[5] >> 6) & 1) == 1;

        double objectTemperature = (double) ((cmd38[3] << 8) + cmd38[2]) * 0.1d;
        double ambientTemperature = (double) ((cmd38[5] << 8) + cmd38[4]) * 0.1d;

        Log.d(TAG, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + temperatureType.getCode());
        Log.d(TAG, "The reading has been transmitted or not : " + dataTransmitted);
        Log.d(TAG, "Object Temperature Value : " + objectTemperature);
        Log.d(TAG, "Ambient Temperature Value : " + ambientTemperature);

        return new MeasurementResult(rxList, measureTime, patient, temperatureType, dataTransmitted,
                objectTemperature, ambientTemperature);
    }

    /**
     * Only the CMD_37 packet goes through checkResponse; CMD_38 is added to the lists after that
     * call, so its checksum and command byte are not tested here. Temperatures are in hundredths,
     * so 0x74, 0x0E gives 3700 * 0.01 = 37.0.
     */
    public static MeasurementResult parseTemperatureRecordTimed(Patient patient, int[] cmd37, int[] cmd38) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        checkResponse(rxList, cmdList, false);
        rxList.add(cmd38);
        cmdList.add(CMD_38);

        Date measureTime = parseMeasureTime(cmd37);

        TemperatureSite temperatureType = resolveObjectType(cmd37[4], cmd37[5]);

        boolean dataTransmitted = ((cmd37[5] >> 6) & 1) == 1;

        double objectTemperature = (double) ((cmd38[3] << 8) + cmd38[2]) * 0.01d;
        double ambientTemperature = (double) ((cmd38[5] << 8) + cmd38[4]) * 0.01d;

        Log.d(TAG, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + patient);
        Log.d(TAG, "Measure Time : " + measureTime);
        Log.d(TAG, "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + temperatureType.getCode());
        Log.d(TAG, "The reading has been transmitted or not : " + dataTransmitted);
        Log.d(TAG, "Object Temperature Value : " + objectTemperature);
        Log.d(TAG, "Ambient Temperature Value : " + ambientTemperature);

        // The raw list handed to the result is replaced by the eight bytes of the measurement time
        // in milliseconds, big-endian as ByteBuffer writes by default. Java bytes are signed, so
        // bytes at or above 0x80 are stored as negative ints.
        byte[] bytes = ByteBuffer.allocate(Long.SIZE / 8).putLong(measureTime.getTime()).array();
        int[] dateBytes = new int[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            dateBytes[i] = bytes[i];
        }
        rxList.clear();
        rxList.add(dateBytes);

        return new MeasurementResult(rxList, measureTime, patient, temperatureType, dataTransmitted,
                objectTemperature, ambientTemperature);
    }

    /**
     * Only CMD_37 is validated, as in parseTemperatureRecordTimed. Both values are unscaled
     * little-endian integers from CMD_38, bytes 2..3 and 4..5, and the result keeps only the time
     * bytes as raw data.
     */
    public static EmptyResult parseTotalTimeRecord(int[] cmd37, int[] cmd38) {
        List<int[]> rxList = new ArrayList<>();
        rxList.add(cmd37);
        List<Integer> cmdList = new ArrayList<>();
        cmdList.add(CMD_37);
        checkResponse(rxList, cmdList, false);
        rxList.add(cmd38);
        cmdList.add(CMD_38);

        Date measureTime = parseMeasureTime(cmd37);

        int objectValue = cmd38[3] * 256 + cmd38[2];
        int totalTime = cmd38[5] * 256 + cmd38[4];

        Log.d(TAG, "Object Temperature Value : " + objectValue);
        Log.d(TAG, "totalTime Value : " + totalTime);

        byte[] bytes = ByteBuffer.allocate(Long.SIZE / 8).putLong(measureTime.getTime()).array();
        int[] dateBytes = new int[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            dateBytes[i] = bytes[i];
        }
        rxList.clear();
        rxList.add(dateBytes);

        return new EmptyResult(rxList, objectValue, totalTime, measureTime);
    }

    /**
     * The code is the top two bits of location (0..3), plus 4 when bit 5 of health is set, so
     * 0..7. Example: location 0x40 with bit 5 of health set gives 1 + 4 = 5, Room. Code 7 has no
     * case and keeps the Ear default.
     */
    private static TemperatureSite resolveObjectType(int location, int health) {
        int operation = ((health >> 5) & 1) << 2;
        int code = (location >> 6) + operation;
        TemperatureSite type = TemperatureSite.Ear;
        switch (code) {
            case 0:
                type = TemperatureSite.Ear;
                break;
            case 1:
                type = TemperatureSite.ForeHead;
                break;
            case 2:
                type = TemperatureSite.Rectal;
                break;
            case 3:
                type = TemperatureSite.Armpit;
                break;
            case 4:
                type = TemperatureSite.Body;
                break;
            case 5:
                type = TemperatureSite.Room;
                break;
            case 6:
                type = TemperatureSite.Children;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * The no-argument form sets byte 4 to 0x04; the overload below puts its argument in byte 2 and
     * leaves byte 4 zero.
     */
    public static int[] buildRequest80() {
        return appendChecksum(new int[]{
                0x51,
                CMD_80,
                0x00,
                0x00,
                0x04,
                0x00,
                0xA3
        });
    }

    /**
     * value goes in unmasked, so it must fit 0..0xFF to stay a single byte.
     */
    public static int[] buildRequest80(int value) {
        return appendChecksum(new int[]{
                0x51,
                CMD_80,
                value,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Zero-parameter CMD_82 request; the overload below adds a patient code in byte 2. parseAck82
     * checks the replies.
     */
    public static int[] buildRequest82() {
        return appendChecksum(new int[]{
                0x51,
                CMD_82,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    public static int[] buildRequest82(Patient patient) {
        return appendChecksum(new int[]{
                0x51,
                CMD_82,
                patient.getCode(),
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Zero-parameter CMD_84 request.
     */
    public static int[] buildRequest84() {
        return appendChecksum(new int[]{
                0x51,
                CMD_84,
                0x00,
                0x00,
                0x00,
                0x00,
                0xA3
        });
    }

    /**
     * Log tag for every Log.d call here; the error logs in checkResponse and parseRecordCmd113 use
     * their own tag.
     */
    private static final String TAG = "MeterCmdService";

    /**
     * Each constant is the command byte written at index 1 of a request and expected at index 1 of
     * its reply by checkResponse.
     */
    private static final int CMD_18 = 18;
    private static final int CMD_19 = 19;
    private static final int CMD_21 = 21;
    private static final int CMD_22 = 22;
    private static final int CMD_23 = 23;
    private static final int CMD_24 = 24;
    private static final int CMD_25 = 25;
    private static final int CMD_32 = 32;
    private static final int CMD_34 = 34;
    private static final int CMD_35 = 35;
    private static final int CMD_36 = 36;
    private static final int CMD_37 = 37;
    private static final int CMD_38 = 38;
    private static final int CMD_39 = 39;
    private static final int CMD_40 = 40;
    private static final int CMD_41 = 41;
    private static final int CMD_43 = 43;
    private static final int CMD_51 = 51;
    private static final int CMD_73 = 73;
    private static final int CMD_80 = 80;
    private static final int CMD_82 = 82;
    private static final int CMD_84 = 84;
    private static final int CMD_113 = 113;
    private static final int CMD_119 = 119;
}
