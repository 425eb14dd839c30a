/*
 * Reads measurement records from a paired meter over classic Bluetooth or GATT on a worker thread,
 * stores the new ones through MeasureRepository, and reports progress as notifications and
 * broadcasts. ImportThread does the meter work and posts integer status codes to ResultHandler,
 * which turns each code into notification text, a broadcast action and, after a successful import,
 * an optional upload bind. The two sides share public static fields (importState, importResult,
 * importRunning, lastMessageWhat), and importState also carries a confirm or reject answer from
 * outside the thread while it waits. Callers must set the meter manager, address and flags through
 * the setters before calling startImportThread.
 */
package com.cyrobex.tdlink.mp;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.cyrobex.tdlink.mp.common.ImportResult;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.data.MeasureRepository;
import com.cyrobex.tdlink.mp.entity.DeviceInfo;
import com.cyrobex.tdlink.mp.entity.MeasureRecord;
import com.cyrobex.tdlink.mp.exception.BluetoothDisabledException;
import com.cyrobex.tdlink.mp.exception.ConnectedDeviceNotCorrectException;
import com.cyrobex.tdlink.mp.exception.NoMeterSelectedException;
import com.cyrobex.tdlink.mp.exception.NoPairMeterException;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import app.bluetooth.BluetoothUtil;
import meter.callback.GattCharacteristicListener;
import app.protocol.ImportSession;
import meter.exception.ProtocolException;
import meter.exception.CommandException;
import meter.exception.ResponseException;
import meter.exception.RetryExceededException;
import meter.exception.TimeoutException;
import meter.exception.UnsupportedMeterException;
import app.lab.chart.MeterConnection;
import app.meter.detect.MeterManager;
import app.lab.chart.model.CountResult;
import app.lab.chart.model.DateValueResult;
import app.lab.chart.model.ExtendedResult;
import app.lab.chart.model.MeasurementResult;
import app.lab.chart.model.Result;
import app.lab.chart.model.SampleRecord;
import app.model.Gender;
import app.model.MeasureType;
import app.model.MeasurementType;
import app.model.Patient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bound service: clients get it through ServiceBinder, configure it with the setters, then start
 * one import at a time; it also receives GATT characteristic changes as the listener registered in
 * setGattListening.
 */
public class ImportMeterRecordService extends Service
		implements GattCharacteristicListener {

	private final static String TAG = "ImportMeterService";
	/**
	 * Status codes posted by ImportThread to ResultHandler as Message.what; updateNotification and
	 * broadcastState each switch on them, so a new code needs a case in both.
	 */
	private final static int READY_START_IMPORT = 1;
	private final static int NEED_TO_PAIR_DEVICE = 2;
	private final static int UNKNOWN_EXCEPTION = 3;
	private final static int NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
	private final static int CONNECTED_METER_NOT_CORRECT = 5;
	private final static int CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
	private final static int EXCEED_RETRY_TIMES = 7;
	private final static int NOT_SUPPORT_METER = 8;
	private final static int CONNECTING_METER = 9;
	private final static int CONNECT_METER_SUCCESS = 10;
	private final static int IMPORTING = 11;
	private final static int IMPORT_SUCCESSFUL = 12;
	private final static int NO_RECORD_TO_IMPORT = 13;
	private final static int COMMUICATION_TIMEOUT = 14;
	private final static int NOT_SUPPORT_BLUETOOTH = 15;
	private final static int FINISH_IMPORT = 16;
	private final static int BT_NOT_ENABLED_EXCEPTION = 17;

	/**
	 * Broadcast actions, one per status code, sent by broadcastState with the current status text
	 * in the IMPORT_MESSAGE extra.
	 */
	private static final String ACTION_READY_START_IMPORT = 
			"com.cyrobex.tdlink.mp.READY_START_IMPORT";
	private static final String ACTION_NEED_TO_PAIR_DEVICE =
			"com.cyrobex.tdlink.mp.NEED_TO_PAIR_DEVICE";
	private static final String ACTION_UNKNOWN_EXCEPTION = 
			"com.cyrobex.tdlink.mp.UNKNOWN_EXCEPTION";
	private static final String ACTION_NEED_TO_SELECT_ONE_METER_TO_IMPORT =
			"com.cyrobex.tdlink.mp.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
	private static final String ACTION_CONNECTED_METER_NOT_CORRECT =
			"com.cyrobex.tdlink.mp.CONNECTED_METER_NOT_CORRECT";
	private static final String ACTION_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE =
			"com.cyrobex.tdlink.mp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
	private static final String ACTION_EXCEED_RETRY_TIMES =
			"com.cyrobex.tdlink.mp.EXCEED_RETRY_TIMES";
	private static final String ACTION_NOT_SUPPORT_METER =
			"com.cyrobex.tdlink.mp.NOT_SUPPORT_METER";
	private static final String ACTION_BT_NOT_ENABLED_EXCEPTION =
			"com.cyrobex.tdlink.mp.BT_NOT_ENABLED_EXCEPTION";
	private static final String ACTION_CONNECTING_METER = 
			"com.cyrobex.tdlink.mp.CONNECTING_METER";
	private static final String ACTION_CONNECT_METER_SUCCESS =
			"com.cyrobex.tdlink.mp.CONNECT_METER_SUCCESS";
	private static final String ACTION_IMPORTING =
			"com.cyrobex.tdlink.mp.IMPORTING";
	private static final String ACTION_IMPORT_SUCCESSFUL =
			"com.cyrobex.tdlink.mp.IMPORT_SUCCESSFUL";
	private static final String ACTION_NO_RECORD_TO_IMPORT = 
			"com.cyrobex.tdlink.mp.NO_RECORD_TO_IMPORT";
	private static final String ACTION_COMMUICATION_TIMEOUT =
			"com.cyrobex.tdlink.mp.COMMUICATION_TIMEOUT";
	private static final String ACTION_NOT_SUPPORT_BLUETOOTH =
			"com.cyrobex.tdlink.mp.NOT_SUPPORT_BLUETOOTH";
	private static final String ACTION_FINISH_IMPORT =
			"com.cyrobex.tdlink.mp.FINISH_IMPORT";

	/**
	 * Extra key under which broadcastState puts the text that updateNotification chose for the
	 * same message.
	 */
	private static final String IMPORT_MESSAGE = "IMPORT_MESSAGE";

	/**
	 * True once a notification has been shown for the current import; after that every status is
	 * also shown as a notification, even while ImportActivity is active, until handleFinish clears
	 * it.
	 */
	public static boolean notifying;
	/**
	 * Confirmation state shared across threads: 0 idle, 1 after notifyImported posts a record, 5
	 * once the import may proceed; per the waiting loops, 3 means the user confirmed and 4 that
	 * they rejected. run() polls it every 500 ms, so writers on other threads only need to set the
	 * value.
	 */
	public static int importState;
	/**
	 * Parsed user fields from parseMeterRecord for the record awaiting confirmation; element 0 is
	 * compared with user numbers and collectRecords reads it as an Integer.
	 */
	public static List<Object> importResult;
	public static boolean connectionBound;
	/**
	 * Set by startImportThread and at the start of run(), and cleared in run()'s finally block;
	 * startImportThread starts no second thread while it is true.
	 */
	public static boolean importRunning;
	/**
	 * Written by ResultHandler on the handler thread and read by ImportThread in its finally block
	 * to decide whether to post FINISH_IMPORT.
	 */
	public static int lastMessageWhat;
	public static String lastMessage = "";
	public static String btAddress = "";
	public static boolean retry;
	private NotificationCompat.Builder notificationBuilder;
	private ImportThread importThread;
	/**
	 * Created in onCreate without a Looper argument, so its messages are handled on the thread
	 * that runs onCreate, not on the import thread.
	 */
	private ResultHandler resultHandler;
	private Looper serviceLooper;
	private ServiceHandler serviceHandler;
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	private MeasureRepository recordRepository;
	private MedicalRecordDao recordStore;
	private ServiceConnection uploadConnection;
	private SamsungHealthSync meterListener;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Transport for the meter; its getState() values STATE_CONNECTED and STATE_CONNECTED_BY_LISTEN
	 * are tested before connecting, and STATE_CONNECTED is awaited after connecting.
	 */
	private ImportSession meterManager;
	/**
	 * Protocol session built by MeterManager for the classic path; run() always sets it back to
	 * null in its finally block.
	 */
	private MeterConnection meterSession;
	private String meterAddress;
	/**
	 * When true and the device is not LE, run() skips its own connect step and uses the manager's
	 * existing connection.
	 */
	private boolean pairingRequired;
	private boolean leDevice;
	/**
	 * Selects the path in run(): true imports the single record held in
	 * MonitorMeterConnectionService.meter, false opens a MeterManager session and reads stored
	 * records.
	 */
	private boolean gattListening;
	/**
	 * Bytes from onCharacteristicChanged are appended in arrival order; setGattListening replaces
	 * it with a new list whenever LE listening is turned on.
	 */
	private List<Byte> gattBuffer;
	/**
	 * Text of the last status handled, reused as the FINISH_IMPORT notification text and as the
	 * IMPORT_MESSAGE extra.
	 */
	private String lastState;
	private final IBinder binder = new ServiceBinder();
	
	/**
	 * Handler on the background HandlerThread from onCreate; the weak reference keeps queued
	 * messages from holding the service alive, and the only message it acts on is the what=0 bind
	 * notice from onBind.
	 */
	private final static class ServiceHandler extends Handler {
		
		private final WeakReference<ImportMeterRecordService> serviceRef;
		
		public ServiceHandler(Looper looper, ImportMeterRecordService service) {
			super(looper);
			serviceRef = new WeakReference<ImportMeterRecordService>(service);
		}
		
		@Override
		public void handleMessage(Message message) {
			ImportMeterRecordService service = serviceRef.get();
			if (service != null && message.what == 0) {
				Log.i(TAG, "bind import service");
			}
		}
	}
	
	/**
	 * One import run; a fresh instance is built per start so the constructor resets shared state
	 * and reloads the meal and sleep time settings each time.
	 */
	private class ImportThread extends Thread {
		/**
		 * Set in run() for models 3261, 3132 and 3128, whose user slot comes from an
		 * IMPORT_EXTENSION preference; AUTO_DELETE then clears that slot instead of the current
		 * user.
		 */
		boolean extendedMode = false;
		/**
		 * Meal and sleep times passed to toMeasureRecord and importRecord with every record; each
		 * key falls back to the fixed default shown when the preference is unset.
		 */
		private Map<String, String> settingsTimes;
		
		/**
		 * Runs on the caller's thread before start(), so importState and importResult are reset
		 * before run() can read them.
		 */
		public ImportThread() {
			importState = 0;
			importResult = null;
			settingsTimes = new HashMap<String, String>();
			settingsTimes.put("GET_UP_TIME", String.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "GET_UP_TIME", "07:00")));
			settingsTimes.put("BREAKFAST_TIME", String.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "BREAKFAST_TIME", "08:00")));
			settingsTimes.put("LUNCH_TIME", String.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "LUNCH_TIME", "12:00")));
			settingsTimes.put("DINNER_TIME", String.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "DINNER_TIME", "18:00")));
			settingsTimes.put("SLEEP_TIME", String.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "SLEEP_TIME", "23:00")));
		}
		
		/**
		 * Parses the record into importResult and, when parsing gives a list, moves importState to
		 * 1 and posts IMPORTING with the count so far; a null parse leaves importState unchanged,
		 * so the caller sees no confirmation request.
		 */
		private void notifyImported(MeasureRecord measureRecord, int importRecords) {
			Message message;
			Bundle bundle;
			importResult = parseMeterRecord(measureRecord);
			if (importResult != null) {
				importState = 1;
				message = resultHandler.obtainMessage(IMPORTING);
				bundle = new Bundle();
				bundle.putInt("IMPORT_RECORDS", importRecords);
				message.setData(bundle);
				resultHandler.sendMessage(message);
			}
		}
		
		/**
		 * Returns positional values: 0 versionUpdate, 1 deviceInfoList, 2 existing raw data
		 * strings, 3 whether any existed, 4 index of the row for the user, 5 the MeasureRecord, 6
		 * the record's raw data, 7 uniqueCheck. Callers read only 1, 4, 6 and 7, so the order must
		 * not change. importResult must hold an Integer user number at 0.
		 */
		private List<Object> collectRecords(String model, String serialNumber, Result record) {
			List<Object> list = new ArrayList<Object>();
			boolean versionUpdate = false;
			boolean uniqueCheck = true;
			boolean existed = false;
			int importAccount = recordRepository.countDevicesByMac(meterAddress);
			List<DeviceInfo> deviceInfoList = recordRepository.searchDevices(meterAddress, -1);
			
			// versionUpdate is true only when the meter address had no rows at all; in that case
			// the duplicate check below is skipped and uniqueCheck stays true.
			if (importAccount == 0) {
				recordRepository.addDeviceIfAbsent(meterAddress, model, serialNumber, (Integer) ImportMeterRecordService.importResult.get(0));
				versionUpdate = true;
			}
			
			// The list fetched above may predate the insert on the first run, so a missing row for
			// the user triggers a second insert and a reload.
			for (DeviceInfo deviceInfo : deviceInfoList) {
				if (deviceInfo.getLength() == (int) ImportMeterRecordService.importResult.get(0)) {
					existed = true;
					break;
				}
			}
			
			if (!existed) {
				recordRepository.addDeviceIfAbsent(meterAddress, model, serialNumber, (Integer) ImportMeterRecordService.importResult.get(0));
				deviceInfoList = recordRepository.searchDevices(meterAddress, -1);
			}
			
			List<String> existedRawDataList = new ArrayList<String>();
			
			boolean existedRawData = false;
			
			// Gathers the stored last raw data of every row belonging to the confirmed user, to
			// detect a record already seen on a previous import.
			for (DeviceInfo deviceInfo : deviceInfoList) {
				if (deviceInfo.getPayload() != null && (int) ImportMeterRecordService.importResult.get(0) == deviceInfo.getLength()) {
					existedRawDataList.add(new String(deviceInfo.getPayload()));
					existedRawData = true;
				}
			}
			
			// Index of the first row with the confirmed user number; the code above guarantees
			// such a row after the reload, so get(index) below does not receive -1.
			int index = -1;
			for (int i = 0; i < deviceInfoList.size(); i++) {
				if (deviceInfoList.get(i).getLength() == (int) ImportMeterRecordService.importResult.get(0)) {
					index = i;
					break;
				}
			}
			
			MeasureRecord measureRecord = recordRepository.toRecord(getApplicationContext(), deviceInfoList.get(index), record, settingsTimes);
			String result = record.joinValues();
			
			// Example: the user's row stores raw data "A" and the meter record's raw data is also
			// "A", so uniqueCheck becomes false and run() stops the loop at its importState/isNew
			// check.
			if (!versionUpdate && existedRawData) {
				for (String rawData : existedRawDataList) {
					if (rawData.equals(record.joinValues())) {
						uniqueCheck = false;
						break;
					}
				}
			}
			
			// Booleans and the index are boxed into the list; callers cast them back with
			// (Boolean) and (Integer).
			list.add(versionUpdate);
			list.add(deviceInfoList);
			list.add(existedRawDataList);
			list.add(existedRawData);
			list.add(index);
			list.add(measureRecord);
			list.add(result);
			list.add(uniqueCheck);
			
			return list;
		}
		
		@Override
		public void run() {
			// Gives this thread its own message queue; it is quit before Looper.loop() at the
			// end, so the thread ends after the import work and finally block are done.
			Looper.prepare();
			// DEMO_MODE is read once per run and passed to every lookup and import so demo and
			// real records stay separate.
			boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());
			importRunning = true;
			
			// Without a meter manager the run does nothing but enter the message loop, so no
			// status is posted at all.
			if (meterManager != null) {
				int importRecords = 0;
				int userIndex = 0;
				int lastWhat = 0;
				try {
					// A missing adapter passes this check; only an adapter present but turned off
					// raises BT_NOT_ENABLED_EXCEPTION.
					if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
						throw new BluetoothDisabledException();
					}
					// Both messages are queued at once, so the notification shows the connecting
					// text almost immediately after the ready text.
					resultHandler.sendEmptyMessage(READY_START_IMPORT);
					resultHandler.sendEmptyMessage(CONNECTING_METER);
					
					// Connects only if the service is allowed to (no pairing requirement, or an LE
					// device) and the manager is in neither STATE_CONNECTED nor STATE_CONNECTED_BY_LISTEN.
					boolean needsConnect = (!pairingRequired || leDevice)
							&& (meterManager.getState() != ImportSession.STATE_CONNECTED_BY_LISTEN && meterManager.getState() != ImportSession.STATE_CONNECTED);
					
					if (needsConnect) {
						// An empty or null address raises NoMeterSelectedException before any
						// Bluetooth call, which maps to NEED_TO_SELECT_ONE_METER_TO_IMPORT.
						if (TextUtils.isEmpty(meterAddress)) {
							throw new NoMeterSelectedException();
						}
						BluetoothDevice device = BluetoothUtil.getRemoteDevice(meterAddress);
						// LE meters connect through GATT with the application context; classic
						// meters use the manager's connect.
						if (leDevice) {
							meterManager.connectGatt(getApplicationContext(), device);
						} else {
							meterManager.connect(device);
						}
						// Polls getState() without sleeping; if STATE_CONNECTED is not reached within
						// 10,000 ms the run ends with COMMUICATION_TIMEOUT.
						long startTime = System.currentTimeMillis();
						
						while (meterManager.getState() != ImportSession.STATE_CONNECTED) {
							if (System.currentTimeMillis() - startTime > 10000L) {
								throw new TimeoutException();
							}
						}
						
						// For LE the GATT preparation happens only after STATE_CONNECTED, since it needs
						// the established connection.
						if (leDevice) {
							meterManager.prepareGatt(device);
						}
					}
					
					// Listening path: imports the one record held in
					// MonitorMeterConnectionService.meter, if any, then clears it.
					if (gattListening) {
						if (MonitorMeterConnectionService.meter != null) {
							// An unknown address gets a placeholder DeviceInfo row with user
							// number 0, so the getDeviceInfoList(meterAddress, 0).get(0) below
							// finds a row.
							if (recordRepository.countDevicesByMac(meterAddress) == 0) {
								recordRepository.addDeviceIfAbsent(meterAddress, "knv V125", "0000000000000000", 0);
							}
							
							DeviceInfo deviceInfo = recordRepository.searchDevices(meterAddress, 0).get(0);
							MeasureRecord measureRecord = recordRepository.toRecord(getApplicationContext(), deviceInfo, MonitorMeterConnectionService.meter, settingsTimes);
							
							// Confirmation is asked only when no earlier answer is pending;
							// notifyImported may set importState to 1, and the 500 ms pause lets
							// another thread change it before it is checked.
							if (importState == 0) {
								notifyImported(measureRecord, 0);
								Thread.sleep(500L);
								
								// 2 means the record is waiting for a decision: the loop sleeps
								// while the state is 1 or 2, sets 5 on a confirm (3), and on a
								// reject (4) resets to 0 and drops importResult.
								if (importState == 2) {
									// wait until the user confirms (3) or rejects (4) the record
									while (true) {
										int state = importState;
										if (state > 0 && state < 3) {
											Thread.sleep(500L);
											continue;
										}
										if (state == 3) {
											importState = 5;
											break;
										}
										if (state == 4) {
											importState = 0;
											importResult = null;
											break;
										}
									}
								} else {
									// Any value other than 2 after the pause, including 1, is
									// treated as approval.
									importState = 5;
								}
							}
							// Sent whether or not the record was approved, so the user sees the
							// connection as successful even when nothing is imported.
							resultHandler.sendEmptyMessage(CONNECT_METER_SUCCESS);
							// Imports with user number 0; the count is 1 only when importRecord
							// returns ImportSuccess.
							if (importState == 5) {
								importRecords = recordRepository.importResult(getApplicationContext(), MonitorMeterConnectionService.meter,
										deviceInfo, settingsTimes, demoMode, 0).equals(ImportResult.ImportSuccess) ? 1 : 0;
								
								// Raw data is captured before the static record is cleared below
								// and becomes the device's last raw data when the import
								// succeeded.
								String rawData = MonitorMeterConnectionService.meter.joinValues();
								Message message = resultHandler.obtainMessage(IMPORTING);
								Bundle bundle = new Bundle();
								bundle.putInt("IMPORT_RECORDS", importRecords);
								message.setData(bundle);
								resultHandler.sendMessage(message);
								
								// The pause keeps the IMPORTING status visible before the final
								// status is queued.
								Thread.sleep(1000L);
								
								if (importRecords > 0) {
									saveRecord(demoMode, deviceInfo, meterAddress, "0000000000000000", rawData);
								}
							}
							
							// Cleared whatever the outcome, so the same record is not imported
							// again on the next run.
							MonitorMeterConnectionService.meter = null;
						}
						// Keeps userIndex at 0 so the AUTO_DELETE step never takes the per-slot
						// branch on this path.
						userIndex = 0;
					} else {
						// Any failure while creating the session or reading its model is reported as
						// a timeout, except a model the library does not support.
						try {
							meterSession = MeterManager.createMeter(meterManager);
							if (meterSession == null) {
								throw new UnsupportedMeterException();
							}
							meterSession.readMeterInfo().getText();
						} catch (UnsupportedMeterException exception) {
							throw exception;
						} catch (Exception exception) {
							throw new TimeoutException();
						}
						
						resultHandler.sendEmptyMessage(CONNECT_METER_SUCCESS);
						// The meter clock is set to the phone's current time before any records
						// are read.
						meterSession.writeDate(new Date());
						String model = meterSession.readMeterInfo().getText();
						String serialNumber = meterSession.readSerialNumber().getNote();
						// The serial is stored as METER right after connecting, before any record
						// is read.
						PreferenceUtils.setPreference(getApplicationContext(), "METER", serialNumber);
						extendedMode = false;
						int extension;
						if (model.equals("3261")) {
							extendedMode = true;
							extension = Integer.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "IMPORT_EXTENSION", Integer.valueOf(0)).toString());
						} else if (model.equals("3132")) {
							extendedMode = true;
							extension = Integer.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "IMPORT_EXTENSION2", Integer.valueOf(0)).toString());
						} else if (model.equals("3128")) {
							extendedMode = true;
							extension = Integer.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "IMPORT_EXTENSION3", Integer.valueOf(0)).toString());
						} else {
							extension = 0;
						}
						// User slot index into Patient.values(): 1 plus the extension preference
						// for the three listed models, otherwise 1. Example: model "3261" with
						// IMPORT_EXTENSION 2 gives userIndex 3.
						userIndex = extension + 1;
						
						// Models whose name contains "82" are polled every 500 ms until their
						// status reader returns non-zero; the run times out if the read fails, the
						// manager leaves STATE_CONNECTED, or 60,000 ms pass.
						if (model.contains("82")) {
							long startTime = System.currentTimeMillis();
							// poll until the meter reports it is ready
							while (true) {
								int status;
								try {
									status = MeterManager.readUserInfo(meterManager).getMinCount();
								} catch (Exception exception) {
									throw new TimeoutException();
								}
								if (status != 0) {
									break;
								}
								Thread.sleep(500L);
								if (meterManager.getState() != ImportSession.STATE_CONNECTED) {
									throw new TimeoutException();
								}
								if (System.currentTimeMillis() - startTime > 60000L) {
									throw new TimeoutException();
								}
							}
						}
						
						// Reads how many records the meter stores for the chosen slot; zero skips
						// the whole read loop and the run reports NO_RECORD_TO_IMPORT.
						int recordCount = meterSession.readRecordInfo(Patient.values()[userIndex]).getRecordCount();
						// Registers the meter on first contact, tagged with the current slot.
						if (recordRepository.countDevicesByMac(meterAddress) == 0) {
							recordRepository.addDeviceIfAbsent(meterAddress, model, serialNumber, userIndex);
						}
						
						if (recordCount > 0) {
							List<String> existedRawDataList = new ArrayList<String>();
							List<DeviceInfo> deviceInfoList = recordRepository.searchDevices(meterAddress, userIndex);
							boolean existed = false;
							for (DeviceInfo info : deviceInfoList) {
								if (info.getLength() == userIndex) {
									existed = true;
									break;
								}
							}
							// A meter already known for another slot gets a row for this slot,
							// then all rows for the address are reloaded with -1.
							if (!existed) {
								recordRepository.addDeviceIfAbsent(meterAddress, model, serialNumber, userIndex);
								deviceInfoList = recordRepository.searchDevices(meterAddress, -1);
							}
							// Collects last raw data from rows of user 0 and of this slot; this
							// list is not read again later in this path.
							for (DeviceInfo info : deviceInfoList) {
								if (info.getPayload() != null) {
									if (info.getLength() == 0) {
										existedRawDataList.add(new String(info.getPayload()));
									} else if (userIndex == info.getLength()) {
										existedRawDataList.add(new String(info.getPayload()));
									}
								}
							}
							// The slot's row always exists by now, so deviceIndex is never -1 when
							// deviceInfo is read.
							int deviceIndex = -1;
							for (int i = 0; i < deviceInfoList.size(); i++) {
								if (deviceInfoList.get(i).getLength() == userIndex) {
									deviceIndex = i;
									break;
								}
							}
							DeviceInfo deviceInfo = deviceInfoList.get(deviceIndex);
							int existedCount = 0;
							String rawData = null;
							
							// Records are read one at a time by index; the raw data of index 0 is
							// kept as the marker saved to DeviceInfo when the loop ends.
							for (int index = 0; index < recordCount; index++) {
								Result record = meterSession.readRecord(index, Patient.values()[userIndex]);
								if (index == 0) {
									rawData = record.joinValues();
								}
								// recordExists matches type, values and timestamp in the local
								// store; when the lookup throws, the record counts as new.
								boolean isNew = !recordExists(demoMode, record);
								
								// importState is forced to 5 for known records, so a later
								// ExtendedResult skips the confirmation prompt and only goes
								// through the user-number filter.
								if (!isNew) {
									boolean countAsExisted;
									importState = 5;
									try {
										// Known ExtendedResult records count toward the stop limit
										// only when their parsed user number equals the USER_NO
										// preference; other record types always count.
										if (record instanceof ExtendedResult) {
											int userNo = (Integer) PreferenceUtils.getPreference(getApplicationContext(), "USER_NO", 0);
											int recordUserNo = (Integer) parseMeterRecord(recordRepository.toRecord(getApplicationContext(),
													deviceInfoList.get(deviceIndex), record, settingsTimes)).get(0);
											Log.e("0911", userNo + ":" + recordUserNo);
											countAsExisted = userNo == recordUserNo;
										} else {
											countAsExisted = true;
										}
									} catch (Exception exception) {
										Log.e(TAG, exception.getMessage());
										countAsExisted = true;
									}
									
									// Stops after the third known record. Example: indices 0, 1
									// and 2 already stored and nothing imported, so index 0's raw
									// data is saved and the loop ends at index 2.
									if (countAsExisted) {
										existedCount++;
										if (existedCount == 3) {
											Log.e("0911", "isExistedCnt==3");
											if (importRecords == 0) {
												Log.e("0911", "importRecordsCnt=0");
												saveRecord(demoMode, deviceInfo, meterAddress, serialNumber, rawData);
											}
											break;
										}
									}
									// Known records never reach the import or progress code below.
									continue;
								}
								
								// Falls back to the address lookup if the slot lookup gave no row.
								if (deviceInfo == null) {
									deviceInfo = recordRepository.getDeviceByMac(meterAddress);
								}
								
								// Count records are imported except QC samples and hematocrit or
								// ketone measurements; skipped ones still post an IMPORTING update
								// with an unchanged count.
								if (record instanceof CountResult) {
									MeasurementType sampleType = ((CountResult) record).getLowLevel();
									MeasurementType measurementType = ((CountResult) record).getHighLevel();
									if (!(sampleType.equals(MeasurementType.QC)
											|| measurementType.equals(MeasurementType.HEMATOCRIT)
											|| measurementType.equals(MeasurementType.KETONE))) {
										if (recordRepository.importResult(getApplicationContext(), record, deviceInfo, settingsTimes,
												demoMode, userIndex).equals(ImportResult.ImportSuccess)) {
											importRecords++;
										}
									}
								} else if (record instanceof SampleRecord) {
									if (recordRepository.importResult(getApplicationContext(), record, deviceInfo, settingsTimes,
											demoMode, userIndex).equals(ImportResult.ImportSuccess)) {
										importRecords++;
									}
								} else if (record instanceof ExtendedResult) {
									// ExtendedResult records need the confirmation handshake:
									// state 0 asks the user, state 5 means an earlier record was
									// already approved.
									MeasureRecord measureRecord = recordRepository.toRecord(getApplicationContext(),
											deviceInfoList.get(deviceIndex), record, settingsTimes);
									MeasureUtils.calculateBmi(getApplicationContext(), ((ExtendedResult) record).getRatio());
									int state = importState;
									if (state == 0) {
										notifyImported(measureRecord, importRecords);
										Thread.sleep(500L);
										// Same wait as the listening path; on confirm,
										// collectRecords refreshes the rows, row index, raw data
										// and the duplicate flag for the confirmed user.
										if (importState == 2) {
											// wait until the user confirms (3) or rejects (4) the record
											while (true) {
												int current = importState;
												if (current > 0 && current < 3) {
													Thread.sleep(500L);
													continue;
												}
												if (current == 3) {
													importState = 5;
													List<Object> collected = collectRecords(model, serialNumber, record);
													deviceInfoList = (List<DeviceInfo>) collected.get(1);
													deviceIndex = (Integer) collected.get(4);
													rawData = (String) collected.get(6);
													isNew = (Boolean) collected.get(7);
													break;
												}
												if (current == 4) {
													importState = 0;
													importResult = null;
													break;
												}
											}
										} else {
											// Any state other than 2 after the pause counts as
											// approval, and the same refresh runs.
											importState = 5;
											List<Object> collected = collectRecords(model, serialNumber, record);
											deviceInfoList = (List<DeviceInfo>) collected.get(1);
											deviceIndex = (Integer) collected.get(4);
											rawData = (String) collected.get(6);
											isNew = (Boolean) collected.get(7);
										}
									} else if (state == 5) {
										// With approval already given, records whose parsed user
										// number differs from the confirmed one (or from USER_NO
										// when nothing is confirmed) are skipped without a
										// progress update.
										List<Object> parsed = parseMeterRecord(measureRecord);
										if (importResult == null) {
											int userNo = (Integer) PreferenceUtils.getPreference(getApplicationContext(), "USER_NO", 0);
											if (((Integer) parsed.get(0)).intValue() != userNo) {
												continue;
											}
										} else if (((Integer) parsed.get(0)).intValue() != ((Integer) importResult.get(0)).intValue()) {
											continue;
										}
									}
									
									// A rejection (state back to 0) or a duplicate raw data found
									// by collectRecords ends the whole read loop, not just this
									// record.
									if (importState != 5 || !isNew) {
										break;
									}
									if (recordRepository.importResult(getApplicationContext(), record, deviceInfo, settingsTimes,
											demoMode, userIndex).equals(ImportResult.ImportSuccess)) {
										importRecords++;
									}
									// ExtendedResult sends its own progress message here, then
									// continues to the shared one below, so each imported record
									// of this type posts IMPORTING twice.
									Message message = resultHandler.obtainMessage(IMPORTING);
									Bundle bundle = new Bundle();
									bundle.putInt("IMPORT_RECORDS", importRecords);
									message.setData(bundle);
									resultHandler.sendMessage(message);
								} else if (record instanceof DateValueResult) {
									if (recordRepository.importResult(getApplicationContext(), record, deviceInfo, settingsTimes,
											demoMode, userIndex).equals(ImportResult.ImportSuccess)) {
										importRecords++;
									}
								} else if (record instanceof MeasurementResult) {
									if (recordRepository.importResult(getApplicationContext(), record, deviceInfo, settingsTimes,
											demoMode, userIndex).equals(ImportResult.ImportSuccess)) {
										importRecords++;
									}
								} else {
									// Unrecognised record types are skipped without a progress
									// message.
									continue;
								}
								
								Message message = resultHandler.obtainMessage(IMPORTING);
								Bundle bundle = new Bundle();
								bundle.putInt("IMPORT_RECORDS", importRecords);
								message.setData(bundle);
								resultHandler.sendMessage(message);
							}
							
							// Saves the remembered raw data on the device row only when at least
							// one record was imported in this run.
							if (importRecords > 0) {
								saveRecord(demoMode, deviceInfo, meterAddress, serialNumber, rawData);
							}
						}
					}
					
					// With AUTO_DELETE on, meter records are cleared after a classic import; on
					// the listening path meterSession is null, so nothing is cleared.
					if (Boolean.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "AUTO_DELETE", Boolean.FALSE).toString())
							&& meterSession != null) {
						// userIndex is at least 1 on the classic path, so extendedMode alone
						// decides between clearing the chosen slot and clearing CurrentUser.
						if (userIndex > 0 && extendedMode) {
							meterSession.isUserSupported(Patient.values()[userIndex]);
						} else {
							meterSession.isUserSupported(Patient.CurrentUser);
						}
					}
					// An approved session ends here so the next run starts without a pending
					// confirmation.
					if (importState == 5) {
						importResult = null;
						importState = 0;
					}
					// The final status decides the text and, with AUTO_UPLOAD on, whether
					// ResultHandler starts an upload after FINISH_IMPORT.
					lastWhat = importRecords > 0 ? IMPORT_SUCCESSFUL : NO_RECORD_TO_IMPORT;
					resultHandler.sendEmptyMessage(lastWhat);
				} catch (NoPairMeterException exception) {
					Log.e(TAG, "NoPairMeterException", exception);
					resultHandler.sendEmptyMessage(NEED_TO_PAIR_DEVICE);
				} catch (NoMeterSelectedException exception) {
					Log.e(TAG, "NeedSelectMeterException", exception);
					resultHandler.sendEmptyMessage(NEED_TO_SELECT_ONE_METER_TO_IMPORT);
				} catch (ConnectedDeviceNotCorrectException exception) {
					Log.e(TAG, "ConnectedDeviceNotCorrectException", exception);
					resultHandler.sendEmptyMessage(CONNECTED_METER_NOT_CORRECT);
				} catch (ProtocolException exception) {
					Log.e(TAG, "AndroidDeviceBluetoothUtilException", exception);
					resultHandler.sendEmptyMessage(CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
				} catch (RetryExceededException exception) {
					Log.e(TAG, "ExceedRetryTimesException", exception);
					resultHandler.sendEmptyMessage(EXCEED_RETRY_TIMES);
				} catch (UnsupportedMeterException exception) {
					Log.e(TAG, "NotSupportMeterException", exception);
					resultHandler.sendEmptyMessage(NOT_SUPPORT_METER);
				} catch (TimeoutException exception) {
					Log.e(TAG, "CommunicationTimeoutException", exception);
					resultHandler.sendEmptyMessage(COMMUICATION_TIMEOUT);
				} catch (ResponseException exception) {
					Log.e(TAG, "NotSupportBluetoothException", exception);
					resultHandler.sendEmptyMessage(NOT_SUPPORT_BLUETOOTH);
				} catch (CommandException exception) {
					Log.e(TAG, "MeterCmdWrongException", exception);
					resultHandler.sendEmptyMessage(UNKNOWN_EXCEPTION);
				} catch (BluetoothDisabledException exception) {
					Log.e(TAG, "BluetoothNotEnabledException", exception);
					resultHandler.sendEmptyMessage(BT_NOT_ENABLED_EXCEPTION);
				} catch (Exception exception) {
					Log.e(TAG, "unknown exception", exception);
					resultHandler.sendEmptyMessage(UNKNOWN_EXCEPTION);
				} finally {
					// The session is ended only on the classic path and only while the manager is
					// still in STATE_CONNECTED or STATE_CONNECTED_BY_LISTEN.
					if (!gattListening && meterManager != null && meterSession != null
							&& (meterManager.getState() == ImportSession.STATE_CONNECTED || meterManager.getState() == ImportSession.STATE_CONNECTED_BY_LISTEN)) {
						meterSession.writeDelay(0);
					}
					// Cleanup needs Bluetooth on; classic devices stop the manager and also close
					// GATT when the phone supports BLE, while LE devices only close GATT.
					if (meterManager != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
						if (!gattListening) {
							if (!leDevice) {
								meterManager.stop();
								if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
									meterManager.closeGatt();
								}
							} else {
								meterManager.closeGatt();
							}
						}
						// Once disconnected (STATE_NONE), LE devices wait at least 5,000 ms, while
						// classic devices restart the manager's listening and, on BLE-capable
						// phones, GATT listening too.
						if (meterManager.getState() == ImportSession.STATE_NONE && !gattListening) {
							if (leDevice) {
								try {
									long startTime = System.currentTimeMillis();
									long currentTime;
									do {
										Thread.sleep(5000L);
										currentTime = System.currentTimeMillis();
									} while (currentTime - startTime <= 5000L);
								} catch (Exception exception) {
								}
							} else {
								meterManager.startListening();
								if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
									meterManager.startGattListening();
								}
							}
						}
					}
					// Cleared on every path so the next run and the AUTO_DELETE check start
					// without a session.
					meterSession = null;
					// The pause lets the handler show the final status before FINISH_IMPORT; the
					// status is the one this thread sent, not lastMessageWhat, which the handler
					// thread may not have written yet.
					try {
						Thread.sleep(200L);
					} catch (Exception exception) {
					}
					// FINISH_IMPORT follows only a normal end; error statuses leave the
					// notification on the error text and skip any pending upload.
					if (lastWhat == IMPORT_SUCCESSFUL || lastWhat == NO_RECORD_TO_IMPORT) {
						resultHandler.sendEmptyMessage(FINISH_IMPORT);
					}
					// Cleared before Looper.loop(), so startImportThread can start a new thread
					// before this one has ended.
					importRunning = false;
				}
			}
			
			// The looper is quit first, so loop() returns at once and the thread ends.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Runs every status code in a fixed order: notification text first, then the broadcast, then
	 * the finish cleanup. The weak reference lets a destroyed service drop messages.
	 */
	private static class ResultHandler extends Handler {
		
		private final WeakReference<ImportMeterRecordService> serviceRef;
		private UploadRecordService uploadService;
		/**
		 * Set when IMPORT_SUCCESSFUL arrives with AUTO_UPLOAD on, and consumed by the next
		 * FINISH_IMPORT, so the upload starts only after the import has ended.
		 */
		private boolean hasPendingUpload;
		
		/**
		 * On connect, marks the upload service bound, hands it this connection and the service's
		 * meterListener, then starts its upload thread.
		 */
		private ServiceConnection uploadConnection = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder iBinder) {
				UploadRecordService.LocalBinder localBinder = (UploadRecordService.LocalBinder) iBinder;
				uploadService = localBinder.getService();
				UploadRecordService.isBound = true;
				UploadRecordService.returnToMain = true;
				if (UploadRecordService.isBound) {
					uploadService.setBoundConnection(this);
					uploadService.setRecordQueue(serviceRef.get().meterListener);
					uploadService.startUploadThread();
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Resets the shared upload flags so a later bindUploadService will bind again.
				UploadRecordService.isBound = false;
				UploadActivity.uploadFinished = false;
				UploadRecordService.returnToMain = false;
			}
		};
		
		/**
		 * Resets notifying for the new service instance, so notifications start again only when
		 * ImportActivity is not active.
		 */
		public ResultHandler(ImportMeterRecordService service) {
			serviceRef = new WeakReference<ImportMeterRecordService>(service);
			notifying = false;
		}
		
		/**
		 * Binds through the application context so the binding is not tied to a short-lived
		 * component; it does nothing while the upload service is already bound.
		 */
		private void bindUploadService() {
			if (!UploadRecordService.isBound) {
				ImportMeterRecordService service = serviceRef.get();
				Intent intent = new Intent(service, UploadRecordService.class);
				service.getApplicationContext().bindService(intent, uploadConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		/**
		 * The preference is read through toString(), so a stored Boolean or String "true" both
		 * enable auto upload.
		 */
		private Boolean isAutoUpload(ImportMeterRecordService service) {
			return Boolean.valueOf(PreferenceUtils.getPreference(
					service.getApplicationContext(), "AUTO_UPLOAD", Boolean.FALSE)
					.toString());
		}
		
		/**
		 * Must run after updateNotification, because it sends lastState, which updateNotification
		 * has just set to this message's text.
		 */
		private void broadcastState(Message message, ImportMeterRecordService service) {
			Intent intent = new Intent();
			String importMessage = service.lastState;
			switch (message.what) {
				case READY_START_IMPORT:
					intent.setAction(ACTION_READY_START_IMPORT);
					break;
				case NEED_TO_PAIR_DEVICE:
					intent.setAction(ACTION_NEED_TO_PAIR_DEVICE);
					break;
				case UNKNOWN_EXCEPTION:
					intent.setAction(ACTION_UNKNOWN_EXCEPTION);
					break;
				case NEED_TO_SELECT_ONE_METER_TO_IMPORT:
					intent.setAction(ACTION_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
					break;
				case CONNECTED_METER_NOT_CORRECT:
					intent.setAction(ACTION_CONNECTED_METER_NOT_CORRECT);
					break;
				case CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
					intent.setAction(ACTION_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
					break;
				case EXCEED_RETRY_TIMES:
					intent.setAction(ACTION_EXCEED_RETRY_TIMES);
					break;
				case NOT_SUPPORT_METER:
					intent.setAction(ACTION_NOT_SUPPORT_METER);
					break;
				case BT_NOT_ENABLED_EXCEPTION:
					intent.setAction(ACTION_BT_NOT_ENABLED_EXCEPTION);
					break;
				case CONNECTING_METER:
					intent.setAction(ACTION_CONNECTING_METER);
					break;
				case CONNECT_METER_SUCCESS:
					intent.setAction(ACTION_CONNECT_METER_SUCCESS);
					break;
				case IMPORTING:
					intent.setAction(ACTION_IMPORTING);
					break;
				case IMPORT_SUCCESSFUL:
					intent.setAction(ACTION_IMPORT_SUCCESSFUL);
					break;
				case NO_RECORD_TO_IMPORT:
					intent.setAction(ACTION_NO_RECORD_TO_IMPORT);
					break;
				case COMMUICATION_TIMEOUT:
					intent.setAction(ACTION_COMMUICATION_TIMEOUT);
					break;
				case NOT_SUPPORT_BLUETOOTH:
					intent.setAction(ACTION_NOT_SUPPORT_BLUETOOTH);
					break;
				case FINISH_IMPORT:
					intent.setAction(ACTION_FINISH_IMPORT);
					break;
				default:
					break;
			}
			
			// Codes without a case still send a broadcast, with no action set.
			intent.putExtra(IMPORT_MESSAGE, importMessage);
			service.getApplicationContext().sendBroadcast(intent);
		}
		
		/**
		 * Picks the status text for the code, shows or skips the notification, then records the
		 * text and code in the shared last-state fields.
		 */
		private void updateNotification(Message message, ImportMeterRecordService service) {
			String title = service.getString(R.string.import_title);
			String message2;
			
			switch (message.what) {
				case READY_START_IMPORT:
					message2 = service.getString(R.string.import_process_ready_to_import);
					break;
				case NEED_TO_PAIR_DEVICE:
				case NEED_TO_SELECT_ONE_METER_TO_IMPORT:
				case CONNECTED_METER_NOT_CORRECT:
				case CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
					message2 = service.getString(R.string.confirm_pairing_and_selected_list);
					break;
				case UNKNOWN_EXCEPTION:
				case EXCEED_RETRY_TIMES:
				case COMMUICATION_TIMEOUT:
				case BT_NOT_ENABLED_EXCEPTION:
					message2 = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
					break;
				case NOT_SUPPORT_METER:
					message2 = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
					break;
				case CONNECTING_METER:
					message2 = service.getString(R.string.import_process_connecting_meter);
					break;
				case IMPORTING:
					// Example: a count of 3 picks the plural form of R.plurals.importing with 3 as
					// its argument.
					int importRecords = message.getData().getInt("IMPORT_RECORDS");
					message2 = service.getResources().getQuantityString(R.plurals.importing, importRecords, importRecords);
					break;
				case IMPORT_SUCCESSFUL:
					message2 = service.getString(R.string.import_successful);
					// Success with AUTO_UPLOAD on only flags the upload; it starts when
					// FINISH_IMPORT arrives.
					if (isAutoUpload(service)) {
						hasPendingUpload = true;
					}
					break;
				case NO_RECORD_TO_IMPORT:
					message2 = service.getString(R.string.import_successful_no_record_to_import);
					break;
				case NOT_SUPPORT_BLUETOOTH:
					message2 = service.getString(R.string.android_device_not_support_bluetooth);
					break;
				// The finish notification repeats the previous status text, normally the success
				// or no-record text.
				case FINISH_IMPORT:
					message2 = service.lastState;
					
					if (hasPendingUpload) {
						hasPendingUpload = false;
						startUpload();
					}
					break;
				default:
					message2 = "";
					break;
			}
			// Shown when ImportActivity is not active; once shown, notifying keeps later statuses
			// shown even after the activity becomes active.
			if (!ImportActivity.is_active) {
				if (!notifying) {
					notifying = true;
				}
				service.showNotification(title, message2, message);
			} else if (notifying) {
				service.showNotification(title, message2, message);
			}
			
			// These fields feed the FINISH_IMPORT text and the broadcast extra.
			service.lastState = message2;
			lastMessageWhat = message.what;
			lastMessage = message2;
		}
		
		/**
		 * When the upload service's last message type is 10, its last message is cleared and the
		 * old binding is dropped first, so bindUploadService binds again.
		 */
		private void startUpload() {
			if (UploadRecordService.lastMessageType == 10) {
				UploadRecordService.lastMessageType = 0;
				UploadRecordService.lastMessage = "";
				unbindUploadService();
			}
			bindUploadService();
		}	
		
		/**
		 * Unbinds only the connection given through setUploadConnection and only when
		 * connectionBound is set; it also resets notifying for the next import.
		 */
		private void handleFinish(Message message, ImportMeterRecordService service) {
			if (message.what == FINISH_IMPORT && connectionBound && service.uploadConnection != null) {
				service.getApplicationContext().unbindService(service.uploadConnection);
				connectionBound = false;
				notifying = false;
			}
		}
		
		/**
		 * Unbinds through the upload service's own application context and clears the shared flags
		 * so a later bind is not skipped.
		 */
		private void unbindUploadService() {
			if (UploadRecordService.isBound && uploadService != null) {
				uploadService.getApplicationContext().unbindService(uploadConnection);
				UploadRecordService.isBound = false;
				UploadRecordService.returnToMain = false;
			}
		}
		
		/**
		 * Null messages and a collected service are ignored; otherwise the three steps run in
		 * their required order.
		 */
		@Override
		public void handleMessage(Message message) {
			if (message == null)
				return;
			
			ImportMeterRecordService service = serviceRef.get();
			if (service == null)
				return;
			
			updateNotification(message, service);
			broadcastState(message, service);			
			handleFinish(message, service);			
		}
	}
	
	/**
	 * Builds a new notification for each status and posts it under one fixed id, so every status
	 * replaces the previous one.
	 */
	private void showNotification(String title, String content, Message message) {
		String channelId = "import_status";
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager channelManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			channelManager.createNotificationChannel(new NotificationChannel(channelId,
					getString(R.string.import_title), NotificationManager.IMPORTANCE_LOW));
		}
		notificationBuilder = new NotificationCompat.Builder(this, channelId);
		notificationBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		notificationBuilder.setAutoCancel(true);
		
		// The tap intent reopens ImportActivity with the status code in STATE, so the activity can
		// show the state that produced this notification.
		Intent intent = new Intent(this, ImportActivity.class);
		intent.putExtra("START_BY_IMPORT_SERVICE", true);
		intent.putExtra("STATE", message.what);
		intent.setFlags(272629760);

		TaskStackBuilder taskStack = TaskStackBuilder.create(this);
		taskStack.addParentStack(ImportActivity.class);
		taskStack.addNextIntent(intent);
		// API 31 and later also requires a mutability flag; either way an existing PendingIntent
		// takes the new extras.
		int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = taskStack.getPendingIntent(0, flags);

		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(content);

		// Every status except FINISH_IMPORT shows an indeterminate progress bar, so only the
		// finish notification has none.
		if (message.what != FINISH_IMPORT)
			notificationBuilder.setProgress(0, 0, true);
		
		NotificationManager notificationManager = (NotificationManager) ImportMeterRecordService.this.
				getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(13872013, notificationBuilder.build());
	}
	
	/**
	 * Looks for a stored record of the same measure type, demo flag, values and timestamp; any
	 * non-zero match count means the record was imported before.
	 */
	private boolean recordExists(boolean demoMode, Object record) {
		Log.e("0911", "isRecordExisted start");
		boolean exists = false;
		try {
			// Single-value types pass 0.0 for the unused value arguments, so the match uses the
			// count and the timestamp.
			if (record instanceof CountResult) {
				if (recordStore.hasMatchingRecord(String.valueOf(MeasureType.BG.getCode()),
						demoMode, 
						((CountResult) record).getCount(), 0.0D, 0.0D, ((CountResult) record).getDate().getTime()) > 0) {
					exists = true;
				}
			} else if (record instanceof SampleRecord) {
				if (recordStore.hasMatchingRecord(String.valueOf(MeasureType.BP.getCode()), 
						demoMode, 
						((SampleRecord) record).getStartValue(),
						((SampleRecord) record).getEndValue(),
						((SampleRecord) record).getStepValue(),
						((SampleRecord) record).getDate().getTime()) > 0) {
					exists = true;
				}
			} else if (record instanceof ExtendedResult) {
				// For ExtendedResult the third value is a BMI computed from getRatio(), so
				// matching depends on the same BMI calculation that was used at import time.
				double bmi = MeasureUtils.calculateBmi(getApplicationContext(),
				((float) ((ExtendedResult) record).getRatio()));
				
				if (recordStore.hasMatchingRecord(String.valueOf(MeasureType.BodyWeight.getCode()),
						demoMode, ((ExtendedResult) record).getRatio(),
						((ExtendedResult) record).getMean(), bmi, 
						((ExtendedResult) record).getDate().getTime()) > 0) {
					exists = true;
				}
			} else if (record instanceof MeasurementResult) {
				if (recordStore.hasMatchingRecord(String.valueOf(MeasureType.Ear.getCode()), demoMode, 
						((MeasurementResult) record).getMeasurement(), 0.0D, 0.0D, 
						((MeasurementResult) record).getDate().getTime()) > 0) {
					exists = true;
				}
			} else if (record instanceof DateValueResult) {
				if (recordStore.hasMatchingRecord(String.valueOf(MeasureType.SpO2.getCode()), demoMode, 
						((DateValueResult) record).getMinCount(), 
						((DateValueResult) record).getMaxCount(), 0.0D, 
						((DateValueResult) record).getDate().getTime()) > 0) {
					exists = true;
				}
			}
		} catch (Exception exception) {
			Log.e("0911", "isRecordExisted Exception....");
			Log.e("ImportMeterService", "= " + exception.getMessage());
		}
		Log.e("0911", exists ? "isRecordExisted TRUE" : "isRecordExisted FALSE");
		return exists;
	}
	
	public void setMeterAddress(String meterAddress) {
		this.meterAddress = meterAddress;
	}

	public void setMeterListener(SamsungHealthSync meterListener) {
		this.meterListener = meterListener;
	}
	
	public void setPairingRequired(boolean pairingRequired) {
		this.pairingRequired = pairingRequired;
	}
	
	/**
	 * Starts at most one worker; the lowest thread priority keeps the import from competing with
	 * the UI thread.
	 */
	public void startImportThread() {
		if (!importRunning) {
			importRunning = true;
			importThread = new ImportThread();
			importThread.setPriority(Thread.MIN_PRIORITY);
			importThread.start();
			logState("start import thread");
		}
	}
	
	/**
	 * Only clears the reference; the running thread is not interrupted.
	 */
	private void stopImportThread() {
		if (importThread != null) {
			importThread = null;
			logState("stop import thread");
		}
	}
	
	/**
	 * Appends every notified byte to gattBuffer, but only while GATT listening is on; the buffer
	 * must exist, which setGattListening ensures for LE devices.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		byte[] values = characteristic.getValue();
		if (values != null && gattListening) {
			for (byte val : values) {
				gattBuffer.add(val);
			}
		}
	}
	
	/**
	 * Queues a what=0 message on the background handler, which only logs it, and returns the
	 * binder that gives clients the service instance.
	 */
	@Override
	public IBinder onBind(Intent bindIntent) {
		Message message = serviceHandler.obtainMessage();
		message.what = 0;
		serviceHandler.sendMessage(message);
		return binder;
	}
	
	/**
	 * The background HandlerThread serves only ServiceHandler; import work runs on ImportThread
	 * instead.
	 */
	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		// The repositories are created before anything can start an import, because ImportThread
		// uses them directly.
		initDatabase();
		
		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper, this);
		
		bluetoothAdapter = BluetoothUtil.getAdapter();
		// Created last on the main thread, so all status handling happens there.
		resultHandler = new ResultHandler(this);
	}
	
	@Override
	public void onDestroy() {
		serviceLooper.quit();
	}
	
	/**
	 * Dropping the thread reference on unbind lets the next startImportThread create a fresh
	 * thread once importRunning is false.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		logState("unbind import service");
		stopImportThread();
		logState("import service done");
		return super.onUnbind(intent);
	}
	
	private void logState(String state) {
	}
	
	public class ServiceBinder extends Binder {
		
		public ImportMeterRecordService getService() {
			return ImportMeterRecordService.this;
		}
	}
	
	/**
	 * Returns null unless getMeasureType() is 8. Type 1 needs exactly 15 comma fields (otherwise an
	 * empty list) and yields [field0, field2, gender from field1, field3]. Other types yield
	 * [field9 + value5 truncated to int, field14, gender from field10, field11]. Element 0 is
	 * used as the user number.
	 */
	public static List<Object> parseMeterRecord(MeasureRecord measureRecord) {
		List<Object> record = null;
		
		if (measureRecord.getMeasureType() == 8) {
			record = new ArrayList<Object>();
			String[] dataArray;
			int index;
			List<Integer> categoryData;
			
			if (measureRecord.getMeasureSlot() == 1) {
				dataArray = measureRecord.getCategory().split(",");
				// Example: category "3,1,30,170" plus 11 more values gives [3, 30, Male, 170]; a
				// gender field of 0 gives Female and any other value Male.
				if (dataArray.length != 15) {
					return record;
				}
				List<Integer> info = new ArrayList<Integer>();
				List<Integer> category = new ArrayList<Integer>();
				
				// The first four fields form the returned values; the remaining eleven are parsed
				// into category, which is not returned.
				for (index = 0; index < 4; index++) {
					info.add(Integer.valueOf(dataArray[index]));
				}
				for (int count = 0; count < 11; count++) {
					category.add(Integer.valueOf(dataArray[index]));
					index++;
				}
				record.add(info.get(0));
				record.add(info.get(2));
				record.add(info.get(1) == 0 ? Gender.Female : Gender.Male);
				record.add(info.get(3));

			} else {
				// An empty category returns the empty list rather than null.
				String rawData = measureRecord.getCategory();
				if (TextUtils.isEmpty(rawData)) {
					return record;
				}
				dataArray = rawData.split(",");
				categoryData = new ArrayList<Integer>();
				
				for (index = 0; index < dataArray.length; index++) {
					categoryData.add(Integer.valueOf(dataArray[index]));
				}
				
				// Example: field 9 is 2 and getStdValue() is 1.0, giving 3. Integer.valueOf throws
				// on a non-numeric field, and fewer than 15 fields throws on get(14).
				record.add((int) (categoryData.get(9) + measureRecord.getValue5()));
				record.add(categoryData.get(14));
				record.add(categoryData.get(10) == 0 ? Gender.Female : Gender.Male);
				record.add(categoryData.get(11));
			}
		}
		
		return record;
	}
	
	/**
	 * Records the last imported raw data and demo flag on the device row; the address lookup is
	 * used when no row was passed.
	 */
	private void saveRecord(boolean demoMode, DeviceInfo deviceInfo, String address, String serialNumber, String lastRawData) {
		if (deviceInfo == null) {
			deviceInfo = recordRepository.getDeviceByMac(address);
		}
		
		// Stores the serial as METER again; on the listening path this is the all-zero placeholder
		// serial.
		PreferenceUtils.setPreference(getApplicationContext(), "METER", serialNumber);
		deviceInfo.setPayload(lastRawData.getBytes());
		deviceInfo.setPadding(demoMode ? 1 : 0);
		recordRepository.saveDevice(deviceInfo);
	}

	/**
	 * Returns true when the given values differ from the stored GENDER_TYPE, USER_NO, AGE and
	 * HEIGHT, and always false when age is 0.
	 */
	public boolean isSettingsChanged(Context context, int userNo, int age, Gender gender, int height) {
		boolean notChange = false;
		
		if (age == 0) {
			return notChange;
		}
		// Only the string "0" maps to Male; any other stored value, including the default "INIT",
		// maps to Female.
		Gender gender2 = PreferenceUtils.getPreference(context, "GENDER_TYPE", "INIT")
				.toString().equals("0") ? Gender.Male : Gender.Female;
		int i = Integer.valueOf(PreferenceUtils.getPreference(context, "USER_NO", Integer.valueOf(0)).toString()).intValue();
		// Example: with no stored settings, the call (0, 45, Female, 170) matches all four
		// defaults and returns false.
		int j = Integer.valueOf(PreferenceUtils.getPreference(context, "AGE", Integer.valueOf(45)).toString()).intValue();
		int k = ((Integer) PreferenceUtils.getPreference(context, "HEIGHT", Integer.valueOf(170))).intValue();
		
		if (gender2 != gender || i != userNo || j != age || k != height) {
			return true;
		}
		
		return notChange;
	}
	
	/**
	 * Opens the shared database and builds the record repositories with the DEMO_MODE value read
	 * once at service creation.
	 */
	private void initDatabase() {
		boolean demoMode = Boolean.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());
		dbHelper = DbHelper.getInstance(getApplicationContext());
		database = dbHelper.getDatabase();
		recordRepository = new MeasureRepository(database, demoMode, getApplicationContext());
		recordStore = new MedicalRecordDao(database);
	}
	
	public void setLeDevice(boolean le) {
		this.leDevice = le;
	}
	
	public void setUploadConnection(ServiceConnection serviceConnection) {
		this.uploadConnection = serviceConnection;
	}
	
	/**
	 * Turning listening on for an LE device registers this service as the GATT listener and starts
	 * an empty byte buffer; meterManager must already be set, or this call throws.
	 */
	public void setGattListening(boolean listening) {
		this.gattListening = listening;
		
		if (this.leDevice && listening) {
			this.meterManager.setGattListener(this);
			this.gattBuffer = new ArrayList<Byte>();
		}
	}

	/**
	 * Must be called before startImportThread; with no manager, run() skips the import entirely.
	 */
	public void setMeterManager(ImportSession meterManager) {
		this.meterManager = meterManager;
	}
}
