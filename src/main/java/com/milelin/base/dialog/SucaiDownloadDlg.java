package com.milelin.base.dialog;

import android.content.Context;
import android.view.View;

import com.milelin.agao.beans.Sucai;

/** The download prompt of a sucai: its preview with the use button. */
public class SucaiDownloadDlg extends ShapePreviewDlg {
	public SucaiDownloadDlg(Context ctx, Sucai sucai, View.OnClickListener l) {
		super(ctx, sucai, sucai.sucaitype, false, l);
	}
}
