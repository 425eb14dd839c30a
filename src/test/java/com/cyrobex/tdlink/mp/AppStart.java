/*
 * Sets up Robolectric as a phone and starts the app. preparePhone grants the runtime permissions
 * and turns on Bluetooth and location. It also creates the three services and registers their
 * binders, so the app's binds reach these instances. launch then starts MainActivity from the
 * manifest's launcher intent, idles the main looper and runs onStartCommand for services started
 * on the way. Calls must come in that order, because service and runStartedServices read the
 * static map that preparePhone fills. screenTexts and writeScreen read the activity's window and
 * every showing dialog, found by walking the fragment managers.
 */
package com.cyrobex.tdlink.mp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as a phone would: Bluetooth on, location on, the runtime permissions granted,
 * then MainActivity through the manifest's launcher intent. Used by the start command and the tests.
 */
public final class AppStart {

    /** The app's services, created as the system would create them for a bind or a start. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private AppStart() {
    }

    /** Sets up the host as a phone with Bluetooth and location on and the permissions granted. */
    public static Application preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        // Reaches the adapter through BluetoothManager and turns it on for the whole host.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each call rebuilds the services, so none are left over from an earlier preparation.
        services.clear();
        for (Class<? extends Service> cls : List.of(MonitorMeterConnectionService.class,
                ImportMeterRecordService.class, UploadRecordService.class)) {
            // create() runs the service's onCreate before it is registered.
            ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            Intent intent = new Intent(app, cls);
            // Registers the binder from onBind for an intent naming this class, so a bind from the
            // app connects to this very instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.get().onBind(intent));
            services.put(cls.getName(), service);
        }
        return app;
    }

    /** The app's service of that class, as preparePhone created it. */
    public static <T extends Service> T service(Class<T> cls) {
        // Only works for a class preparePhone created; any other class gets null from the map and
        // throws.
        return cls.cast(services.get(cls.getName()).get());
    }

    /** Runs onStartCommand of each service the app started since the last call. */
    public static void runStartedServices(Application app) {
        // Takes queued start intents until none are left, so each started service is run once per
        // call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            // Starts of services outside the map are dropped.
            if (service != null) {
                // Runs with flags 0 and start id 1, whatever the intent.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Launches the manifest's launcher activity and lets the start sequence run. */
    public static ActivityController<MainActivity> launch(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        // Services started during start-up only run here, between two idles, so their posted work
        // is handled too.
        runStartedServices(app);
        idle();
        return controller;
    }

    public static void idle() {
        // Repeats, so tasks posted by tasks that just ran also get their turn, including delayed
        // ones.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    /** The texts the screen shows: the activity's views, then each shown dialog's. */
    public static List<String> screenTexts(FragmentActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Dialogs that exist but are not showing add no text.
        for (DialogFragment dialog : dialogs(activity.getSupportFragmentManager(), new ArrayList<>())) {
            if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                collect(dialog.getDialog().getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static List<DialogFragment> dialogs(FragmentManager fm, List<DialogFragment> found) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment) {
                found.add((DialogFragment) f);
            }
            // Only fragments that are added are walked into, since asking one that isn't added for
            // its child manager throws.
            if (f.isAdded()) {
                dialogs(f.getChildFragmentManager(), found);
            }
        }
        return found;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is gone or invisible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the rest are collected depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window, then each shown dialog centred on it, to a PNG file. */
    public static void writeScreen(FragmentActivity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // At least 1 x 1, since createBitmap rejects a zero width or height, as before the first
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (DialogFragment dialog : dialogs(activity.getSupportFragmentManager(), new ArrayList<>())) {
            if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                View window = dialog.getDialog().getWindow().getDecorView();
                canvas.save();
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                // drawColor fills the whole clip whatever the translation, dimming the activity
                // behind the dialog.
                canvas.drawColor(0x66000000);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
