/*
 * Inflates the title layout and exposes its text, left button, right text and right image as
 * public fields that activities set directly. setRightText and setRightImage each show one right
 * control and hide the other, so the last call wins. Every method touches the view fields, so none
 * may be called before onCreateView has filled them.
 */
package com.milelin.agao.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.agao.R;

/** The title bar: left button, centre text, right text or image inside the right container. */
public class TitleFrag extends Fragment {
	public View titleLayout;
	public TextView titleTextView;
	public ImageView titleLeftImageView;
	public TextView titleRightTextView;
	public ImageView titleRightImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleLayout = inflater.inflate(R.layout.title_layout, container, false);
		titleTextView = (TextView) titleLayout.findViewById(R.id.title_tv);
		titleLeftImageView = (ImageView) titleLayout.findViewById(R.id.title_left_bt);
		titleRightTextView = (TextView) titleLayout.findViewById(R.id.title_right_tv);
		titleRightImageView = (ImageView) titleLayout.findViewById(R.id.title_right_iv);
		return titleLayout;
	}

	public void setRightImage(int resId) {
		titleRightImageView.setImageResource(resId);
		titleRightImageView.setVisibility(View.VISIBLE);
		titleRightTextView.setVisibility(View.GONE);
	}

	public void setRightText(String text) {
		titleRightTextView.setText(text);
		titleRightTextView.setVisibility(View.VISIBLE);
		titleRightImageView.setVisibility(View.GONE);
	}

	/**
	 * Shows or hides the whole bar, taking View.VISIBLE, INVISIBLE or GONE.
	 */
	public void setVisiable(int visibility) {
		titleLayout.setVisibility(visibility);
	}

	public void showTitleTextView() {
		titleTextView.setVisibility(View.VISIBLE);
	}
}
