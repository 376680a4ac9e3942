/*
 * Serves fragments from the held list by index and reports the list size as the count, reading the
 * caller's list directly on each call.
 */
package com.sydatro.plug.ui.adapter;

import android.support.v4.app.n;
import android.support.v4.app.p;

import java.util.List;

public class FragmentListPagerAdapter<T extends android.support.v4.app.Fragment> extends
		p {

	List<T> fragments;
	
	public FragmentListPagerAdapter(n fm,List<T> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public T a(int position) {
		return fragments.get(position);
	}

	@Override
	public int b() {
		return fragments.size();
	}

}
