/*
 * Reuses the one-tap editor with a fixed sucai. onCreate hides the change button and takes an
 * optional title, and onViewPrepared rebuilds the sucai from intent extras and applies it, or
 * closes the screen when there is none.
 */
package com.milelin.agao;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.milelin.agao.beans.Sucai;
import com.milelin.agao.onetap.OnetapEditActivity;
import com.milelin.base.WsUtil;

// The one-tap editing screen with the sucai of the intent instead of a random one.
public class Bianshen2Activity extends OnetapEditActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent may already have finished the activity, and its views are not touched then.
		if (isFinishing()) return;
		findViewById(R.id.onetap_edit_change).setVisibility(View.GONE);
		String title = getIntent().getStringExtra("IntentParam_TitleName");
		if (!TextUtils.isEmpty(title)) titleFrag.titleTextView.setText(title);
	}

	@Override
	public void onViewPrepared() {
		usingsucai = Sucai.fromIntent(getIntent());
		if (usingsucai == null) {
			WsUtil.toastUser(this, "素材为空");
			finish();
			return;
		}
		usingsucai.setLocalFileWithUrl(this);
		applySelectSucai();
	}
}
