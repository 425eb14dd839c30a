// STAND-IN, not part of the app: the telehealth gateway and its SOAP service on loopback (see the class comment).
package telehealth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in of the telehealth servers the app talks to, which can't be had here: the record
 * gateway (GatewayAPI.aspx, CRLF "Key=Value" bodies, optionally AES-128) and its SOAP service
 * (WS_DataInterchangeService.asmx, DataInterchange A0001, A0005, Q0009, F0001, Q0001).
 * It runs on loopback, keeps the accounts that A0001 registers and the caregiver A0005 adds (both
 * under the group account that sends them), checks them on login (Q0009),
 * removes them (F0001), stores the records that uploads send and returns them through Q0001.
 * The app reaches it through its own telehealth URL setting, {@link #getGatewayUrl()}.
 */
public class TelehealthServer {

    /** A patient account, as A0001 registers it. */
    public static class Account {
        public final String account;
        public final String password;
        public final String groupId;
        public final String patientId;
        public final String name;
        public final String meterId;
        public boolean withdrawn;
        public String caregiver = "";
        /** The group (care provider) account that registered this patient through A0001. */
        public String group = "";

        Account(String account, String password, String groupId, String patientId, String name, String meterId) {
            this.account = account;
            this.password = password;
            this.groupId = groupId;
            this.patientId = patientId;
            this.name = name;
            this.meterId = meterId;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Group (care provider) accounts and their passwords, kept from their first A0001. */
    private final Map<String, String> groups = new LinkedHashMap<>();
    /** Stored records: the body's fields plus DataSysID, GroupID and PatientID. */
    private final List<Map<String, String>> records = new ArrayList<>();
    private final HttpServer server;
    private byte[] encryptionKey;

    public TelehealthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public TelehealthServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL to store as the app's telehealth URL (127.0.0.1: Patterns.WEB_URL refuses localhost). */
    public String getGatewayUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx";
    }

    /** The key of a site whose row asks for encryption; bodies marked aes-128 are decrypted with it. */
    public void setEncryptionKey(byte[] key) {
        encryptionKey = key;
    }

    public synchronized Account addAccount(String account, String password, String name, String meterId) {
        int n = accounts.size() + 1;
        Account a = new Account(account, password, "G" + (1000 + n), "P" + (1000 + n), name, meterId);
        accounts.put(account, a);
        return a;
    }

    public synchronized Account getAccount(String account) {
        return accounts.get(account);
    }

    public synchronized List<Map<String, String>> getRecords() {
        return new ArrayList<>(records);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        try {
            if (path.endsWith("WS_DataInterchangeService.asmx")) {
                reply = soap(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("GatewayAPI.aspx")) {
                boolean encrypted = "aes-128".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-encryption"));
                String text = encrypted ? new String(aes(Cipher.DECRYPT_MODE, body), StandardCharsets.US_ASCII).replace("\0", "")
                        : new String(body, StandardCharsets.US_ASCII);
                reply = gateway(text).getBytes(StandardCharsets.US_ASCII);
                if (encrypted) {
                    reply = aes(Cipher.ENCRYPT_MODE, reply);
                }
            } else {
                status = 404;
                reply = "Not found".getBytes(StandardCharsets.US_ASCII);
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** One record upload: "CODE\r\nGroupID\r\nPatientID\r\nDataSysID\r\n", or 2002 for an unmapped device. */
    private synchronized String gateway(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : body.split("\r\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        Account owner = null;
        for (Account a : accounts.values()) {
            boolean byIds = a.patientId.equals(fields.get("PatientID")) && a.groupId.equals(fields.get("GroupID"));
            if (!a.withdrawn && (byIds || (a.meterId != null && a.meterId.equals(fields.get("DeviceID"))))) {
                owner = a;
            }
        }
        if (owner == null) {
            return "2002\r\n";
        }
        Map<String, String> record = null;
        if ("ModifyData".equals(fields.get("FunctionName"))) {
            for (Map<String, String> r : records) {
                if (r.get("DataSysID").equals(fields.get("DataSysID"))) {
                    record = r;
                }
            }
            if (record == null) {
                return "2001\r\n";
            }
            record.putAll(fields);
        } else {
            record = new LinkedHashMap<>(fields);
            record.put("DataSysID", String.valueOf(records.size() + 1));
            records.add(record);
        }
        record.put("GroupID", owner.groupId);
        record.put("PatientID", owner.patientId);
        return "2000\r\n" + owner.groupId + "\r\n" + owner.patientId + "\r\n" + record.get("DataSysID") + "\r\n";
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(encryptionKey, "AES"));
        int padded = (data.length + 15) / 16 * 16;
        return cipher.doFinal(Arrays.copyOf(data, padded));
    }

    /** One DataInterchange call: the command's result document, escaped inside DataInterchangeResult. */
    private synchronized String soap(String envelope) throws Exception {
        Document request = parse(envelope);
        String command = text(request.getDocumentElement(), "iCMDType");
        Element data = parse(text(request.getDocumentElement(), "iData")).getDocumentElement();
        Map<String, String> result = new LinkedHashMap<>();
        String root;
        String reData = null;
        Account account = accounts.get(text(data, "Account"));
        boolean signedIn = account != null && account.password.equals(text(data, "Password")) && !account.withdrawn;
        switch (command) {
            case "A0001": {
                root = "AddNewResult";
                String login = text(data, "PAcct");
                if (!groupSignedIn(data)) {
                    result.put("ReCode", "02");
                    result.put("ReMsg", "Wrong group account or password");
                } else if (login.isEmpty() || accounts.containsKey(login)) {
                    result.put("ReCode", "01");
                    result.put("ReMsg", "Account already exists");
                } else {
                    Account added = addAccount(login, text(data, "PPwd"), (text(data, "PFName") + " " + text(data, "PLName")).trim(), text(data, "PSAID"));
                    added.group = text(data, "Account");
                    result.put("ReCode", "00");
                    result.put("ReMsg", "OK");
                    result.put("Caregiver", added.groupId);
                    result.put("CName", added.name.isEmpty() ? added.account : added.name);
                }
                break;
            }
            case "A0005": {
                // A caregiver for the case the same group registered last.
                root = "AddNewResult";
                Account patient = null;
                for (Account a : accounts.values()) {
                    if (a.group.equals(text(data, "Account"))) {
                        patient = a;
                    }
                }
                if (groupSignedIn(data) && patient != null && !text(data, "CAcct").isEmpty()) {
                    patient.caregiver = text(data, "CAcct");
                    result.put("ReCode", "00");
                    result.put("ReMsg", "OK");
                    result.put("Caregiver", patient.caregiver);
                    result.put("CName", text(data, "CName").isEmpty() ? patient.caregiver : text(data, "CName"));
                } else {
                    result.put("ReCode", "02");
                    result.put("ReMsg", "Wrong account or password");
                }
                break;
            }
            case "Q0009":
                root = "QueryResult";
                // The app reads the leaves under QueryResult twice (as children, then flattened)
                // and appends the Acct* values, so they sit one level down, in <Acct>.
                if (account != null && account.withdrawn && account.password.equals(text(data, "Password"))) {
                    result.put("ReCode", "00");
                    reData = "<Acct><AcctWithdraw>W</AcctWithdraw></Acct>";
                } else if (signedIn) {
                    result.put("ReCode", "00");
                    result.put("ReMsg", "OK");
                    reData = "<Acct><AcctGID>" + escape(account.groupId) + "</AcctGID><AcctPID>"
                            + escape(account.patientId) + "</AcctPID></Acct>";
                } else if (account != null) {
                    result.put("ReCode", "42");
                    result.put("ReMsg", "Wrong password");
                } else {
                    result.put("ReCode", "41");
                    result.put("ReMsg", "No such account");
                }
                break;
            case "F0001":
                root = "FunctionResult";
                if (signedIn) {
                    account.withdrawn = true;
                    result.put("ReCode", "00");
                    result.put("ReMsg", "OK");
                } else {
                    result.put("ReCode", "02");
                    result.put("ReMsg", "Wrong account or password");
                }
                break;
            case "Q0001":
                root = "QueryResult";
                if (signedIn) {
                    result.put("ReCode", "00");
                    result.put("ReMsg", "OK");
                    reData = history(account, text(data, "QSDate"), text(data, "QEDate"));
                } else {
                    result.put("ReCode", "02");
                    result.put("ReMsg", "Wrong account or password");
                }
                break;
            default:
                root = "FunctionResult";
                result.put("ReCode", "99");
                result.put("ReMsg", "Unknown command");
        }
        StringBuilder inner = new StringBuilder("<" + root + ">");
        for (Map.Entry<String, String> e : result.entrySet()) {
            element(inner, e.getKey(), e.getValue());
        }
        if (reData != null) {
            inner.append(reData);
        }
        inner.append("</").append(root).append(">");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<DataInterchangeResponse xmlns=\"http://www.soapservice.example/\"><DataInterchangeResult>"
                + escape(inner.toString())
                + "</DataInterchangeResult></DataInterchangeResponse></soap:Body></soap:Envelope>";
    }

    /** The account's stored records measured within [from, to] (yyyy/MM/dd, whole days), as ReData. */
    private String history(Account account, String from, String to) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> r : records) {
            if (!account.patientId.equals(r.get("PatientID")) || !r.containsKey("Year")) {
                continue;
            }
            String day = r.get("Year") + "/" + r.get("Month") + "/" + r.get("Day");
            if (day.compareTo(from) < 0 || day.compareTo(to) > 0) {
                continue;
            }
            sb.append("<MData>");
            element(sb, "MDataID", r.get("DataSysID"));
            element(sb, "MDateTime", day + " " + r.get("Hour") + ":" + r.get("Minute") + ":" + r.get("Second"));
            element(sb, "MType", r.get("DataType"));
            // the slot of an uploaded meal (Value4 1 before, 2 after): the gateway keeps 2, 4, 6 for
            // before and 3, 5, 7 for after breakfast, lunch and dinner, 0 for none
            String meal = r.get("Value4");
            element(sb, "MSlot", "1".equals(meal) ? "2" : "2".equals(meal) ? "3" : "0");
            for (int i = 1; i <= 3; i++) {
                element(sb, "MValue" + i, r.containsKey("Value" + i) ? r.get("Value" + i) : "0");
            }
            if (r.containsKey("Note")) {
                element(sb, "MNote", new String(Base64.getDecoder().decode(r.get("Note")), StandardCharsets.UTF_8));
            }
            if (r.containsKey("Value11")) {
                for (int i = 4; i <= 10; i++) {
                    element(sb, "MValue" + i, r.get("Value" + (i + 1)));
                }
            }
            sb.append("</MData>");
        }
        return sb.length() == 0 ? null : "<ReData>" + sb + "</ReData>";
    }

    /** Appends an element; an empty value is left out, since the app can't read empty elements. */
    private static void element(StringBuilder sb, String name, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    /** A group account signs in with the password it first came with. */
    private boolean groupSignedIn(Element data) {
        String group = text(data, "Account");
        String password = text(data, "Password");
        return !group.isEmpty() && password.equals(groups.computeIfAbsent(group, g -> password));
    }

    private static String text(Element root, String tag) {
        NodeList list = root.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in on its own until stopped, printing the URL to give the app. */
    public static void main(String[] args) throws Exception {
        TelehealthServer server = new TelehealthServer().start();
        System.out.println("Telehealth stand-in: " + server.getGatewayUrl());
        Thread.currentThread().join();
    }
}
