/*
 * Uploads locally stored measurement records to a telehealth server and writes the server-assigned
 * ids back to the local database. startUpload reads the pending records, clears the no-mapping
 * list and picks the plain HTTP path (Apache HttpClient, with optional AES-128 bodies) or the
 * HTTPS path (HttpsURLConnection) from the URL's protocol. Both paths turn each record into a
 * CRLF-separated key=value body with buildRecordParams, post it, parse the reply lines, judge the
 * reply with isUploadSuccess and report progress and a final status to the caller's Handler.
 * buildRecordParams leaves per-record state in instance fields that the upload loops read right
 * after each call, so records must be handled one at a time on one instance.
 */
package com.cyrobex.tdlink.mp.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.IntervalHours;
import com.cyrobex.tdlink.mp.common.MeasureTiming;
import com.cyrobex.tdlink.mp.common.UploadResult;
import com.cyrobex.tdlink.mp.common.ServerResponseCode;
import com.cyrobex.tdlink.mp.dao.HealthSystemUrlDao;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.exception.CodedException;
import com.cyrobex.tdlink.mp.entity.SecurityInfo;
import com.cyrobex.tdlink.mp.util.AesUtils;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.HttpClientFactory;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.util.TlsSocketFactory;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import app.model.MeasureType;
import app.model.MeasurementType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class UploadManager {
	/**
	 * Both DAOs are built over the same database handle passed to the constructor.
	 */
	private MedicalRecordDao recordDao;
	private HealthSystemUrlDao urlDao;
	/**
	 * Keys of devices whose upload got the NoMappingAccount reply; later records with a matching
	 * key are not sent, and a non-empty list ends the run with a CodedException. startUpload
	 * creates or clears it first, so the upload methods need startUpload to have run.
	 */
	public List<String> noMappingKeys;
	/**
	 * Shared sentinel returned by buildRecordParams for records that must be skipped; callers test
	 * for it by reference, so it must stay this one instance.
	 */
	private static List emptyList = Collections.emptyList();
	/**
	 * Set by each buildRecordParams call to whether the record is a ModifyData record, and read by
	 * the upload loop for that same record.
	 */
	private boolean isModifyMode = false;
	/**
	 * The record's own group and patient ids from a ModifyData record, kept before any fallback to
	 * preferences, and restored after a reply that lacks the id lines.
	 */
	private String savedGroupId = "";
    private String savedPatientId = "";
	
	public UploadManager(SQLiteDatabase db) {
		recordDao = new MedicalRecordDao(db);
		urlDao = new HealthSystemUrlDao(db);
	}	
		
	/**
	 * Reads the five daily time settings from preferences, falling back to fixed clock times such
	 * as "07:00" for getting up, and returns them as strings keyed by the preference name.
	 */
	public static Map<String, String> getTimeSettings(Context context) {
		Map<String, String> timeSettings = new HashMap<String, String>();
		timeSettings.put("GET_UP_TIME",
				String.valueOf(PreferenceUtils.getPreference(context, "GET_UP_TIME", "07:00")));
		timeSettings.put("BREAKFAST_TIME",
				String.valueOf(PreferenceUtils.getPreference(context, "BREAKFAST_TIME", "08:00")));
		timeSettings.put("LUNCH_TIME",
				String.valueOf(PreferenceUtils.getPreference(context, "LUNCH_TIME", "12:00")));
		timeSettings.put("DINNER_TIME",
				String.valueOf(PreferenceUtils.getPreference(context, "DINNER_TIME", "18:00")));
		timeSettings.put("SLEEP_TIME",
				String.valueOf(PreferenceUtils.getPreference(context, "SLEEP_TIME", "23:00")));
		return timeSettings;
	}

    /**
     * Builds the request body for one record and returns [body, groupId, patientId, dataSysId,
     * deviceId, deviceType, SN] in that order, which the callers read by index. It also resets and
     * then sets isModifyMode and the saved ids.
     */
    private List<Object> buildRecordParams(String uploadURL, Context context,
										   Object[] record, String RETURN,
										   String gatewayType, String gatewayId) {
		List<Object> params = new ArrayList<Object>();
        // Reset per record so values from the previous record never leak into this one.
        isModifyMode = false;
        String functionName = "AddNewData";
		String dataSysId = "";
		String patientId = PreferenceUtils.getPreference(context, "USERID", "").toString();
		String groupId = PreferenceUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "").toString();
        // reset
        savedGroupId = "";
        savedPatientId = "";
        // Unless the upload URL contains one of two fixed server addresses, the logged-in ids are
        // cleared here and only a ModifyData record's own ids can be sent.
        if(!(uploadURL.contains("https://upload-server.example/"))
                && !(uploadURL.contains("http://203.0.113.23/sandbox"))){
			groupId = "";
			patientId = "";
		}

		// A record whose field 11 is 2 is an edit of data already on the server: the body becomes
		// ModifyData with the server data id and the ids stored in the record, falling back to the
		// logged-in ids when the stored group id is empty.
		if(Integer.valueOf(record[11].toString()) == 2){
			functionName = "ModifyData";
			dataSysId = record[13].toString();
			groupId = record[14].toString();
			patientId = record[15].toString();
            isModifyMode = true;
            savedPatientId = patientId;
            savedGroupId = groupId;
			if(TextUtils.isEmpty(groupId)){
				groupId = PreferenceUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "").toString();
				patientId = PreferenceUtils.getPreference(context, "USERID", "").toString();
			}
		}
		
		// Field 18 holds extra body-composition values after a "~"; only when there are exactly
		// two parts is the second split on "-" and mapped by position, e.g. "x~1-2.5-3-4-5-6-7"
		// gives value7=1, value6=2.5, value11=3, value5=4, value8=5, value9=6, value10=7.
		String items[] = record[18].toString().split("~");
		float value5 = 0;
		float value6 = 0.0F;
		float value7 = 0;
		float value8 = 0;
		float value9 = 0;
		float value10 = 0;
		float value11 = 0.0F;
		if(items.length == 2){
			String childDatas[] = items[1].split("-");
			// Commas are turned into dots first so values written with a decimal comma, such as
			// "72,5", parse as 72.5.
			value5 = (float)Float.valueOf(String.valueOf(childDatas[3].toString().replace(",", ".")));
			value6 = (float)Float.valueOf(String.valueOf(childDatas[1].toString().replace(",", ".")));
			value7 = (float)Integer.valueOf(String.valueOf(childDatas[0].toString().replace(",", "."))).intValue();
			value8 = (float)Float.parseFloat(String.valueOf(childDatas[4].toString().replace(",", ".")));
			value9 = (float)Integer.valueOf(String.valueOf(childDatas[5].toString().replace(",", "."))).intValue();
			value10 = (float)Integer.valueOf(String.valueOf(childDatas[6].toString().replace(",", "."))).intValue();
			value11 = (float)Float.valueOf(String.valueOf(childDatas[2].toString().replace(",", "."))).floatValue();
		}

		// Fixed record layout: 0 serial number, 1 data type, 2 time in milliseconds, 3 to 7
		// measured values, 8 period, 9 device type, 10 device id, 16 extension id, 17 note.
		int SN = Integer.parseInt(String.valueOf(record[0]));
		int dataType = Integer.parseInt(String.valueOf(record[1]));
		// Child thermometer readings are sent under the forehead temperature type code.
		if(dataType == MeasureType.Children.getCode()){
			dataType = MeasureType.ForHead.getCode();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(String.valueOf(record[2])));
		float value1 = Float.parseFloat(String.valueOf(record[3]));
		float value2 = Float.parseFloat(String.valueOf(record[4]));
		float value3 = Float.parseFloat(String.valueOf(record[5]));
        int value4 = Integer.parseInt(String.valueOf(record[6]));
		int value5User = Integer.parseInt(String.valueOf(record[7]));
		int mesPeriod = Integer.parseInt(String.valueOf(record[8]));
		String deviceType = String.valueOf(record[9]);
		String deviceId = String.valueOf(record[10]);
		int extensionId = Integer.parseInt(String.valueOf(record[16]));
		StringBuilder sb = new StringBuilder();
        // Every line of the body ends with RETURN, which startUpload sets to CRLF; the server
        // reply is split on the same separator.
        sb.append("GatewayType=").append(gatewayType).append(RETURN);
        sb.append("GatewayID=").append(gatewayId).append(RETURN);
        sb.append("DeviceType=").append(deviceType).append(RETURN);
        sb.append("DeviceID=").append(deviceId).append(RETURN);
        String note = (String)record[17];
        if(note != null){
            // The note is Base64-encoded without line wrapping so that any line breaks in it
            // cannot split the key=value lines of the body.
            note = Base64.encodeToString(note.getBytes(), Base64.NO_WRAP);
            sb.append("Note=").append(note).append(RETURN);
        }

		// GroupID and PatientID go in here only for ModifyData; for AddNewData the upload loops
		// append them later from their own ids.
		if(functionName.equals("ModifyData") && !TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(patientId)){
			sb.append("GroupID=").append(groupId).append(RETURN);
			sb.append("PatientID=").append(patientId).append(RETURN);
		}
		sb.append("FunctionName=").append(functionName).append(RETURN);
		if(!TextUtils.isEmpty(dataSysId)){
			sb.append("DataSysID=").append(dataSysId).append(RETURN);
		}
		
		// Calendar months are zero-based, hence the +1; fields are zero-padded to two digits, so
		// March 5 at 9:07:03 gives Month=03, Day=05, Hour=09, Minute=07, Second=03.
		String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", cal.get(Calendar.DATE));
        String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", cal.get(Calendar.MINUTE));
        String second = String.format("%02d", cal.get(Calendar.SECOND));

        // Only new records carry the measurement time; a ModifyData body leaves the time out.
        if(!functionName.equals("ModifyData")) {
			sb.append("Year=").append(cal.get(Calendar.YEAR)).append(RETURN);
			sb.append("Month=").append(month).append(RETURN);
			sb.append("Day=").append(day).append(RETURN);
			sb.append("Hour=").append(hour).append(RETURN);
			sb.append("Minute=").append(minute).append(RETURN);
			sb.append("Second=").append(second).append(RETURN);
		}

        sb.append("DataType=").append(dataType).append(RETURN);
		if(dataType == MeasureType.BG.getCode()){
			if(mesPeriod == 0){
				IntervalHours hours = MeasureUtils.getTimeInterval((Float) PreferenceUtils.getPreference(context, "EAT_TIME", HealthRangeDefaults.defaultFloatOne));
				Map<String, String> timeSettingMaps = getTimeSettings(context);
				MeasurementType	measurementType = MeasurementType.QC;
				if(value4 == 0){
					measurementType = MeasurementType.General;
				}else if (value4 == 1){
					measurementType = MeasurementType.AC;
				}else if (value4 == 2){
					measurementType = MeasurementType.PC;
				}
				int timeSlot = MeasureUtils.getTimeSlot(measurementType, cal.getTimeInMillis(), timeSettingMaps, hours)[1];
				MeasureTiming.BeforeBreakfast.getCode();
			}
            // Blood glucose is sent as a truncated integer, so 105.8 is sent as Value1=105,
            // followed by the value from field 6 as Value4.
            sb.append("Value1=").append((int)value1).append(RETURN);
            sb.append("Value4=").append(value4).append(RETURN);
		}else if(dataType == MeasureType.BP.getCode()){
            // Blood pressure sends the first three values as integers, then field 7 as Value5 and
            // field 6 as Value6.
            sb.append("Value1=").append((int)value1).append(RETURN);
            sb.append("Value2=").append((int)value2).append(RETURN);
            sb.append("Value3=").append((int)value3).append(RETURN);
            sb.append("Value5=").append(value5User).append(RETURN);
            sb.append("Value6=").append(value4).append(RETURN);
		}else if(dataType == MeasureType.BodyWeight.getCode()){
            // Body weight sends all eleven values as floats, including those parsed from field 18,
            // which stay 0.0 when that field has no "~" part.
            sb.append("Value1=").append(value1).append(RETURN);
            sb.append("Value2=").append(value2).append(RETURN);
            sb.append("Value3=").append(value3).append(RETURN);
            sb.append("Value5=").append(value5).append(RETURN);
            sb.append("Value6=").append(value6).append(RETURN);
            sb.append("Value7=").append(value7).append(RETURN);
            sb.append("Value8=").append(value8).append(RETURN);
            sb.append("Value9=").append(value9).append(RETURN);
            sb.append("Value10=").append(value10).append(RETURN);
            sb.append("Value11=").append(value11).append(RETURN);
			// Except for device type "2551", the user number in field 7 is added to the extension
			// id, so extension 1 with user 2 is sent as 3.
			if(!deviceType.equals("2551")){
				extensionId += value5User;
			}
		}else if(dataType == MeasureType.SpO2.getCode()){
            sb.append("Value1=").append(value1).append(RETURN);
            sb.append("Value2=").append(value2).append(RETURN);
		}else if(
				dataType == MeasureType.Ear.getCode()
			||	dataType == MeasureType.ForHead.getCode()
			||	dataType == MeasureType.Rectal.getCode()
			||	dataType == MeasureType.Armpit.getCode()	
				){	
            sb.append("Value1=").append(value1).append(RETURN);
		}

		// The extension id is sent as NumberUtils.toHexByte of the possibly adjusted value; the
		// no-mapping key built by the upload loops uses the raw field 16 instead.
		String extensionIdString = NumberUtils.toHexByte(extensionId);
        sb.append("ExtensionID=").append(extensionIdString).append(RETURN);
		params.add(sb.toString());
		params.add(groupId);
		params.add(patientId);
		params.add(dataSysId);
		params.add(deviceId);
        params.add(deviceType);
		params.add(SN);
        Log.e("1111", params.toString());
        // A ModifyData record that still lacks a group, patient or data id after the fallback is
        // skipped by returning the shared sentinel instead of the list.
        if(isModifyMode && (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(patientId) || TextUtils.isEmpty(dataSysId))){
            return emptyList;
        }
        return params;
	}
	
	/**
	 * Sends each record with a new HttpClient, optionally AES-encrypting the body and decrypting
	 * the reply, then updates the database and reports progress. It ends by throwing on no-mapping
	 * replies or when every record failed, or by sending status 3, or 5 for an empty list.
	 */
	private void uploadOverHttp(Handler handler, Context context, final List<Object[]> list,
								final String uploadURL, final String RETURN,
								final String gatewayType, final String gatewayId,
								boolean isRegisted, byte[] secretKey, HttpParams httpParams,
                                String deviceId, String deviceType) throws Exception {
		HttpClient httpclient;
		HttpResponse httpResponse;
		int nextRecordNumber = 0;
		// With a login the preference ids are used for every record; without one the ids are taken
		// from each record's params below.
		String groupId = PreferenceUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "").toString();
		String patientId = PreferenceUtils.getPreference(context, "USERID", "").toString();
		boolean isLogin = (Boolean)PreferenceUtils.getPreference(context, "LOGIN_STATUS", false);
		if(!isLogin){
			groupId = "";
			patientId = "";
		}
		int resultStatus = 5; // nothing to upload
		if (list.size() > 0) {
			int failRecordCount = 0;
			for (Object[] record : list) {
				List<Object> params = buildRecordParams(uploadURL, context, record, RETURN, gatewayType, gatewayId);
				if(params == null || params == emptyList){
					continue;
				}
				String parameter = (String)params.get(0);
				if(!isLogin){
					groupId = (String)params.get(1);
					patientId = (String)params.get(2);
				}
				// New records get GroupID and PatientID appended only when both ids are known;
				// with an empty id the server receives none.
				if(parameter.toLowerCase(Locale.US).contains("addnewdata") && (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(patientId))){
					parameter += "GroupID=" + groupId + "\r\n" + "PatientID=" + patientId + "\r\n";
				}
                String dataSysId = (String)params.get(3);
				String _deviceId = (String)params.get(4);
                String _deviceType = (String)params.get(5);
				String returnData = "";
				int extensionId = Integer.parseInt(String.valueOf(record[16]));
				int SN = (Integer)params.get(6);
				// Records of a device already found to have no account mapping are skipped without
				// a request and without counting as a failure.
				if(!this.noMappingKeys.contains(_deviceId + ":" + extensionId)){
					Log.e("0911", parameter.toString());
					HttpPost httpRequest = new HttpPost(uploadURL);
					ByteArrayEntity byteArrayEntity;
					// For a URL whose security info marks it as connected, the body is AES-128
					// encrypted with that key and flagged by the x-encryption header, and the
					// reply is decrypted with the same key below.
					if(isRegisted){
						httpRequest.addHeader("x-encryption", "aes-128");
						byte[] byteAes128 = AesUtils.encrypt(secretKey, parameter.toString());
						byteArrayEntity = new ByteArrayEntity(byteAes128);
					}else{
						byteArrayEntity = new ByteArrayEntity(parameter.getBytes());
					}
					byteArrayEntity.setContentType("text/plain;charset=US-ASCII");
					httpRequest.setEntity(byteArrayEntity);
					// A new client per record; the finally block shuts down its connection manager
					// whether or not the request succeeds.
					httpclient = HttpClientFactory.createClient(httpParams);
					try {
					try {
						httpResponse = httpclient.execute(httpRequest);
					} catch (ConnectTimeoutException e) {
						// A connection timeout is thrown on out of the method, ending the whole
						// run rather than just this record.
						throw new ConnectTimeoutException();
					}
					HttpEntity responseEntity = httpResponse.getEntity();
					if(isRegisted){
						String result = AesUtils.decrypt(secretKey, EntityUtils.toByteArray(responseEntity));
						// The reply's first line is the return code; a four-line reply also
						// carries the group id, patient id and data id that are then saved with
						// the record.
						String[] result_array = result.split(RETURN);
						returnData = result_array[0].trim();
                        if(result_array.length == 4){
                            groupId = result_array[1].trim();
                            patientId = result_array[2].trim();
                            dataSysId = result_array[3].trim();
                        } else if(isModifyMode) {
                            groupId = savedGroupId;
                            patientId = savedPatientId;
                        }
					}else{						
						// The plain reply is read only when its declared length is at least 4
						// bytes; a shorter or unknown length leaves returnData empty, which
						// isUploadSuccess accepts only for gateway URLs.
						if (responseEntity.getContentLength() > 0 && httpResponse.getEntity().getContentLength() >= 4) {
							BufferedInputStream bufis = new BufferedInputStream(httpResponse.getEntity().getContent());
							ByteArrayBuffer baf = new ByteArrayBuffer(bufis.available());
							
							int curByte = bufis.read();
							while (curByte != -1) {
								baf.append((byte) curByte);
								curByte = bufis.read();
							}
							String result = new String(baf.toByteArray());
							String[] result_array = result.split(RETURN);
							returnData = "";
							try{
								// The first line must be an integer to be taken as the return
								// code; otherwise returnData stays empty, and with a 404 status
								// the run ends with UnknownHostException.
								Integer.parseInt(result_array[0]);
								returnData = result_array[0].trim();
                                if(result_array.length == 4){
                                    groupId = result_array[1].trim();
                                    patientId = result_array[2].trim();
                                    dataSysId = result_array[3].trim();
                                } else if(isModifyMode) {
                                    groupId = savedGroupId;
                                    patientId = savedPatientId;
                                }
                            }catch(NumberFormatException ex){
								if (httpResponse.getStatusLine().getStatusCode() == 404) {
									throw new UnknownHostException();
								}
							}
						}
					}
					
					// The URL counts as a gateway only when it equals one of
					// AppConstants.gatewayUrls, ignoring case.
					boolean isGatewayUrl = false;
          String lowerUploadURL = uploadURL.toLowerCase(Locale.US);
          for (String gatewayAddress : AppConstants.gatewayUrls) {
            if (lowerUploadURL.equals(gatewayAddress.toLowerCase(Locale.US))) {
              isGatewayUrl = true;
              break;
            }
          }
					
					if (isUploadSuccess(httpResponse.getStatusLine().getStatusCode(), returnData, isGatewayUrl)) {
                        // When the record came from a different device than the one stored, that
                        // device's id and type become the stored ones for later records.
                        if(!_deviceId.equals(deviceId)){
                            PreferenceUtils.setPreference(context, "DEVICE_ID", _deviceId);
                            PreferenceUtils.setPreference(context, "DEVICE_TYPE", _deviceType);
                            deviceId = _deviceId;
                        }
						// Stores the server's ids for the record with this serial number.
						recordDao.updateSyncIds(SN, dataSysId, groupId, patientId);
						nextRecordNumber++;
						if(nextRecordNumber > 0){
							Bundle bundle = new Bundle();
							// Progress message 2 carries the total and the number of records
							// processed so far, e.g. 3 of 5 after the third record sent; failed
							// records advance the count too.
							Message message = handler.obtainMessage(2);
							bundle.clear();
							bundle.putInt("UPLOAD_RECORD_SIZE", list.size());
							bundle.putInt("UPLOAD_RECORDS", nextRecordNumber);
							message.setData(bundle);
							handler.sendMessage(message);
						}
					}else{
						failRecordCount++;
						// A NoMappingAccount reply adds the device:extension key so the rest of
						// this device's records are skipped and the run ends with code 2002.
						if(returnData.equals(ServerResponseCode.NoMappingAccount.getCode())){
							if(!this.noMappingKeys.contains(_deviceId + ":" + extensionId))
							this.noMappingKeys.add(_deviceId + ":" + extensionId);
						}
						nextRecordNumber++;
						if(nextRecordNumber > 0){
							Bundle bundle = new Bundle();
							Message message = handler.obtainMessage(2);
							bundle.clear();
							bundle.putInt("UPLOAD_RECORD_SIZE", list.size());
							bundle.putInt("UPLOAD_RECORDS", nextRecordNumber);
							message.setData(bundle);
							handler.sendMessage(message);
						}
					}
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
				}
			}

			// Since startUpload clears the list first, any key here came from this run; the
			// message lists each key on its own line after the localized header.
			if(this.noMappingKeys != null && this.noMappingKeys.size() > 0){
				StringBuffer sb = new StringBuffer();
				sb.append(context.getResources().getString(R.string.upload_message_no_mapping_result2)).append(RETURN);
				for(String item : this.noMappingKeys){
					sb.append(item).append(RETURN);
				}
				throw new CodedException(sb.toString(), 2002, "");
			}
			
			// Only records actually sent count as failures, so if 3 records are read, 1 is skipped
			// and 2 fail, the counts differ and the run reports status 3.
			if (failRecordCount == list.size()) {
				throw new Exception();
			}else {
				resultStatus = 3;
			}
		}
		handler.sendEmptyMessage(resultStatus);
	}
	
	/**
	 * Sends each record with HttpsURLConnection and handles replies like uploadOverHttp, but keys
	 * the no-mapping list by device id alone and has no encryption. Status 3 is sent only when at
	 * least one record was processed, status 5 otherwise.
	 */
	private void uploadOverHttps(Handler handler, Context context, List<Object[]> list,
								 final String uploadURL, String RETURN,
								 String gatewayType, String gatewayId,
                                 String deviceId, String deviceType) throws Exception {
		// These defaults apply to every HttpsURLConnection the process opens after this call, not
		// only to the ones opened here.
		HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
		// accept only the hosts of the known gateways and of the upload URL
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				// The standard browser-compatible hostname check must pass first; a gateway entry
				// that is not a valid URL is ignored and the next one is tried.
				if (!org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session)) {
					return false;
				}
				for(String gatewayUrl : AppConstants.gatewayUrls){
					try {
						if (new URL(gatewayUrl).getHost()
								.toLowerCase(Locale.US)
								.equals(hostname.toLowerCase(Locale.US))) {
							return true;
						}
					} catch (Exception e) {}
				}
				try {
					if (new URL(uploadURL).getHost()
							.toLowerCase(Locale.US)
							.equals(hostname.toLowerCase(Locale.US))) {
						return true;
					}
				} catch (Exception e) {}
				
				return false;
			}
		});

		int resultStatus = 5;
		String groupId = PreferenceUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "").toString();
        String patientId = PreferenceUtils.getPreference(context, "USERID", "").toString();
		boolean isLogin = (Boolean)PreferenceUtils.getPreference(context, "LOGIN_STATUS", false);
		if(!isLogin){
            groupId = "";
            patientId = "";
		}
		int nextRecordNumber = 0;
		if (list.size() > 0) {
			int failRecordCount = 0;
			for (Object[] record : list) {
				List<Object> params = buildRecordParams(uploadURL, context, record, RETURN, gatewayType, gatewayId);
                if(params == null || params == emptyList){
                    continue;
                }
				String parameter = (String)params.get(0);
				if(!isLogin){
                    groupId = (String) params.get(1);
                    patientId = (String) params.get(2);
				}
                if(parameter.toLowerCase(Locale.US).contains("addnewdata")
						&& (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(patientId))){
					parameter += "GroupID=" + groupId + "\r\n" + "PatientID=" + patientId + "\r\n";
				}
                String dataSysId = (String)params.get(3);
				String _deviceId = (String)params.get(4);
                String _deviceType = (String)params.get(5);
                if(!(_deviceId == "null" || _deviceType == "null") || isModifyMode){
                    String returnData = "";
                    int SN = (Integer)params.get(6);
                    // Here the no-mapping key is the device id alone, so all extensions of a
                    // listed device are skipped.
                    if (!this.noMappingKeys.contains(_deviceId)) {
                        URL url = new URL(uploadURL);

                        SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                        sslcontext.init(null, null, new java.security.SecureRandom());
                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                        conn.setSSLSocketFactory(sslcontext.getSocketFactory());
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Cache-Control", "no-cache");
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");
                        Configuration config = context.getResources().getConfiguration();
                        Locale loc = config.locale;
                        // Connecting may take up to 120 seconds when the device locale's country
                        // matches Locale.TAIWAN's, 30 seconds otherwise; reads time out after 5
                        // seconds.
                        if (loc.getCountry().equals(Locale.TAIWAN.getCountry()))
                            conn.setConnectTimeout(120000);
                        else
                            conn.setConnectTimeout(30000);
                        conn.setReadTimeout(5000);
                        String result;
                        int responseCode;
                        try {
                        // writeBytes sends only the low byte of each character, which matches the
                        // US-ASCII content type set above.
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        dos.writeBytes(parameter);

                        dos.flush();
                        dos.close();

                        responseCode = conn.getResponseCode();
                        InputStream is = new BufferedInputStream(conn.getInputStream());
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        // readLine drops line ends, so each line is rejoined with RETURN so the
                        // reply splits the same way as on the HTTP path.
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append(RETURN);
                        }
                        br.close();
                        result = sb.toString();
                        is.close();
                        responseCode = conn.getResponseCode();
                        } finally {
                            // The connection is closed even when writing or reading throws; such
                            // exceptions leave the method and end the run.
                            conn.disconnect();
                        }
                        String[] result_array = result.split(RETURN);
                        returnData = "";
                        try {
                            Integer.parseInt(result_array[0]);
                            returnData = result_array[0].trim();
                            if (result_array.length == 4) {
                                groupId = result_array[1].trim();
                                patientId = result_array[2].trim();
                                dataSysId = result_array[3].trim();
                            } else if (isModifyMode) {
                                groupId = savedGroupId;
                                patientId = savedPatientId;
                            }
                        } catch (NumberFormatException ex) {
                            // A first line that is not a number leaves returnData empty; together
                            // with a 404 status it ends the run with UnknownHostException.
                            if (responseCode == 404) {
                                throw new UnknownHostException();
                            }
                        }

                        boolean isGatewayUrl = false;
                        String lowerUploadURL = uploadURL.toLowerCase(Locale.US);
                        for (String gatewayAddress : AppConstants.gatewayUrls) {
                            if (lowerUploadURL.equals(gatewayAddress.toLowerCase(Locale.US))) {
                                isGatewayUrl = true;
                                break;
                            }
                        }

                        // Success and failure both advance the progress count and send message 2,
                        // as on the HTTP path.
                        if (isUploadSuccess(responseCode, returnData, isGatewayUrl)) {
                            if (!_deviceId.equals(deviceId)) {
                                PreferenceUtils.setPreference(context, "DEVICE_ID", _deviceId);
                                PreferenceUtils.setPreference(context, "DEVICE_TYPE", _deviceType);
                                deviceId = _deviceId;
                            }
                            this.recordDao.updateSyncIds(SN, dataSysId, groupId, patientId);
                            nextRecordNumber++;
                            if (nextRecordNumber > 0) {
                                Bundle bundle = new Bundle();
                                Message message = handler.obtainMessage(2);
                                bundle.clear();
                                bundle.putInt("UPLOAD_RECORD_SIZE", list.size());
                                bundle.putInt("UPLOAD_RECORDS", nextRecordNumber);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                        } else {
                            failRecordCount++;
                            // A NoMappingAccount reply lists the device so that its later records
                            // are skipped and the run ends with code 2002.
                            if (returnData.equals(ServerResponseCode.NoMappingAccount.getCode())) {
                                if (!this.noMappingKeys.contains(_deviceId))
                                    this.noMappingKeys.add(_deviceId);
                            }
                            nextRecordNumber++;
                            if (nextRecordNumber > 0) {
                                Bundle bundle = new Bundle();
                                Message message = handler.obtainMessage(2);
                                bundle.clear();
                                bundle.putInt("UPLOAD_RECORD_SIZE", list.size());
                                bundle.putInt("UPLOAD_RECORDS", nextRecordNumber);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                        }
                    }
                }
            }

			if(this.noMappingKeys != null && this.noMappingKeys.size() > 0){
				StringBuffer sb = new StringBuffer();
				sb.append(context.getResources().getString(R.string.upload_message_no_mapping_result2)).append(RETURN);
				for(String item : this.noMappingKeys){
					sb.append(item).append(RETURN);
				}
				throw new CodedException(sb.toString(), 2002, "");
			}
			
			// Skipped records are not counted as failures, so this exception is thrown only when
			// every record read was sent and failed.
			if (failRecordCount == list.size()) {
				throw new Exception();
			}else{
				if(nextRecordNumber != 0){
					resultStatus = 3;
					handler.sendEmptyMessage(resultStatus);
				}
			}
		}
		// Covers both an empty list and a list where every record was skipped, e.g. all belonging
		// to listed devices; both report status 5.
		if(list.size() == 0 || nextRecordNumber == 0){
			resultStatus = 5;
			handler.sendEmptyMessage(resultStatus);
		}
	}

	/**
	 * Returns UnknownURL when TELEHEALTH_URL is missing or empty, InvalidURL when it does not
	 * match Android's web URL pattern, and NoError otherwise.
	 */
	public UploadResult validateUrl(Map<String, Object> infoMaps) {
		UploadResult uploadResult = UploadResult.NoError;
		String url = infoMaps.get("TELEHEALTH_URL") == null ? "" : String.valueOf(infoMaps.get("TELEHEALTH_URL"));
		if(uploadResult.equals(UploadResult.NoError)){
			if(!TextUtils.isEmpty(url)){
				if(url == null || url.length() == 0)
					uploadResult = UploadResult.InvalidURL;
				if(!TextUtils.isEmpty(url) && !Patterns.WEB_URL.matcher(url).matches())
					uploadResult = UploadResult.InvalidURL;
			}else{
				uploadResult = UploadResult.UnknownURL;
			}
		}
		return uploadResult;
	}

	public List<SecurityInfo> getSystemUrls(){
		return urlDao.getAllHealthSystemUrls();
	}
	
	// Decides from the HTTP status and the server's return code whether a record was accepted.
	public static boolean isUploadSuccess(int responseCode, String returnData, boolean isGatewayUrl) {
		// Requires HTTP 200. An empty return code succeeds only for a gateway URL; otherwise
		// DiarySuccessful, Successful, AlreadyExistRecord and MeasureDateFormatInvaild count as
		// success, and NoMappingAccount never does.
		return responseCode == 200 && 
		       (returnData.length() == 0 ? 
		      (isGatewayUrl ? true : false) :
		      returnData.equals(ServerResponseCode.DiarySuccessful.getCode()) ||
			    ( !returnData.equals(ServerResponseCode.NoMappingAccount.getCode())
		          &&
		          (returnData.equals(ServerResponseCode.Successful.getCode())
			    ||
		       returnData.equals(ServerResponseCode.AlreadyExistRecord.getCode())
		      ||
		       returnData.equals(ServerResponseCode.MeasureDateFormatInvaild.getCode())
		          )
		      )
		      );
	}
	
	/**
	 * Entry point for one upload run: sends message 1 at the start, reads the records for a
	 * profile or for normal data, and hands them to the HTTP or HTTPS path, whose exceptions reach
	 * the caller unchanged.
	 */
	public void startUpload (HashMap<String, Object> uploadInfo, Handler handler, boolean isForProfile, Context context) {
		try{
			// The no-mapping list is per run, so devices listed by an earlier run are tried again.
			if(this.noMappingKeys == null){
				this.noMappingKeys = new ArrayList<String>();
			}else{
				this.noMappingKeys.clear();
			}

			// A missing URL becomes the string "null", which new URL rejects with
			// MalformedURLException below.
			String uploadURL = String.valueOf(uploadInfo.get("TELEHEALTH_URL"));
			String gatewayId = String.valueOf(uploadInfo.get("GATEWAY_ID"));
			@SuppressWarnings("unchecked")
			List<SecurityInfo> securityInfos = (List<SecurityInfo>)uploadInfo.get("TELE_HEALTH_SYSTEM_URL");
			String RETURN = "\r\n";
			handler.sendEmptyMessage(1);
			List<Object[]> list = recordDao.readProfileRecords(isForProfile);
            String deviceId = PreferenceUtils.getPreference(context, "DEVICE_ID", "").toString();
            String deviceType = PreferenceUtils.getPreference(context, "DEVICE_TYPE", "").toString();
			URL aURL;
			aURL = new URL(uploadURL);
			// Any protocol other than https, ignoring case, takes the HttpClient path, which
			// supports encrypted bodies.
			if(!aURL.getProtocol().toLowerCase(Locale.US).equals("https")){
				boolean isRegisted = false;
				byte[] secretKey = null;
				// Encryption is used only when a security entry's nonce equals the upload URL
				// exactly; with no such entry the body is sent in plain text, and a null security
				// list throws.
				for (SecurityInfo securityInfo : securityInfos) {
					if (securityInfo.getNonce().equals(uploadURL)) {
						isRegisted = securityInfo.isConnected();
						secretKey = securityInfo.getKey();
						break;
					}
				}

				HttpParams httpParams = new BasicHttpParams();
				Configuration config = context.getResources().getConfiguration(); 
				Locale loc = config.locale;
				// Same timeouts as the HTTPS path: 120 or 30 seconds to connect depending on the
				// locale's country, 5 seconds per read.
				if(loc.getCountry().equals(Locale.TAIWAN.getCountry()))
					HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
				else
					HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				this.uploadOverHttp(handler, context, list, uploadURL, RETURN, "I_MP_A",
                        gatewayId,
						isRegisted, secretKey, httpParams, deviceId, deviceType);
			}else{
				this.uploadOverHttps(handler, context, list, uploadURL, RETURN, "I_MP_A",
						gatewayId, deviceId, deviceType);
			}
		}catch(Exception e){
			// Exceptions are passed on as they are, including checked ones, instead of being
			// wrapped.
			throw rethrowUnchecked(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw before the call so the
		// compiler sees the branch end.
		throw (T) thrown;
	}
}
