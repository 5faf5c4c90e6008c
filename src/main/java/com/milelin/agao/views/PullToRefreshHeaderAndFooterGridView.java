/*
 * Gives the pull-to-refresh library's adapter-view base a GridViewWithHeaderAndFooter as its
 * refreshable child, pulled vertically. Both constructors pass their arguments up, and the grid is
 * built from the same attributes as the wrapper.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/** Pull-to-refresh over a GridViewWithHeaderAndFooter, as the library's PullToRefreshGridView. */
public class PullToRefreshHeaderAndFooterGridView extends PullToRefreshAdapterViewBase<GridViewWithHeaderAndFooter> {

	public PullToRefreshHeaderAndFooterGridView(Context context) {
		super(context);
	}

	public PullToRefreshHeaderAndFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected final GridViewWithHeaderAndFooter createRefreshableView(Context context, AttributeSet attrs) {
		GridViewWithHeaderAndFooter gv = new GridViewWithHeaderAndFooter(context, attrs);
		// The grid reuses the library's own gridview id, so code that finds the library's grid by
		// that id finds this one.
		gv.setId(com.handmark.pulltorefresh.library.R.id.gridview);
		return gv;
	}
}
