/*
 * Guide screen titled 一键换装 whose button opens BianshenActivity with the extra flag set to onetap.
 * The guide does not finish, so it stays on the back stack behind that activity.
 */
package com.milelin.agao.onetap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milelin.agao.BianshenActivity;
import com.milelin.agao.R;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.BaseActivity;

public class OnetapGuideActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onetap_guide);
		// The cast needs onetap_guide to hold a TitleFrag under title_frag.
		TitleFrag titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
		titleFrag.titleTextView.setText("一键换装");
		findViewById(R.id.onetap_guide_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OnetapGuideActivity.this, BianshenActivity.class);
				intent.putExtra("flag", "onetap");
				startActivity(intent);
			}
		});
	}
}
