/*
 * Hosts the upload screen. It shows UploadRecordFragment, but when the SHEALTH_SW preference is
 * "1" and the SDK level is at least 19 it first connects a sync task and waits for that task's
 * ready callback. StatusCallback events from the upload clear the keep-screen-on flag, mark the
 * upload finished, or return to MainActivity. The static visible flag is true from onResume until
 * onStop, and the screen is kept on from onCreate until onReady or onStop.
 */
package com.cyrobex.tdlink.mp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.mp.callback.StatusCallback;
import com.cyrobex.tdlink.mp.fragment.UploadRecordFragment;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;

public class UploadActivity extends FragmentActivity implements StatusCallback {
    /**
     * Set in onResume and cleared in onCreate and onStop; public and static so it can be read
     * without an activity reference.
     */
    public static boolean visible = false;
    private DbHelper databaseHelper;
    private SQLiteDatabase database;
    private SamsungHealthSync uploadTask;
    /**
     * Set by onFailed and cleared by onQuit.
     */
    public static boolean uploadFinished = false;

    @Override
    public void onReady() {
        clearKeepScreenOn();
    }

    @Override
    public void onFailed() {
        uploadFinished = true;
    }

    /**
     * Resets this screen's finished flag and the upload service's last message, and removes the
     * upload notification. It then brings MainActivity forward with BACK_FROM_UPLOAD_ACTIVITY and
     * finishes this activity.
     */
    @Override
    public void onQuit() {
        uploadFinished = false;
        UploadRecordService.lastMessageType = 0;
        UploadRecordService.lastMessage = "";
        cancelUploadNotification();
        Intent intent = new Intent(UploadActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        startActivity(intent);
        finish();
    }

    private void cancelUploadNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same fixed id is cancelled in onCreate and onQuit, so the upload notification is
        // gone whenever this screen opens or quits.
        mNotificationManager.cancel(78312013);
    }

    private void clearKeepScreenOn() {
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initDatabase() {
        databaseHelper = DbHelper.getInstance(this.getApplicationContext());
        database = databaseHelper.getDatabase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDatabase();
        visible = false;

        cancelUploadNotification();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("START_BY_UPLOAD_SERVICE", false)) {
                int msgType = bundle.getInt("STATE", 0);
                // A STATE of 10 from the upload service quits straight back to MainActivity.
                if (msgType == 10) {
                    onQuit();
                }
            }
        }
        setContentView(R.layout.fragment_stack);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Fragment prev = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // On recreation the fragment manager may already hold the fragment, so it is reattached
        // instead of added a second time.
        if (prev == null) {
            if (PreferenceUtils.getPreference(this, "SHEALTH_SW", "0").toString().equals("1")
                    && Build.VERSION.SDK_INT >= 19) {
                uploadTask = new SamsungHealthSync(UploadActivity.this, database, uploadCallback);
                uploadTask.connect();
                // Returns before commit; the fragment is added later by uploadCallback.onReady
                // with the connected task.
                return;
            } else {
                ft.add(R.id.fragment_stack, UploadRecordFragment
                        .newInstance(null), "FRAGMENT_UPLOAD_DIALOG");
                ft.setTransition(4099);
            }
        } else {
            ft.attach(prev);
        }
        ft.commit();
    }

    @Override
    public void onDestroy() {
        // Disconnects the sync task if one was started in onCreate.
        if (uploadTask != null) {
            uploadTask.disconnect();
            uploadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
        clearKeepScreenOn();
    }

    /**
     * onReady adds the fragment only if it is absent, using commitAllowingStateLoss so the commit
     * does not throw if the callback arrives after state is saved. A permission result quits the
     * screen.
     */
    private SamsungHealthSync.ConnectionListener uploadCallback = new SamsungHealthSync.ConnectionListener() {
        @Override
        public void onReady() {
            Fragment prev = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (prev == null) {
                ft.add(R.id.fragment_stack, UploadRecordFragment
                        .newInstance(uploadTask), "FRAGMENT_UPLOAD_DIALOG");
                ft.setTransition(4099);
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public void onPermissionResult() {
            onQuit();
        }

        @Override
        public void onError() {

        }
    };
}
