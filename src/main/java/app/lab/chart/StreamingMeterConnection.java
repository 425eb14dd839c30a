/*
 * Collects measurements that the meter pushes into the protocol's receive buffer instead of
 * answering record requests. The constructor starts a background thread through readRecord. That
 * thread watches the buffer's first byte, storing a 4-byte payload after 0x33 and, after 0x55,
 * combining it with an 11-byte payload into an ExtendedResult. Once a result exists or the link
 * closes, the thread hands the result, possibly null, to the listener.
 */
package app.lab.chart;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import meter.callback.ParsedDataListener;
import app.lab.chart.model.ExtendedResult;
import app.lab.chart.model.Result;
import app.model.Gender;
import app.model.Patient;
import app.model.UserMode;
import app.protocol.DeviceProtocol;
import app.protocol.ImportSession;

/**
 * 流解析方式
 * 后台线程从接收缓冲区解析两段数据包，完成后回调结果
 *
 */

public class StreamingMeterConnection extends MeterConnection {

    private StreamReaderThread readerThread;
    /**
     * Set only by parseSecondPayload; a non-null value ends the reader loop.
     */
    private ExtendedResult result;
    private List<Integer> secondPayload;
    /**
     * Holds user, gender flag, age and height at positions 0 to 3.
     */
    private List<Integer> firstPayload;
    private boolean running;
    private ParsedDataListener listener;

    public StreamingMeterConnection(DeviceProtocol connection, UserMode meterModel, int startIndex, int endIndex,
                                    int replyTimeout, int retryCount, ParsedDataListener listener) {
        super(connection, meterModel, startIndex, endIndex, replyTimeout, retryCount);
        this.listener = listener;
        // Starts the reader thread at construction and discards the null return. Throws
        // FunctionNotSupportedException if the user mode refuses User1.
        readRecord(0, Patient.User1);
    }

    /**
     * Rounds weight divided by the square of height in hundredths to one decimal: weight 70.0 with
     * height 175 gives 70 / 3.0625 = 22.857, rounded to 22.9. A height of zero or less returns 0.
     */
    private double calcBmi(float weight, int height) {
        double bmi = 0;
        if (height > 0) {
            bmi = Math.round(weight / Math.pow(height / 100.0, 2) * 10.0) / 10.0;
        }
        return bmi;
    }


    private boolean parseFirstPayload() {
        try {
            // Waits for the marker plus four bytes; with fewer, the buffer is left untouched for a
            // later pass.
            if (connection == null || connection.buffer.size() < 5) {
                return false;
            }
            firstPayload = new ArrayList<Integer>();
            for (byte it : connection.buffer.subList(1, 5)) {
                int b = it & 0xff;
                firstPayload.add(b);
            }
            // Removes the marker and its payload so the next byte read is the following marker.
            connection.buffer.subList(0, 5).clear();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private boolean parseSecondPayload() {
        // Needs the 0x55 marker plus eleven bytes; until then the loop retries without changing
        // anything.
        if (connection.buffer.size() < 12) {
            return false;
        }
        secondPayload = new ArrayList<Integer>();
        for (byte it : connection.buffer.subList(1, 12)) {
            int b = it & 0xff;
            secondPayload.add(b);
        }

        List<List<Integer>> data = new ArrayList<List<Integer>>();
        data.add(firstPayload);
        data.add(secondPayload);
        List<int[]> bytes = new ArrayList<int[]>();
        for (List<Integer> it : data) {
            int[] values = new int[it.size()];
            for (int i = 0; i < it.size(); i++) {
                values[i] = it.get(i);
            }
            bytes.add(values);
        }
        Date measurementTime = Calendar.getInstance().getTime();
        Gender gender = (firstPayload.get(1) == 0) ? Gender.Female : Gender.Male;
        int height = firstPayload.get(3);
        // Big-endian weight in tenths: bytes 0x02 and 0xBC give 700, about 70.0.
        double weight = (secondPayload.get(0) << 8 | secondPayload.get(1)) * 0.1f;
        int age = firstPayload.get(2);
        double bmi = calcBmi((float) weight, height);
        int pr = 0;
        // A field whose two bytes are both 0xff means no value and stays 0. pr, ca, sys_norm and
        // sys_hyper follow this rule.
        if (secondPayload.get(4) != 0xff || secondPayload.get(5) != 0xff) {
            pr = secondPayload.get(4) << 8 | secondPayload.get(5);
        }
        double ca = 0;
        if (secondPayload.get(2) != 0xff || secondPayload.get(3) != 0xff) {
            ca = (secondPayload.get(2) << 8 | secondPayload.get(3)) * 0.1f;
        }
        int user = firstPayload.get(0);
        double sys_norm = 0;
        if (secondPayload.get(6) != 0xff || secondPayload.get(7) != 0xff) {
            sys_norm = (secondPayload.get(6) << 8 | secondPayload.get(7)) * 0.1f;
        }
        double sys_hyper = 0;
        if (secondPayload.get(8) != 0xff || secondPayload.get(9) != 0xff) {
            sys_hyper = (secondPayload.get(8) << 8 | secondPayload.get(9)) * 0.1f;
        }
        double dia = 0;
        // dia is a single byte in tenths, so 0x32 gives 5.0, and 0xff alone means no value.
        if (secondPayload.get(10) != 0xff) {
            dia = secondPayload.get(10) * 0.1f;
        }
        result = new ExtendedResult(bytes, measurementTime,
                0, gender, height, weight,
                age, bmi, pr, ca, user, sys_norm, sys_hyper, dia);
        return true;
    }

    @Override
    public boolean isUserSupported(Patient patient) {
        return false;
    }

    @Override
    public Result readRecord(int index, Patient patient) {
        checkUserPermission(patient);
        // The thread is created once per instance, since readerThread stays set afterwards. Later
        // calls only re-check permission and return null.
        if (readerThread == null && !running) {
            readerThread = new StreamReaderThread();
            readerThread.start();
        }
        return null;
    }

    private class StreamReaderThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();

            // Polls without sleeping, yielding each pass. It exits when a result is built, or when
            // no import session exists and the connection is gone or disabled.
            while (true) {
                if (ImportSession.getInstance() == null) {
                    if (connection == null || !connection.enabled) {
                        break;
                    }
                }
                if (connection.buffer.size() > 0) {
                    byte ctrl = connection.buffer.get(0);
                    switch (ctrl) {
                        // Control bytes 0x00 and 0x56 notify the listener with null and are
                        // removed from the buffer.
                        case 0x00:
                        case 0x56:
                            connection.buffer.remove(0);
                            if (listener != null) {
                                listener.onDataParsed(null);
                            }
                            break;
                        case 0x33: {
                            parseFirstPayload();
                        }
                        break;
                        case 0x55: {
                            parseSecondPayload();
                            break;
                        }
                        default:
                            break;
                    }
                    // Stops right after the pass that produced a result, before more bytes are
                    // consumed.
                    if (result != null) {
                        break;
                    }
                }
                Thread.yield();
            }
            // Reports once, with null if the loop ended on a closed connection before any result.
            if (listener != null) {
                listener.onDataParsed(StreamingMeterConnection.this.result);
            }
            // Runs the message loop prepared at the start, so the thread stays in Looper.loop
            // after reporting.
            Looper.loop();
        }
    }
}
