/*
 * Works out which meter model is on the other end of a protocol session and builds the
 * MeterConnection subclass that handles it. The create methods first obtain a TextResult holding a
 * four-character model code and a user mode. That result is either built locally for two named
 * models or read from the device by detectMeterType. buildMeter then maps the code through the
 * DeviceModel enum, and codes with no enum constant fall back to a generic connection chosen by
 * their first digit. readUserInfo and resetMeter each send one request and need no detection
 * first.
 */
package app.meter.detect;

import android.text.TextUtils;
import android.util.Log;

import app.lab.chart.AdaptiveMeterConnection;
import app.lab.chart.AdaptiveMeterConnectionV2;
import app.lab.chart.BarChartView;
import app.lab.chart.ChartPanel;
import app.lab.chart.ChartView;
import app.lab.chart.DefaultMeterConnection;
import app.lab.chart.ExtendedMeterConnection;
import app.lab.chart.LoggedChartPanel;
import app.lab.chart.MeterConnection;
import app.lab.chart.MeterConnectionTypeB;
import app.lab.chart.MeterConnectionTypeD;
import app.lab.chart.MeterConnectionTypeE;
import app.lab.chart.MeterConnectionTypeF;
import app.lab.chart.MeterConnectionTypeI;
import app.lab.chart.MeterConnectionTypeK;
import app.lab.chart.MeterConnectionTypeM;
import app.lab.chart.MeterConnectionTypeN;
import app.lab.chart.MeterConnectionTypeO;
import app.lab.chart.MeterConnectionTypeP;
import app.lab.chart.MeterConnectionTypeQ;
import app.lab.chart.MeterConnectionTypeR;
import app.lab.chart.MeterConnectionTypeT;
import app.lab.chart.ScatterChartView;
import app.lab.chart.StorageMeterConnection;
import app.lab.chart.StorageMeterConnectionV2;
import app.lab.chart.StreamingMeterConnection;
import app.lab.chart.TrendChartView2;
import app.lab.chart.model.DateValueResult;
import app.lab.chart.model.DetailedResult;
import app.lab.chart.model.DeviceSettingsRecord;
import app.lab.chart.model.PatientResult;
import app.lab.chart.model.StatusRecord;
import app.lab.chart.model.TextResult;
import app.model.DeviceModel;
import app.model.MeterCommand;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;
import app.protocol.ImportSession;
import meter.callback.ParsedDataListener;
import meter.cmd.parse.MeterCommands;
import meter.exception.ChecksumException;
import meter.exception.CommandException;
import meter.exception.RetryExceededException;
import meter.exception.UnsupportedMeterException;

import java.util.ArrayList;

public class MeterManager {

    /**
     * The name check is case-insensitive and comes first; for either listed name no detection
     * traffic is sent. A null detection result gives a null connection rather than an exception,
     * so callers must handle null. Any CommandException from detection or building, including the
     * hex-dump one, reaches the caller as UnsupportedMeterException.
     */
    public static MeterConnection createMeter(ImportSession protocol) {
        MeterConnection meter;
        try {
            TextResult projectInfo;
            if (protocol.getModelName() != null &&
                    (protocol.getModelName().equalsIgnoreCase("knv v125") ||
                            protocol.getModelName().equalsIgnoreCase("diamond balance"))) {
                projectInfo = createSingleUserMeter(protocol);
            } else {
                projectInfo = detectMeterType(protocol, false);
            }

            if (projectInfo != null) {
                meter = buildDefaultMeter(projectInfo, protocol);
            } else {
                meter = null;
            }
        } catch (RetryExceededException ex) {
            throw new RetryExceededException();
        } catch (CommandException ex) {
            throw new UnsupportedMeterException();
        } catch (UnsupportedMeterException ex) {
            throw new UnsupportedMeterException();
        }
        return meter;
    }

    /**
     * Same steps and exception mapping as createMeter; the listener is only handed on to
     * buildMeter, where just the TD2599 case uses it.
     */
    public static MeterConnection createMeterWithListener(ImportSession protocol, ParsedDataListener parsedDataObserver) {
        MeterConnection meter;
        try {
            TextResult projectInfo;
            if (protocol.getModelName() != null &&
                    (protocol.getModelName().equalsIgnoreCase("knv v125") ||
                            protocol.getModelName().equalsIgnoreCase("diamond balance"))) {
                projectInfo = createSingleUserMeter(protocol);
            } else {
                projectInfo = detectMeterType(protocol, false);
            }
            if (projectInfo != null) {
                meter = buildMeter(projectInfo, protocol, parsedDataObserver);
            } else {
                meter = null;
            }
        } catch (RetryExceededException ex) {
            throw new RetryExceededException();
        } catch (CommandException ex) {
            throw new UnsupportedMeterException();
        } catch (UnsupportedMeterException ex) {
            throw new UnsupportedMeterException();
        }
        return meter;
    }

    /**
     * No device traffic happens here. The user list is empty, the revision number is blank and the
     * mode is SingleUserTypeOne.
     */
    private static TextResult createSingleUserMeter(ImportSession protocol) {
        TextResult projectInfo;
        ArrayList<int[]> users = new ArrayList<>();
        // Formats to "2599", so buildMeter looks up TD2599 and builds a StreamingMeterConnection
        // for these two models.
        String modelCode = String.format("%02X%02X", 0x25, 0x99);
        projectInfo = new TextResult(users, modelCode, "", UserMode.SingleUserTypeOne);
        return projectInfo;
    }

    /**
     * Returns the parsed model code, or null when no reply could be parsed. results and
     * projectInfo sit in method scope so the CommandException handler can tell how far detection
     * got. With isUserChart true the wake-up step is skipped; both callers here pass false.
     */
    private static TextResult detectMeterType(DeviceProtocol protocol, boolean isUserChart) {

        TextResult projectInfo = null;
        int[] results = null;
        try {
            if (!isUserChart) {
                // Wake-up ends early on an 8-value reply and gives up silently on any exception; a
                // null or other-sized reply leads to one more try. Identification follows whatever
                // happened here.
                for (int i = 0; i < 2; ++i) {
                    try {
                        int[] request;
                        request = MeterCommands.buildProjectRequest(MeterCommand.WakeUpMeter);
                        results = protocol.sendAndReceive(request);
                        if (results != null && results.length == 8) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }


            // Only a non-null reply ends this loop. A null reply, or one whose second value is
            // 0x54, uses up an attempt. Example: 0x54 in both replies leaves projectInfo null, and
            // null is returned.
            for (int i = 0; i < 2; ++i) {
                int[] request = MeterCommands.buildRequest36();
                results = protocol.sendAndReceive(request);
                if (results != null) {
                    if (results[1] == 0x54) {
                        continue;
                    }
                    projectInfo = MeterCommands.parseProjectInfo36(results);
                    // The text "0000" means the first request gave no usable code, so the
                    // project-code request is sent and its reply is parsed instead.
                    if (projectInfo != null && projectInfo.getText().equals("0000")) {
                        request = MeterCommands.buildProjectRequest(MeterCommand.ProjectCode);
                        // cleared so a failed code request is not reported with the previous response
                        results = null;
                        results = protocol.sendAndReceive(request);
                        projectInfo = null;
                        // If this parse throws a CommandException, projectInfo is still the
                        // earlier "0000" result and results holds the code reply, so the handler
                        // puts that reply's hex dump in the message.
                        projectInfo = MeterCommands.parseProjectCode34(results);
                    }
                    break;
                }
            }
        } catch (RetryExceededException ex) {
            throw new RetryExceededException();
        } catch (CommandException ex) {
            // A CommandException with no response in hand is swallowed and the method returns
            // null, unless the project-code request failed, which is reported as unsupported.
            // With a response, the hex dump is rethrown in the message.
            if (results == null && projectInfo != null) {
                throw new UnsupportedMeterException();
            }
            if (results != null) {
                String resultString = MeterCommands.bytesToHex(results);
                throw new CommandException("wrong cmd in detect meter: " + resultString);
            }
        } catch (ChecksumException ex) {
            // Checksum failures pass through as the same instance; every other exception becomes
            // UnsupportedMeterException.
            throw ex;
        } catch (Exception ex) {
            throw new UnsupportedMeterException();
        }
        return projectInfo;
    }

    /**
     * The code gets a "TD" prefix and is looked up with DeviceModel.valueOf, so code "3250"
     * becomes TD3250 and a MeterConnectionTypeB. Codes sharing a handler are grouped as
     * fall-through cases. A code with no enum constant makes valueOf throw
     * IllegalArgumentException, which the catch at the end turns into the first-digit fallback. A
     * constant not listed in the switch reaches default and null is returned.
     */
    private static MeterConnection buildMeter(TextResult projectInfo, DeviceProtocol protocol, ParsedDataListener parsedDataObserver) {
        MeterConnection meter = null;
        try {
            // Default index, timing and retry values passed to every handler. Some cases override
            // maxRetryCount with 15, or override the start index and reply timeout arguments
            // directly.
            int startIndex = 50;
            int endIndex = 100;
            int replyTimeout = 5000;
            int maxRetryCount = 3;
            String modelName = projectInfo.getText();
            DeviceModel modelType = DeviceModel.valueOf("TD" + modelName);
            UserMode userMode = projectInfo.getUserMode();
            switch (modelType) {
                case TD3250:
                case TD3252:
                    meter = new MeterConnectionTypeB(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD3223:
                    meter = new MeterConnectionTypeP(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD3258:
                    meter = new MeterConnectionTypeQ(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD3261:
                case TD3280:
                    meter = new MeterConnectionTypeR(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD4216:
                    meter = new TrendChartView2(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD4183:
                    meter = new ChartView(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD3128:
                case TD3132:
                    meter = new MeterConnectionTypeM(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD3129:
                    meter = new MeterConnectionTypeN(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD3140:
                    // TD3140 needs an extra device-info request: a value of 3 picks
                    // MeterConnectionTypeE, anything else MeterConnectionTypeO. An
                    // IllegalArgumentException from this request lands in the fallback, where
                    // "3140" does not start with "32" and gives MeterConnectionTypeD; other
                    // exceptions propagate.
                    int[] results = protocol.sendAndReceive(MeterCommands.buildRequest41());
                    if (MeterCommands.parseDeviceInfo(results).getValue() == 3) {
                        meter = new MeterConnectionTypeE(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    } else {
                        meter = new MeterConnectionTypeO(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    }
                    break;
                case TD1035:
                    meter = new MeterConnectionTypeK(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD1261:
                    meter = new MeterConnectionTypeF(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD4140:
                case TD4143:
                    // This case passes 1 and 550 in place of startIndex and replyTimeout.
                    meter = new AdaptiveMeterConnectionV2(protocol, userMode, 1, endIndex, 550, maxRetryCount);
                    break;
                case TD4240:
                case TD4230:
                    meter = new ScatterChartView(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD8201:
                    // The fallback's prefix-8 case also uses 15, so every connection built for a
                    // code starting with 8 gets 15 retries.
                    maxRetryCount = 15;
                    meter = new LoggedChartPanel(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD8255:
                    maxRetryCount = 15;
                    meter = new DefaultMeterConnection(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD2551:
                case TD2555:
                case TD2501:
                    meter = new StorageMeterConnection(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD4255:
                    meter = new BarChartView(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD4256:
                case TD4257:
                case TD4279:
                case TD4272:
                    meter = new AdaptiveMeterConnection(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD2560:
                    meter = new StorageMeterConnectionV2(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD4127:
                case TD4282:
                case TD4283:
                    meter = new ScatterChartView(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD8002:
                    maxRetryCount = 15;
                    meter = new ChartPanel(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD2599:
                    meter = new StreamingMeterConnection(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount, parsedDataObserver);
                    break;
                case TD4172:
                    meter = new MeterConnectionTypeT(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD7015:
                    meter = new MeterConnectionTypeI(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    break;
                case TD7301:
                    meter = new ExtendedMeterConnection(protocol, userMode, startIndex, endIndex, replyTimeout, maxRetryCount);
                    // The new connection is used at once for reads that are only logged, not kept.
                    // Any failure stops creation, and an IllegalArgumentException lands in the
                    // fallback, where prefix 7 matches no case and null is returned.
                    PatientResult patientResult = meter.readRecordInfo(Patient.CurrentUser);
                    Log.e("0901", "storage count=" + patientResult.getRecordCount());
                    Log.e("0901", "index=" + patientResult.getNewestIndex());
                    // The record index passed is the record count logged above.
                    DetailedResult data = (DetailedResult) ((ExtendedMeterConnection) meter).readProfile(patientResult.getRecordCount(), 1);
                    Log.e("0901", "Fev1_6Percent=" + data.getLow());
                    Log.e("0901", "Fev1Interval=" + data.getMid());
                    Log.e("0901", "Fev1=" + data.getHigh());
                    Log.e("0901", "Fev1Percent=" + data.getPeak());
                    Log.e("0901", "Fev6=" + data.getAverage());
                    Log.e("0901", "PefPercent=" + data.getMinimum());
                    Log.e("0901", "CopdInterval=" + data.getMaximum());
                    Log.e("0901", "PefInterval=" + data.getCount());
                    Log.e("0901", "Pef=" + data.getCode());
                    DeviceSettingsRecord deviceSettingsRecord = ((ExtendedMeterConnection) meter).readSettings();
                    Log.e("0901", "Fev1LowerLimit=" + deviceSettingsRecord.getFev1LowerLimit());
                    Log.e("0901", "Fev1MidLimit=" + deviceSettingsRecord.getFev1MidLimit());
                    Log.e("0901", "Fev1UpperLimit=" + deviceSettingsRecord.getFev1UpperLimit());
                    StatusRecord statusRecord = ((ExtendedMeterConnection) meter).readStatus();
                    Log.e("0901", "Fev1Standard=" + statusRecord.getFev1Standard());
                    Log.e("0901", "PefStandard=" + statusRecord.getPefStandard());
                    StatusRecord statusRecordDefault = ((ExtendedMeterConnection) meter).readVersion();
                    Log.e("0901", "default Fev1Standard=" + statusRecordDefault.getFev1Standard());
                    Log.e("0901", "default PefStandard=" + statusRecordDefault.getPefStandard());
                    break;
                // Enum constants without a case here leave meter null.
                default:
            }
        } catch (IllegalArgumentException ex) {
            // Fallback for codes that are not DeviceModel constants, using fixed values equal to
            // the defaults above. A blank code or one not exactly four characters long is logged
            // and reported as unsupported. A non-digit first character makes Integer.valueOf throw
            // NumberFormatException, which escapes because it is thrown inside this handler.
            // Example: if "3311" has no constant, the prefix is 3 and it does not start with "32",
            // so MeterConnectionTypeD is built; prefixes 0, 5, 6, 7 and 9 give null.
            String modelName = projectInfo.getText();
            if (TextUtils.isEmpty(modelName) || modelName.length() != 4) {
                Log.e("MeterManager", "not support meter", ex);
                throw new UnsupportedMeterException();
            }
            UserMode userMode = projectInfo.getUserMode();
            int prefix = Integer.valueOf(modelName.substring(0, 1));
            switch (prefix) {
                case 1:
                    meter = new MeterConnectionTypeF(protocol, userMode, 50, 100, 5000, 3);
                    break;
                case 2:
                    meter = new StorageMeterConnection(protocol, userMode, 50, 100, 5000, 3);
                    break;
                case 3:
                    if (modelName.startsWith("32")) {
                        meter = new MeterConnectionTypeB(protocol, userMode, 50, 100, 5000, 3);
                    } else {
                        meter = new MeterConnectionTypeD(protocol, userMode, 50, 100, 5000, 3);
                    }
                    break;
                case 4:
                    meter = new AdaptiveMeterConnection(protocol, userMode, 50, 100, 5000, 3);
                    break;
                case 8: {
                    int maxRetryCount = 15;
                    meter = new LoggedChartPanel(protocol, userMode, 50, 100, 5000, maxRetryCount);
                    break;
                }
                default:
            }
        }
        return meter;
    }

    /**
     * Passes no listener, so for code 2599, which createSingleUserMeter always produces, the
     * StreamingMeterConnection gets a null listener.
     */
    private static MeterConnection buildDefaultMeter(TextResult projectInfo, ImportSession protocol) {

        MeterConnection meter = buildMeter(projectInfo, protocol, null);
        return meter;
    }

    /**
     * Sends one request and parses the reply without detecting the meter first. Only
     * RetryExceededException is replaced with a fresh instance; other exceptions from sending or
     * parsing pass through unchanged.
     */
    public static DateValueResult readUserInfo(ImportSession protocol) {
        try {
            int[] request = MeterCommands.buildRequest73();
            int[] results = protocol.sendAndReceive(request);
            return MeterCommands.parseSpO2Time(results);
        } catch (RetryExceededException ex) {
            throw new RetryExceededException();
        }
    }

    /**
     * Uses send rather than sendAndReceive, so no reply is awaited, read or parsed.
     */
    public static void resetMeter(ImportSession protocol) {
        try {
            int[] request = MeterCommands.buildRequest84();
            protocol.send(request);
        } catch (RetryExceededException ex) {
            throw new RetryExceededException();
        }
    }

}
