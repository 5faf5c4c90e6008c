/*
 * Builds the home screen: an auto-scrolling picture slider as header above a two-column
 * pull-to-refresh grid of user pictures. Both are fed from the shared homeList that the
 * "/api/homelist" request fills. refresh replaces homeList and resets paging; pull-down calls it
 * again and pull-up calls loadMore, which appends the next page. Grid images are shown at once
 * only when already in the image loader's disk cache; the rest are fetched when scrolling stops,
 * while the first six of a refreshed list are queued on batchUrlLoader, whose callback redraws
 * matching visible cells. All clicks arrive in onClick and are told apart by view id.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.R;
import com.milelin.agao.UserpicActivity;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.FavorRet;
import com.milelin.agao.beans.SliderBean;
import com.milelin.agao.beans.UserPic;
import com.milelin.agao.beans.UserPicSlideList;
import com.milelin.agao.views.AutoScrollViewPager;
import com.milelin.agao.views.GridViewWithHeaderAndFooter;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.AbsListViewBatchLoader;
import com.milelin.base.AbsViewHolderAdapter;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.mem.ImgLoaderUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.webview.WsWebViewClient;

import java.io.File;

import org.apache.http.Header;

public class HomeFrag extends Fragment implements AbsListView.OnScrollListener, View.OnClickListener{
	View rootView;
	PullToRefreshHeaderAndFooterGridView sucaiGridview;
	HomeSucaiAdapter sucaiAdapter;
	SliderAdapter sliderAdapter;
	View headView;

	AutoScrollViewPager viewPager;
	CirclePageIndicator mIndicator;
	/**
	 * Next page number sent by loadMore; refresh sets it to 1 and each non-empty appended page
	 * adds one.
	 */
	int loadedpage=0;
	/**
	 * Shared data for both adapters; null until the first successful refresh, which both getCount
	 * methods treat as empty.
	 */
	UserPicSlideList homeList;
	
	/**
	 * Preloader for a refreshed list's first images; its completion callback walks the grid's
	 * visible children and reloads any whose main image tag equals the finished url, so a
	 * preloaded picture appears without the user having to scroll.
	 */
	AbsListViewBatchLoader batchUrlLoader = new AbsListViewBatchLoader(){

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View nullview, Bitmap loadedImage) {
			AbsListView listView = sucaiGridview.getRefreshableView();
			int first = listView.getFirstVisiblePosition();
	        if(listView.getChildCount() > 0) {
	            for (int i = first; i < first + listView.getChildCount(); i++) {
	            	View view = listView.getChildAt(i-first);
	            	HomePicViewHolder viewHolder = (HomePicViewHolder)view.getTag();
	            	if(viewHolder==null)
	            	{
	            		WsUtil.err("ListView holder Null position: "+i);
	            		continue;
	            	}
	            	if(viewHolder.mainimg==null)
	            	{
	            		WsUtil.err("ListView holder.mainimg Null position: "+i);
	            		continue;
	            	}
	            	String tag = (String) viewHolder.mainimg.getTag();
	            	if(TextUtils.equals(imageUri, tag))
	            	{
	            		loadItemMainView(tag, viewHolder.mainimg);
	            	}
	            }
	        }
		}
		
	};
	/**
	 * Set in onCreateView; setViewHolder, checkNeedDownloadUrls and loadItemMainView all use it,
	 * so they must not run before the view is built.
	 */
	ImageLoader imgLoader;

    @Override 
    public void onAttach(Activity activity) {
        super.onAttach(activity);  
        WsUtil.err("=====home onAttach");
    }
    
    @SuppressLint("InflateParams") @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
    	
    	// The inflated hierarchy is kept in rootView and reused when the view is requested again,
    	// so listeners and adapters are set up only once; only the refresh below runs every time.
    	if(rootView == null)
    	{
	    	View result = inflater.inflate(R.layout.home_native_layout, null);
	    	sucaiGridview = (PullToRefreshHeaderAndFooterGridView)result.findViewById(R.id.home_listview);
	    	headView = LayoutInflater.from(this.getActivity()).inflate(R.layout.slider_layout, null);
			viewPager = (AutoScrollViewPager)headView.findViewById(R.id.home_viewPager);
			sliderAdapter = new SliderAdapter();
			viewPager.setAdapter(sliderAdapter);
	    	
		    viewPager.setInterval(5000);
		    viewPager.startAutoScroll(5000);
		    
	    	// BOTH enables pull-down refresh and pull-up load-more; loadMore narrows it to
	    	// PULL_FROM_START when a page comes back empty, and a successful refresh restores
	    	// BOTH.
	    	sucaiGridview.setMode(PullToRefreshBase.Mode.BOTH);
	    	sucaiGridview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
					refresh(getActivity(),true);
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
					loadMore();
				}
	    		
	    	});
	    	mIndicator = (CirclePageIndicator)headView.findViewById(R.id.indicator);
	    	
			mIndicator.setViewPager(viewPager);
			
			GridViewWithHeaderAndFooter gridView = sucaiGridview.getRefreshableView();
			// The slider becomes the grid's first header and scrolls with the pictures.
			gridView.addHeaderView(headView);
			gridView.setNumColumns(2);
			gridView.setVerticalSpacing(10);
			gridView.setHorizontalSpacing(10);
	    	gridView.setOnScrollListener(this);
	    	
	    	int[] screen = AgaoHelper.getDeviceScreenSize(this.getActivity());
	    	// Slider height is two thirds of the first value from getDeviceScreenSize: 1080 gives
	    	// 1080*2/3 = 720 pixels, with integer division dropping any fraction.
	    	int viewpagerheight = screen[0]*2/3;
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,viewpagerheight);
			viewPager.setLayoutParams(params);
	    	
	    	sucaiAdapter = new HomeSucaiAdapter(this.getActivity());
	    	sucaiGridview.setAdapter(sucaiAdapter);

			imgLoader = ImgLoaderUtil.getImageLoader(this.getActivity());

	    	rootView = result;
    	}
    	// Runs on every view creation, including reuse of rootView, and never shows the success
    	// toast.
    	refresh(this.getActivity(), false);
    	return rootView; 
    } 
	/**
	 * Cached views of one grid cell. mainimg carries its url as plain tag plus keyed tags for load
	 * state and position; favorimg carries its position as plain tag.
	 */
	static class HomePicViewHolder extends AbsViewHolderAdapter.ViewHolder
	{
		public ImageView mainimg;
		public ImageView favorimg;
		public TextView favortext;
	}
	class SliderAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			int sliderSize = 0;
			// Zero pages while detached or before data arrives, so instantiateItem is only asked
			// for existing slider indexes.
			if (getActivity()!=null && homeList != null && homeList.sliders != null)
				sliderSize= homeList.sliders.size();
			return sliderSize;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			
			// instantiateItem returns the ImageView itself as the page key, so identity comparison
			// is enough.
			return view == obj;
			
		}
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			
			ImageView imgView = null;
			// A detached fragment yields a null page instead of an ImageView.
			if(getActivity()!=null)
			{
				SliderBean ado = homeList.sliders.get(position);

				imgView = new ImageView(getActivity());
				imgView.setBackgroundColor(Color.parseColor("#d7d6d6"));
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				imgView.setLayoutParams(params);
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader adload =  ImgLoaderUtil.getImageLoader(getActivity());
				String imgurl = WsNetInterface.fixRelativeUrl(ado.picurl);
				adload.displayImage(imgurl, imgView);
				container.addView(imgView);
				// slider images are recognised in onClick by this id
				imgView.setId(R.string.app_name);
				// The position tag lets onClick pick the matching SliderBean from
				// homeList.sliders.
				imgView.setTag(position);
				imgView.setOnClickListener(HomeFrag.this);
			}
			return imgView;
		}
		@Override
		public void destroyItem(View container, int position, Object obj) {
			((ViewGroup)container).removeView((View)obj);
		}
		
		
	}
	
	
	class HomeSucaiAdapter extends AbsViewHolderAdapter{

		public HomeSucaiAdapter(Context context) {
			super(context, R.layout.home_sucai_item);
		}
		@Override
		public int getCount() {
			int itemCount = 0;
			if (homeList != null && homeList.pics != null)
				itemCount += homeList.pics.size();
			return itemCount;
		}
		@Override
		public AbsViewHolderAdapter.ViewHolder generateViewHolder(View view) {
			// Builds a holder once per inflated cell. The main image height is half the first
			// screen-size value (1080 gives 540), and both clickable images route to
			// HomeFrag.onClick.
			HomePicViewHolder viewholder = new HomePicViewHolder();
			int [] screensize = AgaoHelper.getDeviceScreenSize(getActivity());
			int imgheight = screensize[0]/2;
			viewholder.mainimg = (ImageView)view.findViewById(R.id.homeitem_img);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgheight);
			viewholder.mainimg.setLayoutParams(params);
			
			viewholder.favorimg = (ImageView)view.findViewById(R.id.homeitem_favor);
			viewholder.favortext=(TextView)view.findViewById(R.id.homeitem_favortext);
			
			viewholder.mainimg.setOnClickListener(HomeFrag.this);
			viewholder.favorimg.setOnClickListener(HomeFrag.this);
			return viewholder;
		}

		
		@Override
		public void setViewHolder(int position,View rootview, AbsViewHolderAdapter.ViewHolder vholder, boolean fling) {
			// Assumes homeList.pics has an entry at position, which getCount ensures.
			UserPic pic = homeList.pics.get(position);
			HomePicViewHolder viewHolder = (HomePicViewHolder) vholder;
			
			// Favor count and icon come from the UserPic, so they change whenever the adapter is
			// notified after an update.
			viewHolder.favortext.setText(pic.favorcount + "  赞过");
			if(pic.isFavored())
				viewHolder.favorimg.setImageResource(R.drawable.favored);
			else
				viewHolder.favorimg.setImageResource(R.drawable.favor);
			
			viewHolder.favorimg.setTag(position);
			
			// The placeholder replaces whatever picture a recycled cell last showed until the new
			// url loads.
			viewHolder.mainimg.setImageResource(R.drawable.zhan);
			
			// the main image keeps its url as plain tag, the load state and list position as keyed tags
			String oldurl = (String) viewHolder.mainimg.getTag();
			String url = WsNetInterface.fixRelativeUrl(pic.picurl);
			viewHolder.mainimg.setTag(url);
			// Records whether the url matches the cell's previous one; for example, it is true
			// when a notify rebinds the same picture into the same cell.
			boolean needloadimg = TextUtils.equals(url, oldurl);
			viewHolder.mainimg.setTag(R.string.app_name, needloadimg);
			viewHolder.mainimg.setTag(R.string.albumOk, position);
			
			
			// During binding only disk-cached images are displayed, so binding itself never starts
			// a download; uncached ones are left to checkNeedDownloadUrls.
			File disFile = DiskCacheUtils.findInCache(url, imgLoader.getDiskCache());
			if(disFile!=null && disFile.exists())
			{
				loadItemMainView(url, viewHolder.mainimg);
			}
			
		}

		
	}
	
	/**
	 * Appends the next page. Without a first refresh there is nothing to extend, so it only stops
	 * the pull-up spinner.
	 */
	public void loadMore(){
		
		if (homeList == null) {
			sucaiGridview.onRefreshComplete();
		} else {
			String session = WsNetInterface.getSession(getActivity());
			RequestParams params = new RequestParams();
			if(!TextUtils.isEmpty(session))
				params.put("session", session);
			// After refresh loadedpage is 1, so the first pull-up requests page 1, then 2, and so
			// on as pages succeed.
			params.put("page", ""+loadedpage);
			WsNetInterface.get_req(getActivity(), "/api/homelist", params, new WsNetInterface.AsyncStringHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers, String content,
						Throwable error) {
					if(getActivity()!=null)
					{
						
						WsUtil.toastUser(getActivity(), "网络连接失败");
					}
					sucaiGridview.onRefreshComplete();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					// Stops the pull-up indicator whatever the reply contains.
					sucaiGridview.onRefreshComplete();
					UserPicSlideList sucaiBean = new UserPicSlideList(content);
					if (sucaiBean.isResultSuccess()) {
						if(sucaiBean.pics!=null && sucaiBean.pics.size()>0)
						{
							// Pages are appended only onto an already non-empty list, and
							// loadedpage advances only then, so with an empty base list the same
							// page is requested again.
							if(homeList.pics!=null && homeList.pics.size()>0)
							{
								homeList.pics.addAll(sucaiBean.pics);
								
								loadedpage++;
								sucaiAdapter.notifyDataSetChanged();
							}
						}
						else
						{
							// An empty page marks the end: pull-up stays off until the next
							// successful refresh.
							sucaiGridview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}

					} else {
						if(getActivity()!=null)
						{
							WsUtil.toastUser(getActivity(), sucaiBean.getShowTip());
						}
					}

				}
				
			});

		}
	
	}
	/**
	 * Fetches the first page and replaces homeList wholesale; showToast is true only for the
	 * user's pull-down, which then gets a success toast.
	 */
	public void refresh(final Activity activity,final boolean showToast){
		String session = WsNetInterface.getSession(activity);
		RequestParams params = new RequestParams();
		if(!TextUtils.isEmpty(session))
			params.put("session", session);
	
		WsNetInterface.get_req(getActivity(), "/api/homelist", params, new WsNetInterface.AsyncStringHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, String content,
					Throwable error) {
				
				if(getActivity()!=null)
				{
					WsUtil.toastUser(activity, "网络连接失败");
				}
				sucaiGridview.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				UserPicSlideList sucaiBean = new UserPicSlideList(content);
				if (sucaiBean.isResultSuccess()) {
					if(showToast)
					{
						WsUtil.toastUser(activity, "刷新成功");
					}
					sucaiGridview.setMode(PullToRefreshBase.Mode.BOTH);
					// Replacing the list discards appended pages, and paging restarts at
					// loadedpage 1.
					homeList = sucaiBean;
					
					cacheNewAddedList(homeList);
					loadedpage = 1;
					
					
					sucaiAdapter.notifyDataSetChanged();
					// Both adapters read homeList, so both are notified.
					sliderAdapter.notifyDataSetChanged();
				} else {
					if(getActivity()!=null)
					{
						WsUtil.toastUser(activity, sucaiBean.getShowTip());
					}
				}
				
				// Stops the indicator on success and on server-reported failure alike; onFailure
				// stops it too.
				sucaiGridview.onRefreshComplete();
			}
			
		});
	}
	
	/*对刷新加入的图片地址去加载*/
	void cacheNewAddedList(UserPicSlideList  newList)
	{
		// Queues at most the first six picture urls: 20 pictures queue indexes 0 to 5, while 3
		// pictures queue all three.
		if(newList!=null && newList.pics!=null)
		{
			int cachelen = Math.min(newList.pics.size(), 6);
			for(int i=0; i<cachelen; i++)
			{
				UserPic pic = newList.pics.get(i);
				String imgurl = WsNetInterface.fixRelativeUrl(pic.picurl);
				batchUrlLoader.addTobeLoadingUrl(imgLoader,imgurl);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Images not yet cached are fetched only once scrolling stops, not while flinging.
		if(scrollState==SCROLL_STATE_IDLE)
		{
			checkNeedDownloadUrls(view);
		}
	}
	
	/**
	 * For each visible cell whose main image url is missing from the disk cache, starts a
	 * download; cells already cached were displayed during binding.
	 */
	void checkNeedDownloadUrls(AbsListView listView)
	{
		int first = listView.getFirstVisiblePosition();
		
        for (int i = first; i < first + listView.getChildCount(); i++) {
        	// getChildAt takes the index among visible children, hence i - first.
        	View view = listView.getChildAt(i-first);
        	HomePicViewHolder viewHolder = (HomePicViewHolder)view.getTag();
        	if(viewHolder==null)
        	{
        		WsUtil.err("ListView holder Null position: "+i);
        		continue;
        	}
        	if(viewHolder.mainimg==null)
        	{
        		WsUtil.err("ListView holder.mainimg Null position: "+i);
        		continue;
        	}
        	String url = (String) viewHolder.mainimg.getTag();

			File disFile = DiskCacheUtils.findInCache(url, imgLoader.getDiskCache());
			if(disFile==null || !disFile.exists())
				loadItemMainView(url, viewHolder.mainimg);
        }
	}
	
	/**
	 * Loads url through imgLoader and sets the bitmap only if the view still wants that url;
	 * otherwise the result is dropped and logged.
	 */
	void loadItemMainView(final String url,final ImageView todisplayView)
	{
		imgLoader.displayImage(url,todisplayView,new ImageLoadingListener()  {

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				WsUtil.err("imageUri canceled "+view.getTag(R.string.albumOk));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				String newurl = (String) todisplayView.getTag();
				
				// the view may have been recycled for another url meanwhile
				if(TextUtils.equals(newurl, imageUri))
				{
					todisplayView.setImageBitmap(loadedImage);
					// Keyed tag app_name now records that this url has been displayed in the view.
					todisplayView.setTag(R.string.app_name, true);
				}
				else
				{
					WsUtil.err(imageUri + " 过期 " + newurl);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				WsUtil.err("imageUri failed");
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(final View v) {
		// Slider images carry the id R.string.app_name and their position as plain tag. Grid main
		// images keep their position under keyed tag albumOk because their plain tag holds the
		// url. Favor icons keep their position in the plain tag.
		int id = v.getId();
		switch(id)
		{
		case R.string.app_name:
		{
			int positon = (Integer)v.getTag();
			SliderBean ado = this.homeList.sliders.get(positon);
			AgaoHelper.sliderJump(getActivity(), ado.targeturl, ado.name);
			break;
		}
		case R.id.homeitem_img:
		{
			int positon = (Integer)v.getTag(R.string.albumOk);
			UserPic pic = this.homeList.pics.get(positon);
			UserpicActivity.gotoUserpicActivity(getActivity(), pic);
			break;
		}
		case R.id.homeitem_favor:
		{
			int positon = (Integer)v.getTag();
			final UserPic pic = this.homeList.pics.get(positon);
			AppData appdata  = AgaoConfig.getAppdata(getActivity());
			// Favoring needs a logged-in user's session; otherwise the login dialog opens instead.
			if(appdata.isUserLogin())
			{
				// The wait dialog is dismissed in both the success and failure callbacks.
				final Dialog dlg = WaitingTask.showWait(getActivity(), "请稍候..");
				WsWebViewClient.triggerpicfavor(getActivity(),pic.uuid,appdata.user.session, new WsNetInterface.AsyncStringHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers, String content){
						dlg.dismiss();
						FavorRet favorRet = new FavorRet(content);
						if (favorRet.isResultSuccess()) {
								
							// The UserPic is updated in place so later bindings show the server's
							// favored state and count.
							pic.favored = favorRet.favored;
							pic.favorcount = favorRet.favorcount;
							
							ImageView imgview = (ImageView)v;
							if(pic.isFavored())
								imgview.setImageResource(R.drawable.favored);
							else
								imgview.setImageResource(R.drawable.favor);
							
							// The count text is looked up through the icon's parent, so the icon
							// must share a parent with homeitem_favortext.
							View parentView = (View) v.getParent();
							TextView textview = (TextView)parentView.findViewById(R.id.homeitem_favortext);
							textview.setText(pic.favorcount + "  赞过");
						
							
						} else {
							if(getActivity()!=null)
							{
								WsUtil.toastUser(getActivity(), favorRet.getShowTip());
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String content,
							Throwable error) {
						dlg.dismiss();
						if(getActivity()!=null)
						{
							WsUtil.toastUser(getActivity(), "网络连接失败");
						}
					}
					
				});
				
			}
			else
			{
				AgaoHelper.opengologindlg(getActivity());
			}
			
			break;
		}
			
		}
		
	}
	
}
