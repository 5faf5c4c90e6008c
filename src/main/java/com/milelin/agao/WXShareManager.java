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
        shareImage(activity, file, "com.tencent.mm", scene == 1 ? "moments" : "friend", "未安装微信");
    }

    /** ACTION_SEND of the image to the app pkg; false when pkg is not installed (then toasts notInstalledTip unless null). */
    static boolean shareImage(Activity activity, String file, String pkg, String text, String notInstalledTip) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(pkg);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (notInstalledTip != null)
                WsUtil.toastUser(activity, notInstalledTip);
            return false;
        }
        // the app's FileProvider: file:// uris throw on targetSdk 24+
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        return true;
    }
}
