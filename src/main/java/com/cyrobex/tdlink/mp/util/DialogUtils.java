/*
 * Provides small stateless UI helpers: text measuring, unit-to-pixel conversion, dismissing a
 * dialog fragment, reading the screen size, showing or hiding the soft keyboard, and building
 * alert dialogs. Each method takes everything it needs as arguments and keeps no state between
 * calls. The two confirm helpers share one path: showConfirmDialogById resolves the message string
 * and then delegates to showConfirmDialog.
 */
package com.cyrobex.tdlink.mp.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.mp.R;

import java.util.HashMap;

public class DialogUtils {
	
	public static float getTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative and descent positive, so this gives their difference in size: ascent
        // -20 and descent 5 give 15.
        return Math.abs(fm.ascent + fm.descent);
	}
	
	public static float measureTextWidth(String text, Paint paint) {
		return paint.measureText(text);
	}
	
	public static float toPixels(Context context, float val, int complexUnit) {
		// The conversion uses the display metrics of the given context, so a dp value depends on
		// that screen's density.
		return TypedValue.applyDimension(complexUnit, val, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Does nothing if no fragment has this tag. The found fragment is cast to DialogFragment,
	 * so a tag on a fragment of another type throws ClassCastException.
	 */
	public static void dismissFragmentByTag(FragmentManager fm, String fragTag) {
		DialogFragment frag = (DialogFragment) fm.findFragmentByTag(fragTag);

		if (frag != null) {
			frag.dismissAllowingStateLoss();
			// Runs right after the dismissal on the same manager, so the removal takes effect before this
			// method returns.
			fm.executePendingTransactions();
		}

	}

	@SuppressLint("NewApi")
	public static HashMap<String, Integer> getScreenSize(Context context) {
		int screenHeight;
		int screenWidth;

		Point size = new Point();
		// Each call builds a new map keyed "SCREEN_HEIGHT" and "SCREEN_WIDTH", holding pixel sizes
		// of the default display.
		WindowManager w = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

		int sdkVersion = Build.VERSION.SDK_INT;

		Display d = w.getDefaultDisplay();

		// From API 13 on, Display.getSize fills the Point. Older versions fall back to the
		// deprecated getWidth and getHeight.
		if (sdkVersion >= 13) {
			d.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}

		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("SCREEN_HEIGHT", screenHeight);
		map.put("SCREEN_WIDTH", screenWidth);

		return map;
	}

	public static int getDefaultMarginPx(Context context) {
		final float marginInDp = 25.0f;
		// 25 dp is converted to pixels and rounded; at a density of 2.0 this gives 50.
		float px = toPixels(context, marginInDp, TypedValue.COMPLEX_UNIT_DIP);
		return Math.round(px);
	}

	public static void toggleSoftKeyboard(Context context, EditText editText, int option) {

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Option 0 shows the keyboard for editText, and 4 or 8 hide it using the field's window
		// token. Any other value does nothing.
		switch (option) {
		case 0:
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			break;
		case 4:
		case 8:
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			break;
		}
	}

	public static void showConfirmDialogById(Context context, int titleId, int messageId, boolean cancelable,
			DialogInterface.OnClickListener clickListener) {
		String message = context.getString(messageId);
		showConfirmDialog(context, titleId, message, cancelable, clickListener);
	}

	public static void showConfirmDialog(Context context, int titleId, String message, boolean cancelable,
			final DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// There is only a positive button. The optional listener receives the platform's own which
		// value.
		builder.setTitle(titleId).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clickListener != null) {
					clickListener.onClick(dialog, which);
				}
			}
		});
		
		// The cancelable flag decides whether back or an outside tap can close the dialog without
		// firing the listener.
		builder.setCancelable(cancelable).show();
	}

	public static Dialog showYesNoDialog(Context context, int titleId, String message,
			final DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clickListener != null) {
					// Yes is reported to the listener as which 1, whatever the platform passed.
					clickListener.onClick(dialog, 1);
				}
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clickListener != null) {
					// No is reported as which 2.
					clickListener.onClick(dialog, 2);
				}
			}
		});

		// The dialog cannot be cancelled, so the user must choose yes or no. The shown dialog is
		// returned so the caller can dismiss it.
		Dialog dialog = builder.setCancelable(false).create();
		dialog.show();

		return dialog;
	}
}
