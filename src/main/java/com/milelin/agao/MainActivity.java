/*
 * Hosts a title fragment and a five-cell tab bar, and routes every cell tap and the title's left
 * button through onClick into clickTabbar or gotoMemCenter. Tabs 0 and 1 swap a cached HomeFrag or
 * RecommFrag into content_layout, while tabs 2 to 4 launch other activities and leave the selected
 * cell unchanged. Other screens come back through onNewIntent extras that pick a tab, open the
 * member center or refresh the tab's content, and login changes arrive through onDataChange.
 * backExit holds a three-second window in which a second back press leaves.
 */
package com.milelin.agao;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.fragments.HomeFrag;
import com.milelin.agao.fragments.RecommFrag;
import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.onetap.OnetapGuideActivity;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    TitleFrag titleFrag;
    TabbarFrag tabbarFrag;
    /**
     * homeFrag and recommFrag stay null until their tab is first chosen through clickTabbar, which
     * fills them from the FragmentManager or creates them.
     */
    HomeFrag homeFrag;
    RecommFrag recommFrag;
    /**
     * True only during the 3000 ms after a first back press; onBackPressed sets it and a delayed
     * runnable clears it.
     */
    boolean backExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both fragments are declared in activity_main, so they can be found right after
        // setContentView; the loop below relies on cellViews already being filled.
        titleFrag = (TitleFrag)getFragmentManager().findFragmentById(R.id.title_frag);
        tabbarFrag = (TabbarFrag)getFragmentManager().findFragmentById(R.id.tabbar_frag);
        View[] tabbarcells = tabbarFrag.cellViews;
        for (int i = 0; i < tabbarcells.length;i++){
            View view = tabbarcells[i];
            view.setOnClickListener(this);
        }
        // maxMemory returns a long; it is narrowed to int here only to be logged.
        int maxmm= (int) Runtime.getRuntime().maxMemory();
        WsUtil.err("Application max memory "+maxmm);


        // The title's left image becomes the member-center entry; onClick maps R.id.title_left_bt
        // to gotoMemCenter.
        titleFrag.titleLeftImageView.setImageResource(R.drawable.tabbar5);
        titleFrag.titleLeftImageView.setVisibility(View.VISIBLE);
        titleFrag.titleLeftImageView.setOnClickListener(this);


        // Update check, feedback sync and asset copying all run before the first tab is shown.
        UmengUpdateAgent.update(this);
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.sync();
        AgaoHelper.initCopyAssetsResources(this);

        // Shows tab 0 at startup, which puts HomeFrag into content_layout and sets the title to
        // the first cell's text.
        clickTabbar(0);

        // 启动时按需打开启动链接
        boolean open = getIntent().getBooleanExtra("IntentParam_InitOpenLink", false);
        // The link is opened only when the caller passes IntentParam_InitOpenLink as true; the
        // default is false. Title and URL come from the stored AppData.
        if (open){
            AppData data = AgaoConfig.getAppdata(this);
            WsUtil.err("MainActivity "+data.getLaunchLink());
            AgaoHelper.openWebpage(data.getLaunchTitle(), data.getLaunchLink(), this);
        }
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume and onPause are paired across these two callbacks for session
        // tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        // Cells 1 to 5 map to tab indexes 0 to 4 in order; ids not listed are ignored.
        int id = v.getId();
        switch (id) {
            case R.id.tabbar_cell1:
                clickTabbar(0);
                break;
            case R.id.tabbar_cell2:
                clickTabbar(1);
                break;
            case R.id.tabbar_cell3:
                clickTabbar(2);
                break;
            case R.id.tabbar_cell4:
                clickTabbar(3);
                break;
            case R.id.tabbar_cell5:
                clickTabbar(4);
                break;
            case R.id.title_left_bt:
                gotoMemCenter();
                break;
            default:
                break;
        }
    }

    /**
     * For tabs 0 and 1 the fragment is taken from the field, then from the FragmentManager by tag,
     * and only created if both are null. The same tag string is passed to setContentFrag, so a
     * later lookup finds it. Only these two tabs update the tab-bar selection and the title; tabs
     * 2 to 4 just start an activity with the shared intent.
     */
    void clickTabbar(int idx){
        Intent intent = new Intent();
        switch (idx){
            case 0:{
                if (homeFrag == null){
                    homeFrag = (HomeFrag)getFragmentManager().findFragmentByTag("homeFrag");
                    if (homeFrag == null){
                        homeFrag = new HomeFrag();
                    }
                }
                tabbarFrag.setSelectedIdx(idx);
                // The title text is the cell title at the same index, so tab 0 shows
                // cellTitles[0].
                titleFrag.titleTextView.setText(tabbarFrag.cellTitles[idx]);
                titleFrag.setVisiable(View.VISIBLE);
                titleFrag.showTitleTextView();
                setContentFrag(homeFrag, R.id.content_layout,"homeFrag");
            }break;
            case 1:{
                if (recommFrag == null){
                    recommFrag = (RecommFrag)getFragmentManager().findFragmentByTag("recommFrag");
                    if (recommFrag == null)
                        recommFrag = new RecommFrag();
                }
                tabbarFrag.setSelectedIdx(idx);

                titleFrag.setVisiable(View.VISIBLE);
                // RecommFrag is handed the TitleFrag and sets up the title view itself, so no
                // title text is set here.
                recommFrag.setCustomTitleView(titleFrag, this);
                setContentFrag(recommFrag, R.id.content_layout,"recommFrag");
                MobclickAgent.onEvent(this, "mmclick8");
            }break;
            case 2:{
                intent.setClass(this, OnetapGuideActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(this, "mmclick1");
            }break;
            case 3:{
                intent.setClass(this, GuzhuangSucaiSelectActivity.class);
                // Tab 3 asks the next screen to preview without a head; tab 4 sets
                // IntentParam_FromTabbar, which ShapeSucaiSelectActivity reads into fromTabbar.
                intent.putExtra("IntentParam_PreviewWithoutHead", true);
                startActivity(intent);
                MobclickAgent.onEvent(this, "mmclick2");
            }break;
            case 4:{
                intent.setClass(this, ShapeSucaiSelectActivity.class);
                intent.putExtra("IntentParam_FromTabbar", true);
                startActivity(intent);
                MobclickAgent.onEvent(this, "mmclick3");
            }break;
        }
    }

    /**
     * Reads the login state from AppData on each call; a logged-out user gets the login page
     * instead of the member center.
     */
    void gotoMemCenter(){
        AppData appdata = AgaoConfig.getAppdata(this);
        if (appdata.isUserLogin()){
            Intent intent = new Intent();
            intent.setClass(this, MemCenterActivity.class);
            startActivity(intent);
        }else{
            AgaoHelper.openLoginPage(this);
        }
    }

    @Override
    public void onDataChange(String datachangeType) {
        super.onDataChange(datachangeType);
        if (!TextUtils.isEmpty(datachangeType)){
            AppData data = AgaoConfig.getAppdata(this);
            if (TextUtils.equals(datachangeType, "DataReceiver_LoginChange")){
                if (!data.isUserLogin() && tabbarFrag.getCurrentSelectIdx() == 4)
                    clickTabbar(0);
                if (homeFrag != null)
                    homeFrag.refresh(this, false);
                if (recommFrag != null){
                    recommFrag.refreshAction(true);
                }
            }else if (TextUtils.equals(datachangeType, "DataReceiver_UserInfoChange")){
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WsUtil.err("Webactvitiy onActivityResult "+data);
        // Refreshes the selected tab's fragment whenever a started activity returns, whatever the
        // request or result code.
        if (tabbarFrag.getCurrentSelectIdx() == 0){
            homeFrag.refresh(this, false);
        }else if (tabbarFrag.getCurrentSelectIdx() == 1){
            recommFrag.refreshAction(true);
        }else if (tabbarFrag.getCurrentSelectIdx() == 4){
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null){
            // idx defaults to -1, which means no tab switch; only 0 to 4 are accepted. The member
            // center is started before the tab switch. For example, NewShareActivity after a
            // successful publish sends idx 0 with IntentParam_OpenMemCenter.
            int idx = intent.getIntExtra("IntentParam_SelectTabIdx", -1);
            boolean openmemcenter = intent.getBooleanExtra("IntentParam_OpenMemCenter", false);
            if (openmemcenter){
                gotoMemCenter();
            }
            boolean refresh = intent.getBooleanExtra("IntentParam_RefreshTabWebView", false);
            if (idx >= 0 && idx <= 4){
                clickTabbar(idx);
            }
            if (refresh){
                // clickTabbar has just run for idx 0 or 1, so the matching fragment field is set
                // before refresh is called.
                if (idx == 0)
                    homeFrag.refresh(this, false);
                else if (idx == 1)
                    recommFrag.refreshAction(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast and arms backExit; the runnable is posted on a view
        // so that it runs on the UI thread 3000 ms later.
        if (backExit){
            super.onBackPressed();
        }else{
            WsUtil.toastUser(this, "再按一次返回退出应用");
            backExit = true;
            titleFrag.titleLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    backExit = false;
                }
            }, 3000);
        }
    }
}
