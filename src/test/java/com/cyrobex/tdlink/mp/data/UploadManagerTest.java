/*
 * Runs UploadManager.startUpload against an HTTP server on loopback. Of two stored glucose
 * readings, one is edited and stripped of its server ids; the test checks that it is skipped, that
 * the other is still posted, and which states reach the handler. The handler posts to the main
 * looper, so the states are only collected after that looper is idled.
 */
package com.cyrobex.tdlink.mp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import app.lab.chart.model.CountResult;
import app.model.MeasurementType;
import app.model.Patient;

import com.cyrobex.tdlink.mp.util.FreshDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    /** A one-page gateway on loopback: keeps each posted body and accepts it with new ids. */
    private static HttpServer gateway(List<String> bodies, List<String> contentTypes) throws Exception {
        // Port 0 lets the system choose a free port, which the test reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            bodies.add(body.toString(StandardCharsets.US_ASCII.name()));
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            // Every request gets the same fixed reply with status 200, whatever it posted.
            byte[] reply = "200\r\nG17\r\nP42\r\nD900\r\n".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void editedReadingWithoutServerIdsIsSkippedAndTheOthersStillGo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = FreshDatabase.open(context);
        MeasureRepository measures = new MeasureRepository(db, false, context);
        measures.addDeviceIfAbsent("00:11:22:33:44:55", "4279", "SN0001", 1);
        for (int value : new int[]{126, 140}) {
            // Each time is offset by the value, so the two readings differ in time as well as
            // value.
            measures.importResult(context, new CountResult(Collections.singletonList(new int[]{value}), new Date(1700000000000L + value),
                            Patient.CurrentUser, false, value, 0, MeasurementType.AC, MeasurementType.General, 0),
                    measures.getDeviceByMac("00:11:22:33:44:55_1"), UploadManager.getTimeSettings(context), false, 1);
        }
        // Edited after an upload that returned no ids: ModifyData has no record to name.
        db.execSQL("UPDATE medical_record SET rec_status = 2, data_sys_id = '', gid = '', pid = '' WHERE value_1 = 126");

        List<String> bodies = new ArrayList<>();
        HttpServer server = gateway(bodies, new ArrayList<>());
        List<Integer> states = new ArrayList<>();
        try {
            UploadManager upload = new UploadManager(db);
            HashMap<String, Object> info = new HashMap<>();
            info.put("TELEHEALTH_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx");
            info.put("GATEWAY_ID", "gateway-0001");
            info.put("TELE_HEALTH_SYSTEM_URL", upload.getSystemUrls());
            // The server is stopped as soon as startUpload returns, and the single posted body is
            // still expected, so the post has finished by the time the call returns.
            upload.startUpload(info, new Handler(Looper.getMainLooper(), msg -> states.add(msg.what)), false, context);
        } finally {
            server.stop(0);
        }
        // The handler's messages sit on the main looper until it is idled, so states stays empty
        // before this line.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, bodies.size());
        // Only the unedited reading of 140 is posted. Its value line ends with CRLF, as in the
        // gateway's own reply.
        assertTrue(bodies.get(0).contains("Value1=140\r\n"));
        // The handler receives states 1, 2 and 3 in that order, although one reading was skipped.
        assertEquals(Arrays.asList(1, 2, 3), states);
    }
}
