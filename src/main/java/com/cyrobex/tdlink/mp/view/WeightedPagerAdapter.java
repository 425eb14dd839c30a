/*
 * Gives every page the full pager width by default; subclasses can override getPageWidth to show a
 * fraction of it.
 */
package com.cyrobex.tdlink.mp.view;

public abstract class WeightedPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
	public float getPageWidth(int position)
	{
		return 1.f;
	}
}
