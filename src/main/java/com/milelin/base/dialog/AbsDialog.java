package com.milelin.base.dialog;

import android.app.DialogFragment;
import android.os.Bundle;

/** Base of the app's dialogs: a window without title. */
public class AbsDialog extends DialogFragment {
	public AbsDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}
}
