/*
 * Opens WebActivity's page for one picture, passing the title and the server page for pic.uuid as
 * the extras that WebActivity.onCreate reads.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Intent;

import com.milelin.agao.beans.UserPic;
import com.milelin.base.net.WsNetInterface;

/** The page of one user's picture. */
public class UserpicActivity extends WebActivity {

	public static void gotoUserpicActivity(Activity activity, UserPic pic) {
		Intent intent = new Intent(activity, UserpicActivity.class);
		intent.putExtra("IntentParam_WebTitle", "作品");
		intent.putExtra("IntentParam_WebUrl", WsNetInterface.fixRelativeUrl("/mobile/userpic?uuid=" + pic.uuid));
		activity.startActivity(intent);
	}
}
