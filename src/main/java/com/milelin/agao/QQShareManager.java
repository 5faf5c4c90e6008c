/*
 * Shares through WXShareManager.shareImage with the package chosen by qzone. When a handler is
 * given, it then reports the outcome to that handler as a response object instead of a toast.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/** Hands an image to QQ or Qzone through a share Intent; the outcome goes to the handler's onResp. */
public class QQShareManager {
    private static final QQShareManager instance = new QQShareManager();

    /**
     * Both arguments are ignored, and every call returns the same instance.
     */
    public static QQShareManager getInstant(Context context, String appId) {
        return instance;
    }

    public void shareImageToQQ(Activity activity, String file, boolean qzone, IWXAPIEventHandler handler) {
        String tip = qzone ? "未安装QQ空间" : "未安装QQ";
        // With a handler, the not-installed text goes into errStr rather than a toast.
        boolean sent = WXShareManager.shareImage(activity, file, qzone ? "com.qzone" : "com.tencent.mobileqq",
                null, handler == null ? tip : null);
        if (handler == null)
            return;
        BaseResp resp = new BaseResp();
        resp.errCode = sent ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_AUTH_DENIED;
        if (!sent)
            resp.errStr = tip;
        handler.onResp(resp);
    }
}
