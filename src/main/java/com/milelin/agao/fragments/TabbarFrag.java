/*
 * Inflates five cells, sets each cell's label from cellTitles and marks one cell selected. The
 * index lives in selectedIdx, so setSelectedIdx can be called before the view exists and is
 * applied when onCreateView runs.
 */
package com.milelin.agao.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milelin.agao.R;

/** The five-cell tab bar; MainActivity listens to the cells. */
public class TabbarFrag extends Fragment {
	/**
	 * The order of these ids matches cellTitles and the indexes given to setSelectedIdx.
	 */
	static final int[] CELL_IDS = {R.id.tabbar_cell1, R.id.tabbar_cell2, R.id.tabbar_cell3, R.id.tabbar_cell4, R.id.tabbar_cell5};
	public View[] cellViews = new View[CELL_IDS.length];
	public String[] cellTitles = {"首页", "推荐", "换装", "古装", "试衣"};
	TextView[] cellTexts = new TextView[CELL_IDS.length];
	int selectedIdx = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tabbar_layout, container, false);
		for (int i = 0; i < CELL_IDS.length; i++) {
			ViewGroup cell = (ViewGroup) root.findViewById(CELL_IDS[i]);
			cellViews[i] = cell;
			// Each cell must be a ViewGroup with its label TextView at child index 1.
			cellTexts[i] = (TextView) cell.getChildAt(1);
			cellTexts[i].setText(cellTitles[i]);
		}
		setSelectedIdx(selectedIdx);
		return root;
	}

	public void setSelectedIdx(int idx) {
		selectedIdx = idx;
		// Before onCreateView the arrays hold nulls, so only the index is stored.
		if (cellViews[0] == null)
			return;
		for (int i = 0; i < cellViews.length; i++) {
			// An index outside 0 to 4 leaves every cell deselected with the plain text colour.
			cellViews[i].setSelected(i == idx);
			cellTexts[i].setTextColor(cellViews[i].getResources().getColor(i == idx ? R.color.ui_tab_text_selected : R.color.ui_tab_text));
		}
	}

	public int getCurrentSelectIdx() {
		return selectedIdx;
	}
}
