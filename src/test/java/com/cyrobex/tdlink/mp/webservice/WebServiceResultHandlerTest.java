/*
 * Checks that a reply consisting only of a status code reaches SyncCallback.onStatus with that
 * code, and that no other callback is made. One test makes a real HTTP round trip through
 * WebServiceResultHandler.callFunction to a local JDK HttpServer. The other passes the reply
 * string straight to notifyValue. Recorder logs each callback by name in order, so comparing the
 * whole list proves onStatus came alone.
 */
package com.cyrobex.tdlink.mp.webservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyrobex.tdlink.mp.callback.SyncCallback;
import com.cyrobex.tdlink.mp.report.ReportItem;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebServiceResultHandlerTest {

    /** Records the callbacks this test expects; any other callback fails the test. */
    private static class Recorder implements SyncCallback {
        /**
         * callFunction replies asynchronously. The test thread reads this list while polling,
         * after idling the main looper on each pass.
         */
        final List<String> calls = new ArrayList<>();
        public void onUpdate(String a, String b, String c, String d, String e, String f) { calls.addAll(Arrays.asList("onUpdate", a, b, c, d, e, f)); }
        public void onStatus(int status) { calls.add("onStatus " + status); }
        public void onBegin() { calls.add("onBegin"); }
        public void onComplete() { calls.add("onComplete"); }
        public void onClear() { calls.add("onClear"); }
        public void onMessage(String title, String msg) { calls.add("onMessage"); }
        public void onDeviceInfo(String a, String b, String c, String d, String e, String f, String g) { calls.add("onDeviceInfo"); }
        public void onList(ArrayList<ReportItem> items) { calls.add("onList"); }
        public void onRecord(String a, String b, String c, String d, String e, String f, String g, String h, String i) { calls.add("onRecord"); }
        public void onQuery(String a, String b, String c, String d) { calls.add("onQuery"); }
        public void onUpload(String a, String b, String c, String d) { calls.add("onUpload"); }
        public void onSave(String a, String b, String c, String d) { calls.add("onSave"); }
    }

    @Test
    public void shortStatusReplyReachesOnStatus() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before replying, so the client's upload completes
            // before the response starts.
            exchange.getRequestBody().readAllBytes();
            // The body is the bare four bytes "4003", with no XML around it, sent with its exact
            // length.
            byte[] reply = "4003".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // The handler is expected to take its endpoint from the TEMP_TELEHEALTH_URL preference, so
        // this points it at the local server.
        PreferenceUtils.setPreference(context, "TEMP_TELEHEALTH_URL",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx");
        Recorder recorder = new Recorder();
        try {
            // The server ignores what it receives, so the account and function values only need to
            // form a valid envelope.
            new WebServiceResultHandler(context, recorder).callFunction(new SoapRequest("apuser", "appass", "F0001",
                    new FunctionRequest("amy", "secret").toXml(), false, false).toSoapEnvelope());
            // The poll waits at most 200 × 25 ms = 5 s and idles the main looper each time so that
            // posted callbacks run. It stops as soon as the first call is recorded.
            for (int i = 0; i < 200 && recorder.calls.isEmpty(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopping in finally frees the port even when callFunction throws.
            server.stop(0);
        }
        assertEquals(Arrays.asList("onStatus 4003"), recorder.calls);
    }

    @Test
    public void statusCodeEndingInALineBreakReachesOnStatus() {
        // The https path keeps the reply's CRLF on the short body.
        Recorder recorder = new Recorder();
        // The assertion follows at once with no looper idling, so onStatus is expected to be
        // called during notifyValue itself. The code 4003 must be parsed out despite the trailing
        // CRLF.
        new WebServiceResultHandler(RuntimeEnvironment.getApplication(), recorder)
                .notifyValue("ID_DATA_INTER_CHANGE", "F0001", "Error:ERROR_RESPONSE_CODE:4003\r\n");
        assertEquals(Arrays.asList("onStatus 4003"), recorder.calls);
    }
}
