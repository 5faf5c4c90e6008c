/*
 * Shows a guide screen with one button; pressing it stores true under the key face_guide_showed in
 * the default shared preferences and then closes the screen.
 */
package com.milelin.agao.onetap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.milelin.agao.R;
import com.milelin.base.BaseActivity;

public class FaceGuideActivity extends BaseActivity {
	/**
	 * Public preference key that finishGuide sets to true.
	 */
	public static final String face_guide_showed="face_guide_showed";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_guide);
		findViewById(R.id.faceguide_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finishGuide();
			}
		
		});
	}
	void finishGuide(){
		SharedPreferences pf=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed=pf.edit();
		ed.putBoolean(face_guide_showed, true);
		// commit writes synchronously, so the flag is stored before finish closes the activity.
		ed.commit();
		this.finish();
	}
}
