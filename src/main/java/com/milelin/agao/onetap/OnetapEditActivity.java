/*
 * Combines a head image, whose path arrives in the IntentParam_BitmapPath extra, with a randomly
 * chosen material image from the onekey category. onCreate stacks two full-size views in a
 * container: a non-touchable sticker view for the head underneath and a fit-width image view for
 * the material on top. About 2.5 seconds after the first resume, the list is fetched or taken from
 * a static cache, and one item is picked at random. That item is downloaded if it has no local
 * file, and its bitmap is shown. The head is then placed on the material's inner rect in the
 * sticker view. The buttons toggle a colour adjustment panel, pick a different material, or render
 * the head behind a full-size copy of the material and save it.
 */
package com.milelin.agao.onetap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.AdjustPanHelper;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.ImageSaveTask;
import com.milelin.agao.MainActivity;
import com.milelin.agao.R;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiList;
import com.milelin.agao.filter.WsPixelBuffer;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.views.FaceStickerView;
import com.milelin.base.views.FitWidthImageView;
import com.milelin.base.views.StickerItem;
import com.milelin.base.views.StickerView;

import java.io.File;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

import org.apache.http.Header;

public class OnetapEditActivity extends BaseActivity implements View.OnClickListener,AdjustPanHelper.AdjustPanListener{
	/**
	 * Material list shared by all instances. Once set, getRandomSucaiFromNet skips the network. It
	 * is set back to null when it turns out to be empty, so the next call fetches again.
	 */
	public static SucaiList onetapSucais;
	
	public FitWidthImageView borderView;
	/**
	 * Pixel size of the loaded material bitmap. The width must be set before onHeadImageLoaded,
	 * which divides by it.
	 */
	int borderImageWidth,borderImageHeight;

	/**
	 * Index into onetapSucais of the material in use. It stays -1 until the first pick, which
	 * keeps the different-item loop from running on that first pick.
	 */
	int currentUsingIndex=-1;
	protected Sucai usingsucai;
	Sucai headsucai;
	Bitmap headOrignBitmap;
	/**
	 * Head sticker in bottomStickerView. While it is null, onResume schedules the first load and
	 * newExportEditingBitmap returns null.
	 */
	StickerItem bottomStickerItem;
	FrameLayout imageContainer;
    public StickerView bottomStickerView;
    
	protected TitleFrag titleFrag;
  
    boolean beautifyed=false;
	View beautifyView,saveView,changeView;
	
	AdjustPanHelper panHelper;
	/**
	 * Looks up views in the inflated layout, so it must run after setContentView.
	 */
	void findViews(){
		beautifyView=findViewById(R.id.onetap_edit_beautify);
		saveView=findViewById(R.id.onetap_edit_saveshare);
		changeView=findViewById(R.id.onetap_edit_change);
		
		imageContainer=(FrameLayout)findViewById(R.id.onetap_imgContainer);
		
		
		beautifyView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				beautifyImage();
			}
		
		});
		saveView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				saveImage();
			}
		
		});
		changeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeSucai();
			}
		
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onetap_edit_layout);
		titleFrag=(TitleFrag)getFragmentManager().findFragmentById(
				R.id.title_frag);
		titleFrag.titleTextView.setText("换装");
		
		titleFrag.setRightImage(R.drawable.title_home_normal);
		titleFrag.titleRightImageView.setOnClickListener(this);
		MobclickAgent.onEvent(this, "newevent_Body");
		findViews();
		String headpath=this.getIntent()
				.getStringExtra("IntentParam_BitmapPath");
		WsUtil.err("AbsInnerRectActivity headpath "+headpath);
		// With no head path, the activity shows a message and finishes without building the views.
		if(!TextUtils.isEmpty(headpath)){
			Sucai sucai=new Sucai("");
			sucai.sucaitype="touxiang";
			sucai.thumblocalpath=headpath;
			sucai.localpath=headpath;
			headsucai=sucai;
			DisplayMetrics m = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(m);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			
			
			panHelper=new AdjustPanHelper(this, this);
			// The sticker view is added before borderView, so the material image draws over the
			// head.
			bottomStickerView = new FaceStickerView(this);
			bottomStickerView.setEnableTouch(false);
			imageContainer.addView(bottomStickerView, params);
			
			
			 borderView = new FitWidthImageView(this); 
			imageContainer.addView(borderView, params);
		}else{
			WsUtil.toastUser(this,  "头像为空，请重试");
			finish();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Only schedules a load while no head is placed, so returning to the screen after a load
		// keeps the current material.
		if(bottomStickerItem==null){
			bottomStickerView.postDelayed(prepareRunnable=new Runnable(){

				@Override
				public void run() {
					OnetapEditActivity.this.onViewPrepared();
				}
				
			}, 2500);
		}
	}
	/**
	 * Kept so that onPause can remove the same Runnable instance.
	 */
	Runnable prepareRunnable;
	@Override
	protected void onPause() {
		super.onPause();
		// a pending first load is dropped here; onResume posts it again
		bottomStickerView.removeCallbacks(prepareRunnable);
	}
	/**
	 * Uses the cached list when one exists. Otherwise it requests random materials from the onekey
	 * category, caches a successful result and goes on to pick an item. A failed result or a
	 * network error only closes the wait dialog and shows a message.
	 */
	void getRandomSucaiFromNet(){
		if(onetapSucais!=null){
			this.sucaiListLoadComplete(false);
			return;
		}
		WaitingTask.showWait(this, "正在加载..");
		RequestParams params= new RequestParams();
		params.put("catname", "onekey");
		WsNetInterface.get_req(this, "/api/catrandomsucai", params, new WsNetInterface.AsyncStringHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				SucaiList list=new SucaiList(content);
				if(list.isResultSuccess()){
					onetapSucais=list;
					sucaiListLoadComplete(false);
				}else{
					WaitingTask.closeDialog();
					WsUtil.toastUser(OnetapEditActivity.this, list.getShowTip());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String content,
					Throwable error) {
				WaitingTask.closeDialog();
				WsUtil.toastUser(OnetapEditActivity.this, "网络连接失败,请重试");
			}

		});
	}
	/**
	 * Picks a random item and applies it. If forceChange is true, it avoids repeating the current
	 * index. A null or empty list clears the cache and stops.
	 */
	void sucaiListLoadComplete(boolean forceChange){
		if(onetapSucais==null||onetapSucais.sucais==null||onetapSucais.sucais.size()<=0){
			WaitingTask.closeDialog();
			onetapSucais=null;
			WsUtil.toastUser(this, "没有数据");
			return ;
		}
		// Math.random is in [0,1) and the cast truncates. For example, with 3 items, 0.72*3=2.16
		// gives index 2, so the index is always within 0..size-1.
		int idx=(int)(Math.random()*onetapSucais.sucais.size());
		// pick a different item than the current one, if there is another
		if(forceChange&&currentUsingIndex>=0&&onetapSucais.sucais.size()>1){
			while(idx==currentUsingIndex){
				idx=(int)(Math.random()*onetapSucais.sucais.size());
			}
		}
		usingsucai=onetapSucais.sucais.get(idx);
		usingsucai.setLocalFileWithUrl(this);
		currentUsingIndex=idx;
		applySelectSucai();
	}
	/**
	 * If the material has no local file, downloads its url to the path from getSucaiFileWithUrl
	 * and then loads it. Otherwise it loads the file directly. Both paths end in
	 * onUsingSucaiImageLoaded.
	 */
	protected void applySelectSucai(){
		File file=new File(usingsucai.localpath);
		
		if(!file.exists()){
			WaitingTask.showWait(this, "正在加载图片..");
			File savefile=usingsucai.getSucaiFileWithUrl(this);
			String[] urls={usingsucai.url};
			String[] files={savefile.getAbsolutePath()};
			ImageSaveTask task=new ImageSaveTask(this, urls, files){

				@Override
				protected void onProgressUpdate(Integer... values) {
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					WaitingTask.closeDialog();
					// A null result from the save task is treated as a failed download.
					if(result!=null){
						downloadSucaiSuccess();
					}else{
						downloadSucaiFailed();
					}
				}
				
			};
			task.execute(0);	
		}else{
			WaitingTask.showWait(this, "加载图片..");
			usingsucai.loadBitmap(this, new ImageLoadAdapterListener() {
				@Override
				public void onLoadingFailed(String url, View view, String reason) {
					WaitingTask.closeDialog();
					WsUtil.toastUser(OnetapEditActivity.this, "图片加载失败");
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					WaitingTask.closeDialog();
					onUsingSucaiImageLoaded(loadedImage);
				}
		    });
		}
	}
	void downloadSucaiFailed(){
		WsUtil.toastUser(this, "素材图片加载失败，请重试");
		WaitingTask.closeDialog();
	}
	void downloadSucaiSuccess(){
		WaitingTask.showWait(this, "加载图片..");
		usingsucai.loadBitmap(this, new ImageLoadAdapterListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				WaitingTask.closeDialog();
				onUsingSucaiImageLoaded(loadedImage);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					String failReason) {
				WaitingTask.closeDialog();
				downloadSucaiFailed();
			}
	    });
	}
	/**
	 * Records the material's size before placing the head, because the head placement scales by
	 * the container width divided by borderImageWidth.
	 */
	void onUsingSucaiImageLoaded(Bitmap loadedImage){
		if(loadedImage==null){
			WsUtil.toastUser(this,"内存不足，图片加载失败，请重试");
		}else{
			borderImageWidth=loadedImage.getWidth();
			borderImageHeight=loadedImage.getHeight();
			borderView.setImageBitmap(loadedImage);
			
			this.addHeadSucai();
		}
	}
	void onHeadImageLoaded(Bitmap loadedImage){
		if(loadedImage==null){
			WsUtil.toastUser(this,"内存不足，头像加载失败，请重试");
		}else{
			// Ratio of container width to material bitmap width. For example, a 1080 container and
			// a 720 material give 1.5.
			float scale=(float)(imageContainer.getWidth())/borderImageWidth;
			
			float[]ret=usingsucai.getRotateScaleAndTransFromInnerRect(loadedImage, scale);
			PointF innercenter=usingsucai.getInnerRectCenter(scale);
			Matrix m=usingsucai.getInnerMatrixFromInnerRect(loadedImage.getWidth(), loadedImage.getHeight(), scale);
			WsUtil.err("Bianshen2Activity addHeadSucai innerrect: "+usingsucai.innerrect);
			// With a rotate/scale result, ret[0] is an angle in radians, and the larger of ret[1]
			// and ret[2] becomes the scale. dx and dy move the head's centre onto the inner rect
			// centre. For example, centre (540,600) and a 400x300 head give (340,450).
			if(ret!=null){
				int bw=loadedImage.getWidth();
				int bh=loadedImage.getHeight();
				
				float imagescale=Math.max(ret[1], ret[2]);
				float dx=(innercenter.x-bw/2);
				float dy=(innercenter.y-bh/2);
				
				bottomStickerItem=bottomStickerView.addBitImage(loadedImage, 1.0f, 0, 0,headsucai.judgeClickByPixel());
				bottomStickerItem.updatePos(dx, dy);
				bottomStickerItem.updateByScale(imagescale);
				bottomStickerItem.updateByAngle((float) (Math.toDegrees(ret[0])));
				// Shares the adjust panel's paint, so the colour filter set in adjustChange
				// applies to the head.
				bottomStickerItem.bitmappaint=panHelper.mFacePaint;
				bottomStickerView.cancelCurrentItem();
				
		        WsUtil.err("OnetapEditActivity addHeadSucai matrix "+m);
			}else{
				// Fallback that centres the head on the scaled material offset, clamped to zero.
				// For example, xoffset 200 at scale 1.5 gives 300, and an 800-wide head gives
				// 300-400=-100, so left becomes 0.
				int middlex=(int)(usingsucai.xoffset*scale);
				int middley=(int)(usingsucai.yoffset*scale);
				int left,top;
				left=Math.max(middlex-loadedImage.getWidth()/2, 0);
				top=Math.max(middley-loadedImage.getHeight()/2, 0);
				WsUtil.err("OnetapEditActivity addHeadSucai ("+left+","+top+")");
				bottomStickerItem=bottomStickerView.addBitImage(loadedImage, 1.0f, left, top,headsucai.judgeClickByPixel());
				bottomStickerView.cancelCurrentItem();
			}
		}
	}
	/**
	 * On a material change, reuses the existing head bitmap. It clears the item's bitmap before
	 * removeItem and places it again on the new material. Only the first time does it load the
	 * head from headsucai.
	 */
	void addHeadSucai(){
		if(headsucai==null){
			return ;
		}
		if(bottomStickerItem!=null&&bottomStickerItem.getShowBitmap()!=null){
			Bitmap bitmap=bottomStickerItem.getShowBitmap();
			bottomStickerItem.setShowBitmap(null);
			bottomStickerView.removeItem(bottomStickerItem);
			
			onHeadImageLoaded(bitmap);
		}else{
			WaitingTask.showWait(this, "正在加载..");
			headsucai.loadBitmap(this, new ImageLoadAdapterListener() {
				@Override
				public void onLoadingFailed(String url, View view, String reason) {
					WaitingTask.closeDialog();
					WsUtil.toastUser(OnetapEditActivity.this, "图片加载失败");
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					WaitingTask.closeDialog();
					onHeadImageLoaded(loadedImage);
				}
		    });
		}
		
	}
	/**
	 * Renders sourceBitmap through the filter in an offscreen pixel buffer of the same size and
	 * writes the result into destBitmap. The filter, the renderer image and the buffer are all
	 * released afterwards. It returns whether output succeeded.
	 */
	public boolean applyFilterToBitmap(GPUImageFilter filter,Bitmap sourceBitmap,Bitmap destBitmap){
		GPUImageRenderer renderer = new GPUImageRenderer(filter);
		WsPixelBuffer filterBuffer = new WsPixelBuffer(sourceBitmap.getWidth(), sourceBitmap.getHeight());
		filterBuffer.setRenderer(renderer);
		renderer.setImageBitmap(sourceBitmap, false);
		IntBuffer  filterIntBuffer = IntBuffer.allocate(sourceBitmap.getWidth() * sourceBitmap.getHeight());
		boolean ok=filterBuffer.outputBitmap(filterIntBuffer,destBitmap);
		
		filter.destroy();
		renderer.deleteImage();
		filterBuffer.destroy();
		return ok;	
	}
	@SuppressLint("SimpleDateFormat")
	protected String saveExportBitmap(Bitmap bitmap){
		File file;
		String filename=WsUtil.currentMillionSecondToString()+".png.sc";
		file=new File(AgaoConfig.headSaveDir(this),filename);
		boolean saved=true;
		
		if(usingsucai.isShapeOrBodyPerson()){
			
			saved=BitmapUtil.saveBitmap(bitmap, file.getAbsolutePath());
		}else {
			file=AgaoConfig.outFileDir(this);
	        // The pattern letter kk gives the hour as 1-24.
	        SimpleDateFormat df =   new SimpleDateFormat( "yyyyMMdd.kkmmss" );
            String sdt=df.format( new  Date(System.currentTimeMillis()));
            file=new File(file,sdt+".jpg");
			saved= BitmapUtil.saveToLibrary(this, bitmap, file.getAbsolutePath());
		}
		return (saved?file.getAbsolutePath():null);
	}
	/**
	 * Toggles the visibility of the colour adjustment panel.
	 */
	void beautifyImage(){
		MobclickAgent.onEvent(this, "mmclick12");
		if(panHelper.scaleLayout.getVisibility()==View.VISIBLE){
			panHelper.scaleLayout.setVisibility(View.INVISIBLE);
		}else{
			panHelper.scaleLayout.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void adjustChange(AdjustPanHelper helper){
		if(bottomStickerItem!=null){
			Paint p=bottomStickerItem.bitmappaint;
			if(p!=null){
				p.setColorFilter(new ColorMatrixColorFilter(helper.mColorMatrix));
			}
			bottomStickerView.invalidate();
		}
	}
	/**
	 * Builds the export image on the full-quality material bitmap. It returns null if no head is
	 * placed, the material fails to load, or the sticker has no bitmap.
	 */
	protected Bitmap newExportEditingBitmap(){
		Bitmap bitmap;
		if(bottomStickerItem==null){
			bitmap=null;
		}else{
			Bitmap topbitmap=WsUtil.loadHighQuelityBitmap(usingsucai.localpath,this,true,true);
			if(topbitmap==null){
				bitmap=null;
			}else{
				bitmap=topbitmap;
				int vw=borderView.getMeasuredWidth();
				int vh=borderView.getMeasuredHeight();
				
				int bw=bitmap.getWidth();
				int bh=bitmap.getHeight();
				// ratio between the full-size bitmap and the on-screen view
				float scale=(float)bw*bh/(vw*vh);
				scale=(float) Math.sqrt(scale);
				Canvas canvas=new Canvas(bitmap);
				canvas.save();
				WsUtil.err("Bianshen2Activity newExportEditingBitmap scale="+scale);
				Bitmap stickerbitmap=bottomStickerItem.getShowBitmap();
				if(stickerbitmap==null){
					bitmap.recycle();
					bitmap=null;
				}else{
					// Copies the sticker's view-space matrix and the paint, so the export scaling
					// and xfermode leave the on-screen sticker unchanged.
					Matrix m=new Matrix(bottomStickerItem.matrix);
					m.postScale(scale, scale);
					 Paint p ;
					 if(bottomStickerItem.bitmappaint==null){
						 p=new Paint();
					 }else{
						 p=new Paint(bottomStickerItem.bitmappaint);
					 }
			         // DST_OVER draws the head behind the pixels already on the canvas, so it
			         // shows only where the material is transparent.
			         PorterDuffXfermode xf=new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			         p.setXfermode(xf);
					canvas.drawBitmap(stickerbitmap, m, p);
					canvas.restore();
				}
			}
		}
		
		return bitmap;
	}
	/**
	 * In the background, builds the export bitmap, stamps the app mark, saves it and recycles it.
	 * On success it opens the share page and counts a download of this material. A null path shows
	 * a memory or disk space message.
	 */
	void saveImage(){
		MobclickAgent.onEvent(this, "mmclick13");
		new WaitingTask<String>(this) {
			@SuppressLint("SimpleDateFormat")
			@Override
			protected String doInBackground(Integer... params) {
				
				Bitmap bitmap=newExportEditingBitmap();
				String filepath;
				if(bitmap==null){
					filepath=null;
				}else{
					boolean saved;
					
					Canvas canvas=new Canvas(bitmap);
					AgaoConfig.addAppMarkImage(OnetapEditActivity.this, canvas);
					
					
					filepath=saveExportBitmap(bitmap);
					saved=(!TextUtils.isEmpty(filepath));
					
					bitmap.recycle();
					if(!saved){
						filepath=null;
					}
				}
				return filepath;
			  }
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(result!=null){
					AgaoHelper.opensharePage(OnetapEditActivity.this, result,"newevent_onetapshare");
					WsUtil.toastUser(OnetapEditActivity.this, "已保存到相册");
					MobclickAgent.onEvent(OnetapEditActivity.this, "newevent_shiyidone");
					AgaoHelper.addSucaiDownloadCount(OnetapEditActivity.this, usingsucai.uuid);
				}else{
					WsUtil.toastUser(OnetapEditActivity.this, "内存或磁盘空间不足,请重试");
				}
			}
			
		}.execute(0);
	}
	
	/**
	 * Passes forceChange as true, so a different material is chosen whenever the list has more
	 * than one item.
	 */
	void changeSucai(){
		MobclickAgent.onEvent(this, "mmclick11");
		this.sucaiListLoadComplete(true);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_right_iv:
			goBackMainActivity(-1,false);
			MobclickAgent.onEvent(this, "mmclick14");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns to MainActivity with CLEAR_TOP. The extras are added only when seltabidx is 0 or
	 * more, and the title button passes -1.
	 */
	public void goBackMainActivity(int seltabidx,boolean refreshwebview) {
		Intent mIntent = new Intent();
		mIntent.setClass(this, MainActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(seltabidx>=0){
			mIntent.putExtra("IntentParam_OpenMemCenter", true);
			mIntent.putExtra("IntentParam_RefreshTabWebView", refreshwebview);
		}
		this.startActivity(mIntent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(headOrignBitmap!=null){
			headOrignBitmap.recycle();
		}
	}
	/**
	 * Runs from the delayed Runnable posted in onResume and starts loading the material.
	 */
	public void onViewPrepared() {
		getRandomSucaiFromNet();
	}

}
