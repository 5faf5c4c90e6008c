/*
 * Inflates the face-edit layout and copies needFaceOverlay and shapeWidthRatio into its FaceView,
 * so those fields must be set before onCreateView runs. If the hosting activity implements
 * View.OnClickListener it receives clicks from the gallery and confirm buttons; otherwise this
 * fragment attaches no listener to them.
 */
package com.milelin.agao.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milelin.agao.R;
import com.milelin.agao.views.FaceView;

public class FaceShapeEditFrag extends Fragment {
	public boolean isBianshen;
	public boolean needFaceOverlay = true;
	public float shapeWidthRatio = 0.4f;
	public FaceView faceView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.face_edit_layout, container, false);
		faceView = (FaceView) v.findViewById(R.id.face_edit_view);
		faceView.needOverlay = needFaceOverlay;
		faceView.widthRatio = shapeWidthRatio;
		if (getActivity() instanceof View.OnClickListener) {
			View.OnClickListener l = (View.OnClickListener) getActivity();
			v.findViewById(R.id.face_edit_gallery).setOnClickListener(l);
			v.findViewById(R.id.face_edit_confirm).setOnClickListener(l);
		}
		return v;
	}
}
