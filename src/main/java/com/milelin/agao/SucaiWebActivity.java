/*
 * Hosts a web page listing downloadable sucai of one type and bridges it to native code: a
 * title-bar dropdown switches subcategory by reloading the page, and JavaScript calls drive
 * downloads, deletions and selection. The subcategory list comes from a local store first, then
 * the network, then a second local lookup. Downloads run in an ImageSaveTask and report state back
 * through the page functions setMark, setDownloadProgress and addMyItem, and after each page load
 * every local file of the current type and subtype is injected. Picking a downloaded or cropped
 * image ends the activity with a RESULT_OK intent describing it.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuCustomItem;
import com.shehabic.droppy.DroppyMenuPopup;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.crop.CropActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.dialog.SucaiDownloadDlg;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;

public class SucaiWebActivity extends WebActivity {
    String sucaitype;
    /**
     * subtype is replaced by the first subcategory when empty and by each dropdown choice, and it
     * scopes the local file lists used for injection, deletion and path checks.
     */
    String subtype;

    SucaiCatList subcatList;
    DroppyMenuPopup droppyMenu;

    /**
     * Item views in the order they were added, so index i matches subcats index i and the menu's
     * click id; setMenuItemIdxSelect moves the highlight through it.
     */
    List<TextView> menuItemViews;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleFrag.setRightText("分类");
        getDataFromIntent();

        Drawable downmenudrawable =  getResources().getDrawable(R.drawable.arrow_down_menu);
        int w  = getResources().getDimensionPixelSize(R.dimen.title_down_menu_w);
        int h = getResources().getDimensionPixelSize(R.dimen.title_down_menu_h);
        downmenudrawable.setBounds(0, 0, w, h);
        titleFrag.titleRightTextView.setCompoundDrawables(null,null,downmenudrawable,null);

        weblayout.webview.setMode(PullToRefreshBase.Mode.DISABLED);

        setRightTitleMenu();
    }

    void  getDataFromIntent(){
        Intent data = getIntent();
        sucaitype = data.getStringExtra("IntentParam_SucaiType");
        subtype =data.getStringExtra("IntentParam_SucaiSubType");
    }

    @SuppressLint("InflateParams")
    TextView menuTextView(String title, int w) {
        LayoutInflater inflater = LayoutInflater.from(this);
        TextView tv = (TextView)inflater.inflate(R.layout.menu_item_tv, null);
        tv.setText(title);
        tv.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setClickable(true);
        if(menuItemViews == null)
            menuItemViews = new ArrayList<>();

        menuItemViews.add(tv);
        return tv;
    }

    /**
     * Measures the longest name at the menu font size, then adds the horizontal padding for both
     * sides plus 10 pixels, never going below the minimum width. For text 60 px wide, 12 px
     * padding on each side and a 120 px minimum: 60+24+10=94, so 120 is returned.
     */
    int  getMenuItemWidth(String maxstr){
        Paint   paint = new Paint();
        Rect bounds = new Rect();
        int textsize = (int)getResources().getDimension(R.dimen.title_down_menu_font_size);

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textsize);
        paint.getTextBounds(maxstr, 0, maxstr.length(), bounds);
        int padding = getResources().getDimensionPixelSize(R.dimen.title_down_menu_item_padding_hor) * 2;
        int w = bounds.width() + padding + 10;
        int minw = getResources().getDimensionPixelSize(R.dimen.title_down_menu_item_minw);

        return Math.max(w,minw);
    }
    /**
     * Tints the row at idx and grays all others; an idx beyond the list leaves every row gray.
     */
    void setMenuItemIdxSelect(int idx){
        for(int i=0;i < menuItemViews.size();i++){
            TextView tv = menuItemViews.get(i);
            if(i == idx)
            tv.setBackgroundColor(getResources().getColor(R.color.app_tint_color));
            else{
                tv.setBackgroundColor(getResources().getColor(R.color.menu_gray_bg));
            }
        }
    }
    /**
     * Builds the dropdown once subcatList is set; a null list or null subcats toasts a no-data
     * message, and an empty list builds no menu.
     */
    void setRightTitleMenuWhenListDone(){

        if(subcatList == null || subcatList.subcats == null){
            WsUtil.toastUser(this, "没有数据");
        }else    if( subcatList.subcats != null && subcatList.subcats.size() > 0){
            DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(this,titleFrag.titleRightTextView);
            // One width is shared by all rows, taken from the longest name, so the rows line up.
            int w = getMenuItemWidth(subcatList.getMaxLengthSucaiName()  );

            // With no subcategory in the intent, the first one becomes current.
            if(TextUtils.isEmpty(subtype)){
                subtype = subcatList.subcats.get(0).id;
            }

            for(int i=0 ;i < subcatList.subcats.size(); i ++){
                SucaiCat cat = subcatList.subcats.get(i);
                TextView tv = menuTextView(cat.name,w);
                DroppyMenuCustomItem item = new DroppyMenuCustomItem(tv);
                item.setClickable(true);
                droppyBuilder.addMenuItem(item);

                // Preselects the entry matching subtype: its name becomes the title text and its
                // row gets the highlight color.
                if(subtype.equals(cat.id)){
                    titleFrag.setRightText(cat.name);
                    tv.setBackgroundColor(getResources().getColor(R.color.app_tint_color));
                }
            }

            droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
                @Override
                public void call(View v, int id) {
                    // id is the item's position in add order, which equals its subcats index.
                    SucaiCat cat = subcatList.subcats.get(id);
                    // Reselecting the current subcategory does nothing; otherwise the highlight,
                    // title and page switch together and subtype is updated last.
                    if(!cat.id.equals(subtype)) {
                        setMenuItemIdxSelect(id);
                        titleFrag.setRightText(cat.name);
                        String url = WsNetInterface.mobileReslistLink(sucaitype,cat.id,SucaiWebActivity.this);
                        WsUtil.err("laod-" + url);
                        WsUtil.webviewLoadUrl(weblayout, url, SucaiWebActivity.this);
                        subtype = cat.id;
                    }
                }
            });
            droppyMenu = droppyBuilder.build();
            droppyMenu.setOffsetX(getResources().getDimensionPixelOffset(R.dimen.title_down_menu_padding_right));
        }
    }
    /**
     * Fetches subcategories for sucaitype, sent as catname, behind a waiting dialog; a successful
     * list is saved through AgaoConfig before the menu is built, and the dialog is dismissed on
     * success, unsuccessful result and transport failure alike.
     */
    void setRightTitleMenuFromNet(){

        RequestParams params = new RequestParams("catname", sucaitype);
        final Dialog dlg  = WaitingTask.showWait(this, "");
        WsNetInterface.get_req(this, "/api/subcat", params, new WsNetInterface.AsyncStringHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                SucaiCatList list = new SucaiCatList(content);
                if(list.isResultSuccess()){
                    subcatList = list;
                    AgaoConfig.saveSubcatList(SucaiWebActivity.this,sucaitype,list);

                    setRightTitleMenuWhenListDone();

                }else{
                    WsUtil.toastUser(SucaiWebActivity.this, list.getShowTip());
                }
                dlg.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                WsUtil.toastUser(SucaiWebActivity.this, "网络连接失败");
                dlg.dismiss();
            }
        });

    }

    /**
     * The local list fetched with flag true is used if it has entries; otherwise the network is
     * asked, and only when offline is the store read again with flag false, toasting a
     * connect-to-network hint if that is empty as well.
     */
    void setRightTitleMenu(){

        SucaiCatList    subs = AgaoConfig.getLocalSubcatList(this,sucaitype,true);
        if(subs != null && subs.subcats.size() > 0  ){
            subcatList  = subs;
            setRightTitleMenuWhenListDone();
            return;
        }

        if(WsUtil.isNetConnected(this) ){
            setRightTitleMenuFromNet();
        }else{
            subs = AgaoConfig.getLocalSubcatList(this,sucaitype,false);

            if(subs != null && subs.subcats.size() > 0  ){
                subcatList  = subs;
                setRightTitleMenuWhenListDone();
            }else {
                WsUtil.toastUser(this, "请连接网络");
            }

        }
    }


    /**
     * Builds a Sucai from the file path alone, letting parseFromFileName fill the other fields,
     * writes it and the type into a new intent, and already sets that intent as the RESULT_OK
     * result.
     */
    Intent sucaiResultIntent(String filepath){

        //返回结果
        Intent ret = new Intent();

        Sucai sc = new Sucai("");
        sc.localpath = filepath;
        sc.sucaitype = sucaitype;
        sc.parseFromFileName();
        sc.settoIntent(ret);

        ret.putExtra("IntentParam_SucaiType", sucaitype);
        setResult(RESULT_OK, ret);
        return  ret;
    }
    @JavascriptInterface
    public void deleteLocalSucais(final JSONArray params){

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MiddleConfirmDialog dlg = new MiddleConfirmDialog(SucaiWebActivity.this,
                        "确定删除选中的本地资源？", "删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // RESULT_OK without data only signals that local files changed.
                        setResult(RESULT_OK);

                        String sucais  = params.optString(0);
                        String[] ids= sucais.split(",");
                        for(int i=0;i < ids.length;i++){

                            // The local list is read again for each id, so files deleted in
                            // earlier rounds no longer appear in it.
                            List<Sucai>list = Sucai.localFileSucaiList(SucaiWebActivity.this,sucaitype,subtype);

                            for(int j=0;j< list.size(); j++){
                                Sucai sc = list.get(j);

                                String sid = sc.getSucaiIdFromFilename();
                                if(TextUtils.equals(sid, ids[i])){
                                    //删除本地文件

                                    File f = new File(sc.localpath);
                                    if(f.exists())
                                        f.delete();

                                    File f1 = new File(sc.thumblocalpath);
                                    if(f1.exists())
                                        f1.delete();

                                    break;
                                }
                            }
                        }

                        weblayout.webview.runJscode("deleteSucaiSucc('"+sucais+"')");

                    }
                });
                dlg.show();
            }
        });
    }

    /**
     * Marks the item as downloading in the page, then fetches the image and its thumbnail in one
     * ImageSaveTask into files whose paths are derived from their URLs.
     */
    void downloadSucai(final Sucai sc) {


        String jscode = "setMark('"+ sc.id+"','downloading')";

        weblayout.webview.runJscode(jscode);

        final File savefile = sc.getSucaiFileWithUrl(this);
        final File thumbFile = sc.getSucaiThumbFileWithThumbUrl(this);
        String[] urls = new String[]{sc.url, sc.thumburl};
        String[] files = new String[]{savefile.getAbsolutePath(), thumbFile.getAbsolutePath()};
        ImageSaveTask task = new ImageSaveTask(SucaiWebActivity.this, urls, files) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                // values[0] is a percent, passed unchanged to setDownloadProgress for this item.
                int percent = values[0];

                String jscode = "setDownloadProgress('"+sc.id+"','"+percent+"')";
                WsUtil.err("jscode===: " + jscode);
                weblayout.webview.runJscode(jscode);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A non-null result means both files were saved.
                if (result != null) {

                    setResult(RESULT_OK);

                    // This sc is still the method parameter; the local declared below shadows it
                    // only from that line on.
                    String jscode = "setMark('"+sc.id+"','downloaded')";
                    weblayout.webview.runJscode(jscode);

                    // Rebuilt from the saved file names, so the id and size passed to addMyItem
                    // come from the files, as they do for items injected after a page load.
                    Sucai sc = new Sucai("");
                    sc.localpath = savefile.getAbsolutePath();
                    sc.thumblocalpath = thumbFile.getAbsolutePath();
                    sc.parseFromFileName();

                    addLocatSucaiToPage(sc);
                    //显示已下载
                } else {
                    // Returns the item to the need state so that another tap can retry the
                    // download.
                    String jscode = "setMark('"+sc.id+"','need')";
                    weblayout.webview.runJscode(jscode);
                    WsUtil.toastUser(SucaiWebActivity.this, "图片下载失败，请重试");
                }
            }
        };
        task.execute(0);
    }

    @JavascriptInterface
    public void sucaiClick(final JSONArray params) {
        String subcatid = params.optString(0);
        String sucaiid = params.optString(1);
        String imgurl = params.optString(2);
        String thumburl = params.optString(3);
        String username = params.optString(4);
        String scname = params.optString(5);
        String mark = params.optString(6);//need ,downloading, downloaded
        String yoffset = params.optString(7);

        final  Sucai sc = new Sucai("");
        sc.catid = subcatid;
        sc.url = imgurl;
        sc.thumburl = thumburl;
        sc.name = scname;
        sc.uname=username;
        sc.subtype = subtype;
        sc.sucaitype = sucaitype;
        sc.id = sucaiid;
        try {
            sc.yoffset =Integer.parseInt(yoffset);
        }catch(NumberFormatException e){

        }



        sc.fixRelativeUrl();

        WsUtil.err("sucai click imgurl: " + sc.url + ",subcatid: " + subcatid + ",sucaiid: " + sucaiid + ",mark: " + mark+",yoffset: "+yoffset+",thumburl: "+sc.thumburl);

        if (TextUtils.equals(mark, "need")) {
            /**
             * 去下载
             */
            //先询问，拿到确认后进行下载, 等待下载完成，然后如果在下载完成回调函数中发现下载失败，则显示tip
            //提示下载
            runOnUiThread( new Runnable() {
                @Override
                public void run() {

                    // These four types download at once; any other type first asks for
                    // confirmation in SucaiDownloadDlg and downloads only from its click listener.
                    if(TextUtils.equals(sucaitype,"bg") ||
                            TextUtils.equals(sucaitype,"border") ||
                            TextUtils.equals(sucaitype, "addition")||
                            TextUtils.equals(sucaitype,"hair")){
                        downloadSucai(sc);
                    }else {
                        SucaiDownloadDlg dlg = new SucaiDownloadDlg(SucaiWebActivity.this, sc, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                downloadSucai(sc);
                            }
                        });
                        dlg.show(getFragmentManager(), "");
                    }
                }
            });

        } else if (TextUtils.equals(mark, "downloaded")) {

            String savefilepath = null;
            // addLocatSucaiToPage gave local items the WsLocalIMG prefix; stripping it from the
            // raw imgurl argument recovers the file path.
            if(sc.url.startsWith("WsLocalIMG")){
                savefilepath = imgurl.substring("WsLocalIMG".length());
            }

            final  String filepath = savefilepath;


            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    File savefile;
                    // A path supplied by the page is used only if it resolves to a listed local
                    // file of the current type and subtype; otherwise the tap is ignored and the
                    // activity stays open.
                    if(filepath != null){
                        if(!isLocalSucaiFile(filepath)){
                            return;
                        }
                        savefile = new File(filepath);
                    }else{
                        // Without the prefix, the file is located from the remote URL the same way
                        // downloadSucai chose where to save it.
                        savefile = sc.getSucaiFileWithUrl(SucaiWebActivity.this);
                    }

                    Intent ret = sucaiResultIntent(savefile.getAbsolutePath());

                    setResult(RESULT_OK, ret);
                    finish();
                }
            });
        } else if (TextUtils.equals(mark, "downloading")) {

            /**
             * 什么都不用做
             */
        }
    }

    /**
     * Compares canonical paths, so a path spelled with '.' or '..' segments or symlinks matches
     * only when it names the same file as a listed entry; an IOException while resolving any path
     * yields false.
     */
    private boolean isLocalSucaiFile(String filepath) {
        try {
            String target = new File(filepath).getCanonicalPath();
            List<Sucai> list = Sucai.localFileSucaiList(this, sucaitype, subtype);
            for (int i = 0; i < list.size(); i++) {
                String local = list.get(i).localpath;
                if (local != null && new File(local).getCanonicalPath().equals(target)) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results are ignored. Codes 10001 and 10002 both lead into cropPhoto, whose
        // request code 10003 brings the cropped path back under pic_result as the activity's
        // result.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10001) {
                if (data != null) {

                    // Only the first selected path is cropped.
                    ArrayList<String> sIconList = data.getStringArrayListExtra("select_result");
                    String file = sIconList.get(0);

                    if (file != null) {
                        cropPhoto(file);
                    }
                }
            } else if (requestCode == 10002) {
                // The path comes from the field kept on the web view's client.
                String path = weblayout.webview.wsWebViewClient.filePath;
                cropPhoto(path);
            } else if (requestCode == 10003) {
                String result = data.getStringExtra("pic_result");
                /*获取裁剪后的图片路径*/
                //返回结果
                Intent ret = sucaiResultIntent(result);

                setResult(RESULT_OK, ret);
                finish();
            }
        }
    }

    //跳转到裁剪页面
    public void cropPhoto(String photo_path) {
        // The CropActivity result comes back through the 10003 branch of onActivityResult.
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("photo_path", photo_path);
        startActivityForResult(intent, 10003);
    }

    /**
     * Inserts one local item through addMyItem with '0', the id parsed from the file name, the
     * thumbnail and image paths each prefixed with WsLocalIMG, and the pixel size. It then marks
     * the item downloaded, so a tap returns it instead of downloading it again.
     */
    void addLocatSucaiToPage(Sucai sc) {
        String sucaiid = sc.getSucaiIdFromFilename();

        String jscode = "addMyItem('0','" + sucaiid + "','" + "WsLocalIMG" + sc.thumblocalpath + "'," + "'" + "WsLocalIMG" + sc.localpath + "'" + "," + sc.width + "," + sc.height + ")";
        WsUtil.err("onPageFinished run: " + jscode);
        weblayout.webview.runJscode(jscode);

        jscode ="setMark('"+sucaiid+"','downloaded')";
        weblayout.webview.runJscode(jscode);
    }
    /**
     * Adds every local file for the current type and subtype, then calls fixbyaftercontent once
     * after all of them are added.
     */
    void addLocalItems(){
        List<Sucai> list = Sucai.localFileSucaiList(this,sucaitype,subtype);

        for(int i=0; i < list.size(); i ++){
            Sucai sc =  list.get(i);
            addLocatSucaiToPage(sc);
        }

        WsUtil.err("sucaiwebactivity=====addLocalItems");
        weblayout.webview.runJscode("fixbyaftercontent()");
    }

    @Override
    public void onPageNotDumplicateFinished(WebView view, String url) {
        super.onPageNotDumplicateFinished(view, url);
        addLocalItems();
    }
}
