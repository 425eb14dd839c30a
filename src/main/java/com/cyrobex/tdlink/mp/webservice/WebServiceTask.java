/*
 * Sends one SOAP request to the data-interchange service in the background and reduces the reply
 * to a flat string. The constructor derives the endpoint from a stored preference. doInBackground
 * picks the HTTPS or plain HTTP path by the URL's scheme, and both paths hand the status code and
 * body to parseResponse. That method yields either "name=value;..." text taken from the reply's
 * result element or an "Error:TYPE[:detail]" string, and stores it in the result field.
 * onPostExecute passes that field, not the returned string, to the listener along with the
 * callback id and operation code.
 */
package com.cyrobex.tdlink.mp.webservice;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrobex.tdlink.mp.callback.ValueCallback;
import com.cyrobex.tdlink.mp.data.UploadManager;
import com.cyrobex.tdlink.mp.util.HttpClientFactory;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebServiceTask extends AsyncTask<String, Integer, String> {

	private final String endpointUrl;
	private final String operationName;
	private final String operationCode;
	private final String requestBody;
	private final ValueCallback listener;
	private final String callbackId;
	/**
	 * Set on every error path, but on success only when the parsed text is not empty, so an empty
	 * result leaves it null.
	 */
	private Object result;

	protected String postSoap(String... strings) throws IOException {
		BasicHttpParams httpParams = new BasicHttpParams();
		// A connection may take up to 120 seconds to open, and each read may wait up to 10
		// seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpPost httpPost = new HttpPost(endpointUrl + "?op=" + operationName);

		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(requestBody.getBytes());
		byteArrayEntity.setContentType("application/soap+xml; charset=utf-8");
		httpPost.setEntity(byteArrayEntity);

		HttpClient httpClient = HttpClientFactory.createClient(httpParams);

		// The client is shut down once the reply is read, whichever way the call ends.
		try {
		HttpResponse httpResponse = null;
		try {
			// Every failure to get a response, not only a timeout, is reported as
			// ERROR_CONNECTION_TIMEOUT.
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {
			String err = String.format("%s:%s", "Error", "ERROR_CONNECTION_TIMEOUT");
			result = err;
			return err;
		}

		String shortResponseBody = "";
		String responseBody = "";
		try {
			// Only bodies whose declared length is 1 to 4 bytes are read here; an unknown length
			// of -1 or a longer body skips this and is read as text below.
			if (httpResponse.getEntity().getContentLength() > 0 && httpResponse.getEntity().getContentLength() <= 4) {
				BufferedInputStream response = new BufferedInputStream(httpResponse.getEntity().getContent());
				ByteArrayBuffer contentBuffer = new ByteArrayBuffer(4);
				int dataByte;
				while ((dataByte = response.read()) != -1) {
					contentBuffer.append((byte) dataByte);
				}
				shortResponseBody = new String(contentBuffer.toByteArray());
			}
		} catch (Exception e) {
			String err = String.format("%s:%s", "Error", "ERROR_CONNECTION_TIMEOUT");
			result = err;
			return err;
		}
		// A short body has already drained the entity stream, so it is reused instead of reading
		// the entity again.
		responseBody = shortResponseBody.length() > 0 ? shortResponseBody : EntityUtils.toString(httpResponse.getEntity());

		return parseResponse(httpResponse.getStatusLine().getStatusCode(), shortResponseBody, responseBody);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	protected String postSoapHttps(boolean isSelfSigned, String... strings) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		final URL url = new URL(endpointUrl + "?op=" + operationName);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null managers make the context use the platform's default key and trust managers.
		sslContext.init(null, null, new SecureRandom());

		// This verifier is set on this connection only; a browser-compatible check still matches
		// the certificate names against the host.
		final HostnameVerifier defaultVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				// Both checks must pass; a hostname that differs from the URL's host only in
				// letter case still matches.
				return url.getHost().toLowerCase(Locale.US).equals(hostname.toLowerCase(Locale.US)) && defaultVerifier.verify(hostname, session);
			}
		};

		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(hostnameVerifier);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
		connection.setConnectTimeout(120000);
		// The read timeout here is 5 seconds, against 10 on the plain HTTP path.
		connection.setReadTimeout(5000);

		// Send request
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		// The body is written as UTF-8 bytes, matching the declared charset.
		wr.write(requestBody.getBytes("UTF-8"));
		wr.flush();
		wr.close();

		int statusCode;
		String responseBody;
		try {
			statusCode = connection.getResponseCode();

			// Get Response
			InputStream rawStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (rawStream == null) {
				rawStream = new ByteArrayInputStream(new byte[0]);
			}
			InputStream responseStream = new BufferedInputStream(rawStream);
			BufferedReader rd = new BufferedReader(new InputStreamReader(responseStream));
			try {
				StringBuilder responseStringBuilder = new StringBuilder();
				String line;
				// readLine drops line endings and a CRLF is added after each line, so a one-line
				// body "ab" becomes "ab\r\n", four characters.
				while ((line = rd.readLine()) != null) {
					responseStringBuilder.append(line);
					responseStringBuilder.append("\r\n");
				}
				responseBody = responseStringBuilder.toString();
			} finally {
				rd.close();
				responseStream.close();
			}
		} finally {
			connection.disconnect();
		}

		String shortResponseBody = "";
		// The limit counts the added CRLF, so only a one-line body of at most two characters
		// counts as short here, while the plain HTTP path allows up to four raw bytes.
		if (responseBody.length() > 0 && responseBody.length() <= 4) {
			shortResponseBody = responseBody;
		}

		return parseResponse(statusCode, shortResponseBody, responseBody);
	}

	/**
	 * The reply is parsed twice: first the envelope, then the text of its first
	 * DataInterchangeResult, which is itself XML. Any exception in either parse or in the lookups,
	 * such as a missing element, becomes ERROR_XML_PARSE. A failed status check gives
	 * ERROR_RESPONSE_CODE with the short body, or with the status code when no short body was
	 * read.
	 */
	private String parseResponse(int statusCode, String shortResponseBody, String responseBody) {
		String ret = "";
		if (UploadManager.isUploadSuccess(statusCode, shortResponseBody, true)) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Do not resolve external entities in server responses
				builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				InputSource inputSource = new InputSource();
				inputSource.setCharacterStream(new StringReader(responseBody));
				Document doc = builder.parse(inputSource);

				String dataInterchangeResult = doc.getElementsByTagName("DataInterchangeResult").item(0).getChildNodes().item(0).getNodeValue();

				factory = DocumentBuilderFactory.newInstance();
				factory.newDocumentBuilder();
				inputSource = new InputSource();
				inputSource.setCharacterStream(new StringReader(dataInterchangeResult));
				// Reuses the first builder, so its entity resolver also covers the inner document.
				doc = builder.parse(inputSource);

				// Codes starting with Q, A or F read QueryResult, AddNewResult or FunctionResult;
				// any other prefix yields an empty string.
				if (operationCode.startsWith("Q")) {
					NodeList queryResultList = doc.getElementsByTagName("QueryResult");
					for (int n = 0; n < doc.getElementsByTagName("QueryResult").item(0).getChildNodes().getLength(); n++) {
						// Each direct child becomes "name=value;"; whitespace between elements
						// shows up as "#text=" entries, since a text node has no children.
						ret += String.format("%s=%s;", doc.getElementsByTagName("QueryResult").item(0).getChildNodes().item(n).getNodeName(), firstChildValue(doc.getElementsByTagName("QueryResult").item(0).getChildNodes().item(n)));
					}
					// When QueryResult has several children, flattenNodes walks them again, so a
					// leaf directly under QueryResult appears twice and nested leaves appear once.
					ret = flattenNodes(queryResultList.item(0), ret);
				} else if (operationCode.startsWith("A")) {
					doc.getElementsByTagName("AddNewResult");
					for (int n = 0; n < doc.getElementsByTagName("AddNewResult").item(0).getChildNodes().getLength(); n++) {
						ret += String.format("%s=%s;", doc.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(n).getNodeName(), firstChildValue(doc.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(n)));
					}
				} else if (operationCode.startsWith("F")) {
					doc.getElementsByTagName("FunctionResult");
					for (int n = 0; n < doc.getElementsByTagName("FunctionResult").item(0).getChildNodes().getLength(); n++) {
						ret += String.format("%s=%s;", doc.getElementsByTagName("FunctionResult").item(0).getChildNodes().item(n).getNodeName(), firstChildValue(doc.getElementsByTagName("FunctionResult").item(0).getChildNodes().item(n)));
					}
				}

				// Drops the trailing ';'. On success, result is assigned only here, so an empty
				// string is returned without setting it.
				if (ret.endsWith(";")) {
					ret = ret.substring(0, ret.length() - 1);
					result = ret;
				}
				return ret;
			} catch (Exception e) {
				ret = String.format("%s:%s", "Error", "ERROR_XML_PARSE");
			}
		} else {
			if (shortResponseBody.length() > 0) {
				ret = String.format("%s:%s:%s", "Error", "ERROR_RESPONSE_CODE", shortResponseBody);
			} else {
				ret = String.format("%s:%s:%s", "Error", "ERROR_RESPONSE_CODE", statusCode);
			}
		}
		result = ret;
		return ret;
	}

	/**
	 * Returns "" for a childless node and the first child's value otherwise; an element child has
	 * a null value, which String.format prints as "null", e.g. a wrapper element gives
	 * "Meter=null".
	 */
	private String firstChildValue(Node node) {
		Node child = node.getChildNodes().item(0);
		return child == null ? "" : child.getNodeValue();
	}

	/**
	 * Depth-first: a node with several children recurses into each one, and a node with a single
	 * child emits "name=value;" from that child and then descends into it. For example,
	 * <A><B>1</B><C>2</C></A> gives "B=1;C=2;", while <A><B>1</B></A> gives "A=;B=1;".
	 */
	private String flattenNodes(Node node, String s) {
		if (node == null || node.getChildNodes().getLength() <= 0) {
			return s;
		}

		if (node.getChildNodes().getLength() > 1) {
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				s = flattenNodes(node.getChildNodes().item(i), s);
			}
		} else {
			String key = node.getNodeName();
			Node child = node.getChildNodes().item(0);
			String value = child.getNodeValue();
			s += String.format("%s=%s;", key, value == null ? "" : value);
			if (child.getChildNodes().getLength() > 0) {
				s = flattenNodes(child, s);
			}
		}
		return s;
	}

	public WebServiceTask(Context context, String callbackId, String operationName, String operationCode, String requestBody, ValueCallback listener, boolean isDuplicated, boolean isHighFrequency) {
		String rawURL = PreferenceUtils.getPreference(context, "TEMP_TELEHEALTH_URL", "").toString();
		// Everything from "/DeliverData" on is cut from the stored URL before the service path is
		// appended. An empty preference leaves only the path, which fails in doInBackground as a
		// malformed URL and is reported as ERROR_CONNECTION_TIMEOUT.
		if (rawURL.contains("/DeliverData")) {
			rawURL = rawURL.substring(0, rawURL.indexOf("/DeliverData"));
		}
		this.callbackId = callbackId;
		this.operationCode = operationCode;
		this.requestBody = requestBody;
		this.operationName = operationName;
		this.endpointUrl = rawURL + "/WebService/WS_DataInterchangeService.asmx";
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... strings) {
		try {
			URL url = new URL(endpointUrl);
			// The scheme test ignores letter case; only https takes the HttpsURLConnection path.
			if (url.getProtocol().toLowerCase(Locale.US).equals("https")) {
				return postSoapHttps(true, strings);
			}
			return postSoap(strings);
		} catch (Exception e) {
			String err = String.format("%s:%s", "Error", "ERROR_CONNECTION_TIMEOUT");
			result = err;
			return err;
		}
	}

	@Override
	protected void onPostExecute(String s) {
		// Runs on the UI thread after doInBackground and hands over the result field, which is
		// null when a successful parse produced no fields.
		if (listener != null) {
			listener.notifyValue(callbackId, operationCode, result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			listener.notifyValues(callbackId, operationCode, values);
		}
	}
}
