/*
 * Pages one item's comments as two fragments, QUALETO first and WEIBO second, both built up front
 * in the constructor. Titles and page count come from CommentListType, so position i pairs
 * fragment i with the i-th enum value.
 */
package com.qualeto.android.activity.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.activity.CommentListFragment;
import com.qualeto.android.activity.domain.CommentListType;

import java.util.Arrays;
import java.util.List;

public class CommentFragmentAdapter extends FragmentPagerAdapter {
	private List<CommentListFragment> fragments;

	public CommentFragmentAdapter(FragmentManager fm, String itemId) {
		super(fm);
		fragments = Arrays.asList(new CommentListFragment(CommentListType.QUALETO, itemId), new CommentListFragment(
				CommentListType.WEIBO, itemId));
	}

	@Override
	public CommentListFragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// The count is read from the enum, not from the fragment list.
		return CommentListType.values().length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
        return CommentListType.values()[position].getTitle();
    }
}
