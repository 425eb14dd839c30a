/*
 * Shows a bottom dialog with one wheel listing available health systems plus a trailing "other"
 * entry, and reports the tapped choice. The list is loaded once in the constructor from the
 * account repository, minus any whose token is among the restricted region names. The wheel
 * adapter is built on the first open and kept, since the dialog is reused. setValue must be called
 * with a non-null value before the dialog opens, because populateWheel reads its length.
 */
package com.cyrobex.tdlink.mp.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.common.AppConstants;
import com.cyrobex.tdlink.mp.data.AccountRepository;
import com.cyrobex.tdlink.mp.entity.SecurityInfo;
import com.cyrobex.tdlink.mp.util.DbHelper;
import com.cyrobex.tdlink.mp.util.PreferenceUtils;
import com.cyrobex.tdlink.mp.widget.edittext.AEditText;
import com.cyrobex.tdlink.mp.widget.wheel.OnItemSelectedListener;
import com.cyrobex.tdlink.mp.widget.wheel.WheelView;
import com.cyrobex.tdlink.mp.widget.wheel.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {

	private List<SecurityInfo> items;

	private AccountRepository repository;
	private DbHelper session;
	private SQLiteDatabase database;
	private Dialog dialog;
	private WheelView wheel;
	private OnSelectionListener resultListener;
	private String selectedValue;

	/**
	 * Reports only when the tapped label differs from the value given to setValue, then dismisses,
	 * which also fires dismissListener.
	 */
	private OnItemSelectedListener wheelListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(WheelView wheel, int index) {
			if (index < wheel.getViewAdapter().getItemsCount()) {
				String newValue = ((ItemAdapter) wheel.getViewAdapter()).getItemText(index).toString();
				// This compares string contents, so only a different value counts as a change.
				if (!newValue.equals(selectedValue) && resultListener != null) {
					resultListener.onResult(self, newValue);
				}
				dialog.dismiss();
			}
		}
	};

	/**
	 * Every close sends a null button and null value, including right after a real pick.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				resultListener.onResult(null, null);
			}
		}
	};

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog opens only while the view is unfocusable, as the constructor leaves it.
			if (!v.isFocusable()) {
				showDialog(v);
			}
		}
	};

	private TeleHealthWheelButton self;

	public TeleHealthWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(clickListener);
		self = this;

		loadItems();
	}

	public void setOnResultListener(OnSelectionListener listener) {
		resultListener = listener;
	}

	public void setValue(String value) {
		selectedValue = value;
	}

	private void populateWheel() {
		// An adapter is built only when the wheel has none, so the item list is fixed after the
		// first open.
		wheel = dialog.findViewById(R.id.wv);
		ItemAdapter adapter = (ItemAdapter) wheel.getViewAdapter();
		if (adapter == null) {
			List<String> values = new ArrayList<>();
			for (SecurityInfo item : items) {
				values.add(item.getToken());
			}
			// The localized "other" label is appended after every health-system token.
			values.add(getContext().getResources().getString(R.string.other));
			adapter = new ItemAdapter(getContext(), values);
			wheel.setViewAdapter(adapter);
			wheel.setVisibility(View.VISIBLE);

		}

		if (adapter.getItemsCount() > 0) {
			// An empty selectedValue starts the wheel at index 1; a non-empty value matching no
			// token selects the trailing "other" entry. Tokens are compared ignoring case under US
			// rules, and the first match wins.
			int fi = 1;
			if (selectedValue.length() > 0) {
				fi = adapter.getItemsCount() - 1;
				for (int i = 0; i < items.size(); i++) {
					SecurityInfo item = items.get(i);
					if (selectedValue.toLowerCase(Locale.US).equals(item.getToken().toLowerCase(Locale.US))) {
						fi = i;
						break;
					}
				}
			}
			wheel.setCurrentItem(fi);
		}
		if (wheel.getClickingListeners().size() <= 0) {
			wheel.addClickingListener(wheelListener);
		}
	}

	/**
	 * Exact, case-sensitive comparison against each restricted name.
	 */
	public static boolean isExcluded(String country_code) {
		for (int i = 0; i < AppConstants.restrictedRegionNames.length; i++)
			if (country_code.equals(AppConstants.restrictedRegionNames[i]))
				return true;
		return false;
	}

	private void loadItems() {
		// The demo flag is read from preferences and passed on when obtaining the repository
		// instance.
		boolean demo_mode = Boolean.valueOf(PreferenceUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
		session = DbHelper.getInstance(getContext());
		database = session.getDatabase();
		repository = AccountRepository.getInstance(database, demo_mode);
		items = repository.getAvailableHealthSystems(getContext());
		// After a removal, i is stepped back so the element shifted into slot i is checked too.
		for (int i = 0; i < items.size(); i++) {
			if (isExcluded(items.get(i).getToken())) {
				items.remove(i);
				i--;
			}
		}
	}

	private void showDialog(View parent) {
		if (dialog == null) {
			// Built once with this view's context and reused on later opens.
			dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		if (resultListener != null) {
			resultListener.onOpen(self);
		}

		populateWheel();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public interface OnSelectionListener {
		void onOpen(TeleHealthWheelButton button);
		void onResult(TeleHealthWheelButton button, String value);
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
