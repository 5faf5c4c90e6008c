/*
 * Wraps any adapter in a HeaderAdapter that places headers.size() times the column count of
 * positions before the data, one row per header. In a header row, the first column shows the real
 * HeaderCell and the others show placeholders. The column count is read on each call, so adding a
 * header or changing columns notifies the wrapper to recount. Click positions are shifted back by
 * the header positions before reaching the caller's listener.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header rows: each header takes a whole row (its cell spans the grid's width, the other
 * cells of the row are empty placeholders of its height). Item click positions are data positions.
 */
public class GridViewWithHeaderAndFooter extends GridView {
	final ArrayList<HeaderCell> headers = new ArrayList<HeaderCell>();
	/**
	 * The count given to setNumColumns; while it is AUTO_FIT, getNumColumns is asked instead.
	 */
	int requestedColumns = AUTO_FIT;
	HeaderAdapter wrapper;

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		HeaderCell cell = new HeaderCell(getContext(), null);
		cell.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headers.add(cell);
		if (wrapper != null)
			wrapper.notifyDataSetChanged();
	}

	/**
	 * Falls back to 1 when no positive count is known, so the header arithmetic never divides by
	 * zero.
	 */
	int columns() {
		int n = requestedColumns > 0 ? requestedColumns : getNumColumns();
		return n > 0 ? n : 1;
	}

	int headerCells() {
		// E.g. 2 headers in 3 columns take positions 0 to 5, and data item 0 sits at position 6.
		return headers.size() * columns();
	}

	@Override
	public void setNumColumns(int numColumns) {
		requestedColumns = numColumns;
		super.setNumColumns(numColumns);
		// Notifying makes the header position count follow the new column count.
		if (wrapper != null)
			wrapper.notifyDataSetChanged();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// detach unregisters the old wrapper's observer from its data adapter before the wrapper
		// is replaced.
		if (wrapper != null)
			wrapper.detach();
		wrapper = adapter == null ? null : new HeaderAdapter(adapter);
		super.setAdapter(wrapper);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener l) {
		super.setOnItemClickListener(l == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// E.g. with 6 header positions, a click at position 8 reaches the listener as 2;
				// header positions are disabled through isEnabled.
				l.onItemClick(parent, view, position - headerCells(), id);
			}
		});
	}

	/** Holds a header at the grid's full width, or (with an owner) is an empty placeholder of the owner's height. */
	class HeaderCell extends FrameLayout {
		final HeaderCell owner;

		HeaderCell(Context context, HeaderCell owner) {
			super(context);
			this.owner = owner;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (owner != null) {
				// A placeholder takes the column width it is given and its owner's measured
				// height, relying on the owner, in the row's first column, being measured first.
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), owner.getMeasuredHeight());
				return;
			}
			GridView grid = GridViewWithHeaderAndFooter.this;
			// Before the grid is measured this is not positive, so the width given by the grid is
			// used; otherwise the header spans the grid's inner width.
			int full = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			int width = Math.max(full, MeasureSpec.getSize(widthMeasureSpec));
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/** Puts the header rows before the data items. */
	class HeaderAdapter extends BaseAdapter {
		final ListAdapter data;
		/**
		 * Forwards the data adapter's changes to the GridView, which observes this wrapper.
		 */
		final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		HeaderAdapter(ListAdapter data) {
			this.data = data;
			data.registerDataSetObserver(observer);
		}

		void detach() {
			data.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return headerCells() + data.getCount();
		}

		@Override
		public Object getItem(int position) {
			int h = headerCells();
			return position < h ? null : data.getItem(position - h);
		}

		@Override
		public long getItemId(int position) {
			int h = headerCells();
			return position < h ? -1 : data.getItemId(position - h);
		}

		@Override
		public boolean hasStableIds() {
			return data.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Any header makes this false, since header positions are disabled.
			return headers.isEmpty() && data.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			int h = headerCells();
			return position >= h && data.isEnabled(position - h);
		}

		@Override
		public int getViewTypeCount() {
			// Header positions use ITEM_VIEW_TYPE_IGNORE, so the recycler never hands header cells
			// to data rows and the count needs only the data's types.
			return data.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			int h = headerCells();
			return position < h ? ITEM_VIEW_TYPE_IGNORE : data.getItemViewType(position - h);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int h = headerCells();
			if (position >= h)
				return data.getView(position - h, convertView, parent);
			// position divided by columns picks the header's row; e.g. with 3 columns, position 4
			// is row 1, column 1, a placeholder for header 1.
			HeaderCell cell = headers.get(position / columns());
			// convertView is ignored here, and each call for a non-first column builds a new
			// placeholder.
			return position % columns() == 0 ? cell : new HeaderCell(getContext(), cell);
		}
	}
}
