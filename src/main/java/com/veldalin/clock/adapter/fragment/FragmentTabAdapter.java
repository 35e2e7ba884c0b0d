/*
 * Feeds a fixed list of fragments to a ViewPager, page i being fragments.get(i).
 */
package com.veldalin.clock.adapter.fragment;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** 每页一个 Fragment，页序即列表顺序 */
public class FragmentTabAdapter extends FragmentPagerAdapter {

	private final ArrayList<Fragment> fragments;

	public FragmentTabAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		// FragmentPagerAdapter keeps the fragments it has created in the manager, so swapping list
		// items later does not replace pages already made.
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
