/*
 * Runs a record upload behind a non-cancelable full-screen dialog and shows its progress and
 * result. On start it checks the service's last stored status. If the upload already ended, it
 * only shows that final message; otherwise it binds UploadRecordService, hands over the record
 * source from newInstance and starts the service's upload thread. Status then arrives as
 * broadcasts, which UploadStatusReceiver turns into progress text and, for end and error states, a
 * child dialog whose button calls the host's onQuit. The static lastMessage and lastMessageType on
 * the service let a restarted fragment resume, and the host activity must implement
 * StatusCallback.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.UploadActivity;
import com.cyrobex.tdlink.mp.UploadRecordService;
import com.cyrobex.tdlink.mp.callback.ConnectionCallback;
import com.cyrobex.tdlink.mp.callback.StatusCallback;
import com.cyrobex.tdlink.mp.health.SamsungHealthSync;
import com.cyrobex.tdlink.mp.util.DialogUtils;

public class UploadRecordFragment extends FullScreenDialogFragment
{
    private RelativeLayout rootLayout;

    private ImageView importCircle;

    private TextView processDescription;

    private BroadcastReceiver statusReceiver;

    /**
     * Set only by newInstance and kept in a field rather than the arguments bundle, so a fragment
     * recreated by the system has none to hand to the service.
     */
    private SamsungHealthSync uploadRecord;

    /**
     * Cast from the activity in onAttach. onFailed is called after a bind, and onReady before the
     * result dialog is shown.
     */
    private StatusCallback host;

    /**
     * Stays null until onServiceConnected runs. unbindUploadService checks it so it never unbinds
     * a connection this instance did not make.
     */
    private UploadRecordService uploadService;

    // Consumes every key except Home and Power while the upload is running
    private View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_POWER))
            {
                return false;
            }

            return true;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            UploadRecordService.LocalBinder localBinder = (UploadRecordService.LocalBinder) binder;

            uploadService = localBinder.getService();

            // isBound is static on the service class, so bindUploadService skips binding again
            // while it stays true.
            UploadRecordService.isBound = true;

            boolean isBindOK = true;

            if (isBindOK)
            {
                uploadService.setBoundConnection(this);

                uploadService.setRecordQueue(uploadRecord);
                uploadService.startUploadThread();

                host.onFailed();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            UploadRecordService.isBound = false;
            // A lost service also clears UploadActivity's static finished flag and stops all
            // further status updates by unregistering the receiver.
            UploadActivity.uploadFinished = false;

            unregisterStatusReceiver();
        }
    };

    private void bindUploadService()
    {
        // Binding goes through the application context, and unbindUploadService uses the same
        // context, because unbindService must be called on the context that bound.
        if (!UploadRecordService.isBound)
        {
            Intent service = new Intent(getActivity(), UploadRecordService.class);

            getActivity().getApplicationContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void bindViews(View v)
    {
        rootLayout = v.findViewById(R.id.root_layout);
        importCircle = v.findViewById(R.id.import_circle);
        processDescription = v.findViewById(R.id.process_description);
    }

    public static UploadRecordFragment newInstance(SamsungHealthSync uploadRecord)
    {
        UploadRecordFragment fragment = new UploadRecordFragment();
        fragment.uploadRecord = uploadRecord;

        return fragment;
    }

    private void registerStatusReceiver()
    {
        statusReceiver = new UploadStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyrobex.tdlink.mp.UPLOADING");
        filter.addAction("com.cyrobex.tdlink.mp.ONE_RECORD_UPLOAD_DONE");
        filter.addAction("com.cyrobex.tdlink.mp.UPLOAD_DONE");
        filter.addAction("com.cyrobex.tdlink.mp.UPLOAD_FAIL");
        filter.addAction("com.cyrobex.tdlink.mp.NO_RECORD_TO_UPLOAD");
        filter.addAction("com.cyrobex.tdlink.mp.NO_INTERNET");
        filter.addAction("com.cyrobex.tdlink.mp.UPLOAD_PARAMS_ERROR");
        filter.addAction("com.cyrobex.tdlink.mp.UPLOAD_EXCEPTION");
        filter.addAction("com.cyrobex.tdlink.mp.KEEP_SCREEN_ON");
        filter.addAction("com.cyrobex.tdlink.mp.FINISH_UPLOAD");
        filter.addAction("com.cyrobex.tdlink.mp.CONNECT_FAIL");

        // Registered in onStart and unregistered in onStop, so status is only received while the fragment
        // is resumed.
        getActivity().registerReceiver(statusReceiver, filter);
    }

    private void attachKeyListener()
    {
        rootLayout.setOnKeyListener(keyListener);
    }

    private void showProgressDescription()
    {
        // The key listener only receives events while the root layout holds focus, so it is made
        // focusable and focused here.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        processDescription.setVisibility(View.VISIBLE);
        // The text starts from the service's last stored message, so a recreated dialog shows the
        // latest status straight away.
        processDescription.setText(UploadRecordService.lastMessage);
    }

    private void showErrorDialog(String message)
    {
        host.onReady();
        importCircle.clearAnimation();
        processDescription.setVisibility(View.INVISIBLE);

        // onStop dismisses the result dialog by this same tag.
        String tag = "FRAGMENT_ALERT_DIALOG";
        UploadErrorDialogFragment frag = UploadErrorDialogFragment.newInstance(message);
        // The dialog is shown through the child manager. Its onAttach still receives the activity,
        // which it casts to StatusCallback.
        frag.show(getChildFragmentManager(), tag);
    }

    private void unbindUploadService()
    {
        // Both checks are needed because the static flag can be true while this instance never
        // connected. unbindService throws for a connection that is not registered.
        if ((UploadRecordService.isBound) && (uploadService != null))
        {
            getActivity().getApplicationContext().unbindService(serviceConnection);

            // The flag is cleared here because onServiceDisconnected is not called for a
            // deliberate unbind.
            UploadRecordService.isBound = false;
        }
    }

    private void unregisterStatusReceiver()
    {
        if (statusReceiver != null)
        {
            getActivity().unregisterReceiver(statusReceiver);
            // Cleared so a second call, from onStop and from onServiceDisconnected, does not
            // unregister twice.
            statusReceiver = null;
        }
    }

    public void onStart()
    {
        super.onStart();

        registerStatusReceiver();

        // A finished upload (type 10 or the success message) only shows the result dialog
        if ((UploadRecordService.lastMessageType == 10)
                || (getString(com.cyrobex.tdlink.mp.R.string.upload_message_upload_successful).equals(UploadRecordService.lastMessage)))
        {
            // The binding is released before the result is shown, so no new upload starts for an
            // upload that already ended.
            unbindUploadService();
            showErrorDialog(UploadRecordService.lastMessage);
        }
        else
        {
            bindUploadService();

            // The spinner runs only on the bind path, and showErrorDialog stops it when a result
            // arrives.
            importCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));
        }
    }

    public void onStop()
    {
        super.onStop();

        // The result dialog is dropped when paused; onStart shows it again from lastMessage.
        DialogUtils.dismissFragmentByTag(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        importCircle.clearAnimation();

        unregisterStatusReceiver();
    }

    public void onAttach(Activity activity)
    {
        // A host that does not implement StatusCallback fails here, with a message that names the
        // activity.
        super.onAttach(activity);
        try
        {
            host = ((StatusCallback) activity);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement " +
                    StatusCallback.class.getName());
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Back and outside taps cannot close the dialog. Together with the key listener, only Home
        // and Power get past it.
        setCancelable(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.upload_record, container, false);

        bindViews(v);

        showProgressDescription();
        attachKeyListener();

        return v;
    }

    public static class UploadErrorDialogFragment extends DialogFragment
    {
        private String message;

        private StatusCallback host;

        /**
         * Unlike the outer fragment's fields, the message goes into the arguments bundle, so it
         * survives recreation and onCreate reads it back.
         */
        static UploadErrorDialogFragment newInstance(String msg)
        {
            UploadErrorDialogFragment frag = new UploadErrorDialogFragment();

            Bundle args = new Bundle();
            args.putString("MESSAGE", msg);
            frag.setArguments(args);

            return frag;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity());

            // message is read in onCreate, which runs before onCreateDialog, so it is set by the
            // time the builder uses it.
            builder.setTitle(com.cyrobex.tdlink.mp.R.string.data_upload).setMessage(this.message)
                    .setCancelable(false)
                    .setPositiveButton(17039370, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The button is the only way out of this non-cancelable dialog, and it
                            // hands control to the host's onQuit.
                            UploadRecordFragment.UploadErrorDialogFragment.this.host.onQuit();
                        }
                    });

            return builder.create();
        }

        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            try
            {
                this.host = ((StatusCallback) activity);
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString() + " must implement " +
                        ConnectionCallback.class.getName());
            }
        }

        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The key must match the one newInstance writes.
            this.message = getArguments().getString("MESSAGE");
            setCancelable(false);
        }
    }

    public class UploadStatusReceiver extends BroadcastReceiver
    {
        public UploadStatusReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String statusAction = intent.getAction();

            // Used as a flag: nonzero shows the progress text and zero hides it.
            int processDescriptionVisibility = 0;
            // The UPLOAD_MESSAGE extra serves as both the progress text and the dialog message.
            String message = intent.getExtras().getString("UPLOAD_MESSAGE");

            boolean shouldShowDialog = false;

            // Broadcasts that arrive once the fragment is no longer added change nothing.
            if (isAdded())
            {
                // UPLOADING and ONE_RECORD_UPLOAD_DONE only show the text. Every other action
                // starts with the text hidden and is sorted below.
                if ((!statusAction.equals("com.cyrobex.tdlink.mp.UPLOADING")) && (!statusAction.equals("com.cyrobex.tdlink.mp.ONE_RECORD_UPLOAD_DONE")))
                {
                    if ((statusAction.equals("com.cyrobex.tdlink.mp.UPLOAD_DONE")) || (statusAction.equals("com.cyrobex.tdlink.mp.UPLOAD_FAIL")))
                    {
                        // Example: on UPLOAD_DONE the text is first made visible and set, but
                        // showErrorDialog then hides it, so the dialog alone carries the message.
                        processDescriptionVisibility = 1;
                        shouldShowDialog = true;
                    }
                    else if ((statusAction.equals("com.cyrobex.tdlink.mp.NO_RECORD_TO_UPLOAD")) ||
                            (statusAction.equals("com.cyrobex.tdlink.mp.UPLOAD_PARAMS_ERROR")) ||
                            (statusAction.equals("com.cyrobex.tdlink.mp.UPLOAD_EXCEPTION")) || (statusAction
                            .equals("com.cyrobex.tdlink.mp.NO_INTERNET")))
                    {
                        // These four error states show the dialog with the progress text hidden.
                        shouldShowDialog = true;
                    }
                    else if (!statusAction.equals("com.cyrobex.tdlink.mp.KEEP_SCREEN_ON"))
                    {
                        // KEEP_SCREEN_ON and FINISH_UPLOAD both hide the text without a dialog,
                        // and FINISH_UPLOAD also releases the service binding.
                        if (statusAction.equals("com.cyrobex.tdlink.mp.FINISH_UPLOAD"))
                        {
                            unbindUploadService();
                        }
                        else if (statusAction.equals("com.cyrobex.tdlink.mp.CONNECT_FAIL"))
                        {
                            shouldShowDialog = true;
                        }
                    }
                }
                else
                {
                    processDescriptionVisibility = 1;
                }

                if (processDescriptionVisibility != 0)
                {
                    if (UploadRecordFragment.this.processDescription.getVisibility() !=
                            View.VISIBLE)
                    {
                        UploadRecordFragment.this.processDescription.setVisibility(View.VISIBLE);
                    }

                }
                else if (UploadRecordFragment.this.processDescription.getVisibility() !=
                        View.INVISIBLE)
                {
                    UploadRecordFragment.this.processDescription.setVisibility(View.INVISIBLE);
                }

                // The text is set even when it is hidden, so the latest message is already in
                // place if a later status shows it again.
                UploadRecordFragment.this.processDescription.setText(message);
                if (shouldShowDialog)
                {
                    UploadRecordFragment.this.showErrorDialog(message);
                }
            }
        }
    }
}
