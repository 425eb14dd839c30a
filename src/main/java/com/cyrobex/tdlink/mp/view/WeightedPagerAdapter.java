package com.cyrobex.tdlink.mp.view;

/**
 * Pager adapter whose pages report a relative width, 1 by default.
 */
public abstract class WeightedPagerAdapter extends b.n.a.a_2 {
	public float getPageWeight(int position)
	{
		return 1.f;
	}
}
