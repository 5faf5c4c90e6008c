/*
 * Lets the user fit a face outline on a chosen photo, saves the cut-out face to an editing file,
 * and then either closes or opens the next editing screen. onCreate reads the intent extras into
 * fields, sets the title, installs the face-shape fragment and may open the guide. Those fields
 * later choose which analytics events selectImage sends. doneSelectHeadContent cuts and saves the
 * face, clears cached copies of the saved files, and uses the same fields to decide where to go
 * next.
 */
package com.milelin.agao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.fragments.FaceShapeEditFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.onetap.FaceGuideActivity;
import com.milelin.agao.onetap.OnetapEditActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import java.io.File;

public class BianshenActivity extends AbsFaceActivity {
    String mFlag;
    String sucaiType;
    String extratitle;
    boolean justChangeHead;
    Sucai usingsucai;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bianshen_layout);
        titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
        // This is the default title; a type of "guzhuang" or "yingshi" replaces it, and a
        // non-empty title extra replaces both. For example, type "guzhuang" with the title extra
        // "X" shows "X".
        titleFrag.titleTextView.setText("脸型");

        // Defaults to false when the extra is absent, so the activity moves on to the next screen
        // after saving.
        justChangeHead = getIntent().getBooleanExtra("IntentParam_JustChangeFace", false);
        sucaiType = getIntent().getStringExtra("IntentParam_FaceUsingType");
        if (TextUtils.equals(sucaiType, "guzhuang")) {
            titleFrag.titleTextView.setText("古装");
        } else if (TextUtils.equals(sucaiType, "yingshi")) {
            titleFrag.titleTextView.setText("影视");
        }

        extratitle = getIntent().getStringExtra("IntentParam_TitleName");
        if (!TextUtils.isEmpty(extratitle)) {
            titleFrag.titleTextView.setText(extratitle);
        }

        findViewById(R.id.bianshen_help).setOnClickListener(this);

        titleFrag.setRightImage(R.drawable.titlecamera);
        titleFrag.titleRightImageView.setOnClickListener(this);
        usingsucai = Sucai.fromIntent(getIntent());
        // A flag of "onetap" hides the face overlay, sends its own analytics events and routes the
        // result to OnetapEditActivity.
        mFlag = getIntent().getStringExtra("flag");

        showFaceSelectFrag();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showed = sp.getBoolean(FaceGuideActivity.face_guide_showed, false);
        // The guide opens automatically only while the flag is false; this activity never sets it.
        if (!showed) {
            showGuide();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.bianshen_help) {
            showGuide();
        }
    }

    void showGuide() {
        Intent intent = new Intent();
        intent.setClass(this, FaceGuideActivity.class);
        startActivity(intent);
    }

    int showFaceGender = 0;

    /**
     * Reuses a fragment already registered under the tag "faceEditFrag" before creating a new one.
     * The settings are applied only when the field was null, so a reused instance keeps the
     * settings it already holds.
     */
    void showFaceSelectFrag() {
        if (faceEditFrag == null) {
            faceEditFrag = (FaceShapeEditFrag) getFragmentManager().findFragmentByTag("faceEditFrag");
            if (faceEditFrag == null) {
                faceEditFrag = new FaceShapeEditFrag();
            }
            faceEditFrag.isBianshen = true;
            if (TextUtils.equals(mFlag, "onetap")) {
                faceEditFrag.needFaceOverlay = false;
            }
            faceEditFrag.shapeWidthRatio = 0.4f;
        }
        setContentFrag(faceEditFrag, R.id.bianshen_layout, "faceEditFrag");
    }

    @Override
    public void selectImage(int type) {
        super.selectImage(type);
        if (TextUtils.equals(mFlag, "onetap")) {
            if (type == 0) {
                MobclickAgent.onEvent(this, "mmclick10");
            } else {
                MobclickAgent.onEvent(this, "mmclick9");
            }
        } else if (TextUtils.equals(sucaiType, "guzhuang")) {
            if (type == 0) {
                MobclickAgent.onEvent(this, "mmclick20");
            } else {
                MobclickAgent.onEvent(this, "mmclick22");
            }
        } else if (TextUtils.equals(sucaiType, "yingshi")) {
        } else {
            if (type == 0) {
                MobclickAgent.onEvent(this, "mmclick16");
            } else {
                MobclickAgent.onEvent(this, "mmclick17");
            }
        }
    }

    @Override
    protected void doneSelectHeadContent() {
        if (TextUtils.equals(sucaiType, "guzhuang")) {
            MobclickAgent.onEvent(this, "mmclick21");
        } else if (TextUtils.equals(sucaiType, "yingshi")) {

        }

        new WaitingTask<String>(this) {
            @Override
            protected String doInBackground(Integer... params) {
                // Stays null unless a face bitmap was produced and saved; a null result leads to
                // the error toast in onPostExecute.
                String ret = null;

                Bitmap bplot = faceEditFrag.faceView.getZoomBitmap();

                File file = AgaoConfig.getEdtingFile(BianshenActivity.this);
                Bitmap bcut = faceEditFrag.faceView.getFaceBitmap(bplot);

                if (bcut != null) {
                    boolean succ = BitmapUtil.saveBitmap(bcut, file.getAbsolutePath());
                    // The bitmap is recycled right after saving, so only the file path is passed
                    // on.
                    bcut.recycle();
                    if (succ) {
                        ret = file.getAbsolutePath();
                    }
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result)) {
                    AbsImageLoaderAdapter adapter = AbsImageLoaderAdapter.createLoaderAdapter(BianshenActivity.this);
                    // Evicts the saved path from both loader caches so that a loader keyed by this
                    // path shows the new picture, not an older one stored at the same place.
                    adapter.removeFromDiskCache(BianshenActivity.this, AbsImageLoaderAdapter.fileWrap(result));
                    adapter.removeFromMemCache(BianshenActivity.this, AbsImageLoaderAdapter.fileWrap(result));
                    if (!TextUtils.isEmpty(sucaiType)) {
                        //store as default user head
                        File dstfile = AgaoConfig.userDefaultCutHeadTypeSaveFile(BianshenActivity.this, sucaiType);
                        WsUtil.copyFile(new File(result), dstfile);
                        adapter.removeFromDiskCache(BianshenActivity.this, AbsImageLoaderAdapter.fileWrap(dstfile.getAbsolutePath()));
                        adapter.removeFromMemCache(BianshenActivity.this, AbsImageLoaderAdapter.fileWrap(dstfile.getAbsolutePath()));
                    }

                    if (justChangeHead) {
                        // In change-face-only mode the activity just closes, without opening
                        // another screen.
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("IntentParam_BitmapPath", result);
                        if (TextUtils.equals(mFlag, "onetap")) {
                            // The one-tap editor receives only the image path, while
                            // Bianshen2Activity also receives the type, title and material when
                            // they are present.
                            intent.setClass(BianshenActivity.this, OnetapEditActivity.class);
                        } else {
                            if (!TextUtils.isEmpty(sucaiType)) {
                                intent.putExtra("IntentParam_FaceUsingType", sucaiType);
                            }
                            if (!TextUtils.isEmpty(extratitle)) {
                                intent.putExtra("IntentParam_TitleName", extratitle);
                            }

                            intent.setClass(BianshenActivity.this, Bianshen2Activity.class);
                            if (usingsucai != null) {
                                usingsucai.settoIntent(intent);
                            }
                        }
                        startActivity(intent);
                        // Finishing after starting the next screen keeps this activity off the
                        // back stack.
                        finish();
                    }
                } else {
                    // An error message from the face view takes priority, and the generic
                    // memory/disk message is shown only when that message is null.
                    if (faceEditFrag.faceView.faceErrmsgWhileGenerate() != null) {
                        WsUtil.toastUser(BianshenActivity.this, faceEditFrag.faceView.faceErrmsgWhileGenerate());
                    } else {
                        WsUtil.toastUser(BianshenActivity.this, "内存或磁盘空间不足,请重试");
                    }
                }
            }
        }.execute(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is skipped when LOG_DEBUG is set; with the BuildConfig shown,
        // it is false, so tracking runs.
        if (!BuildConfig.LOG_DEBUG) {
            MobclickAgent.onResume(this);       //统计时长
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the onResume call so each tracked session is closed under the same condition
        // it was opened.
        if (!BuildConfig.LOG_DEBUG) {
            MobclickAgent.onPause(this);
        }
    }
}
