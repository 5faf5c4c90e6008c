/*
 * Recycles rows for list adapters. getView inflates mLayout only when the list offers no recycled
 * row, then hands the row to the subclass's setItemView to fill for that position. Items are
 * addressed by position alone: getItem gives null and the id is the position.
 */
package com.milelin.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Adapter whose rows are inflated from one layout and filled by setItemView. */
public abstract class AbsAdapter extends BaseAdapter {
	protected Context mContext;
	protected int mLayout;

	public AbsAdapter(Context context, int layout) {
		mContext = context;
		mLayout = layout;
	}

	public abstract void setItemView(int position, View view);

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows what an earlier position put in it, so setItemView must set
		// every part of the row.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
		setItemView(position, convertView);
		return convertView;
	}
}
