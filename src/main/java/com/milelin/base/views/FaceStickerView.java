package com.milelin.base.views;

import android.content.Context;

/** The sticker view that holds the user's face. */
public class FaceStickerView extends StickerView {
	public FaceStickerView(Context context) {
		super(context);
	}
}
