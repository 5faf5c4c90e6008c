/*
 * Shows a dialog that previews one Sucai item, with a button that hands off to a caller-supplied
 * click listener. onCreateView binds the views, wires the close and use buttons, and picks between
 * a plain preview image and a composite built by loadSucaiWithHead. The composite path loads the
 * item bitmap asynchronously; onSucaiLoadedAddhead then draws the user's saved head image under it
 * on a fresh canvas and shows the result in imgView. An info row, shown only for the "shape" type,
 * copies the QQGroup value to the clipboard on click or long press.
 */
package com.milelin.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.R;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.UILAdapter;
import com.milelin.base.DisplayUtil;
import com.milelin.base.WsUtil;
import com.milelin.base.views.AdaptiveImageView;
import com.milelin.base.views.StickerItem;
import com.milelin.base.views.StickerView;

import java.io.File;

public class ShapePreviewDlg extends AbsDialog {

	public AdaptiveImageView imgView;
	public TextView descTv;
	public TextView unameTv;
	public TextView appGrayTv;
	public Button downloadbt;
	public View closeView;
	/**
	 * When true, onCreateView builds the head composite instead of loading the plain preview URL.
	 */
	public boolean showWithHeadPreview=false;
	
	Sucai sucai;
	String showingSucaiType;
	View.OnClickListener downloadListener;
	
	View infoLayout;
	final static String QQGroup	="123456789";
	/**
	 * Only stores its arguments; the views they affect are not built until onCreateView runs.
	 */
	public ShapePreviewDlg(Context ctx,Sucai sucai,String curSucaiType,boolean showWithHeadPreview,View.OnClickListener l) {
		this.sucai=sucai;
		this.showingSucaiType=curSucaiType;
		this.downloadListener=l;
		this.showWithHeadPreview=showWithHeadPreview;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.shape_preview_dlg, container);
		view.findViewById(R.id.down_dlg_close)
		.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		infoLayout		=view.findViewById(R.id.down_dlg_info_layout);
		unameTv			=(TextView)view.findViewById(R.id.down_dlg_uname);
		descTv			=(TextView)view.findViewById(R.id.down_dlg_desc);
		unameTv.setText(QQGroup);

		downloadbt	=(Button)view.findViewById(R.id.down_dlg_down_bt);
		// The dialog is dismissed before the listener runs, so the listener sees a closed dialog.
		downloadbt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
				if(downloadListener!=null){
					downloadListener.onClick(v);
				}
			}
		});
		infoLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				copyQQGroup();
			}
			
		});
		// Returning true consumes the long press, so it does not also fire the click handler and
		// copy twice.
		infoLayout.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				copyQQGroup();
				return true;
			}		
		});
		
		downloadbt.setText("使用");
		// TextUtils.equals is null-safe, so a null sucaitype also hides the info row.
		if(!TextUtils.equals("shape",sucai.sucaitype)){
			infoLayout.setVisibility(View.GONE);
		}
		imgView			=(AdaptiveImageView)view.findViewById(R.id.down_dlg_img);
		if(this.showWithHeadPreview){
			loadSucaiWithHead();
		}else{
			AbsImageLoaderAdapter loaderAdapter=AbsImageLoaderAdapter.createLoaderAdapter(this.getActivity());
			String url=sucai.downloadDialogPreviewUrl();
			loaderAdapter.displayImage(getActivity(),imgView, url, 2);
		}
		return view;
	}
	
	/**
	 * The head file depends on the item's type. If it is missing, this falls back to the plain
	 * preview. Only the UIL adapter builds a composite, and it prefers localpath over url.
	 */
	void loadSucaiWithHead(){
		File headfile=AgaoConfig.userDefaultCutHeadTypeSaveFile(getActivity(), sucai.sucaitype); 
		AbsImageLoaderAdapter loaderAdapter=AbsImageLoaderAdapter.createLoaderAdapter(this.getActivity());
		if(headfile.exists()){
			if (loaderAdapter instanceof UILAdapter) {

				ImageLoader imageLoader = UILAdapter.getImageLoader(getActivity());
				// Caching is off and ARGB_8888 keeps an alpha channel, because the loaded bitmap
				// is drawn onto a new canvas and then recycled.
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheOnDisk(false).cacheInMemory(false).bitmapConfig(Bitmap.Config.ARGB_8888);
				DisplayImageOptions loadop = builder.build();
				if (!TextUtils.isEmpty(sucai.localpath)) {
					imageLoader.loadImage(AbsImageLoaderAdapter.fileWrap(sucai.localpath), loadop,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
									onSucaiLoadedAddhead(loadedImage,headfile);
								}
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				} else if (!TextUtils.isEmpty(sucai.url)) {
					imageLoader.loadImage(sucai.url, loadop,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
									onSucaiLoadedAddhead(loadedImage,headfile);
								}
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				}

			}

			 
		}else{
			String url=sucai.downloadDialogPreviewUrl();
			loaderAdapter.displayImage(getActivity(),imgView, url, 2);
		}
	}
	/**
	 * Runs from the loader callback, possibly after the fragment has left its activity, hence the
	 * early return.
	 */
	void onSucaiLoadedAddhead(Bitmap orisucai,File headfile){
		if(getActivity()==null||this.isDetached()){
			return;
		}
		int devicew=DisplayUtil.getDisplayWidthPixels(this.getActivity());
		float scale=devicew/2.0f/sucai.width;//scale为在这个倍率下素材位图与真实显示位图的比例
		Bitmap userHead=WsUtil.loadHighQuelityBitmap(headfile.getAbsolutePath(), getActivity(), true);
		
		// Example: on a 1080-pixel-wide display with sucai.width 270, scale is 2.0, so a 270x300
		// bitmap gives a 540x600 canvas.
		int dstw=(int)(orisucai.getWidth()*scale);
		int dsth=(int)(orisucai.getHeight()*scale);
		Bitmap dstBitmap=Bitmap.createBitmap(dstw,dsth , Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(dstBitmap);
		float[] ret=sucai.getRotateScaleAndTransFromInnerRect(userHead, scale);
		PointF innercenter=sucai.getInnerRectCenter(scale);
		// With a fitted transform, ret[0] is an angle in radians, and the larger of ret[1] and
		// ret[2] scales the head.
		if(ret!=null){
			int bw=userHead.getWidth();
			int bh=userHead.getHeight();
			float calcScale=Math.max(ret[1], ret[2]);
			// Centres the unscaled head on the inner-rect centre. Scale and rotation are applied
			// after the move.
			float dx=(innercenter.x-(bw/2));
			float dy=(innercenter.y-(bh/2));
			StickerView stickerView=new StickerView(getActivity());			
			StickerItem bottomStickerItem=stickerView.addBitImage(userHead, 1, 0, 0, false);
			// The sticker item is drawn straight to the canvas, so the StickerView is only used to
			// build it and is not attached to any layout.
			stickerView.cancelCurrentItem();
			bottomStickerItem.updatePos(dx, dy);
			bottomStickerItem.updateByScale(calcScale);
			bottomStickerItem.updateByAngle((float)Math.toDegrees(ret[0]));
			bottomStickerItem.draw(canvas,getActivity());
			bottomStickerItem.recycle();
		}else{
			// Without a transform, the head is centred on the item's scaled offset, clamped so
			// left and top are never negative.
			int middlex=(int)(sucai.xoffset*scale);
			int middley=(int)(sucai.yoffset*scale);
			int left=Math.max(middlex-userHead.getWidth()/2, 0);
			int top=Math.max(middley-userHead.getHeight()/2, 0);
			StickerView stickerView=new StickerView(getActivity());			
			StickerItem bottomStickerItem=stickerView.addBitImage(userHead, 1, left, top, false);
			stickerView.cancelCurrentItem();
			bottomStickerItem.draw(canvas,getActivity());
			bottomStickerItem.recycle();
		}
		// Drawing the item last puts it over the head, so the head shows only where the item is
		// transparent. The item is stretched to the scaled size.
		canvas.drawBitmap(orisucai, new Rect(0,0,orisucai.getWidth(),orisucai.getHeight()),new Rect(0,0,dstw,dsth),null);
		orisucai.recycle();
		imgView.setImageBitmap(dstBitmap);
	}
	void copyQQGroup(){
		WsUtil.copyToClipBoard(getActivity(), QQGroup);
		WsUtil.toastUser(getActivity(), "群号已经复制到剪切版");
	}
	
	/**
	 * Touching outside the dialog or pressing back cancels it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
		return dlg;
	}
}
