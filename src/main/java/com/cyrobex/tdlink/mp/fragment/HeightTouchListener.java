/*
 * Turns a finger lift on the height ruler into a stored height. onTouch posts a message to
 * ScrollCheckHandler, which re-checks the scroll offset until it stops changing and then calls
 * snapToNearestHeight. That method maps the screen centre to centimetres using the unit checked in
 * the profile's heightUnitGroup, scrolls back out-of-range readings to the nearest limit, and
 * writes HEIGHT into the profile's values map. lastScrollX, scrollMessageWhat and scrollHandler
 * are shared with ScrollCheckHandler.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.DialogUtils;
import com.cyrobex.tdlink.mp.util.NumberUtils;
import com.cyrobex.tdlink.mp.view.HeightPickerScrollView;

import java.util.HashMap;

class HeightTouchListener implements View.OnTouchListener {
	final ProfileFragment profile;
	/**
	 * Scroll offset seen at the previous check; ScrollCheckHandler snaps once the current offset
	 * equals it.
	 */
	int lastScrollX;
	int scrollMessageWhat;
	Handler scrollHandler;

	HeightTouchListener(ProfileFragment fragment) {
		this.profile = fragment;
		this.lastScrollX = 0;
		this.scrollMessageWhat = -9983761;
		this.scrollHandler = new ScrollCheckHandler(this);
	}

	final void snapToNearestHeight(Object obj) {
		if (this.profile.getActivity() == null) {
			return;
		}

		HeightPickerScrollView hps = (HeightPickerScrollView) obj;

		int height = 0;
		int screenWidth = this.profile.screenSizes.get("SCREEN_WIDTH").intValue();
		int centerX = hps.getScrollX() + screenWidth / 2;
		switch (this.profile.heightUnitGroup.getCheckedRadioButtonId()) {
			case R.id.imperial:
				int inchOffset = 36;
				float unitWidth = DialogUtils.toPixels(this.profile.getActivity(), 72.0f, 1);
				// Inches are whole feet times 12 plus the inch within the current foot, less 36
				// for the three units before the ruler's 0 label. E.g. with a 144 px unit and
				// centerX 1140: 7 * 12 + 132 / 12 - 36 = 59 inches, i.e. 4 ft 11 in.
				int inches = ((int) (centerX / unitWidth) * 12)
						+ (int) (centerX % unitWidth / (unitWidth / 12.0f)) - inchOffset;
				height = (int) NumberUtils.feetInchesToCm(0, inches);
				// Each pass tests k plus the current height; while that still converts to the same
				// feet and inches, height grows by one, and the first mismatch ends the loop.
				for (int k = 1; k <= 3; k++) {
					HashMap<String, Integer> feetInches = NumberUtils
							.cmToFeetInches(k + height);
					if (!(feetInches.get("FT").equals(Integer.valueOf(inches / 12)))
							|| !(feetInches.get("IN").equals(Integer.valueOf(inches % 12)))) {
						break;
					}
					height++;
				}
				// Readings above 88 inches (7 ft 4 in) or below 1 inch are replaced and the ruler
				// is scrolled to the replacement; in-range readings leave the scroll where it
				// stopped.
				if (inches <= 88) {
					if (inches < 1) {
						height = 3;
						int scrollX = this.profile.heightToScrollX(
								height, false);
						this.profile.heightPickerScrollView.smoothScrollTo(
								scrollX,
								0);
					}
				} else {
					height = (int) NumberUtils.feetInchesToCm(7, 4);
					for (int k = 1; k <= 3; k++) {
						HashMap<String, Integer> feetInches = NumberUtils
								.cmToFeetInches(k + height);
						if (!(feetInches.get("FT").equals(Integer.valueOf(7)))
								|| !(feetInches.get("IN").equals(
										Integer.valueOf(4)))) {
							break;
						}
						height++;
					}
					int scrollX = this.profile.heightToScrollX(height,
							false);
					this.profile.heightPickerScrollView.smoothScrollTo(
							scrollX, 0);
				}
				break;
			case R.id.metric:
				// Each 60 dp unit spans 10 cm, and 30 cm are subtracted for the units before the 0
				// label. E.g. 12 px per cm and centerX 2340 gives 195 - 30 = 165 cm. Results are
				// held to 3..225 cm.
				height = (int) (centerX / (DialogUtils.toPixels(this.profile.getActivity(), 60.0f, 1) / 10.0f)) - 30;
				int maxHeight = 225;
				if (height <= maxHeight) {
					if (height < 3) {
						height = 3;
						int scrollX = this.profile.heightToScrollX(height,
								true);
						this.profile.heightPickerScrollView.smoothScrollTo(
								scrollX, 0);
					}
				} else {
					height = 225;
					int scrollX = this.profile.heightToScrollX(height,
							true);
					this.profile.heightPickerScrollView.smoothScrollTo(
							scrollX, 0);
				}
				break;
		}

		this.profile.values.put("HEIGHT", Integer.valueOf(height));

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Action 1 is ACTION_UP, so checking starts only after the finger lifts.
		if (event.getAction() == 1) {
			Handler handler = this.scrollHandler;
			this.scrollHandler.sendMessageDelayed(
					handler.obtainMessage(this.scrollMessageWhat, v), 5L);
		}
		// Returning false leaves the event to the scroll view, so dragging and flinging still
		// work.
		return false;
	}
}
