/*
 * Selection screen for material of type "yingshi", built on AbsSucaiSelectActivity like the shape
 * screen. gotoNextPage uses Bianshen2Activity only when the inherited previewWithHead flag is set
 * and a saved head exists. Otherwise it uses BianshenActivity, and it forwards no title extra.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;

import java.io.File;

/** 影视素材选择*/
public class YingshiSucaiSelectActivity extends AbsSucaiSelectActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleFrag.titleTextView.setText("影视");
        titleFrag.titleRightTextView.setOnClickListener(this);
    }

    @Override
    protected String getSucaiType() {
        return "yingshi";
    }

    @Override
    protected void gotoNextPage(Sucai sucai) {
        File headfile = AgaoConfig.userDefaultCutHeadTypeSaveFile(this, getSucaiType());
        AgaoHelper.addSucaiDownloadCount(this, sucai.uuid);
        // Both conditions must hold. With previewWithHead false, BianshenActivity opens even when
        // a saved head file exists.
        if (previewWithHead && headfile.exists()){
            Intent intent = new Intent();
            intent.putExtra("IntentParam_BitmapPath", headfile.getAbsolutePath());
            intent.putExtra("IntentParam_FaceUsingType", getSucaiType());
            intent.setClass(this, Bianshen2Activity.class);
            sucai.settoIntent(intent);
            startActivity(intent);
        }else{
            Intent intent = new Intent();
            sucai.settoIntent(intent);
            intent.putExtra("IntentParam_FaceUsingType", getSucaiType());
            intent.setClass(this, BianshenActivity.class);
            // The inherited headpath is forwarded only when non-null, so BianshenActivity may
            // receive no bitmap path.
            if (headpath != null)
                intent.putExtra("IntentParam_BitmapPath", headpath);
            startActivity(intent);
        }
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
        // Logs the same event name as the shape screen's load-more button.
        MobclickAgent.onEvent(this, "newevent_shapelist_morebt");
    }
}
