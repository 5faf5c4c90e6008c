package com.milelin.agao;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;

import java.io.File;

/** 古装素材选择*/
public class GuzhuangSucaiSelectActivity extends AbsSucaiSelectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleFrag.titleTextView.setText("古装");
        titleFrag.titleRightTextView.setOnClickListener(this);
    }

    @Override
    protected String getSucaiType() {
        return "guzhuang";
    }

    @Override
    protected void gotoNextPage(Sucai sucai) {
        File headfile = AgaoConfig.userDefaultCutHeadTypeSaveFile(this, getSucaiType());
        AgaoHelper.addSucaiDownloadCount(this, sucai.uuid);
        Intent intent = new Intent();
        sucai.settoIntent(intent);
        intent.putExtra("IntentParam_FaceUsingType", getSucaiType());
        if (previewWithHead && headfile.exists()){
            intent.putExtra("IntentParam_BitmapPath", headfile.getAbsolutePath());
            intent.setClass(this, Bianshen2Activity.class);
        }else{
            intent.setClass(this, BianshenActivity.class);
            if (headpath != null)
                intent.putExtra("IntentParam_BitmapPath", headpath);
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onLoadMoreBtClick() {
        super.onLoadMoreBtClick();
        MobclickAgent.onEvent(this, "newevent_shapelist_morebt");
    }
}
