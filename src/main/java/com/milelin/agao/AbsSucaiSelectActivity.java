/*
 * An abstract Android screen that shows a two-column, pull-to-refresh grid of "sucai" items for
 * the category returned by the subclass's getSucaiType(), fetched from /api/catsucai. onCreate
 * wires the grid, the title buttons and the load-more view, then requests the first page.
 * refreshGridItemsFromNet replaces gridItems and caches the result, and when that request fails
 * the cached list is shown instead. loadMore appends the next page, and curpage, the number of
 * pages held, is sent as the page to fetch. Tapping an item opens a preview dialog whose confirm
 * button hands the item to the subclass's gotoNextPage.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.loopj.android.http.RequestParams;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiList;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.views.GridViewWithHeaderAndFooter;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.AbsViewHolderAdapter;
import com.milelin.base.AbsViewHolderAdapter.ViewHolder;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;
import com.milelin.base.dialog.ShapePreviewDlg;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.net.WsNetInterface.AsyncStringHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * Subclasses supply the category name and what happens after an item is confirmed; everything else
 * about loading and paging is shared here.
 */
public abstract class AbsSucaiSelectActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnScrollListener {

	protected TitleFrag titleFrag;

	protected PullToRefreshHeaderAndFooterGridView gridView;
	protected GridAdapter gridAdapter;
	/**
	 * Stays null until a page or the cache has loaded; the adapter reports zero items while it is
	 * null.
	 */
	protected SucaiList gridItems;
	/**
	 * Counts loaded pages and doubles as the next page index: after the first page it is 1, so
	 * loadMore asks for page "1".
	 */
	protected int curpage = 0;
	protected int screenwidth;
	protected View loadmoreView;
	protected String headpath;
	/**
	 * Set when the load-more button has to scroll to the end first; onScrollStateChanged clears it
	 * and starts the load once scrolling stops.
	 */
	protected boolean jumpingToLast = false;
	/**
	 * Filled from the intent extra in onCreate; it picks the title image in onResume and is passed
	 * on to the preview dialog.
	 */
	protected boolean previewWithHead = false; 
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sucaiselect_layout);

		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(
				R.id.title_frag);
		loadmoreView = this.findViewById(R.id.sucaiselect_loadmore);
				
		loadmoreView.setOnClickListener(this);
		
		gridView = (PullToRefreshHeaderAndFooterGridView) this
				.findViewById(R.id.sucaiselect_grid);
		gridView.setOnItemClickListener(this);
		
        // Only pull down works until the first page has loaded
        gridView.setMode(Mode.PULL_FROM_START);
        
        // Pull down refetches page one from scratch; pull up appends the next page.
        gridView.setOnRefreshListener(new OnRefreshListener2<GridViewWithHeaderAndFooter>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
				refreshGridItemsFromNet();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
				loadMore();
			}

		});
        
        GridViewWithHeaderAndFooter grid = gridView.getRefreshableView();
        grid.setNumColumns(2);
		grid.setVerticalSpacing(10);
		grid.setHorizontalSpacing(10);
		
		grid.setOnScrollListener(this);
		
		
		titleFrag.titleRightTextView.setOnClickListener(this);
		titleFrag.titleRightImageView.setOnClickListener(this);

		gridAdapter = new GridAdapter(this);
		gridView.setAdapter(gridAdapter);

		refreshGridItemsFromNet();
		headpath = this.getIntent().getStringExtra("IntentParam_BitmapPath");
		
		DisplayMetrics m = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay()
				.getMetrics(m);
		// Each grid cell is made as tall as half this width, so with two columns the cells come
		// out roughly square.
		screenwidth = m.widthPixels;
		
		previewWithHead =getIntent().getBooleanExtra("IntentParam_PreviewWithoutHead", false);
		
		
	}
	
	/**
	 * Uses the network when connected, otherwise shows the cached list for this category.
	 */
	protected void initLoadGridItems(){
		if(WsUtil.isNetConnected(this)){
			refreshGridItemsFromNet();
		}else{
			loadLocalSucaiList();
		}
	}
 
	/**
	 * 取出当前分类的缓存
	 */
	protected void loadLocalSucaiList(){ 
		SucaiList list = AgaoConfig.getRecommResList(this, getSucaiType(), 
				false);
		
		// A non-empty cache is treated as one loaded page; a missing or empty cache only shows a
		// connection-failure toast and leaves the grid as it was.
		if (list != null && list.sucais.size()>0) {
			curpage = 1;
			gridItems = list;
			gridAdapter.notifyDataSetChanged();
		} else {
			WsUtil.toastUser(this, "网络连接失败,请检查您的网络");
		}		
	}
	
	/**
	 * 刷新第一页的数据
	 */
	protected void refreshGridItemsFromNet() {
		RequestParams params = new RequestParams();
		params.put("catname", getSucaiType());
		 // 请求第一页  
		WsNetInterface.get_req(this, "/api/catsucai", params,
				new AsyncStringHandler() { 
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String content) {
						// Ends the refresh spinner before parsing, so it stops even when the
						// server reports an error.
						gridView.onRefreshComplete();
						SucaiList list = new SucaiList(content);
						if(list.isResultSuccess()){
							if (list.sucais!=null&&list.sucais.size()>0) {
								// Pull-up paging is only enabled once the first page actually has
								// items.
								gridView.setMode(Mode.BOTH);
								loadmoreView.setVisibility(View.VISIBLE); 
							} else {
								WsUtil.toastUser(AbsSucaiSelectActivity.this, "没有素材");
								loadmoreView.setVisibility(View.GONE);
							}
							// Even an empty successful response replaces the list and resets
							// paging, so older items are cleared from the grid.
							curpage = 1;
							gridItems = list;
							gridAdapter.notifyDataSetChanged();
							// Saved so loadLocalSucaiList can show this page when offline or when
							// a later refresh fails.
							AgaoConfig.saveRecommResList(
									AbsSucaiSelectActivity.this,
									getSucaiType(), list);
						}else{
							WsUtil.toastUser(AbsSucaiSelectActivity.this, list.getShowTip());
						}			
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String content, Throwable error) {
						// A failed first-page request falls back to the cache instead of leaving
						// the grid empty.
						loadLocalSucaiList();
						gridView.onRefreshComplete();
					}
				});
	}
	

	/**** 加载更多 */
	boolean loadingmore = false;

	/**
	 * 加载当前页的下一页
	 */
	protected void loadMore() {
		// Only one load-more request runs at a time; pull-up and the button can both call this.
		if (loadingmore) {
			return;
		}
		loadingmore = true;
		RequestParams params = new RequestParams();
		params.put("catname", getSucaiType());
		params.put("page", "" + curpage); 

		WsNetInterface.get_req(this, "/api/catsucai", params,
				new AsyncStringHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String content) { 
						loadingmore = false;
						gridView.onRefreshComplete();
						SucaiList list = new SucaiList(content);
						if(list.isResultSuccess()){
							if (list.sucais!=null && list.sucais.size() > 0) {
								// If nothing is loaded yet, the response becomes the first page
								// instead of being appended.
								if (gridItems != null && gridItems.sucais != null) {
									curpage++;
									gridItems.sucais.addAll(list.sucais);
									gridAdapter.notifyDataSetChanged();
								} else {
									curpage = 1;
									gridItems = list;
									gridAdapter.notifyDataSetChanged();
								}
							}else{
									WsUtil.toastUser(AbsSucaiSelectActivity.this, "没有更多数据");
									// An empty page means the end: pull-up and the load-more
									// button stay off until a pull-down refresh finds items again.
									gridView.setMode(Mode.PULL_FROM_START);		
									loadmoreView.setVisibility(View.GONE);
								}
							}else{
								WsUtil.toastUser(AbsSucaiSelectActivity.this,list.getShowTip());
							}
						 
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String content, Throwable error) {
						WsUtil.toastUser(AbsSucaiSelectActivity.this, "网络连接失败");
						gridView.onRefreshComplete();
						// Clearing the flag lets the user retry; curpage is unchanged, so the same
						// page is requested again.
						loadingmore = false;
					}
				});
	}

	protected class SelectSucaiViewHolder  extends ViewHolder{
		ImageView mainImgView; 
	}
	
	protected class GridAdapter   extends AbsViewHolderAdapter{
		public GridAdapter(Context context) {
			super(context, R.layout.sucaiselect_griditem);
		}
 
 
		@Override
		public int getCount() {
			return gridItems != null && gridItems.sucais != null ? gridItems.sucais
					.size() : 0;
		}


		@Override
		public  ViewHolder   generateViewHolder(View convertView) {
			SelectSucaiViewHolder holder = new SelectSucaiViewHolder();
			holder.mainImgView = (ImageView) convertView
					.findViewById(R.id.sucaiselect_main_img);
			return holder;
		}


		@Override
		public void setViewHolder(int position, View convertView,
				ViewHolder viewHolder, boolean iscreate) {
			// Forces the cell height to half the screen width, e.g. 1080 px wide gives 540 px tall
			// cells.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, screenwidth/2 ));
			SelectSucaiViewHolder  holder = (SelectSucaiViewHolder)viewHolder;
			Sucai sucai = gridItems.sucais.get(position);
			
			// Turns the item's preview path into a full URL before the image loader fetches it.
			final String url = WsNetInterface.fixRelativeUrl(sucai.bigpreview); 
			AbsImageLoaderAdapter loaderAdapter = AbsImageLoaderAdapter.createLoaderAdapter(AbsSucaiSelectActivity.this) ;
			loaderAdapter.displayImage(AbsSucaiSelectActivity.this,
					holder.mainImgView, url,2); 
			
		}
	}

	protected abstract String getSucaiType();
	
	/**
	 * The state argument is ignored; this only redraws the grid.
	 */
	protected void changeToState(int state) {
		gridAdapter.notifyDataSetChanged();
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_right_tv:
		case R.id.title_right_iv:
			changePreviewHead();
			break;

		case R.id.sucaiselect_loadmore:
			onLoadMoreBtClick();
			break;

		default:
			break;
		}
	}

	
	/**
	 * Opens BianshenActivity in face-change mode for the current category.
	 */
	public void changePreviewHead(){
		Intent intent = new Intent();
		intent.putExtra("IntentParam_JustChangeFace", true);
		intent.putExtra("IntentParam_FaceUsingType", getSucaiType());
		intent.setClass(this, BianshenActivity.class);
		startActivity(intent);
	}

	protected void onLoadMoreBtClick() {
		GridView gridview = gridView.getRefreshableView();
		// If the last item is already visible, the next page loads at once; e.g. with 20 items and
		// position 19 on screen it loads, otherwise the grid scrolls to the end and the load waits
		// for scrolling to stop.
		if (gridview.getLastVisiblePosition() == gridAdapter.getCount() - 1) {
			loadMore();
		} else {
			jumpingToLast = true;
			gridview.smoothScrollToPosition(gridAdapter.getCount());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * 换脸时，如果有人长大头，按钮显示换脸，否则显示自拍
		 */
		File headfile = AgaoConfig.userDefaultCutHeadTypeSaveFile(this, getSucaiType());
		// Only in head-preview mode does the title image change, depending on whether a saved head
		// file exists for this category.
		if(previewWithHead){ 
			if (headfile.exists()) {
				titleFrag.setRightImage(R.drawable.changeface);
			} else {
				titleFrag.setRightImage(R.drawable.setface);
			}
		} 			
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    protected abstract void gotoNextPage(Sucai sucai);
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position indexes gridItems directly, and the item is captured so the
		// dialog's confirm button can pass it to gotoNextPage.
		final Sucai sucai = gridItems.sucais.get(position);
        ShapePreviewDlg dlg = new ShapePreviewDlg(this, sucai, getSucaiType(), previewWithHead,new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoNextPage( sucai);
				WsUtil.onOutOfMemory();
			}
		});
		dlg.show(getFragmentManager(), "");  
	}

 
	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visiableItemCount, int totalItemCount) { 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Finishes the load-more button's deferred request once the smooth scroll to the end has
		// come to rest.
		if (scrollState == SCROLL_STATE_IDLE && jumpingToLast) {
			jumpingToLast = false;
			loadMore();
		}

	}

 


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}
}
