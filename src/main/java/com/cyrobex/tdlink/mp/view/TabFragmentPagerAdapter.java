package com.cyrobex.tdlink.mp.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Pager adapter that keeps fragments attached or detached under container-specific tags, batching
 * changes into one transaction per update.
 */
public abstract class TabFragmentPagerAdapter extends WeightedPagerAdapter {

	private final FragmentManager fragmentManager;

	private FragmentTransaction currentTransaction = null;

	private Fragment currentPrimaryItem = null;
	
	public TabFragmentPagerAdapter(FragmentManager fm) {
		this.fragmentManager = fm;
	}
	
	public abstract Fragment getItem(int position);
	
	@Override
	public Object h(ViewGroup container, int position) {
		if(currentTransaction == null){
			currentTransaction = fragmentManager.l();
		}
		
		final long itemId = getItemId(position);
		
		// The tag combines the container id and the item id, so a detached fragment is found and
		// re-attached instead of being created again.
		String name = makeFragmentName(container.getId(), itemId);
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		if(fragment != null){
			currentTransaction.h(fragment);
		}else{
			fragment = getItem(position);
			currentTransaction.c(container.getId(), fragment, makeFragmentName(container.getId(), itemId));
		}
		
		// A page that is not the primary item starts out hidden from the menu and user-visibility
		// state.
		if (fragment != currentPrimaryItem) {
			fragment.C1(false);
			fragment.I1(false);
		}
		
		return fragment;
	}

	@Override
	public void b(ViewGroup container, int position, Object object) {
		if(currentTransaction == null){
			currentTransaction = fragmentManager.l();
		}
		// The fragment is only detached, so its tag lookup in h still finds it later.
		currentTransaction.l((Fragment)object);
	}

	@Override
	public void d(ViewGroup container) {
		if(currentTransaction != null){
			// After the batch is committed, e0 runs the pending transactions at once.
			currentTransaction.j();
			currentTransaction = null;
			
			fragmentManager.e0();
		}
	}

	@Override
	public void k(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable l() {
		return null;
	}

	@Override
	public void n(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.C1(false);
                currentPrimaryItem.I1(false);
			}
			if (fragment != null) {
				fragment.C1(true);
                fragment.I1(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void p(ViewGroup container) {
		
	}

	@Override
	public boolean i(View view, Object object) {
		// A page belongs to a view when that view is its fragment's U() view.
		return ((Fragment) object).U() == view;
	}

	public long getItemId(int position) {
		// Positions double as ids, so fragment tags change if pages are reordered.
		return position;
	}
	
	private static String makeFragmentName(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}
}
