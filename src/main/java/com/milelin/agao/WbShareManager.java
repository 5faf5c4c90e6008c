/*
 * Singleton whose only share call passes the file to WXShareManager.shareImage for the target
 * package, with no activity class, and toasts when that app is missing.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;

/** Hands an image to Weibo through a share Intent. */
public class WbShareManager {
    private static final WbShareManager instance = new WbShareManager();

    public static WbShareManager getInstant(Context context, String appId) {
        return instance;
    }

    public void sendImageShare(Activity activity, String file) {
        WXShareManager.shareImage(activity, file, "com.sina.weibo", null, "未安装微博");
    }
}
