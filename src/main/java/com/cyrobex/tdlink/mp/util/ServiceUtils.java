/*
 * Starts or stops an app service only after checking whether it is already running. The check
 * scans the running services and matches both this app's package name and the service's class
 * name. Each public method logs which branch it took under the tag "ServiceUtils".
 */
package com.cyrobex.tdlink.mp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceUtils {
	private static boolean isServiceRunning(Context context, Class<?> serviceClass) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the scan does not stop at a size
		// limit.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

		String localPkgName = context.getPackageName();
		String serviceClassName = serviceClass.getName();

		for (ActivityManager.RunningServiceInfo service : runningServices) {

			String servicePkgName = service.service.getPackageName();
			String serviceName = service.service.getClassName();

			// Requiring the package name as well keeps a same-named class from another package
			// from counting as running.
			if (localPkgName.equals(servicePkgName) && serviceClassName.equals(serviceName)) {
				return true;
			}
		}

		return false;
	}

	public static void startServiceIfStopped(Context context, Class<?> serviceClass) {
		String TAG = "ServiceUtils";

		// The check and the start are separate steps, so a service started between them can still
		// receive a second start request.
		if (!isServiceRunning(context, serviceClass)) {
			Log.d(TAG, "Starting Service: " + serviceClass.getSimpleName());
			context.startService(new Intent(context, serviceClass));
		}
		else {
			Log.i(TAG, "Service: " + serviceClass.getSimpleName() + " already running !!!!!");
		}
	}
	
	public static void stopServiceIfRunning(Context context, Class<?> serviceClass) {
		String TAG = "ServiceUtils";

		// stopService is called only when the scan found this service under this app's package.
		if (isServiceRunning(context, serviceClass)) {
			Log.d(TAG, "Starting Service: " + serviceClass.getSimpleName());
			context.stopService(new Intent(context, serviceClass));
		}
		else {
			Log.i(TAG, "Service: " + serviceClass.getSimpleName() + " not running !!!!!");
		}
	}
}
