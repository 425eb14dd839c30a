/*
 * Turns the results of data-interchange web service calls into SyncCallback calls. Each public
 * request method starts a new WebServiceTask with this handler as listener. The task's finished
 * value comes back through notifyValue together with the callback id and operation code it was
 * started with. Error strings of the form "Error:TYPE[:detail]" are mapped to onComplete, onClear,
 * onStatus or onBegin. Other values are "key=value;" lists that are sorted into fixed slots and
 * handed to the callback method chosen by the operation code, with Q0001 measurement lists further
 * parsed into ReportItem objects by parseMeasurements.
 */
package com.cyrobex.tdlink.mp.webservice;

import android.content.Context;
import android.util.Log;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.callback.SyncCallback;
import com.cyrobex.tdlink.mp.callback.ValueCallback;
import com.cyrobex.tdlink.mp.report.ReportItem;

import java.util.ArrayList;

public class WebServiceResultHandler implements ValueCallback {

	private SyncCallback callback;
	private final Context context;

	public WebServiceResultHandler(Context context, SyncCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void notifyValues(String callbackId, String operationCode, Integer... values) {
	}

	@Override
	public void notifyValue(String callbackId, String operationCode, Object v) {
		// A null value, such as a task whose parse produced no fields, is ignored and no callback
		// fires.
		if (v == null) {
			return;
		}
		if (v.toString().startsWith("Error:")) {
			String s = v.toString();
			if (s.startsWith("Error:")) {
				// For "Error:ERROR_RESPONSE_CODE:500" the parts are the prefix, the type and
				// "500"; a detail containing another colon is cut there, so only the text up to
				// that colon reaches ss[2].
				String[] ss = s.split(":");
				String errorType = ss[1];
				context.getString(R.string.callwebservice_unknow);
				// The task reports any failure to connect or send as ERROR_CONNECTION_TIMEOUT and
				// any parse failure as ERROR_XML_PARSE; any other type falls through to onBegin.
				if (errorType.equals("ERROR_CONNECTION_TIMEOUT")) {
					callback.onComplete();
				} else if (errorType.equals("ERROR_XML_PARSE")) {
					callback.onClear();
				} else if (errorType.equals("ERROR_RESPONSE_CODE")) {
					// ss[2] is trimmed before parsing; a non-numeric body in ERROR_RESPONSE_CODE is
					// reported as an unknown error.
					Integer code = null;
					try {
						code = Integer.valueOf(ss[2].trim());
					} catch (NumberFormatException e) {
						code = null;
					}
					if (code != null) {
						callback.onStatus(code);
					} else {
						callback.onBegin();
					}
				} else {
					callback.onBegin();
				}
				return;
			}
		}

		if (callbackId.equals("ID_DATA_INTER_CHANGE") && callback != null) {
			String[] sss = v.toString().split(";");
			// Eighteen slots, indexed by the positions used in the dispatch below; each starts
			// empty so += appends cleanly.
			String[] results = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
			for (int j = 0; j < sss.length; j++) {
				// Each piece goes to the first branch whose key text it contains, so the order of
				// tests matters; the value is everything after the first '=', e.g. "ReCode=00"
				// gives "00".
				if (sss[j].contains("ReCode")) {
					results[0] = sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("ReMsg")) {
					results[1] = sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("Caregiver")) {
					results[2] = sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("CName")) {
					results[3] = sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("ReData=")) {
					results[4] = sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("CaseMeterData=")) {
					results[5] = sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("Meter=")) {
					results[6] = sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("MeterType=")) {
					// Slots 7 to 10 collect every occurrence, each followed by a comma, e.g.
					// "MeterType=A;MeterType=B" gives "A,B," before the trim below; slots 11
					// onward join repeated values with no separator.
					results[7] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length()) + ",";
				} else if (sss[j].contains("MeterExID=")) {
					results[8] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length()) + ",";
				} else if (sss[j].contains("MeterID=")) {
					results[9] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length()) + ",";
				} else if (sss[j].contains("GatewayID=")) {
					results[10] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length()) + ",";
				} else if (sss[j].contains("GroupName=")) {
					results[11] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("AcctType=")) {
					results[12] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("AcctAuthName=")) {
					results[13] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("AcctState=")) {
					results[14] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("AcctGID=")) {
					results[15] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("AcctPID=")) {
					results[16] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("AcctType=")) {
					results[17] += sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length());
				} else if (sss[j].contains("AcctWithdraw=") && sss[j].substring(sss[j].indexOf('=') + 1, sss[j].length()).equals("W")) {
					results[0] = "43"; //self-defined: account withdrawn
					results[1] = context.getString(R.string.withdrawAcc);
				}
			}

			// Removes the one trailing comma from each list slot, turning "A,B," into "A,B".
			for (int j = 7; j <= 10; j++) {
				if (results[j].endsWith(",")) {
					results[j] = results[j].substring(0, results[j].length() - 1);
				}
			}

			// Only these eight operation codes produce a callback; any other code is dropped with
			// no call.
			if (operationCode.equals("A0001")) {
				callback.onSave(results[0], results[1], results[2], results[3]);
			} else if (operationCode.equals("A0005")) {
				callback.onQuery(results[0], results[1], results[2], results[3]);
			} else if (operationCode.equals("Q0004")) {
				callback.onRecord(results[0], results[1], results[4], results[5], results[6], results[7], results[8], results[9], results[10]);
			} else if (operationCode.equals("Q0005")) {
				callback.onDeviceInfo(results[0], results[1], results[4], results[11], results[12], results[13], results[14]);
			} else if (operationCode.equals("Q0009")) {
				callback.onUpdate(results[0], results[1], results[4], results[15], results[16], results[17]);
			} else if (operationCode.equals("A0002")) {
				callback.onUpload(results[0], results[1], results[2], results[3]);
			} else if (operationCode.equals("Q0001")) {
				ArrayList<ReportItem> historyList;
				// The measurement list is parsed only for return code "00"; any other code gives
				// onList a null list.
				if (results[0].equals("00")) {
					historyList = parseMeasurements(v.toString());
				} else {
					historyList = null;
				}
				callback.onList(historyList);
			} else if (operationCode.equals("F0001")) {
				callback.onMessage(results[0], results[1]);
			}
		}
	}

	/**
	 * Splits the raw reply at each "MDataID=" and builds one ReportItem per record, skipping the
	 * text before the first marker. In each record, named fields fill the item and MValue4 to
	 * MValue10 are gathered, in the order they appear, for the description.
	 */
	public ArrayList parseMeasurements(String v) {
		ArrayList<ReportItem> reportItems = new ArrayList<>();
		String[] vv = v.split("MDataID=");
		for (int i = 0; i < vv.length; i++) {
			ReportItem rep;
			if (i == 0) {
				continue;
			} else {
				String[] vvv = vv[i].split(";");
				ArrayList<String> strs = new ArrayList<>();
				rep = new ReportItem();
				if (vvv.length > 0) {
					// vvv[0] is the text right after "MDataID=", up to the first ';', and becomes
					// the item's key.
					rep.setKey(vvv[0]);
				}
				for (int j = 0; j < vvv.length; j++) {
					if (vvv[j].contains("MDateTime=")) {
						rep.setName(vvv[j].replace("MDateTime=", ""));
					} else if (vvv[j].contains("MType=")) {
						rep.setGroup(vvv[j].replace("MType=", ""));
					} else if (vvv[j].contains("MSlot=")) {
						rep.setValue(vvv[j].replace("MSlot=", ""));
					} else if (vvv[j].contains("MValue1=")) {
						rep.setMin(vvv[j].replace("MValue1=", ""));
					} else if (vvv[j].contains("MValue2=")) {
						rep.setMax(vvv[j].replace("MValue2=", ""));
					} else if (vvv[j].contains("MValue3=")) {
						rep.setAvg(vvv[j].replace("MValue3=", ""));
					} else if (vvv[j].contains("MNote=")) {
						rep.setUnit(vvv[j].replace("MNote=", ""));
					} else if (vvv[j].contains("MValue7=")) {
						// MValue10 is not caught by the MValue1 branch, because that test needs
						// "1=" to be adjacent.
						strs.add(vvv[j].replace("MValue7=", ""));
					} else if (vvv[j].contains("MValue6=")) {
						strs.add(vvv[j].replace("MValue6=", ""));
					} else if (vvv[j].contains("MValue4=")) {
						strs.add(vvv[j].replace("MValue4=", ""));
					} else if (vvv[j].contains("MValue5=")) {
						strs.add(vvv[j].replace("MValue5=", ""));
					} else if (vvv[j].contains("MValue8=")) {
						strs.add(vvv[j].replace("MValue8=", ""));
					} else if (vvv[j].contains("MValue9=")) {
						strs.add(vvv[j].replace("MValue9=", ""));
					} else if (vvv[j].contains("MValue10=")) {
						strs.add(vvv[j].replace("MValue10=", ""));
					}
				}
				// Fewer than seven extra values are padded with zeros; none at all gives seven
				// zeros.
				while (strs.size() != 0 && strs.size() < 7) {
					strs.add("0");
				}
				// Picks gathered values by position 3, 2, 0, 1, 4, 5, 6: if MValue4 through
				// MValue10 arrived in that order, the text holds MValue7, MValue6, MValue4,
				// MValue5, MValue8, MValue9 and MValue10. With only two values a and b, padding
				// gives " ~0-0-a-b-0-0-0"; any values beyond seven are ignored.
				rep.setDescription(strs.size() != 0 ? String.format(" ~%s-%s-%s-%s-%s-%s-%s", strs.get(3), strs.get(2), strs.get(0), strs.get(1), strs.get(4), strs.get(5), strs.get(6)) : String.format(" ~%s-%s-%s-%s-%s-%s-%s", "0", "0", "0", "0", "0", "0", "0"));
				// For group "1" the kept item always ends with max and avg at "0"; when either was
				// nonzero they are logged first and then cleared.
				if (rep.getGroup().equals("1")) {
					if (rep.getMax().equals("0") && rep.getAvg().equals("0")) {
						Log.e("777", "2=" + rep.getMin() + "|" + rep.getMax() + "|" + rep.getAvg());
					} else {
						Log.e("777", rep.getMin() + "|" + rep.getMax() + "|" + rep.getAvg());
						rep.setMax("0");
						rep.setAvg("0");
					}
				} else {
					Log.e("777", "3=" + rep.getGroup() + "|" + rep.getMin() + "|" + rep.getMax() + "|" + rep.getAvg());
				}
				boolean isDuplicated = false;
				// A record is dropped when an already kept item of group "1" or "7" has the same
				// min, max, avg and name; only the kept item's group is checked, and the first
				// occurrence wins.
				for (ReportItem item : reportItems) {
					if (item.getGroup().equals("1") || item.getGroup().equals("7")) {
						if (item.getMin().equals(rep.getMin()) && item.getMax().equals(rep.getMax()) && item.getAvg().equals(rep.getAvg()) && item.getName().equals(rep.getName())) {
							isDuplicated = true;
							break;
						}
					}
				}
				if (!isDuplicated) {
					reportItems.add(rep);
				}
			}
		}
		return reportItems;
	}

	/**
	 * Add case
	 */
	public void addCase(String requestBody, boolean isDuplicated, boolean isHighFrequency) {
		// execute() runs the request on a background thread and returns at once; A0005 results
		// come back through onQuery.
		WebServiceTask request = new WebServiceTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange", "A0005", requestBody, this, isDuplicated, isHighFrequency);
		request.execute();
	}

	/**
	 * Add Patient
	 */
	public void addPatient(String requestBody, boolean isDuplicated, boolean isHighFrequency) {
		// A0001 results come back through onSave.
		WebServiceTask request = new WebServiceTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange", "A0001", requestBody, this, isDuplicated, isHighFrequency);
		request.execute();
	}

	/**
	 * Query
	 */
	public void queryMeterData(String requestBody) {
		// Q0001 results come back through onList as a list of ReportItem objects.
		WebServiceTask request = new WebServiceTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange", "Q0001", requestBody, this, false, false);
		request.execute();
	}

	/**
	 * Query Account
	 */
	public void queryAccount(String requestBody) {
		// Q0009 results come back through onUpdate.
		WebServiceTask request = new WebServiceTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange", "Q0009", requestBody, this, false, false);
		request.execute();
	}

	/**
	 * Function
	 */
	public void callFunction(String requestBody) {
		// F0001 results come back through onMessage with only the code and message.
		WebServiceTask request = new WebServiceTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange", "F0001", requestBody, this, false, false);
		request.execute();
	}
}
