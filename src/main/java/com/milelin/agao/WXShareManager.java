package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.milelin.base.WsUtil;

import java.io.File;

/** Hands an image to WeChat through a share Intent (scene 0 friend, 1 moments). */
public class WXShareManager {
    private static final WXShareManager instance = new WXShareManager();

    public static WXShareManager getInstant(Context context, String appId) {
        return instance;
    }

    public void shareImageToWx(Activity activity, String file, int scene) {
        shareImage(activity, file, "com.tencent.mm",
                scene == 1 ? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI", "未安装微信");
    }

    /** ACTION_SEND of the image to the app pkg (its activity cls, if given); false when pkg is not installed (then toasts notInstalledTip unless null). */
    static boolean shareImage(Activity activity, String file, String pkg, String cls, String notInstalledTip) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(pkg);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (notInstalledTip != null)
                WsUtil.toastUser(activity, notInstalledTip);
            return false;
        }
        if (cls != null) // set after the check: an Intent with a class resolves to it, installed or not
            intent.setClassName(pkg, cls);
        // the app's FileProvider: file:// uris throw on targetSdk 24+
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        return true;
    }
}
