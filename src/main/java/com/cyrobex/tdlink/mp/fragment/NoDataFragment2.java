/*
 * A full-screen dialog with a no-data layout that ends three seconds after each start, either by
 * telling its listener or by closing itself.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.mp.R;

public class NoDataFragment2 extends FullScreenDialogFragment {
	/**
	 * Set only through newInstance and held only in this field, not in the arguments bundle.
	 */
	private OnTimeoutListener callback;
	private Handler handler;
	private final Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			if (callback != null) {
				callback.onTimeout(NoDataFragment2.this);
			} else {
				dismissAllowingStateLoss();
			}
		}
	};

	public static NoDataFragment2 newInstance(
			OnTimeoutListener callback) {
		NoDataFragment2 fragment = new NoDataFragment2();
		fragment.callback = callback;
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Three seconds after each start, the callback is told the wait is over. The post is
		// cancelled on stop; with no callback set the dialog just closes.
		handler = new Handler();
		handler.postDelayed(timeoutRunnable, 3000);
	}

	@Override
	public void onStop() {
		if (handler != null) {
			// Removing the post on stop means a restart waits a full three seconds again.
			handler.removeCallbacks(timeoutRunnable);
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.no_data_us, container, false);
	}

    /**
     * The listener gets the dialog itself so it can decide how to close it.
     */
    public interface OnTimeoutListener {
        public void onTimeout(androidx.fragment.app.DialogFragment fragment);
    }
}
