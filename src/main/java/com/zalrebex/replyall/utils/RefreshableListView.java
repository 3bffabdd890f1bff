/*
 * Pull-to-refresh list in which every constructor turns off scrolling during a refresh, with
 * helpers that end a refresh.
 */
package com.zalrebex.replyall.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class RefreshableListView extends PullToRefreshListView
{

	public RefreshableListView(Context context)
	{
		super(context);
		super.setScrollingWhileRefreshingEnabled(false);
	}

	public RefreshableListView(Context context, PullToRefreshBase.Mode mode)
	{
		super(context, mode);
		super.setScrollingWhileRefreshingEnabled(false);
	}

	public RefreshableListView(Context context, AttributeSet attr)
	{
		super(context, attr);
		super.setScrollingWhileRefreshingEnabled(false);
	}

	public final void completeRefreshing()
	{
		super.onRefreshComplete();
	}

	/**
	 * A null label leaves the current last-updated text in place; the refresh ends either way.
	 */
	public final void completeRefreshing(CharSequence lastUpdate)
	{
		if(lastUpdate != null)
			this.getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdate);
		
		super.onRefreshComplete();
	}
}
