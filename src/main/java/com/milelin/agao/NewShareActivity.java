/*
 * Share screen for one image file whose path arrives in the IntentParam_ShareFile extra; without a
 * path it finishes at once. ButterKnife binds each button to a handler. One handler uploads the
 * file to the server at /api/publishpic. The others pass the path to the WeChat, QQ and Weibo
 * share managers, logging analytics events around each call. onResp turns a WeChat SDK response
 * code into a toast. goBackMainActivity returns to MainActivity with the extras that its
 * onNewIntent reads.
 */
package com.milelin.agao;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

/** 新分享页面*/
public class NewShareActivity extends BaseActivity implements IWXAPIEventHandler{

    /**
     * The constant's name differs from its value; senders must put the path under the string
     * "IntentParam_ShareFile".
     */
    public static final String IntentParam_NewShareFile = "IntentParam_ShareFile";

    @Bind(R.id.newshare_publish)
    View publishView;
    @Bind(R.id.newshare_wxfriend)
    View wxFriendShareView;
    @Bind(R.id.newshare_wxpublic)
    View wxPublicShareView;
    @Bind(R.id.newshare_qq)
    View qqShareView;
    @Bind(R.id.newshare_qzone)
    View qzoneShareView;
    @Bind(R.id.newshare_weibo)
    View weiboShareView;
    @Bind(R.id.newshare_imgview)
    ImageView imageView;

    protected TitleFrag titleFrag;
    /**
     * Path of the image; it is shown, uploaded, hashed for sig0 and passed to every share manager.
     */
    String sharefile;
    WXShareManager wxManager;
    boolean haveUppic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharefile = getIntent().getStringExtra(IntentParam_NewShareFile);
        // With no path, neither the layout nor the ButterKnife bindings are set up, so no click
        // handler can run before finish.
        if (TextUtils.isEmpty(sharefile)){
            WsUtil.toastUser(this, "内部错误");
            finish();
        }else{
            setContentView(R.layout.newshare_layout);
            ButterKnife.bind(this);
            // The WeChat manager is fetched once per activity, while the QQ and Weibo managers are
            // fetched again on each click.
            wxManager = WXShareManager.getInstant(this, "YOUR_WX_APP_ID");
            titleFrag = (TitleFrag)getFragmentManager().findFragmentById(R.id.title_frag);
            titleFrag.titleTextView.setText("分享");
            titleFrag.setRightImage(R.drawable.title_home_normal);
            AbsImageLoaderAdapter loader = AbsImageLoaderAdapter.createLoaderAdapter(this);
            loader.displayImage(this, imageView, AbsImageLoaderAdapter.fileWrap(sharefile), 1);
        }
    }

    /**
     * Returns to tab 0 without opening the member center.
     */
    @OnClick(R.id.title_right_bt)
    public void backHome(){
        goBackMainActivity(0, false);
        MobclickAgent.onEvent(this, "mmclick32");
    }

    /**
     * A logged-out user only gets the login dialog. Otherwise the session and the file go out as a
     * multipart post: the file as pic0 with type image/png, and its MD5 as sig0. If the file is
     * missing, the wait dialog is dismissed and no request is sent. Both callbacks dismiss the
     * dialog. On a success result the screen returns to tab 0 with the member center open.
     */
    @OnClick(R.id.newshare_publish)
    public void publishPic(){
        final AppData data = AgaoConfig.getAppdata(this);
        if (!data.isUserLogin()){
            AgaoHelper.opengologindlg(this);
        }else{
            final Dialog dlg = WaitingTask.showWait(this, "");
            RequestParams params = new RequestParams();
            params.add("session", data.user.session);
            String md5 = WsUtil.getFileMD5(new File(sharefile));
            try {
                params.put("pic0", new File(sharefile), "image/png");
                params.put("sig0", md5);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                dlg.dismiss();
                WsUtil.toastUser(this, "图片加载失败");
                return;
            }
            WsNetInterface.post_req(this, "/api/publishpic", params, new WsNetInterface.AsyncStringHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    final BaseBean bb = new BaseBean(content);
                    if (bb.isResultSuccess()){
                        WsUtil.toastUser(NewShareActivity.this, "成功发布到美梦相机");
                        goBackMainActivity(0, true);
                    }else{
                        WsUtil.toastUser(NewShareActivity.this, bb.getShowTip());
                    }
                    dlg.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable arg3) {
                    WsUtil.toastUser(NewShareActivity.this, "网络连接失败");
                    dlg.dismiss();
                }
            });
            // Logged as soon as the request is issued, whatever its outcome.
            MobclickAgent.onEvent(this, "newevent_publish_tpshare" , "Meimeng");
        }
    }

    void uppic(String shareto){
    }

    /**
     * The friend and public handlers differ only in the third argument, 0 or 1, and their event
     * names.
     */
    @OnClick(R.id.newshare_wxfriend)
    public void publishWxFriend(){
        MobclickAgent.onEvent(this, "mmclick28");
        uppic("wxFriend");
        wxManager.shareImageToWx(this, sharefile,0);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare" , "WxFriend");
    }

    @OnClick(R.id.newshare_wxpublic)
    public void publishWxPublic(){
        MobclickAgent.onEvent(this, "mmclick29");
        uppic("wxPublic");
        wxManager.shareImageToWx(this, sharefile, 1);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare" , "WxPublic");
    }

    @OnClick(R.id.newshare_qq)
    public void publishQq(){
        MobclickAgent.onEvent(this, "mmclick27");
        uppic("qq");

        // The QQ and Qzone handlers differ only in the boolean passed as the third argument, false
        // or true.
        QQShareManager mamager = QQShareManager.getInstant(this, "YOUR_QQ_APP_ID");
        mamager.shareImageToQQ(this, sharefile,false, this);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare" , "QQ");
    }

    @OnClick(R.id.newshare_qzone)
    public void publishQzone(){
        MobclickAgent.onEvent(this, "mmclick31");
        uppic("qzone");

        QQShareManager mamager = QQShareManager.getInstant(this, "YOUR_QQ_APP_ID");
        mamager.shareImageToQQ(this, sharefile,true, this);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare" , "Qzone");
    }

    @OnClick(R.id.newshare_weibo)
    public void publishWeibo(){
        MobclickAgent.onEvent(this, "mmclick30");
        uppic("weibo");

        WbShareManager wm = WbShareManager.getInstant(this, "YOUR_WEIBO_APP_KEY");
        wm.sendImageShare(this,sharefile);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare" , "Weibo");
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the task.
     * IntentParam_OpenMemCenter is added only when true, because MainActivity reads a missing
     * extra as false.
     */
    public void goBackMainActivity(int seltabidx, boolean openMemCenter){
        Intent mIntent = new Intent();
        mIntent.setClass(this, MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("IntentParam_SelectTabIdx", seltabidx);
        if (openMemCenter)
            mIntent.putExtra("IntentParam_OpenMemCenter", true);
        startActivity(mIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MobclickAgent.onEvent(this, "mmclick33");
    }

    @Override
    public void onReq(BaseReq req) {
        WsUtil.err("ShareWebactvitiy onReq "+req);
    }

    /**
     * The default text carries the raw code and message; the three known codes replace it with
     * fixed text, which is logged and shown as a toast.
     */
    @Override
    public void onResp(BaseResp resp) {
        String result = "发送返回 "+resp.errCode+","+resp.errStr;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "发送成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "发送取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "发送被拒绝";
                break;
            default:
                break;
        }
        WsUtil.err("ShareWebactvitiy onResp "+result);
        WsUtil.toastUser(this, result);
    }
}
