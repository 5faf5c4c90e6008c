package com.milelin.agao;

import android.os.Bundle;

/** 古装素材选择: the 影视 screen with its own type and title */
public class GuzhuangSucaiSelectActivity extends YingshiSucaiSelectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleFrag.titleTextView.setText("古装");
    }

    @Override
    protected String getSucaiType() {
        return "guzhuang";
    }
}
