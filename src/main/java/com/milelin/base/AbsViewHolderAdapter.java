package com.milelin.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Adapter whose rows carry their ViewHolder as tag. */
public abstract class AbsViewHolderAdapter extends BaseAdapter {
	public static class ViewHolder {
	}

	protected Context mContext;
	protected int mLayout;

	public AbsViewHolderAdapter(Context context, int layout) {
		mContext = context;
		mLayout = layout;
	}

	public abstract ViewHolder generateViewHolder(View view);

	/** created is true when the row view was just inflated. */
	public abstract void setViewHolder(int position, View view, ViewHolder holder, boolean created);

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
		ViewHolder holder;
		boolean created = convertView == null;
		if (created) {
			convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
			holder = generateViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setViewHolder(position, convertView, holder, created);
		return convertView;
	}
}
