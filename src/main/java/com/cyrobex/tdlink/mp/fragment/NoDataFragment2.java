package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.mp.R;

public class NoDataFragment2 extends FullScreenDialogFragment {
	private OnTimeoutListener callback;

	public static NoDataFragment2 newInstance(
			OnTimeoutListener callback) {
		NoDataFragment2 fragment = new NoDataFragment2();
		fragment.callback = callback;
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Three seconds after each start, the callback is told the wait is over. Nothing cancels
		// the post, and the callback from newInstance must be non-null.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				callback.onTimeout(NoDataFragment2.this);
			}
		}, 3000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.no_data_us, container, false);
	}

    public interface OnTimeoutListener {
        public void onTimeout(androidx.fragment.app.DialogFragment fragment);
    }
}
