/*
 * Copies unsynced measurements from the local database into a health data service through its SDK,
 * and first sets up the connection and permissions that writing needs. The constructor initialises
 * the SDK and creates the store with a connection listener. connect() then leads to onConnected,
 * which either reports ready or asks for read and write access to five data types, and the
 * caller's ConnectionListener hears ready, refused permission or error. insertRecords reads
 * unsynced rows and, for each supported type, either inserts a new entry or rewrites the comment
 * of the entry at the same start_time, reporting each outcome with the row id to the
 * InsertCallback.
 */
package com.cyrobex.tdlink.mp.health;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.model.MeasureType;
import app.model.MeasurementType;

import app.bundle.ConnectionError;
import app.bundle.DataBundle;
import app.bundle.DataResolver;
import app.bundle.DeviceManager;
import app.bundle.HealthService;
import app.bundle.HealthStore;
import app.bundle.PermissionManager;
import app.bundle.ResultHolder;
import app.bundle.result.Callback;
import app.bundle.result.Cancellable;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.HealthRangeDefaults;
import com.cyrobex.tdlink.mp.common.IntervalHours;
import com.cyrobex.tdlink.mp.common.MeasureTiming;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.data.UploadManager;
import com.cyrobex.tdlink.mp.util.MeasureUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用Samsung Health SDK来讲数据写入系统的类
 */
@TargetApi(19)
public class SamsungHealthSync {
    private static final String TAG = "b";

    /**
     * Host activity: it supplies the context for SDK initialisation, preferences and dialogs, and
     * its isFinishing state decides whether dialogs are shown or a dropped connection is reopened.
     */
    private Activity activity;

    /**
     * Local store whose unsynced rows insertRecords reads; it is built on the database handed to
     * the constructor.
     */
    private MedicalRecordDao recordStore;

    /**
     * Connection to the health service; every resolver, permission manager and device manager in
     * this class is created from it.
     */
    private HealthStore healthStore;

    /**
     * Caller's listener: told when the service is ready with full access, when a permission is
     * refused, or when connecting fails.
     */
    private ConnectionListener listener;

    /**
     * Replaced at the start of each insertRecords call, before any write, so every insert or
     * update reports to the callback of the latest call.
     */
    private InsertCallback resultCallback;

    /**
     * Number of unsynced rows read by the latest insertRecords call; 0 until the first call.
     */
    private int recordCount;

    /**
     * Receives the outcome of each insert or update: whether it succeeded, and the local row id it
     * was for, so the caller can match results to rows.
     */
    public interface InsertCallback {
        void onInsertResult(boolean success, int id);
    }


    /**
     * A failure to initialise the SDK is only printed, so the store is still created.
     * connectionCallback is a field initialiser, which Java runs before this body, so it is
     * already set when it is passed to the store.
     */
    public SamsungHealthSync(Activity activity, SQLiteDatabase db, ConnectionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.recordStore = new MedicalRecordDao(db);
        HealthService sdkInitializer = new HealthService();
        try {
            sdkInitializer.initialize(this.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.healthStore = new HealthStore(this.activity, this.connectionCallback);
    }

    /**
     * Connection failure shows a dialog when the activity allows it and then always tells the
     * listener onError. A disconnect reconnects unless the activity is finishing, and a successful
     * connection goes on to the permission check.
     */
    private final HealthStore.ConnectionListener connectionCallback = new HealthStore.ConnectionListener() {
        @Override
        public void onConnectionFailed(ConnectionError error) {
            Log.d(SamsungHealthSync.TAG, "Health data service is not available.");
            SamsungHealthSync.this.showConnectionError(error);
            SamsungHealthSync.this.listener.onError();
        }

        @Override
        public void onDisconnected() {
            Log.d(SamsungHealthSync.TAG, "Health data service is disconnected.");
            if (!SamsungHealthSync.this.activity.isFinishing()) {
                SamsungHealthSync.this.healthStore.connectService();
            }

        }

        @Override
        public void onConnected() {
            Log.d(SamsungHealthSync.TAG, "Health data service is connected.");
            // hasAllPermissions queries the ten keys in turn and stops at the first one not held;
            // only a full set goes straight to onReady, otherwise one request asks for all ten.
            if (SamsungHealthSync.this.hasAllPermissions()) {
                SamsungHealthSync.this.listener.onReady();
            } else {
                SamsungHealthSync.this.requestPermissions();
            }

        }
    };

    /**
     * Handles the reply to requestPermissions. A single refused key, for example weight READ
     * mapped to false, routes to showPermissionAcquired instead of onReady, so onReady is reached
     * only with every key granted.
     */
    private Callback<PermissionManager.PermissionResult> permissionCallback = new Callback<PermissionManager.PermissionResult>() {
        @Override
        public void onResult(PermissionManager.PermissionResult result) {
            Log.d(SamsungHealthSync.TAG, "Permission callback is received.");
            Map<PermissionManager.PermissionKey, Boolean> resultMap = result.getResultMap();
            if (resultMap.containsValue(false)) {
                SamsungHealthSync.this.showPermissionAcquired();
            } else {
                SamsungHealthSync.this.listener.onReady();
            }

        }
    };

    /**
     * Asks for READ and WRITE on each of the five data types that insertRecords writes, ten keys
     * in one request; the reply arrives at permissionCallback. If the request cannot be started,
     * the failure is only logged and the listener hears nothing.
     */
    private void requestPermissions() {
        Set<PermissionManager.PermissionKey> permissionKeySet = new HashSet<>();
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.blood_glucose", PermissionManager.PermissionType.WRITE));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.blood_pressure", PermissionManager.PermissionType.WRITE));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.weight", PermissionManager.PermissionType.WRITE));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.body_temperature", PermissionManager.PermissionType.WRITE));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", PermissionManager.PermissionType.WRITE));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.blood_glucose", PermissionManager.PermissionType.READ));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.blood_pressure", PermissionManager.PermissionType.READ));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.weight", PermissionManager.PermissionType.READ));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.body_temperature", PermissionManager.PermissionType.READ));
        permissionKeySet.add(new PermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", PermissionManager.PermissionType.READ));
        PermissionManager pmsManager = new PermissionManager(this.healthStore);

        try {
            ResultHolder<PermissionManager.PermissionResult> observable = pmsManager.requestPermissions(permissionKeySet, this.activity);
            observable.setResultListener(this.permissionCallback);
        } catch (Exception e) {
            Log.e(TAG, "Permission setting fails.", e);
        }
    }

    /**
     * When the error can be resolved, the message comes from its code: 2, 4, 6 and 9 each have
     * their own string, and any other code gets the general one. For example, code 4 shows
     * msg_req_upgrade with OK and Cancel. Nothing is shown while the activity is finishing.
     */
    private void showConnectionError(ConnectionError error) {
        if (!this.activity.isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            int messageId;
            if (error.hasResolution()) {
                switch (error.getErrorCode()) {
                    case 2:
                        messageId = R.string.msg_req_install;
                        break;
                    case 4:
                        messageId = R.string.msg_req_upgrade;
                        break;
                    case 6:
                        messageId = R.string.msg_req_enable;
                        break;
                    case 9:
                        messageId = R.string.msg_req_agree;
                        break;
                    default:
                        messageId = R.string.msg_req_available;
                }

                alert.setMessage(messageId);
                // OK hands the error to onErrorDialogClick, which calls its resolve; Cancel only
                // closes the dialog.
                alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                    SamsungHealthSync.this.onErrorDialogClick(error, dialog, which);
                });
                alert.setNegativeButton(R.string.cancel, null);
            } else {
                // Without a resolution only OK is offered; its click reaches onErrorDialogClick
                // but does nothing there, because hasResolution is false.
                alert.setMessage(R.string.msg_conn_not_available);
                alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                    SamsungHealthSync.this.onErrorDialogClick(error, dialog, which);
                });
            }

            alert.show();
        }
    }

    /**
     * The listener is told first, so it hears the result even when the activity is finishing and
     * no notice is shown.
     */
    private void showPermissionAcquired() {
        this.listener.onPermissionResult();
        if (!this.activity.isFinishing()) {
            (new AlertDialog.Builder(this.activity)).setTitle(R.string.notice).setMessage(R.string.msg_perm_acquired).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * This only rewrites the comment of entries whose start_time equals the timestamp. An empty or
     * null comment is stored as "". The callback reports success only when the status equals 1.
     * Any exception is reported to the callback as a failure.
     */
    private void updateRecord(String dataType, int id, long timestamp, String comment) {
        Log.i(TAG, "updateRecord, id : " + String.valueOf(id));
        DataResolver dataClient = new DataResolver(this.healthStore, null);
        DataBundle val = new DataBundle();

        String tempComment = TextUtils.isEmpty(comment) ? "" : comment;
        val.putString("comment", tempComment);
        // Matching is by the exact millisecond, the same key that recordExists reads and the
        // insert methods write as start_time.
        DataResolver.Filter filter = DataResolver.Filter.eq("start_time", timestamp);
        DataResolver.UpdateRequest.Builder builder = new DataResolver.UpdateRequest.Builder();
        builder.setDataType(dataType);
        builder.setFilter(filter);
        builder.setHealthData(val);
        DataResolver.UpdateRequest querySpec = builder.build();

        try {
            // The entry is labelled with the local device's UUID; if getting the device fails, the
            // catch below reports failure for this id.
            val.setLabel((new DeviceManager(this.healthStore)).getLocalDevice().getUuid());
            // await blocks until the update finishes, so results reach the callback in the same
            // order as the rows in insertRecords.
            Cancellable cancellable = dataClient.update(querySpec).await();
            this.resultCallback.onInsertResult(cancellable.getStatus() == Cancellable.STATUS_SUCCESSFUL, id);
        } catch (Exception e) {
            this.resultCallback.onInsertResult(false, id);
        }
    }

    /**
     * These are the fields shared by every type: start_time in milliseconds and the device's
     * UTC offset at that time. For example, UTC+8 gives 28800000. The comment is added only when it is
     * non-empty.
     */
    private DataBundle createRecordBuilder(long timestamp, String comment) {
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken for the measurement time, so a reading taken before a daylight
        // saving change keeps its own offset.
        long timeOffset = (long) tz.getOffset(timestamp);
        DataBundle builder = new DataBundle();
        builder.putLong("start_time", timestamp);

        builder.putLong("time_offset", timeOffset);
        if (!TextUtils.isEmpty(comment)) {
            String gap = TextUtils.isEmpty(comment) ? "" : comment;
            builder.putString("comment", gap);
        }

        return builder;
    }

    /**
     * Only the data type is set on the request, with no filter. The result arrives later at
     * callback; an exception while building or sending the request is dropped, so that type then
     * gives no callback.
     */
    private void deleteRecord(Callback<Cancellable> callback, String dataType) {
        Log.i(TAG, "deleteRecord");

        DataResolver dataClient = new DataResolver(this.healthStore, null);

        try {
            DataResolver.DeleteRequest.Builder builder = new DataResolver.DeleteRequest.Builder();
            builder.setDataType(dataType);
            DataResolver.DeleteRequest deleteConfig = builder.build();
            dataClient.delete(deleteConfig).setResultListener(callback);
        } catch (Exception e) {
        }
    }

    /**
     * 将血糖数据添加到三星健康中
     *
     * @param id        数据库存储的ID号，保存结果会随这个号回调
     * @param timestamp 测量时间
     * @param comment   评论
     * @param glucose   血糖值
     * @param mealType  三星健康的餐时类型
     */
    private void insertBloodGlucose(int id, long timestamp, String comment, float glucose, int mealType) {
        Log.i(TAG, "insertBGRecord, id : " + String.valueOf(id));
        DataBundle builder = this.createRecordBuilder(timestamp, comment);

        builder.putFloat("glucose", glucose);
        // measurement_type and sample_source_type are the same fixed codes for every glucose
        // entry; only glucose and meal_type vary per row.
        builder.putInt("measurement_type", 90001);
        builder.putInt("meal_type", mealType);
        builder.putInt("sample_source_type", 90002);
        this.insertRecord("com.samsung.health.blood_glucose", builder, id);
    }

    /**
     * 血压数据存储到三星健康中
     *
     * @param id        数据库存储的ID号，保存结果会随这个号回调
     * @param timestamp 测量时间
     * @param comment   评论
     * @param extId     写入custom中的Ext ID
     * @param systolic  收缩压
     * @param diastolic 舒张压
     * @param pulse     脉搏
     * @param avg       写入custom中的AVG
     * @param ihb       写入custom中的IHB
     */
    private void insertBloodPressure(int id, long timestamp, String comment, int extId, float systolic, float diastolic, int pulse, int avg, int ihb) {
        Log.i(TAG, "insertBPRecord, id : " + String.valueOf(id));
        DataBundle builder = createRecordBuilder(timestamp, comment);

        builder.putFloat("systolic", systolic);//收缩压
        builder.putFloat("diastolic", diastolic);//舒张压
        // The mean is 0 when avg is 0. Otherwise it holds the mean pressure from systolic and diastolic.
        builder.putFloat("mean", avg == 0 ? 0.0F : diastolic + (systolic - diastolic) / 3.0F);//平均压
        // With systolic 120, diastolic 80 and avg 1, the mean above is 80 + 40 / 3, about 93.33.
        // The pulse arrives already cast to int from a float column.
        builder.putInt("pulse", pulse);//脉搏数据

        // Values with no field of their own go into custom as JSON plus a newline, for example
        // {"Ext ID":5,"AVG":1,"IHB":0}; org.json's put throws only for NaN or infinite numbers,
        // which these int values cannot be.
        JSONObject json = new JSONObject();
        try {
            json.put("Ext ID", extId);
            json.put("AVG", avg);
            json.put("IHB", ihb);
        } catch (JSONException e) {
        }

        builder.putString("custom", json + "\n");
        this.insertRecord("com.samsung.health.blood_pressure", builder, id);
    }

    /**
     * 血氧数据存储到三星健康中
     *
     * @param id        数据库存储的ID号，保存结果会随这个号回调
     * @param timestamp 测量时间
     * @param comment   评论
     * @param spo2      血氧饱和度
     * @param heartRate 心率
     */
    private void insertSpO2(int id, long timestamp, String comment, float spo2, float heartRate) {
        Log.i(TAG, "insertPORecord, id : " + String.valueOf(id));
        DataBundle builder = this.createRecordBuilder(timestamp, comment);
        // end_time is set equal to start_time, so the entry covers a single instant.
        builder.putLong("end_time", timestamp);
        builder.putFloat("spo2", spo2);
        builder.putFloat("heart_rate", heartRate);
        this.insertRecord("com.samsung.health.oxygen_saturation", builder, id);
    }

    /**
     * 写到三星健康服务中
     *
     * @param dataType 数据类型
     * @param builder  要写入的数据
     * @param id       唯一标识符，需要从原始数据中匹配
     */
    private void insertRecord(String dataType, DataBundle builder, int id) {

        // Each call sends a one-item request. Failing to get the local device, a failed insert and
        // an exception from await all report false for this id. await blocks the calling thread,
        // so insertRecords handles one row at a time.
        DataResolver dataClient = new DataResolver(this.healthStore, null);
        DataResolver.InsertRequest.Builder dataCollector = new DataResolver.InsertRequest.Builder();
        dataCollector.setDataType(dataType);
        DataResolver.InsertRequest collector = dataCollector.build();
        try {
            builder.setLabel((new DeviceManager(healthStore)).getLocalDevice().getUuid());
            collector.addItem(builder);
            Cancellable cancellable = dataClient.insert(collector).await();
            resultCallback.onInsertResult(cancellable.getStatus() == Cancellable.STATUS_SUCCESSFUL, id);
        } catch (Exception e) {
            resultCallback.onInsertResult(false, id);
        }
    }

    /**
     * 体温数据存储到三星健康中
     *
     * @param id          数据库存储的ID号，保存结果会随这个号回调
     * @param timestamp   测量时间
     * @param comment     评论
     * @param dataType    数据类型
     * @param temperature 体温
     */
    private void insertBodyTemperature(int id, long timestamp, String comment, int dataType, float temperature) {
        Log.i(TAG, "insertTMRecord, id : " + String.valueOf(id));
        DataBundle builder = this.createRecordBuilder(timestamp, comment);
        builder.putFloat("temperature", temperature);
        JSONObject json = new JSONObject();

        try {
            // The caller passes the row's measurement type here, so custom records which
            // temperature type the reading came from.
            json.put("DATA TYPE", dataType);
        } catch (JSONException e) {
        }

        builder.putString("custom", json + "\n");
        this.insertRecord("com.samsung.health.body_temperature", builder, id);
    }

    /**
     * 体重数据存储到三星健康中
     *
     * @param id        数据库存储的ID号，保存结果会随这个号回调
     * @param timestamp 测量时间
     * @param comment   评论
     * @param extId     写入custom中的Ext ID
     * @param weight    体重
     * @param bmi       写入custom中的BMI
     */
    private void insertWeight(int id, long timestamp, String comment, int extId, float weight, float bmi) {
        Log.i(TAG, "insertBPRecord, id : " + String.valueOf(id));
        DataBundle builder = this.createRecordBuilder(timestamp, comment);
        builder.putFloat("weight", weight);

        JSONObject json = new JSONObject();

        // bmi is widened to double, and org.json rejects NaN or infinite values; in that case
        // custom still holds Ext ID but no BMI.
        try {
            json.put("Ext ID", extId);
            json.put("BMI", bmi);
        } catch (JSONException e) {

        }

        builder.putString("custom", json + "\n");
        this.insertRecord("com.samsung.health.weight", builder, id);
    }

    /**
     * Queries a single key and reads its entry from the returned map. Any exception, including an
     * absent entry that fails to unbox to boolean, is logged and counted as not held.
     */
    private boolean hasPermission(String dataType, PermissionManager.PermissionType accessType) {
        PermissionManager.PermissionKey permissionKey = new PermissionManager.PermissionKey(dataType, accessType);
        PermissionManager pmsManager = new PermissionManager(this.healthStore);
        try {
            return (Boolean) pmsManager.isPermissionAcquired(Collections.singleton(permissionKey)).get(permissionKey);
        } catch (Exception e) {
            Log.e(TAG, "Permission request fails.", e);
            return false;
        }
    }

    /**
     * Short-circuits on the first key not held, so a device missing glucose WRITE needs only one
     * query. The keys match those in requestPermissions one for one.
     */
    private boolean hasAllPermissions() {
        return this.hasPermission("com.samsung.health.blood_glucose", PermissionManager.PermissionType.WRITE)
                && this.hasPermission("com.samsung.health.blood_pressure", PermissionManager.PermissionType.WRITE)
                && this.hasPermission("com.samsung.health.weight", PermissionManager.PermissionType.WRITE)
                && this.hasPermission("com.samsung.health.body_temperature", PermissionManager.PermissionType.WRITE)
                && this.hasPermission("com.samsung.health.oxygen_saturation", PermissionManager.PermissionType.WRITE)
                && this.hasPermission("com.samsung.health.blood_glucose", PermissionManager.PermissionType.READ)
                && this.hasPermission("com.samsung.health.blood_pressure", PermissionManager.PermissionType.READ)
                && this.hasPermission("com.samsung.health.weight", PermissionManager.PermissionType.READ)
                && this.hasPermission("com.samsung.health.body_temperature", PermissionManager.PermissionType.READ)
                && this.hasPermission("com.samsung.health.oxygen_saturation", PermissionManager.PermissionType.READ);
    }

    /**
     * Only a resolvable error does anything: it is resolved from the activity. Clicks on an
     * unresolvable error fall through.
     */
    private void onErrorDialogClick(ConnectionError error, DialogInterface dialog, int which) {
        if (error.hasResolution()) {
            error.resolve(this.activity);
        }

    }

    /**
     * 检查当前时间在数据库中是否已经存在
     *
     * @param dataType  三星健康中数据类型
     * @param timestamp 检测时间
     * @return 数据库中是否已经存在数据
     */
    private boolean recordExists(String dataType, long timestamp) {
        // Reads only start_time for entries of dataType at exactly this time. True needs both a
        // successful status and at least one entry; a failed read or an exception gives false,
        // which makes insertRecords insert rather than update.
        Log.i(TAG, "recordExisted");

        DataResolver dataClient = new DataResolver(this.healthStore, null);
        DataResolver.Filter filter = DataResolver.Filter.eq("start_time", timestamp);

        DataResolver.ReadRequest.Builder builder = new DataResolver.ReadRequest.Builder();
        builder.setDataType(dataType);
        builder.setProperties(new String[]{"start_time"});
        builder.setFilter(filter);

        DataResolver.ReadRequest requestConfig = builder.build();

        boolean isExists = false;

        try {
            Cancellable cancellable = dataClient.read(requestConfig).await();
            if (cancellable.getCount() > 0 && cancellable.getStatus() == Cancellable.STATUS_SUCCESSFUL) {
                isExists = true;
            }
        } catch (Exception e) {

        }

        return isExists;
    }

    /**
     * 与三星健康进行连接
     */
    public void connect() {
        // The outcome arrives at connectionCallback, which continues with the permission check or
        // the error dialog.
        this.healthStore.connectService();
    }

    /**
     * Sends five independent delete requests in order, one per data type, all reporting to the
     * same callback, so it can be called up to five times; a type whose request fails to start
     * reports nothing.
     */
    public void deleteAllRecords(Callback<Cancellable> result) {
        deleteRecord(result, "com.samsung.health.blood_glucose");//血糖数据
        deleteRecord(result, "com.samsung.health.blood_pressure");//血压
        deleteRecord(result, "com.samsung.health.weight");//体重
        deleteRecord(result, "com.samsung.health.body_temperature");//耳温
        deleteRecord(result, "com.samsung.health.oxygen_saturation");//血氧饱和度
    }

    public void disconnect() {
        this.healthStore.disconnectService();
    }

    public int getRecordCount() {
        return this.recordCount;
    }

    /**
     * 将未同步的记录写入Samsung Health
     */
    public void insertRecords(InsertCallback callback) {
        Log.i(TAG, "insertRecords");
        // The stored preference is turned into text and parsed, so only the text "true", in any
        // letter case, enables demo mode; the flag selects which unsynced rows are read.
        boolean isDemoMode = Boolean.valueOf(PreferenceUtils.getPreference(this.activity, "DEMO_MODE", false).toString());
        this.resultCallback = callback;
        // Each row is an Object[] whose columns are read by position below, so changing the order
        // of the query's columns changes what each parse reads.
        List unsyncRecords = this.recordStore.readUnsyncedRecords(isDemoMode);
        // Set before any write, so the caller can read the count while results are still arriving.
        this.recordCount = unsyncRecords.size();
        if (unsyncRecords.size() > 0) {
            new DataBundle();

            int id;
            int measurementType;
            Calendar cal;
            float primaryValue;
            float secondaryValue;
            float tertiaryValue;
            int mealOrIhb;
            int avg;
            int slotFlag;
            int syncStatus;
            int extId;
            Iterator iterator = unsyncRecords.iterator();

            Object[] unsyncRecord;
            while (iterator.hasNext()) {
                unsyncRecord = (Object[]) iterator.next();
                // Numeric columns go through String.valueOf and are then parsed, so a null numeric
                // column becomes the text "null" and throws NumberFormatException, which ends this
                // call.
                id = Integer.parseInt(String.valueOf(unsyncRecord[0]));
                measurementType = Integer.parseInt(String.valueOf(unsyncRecord[1]));
                cal = Calendar.getInstance();
                // Column 2 is the measurement time in epoch milliseconds; cal gives the same value
                // back through getTimeInMillis, and that value is the start_time used for both
                // lookup and write.
                cal.setTimeInMillis(Long.parseLong(String.valueOf(unsyncRecord[2])));
                primaryValue = Float.parseFloat(String.valueOf(unsyncRecord[3]));
                secondaryValue = Float.parseFloat(String.valueOf(unsyncRecord[4]));
                tertiaryValue = Float.parseFloat(String.valueOf(unsyncRecord[5]));
                mealOrIhb = Integer.parseInt(String.valueOf(unsyncRecord[6]));
                avg = Integer.parseInt(String.valueOf(unsyncRecord[7]));
                slotFlag = Integer.parseInt(String.valueOf(unsyncRecord[8]));
                String aheadOrAfter = String.valueOf(unsyncRecord[9]);
                String beforeOrAfter = String.valueOf(unsyncRecord[10]);
                syncStatus = Integer.parseInt(String.valueOf(unsyncRecord[12]));
                extId = Integer.parseInt(String.valueOf(unsyncRecord[16]));
                // Column 17 is cast, not parsed, and becomes the entry's comment: null or empty
                // means no comment on insert and an empty comment on update.
                String timeOutOfRange = (String) unsyncRecord[17];
                if (measurementType == MeasureType.BG.getCode()) {
                    // Glucose is converted from mg/dL to mmol/L before it is written.
                    primaryValue = (float) MeasureUtils.mgdLToMmolL(primaryValue);
                    if (slotFlag == 0) {
                        Float eatTime = (Float) PreferenceUtils.getPreference(this.activity, "EAT_TIME", HealthRangeDefaults.defaultFloatOne);
                        IntervalHours hours = MeasureUtils.getTimeInterval(eatTime);
                        Map<String, String> timeSettings = UploadManager.getTimeSettings(this.activity);
                        int timeSlot = MeasureUtils.getTimeSlot(mealOrIhb != 0 ? (mealOrIhb != 1 ? (mealOrIhb != 2 ? MeasurementType.QC : MeasurementType.PC) : MeasurementType.AC) : MeasurementType.General,
                                cal.getTimeInMillis(), timeSettings, hours)[1];
                        MeasureTiming.BeforeBreakfast.getCode();
                    }

                    // 转换为三星健康的meal_type取值
                    int mealType = mealOrIhb != 1 ? (mealOrIhb != 2 ? 80012 : 80002) : 80011;

                    // With mealOrIhb 1 the meal_type above is 80011, with 2 it is 80002, and 0 or
                    // any other value gives 80012. A row with syncStatus 2 skips the read and goes
                    // straight to updateRecord. Otherwise an entry already at the same start_time
                    // also leads to an update, and only a new time is inserted.
                    if (syncStatus != 2 && !this.recordExists("com.samsung.health.blood_glucose", cal.getTimeInMillis())) {
                        this.insertBloodGlucose(id, cal.getTimeInMillis(), timeOutOfRange, primaryValue, mealType);
                    } else {
                        this.updateRecord("com.samsung.health.blood_glucose", id, cal.getTimeInMillis(), timeOutOfRange);
                    }
                } else if (measurementType == MeasureType.BP.getCode()) {
                    // Columns map as systolic 3, diastolic 4, pulse 5 truncated to int, and IHB 6;
                    // avg from column 7 decides the mean and fills AVG.
                    if (syncStatus != 2 && !this.recordExists("com.samsung.health.blood_pressure", cal.getTimeInMillis())) {
                        this.insertBloodPressure(id, cal.getTimeInMillis(), timeOutOfRange, extId, primaryValue, secondaryValue, (int) tertiaryValue, avg, mealOrIhb);
                    } else {
                        this.updateRecord("com.samsung.health.blood_pressure", id, cal.getTimeInMillis(), timeOutOfRange);
                    }
                } else if (measurementType == MeasureType.BodyWeight.getCode()) {
                    // Column 3 is the weight and column 5 the BMI, which is written to custom.
                    if (syncStatus != 2 && !this.recordExists("com.samsung.health.weight", cal.getTimeInMillis())) {
                        this.insertWeight(id, cal.getTimeInMillis(), timeOutOfRange, extId, primaryValue, tertiaryValue);
                    } else {
                        this.updateRecord("com.samsung.health.weight", id, cal.getTimeInMillis(), timeOutOfRange);
                    }
                } else if (measurementType == MeasureType.SpO2.getCode()) {
                    // Column 3 is the saturation and column 4 the heart rate.
                    if (syncStatus != 2 && !this.recordExists("com.samsung.health.oxygen_saturation", cal.getTimeInMillis())) {
                        this.insertSpO2(id, cal.getTimeInMillis(), timeOutOfRange, primaryValue, secondaryValue);
                    } else {
                        this.updateRecord("com.samsung.health.oxygen_saturation", id, cal.getTimeInMillis(), timeOutOfRange);
                    }
                } else if (measurementType == MeasureType.Ear.getCode() || measurementType == MeasureType.ForHead.getCode()) {
                    if (syncStatus != 2 && !this.recordExists("com.samsung.health.body_temperature", cal.getTimeInMillis())) {
                        this.insertBodyTemperature(id, cal.getTimeInMillis(), timeOutOfRange, measurementType, primaryValue);
                    } else {
                        this.updateRecord("com.samsung.health.body_temperature", id, cal.getTimeInMillis(), timeOutOfRange);
                    }
                }
            }

        }
    }

    public interface ConnectionListener {
        void onReady();

        void onPermissionResult();

        void onError();
    }

}
