/*
 * Supplies a ViewPager with fragments, keeping each one in the FragmentManager under a tag built
 * from the pager's view id and the item id. instantiateItem and destroyItem add, attach or detach
 * fragments in one shared transaction, which finishUpdate commits and runs, so a whole page change
 * lands at once. setPrimaryItem marks only the current page's fragment as menu-visible and
 * user-visible. The adapter saves no state of its own, and fragments are found again by their tag.
 */
package com.cyrobex.tdlink.mp.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class TabFragmentPagerAdapter extends WeightedPagerAdapter {

	private final FragmentManager fragmentManager;

	private FragmentTransaction currentTransaction = null;

	/**
	 * New pages are hidden from menus and visibility hints unless they are this fragment.
	 */
	private Fragment currentPrimaryItem = null;
	
	public TabFragmentPagerAdapter(FragmentManager fm) {
		this.fragmentManager = fm;
	}
	
	public abstract Fragment getItem(int position);
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if(currentTransaction == null){
			currentTransaction = fragmentManager.beginTransaction();
		}
		
		// The item id, not the position, goes into the tag, so a subclass that overrides getItemId
		// keeps each fragment tied to its data when positions shift.
		final long itemId = getItemId(position);
		
		String name = makeFragmentName(container.getId(), itemId);
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		if(fragment != null){
			currentTransaction.attach(fragment);
		}else{
			// getItem is called only when no fragment with this tag exists, so it should return a
			// new fragment each time.
			fragment = getItem(position);
			currentTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), itemId));
		}
		
		if (fragment != currentPrimaryItem) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(currentTransaction == null){
			currentTransaction = fragmentManager.beginTransaction();
		}
		// The fragment is only detached, so its tag lookup in instantiateItem still finds it later.
		currentTransaction.detach((Fragment)object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if(currentTransaction != null){
			// After the batch is committed, executePendingTransactions runs them at once.
			currentTransaction.commitAllowingStateLoss();
			// Clearing the field makes the next instantiateItem or destroyItem start a new batch.
			currentTransaction = null;
			
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void startUpdate(ViewGroup container) {
		
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page belongs to a view when that view is its fragment's view.
		return ((Fragment) object).getView() == view;
	}

	public long getItemId(int position) {
		return position;
	}
	
	private static String makeFragmentName(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}
}
