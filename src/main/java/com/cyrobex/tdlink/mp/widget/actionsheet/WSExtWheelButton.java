/*
 * Shows a bottom dialog with a single centred wheel of eleven labels, P0 through P10, and reports
 * the tapped index. The caller sets the starting index with setCurrentValues; a tap on a different
 * index reports it and closes the dialog, and every close also reports -1. The label list and
 * adapter are rebuilt on each open, while the dialog itself is reused.
 */
package com.cyrobex.tdlink.mp.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.TextAlignment;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WSExtWheelButton extends EditText {

	private List<String> items;
	private Dialog dialog;
	private WheelView wheel;
	private OnResultListener resultListener;
	private int currentIndex;

	/**
	 * Compares against currentIndex, which only setCurrentValues changes, so the baseline stays
	 * put until the caller updates it.
	 */
	private OnItemSelectedListener wheelListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(WheelView wheel, int index) {
			if (index < wheel.getViewAdapter().getItemsCount()) {
				int oldIndex = currentIndex;
				int newIndex = index;
				ItemAdapter adapter = (ItemAdapter) wheel.getViewAdapter();
				if (newIndex != oldIndex) {
					adapter = (ItemAdapter) WSExtWheelButton.this.wheel.getViewAdapter();
					if (resultListener != null) {
						resultListener.onResult(self, newIndex);
					}
				}
				// Dismissal fires dismissListener, so -1 follows any real index.
				dialog.dismiss();
			}
		}
	};

	/**
	 * Any close, by tap, outside touch or dismiss(), reports index -1.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				resultListener.onResult(self, -1);
			}
		}
	};

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(v);
		}
	};

	private WSExtWheelButton self;

	/**
	 * Unfocusable, so a click opens the dialog instead of editing text.
	 */
	public WSExtWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(clickListener);
		self = this;
	}

	public void setCurrentValues(int cIndex) {
		currentIndex = cIndex;
	}

	public void setOnResultListener(OnResultListener listener) {
		resultListener = listener;
	}

	/**
	 * The wheel starts at 0 and then moves to currentIndex, which the caller must keep within 0 to
	 * 10.
	 */
	private void setupWheel() {
		wheel = dialog.findViewById(R.id.wv);
		wheel.setTextAlign(com.cyrobex.tdlink.mp.common.TextAlignment.Center);

		fillItems();
		ItemAdapter adapter = createAdapter(items);
		wheel.setViewAdapter(adapter);
		wheel.setVisibleItems(5);
		wheel.setCurrentItem(0);

		if (adapter.getItemsCount() > 0) {
			wheel.setCurrentItem(currentIndex);
		}
		// The reused dialog keeps the same wheel, so the listener is added only once.
		if (wheel.getClickingListeners().size() <= 0) {
			wheel.addClickingListener(wheelListener);
		}
	}

	private void fillItems() {
		items = new ArrayList<String>();
		// Label P followed by i, so each label's number equals its wheel index.
		for (int i = 0; i < 11; i++) {
			items.add(String.format("P%d", i));
		}
	}

	private ItemAdapter createAdapter(List<String> originValues) {
		return new ItemAdapter(getContext(), originValues);
	}

	private void showDialog(View parent) {
		if (dialog == null) {
			dialog = new Dialog(parent.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		if (resultListener != null) {
			resultListener.onOpen(self);
		}

		// Drops the old adapter before setupWheel installs a fresh one.
		if (wheel != null) {
			wheel.setViewAdapter(null);
		}

		setupWheel();

		// Animation is set before show; gravity and full-width layout after show.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public interface OnResultListener {
		void onOpen(WSExtWheelButton button);

		void onResult(WSExtWheelButton button, int index);
	}

	private class ItemAdapter extends ArrayWheelAdapter {
		private List<String> items;

		public ItemAdapter(Context context, List<String> items) {
			super(context, R.layout.note_wheel_widget_item, 0);
			this.items = items;
			setItemTextResource(R.id.tv_content);
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items.get(index);
		}

		@Override
		protected int getItemResource(int index) {
			return 0;
		}
	}
}
