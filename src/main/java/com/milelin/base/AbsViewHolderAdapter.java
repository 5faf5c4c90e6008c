package com.milelin.base;

import android.content.Context;
import android.view.View;

/** Adapter whose rows carry their ViewHolder as tag. */
public abstract class AbsViewHolderAdapter extends AbsAdapter {
	public static class ViewHolder {
	}

	public AbsViewHolderAdapter(Context context, int layout) {
		super(context, layout);
	}

	public abstract ViewHolder generateViewHolder(View view);

	/** created is true when the row view was just inflated. */
	public abstract void setViewHolder(int position, View view, ViewHolder holder, boolean created);

	@Override
	public void setItemView(int position, View view) {
		boolean created = view.getTag() == null;
		if (created)
			view.setTag(generateViewHolder(view));
		setViewHolder(position, view, (ViewHolder) view.getTag(), created);
	}
}
