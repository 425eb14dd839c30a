/*
 * Reports whether the device has an active network that is connected or connecting. Any exception
 * thrown while querying is swallowed and reported as no network.
 */
package com.cyrobex.tdlink.mp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	
	public static boolean isNetworkAvailable(Context context) {
		boolean hasNwk = false;

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			hasNwk = connectivityManager != null && activeNetworkInfo != null
					&& activeNetworkInfo.isConnectedOrConnecting();
		} catch (Exception ex) {
		}

		return hasNwk;
	}

}
