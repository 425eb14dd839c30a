/*
 * Runs record uploads for a bound client and reports their progress as notifications, broadcasts
 * and static status fields. onCreate opens the shared database, builds the uploader and the record
 * store, starts a background looper whose handler only logs binds, and creates UploadHandler on
 * the main thread. startUploadThread launches UploadThread, which checks the network and the URLs,
 * runs the uploader and turns each outcome into a numbered message. It then hands queued records
 * to the Samsung Health sync and ends with message 10. UploadHandler turns each message into text,
 * a notification and a broadcast, and on message 10 it unbinds the stored connection and may
 * reopen MainActivity.
 */
package com.cyrobex.tdlink.mp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.bluetooth.scan.DeviceIdStore;

import com.cyrobex.tdlink.mp.common.ServerResponseCode;
import com.cyrobex.tdlink.mp.common.UploadResult;
import com.cyrobex.tdlink.mp.dao.MedicalRecordDao;
import com.cyrobex.tdlink.mp.data.UploadManager;
import com.cyrobex.tdlink.mp.exception.CodedException;
import com.cyrobex.tdlink.mp.exception.NoInternetException;
import com.cyrobex.tdlink.mp.exception.UploadParamsException;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.NetworkUtils;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

public class UploadRecordService extends Service {
    private final IBinder binder = new LocalBinder();
    private ServiceHandler serviceHandler;
    private Looper workerLooper;
    private SQLiteDatabase database;
    private DbHelper databaseHelper;
    private UploadManager recordUploader;
    private UploadThread uploadThread;
    private NotificationCompat.Builder notificationBuilder;
    private MedicalRecordDao recordStore;
    private UploadHandler uiHandler;
    private SamsungHealthSync recordQueue;
    private ServiceConnection boundConnection;
    /**
     * Counts every insert result the sync reports, successful or not, while failedCount counts
     * only the failures. Both are reset before each sync pass.
     */
    private int uploadedCount;
    private int failedCount;
    private String lastMessageText;

    /**
     * Static copies of the latest status text and message code, so they outlive this instance and
     * can be read without a binding.
     */
    public static String lastMessage = "";
    public static int lastMessageType;
    /**
     * True from the start of an upload pass until after message 10 is posted. startUploadThread
     * and stopUploadThread both check it.
     */
    public static boolean uploading;
    public static boolean isBound;
    /**
     * When true, UploadHandler sends no broadcasts, and on message 10 it reopens MainActivity if
     * that activity is resumed, then clears this flag.
     */
    public static boolean returnToMain = false;

    /**
     * Called once for each record the sync inserts. A success marks that record type done in the
     * store, and every result posts message 2 with the queue size and the running count, which
     * drive the progress bar; for example, with 5 queued records the third result posts size 5 and
     * count 3.
     */
    private SamsungHealthSync.InsertCallback uploadListener = new SamsungHealthSync.InsertCallback() {
        @Override
        public void onInsertResult(boolean insertResult, int recordType) {
            uploadedCount++;
            if (insertResult) {
                recordStore.markStatus2Done(recordType);
            } else {
                failedCount++;
            }

            Bundle msgBundle = new Bundle();
            Message msg = uiHandler.obtainMessage(2);
            msgBundle.clear();
            msgBundle.putInt("UPLOAD_RECORD_SIZE", recordQueue.getRecordCount());
            msgBundle.putInt("UPLOAD_RECORDS", uploadedCount);
            msg.setData(msgBundle);
            uiHandler.sendMessage(msg);
        }

    };

    public class LocalBinder extends Binder {
        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }

    /**
     * Holds the service weakly, so a queued message does not keep it reachable after it is
     * destroyed.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<UploadRecordService> serviceRef;

        public ServiceHandler(Looper commonLooper, UploadRecordService uploadService) {
            super(commonLooper);
            this.serviceRef = new WeakReference<>(uploadService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (serviceRef.get() != null) {
                switch (msg.what) {
                    case 0:
                        Log.i("UploadRecordService", "bind upload service");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created in onCreate, which runs on the main thread, so its messages are handled there. Like
     * ServiceHandler, it holds the service weakly.
     */
    private static class UploadHandler extends Handler {
        private final WeakReference<UploadRecordService> serviceRef;

        public UploadHandler(UploadRecordService uploadService) {
            this.serviceRef = new WeakReference<>(uploadService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && serviceRef != null) {
                final UploadRecordService service = this.serviceRef.get();
                if (service == null) return;

                // Runs first because broadcastState reads the lastMessageText that updateMessage
                // has just set. handleFinish runs last so the finish broadcast goes out before the
                // service is unbound.
                updateMessage(msg, service);

                if (!UploadRecordService.returnToMain) {
                    broadcastState(msg, service);
                }

                handleFinish(msg, service);
            }
        }

        private void handleFinish(Message msg, UploadRecordService service) {
            // 10: upload finished
            if (msg.what == 10) {
                // Unbinds only when a connection was supplied through setBoundConnection and the
                // static flag says the service is bound. It then clears the flag, so a second
                // message 10 does nothing here.
                if (UploadRecordService.isBound && service.boundConnection != null) {
                    service.getApplicationContext().unbindService(service.boundConnection);
                    UploadRecordService.isBound = false;
                }

                if (UploadRecordService.returnToMain) {
                    UploadRecordService.returnToMain = false;
                    if (MainActivity.isResumed) {
                        // The stored status is cleared before MainActivity is brought back with
                        // the BACK_FROM_AUTO_UPLOAD extra.
                        UploadRecordService.lastMessageType = 0;
                        UploadRecordService.lastMessage = "";
                        Intent intent = new Intent(service, MainActivity.class);
                        intent.setFlags(272629760);
                        intent.putExtra("BACK_FROM_AUTO_UPLOAD", true);
                        service.startActivity(intent);
                    }
                }
            }
        }

        private void broadcastState(Message msg, UploadRecordService service) {
            final Intent broadcastIntent = new Intent();
            String serviceMsg = service.lastMessageText;
            // Each listed code maps to one action. A code with no case leaves the intent without
            // an action, but the intent is still broadcast with the message text.
            switch (msg.what) {
                case 1:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.UPLOADING");
                    break;
                case 2:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.ONE_RECORD_UPLOAD_DONE");
                    break;
                case 3:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.UPLOAD_DONE");
                    break;
                case 8:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.UPLOAD_EXCEPTION");
                    break;
                case 4:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.UPLOAD_FAIL");
                    break;
                case 5:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.NO_RECORD_TO_UPLOAD");
                    break;
                case 7:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.UPLOAD_PARAMS_ERROR");
                    break;
                case 11:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.CONNECT_FAIL");
                    break;
                case 6:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.NO_INTERNET");
                    break;
                case 9:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.KEEP_SCREEN_ON");
                    break;
                case 10:
                    broadcastIntent.setAction("com.cyrobex.tdlink.mp.FINISH_UPLOAD");
                default:
                    break;
            }
            broadcastIntent.putExtra("UPLOAD_MESSAGE", serviceMsg);
            service.getApplicationContext().sendBroadcast(broadcastIntent);
        }

        private void updateMessage(Message msg, UploadRecordService service) {
            String tempMsg = "";
            String notiTitle = service.getString(R.string.data_upload);
            switch (msg.what) {
                case 1:
                    tempMsg = service.getString(R.string.upload_message_uploading);
                    break;
                case 2:
                    // UPLOAD_RECORDS is the running count, so the plural form follows how many
                    // records are done so far.
                    int recordCount = msg.getData().getInt("UPLOAD_RECORDS");
                    tempMsg = service.getResources().getQuantityString(R.plurals.upload_message_upload_records, recordCount, recordCount);
                    break;
                case 3:
                    tempMsg = service.getString(R.string.upload_message_upload_successful);
                    // Success stamps LAST_UPLOAD_TIME with the current time, while code 4 resets
                    // it to 0.
                    this.serviceRef.get().saveLastUploadTime(false);
                    break;
                case 8:
                    // With no unmapped keys, the text is chosen from the server code in arg1.
                    // Otherwise obj already holds the text, which is shown as it is and also
                    // stamps the upload time.
                    if (service.recordUploader.noMappingKeys == null || service.recordUploader.noMappingKeys.size() <= 0) {
                        int errCode = msg.arg1;
                        tempMsg = service.getString(getFailMessageId(errCode, String.valueOf(msg.obj)));
                    } else {
                        tempMsg = String.valueOf(msg.obj);
                        this.serviceRef.get().saveLastUploadTime(false);
                    }
                    break;
                case 4:
                    tempMsg = service.getString(R.string.upload_message_upload_fail);
                    this.serviceRef.get().saveLastUploadTime(true);
                    break;
                case 5:
                    tempMsg = service.getString(R.string.upload_message_no_record_to_upload);
                    break;
                case 7:
                    tempMsg = service.getString(R.string.upload_message_url_error);
                    break;
                case 11:
                    tempMsg = service.getString(R.string.upload_message_connection_fail);
                    break;
                case 6:
                    tempMsg = service.getString(R.string.connet_to_internet);
                    break;
                case 9:
                // These codes carry no text of their own, so they repeat the last text shown.
                case 10:
                    tempMsg = service.lastMessageText;
                default:
                    break;
            }

            // Notifications are posted only while UploadActivity is not on screen; the status
            // fields below are updated either way.
            if (!UploadActivity.visible) {
                service.showNotification(notiTitle, tempMsg, msg);
            }

            service.lastMessageText = tempMsg;
            UploadRecordService.lastMessageType = msg.what;
            UploadRecordService.lastMessage = tempMsg;
        }

        /**
         * For example, errCode 200 with text equal to the NoMappingAccount code gives the
         * no-mapping message, 200 with any other text gives the URL error, and 500 gives the
         * generic failure.
         */
        private int getFailMessageId(int errCode, String errText) {
            int failMessageId = R.string.upload_message_upload_fail;
            // A 200 response still fails when the account has no mapping or the URL is wrong
            if (errCode == 200) {
                if (errText.equals(ServerResponseCode.NoMappingAccount.getCode())) {
                    failMessageId = R.string.upload_message_no_mapping_result;
                } else {
                    failMessageId = R.string.upload_message_url_error;
                }
            }
            return failMessageId;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Queues message 0 on the background looper, where ServiceHandler only logs it; the binder
        // is returned at once.
        Message msg = serviceHandler.obtainMessage();
        msg.what = 0;
        serviceHandler.sendMessage(msg);
        return binder;
    }

    @Override
    public void onCreate() {
        HandlerThread handlerThread = new HandlerThread("UploadRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        initDatabase();
        workerLooper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(workerLooper, this);
        uiHandler = new UploadHandler(this);
    }

    @Override
    public void onDestroy() {
        // The thread reference is dropped only when no upload is running, and the background
        // looper is quit after that.
        stopUploadThread();
        logStatus("upload service done");
        workerLooper.quit();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logStatus("unbind upload service");
        return super.onUnbind(intent);
    }

    /**
     * The sync that receives records after the upload pass; when it is null, the pass skips that
     * step.
     */
    public void setRecordQueue(SamsungHealthSync recordQueue) {
        this.recordQueue = recordQueue;
    }

    /**
     * The connection to unbind when message 10 arrives; it must be set before the upload finishes
     * to have any effect.
     */
    public void setBoundConnection(ServiceConnection conn) {
        this.boundConnection = conn;
    }

    public void startUploadThread() {
        // uploadThread is cleared only by stopUploadThread, which runs from onDestroy, so after
        // one pass any later call on the same instance starts nothing.
        if (uploadThread == null && !uploading) {
            uploadThread = new UploadThread();
            uploadThread.start();
            logStatus("start upload thread");
        }
    }

    private void showNotification(String title, String text, Message msg) {
        String channelId = "upload_status";
        // Channels exist from API 26 on. Creating a channel that already exists is allowed, so
        // this runs before every notification.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager channelManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.data_upload), NotificationManager.IMPORTANCE_LOW));
        }
        // A new builder is made each time, so code 10 shows no progress bar at all rather than
        // keeping the last one.
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
        notificationBuilder.setAutoCancel(true);
        Intent intent = new Intent(this, UploadActivity.class);
        intent.putExtra("START_BY_UPLOAD_SERVICE", true);
        intent.putExtra("STATE", msg.what);

        intent.setFlags(272629760);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(UploadActivity.class);
        stackBuilder.addNextIntent(intent);

        // From Android 12 on, a PendingIntent must state whether it is mutable; every release gets
        // FLAG_UPDATE_CURRENT so the extras are refreshed.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 is reused for every notification, and FLAG_UPDATE_CURRENT puts the latest
        // STATE extra into that same PendingIntent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, flag);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        switch (msg.what) {
            case 2:
                int recordSize = msg.getData().getInt("UPLOAD_RECORD_SIZE");
                int uploadedRecords = msg.getData().getInt("UPLOAD_RECORDS");
                // A determinate bar; for example, max 5 and progress 3 after three of five
                // records.
                notificationBuilder.setProgress(recordSize, uploadedRecords, false);
                break;
            case 10:
                break;
            default:
                notificationBuilder.setProgress(0, 0, true);
                break;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so each status replaces the previous notification instead of adding a new
        // one.
        notificationManager.notify(78312013, notificationBuilder.build());
    }

    private void initDatabase() {
        databaseHelper = DbHelper.getInstance(getApplicationContext());
        database = databaseHelper.getDatabase();
        // Both helpers share the one database handle taken from the DbHelper singleton.
        recordUploader = new UploadManager(this.database);
        recordStore = new MedicalRecordDao(this.database);
    }

    private void saveLastUploadTime(boolean reset) {
        if (reset) {
            PreferenceUtils.setPreference(getApplicationContext(), "LAST_UPLOAD_TIME", 0L);
        } else {
            Long uploadTime = Calendar.getInstance().getTimeInMillis();
            PreferenceUtils.setPreference(getApplicationContext(), "LAST_UPLOAD_TIME", uploadTime);
        }
    }

    private void stopUploadThread() {
        if (uploadThread != null && !uploading) {
            uploadThread = null;
            logStatus("stop upload thread");
        }
    }

    private void logStatus(String msg) {
        // Status logging is turned off.
    }

    private class UploadThread extends Thread {
        /**
         * Filled in the constructor, on the thread that calls startUploadThread, so these values
         * are fixed before the thread runs.
         */
        private HashMap<String, Object> params = new HashMap<>();

        public UploadThread() {
            params.put("TELEHEALTH_URL", String.valueOf(PreferenceUtils.getPreference(getApplicationContext(), "TELEHEALTH_URL", "")));
            params.put("GATEWAY_ID", DeviceIdStore.getDeviceId(getApplicationContext(), "iFORA_MP_UUID"));
            params.put("GATEWAY_TYPE", "TDLink");
            params.put("TELE_HEALTH_SYSTEM_URL", recordUploader.getSystemUrls());
        }

        @Override
        public void run() {
            // The thread gets a looper of its own; it is quit before Looper.loop at the end, so
            // loop returns at once and the thread ends after the pass.
            Looper.prepare();
            try {
                Boolean isDemoMode = Boolean.valueOf(PreferenceUtils.getPreference(
                        getApplicationContext(), "DEMO_MODE", false).toString());
                // Set before any message is posted, so startUploadThread refuses a second start
                // for the whole pass.
                uploading = true;
                // 9: keep the screen on while uploading
                uiHandler.sendEmptyMessage(9);


                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    throw new NoInternetException();
                }

                // Any result other than NoError ends the pass with code 7 before uploading.
                UploadResult validResult = recordUploader.validateUrl(params);
                if (!validResult.equals(UploadResult.NoError)) {
                    throw new UploadParamsException(validResult);
                }

                // Receives uiHandler and the demo flag; any exception it throws is turned into a
                // message code by the catch blocks below.
                recordUploader.startUpload(params, uiHandler, isDemoMode, getApplicationContext());

                if (recordUploader.noMappingKeys != null && recordUploader.noMappingKeys.size() > 0) {
                    Message msg = uiHandler.obtainMessage(8);
                }
            } catch (NoInternetException e) {
                uiHandler.sendEmptyMessage(6);
            } catch (UploadParamsException e) {
                Message errMsg = uiHandler.obtainMessage(7, 0, 0, e.getParams());
                errMsg.sendToTarget();
            } catch (CodedException e) {
                Message errMsg;
                if (recordUploader.noMappingKeys != null && recordUploader.noMappingKeys.size() > 0) {
                    errMsg = uiHandler.obtainMessage(8, e.getCode(), 0, e.getMessage());
                } else {
                    errMsg = uiHandler.obtainMessage(8, e.getCode(), 0, e.getPayload());
                }
                errMsg.sendToTarget();
            } catch (IllegalArgumentException e) {
                uiHandler.sendEmptyMessage(11);
                Log.e("UploadRecordService", "connect web stie fail", e);
            } catch (Exception e) {
                uiHandler.sendEmptyMessage(4);
                Log.e("UploadRecordService", "upload fail", e);
            } finally {
                if (recordQueue != null) {
                    uploadedCount = 0;
                    failedCount = 0;
                    recordQueue.insertRecords(uploadListener);
                }

                uiHandler.sendEmptyMessage(10);
                uploading = false;
            }
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

}
