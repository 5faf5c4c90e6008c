/*
 * Selection screen for material of type "shape", built on AbsSucaiSelectActivity. getSucaiType
 * drives both the saved-head file lookup and the IntentParam_FaceUsingType extra. gotoNextPage
 * opens Bianshen2Activity when a saved cut head exists for this type, and BianshenActivity
 * otherwise. An optional IntentParam_TitleName replaces the title and is passed on to either
 * screen. onResume swaps the title's right image depending on whether that head file exists.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;

import java.io.File;

public class ShapeSucaiSelectActivity extends AbsSucaiSelectActivity
                                implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

    /**
     * MainActivity's tab 4 passes IntentParam_FromTabbar as true; other callers leave it at the
     * default, false.
     */
    boolean fromTabbar = false; //是否是美梦相机首页点击进入
    /**
     * Null when the extra is absent; TextUtils.isEmpty guards both null and empty before it is
     * used or forwarded.
     */
    String extratitle;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleFrag.titleTextView.setText("试衣");
        titleFrag.titleRightTextView.setOnClickListener(this);

        extratitle = getIntent().getStringExtra("IntentParam_TitleName");
        if (!TextUtils.isEmpty(extratitle))
            titleFrag.titleTextView.setText(extratitle);
        fromTabbar = getIntent().getBooleanExtra("IntentParam_FromTabbar", false);
    }

    @Override
    protected String getSucaiType() {
        return "shape";
    }


    @Override
    protected void gotoNextPage(Sucai sucai) {
        // The download count is added before either branch. With a saved head, its absolute path
        // becomes IntentParam_BitmapPath. Without one, the inherited headpath is sent only when
        // non-null; with neither, BianshenActivity gets just the material extras and the type.
        File headfile = AgaoConfig.userDefaultCutHeadTypeSaveFile(this, getSucaiType());
        AgaoHelper.addSucaiDownloadCount(this, sucai.uuid);
        if (headfile.exists()){
            Intent intent = new Intent();
            intent.putExtra("IntentParam_BitmapPath", headfile.getAbsolutePath());
            intent.putExtra("IntentParam_FaceUsingType", getSucaiType());
            if (!TextUtils.isEmpty(extratitle))
                intent.putExtra("IntentParam_TitleName", extratitle);
            intent.setClass(this, Bianshen2Activity.class);
            sucai.settoIntent(intent);
            startActivity(intent);
        }else{
            Intent intent = new Intent();
            sucai.settoIntent(intent);
            intent.putExtra("IntentParam_FaceUsingType", getSucaiType());
            intent.setClass(this, BianshenActivity.class);
            if (headpath != null)
                intent.putExtra("IntentParam_BitmapPath", headpath);
            if (!TextUtils.isEmpty(extratitle))
                intent.putExtra("IntentParam_TitleName", extratitle);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Checked on every resume, so a head saved on a later screen changes the icon once the
        // user comes back.
        File headfile = AgaoConfig.userDefaultCutHeadTypeSaveFile(this, getSucaiType());
        if (headfile.exists()){
            titleFrag.setRightImage(R.drawable.changeface);
        }else{
            titleFrag.setRightImage(R.drawable.setface);
        }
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
